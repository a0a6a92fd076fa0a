/*
 * Checks the cent arithmetic behind sales. Money turns typed amounts into whole cents, formats
 * cents and takes IVA. TaxCalculator.line turns a unit price, a flag for whether that price
 * already holds IVA, a rate, a quantity and an optional discount into a line's subtotal, IVA,
 * discount and total. Every test calls these static methods directly and shares no state.
 */
package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The money and IVA rules every sale rests on. */
public class MoneyTaxTest {

    @Test public void parsesUserAmountsToExactCents() {
        // A comma or a dot works as the decimal mark and a leading "$ " is ignored. An amount
        // using both marks, with three decimals, negative or blank is refused rather than rounded.
        assertEquals(150, Money.parseToCents("$ 1,50"));
        assertEquals(150, Money.parseToCents("1.5"));
        assertThrows(NumberFormatException.class, () -> Money.parseToCents("1.234,50"));
        assertThrows(NumberFormatException.class, () -> Money.parseToCents("1.005"));
        assertThrows(NumberFormatException.class, () -> Money.parseToCents("-1"));
        assertThrows(NumberFormatException.class, () -> Money.parseToCents(" "));
        assertEquals("$1,234.56", Money.format(123456));
        // IVA rounds to the nearest cent: 12 % of 1005 is 120.6, which gives 121.
        assertEquals(121, Money.iva(1005, 12));
    }

    @Test public void lineWithIvaAddedOnTop() {
        TaxCalculator.Line l = TaxCalculator.line(1000, false, 15, 3);
        assertEquals(3000, l.subtotalCents);
        assertEquals(450, l.ivaCents);
        assertEquals(3450, l.totalCents);
    }

    @Test public void lineWithIvaIncludedSplitsTheBaseBackOut() {
        // With IVA inside the price, the base is split back out: 1120 / 1.12 = 1000, which leaves
        // 120 of IVA. The unit price is also kept in millionths, so 1000 cents becomes 10,000,000.
        TaxCalculator.Line l = TaxCalculator.line(1120, true, 12, 1);
        assertEquals(1000, l.subtotalCents);
        assertEquals(120, l.ivaCents);
        assertEquals(10_000_000, l.unitPriceMicros);
    }

    @Test public void discountsComeOffTheBaseAndKeepTotalsExact() {
        // The percent discount is given in hundredths of a percent, so 1250 means 12.5 %: 125
        // comes off the 1000 base before IVA.
        TaxCalculator.Line pct = TaxCalculator.line(1000, false, 12, 1, TaxCalculator.DISCOUNT_PERCENT, 1250);
        assertEquals(875, pct.subtotalCents);
        assertEquals(125, pct.discountCents);
        assertEquals(pct.subtotalCents + pct.ivaCents, pct.totalCents);

        TaxCalculator.Line amount = TaxCalculator.line(1120, true, 12, 1, TaxCalculator.DISCOUNT_AMOUNT, 120);
        // An amount discount on an IVA-included price comes off the gross: 1120 − 120 = 1000. Its
        // base is 1000 / 1.12 ≈ 893, so the base drops by 107, while savingCents reports the 120
        // the buyer saw.
        assertEquals(1000, amount.totalCents);
        assertEquals(893, amount.subtotalCents);
        assertEquals(107, amount.discountCents);
        assertEquals(120, amount.savingCents());

        TaxCalculator.Line capped = TaxCalculator.line(500, false, 0, 1, TaxCalculator.DISCOUNT_AMOUNT, 9999);
        // A discount larger than the line is capped, so the total stops at zero.
        assertEquals(0, capped.totalCents);
    }

    @Test public void rejectsNegativeInput() {
        assertThrows(IllegalArgumentException.class, () -> TaxCalculator.line(-1, false, 12, 1));
        assertThrows(IllegalArgumentException.class, () -> TaxCalculator.line(100, false, 12, -1));
    }
}
