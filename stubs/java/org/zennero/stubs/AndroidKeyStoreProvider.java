/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks. It keeps keys in
 * memory for the life of the phone's process: a KeyStore of that name, an AES KeyGenerator and an
 * EC KeyPairGenerator that take a KeyGenParameterSpec (alias, purposes, key size or curve) and
 * store the generated key under its alias. Keys are ordinary JCA keys, so signing, AES-GCM and TLS
 * do real cryptography with them. An EC entry carries a self-signed certificate, as on a phone.
 */
package org.zennero.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    static final String NAME = "AndroidKeyStore";

    /** A stored key with its certificate (null for secret keys). */
    record Entry(Key key, Certificate certificate) {}

    final Map<String, Entry> entries = new ConcurrentHashMap<>();

    AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Keystore stand-in for Robolectric phones");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object ignored) { return new Store(AndroidKeyStoreProvider.this); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Aes.class.getName(), null, null) {
            @Override public Object newInstance(Object ignored) { return new Aes(AndroidKeyStoreProvider.this); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Ec.class.getName(), null, null) {
            @Override public Object newInstance(Object ignored) { return new Ec(AndroidKeyStoreProvider.this); }
        });
    }

    /** Installs a fresh, empty keystore for this phone, replacing one left by an earlier phone. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static KeyGenParameterSpec spec(AlgorithmParameterSpec params, int needed) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec spec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        if ((spec.getPurposes() & needed) == 0) throw new InvalidAlgorithmParameterException("Purposes do not fit this key type");
        return spec;
    }

    static final class Aes extends KeyGeneratorSpi {
        private final AndroidKeyStoreProvider owner;
        private KeyGenParameterSpec spec;
        Aes(AndroidKeyStoreProvider owner) { this.owner = owner; }
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        }
        @Override protected SecretKey engineGenerateKey() {
            // The key is plain random bytes in a SecretKeySpec, so its material can be read back,
            // unlike Android's keystore, where keystore keys never expose their material; the
            // spec's block modes and paddings are not enforced here either.
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            owner.entries.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    static final class Ec extends KeyPairGeneratorSpi {
        private final AndroidKeyStoreProvider owner;
        private KeyGenParameterSpec spec;
        Ec(AndroidKeyStoreProvider owner) { this.owner = owner; }
        @Override public void initialize(int size, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY | KeyProperties.PURPOSE_AGREE_KEY);
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Only the spec's algorithm parameter spec selects the curve. The certificate
                // always has subject CN=alias, serial 1 and ten years' validity, whereas Android
                // also honours the spec's key size and its certificate subject, serial and dates.
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                X500Principal subject = new X500Principal("CN=" + spec.getKeystoreAlias());
                Date now = new Date();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        subject, BigInteger.ONE, now, new Date(now.getTime() + 3650L * 86400000L), subject, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                owner.entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), certificate));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        private final AndroidKeyStoreProvider owner;
        Store(AndroidKeyStoreProvider owner) { this.owner = owner; }
        @Override public Key engineGetKey(String alias, char[] password) { Entry e = owner.entries.get(alias); return e == null ? null : e.key(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[] { c }; }
        @Override public Certificate engineGetCertificate(String alias) { Entry e = owner.entries.get(alias); return e == null ? null : e.certificate(); }
        /**
         * Gives the time of this call, not the time the key was created, as Android does.
         */
        @Override public Date engineGetCreationDate(String alias) { return owner.entries.containsKey(alias) ? new Date() : null; }
        /**
         * Importing keys or certificates is refused here, while Android's keystore accepts them
         * through setEntry and setCertificateEntry.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("Not supported"); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("Not supported"); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException("Not supported"); }
        @Override public void engineDeleteEntry(String alias) { owner.entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(owner.entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return owner.entries.containsKey(alias); }
        @Override public int engineSize() { return owner.entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return owner.entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : owner.entries.entrySet()) if (cert.equals(e.getValue().certificate())) return e.getKey();
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
