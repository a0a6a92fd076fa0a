package com.example.fredtechsystem;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Calculadora de IVA por línea.
 *
 * <p>Algoritmo:
 * <ol>
 *   <li>Se calcula el <b>subtotal bruto</b> de la línea: {@code precio × cantidad}
 *       (con el precio convertido a base si estaba con IVA incluido).</li>
 *   <li>El <b>descuento</b> se resta del subtotal, no del IVA:
 *       {@code base imponible = subtotal − descuento}.</li>
 *   <li>El <b>IVA se liquida sobre la base imponible ya descontada</b>.</li>
 *   <li>{@code total de línea = base imponible + IVA}.</li>
 * </ol>
 *
 * <p>Funciona con precio SIN IVA o CON IVA incluido (el flag {@code priceIncludesIva}).
 * En modo con-IVA-incluido la base se obtiene despejando {@code base = total ÷ (1 + tarifa)}
 * y el IVA es el excedente. Todo en enteros (centavos y micro-céntimos), sin coma flotante.
 */
public final class TaxCalculator {

    public static final int DISCOUNT_NONE = 0;
    /** Descuento expresado en puntos base (1250 = 12.50%). */
    public static final int DISCOUNT_PERCENT = 1;
    /** Descuento expresado en centavos absolutos. */
    public static final int DISCOUNT_AMOUNT = 2;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final BigDecimal TEN_THOUSAND = BigDecimal.valueOf(10_000);

    private TaxCalculator() {}

    /** Resultado inmutable del cálculo de una línea. Todos los montos en centavos. */
    public static final class Line {
        /** Base gravable de cantidad × PU, antes de descuento, en centavos. */
        public final long grossSubtotalCents;
        /** Descuento aplicado sobre la base gravable, en centavos. */
        public final long discountCents;
        /** Base imponible (gravable) ya con el descuento restado, en centavos. */
        public final long subtotalCents;
        /** IVA liquidado sobre la base imponible, en centavos. */
        public final long ivaCents;
        /** Total de la línea a cobrar (subtotal + IVA), en centavos. */
        public final long totalCents;
        /**
         * Total de la línea ANTES de aplicar el descuento (gravable + IVA), en centavos.
         * Permite mostrar «precio normal» vs «precio rebajado» sin recalcular.
         */
        public final long totalBeforeDiscountCents;
        /** PU de venta sin IVA en micro-céntimos (USD×1_000_000). */
        public final long unitPriceMicros;

        Line(long grossSubtotalCents, long discountCents, long subtotalCents,
                long ivaCents, long totalCents, long totalBeforeDiscountCents, long unitPriceMicros) {
            this.grossSubtotalCents = grossSubtotalCents;
            this.discountCents = discountCents;
            this.subtotalCents = subtotalCents;
            this.ivaCents = ivaCents;
            this.totalCents = totalCents;
            this.totalBeforeDiscountCents = totalBeforeDiscountCents;
            this.unitPriceMicros = unitPriceMicros;
        }

        /** Ahorro real de la línea (total previo al descuento − total cobrado), en centavos. */
        public long savingCents() {
            // This includes the IVA share of the discount, so it can exceed discountCents. In the
            // 120 example the saving is 120 and the discount 107.
            return totalBeforeDiscountCents - totalCents;
        }
    }

    /** Versión sin descuento. */
    public static Line line(long unitPriceCents, boolean priceIncludesIva,
            int ivaRate, int quantity) {
        return line(unitPriceCents, priceIncludesIva, ivaRate, quantity, DISCOUNT_NONE, 0);
    }

