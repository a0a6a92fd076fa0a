package com.example.fredtechsystem.database;

/**
 * Money fields are whole cents, not floating point.
 */
public class ProductEntity {

    public long id;

    /**
     * Defaults to "" rather than null, as do name and the other entities' userEmail.
     */
    public String userEmail = "";

    /** Código de barras. */
    public String code;

    /** Foto local. */
    public String photoUri;

    /** Categoría libre para agrupar en pantalla: "Bebidas", "Herramienta", "Postres". */
    public String category;

    public String name = "";

    public String description;

    /** Precio de venta en centavos. */
    public long priceCents;

    /** Costo en centavos. */
    public long costCents;

    /** Tasa de IVA. */
    public int ivaRate = 15;

    /** Si true, {@link #priceCents} ya incluye IVA. */
    public boolean priceIncludesIva;

    /** Unidad: "pz", "kg", "m", "L". */
    public String unit;

    /** Spec de opciones del producto. */
    public String optionsSpec;

    /** Spec de receta del producto. */
    public String recipeSpec;

    /**
     * Changed through ProductDao's incrementStock, decrementStock, forceDecrement and setStock,
     * all of which take int quantities.
     */
    public int stock;

    /** Nivel mínimo de inventario. */
    public int minStock;

    /** Servicio. */
    public boolean isService;

    public long createdAt;

    /** @hide UUID remoto del producto. */
    public String syncId;

    /** @hide Marca de cambio remoto. */
    public long syncUpdatedAt;

    /** @hide 1 = falta sincronizar. */
    public int syncDirty;

}
