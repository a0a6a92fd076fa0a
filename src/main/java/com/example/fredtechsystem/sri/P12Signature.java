package com.example.fredtechsystem.sri;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * Firma electrónica de un contribuyente: el archivo .p12/.pfx con su llave
 * privada y su certificado.
 *
 * Reutiliza {@link java.security.KeyStore} de la plataforma. Solo se aceptan
 * llaves RSA; el resto se rechaza con un mensaje claro.
 */
public final class P12Signature {

    /** Error al abrir la firma o al elegir su llave; el mensaje se muestra al usuario. */
    public static final class FirmaException extends Exception {
        public FirmaException(String message) {
            super(message);
        }

        public FirmaException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public final PrivateKey key;
    public final X509Certificate cert;

    private P12Signature(PrivateKey key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }

    /**
     * Abre el contenido de un .p12 con su clave y se queda con la llave privada
     * más adecuada: primero la que sirve para firmar (digitalSignature o
     * nonRepudiation), y entre ellas la que está vigente hoy.
     */
    public static P12Signature load(InputStream in, char[] password) throws FirmaException {
        // Any parse failure ends here. Only IOException is split into a wrong password versus an
        // unreadable file.
        KeyStore store;
        try {
            store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
        } catch (IOException e) {
            if (isWrongPassword(e)) {
                throw new FirmaException("Clave de la firma incorrecta", e);
            }
            throw new FirmaException("Clave incorrecta o el archivo no es una firma .p12 válida", e);
        } catch (Exception e) {
            throw new FirmaException("No se pudo abrir la firma electrónica", e);
        }

        PrivateKey bestKey = null;
        X509Certificate bestCert = null;
        // Each entry scores 2 if its certificate allows signing, plus 1 if it is valid now. Usage
        // outweighs validity, so an expired signing entry (2) beats a current non-signing one (1).
        // Ties keep the first alias because the test is strictly greater.
        int bestScore = -1;
        try {
            Enumeration<String> aliases = store.aliases();
            Date now = new Date();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!store.isKeyEntry(alias)) continue;
                // Entries are read with the file password, and any failure in this loop is
                // reported as a wrong password.
                Key k = store.getKey(alias, password);
                if (!(k instanceof PrivateKey)) continue;
                Certificate c = store.getCertificate(alias);
                if (!(c instanceof X509Certificate)) continue;
                X509Certificate x509 = (X509Certificate) c;
                int score = 0;
                boolean[] usage = x509.getKeyUsage();
                // Bits 0 and 1 are digitalSignature and nonRepudiation. A missing KeyUsage
                // extension places no limit, so it counts as signing.
                if (usage == null || (usage.length > 1 && (usage[0] || usage[1]))) {
                    score += 2;
                }
                // Both validity bounds are inclusive.
                if (!now.after(x509.getNotAfter()) && !now.before(x509.getNotBefore())) {
                    score += 1;
                }
                if (score > bestScore) {
                    bestScore = score;
                    bestKey = (PrivateKey) k;
                    bestCert = x509;
                }
            }
        } catch (Exception e) {
            throw new FirmaException("Clave de la firma incorrecta", e);
        }

        if (bestKey == null) {
            throw new FirmaException("El archivo no contiene una llave para firmar");
        }
        // Only the chosen entry is checked. The load fails here with no fallback to another entry.
        if (!"RSA".equalsIgnoreCase(bestKey.getAlgorithm())) {
            throw new FirmaException("La firma debe ser RSA (el SRI no acepta otro tipo)");
        }
        return new P12Signature(bestKey, bestCert);
    }

    /** Cuándo vence el certificado. */
    public Date expiresAt() {
        return cert.getNotAfter();
    }

    /**
     * True only strictly after notAfter. notBefore is not checked.
     */
    public boolean isExpired(Date evaluatedAt) {
        return evaluatedAt.after(cert.getNotAfter());
    }

    /** Nombre del titular ("CN") como aparecerá en la firma. */
    public String holderName() {
        return cnOf(cert.getSubjectX500Principal());
    }

    public String issuerName() {
        return cnOf(cert.getIssuerX500Principal());
    }

    static String cnOf(X500Principal name) {
        String rfc = name.getName(X500Principal.RFC2253);
        // This splits only on commas not escaped by a backslash, so "CN=Lopez\, Ana,C=EC" yields
        // "Lopez, Ana". With no CN, the whole RFC 2253 name is returned.
        for (String part : rfc.split("(?<!\\\\),")) {
            String p = part.trim();
            if (p.toUpperCase(Locale.US).startsWith("CN=")) {
                return p.substring(3).replace("\\", "");
            }
        }
        return rfc;
    }

    private static boolean isWrongPassword(IOException e) {
        if (e.getCause() instanceof UnrecoverableKeyException) return true;
        // String.valueOf turns a null message into "null", which never matches.
        String msg = String.valueOf(e.getMessage()).toLowerCase();
        return msg.contains("password");
    }
}
