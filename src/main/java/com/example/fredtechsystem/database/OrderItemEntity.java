package com.example.fredtechsystem.database;

/** Renglón de un pedido. Guarda nombre y precio del producto al momento de capturarlo. */
public class OrderItemEntity {

    /** Aún no se manda a cocina. */
    public static final int KITCHEN_NEW = 0;
    /** En cocina. */
    public static final int KITCHEN_SENT = 1;
    /** Listo para salir a mesa. */
    public static final int KITCHEN_READY = 2;
    /** Ya salió a mesa. */
    public static final int KITCHEN_DELIVERED = 3;

    public long id;
    public String userEmail = "";
    /**
     * Holds the order's syncId rather than its local id. RestaurantDao's item lookups and
     * moveItems key on this value.
     */
    public String orderSyncId = "";
    public String productName = "";
    /** Cantidad. */
    public int quantity = 1;
    /** Precio unitario en centavos. */
    public long unitPriceCents;
    public long costCents;
    /** Tasa de IVA del producto al venderse. */
    public int ivaRate;
    /** true si unitPriceCents ya incluía IVA. */
    public boolean priceIncludesIva;
    /** Modificadores elegidos, ya armados: "Término medio · Sin cebolla · Extra queso". */
    public String options;
    /** Nota libre para cocina. */
    public String note;
    public boolean cancelled;
    public boolean paid;
    public long createdAt;
    /** Mesero o cajero que capturó el pedido. */
    public String waiterName;
    /**
     * Local product id. productSyncId below is the remote one.
     */
    public long productId;
    /** {@link #KITCHEN_NEW}, {@link #KITCHEN_SENT}, {@link #KITCHEN_READY} o {@link #KITCHEN_DELIVERED}. */
    public int kitchenStatus;
    /** Momento en que se mandó a cocina. */
    public long sentAt;
    /** Momento en que cocina lo marcó listo. */
    public long readyAt;

    /** @hide Identificador remoto del renglón. */
    public String syncId;

    /** @hide UUID remoto del producto. */
    public String productSyncId;

    /** @hide Marca de cambio remoto. */
    public long syncUpdatedAt;

    /** @hide 1 = falta sincronizar. */
    public int syncDirty;

    /**
     * Nombre a mostrar: "Hamburguesa (término medio · sin cebolla)".
     * Si no hay modificadores, solo el nombre.
     */
    public String fullName() {
        // Null or blank options give the bare product name.
        if (options == null || options.trim().isEmpty()) return productName;
        // The options text is trimmed. For example, "Pizza" with " Extra queso " gives "Pizza
        // (Extra queso)".
        return productName + " (" + options.trim() + ")";
    }
}
