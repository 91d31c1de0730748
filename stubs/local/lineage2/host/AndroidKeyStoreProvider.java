/*
 * Stand-in for the Android keystore, which Robolectric does not provide: a JCA provider named
 * "AndroidKeyStore" with only the KeyStore, KeyGenerator (AES) and KeyPairGenerator (EC) that the
 * app calls. Keys are made by the JDK from the KeyGenParameterSpec's alias, size and curve and are
 * kept in memory under their alias; an EC key's public half is published in a self-signed
 * certificate, as the device publishes it. HostApplication registers it when Robolectric starts
 * the app, so each start begins with an empty keystore.
 */
package local.lineage2.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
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

import okhttp3.tls.HeldCertificate;

public final class AndroidKeyStoreProvider extends Provider {
    /** Alias to its key: a SecretKey, or a KeyPair with its certificate. */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in of the Android keystore");
        for (String[] service : new String[][] {{"KeyStore", "AndroidKeyStore"}, {"KeyGenerator", "AES"}, {"KeyPairGenerator", "EC"}}) {
            putService(new Service(this, service[0], service[1], getClass().getName(), null, null) {
                @Override public Object newInstance(Object parameter) {
                    switch (getType()) {
                        case "KeyStore": return new Keys();
                        case "KeyGenerator": return new SecretKeys();
                        default: return new KeyPairs();
                    }
                }
            });
        }
    }

    /** Replaces any earlier instance, so the keystore starts empty. */
    public static void register() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private final class Keys extends KeyStoreSpi {
        /**
         * The stream and password are ignored here, while the Android keystore rejects a non-null
         * stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public int engineSize() { return entries.size(); }

        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] entry = entries.get(alias);
            if (entry == null) return null;
            return entry[0] instanceof KeyPair ? ((KeyPair) entry[0]).getPrivate() : (Key) entry[0];
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Object[] entry = entries.get(alias);
            return entry == null ? null : (Certificate) entry[1];
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        /**
         * Always false in this stub, whereas the Android keystore can hold trusted certificate
         * entries and reports them here.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * These throw in this stub, while the Android keystore gives creation dates, imports keys
         * and certificates and finds an alias by certificate.
         */
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    private final class SecretKeys extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize());
                // The JDK key exposes its raw bytes through getEncoded, unlike an Android keystore
                // key, which gives null, and the spec's purposes are not enforced.
                SecretKey key = generator.generateKey();
                entries.put(spec.getKeystoreAlias(), new Object[] {key, null});
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final class KeyPairs extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                Certificate certificate = new HeldCertificate.Builder().keyPair(pair).build().certificate();
                entries.put(spec.getKeystoreAlias(), new Object[] {pair, certificate});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
