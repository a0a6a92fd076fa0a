/*
 * Checks the 49-digit access key: its field layout and check digit, how the check digit maps the
 * edge cases, and the refusal of parts of the wrong size.
 */
package com.example.fredtechsystem.sri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.junit.Test;

public class AccessKeyTest {

    @Test public void buildsA49DigitKeyWithItsModulo11CheckDigit() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 5, 10, 0);
        String key = AccessKey.build(c.getTimeInMillis(), AccessKey.COD_FACTURA, "1790011223001",
                1, "001", "002", 123, "12345678");
        assertEquals(49, key.length());
        // Eight date digits, a 2-digit code, a 13-digit RUC, 1, six series digits, the sequential
        // padded to 9, the 8-digit code and a final 1 make 48 digits. The 49th is the check digit.
        assertTrue(key.startsWith("05032024" + "01" + "1790011223001" + "1" + "001002" + "000000123" + "12345678" + "1"));
        assertTrue(AccessKey.isValid(key));
        // Shifts the last digit by one, wrapping 9 to 0, so only the check digit differs and
        // validation must fail.
        char wrong = (char) ('0' + (key.charAt(48) - '0' + 1) % 10);
        assertFalse(AccessKey.isValid(key.substring(0, 48) + wrong));
        assertEquals("001-002-000000123", AccessKey.documentNumber("001", "002", 123));
    }

    @Test public void checkDigitMapsElevenToZeroAndTenToOne() {
        // With modulo-11 weights 2, 3, … from the right, "12" sums 2·2 + 1·3 = 7 and 11 − 7 = 4;
        // "0" gives 11, mapped to 0.
        assertEquals(4, AccessKey.checkDigit("12"));
        assertEquals(0, AccessKey.checkDigit("0"));
        assertEquals(1, AccessKey.checkDigit("5"));
    }

    @Test public void rejectsBadParts() {
        // A 12-digit RUC, one short of 13, is refused.
        assertThrows(IllegalArgumentException.class, () -> AccessKey.build(0, "01", "179001122300",
                1, "001", "001", 1, "12345678"));
        // 1,000,000,000 has 10 digits and cannot pad into 9.
        assertThrows(IllegalArgumentException.class, () -> AccessKey.pad(1_000_000_000L, 9));
        // Even a negative and an extreme argument still yield exactly 8 digits.
        assertEquals(8, AccessKey.numericCode(-5, Long.MAX_VALUE).length());
    }
}
