package com.example.fredtechsystem.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Locale;

/** Verificación ECDSA P-256 de la licencia firmada. Módulo puro (sin 'android.*').
 *
 *  Formato del token:  FTL1-BASE64URL(payloadJSON) . BASE64URL(r||s  64 bytes)
 *  Aquí no se re-canonicaliza nada: se verifica la firma sobre los bytes originales
 *  y sólo entonces se devuelve el payload. */
public final class LicenseCrypto {

    private LicenseCrypto() {}

    /** Devuelve el payload JSON si el token es válido (prefijo + firma con la llave
     *  de la app), o null si no. */
    public static String verifiedJson(String token) {
        return verifiedJson(token, PUB_X, PUB_Y);
    }

    /** Versión con llave explícita: lo que se firme con otra llave no verifica. */
    static String verifiedJson(String token, String pubX, String pubY) {
        if (token == null) return null;
        // All whitespace is removed first, so a key pasted across several lines or with spaces
        // still verifies.
        String t = token.replaceAll("\\s+", "");
        if (!t.startsWith("FTL1-")) return null;
        // Skips the 5-character prefix. split drops trailing empty parts, so "x." gives one part
        // and is rejected like any count other than two.
        String[] partes = t.substring(5).split("\\.");
        if (partes.length != 2) return null;
        byte[] payload = b64Decode(partes[0], /* urlSafe */ true);
        byte[] sigRaw = b64Decode(partes[1], /* urlSafe */ true);
        // P-256 r and s are 32 bytes each. Any other length is rejected before the signature
        // engine is used.
        if (payload == null || sigRaw == null || sigRaw.length != 64) return null;
        try {
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(publicKey(pubX, pubY));
            sig.update(payload);
            if (!sig.verify(rawToDer(sigRaw))) return null;
            return new String(payload, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** sha256 hex truncado a 16 caracteres; ignora espacios y saltos de línea. */
    public static String hash(String secreto) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(secreto.replaceAll("\\s+", "").getBytes(StandardCharsets.UTF_8));
            // 16 hex characters are the first 8 bytes of the digest. A null input throws inside
            // the try and yields "".
            return hex(h).substring(0, 16);
        } catch (Exception e) {
            return "";
        }
    }

    /** Código legible del celular: sha256("mullu|" + androidId) en grupos XXXX-XXXX-XXXX. */
    public static String installCode(String androidId) {
        try {
            String h = hex(MessageDigest.getInstance("SHA-256")
                    .digest(("mullu|" + androidId).getBytes(StandardCharsets.UTF_8)))
                    .toUpperCase(Locale.ROOT);
            // 12 hex characters are the first 6 bytes of the digest, upper-case, in three groups
            // of four, for example 1A2B-3C4D-5E6F.
            return h.substring(0, 4) + "-" + h.substring(4, 8) + "-" + h.substring(8, 12);
        } catch (Exception e) {
            return "0000-0000-0000";
        }
    }

    // ── internos ──

    /** Llave pública armada desde las coordenadas x/y separadas sobre secp256r1. */
    static PublicKey publicKey(String pubX, String pubY) throws Exception {
        java.security.AlgorithmParameters ap = java.security.AlgorithmParameters.getInstance("EC");
        ap.init(new java.security.spec.ECGenParameterSpec("secp256r1"));
        java.security.spec.ECParameterSpec params =
                ap.getParameterSpec(java.security.spec.ECParameterSpec.class);
        // Signum 1 reads the coordinate bytes as an unsigned big-endian number. The coordinates
        // are standard Base64, not URL-safe.
        java.security.spec.ECPoint punto = new java.security.spec.ECPoint(
                new java.math.BigInteger(1, b64Decode(pubX, false)),
                new java.math.BigInteger(1, b64Decode(pubY, false)));
        return java.security.KeyFactory.getInstance("EC")
                .generatePublic(new java.security.spec.ECPublicKeySpec(punto, params));
    }

    /** Firma r||s de 64 bytes a DER, como la pide SHA256withECDSA. */
    static byte[] rawToDer(byte[] raw) {
        byte[] r = derInteger(raw, 0);
        byte[] s = derInteger(raw, 32);
        byte[] der = new byte[2 + r.length + s.length];
        // SEQUENCE tag. A single short-form length byte is enough: each INTEGER is at most 35
        // bytes, so the total stays at most 70, below 128.
        der[0] = 0x30;
        der[1] = (byte) (r.length + s.length);
        System.arraycopy(r, 0, der, 2, r.length);
        System.arraycopy(s, 0, der, 2 + r.length, s.length);
        return der;
    }

    /**
     * Encodes the 32-byte half starting at off as a DER INTEGER.
     */
    private static byte[] derInteger(byte[] raw, int off) {
        // recortar ceros a la izquierda (al menos 1 byte)
        int inicio = off;
        while (inicio < off + 31 && raw[inicio] == 0) inicio++;
        // A set top bit would read as negative in DER, so a 0x00 byte goes first. The new array
        // already holds zeros, so only the copy offset moves. Example: 32 bytes starting 00 9A
        // drop one zero and keep 31; 9A has the top bit set, so len is 32 and the result is 34
        // bytes.
        boolean signo = (raw[inicio] & 0x80) != 0;
        int len = 32 - (inicio - off) + (signo ? 1 : 0);
        byte[] out = new byte[2 + len];
        out[0] = 0x02;
        out[1] = (byte) len;
        System.arraycopy(raw, inicio, out, 2 + (signo ? 1 : 0), 32 - (inicio - off));
        return out;
    }

    /** Base64/Base64URL propio; ignora los '='. Devuelve null ante caracteres inválidos. */
    static byte[] b64Decode(String s, boolean urlSafe) {
        String t = s;
        if (urlSafe) t = t.replace('-', '+').replace('_', '/');
        t = t.replace("=", "");
        int len = t.length();
        // A single leftover character carries only 6 bits and cannot form a byte.
        if (len % 4 == 1) return null;
        // Exact size once padding is gone: 86 characters give 86*3/4 = 64 bytes, and 43 give 32.
        byte[] out = new byte[len * 3 / 4];
        int buf = 0, bits = 0, o = 0;
        for (int i = 0; i < len; i++) {
            int v = b64Value(t.charAt(i));
            if (v < 0) return null;
            buf = (buf << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Fewer than 8 bits left at the end are padding and are dropped.
                out[o++] = (byte) ((buf >> bits) & 0xFF);
            }
        }
        return out;
    }

    private static int b64Value(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // Coordenadas de la llave pública P-256 de verificación.
    static final String PUB_X = "NxjcclxvGAgpfxxpOw24Oaif+PbjvstuKfMgOxGK1K0=";
    static final String PUB_Y = "AZ0Y+v8aDGgT/nubf/zx2mORPs7Prp0oYQ/7tLbELoU=";
}
