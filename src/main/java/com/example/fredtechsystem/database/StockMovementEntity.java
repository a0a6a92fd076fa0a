package com.example.fredtechsystem.database;

/** Movimiento del kárdex: cada cambio de stock de un producto. */
public class StockMovementEntity {

    public long id;

    public String userEmail = "";

    public long productId;

    public String productName = "";

    /** 0 saldo inicial, 1 compra, 2 venta, 3 anulación, 4 ajuste, 5 nota de crédito. */
    public int type;

    public int quantityDelta;

    public int stockAfter;

    /** Costo unitario en centavos. */
    public long unitCostCents;

    public String note;

    public Long invoiceId;

    public long createdAt;

    /** Quién hizo el movimiento. */
    public String userName;

    /** @hide UUID remoto de la factura. */
    public String invoiceSyncId;

    /** @hide UUID remoto del movimiento. */
    public String syncId;

    /** @hide Marca de cambio remoto. */
    public long syncUpdatedAt;

    /** @hide 1 = falta sincronizar. */
    public int syncDirty;

    public static String typeLabel(int type) {
        switch (type) {
            case 0: return "Saldo inicial";
            case 1: return "Entrada";
            case 2: return "Venta";
            case 3: return "Venta anulada";
            case 4: return "Ajuste";
            case 5: return "Nota de crédito";
            default: return "Movimiento";
        }
    }
}
