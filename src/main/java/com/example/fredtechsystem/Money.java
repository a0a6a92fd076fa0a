package com.example.fredtechsystem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Dinero sin errores de redondeo: valores en centavos (long), con cálculo
 * exacto mediante BigDecimal.
 */
public final class Money {

    /**
     * Static helpers only; no instances.
     */
    private Money() {}

    // Formatos en inglés para separadores decimales con punto (0.50 correcto)
    private static final DecimalFormatSymbols US = DecimalFormatSymbols.getInstance(Locale.US);

    /**
     * Convierte la entrada del usuario ("1,50", "$1.50", "1.50") a centavos exactos.
     * Se ignoran espacios y el símbolo "$"; la coma cuenta como punto decimal.
     * Lanza NumberFormatException si está vacía, es negativa, tiene más de un
     * separador ("1,50.50", "1.234,50") o más de 2 decimales.
     */
    public static long parseToCents(String input) throws NumberFormatException {
        if (input == null) throw new NumberFormatException("vacío");
        // Order matters here: spaces and "$" are removed, then the comma becomes a dot. "$ 1,50"
        // becomes "1.50", and "1,234.50" becomes "1.234.50", which the next check rejects.
        String clean = input.trim().replace(" ", "").replace("$", "").replace(',', '.');
        if (clean.isEmpty()) throw new NumberFormatException("vacío");
        // Un solo separador decimal: "1.234,50" y afines son un error, no un monto
        if (clean.indexOf('.') != clean.lastIndexOf('.'))
            throw new NumberFormatException(input);
        // Non-numeric text such as "abc" makes BigDecimal throw NumberFormatException.
        BigDecimal value = new BigDecimal(clean);
        if (value.signum() < 0) throw new NumberFormatException("negativo");
        // Más de 2 decimales de verdad (no ceros de cola): "1.005" no es un centavo
        if (value.stripTrailingZeros().scale() > 2)
            throw new NumberFormatException("Máximo 2 decimales");
        // The scale is already 2 or less, so UNNECESSARY never rounds. "1.5" becomes 1.50, then
        // 150. A value beyond the long range throws ArithmeticException.
        return value.setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact();
    }

    /** Muestra micro-unidades en una unidad visible, conservando fracciones mínimas. */
    public static String formatMicros(long micros) {
        // Example: 1500000 becomes 1.5, which is padded to "$1.50"; 1234567 shows "$1.234567". Six
        // fraction digits always fit the pattern.
        BigDecimal value = BigDecimal.valueOf(micros, 6).stripTrailingZeros();
        if (value.scale() < 2) value = value.setScale(2, RoundingMode.UNNECESSARY);
        return new DecimalFormat("$#,##0.00####", US).format(value);
    }

    public static String format(long cents) {
        // Example: 123456 becomes "$1,234.56", with a dot for decimals and a comma for thousands.
        return new DecimalFormat("$#,##0.00", US).format(BigDecimal.valueOf(cents, 2));
    }

    /** Para mostrar en un campo de edición ("1.50"), sin símbolo ni miles. */
    public static String toPlain(long cents) {
        // Example: 150 becomes "1.50", and -5 becomes "-0.05".
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /** IVA calculado en centavos con redondeo HALF_UP. */
    public static long iva(long baseCents, int rate) {
        // A rate or base of zero or less gives 0.
        if (rate <= 0 || baseCents <= 0) return 0L;
        // Example: 1005 at rate 12 is 12060/100 = 120.6, which becomes 121.
        return BigDecimal.valueOf(baseCents)
                .multiply(BigDecimal.valueOf(rate))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /** Multiplicación exacta por un entero (cantidades) — falla si desborda. */
    public static long times(long cents, int factor) {
        // Throws ArithmeticException on overflow instead of wrapping around.
        return Math.multiplyExact(cents, (long) factor);
    }
}
