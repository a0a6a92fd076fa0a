package com.example.fredtechsystem.restaurant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opciones de un plato, guardadas en un solo texto, una por línea:
 *
 * <pre>
 *   Con queso | 0.75
 *   Sin salsa
 * </pre>
 *
 * Lo que va tras el último {@code |} es el precio extra de la opción;
 * sin {@code |} la opción no suma nada.
 */
public final class ProductOptions {

    /** Tope de opciones por plato. */
    public static final int MAX_OPTIONS = 30;

    private ProductOptions() { }

    /** Una opción ya leída. Si {@code priceCents} viene en 0, es común:
     *  no sube el precio del plato. */
    public static final class Option {
        @NonNull public final String name;
        public final long priceCents;

        public Option(@NonNull String name, long priceCents) {
            this.name = name;
            this.priceCents = priceCents;
        }

        public boolean isExtra() { return priceCents > 0; }
    }

    /**
     * Lee el texto y se queda con las opciones que entiende. Quita
     * las que vienen vacías o con un precio mal escrito y trunca el
     * nombre a 60 caracteres.
     */
    @NonNull
    public static List<Option> parse(@Nullable String raw) {
        if (raw == null || raw.trim().isEmpty()) return Collections.emptyList();
        List<Option> out = new ArrayList<>();
        // Accepts both \n and \r\n line endings.
        for (String line : raw.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            long cents = 0L;
            // Last pipe, so "A | B | 1.50" gives the name "A | B" and 150 cents.
            int pipe = line.lastIndexOf('|');
            String name = line;
            if (pipe >= 0) {
                name = line.substring(0, pipe).trim();
                Long parsed = parsePrice(line.substring(pipe + 1));
                // A bad price drops the whole line instead of keeping it at zero.
                if (parsed == null) continue;
                cents = parsed;
            }
            if (name.isEmpty()) continue;
            // Length counts UTF-16 units.
            if (name.length() > 60) name = name.substring(0, 60);
            out.add(new Option(name, cents));
            // Extra lines are dropped silently here. validate reports them as an error instead.
            if (out.size() >= MAX_OPTIONS) break;
        }
        return out;
    }

    /**
     * Vuelve a escribir las opciones como texto, una por línea.
     */
    @Nullable
    public static String format(@Nullable List<Option> options) {
        if (options == null || options.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Option o : options) {
            if (sb.length() > 0) sb.append('\n');
            // '|' separa el precio y '\n' las opciones: no pueden ir en el nombre
            sb.append(o.name.replace("|", "/").replace("\n", " "));
            // A zero or negative price is written without a pipe, which parse reads back as 0.
            if (o.priceCents > 0) {
                // Scale 2 puts the decimal point in: 75 becomes "0.75" and 1200 becomes "12.00".
                sb.append(" | ").append(BigDecimal.valueOf(o.priceCents, 2).toPlainString());
            }
        }
        return sb.toString();
    }

    /**
     * Valida el texto: devuelve el mensaje del primer error, o null si
     * está bien.
     */
    @Nullable
    public static String validate(@Nullable String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        int options = 0;
        for (String line : raw.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            options++;
            int pipe = line.lastIndexOf('|');
            if (pipe < 0) continue;
            // Only lines with a pipe are checked. A line without one is a plain option.
            if (line.substring(0, pipe).trim().isEmpty()) {
                return "Falta el nombre en: " + line;
            }
            if (parsePrice(line.substring(pipe + 1)) == null) {
                return "Precio no válido en: " + line;
            }
        }
        // Counts every non-empty line, so the limit is reported even though parse would just
        // truncate.
        if (options > MAX_OPTIONS) return "Máximo " + MAX_OPTIONS + " opciones por plato.";
        return null;
    }

    /**
     * Admite “0,50”, “$ 1”, “4.5”: hasta tres enteros y hasta dos
     * decimales, con punto o coma. Vacío es 0; otra cosa, null.
     */
    @Nullable
    static Long parsePrice(@NonNull String raw) {
        String s = raw.trim().replace("$", "").replace(" ", "").replace(',', '.');
        if (s.isEmpty()) return 0L;
        // "$ 1" becomes "1" (100 cents) and "0,50" becomes 50. "1000" or "1.234" give null. The
        // highest accepted value is 99999 cents.
        if (!s.matches("\\d{1,3}(\\.\\d{1,2})?")) return null;
        // At most two decimals, so "4.5" becomes 450 and the exact conversion never has a fraction
        // left.
        return new BigDecimal(s).movePointRight(2).longValueExact();
    }

    /**
     * Lo que un plato cobra de verdad: el precio base más lo que
     * sumen las opciones extra que el cliente pidió.
     */
    public static long priceWith(long basePriceCents, @Nullable List<Option> chosen) {
        long total = basePriceCents;
        // Base 500 with a 75 extra and a 0 option gives 575.
        if (chosen != null) for (Option o : chosen) total += o.priceCents;
        return total;
    }

    /**
     * Cómo se leen bajo el plato en la venta: “+ queso, sin salsa”.
     * Los extras llevan {@code +}, las comunes no.
     */
    @Nullable
    public static String describe(@Nullable List<Option> chosen) {
        if (chosen == null || chosen.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Option o : chosen) {
            if (sb.length() > 0) sb.append(", ");
            // Same rule as isExtra: only a positive price gets the "+".
            if (o.isExtra()) sb.append("+ ");
            sb.append(o.name);
        }
        return sb.toString();
    }
}
