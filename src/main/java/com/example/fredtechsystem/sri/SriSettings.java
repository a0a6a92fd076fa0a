package com.example.fredtechsystem.sri;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.TaxRegime;

/**
 * Persistencia de toda la configuración de facturación electrónica.
 *
 *  - SharedPreferences (mismo archivo que el resto de la app): datos del emisor, régimen,
 *    ambiente y la secuencia inicial.
 *  - Firma: el .p12 se guarda en la carpeta interna de la app; su clave se cifra con una
 *    clave del AndroidKeyStore antes de guardarse.
 */
public final class SriSettings {

    private SriSettings() { }

    private static final String KEYSTORE_ALIAS = "fredtech_sri_firma";
    private static final String KEY_FIRMA_NAME = "sri_firma_name";
    private static final String KEY_PASSWORD = "sri_firma_pwd";
    /** Más allá de esto no es una firma.p12 real; evita leer un archivo equivocado entero. */
    private static final int MAX_P12_BYTES = 1024 * 1024;

    public static boolean isEnabled(Context context) {
        return Session.prefs(context).getBoolean("sri_enabled", false);
    }

    public static SriConfig load(Context context) {
        SharedPreferences p = Session.prefs(context);
        SriConfig c = new SriConfig();
        c.enabled = p.getBoolean("sri_enabled", false);
        // Defaults when nothing is saved: environment 1, establishment and emission point "001",
        // and both sequences starting at 1.
        c.environment = p.getInt("sri_env", SriConfig.ENV_TEST);
        // When no SRI-specific value was ever saved, the general business_ preferences are used
        // instead.
        c.ruc = p.getString("sri_ruc", p.getString("business_ruc", ""));
        c.razonSocial = p.getString("sri_razon", p.getString("business_name", ""));
        c.nombreComercial = p.getString("sri_comercial", "");
        c.dirMatriz = p.getString("sri_dir_matriz", p.getString("business_address", ""));
        c.dirEstablecimiento = p.getString("sri_dir_est", "");
        c.estab = p.getString("sri_estab", "001");
        c.ptoEmi = p.getString("sri_pto", "001");
        c.obligadoContabilidad = p.getBoolean("sri_obligado", false);
        c.contribuyenteEspecial = p.getString("sri_especial", "");
        c.agenteRetencion = p.getString("sri_agente", "");
        c.regime = p.getInt("sri_regime", SriConfig.REGIME_GENERAL);
        c.startSequential = p.getInt("sri_start_seq", 1);
        c.startSequentialCreditNote = p.getInt("sri_start_seq_nc", 1);
        // El IVA exento sigue al régimen Popular.
        TaxRegime.setIvaExempt(c.regime == SriConfig.REGIME_RIMPE_NEGOCIO_POPULAR);
        SriWebService.host = p.getString("sri_host", "");
        return c;
    }

    public static void save(Context context, SriConfig c) {
        Session.prefs(context).edit()
                .putBoolean("sri_enabled", c.enabled)
                .putInt("sri_env", c.environment)
                .putString("sri_ruc", c.ruc)
                .putString("sri_razon", c.razonSocial)
                .putString("sri_comercial", c.nombreComercial)
                .putString("sri_dir_matriz", c.dirMatriz)
                .putString("sri_dir_est", c.dirEstablecimiento)
                .putString("sri_estab", c.estab)
                .putString("sri_pto", c.ptoEmi)
                .putBoolean("sri_obligado", c.obligadoContabilidad)
                .putString("sri_especial", c.contribuyenteEspecial)
                .putString("sri_agente", c.agenteRetencion)
                .putInt("sri_regime", c.regime)
                .putInt("sri_start_seq", c.startSequential)
                .putInt("sri_start_seq_nc", c.startSequentialCreditNote)
                .apply();
        // The same Negocio Popular rule as in load, so the IVA flag follows what was just stored.
        TaxRegime.setIvaExempt(c.regime == SriConfig.REGIME_RIMPE_NEGOCIO_POPULAR);
    }