    /**
     * Calcula una línea de factura.
     *
     * @param unitPriceCents    PU capturado, en centavos.
     * @param priceIncludesIva  true si {@code unitPriceCents} ya lleva el IVA incluido.
     * @param ivaRate           tarifa de IVA en porcentaje.
     * @param quantity          cantidad vendida (≥ 0).
     * @param discountType      {@link #DISCOUNT_NONE} | {@link #DISCOUNT_PERCENT} | {@link #DISCOUNT_AMOUNT}.
     * @param discountValue     porcentaje en puntos base (1250 = 12,50%) o monto absoluto en centavos.
     */
    public static Line line(long unitPriceCents, boolean priceIncludesIva,
            int ivaRate, int quantity, int discountType, long discountValue) {
        // Negative price, quantity and discount are rejected here. A negative rate is not
        // rejected; it is clamped below.
        if (unitPriceCents < 0) throw new IllegalArgumentException("precio negativo");
        if (quantity < 0) throw new IllegalArgumentException("cantidad negativa");
        if (discountValue < 0) throw new IllegalArgumentException("descuento negativo");

        // Negative rates are clamped to 0, so a negative rate gives a tax-free line instead of
        // reducing the total.
        final int rate = Math.max(0, ivaRate);
        // At a zero rate an IVA-included price equals its base. Every later withIva branch relies
        // on this to skip the base derivation.
        final boolean withIva = priceIncludesIva && rate > 0;

        final long gross = Money.times(unitPriceCents, quantity);

        // Base gravable BRUTA y total de la línea SIN descuento (referencia "precio normal").
        final long grossBase = withIva ? baseFromTotal(gross, rate) : gross;
        // In included mode gross is already the full total. Otherwise IVA is added on top, and
        // addExact throws ArithmeticException on long overflow instead of wrapping.
        final long totalBeforeDiscount = withIva ? gross : Math.addExact(gross, Money.iva(gross, rate));

        // PU de venta sin IVA en micro-céntimos.
        final long unitPriceMicros;
        // Example at rate 12 with 112 cents included: 112·10^4·100/112 = 1,000,000 micros, i.e. a
        // base of 1.00.
        if (withIva) {
            // Base en micro-céntimos: centavos·10^4·100 / (100+tarifa), redondeo HALF_UP.
            unitPriceMicros = BigDecimal.valueOf(unitPriceCents)
                    .multiply(TEN_THOUSAND)
                    .multiply(HUNDRED)
                    .divide(HUNDRED.add(BigDecimal.valueOf(rate)), 0, RoundingMode.HALF_UP)
                    .longValueExact();
        } else {
            // One cent is 10,000 micros. multiplyExact throws on overflow.
            unitPriceMicros = Math.multiplyExact(unitPriceCents, 10_000L);
        }

        long subtotal;
        long total;

        // A discountValue of 0, or an unknown discountType, falls through to the no-discount
        // branch.
        if (discountType == DISCOUNT_PERCENT && discountValue > 0) {
            // Basis points are capped at 10,000, so a percent above 100% yields 0, never a
            // negative amount. Example: gross 1000 at 1250 gives 1000 − 125 = 875.
            subtotal = gross - percentOf(gross, Math.min(discountValue, 10_000L));
            if (withIva) {
                // Con-IVA: el total a cobrar es lo descontado; la base se despeja de él.
                total = subtotal;
                // The percent was taken off the IVA-included amount, so the base is re-derived
                // from it. Example at 12%: 875 gives base 781 (87500/112 = 781.25) and IVA 94.
                subtotal = baseFromTotal(total, rate);
            } else {
                total = Math.addExact(subtotal, Money.iva(subtotal, rate));  // IVA sobre base descontada
            }
        } else if (discountType == DISCOUNT_AMOUNT && discountValue > 0) {
            // In both modes the amount comes off the IVA-included total, capped so the total stops
            // at 0. Example: 1120 included at 12% less 120 gives total 1000, base 893 and IVA 107.
            total = totalBeforeDiscount - Math.min(discountValue, totalBeforeDiscount);   // total conocido tras descuento
            // Sin tarifa: base = total. Con tarifa: base = total despejado, IVA = total − base.
            subtotal = (Math.max(0, rate) == 0) ? total : baseFromTotal(total, rate);
        } else {
            subtotal = grossBase;
            total = totalBeforeDiscount;
        }
        // IVA is always total minus base, so subtotal + iva equals total exactly, whatever
        // rounding the base took.
        final long iva = total - subtotal;
        // Descuento sobre la base, nunca negativo.
        final long discount = Math.max(0, grossBase - subtotal);
        // The discount is stored on the base, not as entered. In the example above discountValue
        // 120 is stored as 1000 − 893 = 107.
        return new Line(grossBase, discount, subtotal, iva, total, totalBeforeDiscount, unitPriceMicros);
    }

    /** Base gravable extraída de un total que ya incluye IVA. */
    private static long baseFromTotal(long totalCents, int ivaRate) {
        // Rounds HALF_UP to whole cents, e.g. 1120 at 12% gives 1000. longValueExact throws if the
        // result leaves the long range.
        return BigDecimal.valueOf(totalCents)
                .multiply(HUNDRED)
                .divide(HUNDRED.add(BigDecimal.valueOf(ivaRate)), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /**
     * {@code base × (puntos base ÷ 10000)} con redondeo HALF_UP a centavo entero.
     * 1250 → 12,50%.
     */
    private static long percentOf(long baseCents, long basisPoints) {
        // Example: 1000 × 1250 / 10000 = 125 cents. An exact half cent rounds up.
        return BigDecimal.valueOf(baseCents)
                .multiply(BigDecimal.valueOf(basisPoints))
                .divide(TEN_THOUSAND, 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    // ────────────────────────────────────────────────────────────────────────────────
    //  Helpers para mostrar un PRECIO UNITARIO que refleje el impuesto
    // ────────────────────────────────────────────────────────────────────────────────

    /**
     * Precio UNITARIO FINAL que verá el cliente (gravable + IVA, sin descuento), en
     * centavos.
     */
    public static long finalUnitPriceCents(long unitPriceCents, boolean priceIncludesIva, int ivaRate) {
        // Uses quantity 1 and no discount, so it carries the same rounding as a one-unit line.
        return line(unitPriceCents, priceIncludesIva, ivaRate, 1).totalCents;
    }

    /** Base gravable UNITARIA (sin IVA), en centavos. */
    public static long baseUnitPriceCents(long unitPriceCents, boolean priceIncludesIva, int ivaRate) {
        // Same one-unit, no-discount calculation; the result is the base after HALF_UP rounding.
        return line(unitPriceCents, priceIncludesIva, ivaRate, 1).subtotalCents;
    }
}
