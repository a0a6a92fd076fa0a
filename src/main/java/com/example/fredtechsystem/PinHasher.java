package com.example.fredtechsystem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PIN del personal: PBKDF2-HMAC-SHA256 con sal propia por usuario (lento a
 * propósito), validación de 4 a 6 números y espera creciente tras fallos.
 * Corre en el hilo de base de datos.
 */
public final class PinHasher {

    private PinHasher() {}

    private static final int ITERATIONS = 20_000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    /** Fallos seguidos que se permiten antes de la primera espera. */
    private static final int FREE_FAILS = 5;
    private static final long FIRST_LOCK_MS = 30_000L;
    private static final long MAX_LOCK_MS = 15 * 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** null si el PIN sirve; si no, el mensaje para el usuario. */
    public static String validate(String pin) {
        if (pin == null || !pin.matches("[0-9]{4,6}")) return "El PIN debe tener de 4 a 6 números";
        return null;
    }

    public static String newSalt() {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        return hex(salt);
    }

    public static String hash(String pin, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(),
                    salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            spec.clearPassword();
            return hex(key);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verify(String pin, String salt, String hash) {
        if (pin == null || salt == null || salt.isEmpty() || hash == null || hash.isEmpty()) return false;
        return MessageDigest.isEqual(
                hash(pin, salt).getBytes(StandardCharsets.US_ASCII),
                hash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
    }

    /** Espera tras {@code fails} fallos seguidos: 0 hasta el 4.º, luego 30 s que se duplican hasta 15 min. */
    public static long lockoutMillis(int fails) {
        if (fails < FREE_FAILS) return 0L;
        int doublings = Math.min(fails - FREE_FAILS, 10);
        return Math.min(FIRST_LOCK_MS << doublings, MAX_LOCK_MS);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
