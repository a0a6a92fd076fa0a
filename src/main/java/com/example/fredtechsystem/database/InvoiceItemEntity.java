package com.example.fredtechsystem.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Línea de una factura. Importes en centavos. */
@Entity(tableName = "invoice_items")
public class InvoiceItemEntity {
    @PrimaryKey(autoGenerate = true) public long id;

    /**
     * Holds the parent invoice id; the DAO joins invoices on it.
     */
    public long invoiceId;
    public long productId;
    public String productName = "";
    public String productCode;

    /**
     * The profit query multiplies unitCostCents by this in SQL.
     */
    public int quantity;
    public long unitPriceCents;     // precio de venta unitario
    public long subtotalCents;      // base gravada de la línea
    public long ivaCents;           // IVA de la línea
    public long totalCents;
    /** Descuento de la línea: tipo y su valor. */
    public int discountType;
    public long discountValue;
    public long discountCents;
    /** Subtotal bruto antes del descuento. */
    public long grossSubtotalCents;
    /** Tarifa de IVA en porcentaje. */
    public int ivaRate;
    /** Precios ingresados con IVA incluido. */
    public boolean priceIncludesIva;
    /** Precio unitario en micro-dólares. */
    public long unitPriceMicros;
    /** Costo unitario en centavos. */
    public long unitCostCents;
}
