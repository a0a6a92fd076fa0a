package com.example.fredtechsystem;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

/** Selector de la forma de pago al cobrar: muestra los nombres y devuelve el código SRI. */
public final class PaymentPicker {

    private PaymentPicker() {}

    /** Carga las formas de pago en el dropdown con efectivo elegido. */
    public static void setup(MaterialAutoCompleteTextView dropdown) {
        String[] labels = new String[PaymentMethods.ALL_CODES.length];
        for (int i = 0; i < labels.length; i++) labels[i] = PaymentMethods.label(PaymentMethods.ALL_CODES[i]);
        dropdown.setSimpleItems(labels);
        dropdown.setText(PaymentMethods.label("01"), false);
    }

    /** Código de la forma de pago mostrada; efectivo ("01") si no se reconoce. */
    public static String codeFrom(MaterialAutoCompleteTextView dropdown) {
        String text = dropdown.getText() != null ? dropdown.getText().toString() : "";
        for (String code : PaymentMethods.ALL_CODES) {
            if (PaymentMethods.label(code).equals(text)) return code;
        }
        return "01";
    }
}
