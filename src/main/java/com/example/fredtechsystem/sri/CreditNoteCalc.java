package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Cálculo de totales de una línea de nota de crédito contra la factura
 * original.
 *
 * <p>La devolución completa de una línea sin devoluciones previas copia los
 * valores originales. La devolución parcial toma el precio unitario de la
 * línea original y prorratea descuento e IVA por las unidades devueltas, con
 * tope en el saldo de base e IVA aún no devuelto del ítem.</p>
 */
public final class CreditNoteCalc {

    private CreditNoteCalc() { }

    /** Devoluciones acumuladas sobre un ítem de la factura original. */
    public static final class Returned {
        public int quantity;
        public long subtotalCents;
        public long ivaCents;
        public long discountCents;
    }

    /** Valores calculados para la línea de nota de crédito. */
    public static final class Line {
        public final int quantity;
        public final long discountCents;
        public final long subtotalCents;
        public final long ivaCents;
        public final long totalCents;

        Line(int quantity, long discountCents, long subtotalCents, long ivaCents) {
            this.quantity = quantity;
            this.discountCents = discountCents;
            this.subtotalCents = subtotalCents;
            this.ivaCents = ivaCents;
            this.totalCents = subtotalCents + ivaCents;
        }
    }

    /** Cantidad restante que puede descontarse de la factura para este ítem. */
    public static int remaining(InvoiceItemEntity original, Returned so) {
        int returned = so != null ? so.quantity : 0;
        // Clamped at 0 so that an over-returned history makes line() reject every quantity instead
        // of going negative.
        return Math.max(0, original.quantity - returned);
    }

    /**
     * Calcula descuento, base e IVA de una devolución de {@code qty} unidades.
     *
     * @throws IllegalArgumentException si las unidades son inválidas o exceden el saldo.
     */
    public static Line line(InvoiceItemEntity original, int qty, Returned so) {
        int remaining = remaining(original, so);
        if (qty <= 0 || qty > remaining) {
            throw new IllegalArgumentException("Cantidad a devolver inválida");
        }

        // Devolución completa de una línea sin devoluciones previas: se
        // copian los valores originales.
        if ((so == null || so.quantity == 0) && qty == original.quantity) {
            return new Line(qty, original.discountCents, original.subtotalCents, original.ivaCents);
        }

        // Prices are in micros, with 6 decimals. Cents are scaled by 10,000. For example,
        // 1,234,567 micros × 3 = 3,703,701, and dividing by 10,000 rounds half-up to 370 cents.
        BigDecimal micros = BigDecimal.valueOf(original.unitPriceMicros > 0
                ? original.unitPriceMicros : original.unitPriceCents * 10_000L);
        long base = micros.multiply(BigDecimal.valueOf(qty))
                .divide(BigDecimal.valueOf(10_000L), 0, RoundingMode.HALF_UP)
                .longValueExact();
        // The discount is prorated by units. For example, 100 cents over 3 units with 1 returned
        // gives 33 cents.
        long discount = original.quantity == 0 ? 0 : BigDecimal
                .valueOf(original.discountCents).multiply(BigDecimal.valueOf(qty))
                .divide(BigDecimal.valueOf(original.quantity), 0, RoundingMode.HALF_UP)
                .longValueExact();
        // This cap keeps the subtotal from going negative.
        long discountCents = Math.min(discount, base);
        long subtotalCents = base - discountCents;

        // Tope de saldo: la devolución parcial no puede exceder la base aún
        // no devuelta del ítem.
        long subtotalLeft = original.subtotalCents - (so != null ? so.subtotalCents : 0);
        if (subtotalCents > subtotalLeft) {
            subtotalCents = Math.max(0, subtotalLeft);
            // The excess over the remaining base moves into the discount, so discount + subtotal
            // still equals base.
            discountCents = base - subtotalCents;
        }
        // The rate is a whole percent. For example, 370 × 15 / 100 = 55.5, which rounds to 56
        // cents.
        long ivaRaw = BigDecimal.valueOf(subtotalCents)
                .multiply(BigDecimal.valueOf(original.ivaRate))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP)
                .longValueExact();

        // Tope de impuesto: el IVA no puede exceder el saldo de IVA del ítem.
        long ivaLeft = original.ivaCents - (so != null ? so.ivaCents : 0);
        // The lower bound of 0 covers an item whose IVA has already been fully returned.
        long ivaCents = Math.max(0, Math.min(ivaRaw, ivaLeft));
        return new Line(qty, discountCents, subtotalCents, ivaCents);
    }
}
