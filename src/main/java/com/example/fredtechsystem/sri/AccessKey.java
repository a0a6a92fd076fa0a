package com.example.fredtechsystem.sri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clave de acceso del SRI (49 dígitos) con dígito verificador módulo 11.
 *
 * Estructura de los 48 dígitos base:
 *   1-8   fecha emisión ddMMyyyy
 *   9-10  tipo comprobante (01=factura, 04=nota de crédito)
 *   11-23 RUC del emisor
 *   24    tipo de ambiente
 *   25-30 serie (estab + ptoEmi)
 *   31-39 número secuencial
 *   40-47 código numérico
 *   48    tipo de emisión (1=normal)
 */
public final class AccessKey {

    public static final String COD_FACTURA = "01";
    public static final String COD_NOTA_CREDITO = "04";
    /** Tipo de emisión: normal. */
    public static final String EMISSION_NORMAL = "1";

    private AccessKey() { }

    /** Construye los 48 dígitos base y añade el dígito verificador. */
    public static String build(long issueDateMillis, String docType, String ruc,
                               int environment, String establishment, String emissionPoint,
                               int sequential, String numericCode) {
        // Locale.US keeps the digits ASCII whatever the default locale is. The date is taken in
        // the JVM default time zone. A negative environment adds a '-', which the check below
        // rejects.
        String base = new SimpleDateFormat("ddMMyyyy", Locale.US).format(new Date(issueDateMillis))
                + docType
                + ruc
                + environment
                + establishment
                + emissionPoint
                + pad(sequential, 9)
                + numericCode
                + EMISSION_NORMAL;
        // This rejects any part with a non-digit or a total length other than 48, such as an
        // 8-digit sequential padded to 9 plus a short RUC that sums wrong.
        if (base.length() != 48 || !base.matches("\\d{48}")) {
            throw new IllegalArgumentException("Datos inválidos para la clave de acceso");
        }
        return base + checkDigit(base);
    }

    /** Dígito verificador módulo 11 con factores 2,3,4,5,6,7 recorriendo de derecha a izquierda. */
    public static int checkDigit(String digits) {
        int sum = 0;
        int factor = 2;
        // Factors go 2,3,4,5,6,7,2,… starting from the rightmost digit. For example, "12" gives
        // 2×2 + 1×3 = 7, and 11 − 7 = 4.
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * factor;
            factor = (factor == 7) ? 2 : factor + 1;
        }
        // A remainder of 0 would give 11 and a remainder of 1 would give 10. Both fall outside a
        // single digit, so they map to 0 and 1.
        int mod = 11 - (sum % 11);
        if (mod == 11) return 0;
        if (mod == 10) return 1;
        return mod;
    }

    public static boolean isValid(String key) {
        if (key == null || !key.matches("\\d{49}")) return false;
        // This compares the digit's numeric value, not its char code.
        return checkDigit(key.substring(0, 48)) == key.charAt(48) - '0';
    }

    /**
     * Código numérico de 8 dígitos derivado de dos semillas mediante un hash
     * determinista.
     */
    public static String numericCode(long seed1, long seed2) {
        long mixed = seed1 * 2654435761L ^ seed2 * 40503L;
        // floorMod keeps the result in 0..99,999,999 even when the long multiplication wraps
        // negative, so pad(…, 8) never throws here.
        long positive = Math.floorMod(mixed, 100_000_000L);
        return pad(positive, 8);
    }

    /**
     * Left-pads with zeros, so pad(123, 9) gives "000000123". It throws when the value is wider
     * than the width, for example a sequential of 1,000,000,000.
     */
    public static String pad(long value, int width) {
        String s = Long.toString(value);
        if (s.length() > width) {
            throw new IllegalArgumentException("Número demasiado largo: " + s);
        }
        StringBuilder sb = new StringBuilder(width);
        for (int i = s.length(); i < width; i++) sb.append('0');
        sb.append(s);
        return sb.toString();
    }

    /** Número de comprobante impreso: 001-002-000000123. */
    public static String documentNumber(String establishment, String emissionPoint, int sequential) {
        return establishment + "-" + emissionPoint + "-" + pad(sequential, 9);
    }
}
