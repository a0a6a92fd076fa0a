package com.example.fredtechsystem.restaurant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * La ficha técnica: qué ingredientes consume un plato y en qué cantidad.
 *
 * Se guarda como texto en una sola columna,
 *
 * <pre>
 *   8f3c…1a2b*120;91d2…77c0*1
 * </pre>
 *
 * (syncId del ingrediente + {@code *} + cantidad, separados por {@code ;}).
 */
public final class Recipe {

    /** Tope de renglones por plato. */
    public static final int MAX_LINES = 40;

    /** Tope de cantidad por renglón, en la unidad del ingrediente. */
    public static final int MAX_QUANTITY = 1_000_000;

    private Recipe() { }

    /** Un renglón: cuánto consume de qué. */
    public static final class Line {
        @NonNull public final String ingredientSyncId;
        /** En la unidad del ingrediente. */
        public final int quantity;

        public Line(@NonNull String ingredientSyncId, int quantity) {
            this.ingredientSyncId = ingredientSyncId;
            this.quantity = quantity;
        }
    }

    /**
     * Lee el texto y se queda con lo que entiende. Los renglones rotos
     * se descartan sin error.
     */
    @NonNull
    public static List<Line> parse(@Nullable String raw) {
        if (raw == null || raw.trim().isEmpty()) return Collections.emptyList();
        List<Line> out = new ArrayList<>();
        // Empty or whitespace-only parts fall through the star check below.
        for (String part : raw.split(";")) {
            part = part.trim();
            int star = part.lastIndexOf('*');
            // No star, or a star at the start (empty id), skips the part.
            if (star <= 0) continue;
            String id = part.substring(0, star).trim();
            try {
                int qty = Integer.parseInt(part.substring(star + 1).trim());
                // Un 0, un negativo o uno por encima del tope queda
                // fuera, como el resto de los renglones rotos.
                if (qty > 0 && qty <= MAX_QUANTITY && !id.isEmpty()
                        && id.matches("[A-Za-z0-9_-]+")) {
                    out.add(new Line(id, qty));
                }
            } catch (NumberFormatException ignored) {
                // se queda fuera; el resto de la ficha sí sirve
            }
            // The limit counts kept lines, not parts read.
            if (out.size() >= MAX_LINES) break;
        }
        return out;
    }

    /**
     * Da el texto a partir de la lista: ids repetidos suman y lo que
     * no es positivo sale.
     */
    @Nullable
    public static String format(@Nullable List<Line> lines) {
        if (lines == null || lines.isEmpty()) return null;

        // Agrupa por ingrediente, con la cantidad acotada a MAX_QUANTITY.
        List<String> ids = new ArrayList<>();
        List<Integer> qtys = new ArrayList<>();
        for (Line l : lines) {
            if (l.quantity <= 0 || l.ingredientSyncId == null) continue;
            // Keeps the order of first appearance. Quantities for a repeated id are added
            // together.
            int idx = ids.indexOf(l.ingredientSyncId);
            if (idx >= 0) {
                // 700000 plus 500000 is clamped to 1000000.
                qtys.set(idx, Math.min(MAX_QUANTITY, qtys.get(idx) + l.quantity));
            } else {
                ids.add(l.ingredientSyncId);
                qtys.add(Math.min(MAX_QUANTITY, l.quantity));
            }
        }
        if (ids.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(';');
            sb.append(ids.get(i)).append('*').append(qtys.get(i));
        }
        return sb.toString();
    }

    /**
     * Entre cuánto dividir la cantidad de un renglón según la unidad
     * del ingrediente: 1000 para gramos o mililitros, 1 para lo demás.
     *
     * @return el divisor; nunca 0.
     */
    public static int costDivisor(@Nullable String ingredientUnit) {
        if (ingredientUnit == null) return 1;
        String u = ingredientUnit.trim().toLowerCase(Locale.ROOT);
        // Only these spellings, after trimming and lowercasing, divide by 1000.
        return (u.equals("g") || u.equals("gr") || u.equals("gramos")
                || u.equals("ml")
                || u.equals("cc"))
                ? 1000 : 1;
    }

    /**
     * Lo que cuesta producir UNA unidad del plato, en centavos. El mapa
     * da, por syncId del ingrediente, {costo en centavos, divisor}.
     * Los ingredientes ausentes o sin costo positivo no suman.
     */
    public static long cost(@NonNull List<Line> lines,
                            @NonNull Map<String, long[]> costAndUnitByIngredient) {
        // Each line is kept to 4 decimals and rounding to whole cents happens only at the end. For
        // example, 2500 × 120 ÷ 1000 adds 300. Three lines of 0.333 add up to 0.999, which becomes
        // 1.
        BigDecimal total = BigDecimal.ZERO;
        for (Line l : lines) {
            long[] cu = costAndUnitByIngredient.get(l.ingredientSyncId);
            if (cu == null || cu[0] <= 0) continue;
            // costo × cantidad ÷ divisor de la unidad
            total = total.add(BigDecimal.valueOf(cu[0])
                    .multiply(BigDecimal.valueOf(l.quantity))
                    .divide(BigDecimal.valueOf(Math.max(1, cu[1])), 4, RoundingMode.HALF_UP));
        }
        return total.setScale(0, RoundingMode.HALF_UP).longValueExact();
    }
}
