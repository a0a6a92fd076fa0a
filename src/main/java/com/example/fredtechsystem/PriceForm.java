/*
 * Live price preview: any change to the price, IVA selection or "includes IVA" switch calls
 * refresh, which rewrites the preview text. refresh parses the price into cents with Money, takes
 * the effective rate from TaxRegime, and splits one unit into base, IVA and total with
 * TaxCalculator. Once setCostField has been called, a valid cost adds profit per unit and a margin
 * on the pre-IVA base. marginLabel and priceError are static so they can be used without a form.
 */
package com.example.fredtechsystem;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Ayudas del formulario de precio: conmutador "¿El precio incluye IVA?" + vista previa
 * del cálculo, y (si hay campo de costo) ganancia por unidad y margen en porcentaje.
 */
public final class PriceForm {

    private final EditText price;
    private final MaterialAutoCompleteTextView iva;
    private final SwitchCompat includesIva;
    private final TextView preview;
    /**
     * Null until setCostField is called; refresh leaves out the profit line while it is null.
     */
    private EditText cost;

    public PriceForm(EditText price, MaterialAutoCompleteTextView iva, SwitchCompat includesIva, TextView preview) {
        this.price = price;
        this.iva = iva;
        this.includesIva = includesIva;
        this.preview = preview;
        // One watcher serves both the price and the IVA selector, since any edit needs the whole
        // preview rebuilt.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { refresh(); }
        };
        price.addTextChangedListener(watcher);
        iva.addTextChangedListener(watcher);
        includesIva.setOnCheckedChangeListener((b, c) -> refresh());
        // Fills the preview once at construction, before any edit.
        refresh();
    }

    /** Activa la línea de "Costo" y la ganancia por unidad. Llamar una vez al inicializar. */
    public void setCostField(EditText costField) {
        this.cost = costField;
        costField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { refresh(); }
        });
        refresh();
    }

    /** true si el usuario marcó que los precios YA incluyen IVA. */
    public boolean includesIva() {
        return includesIva.isChecked();
    }

    public void refresh() {
        // A null or blank price shows a prompt instead of an error.
        String raw = price.getText() != null ? price.getText().toString().trim() : "";
        if (raw.isEmpty()) {
            preview.setText("Escribe el precio para ver el cálculo");
            return;
        }
        long priceCents;
        try {
            // Bad or too-precise input throws NumberFormatException, too large a value throws
            // ArithmeticException; both give the same preview message here.
            priceCents = Money.parseToCents(raw);
        } catch (NumberFormatException | ArithmeticException e) {
            preview.setText("Precio no válido: usa números con máximo 2 decimales (ej. 10.50)");
            return;
        }
        int rate = TaxRegime.effectiveRate(IvaOptions.rateFrom(iva));
        // Quantity 1, so every figure shown is per unit.
        TaxCalculator.Line line = TaxCalculator.line(priceCents, includesIva.isChecked(), rate, 1);

        String msg;
        // The exempt regime is checked before the rate, so an exempt business never sees a base
        // and IVA breakdown.
        if (TaxRegime.isIvaExempt()) {
            msg = "Cliente paga: " + Money.format(line.totalCents)
                    + "\nPrecio final, sin IVA (Negocio Popular)";
        } else if (rate == 0) {
            msg = "Cliente paga: " + Money.format(line.totalCents) + "\nSin IVA (tarifa 0%)";
        } else {
            msg = "Cliente paga: " + Money.format(line.totalCents)
                    + "\nBase sin IVA: " + Money.format(line.subtotalCents)
                    + "  ·  IVA " + rate + "%: " + Money.format(line.ivaCents);
        }
        String costRaw = cost != null && cost.getText() != null ? cost.getText().toString().trim() : "";
        // priceError returns null only when parsing succeeds, so the parse on the next line cannot
        // throw.
        if (!costRaw.isEmpty() && priceError(costRaw) == null) {
            long costCents = Money.parseToCents(costRaw);
            // Profit is measured against the base without IVA, so IVA collected is not counted as
            // profit; a base of 1000 cents and cost of 700 give 300 cents.
            long gain = line.subtotalCents - costCents;
            msg += "\nGanancia por unidad: " + Money.format(gain)
                    + "  (" + marginLabel(gain, line.subtotalCents) + ")";
        }
        preview.setText(msg);
    }

    /** "Margen %" de la ganancia sobre la base sin IVA. */
    public static String marginLabel(long gainCents, long subtotalCents) {
        // A zero or negative base shows a dash, which also avoids dividing by zero.
        if (subtotalCents <= 0) return "—";
        // Keeps one decimal, rounding half up: gain 1 over base 3 gives 33.3, gain 300 over base
        // 1000 gives 30.0.
        BigDecimal margin = BigDecimal
                .valueOf(gainCents)
                .multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(subtotalCents), 1, RoundingMode.HALF_UP);
        return margin.toPlainString() + " % de margen";
    }

    /** Valida un precio tipeado. Devuelve mensaje de error o null si es válido. */
    public static String priceError(String raw) {
        try {
            Money.parseToCents(raw);
            return null;
        } catch (NumberFormatException e) {
            // Keeps the parser's "Máximo 2 decimales" message and turns every other parse error
            // into a generic one.
            return "Máximo 2 decimales".equals(e.getMessage()) ? "Máximo 2 decimales" : "Precio no válido";
        } catch (ArithmeticException e) {
            return "Precio demasiado grande";
        }
    }
}
