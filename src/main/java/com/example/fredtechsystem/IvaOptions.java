package com.example.fredtechsystem;

import android.content.Context;
import android.view.ViewParent;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Opciones de IVA para el selector que se muestra al registrar o editar un
 * producto. En RIMPE Negocio Popular NO se cobra IVA, pero estas opciones se
 * siguen mostrando para que el dueño pueda marcar cada producto con su tarifa
 * real, que se usará si cambia de régimen.
 */
public final class IvaOptions {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private IvaOptions() {}

    /** Porcentajes válidos, en el orden en que se ofrecen. */
    private static final int[] RATES = {15, 5, 0};
    /**
     * Parallel to RATES by index. These exact strings are what rateFrom matches, so edit both
     * arrays together.
     */
    private static final String[] LABELS = {"IVA 15%", "IVA 5%", "IVA 0%"};

    /** Tarifa por defecto al empezar a registrar un producto. */
    public static final int DEFAULT_RATE = 15;

    /** Carga las opciones en el dropdown y deja seleccionada la tarifa dada. */
    public static void setup(Context context, MaterialAutoCompleteTextView dropdown, int selectedRate) {
        dropdown.setSimpleItems(LABELS);
        // false turns off filtering, so the dropdown still offers all three options after the text
        // is set.
        dropdown.setText(labelFor(selectedRate), false);

        // En negocio popular la tarifa se guarda pero no se cobra: avísalo junto
        // al campo para que nadie piense que el producto va a llevar impuesto.
        ViewParent p = dropdown.getParent();
        while (p != null && !(p instanceof TextInputLayout)) p = p.getParent();
        // Walk up the parents to the nearest TextInputLayout, since the field may sit inside
        // nested containers. If none is found, no helper text is set.
        if (p != null && TaxRegime.isIvaExempt()) {
            ((TextInputLayout) p).setHelperText(
                    "Eres RIMPE Negocio Popular: vendes sin IVA y el precio es final. "
                            + "Esta tarifa solo se usará si cambias de régimen.");
        }
    }

    /** Lee la tarifa elegida en el dropdown. Si no se reconoce, usa la por defecto. */
    public static int rateFrom(MaterialAutoCompleteTextView dropdown) {
        String text = dropdown.getText() != null ? dropdown.getText().toString() : "";
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i].equals(text)) return RATES[i];
        }
        // Empty or unrecognized text falls back to 15%.
        return DEFAULT_RATE;
    }

    private static String labelFor(int ratePct) {
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i] == ratePct) return LABELS[i];
        }
        // An unlisted rate, such as 12, is shown as the first label, "IVA 15%".
        return LABELS[0];
    }
}
