/*
 * Classifies and checks the buyer id a user types. detect normalizes the input, then routes it by
 * shape. Empty or the fixed consumer-final number gives consumer final. All-digit input goes to
 * the cédula or RUC check by length, and other alphanumeric text of 3–20 characters is treated as
 * a passport. The Result carries either a type code with the normalized document or an error
 * message. isValidRuc reuses isValidCedula for its first ten digits.
 */
package com.example.fredtechsystem;

import java.util.Locale;

/**
 * Detección y validación de documentos de venta (identificación del comprador).
 *
 * <ul>
 *   <li>Vacío o 9999999999999 → Consumidor Final ("07").</li>
 *   <li>10 dígitos con algoritmo de cédula → Cédula ("05").</li>
 *   <li>13 dígitos con algoritmo de RUC → RUC ("04").</li>
 *   <li>Otro alfanumérico 3–20 → Pasaporte ("06").</li>
 * </ul>
 */
public final class DocumentValidator {

    public static final String TYPE_CONSUMIDOR_FINAL = "07";
    public static final String TYPE_RUC = "04";
    public static final String TYPE_CEDULA = "05";
    public static final String TYPE_PASAPORTE = "06";

    public static final String CONSUMIDOR_FINAL_DOC = "9999999999999";
    public static final String CONSUMIDOR_FINAL_NAME = "CONSUMIDOR FINAL";

    private DocumentValidator() {}

    /**
     * A valid result has type and document and a null error; a failed one has only the error.
     */
    public static final class Result {
        public final boolean valid;
        public final String type;
        public final String document;
        public final String error;

        private Result(boolean valid, String type, String document, String error) {
            this.valid = valid; this.type = type; this.document = document; this.error = error;
        }
        static Result ok(String type, String doc) { return new Result(true, type, doc, null); }
        static Result fail(String error) { return new Result(false, null, null, error); }
    }

    /**
     * Removes whitespace, hyphens and dots and uppercases. For example, "17-1234.567 5" becomes
     * "1712345675", and null becomes "".
     */
    public static String normalize(String input) {
        if (input == null) return "";
        return input.trim().replaceAll("[\\s\\-.]", "").toUpperCase(Locale.ROOT);
    }

    /** Interpreta el documento ingresado y devuelve su tipo o un error. */
    public static Result detect(String input) {
        String doc = normalize(input);
        // Input made only of separators, such as "---", normalizes to empty and is taken as
        // consumer final.
        if (doc.isEmpty() || doc.equals(CONSUMIDOR_FINAL_DOC)) {
            return Result.ok(TYPE_CONSUMIDOR_FINAL, CONSUMIDOR_FINAL_DOC);
        }
        // Digit-only input of any length other than 10 or 13 fails here and never falls through to
        // the passport check.
        if (doc.matches("\\d+")) {
            if (doc.length() == 10) {
                return isValidCedula(doc) ? Result.ok(TYPE_CEDULA, doc)
                        : Result.fail("Cédula no válida");
            }
            if (doc.length() == 13) {
                return isValidRuc(doc) ? Result.ok(TYPE_RUC, doc)
                        : Result.fail("RUC no válido");
            }
            return Result.fail("Debe tener 10 dígitos (cédula) o 13 (RUC)");
        }
        // Only letters and digits, 3 to 20 of them, pass. Any other character fails.
        if (doc.matches("[A-Z0-9]{3,20}")) {
            return Result.ok(TYPE_PASAPORTE, doc);
        }
        return Result.fail("Documento no válido");
    }

    /**
     * Null and any unknown code read as "Consumidor final".
     */
    public static String typeLabel(String idType) {
        if (TYPE_RUC.equals(idType)) return "RUC";
        if (TYPE_CEDULA.equals(idType)) return "Cédula";
        if (TYPE_PASAPORTE.equals(idType)) return "Pasaporte";
        return "Consumidor final";
    }

    /**
     * The first two digits must be 01–24 or 30.
     */
    private static boolean validProvince(String doc) {
        int prov = Integer.parseInt(doc.substring(0, 2));
        return (prov >= 1 && prov <= 24) || prov == 30;
    }

    /** Verifica una cédula ecuatoriana (módulo 10). */
    public static boolean isValidCedula(String cedula) {
        if (cedula == null || !cedula.matches("\\d{10}")) return false;
        if (!validProvince(cedula)) return false;
        // The third digit must be below 6.
        if (cedula.charAt(2) - '0' >= 6) return false;
        // Digits at even positions are doubled, and 9 is subtracted when the result exceeds 9. For
        // 1712345675 this gives 2+7+2+2+6+4+1+6+5 = 35, so the verifier is (10 − 5) % 10 = 5,
        // which matches the last digit.
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            int d = cedula.charAt(i) - '0';
            if (i % 2 == 0) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        int verifier = (10 - (sum % 10)) % 10;
        return verifier == cedula.charAt(9) - '0';
    }

    /** Verifica un RUC ecuatoriano (no puede terminar en 000). */
    public static boolean isValidRuc(String ruc) {
        // The province and final "000" checks apply to every RUC before the third digit picks the
        // rule.
        if (ruc == null || !ruc.matches("\\d{13}")) return false;
        if (!validProvince(ruc)) return false;
        if (ruc.endsWith("000")) return false;
        int third = ruc.charAt(2) - '0';
        // A third digit below 6 needs a valid cédula in the first ten digits, as in 1712345675001.
        // A 6 or 9 only checks that digit, and 7 or 8 always fails.
        if (third < 6) {
            return isValidCedula(ruc.substring(0, 10));      // persona natural
        }
        return third == 6 || third == 9;                     // público / sociedad
    }
}
