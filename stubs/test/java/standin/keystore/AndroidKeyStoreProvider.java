// Stand-in for the Android keystore (the "AndroidKeyStore" JCA provider backed by the device's
// Keystore2/TEE), which Robolectric does not have. It keeps EC key pairs in memory by alias: a
// KeyPairGenerator "EC" initialised with a KeyGenParameterSpec makes a P-256 pair with the JDK and
// stores it under the spec's alias; the KeyStore "AndroidKeyStore" (loaded with null) lists,
// returns and deletes those entries. Runs register it with install().
package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys live only in ENTRIES, so they are lost with the process or at the next install(), unlike
 * the device keystore, which keeps them across restarts. The stored private keys are ordinary JDK
 * keys whose material can be read, where the platform's keys do not expose it.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /** alias -> key pair; shared by every KeyStore and KeyPairGenerator of this provider. */
    public static final Map<String, KeyPair> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Registers a fresh provider (replacing one from an earlier run) with no keys. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        ENTRIES.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The certificate of a stored key: it only carries the public key. */
    public static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        public KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        /**
         * This gives the bare public-key encoding rather than the encoded certificate the platform
         * returns.
         */
        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        /**
         * This checks nothing and never throws, whatever key is passed.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "KeyCertificate[" + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null
                : new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())});
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This gives the time of the call, not the time the key was made as the platform does.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> entry : ENTRIES.entrySet()) {
                if (entry.getValue().getPublic().equals(cert.getPublicKey())) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * This ignores the stream, while the platform keystore rejects one that is not null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getAlgorithmParameterSpec() != null) {
                curve = spec.getAlgorithmParameterSpec();
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); // the first other EC provider: this one is added last
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