    // ---- firma electrónica ----

    public static java.io.File firmaFile(Context context) {
        // This shares the "sri" folder with xmlDir, whose files go in its "xml" subfolder.
        return new java.io.File(new java.io.File(context.getFilesDir(), "sri"), "firma.p12");
    }

    public static boolean hasFirma(Context context) {
        // A firma counts only when both the file and the encrypted password exist. loadFirma
        // checks the file alone and detects a missing password when decrypt fails.
        return firmaFile(context).exists() && Session.prefs(context).contains(KEY_PASSWORD);
    }

    /**
     * Importa un .p12 desde un URI (selector de archivos) junto con su clave, después de
     * validarlos. Guarda el archivo y la clave cifrada.
     */
    public static P12Signature importFirma(Context context, android.net.Uri uri,
                                           String password, String fileName) throws P12Signature.FirmaException {
        byte[] bytes;
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new java.io.IOException("sin datos");
            bytes = readLimited(in);
        } catch (java.io.IOException e) {
            throw new P12Signature.FirmaException("No se pudo leer el archivo de la firma", e);
        }
        return importFirmaBytes(context, bytes, password, fileName);
    }

    /**
     * Igual que {@link #importFirma} pero a partir de bytes ya leídos. Valida el .p12
     * contra la clave antes de guardar; guarda el archivo y la clave cifrada.
     */
    public static P12Signature importFirmaBytes(Context context, byte[] bytes, String password,
                                                String fileName) throws P12Signature.FirmaException {
        // Empty input, or input over 1 MiB, is rejected before any attempt to load it.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_P12_BYTES) {
            throw new P12Signature.FirmaException("Archivo de firma inválido");
        }
        // Validar ANTES de guardar: una clave equivocada no llega a guardarse.
        P12Signature signature = P12Signature.load(new java.io.ByteArrayInputStream(bytes),
                password.toCharArray());

        try {
            java.io.File store = firmaFile(context);
            java.io.File dir = store.getParentFile();
            // mkdirs returning false becomes the generic save error below.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new java.io.IOException("carpeta");
            }
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(store)) {
                out.write(bytes);
                // sync forces the bytes to storage before the password preference is written.
                out.getFD().sync();
            }
            Session.prefs(context).edit()
                    .putString(KEY_PASSWORD, encrypt(password))
                    .putString(KEY_FIRMA_NAME, fileName == null ? "firma.p12" : fileName)
                    .apply();
        } catch (Exception e) {
            throw new P12Signature.FirmaException("No se pudo guardar la firma en el teléfono", e);
        }
        return signature;
    }

    /** Firma lista para usar, o una excepción con el mensaje que se le muestra al usuario. */
    public static P12Signature loadFirma(Context context) throws P12Signature.FirmaException {
        if (!firmaFile(context).exists()) {
            throw new P12Signature.FirmaException("Carga tu firma electrónica (.p12) en Ajustes › Facturación electrónica");
        }
        final String pass;
        try {
            // A missing stored password makes decrypt throw, which leads to the reload message.
            pass = decrypt(Session.prefs(context).getString(KEY_PASSWORD, null));
        } catch (Exception e) {
            throw new P12Signature.FirmaException("Vuelve a cargar la firma electrónica y su clave en Ajustes › Facturación electrónica", e);
        }
        try (java.io.InputStream in =
                     new java.io.FileInputStream(firmaFile(context))) {
            return P12Signature.load(in, pass.toCharArray());
        } catch (java.io.IOException e) {
            throw new P12Signature.FirmaException("No se pudo leer la firma guardada", e);
        }
    }

    /**
     * Lo que una copia de seguridad se lleva de la firma: los bytes del .p12, su clave
     * ya descifrada y el nombre del archivo. {@code null} si no hay firma o no se pudo leer.
     */
    public static Object[] exportFirma(Context context) {
        if (!hasFirma(context)) return null;
        try (java.io.InputStream in =
                     new java.io.FileInputStream(firmaFile(context))) {
            byte[] bytes = readLimited(in);
            String clave = decrypt(Session.prefs(context).getString(KEY_PASSWORD, null));
            // Element order is bytes, password, file name. Any failure, including decryption,
            // returns null.
            return new Object[]{bytes, clave, firmaFileName(context)};
        } catch (Exception e) {
            return null;
        }
    }

    /** Claves de preferencias que pertenecen a la firma. */
    public static boolean isFirmaKey(String key) {
        return KEY_PASSWORD.equals(key) || KEY_FIRMA_NAME.equals(key);
    }

    public static String firmaFileName(Context context) {
        return Session.prefs(context).getString(KEY_FIRMA_NAME, null);
    }

    public static void deleteFirma(Context context) {
        //noinspection ResultOfMethodCallIgnored
        firmaFile(context).delete();
        Session.prefs(context).edit().remove(KEY_PASSWORD).remove(KEY_FIRMA_NAME).apply();
    }

    private static byte[] readLimited(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        int total = 0;
        while ((n = in.read(chunk)) > 0) {
            total += n;
            // The total is checked before writing. A file of exactly 1,048,576 bytes is accepted,
            // and one of 1,048,577 throws.
            if (total > MAX_P12_BYTES) {
                throw new java.io.IOException("Archivo demasiado grande para ser una firma");
            }
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /** Clave persistente dentro del AndroidKeyStore; la clave cruda nunca se escribe a disco. */
    private static javax.crypto.SecretKey secretKey() throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with null, before its entries can be read.
        ks.load(null);
        // The existing key is reused, because the stored password only decrypts with the key that
        // encrypted it. Generating a new key under this alias would make that stored value
        // unreadable.
        if (ks.containsAlias(KEYSTORE_ALIAS)) {
            return ((java.security.KeyStore.SecretKeyEntry)
                    ks.getEntry(KEYSTORE_ALIAS, null)).getSecretKey();
        }
        javax.crypto.KeyGenerator gen = javax.crypto.KeyGenerator.getInstance(
                android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new android.security.keystore.KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
                        | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    /** AES/GCM: confidencialidad + integridad, así que un valor alterado no descifra. */
    private static String encrypt(String plain) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey());
        // The cipher picks the IV on init. It must be kept with the ciphertext, because decrypt
        // needs the same IV.
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Stored as base64(iv) + ":" + base64(ciphertext). NO_WRAP keeps newlines out, and ':' is
        // not in the Base64 alphabet, so the split in decrypt finds exactly the separator.
        return android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP) + ":"
                + android.util.Base64.encodeToString(body, android.util.Base64.NO_WRAP);
    }

    private static String decrypt(String stored) throws Exception {
        if (stored == null) throw new IllegalStateException("sin clave");
        String[] parts = stored.split(":");
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey(),
                new javax.crypto.spec.GCMParameterSpec(128,
                        android.util.Base64.decode(parts[0], android.util.Base64.NO_WRAP)));
        return new String(cipher.doFinal(
                android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP)),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Carpeta donde viven los XML de las facturas ya autorizadas. */
    public static java.io.File xmlDir(Context context) {
        return new java.io.File(new java.io.File(context.getFilesDir(), "sri"), "xml");
    }

    public static java.io.File authorizedXml(Context context, String accessKey) {
        // Both XML files for one access key live in the same folder: "<key>.xml" once authorized,
        // and "<key>_firmado.xml" before that.
        return new java.io.File(xmlDir(context), accessKey + ".xml");
    }

    /** XML firmado pero aún no autorizado. */
    public static java.io.File signedXml(Context context, String accessKey) {
        return new java.io.File(xmlDir(context), accessKey + "_firmado.xml");
    }
}
