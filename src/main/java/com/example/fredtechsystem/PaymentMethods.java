package com.example.fredtechsystem;

/**
 * Formas de pago del SRI (código "formaPago" de la factura) y su nombre para
 * mostrar. "01" es efectivo: sin utilización del sistema financiero.
 */
public final class PaymentMethods {

    private PaymentMethods() {}

    /** Códigos en el orden en que se ofrecen y se listan en los reportes. */
    public static final String[] ALL_CODES = {"01", "16", "19", "20", "17", "18", "15", "21"};

    /** Paralelo a ALL_CODES. */
    private static final String[] LABELS = {
            "Efectivo",
            "Tarjeta de débito",
            "Tarjeta de crédito",
            "Transferencia u otros (sistema financiero)",
            "Dinero electrónico",
            "Tarjeta prepago",
            "Compensación de deudas",
            "Endoso de títulos",
    };

    /** Nombre de la forma de pago; sin código es efectivo, y un código desconocido se muestra tal cual. */
    public static String label(String code) {
        if (code == null || code.isEmpty()) return LABELS[0];
        for (int i = 0; i < ALL_CODES.length; i++) {
            if (ALL_CODES[i].equals(code)) return LABELS[i];
        }
        return code;
    }
}
