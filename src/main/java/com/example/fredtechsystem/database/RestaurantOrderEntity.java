package com.example.fredtechsystem.database;

/**
 * Cuenta de restaurante: mesa abierta o pedido para llevar.
 */
public class RestaurantOrderEntity {
    /** Abierta: se siguen cargando pedidos a la cuenta. */
    public static final int STATUS_OPEN = 0;
    /** Cuenta impresa, esperando el pago. */
    public static final int STATUS_BILL = 1;
    /** Cuenta cancelada. */
    public static final int STATUS_CANCELLED = 2;
    /** Cobrada. */
    public static final int STATUS_PAID = 3;

    public long id;
    public String userEmail = "";
    /** 0 o menos = para llevar; resto = número de mesa. */
    public int tableNumber;
    /** Nombre libre para la orden. */
    public String label;
    /** Número de comensales. */
    public int guests;
    /**
     * New accounts start open.
     */
    public int status = STATUS_OPEN;
    public long openedAt;
    public long closedAt;
    /** Identificador remoto de la cuenta. */
    public String syncId;
    /** Quién atendió la cuenta. */
    public String waiterName;
    /** Total cobrado en centavos. */
    public long paidCents;
    /** En cuántas partes se dividió la cuenta. */
    public int splitParts;
    /** Cuántas partes ya se cobraron. */
    public int paidParts;
    /** Propina cobrada en centavos. */
    public long tipCents;
    /** 1 si ya se descontó el inventario. */
    public int stockDone;

    /** @hide Marca de cambio remoto. */
    public long syncUpdatedAt;

    /** @hide 1 = falta sincronizar. */
    public int syncDirty;

    /**
     * Table numbers of 0 or below mean takeaway, as described on tableNumber.
     */
    public boolean isTakeaway() { return tableNumber <= 0; }

    /**
     * A printed bill (STATUS_BILL) still counts as open. Only CANCELLED and PAID are closed.
     */
    public boolean isOpen() { return status == STATUS_OPEN || status == STATUS_BILL; }

    public String title() {
        // Table 4 gives "Mesa 4". A takeaway with label " caja 2 " gives "Para llevar · caja 2",
        // and a null or blank label gives "Para llevar".
        if (!isTakeaway()) return "Mesa " + tableNumber;
        return label == null || label.trim().isEmpty() ? "Para llevar" : "Para llevar · " + label.trim();
    }
}
