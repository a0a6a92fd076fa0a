/*
 * Registers a JCA provider named AndroidKeyStore, so code that asks for that key store and for AES
 * generation with a KeyGenParameterSpec runs on the JVM. The generator makes a real AES key with
 * SunJCE and records it under the spec's alias in a static map. The store reads, lists and deletes
 * keys from that same map, so a key generated once is found by every later KeyStore instance.
 * install() has to run before the first lookup.
 */
package com.example.fredtechsystem.sri;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** Android's "AndroidKeyStore" provider, which Robolectric lacks: AES keys kept in memory by alias. */
final class FakeAndroidKeyStore extends Provider {

    /**
     * Static and concurrent, so it is shared by every Store and Generator and by all tests in the
     * JVM; keys stay until deleted.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests");
        // Overriding newInstance hands back the SPI directly instead of having Service construct
        // the class from its name.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(); }
        });
        // AES is registered here, so KeyGenerator.getInstance("AES", "AndroidKeyStore") reaches
        // this generator.
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Generator(); }
        });
    }

    static void install() {
        // The name check keeps a second provider instance from being built or added.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new FakeAndroidKeyStore());
    }

    static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        /**
         * Only spec-based init is supported; the cast means any spec other than
         * KeyGenParameterSpec throws ClassCastException.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        /**
         * Needs the spec-based engineInit first, since it reads the key size and alias from spec.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                // SunJCE is named so the request can't resolve back to this provider's own AES
                // generator.
                KeyGenerator gen = KeyGenerator.getInstance("AES", "SunJCE");
                gen.init(spec.getKeySize());
                SecretKey key = gen.generateKey();
                // Generating under an existing alias replaces the earlier key.
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
        /**
         * Secret keys carry no certificates or creation date here, so these return null.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Stores any key by casting it to SecretKey; any other key type throws ClassCastException.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, (SecretKey) k); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing, since the map lives only in memory; keyStore.load(null)
         * succeeds and nothing is written out.
         */
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public void engineLoad(InputStream in, char[] password) { }
    }
}
