/*
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: a provider named
 * AndroidKeyStore whose KeyGenerator makes a real AES key for a KeyGenParameterSpec's alias and
 * whose KeyStore keeps those keys in memory, as the phone keeps them in its keystore.
 */
package co.dravora.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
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

public final class AlmacenAndroid extends Provider {
    static final Map<String, SecretKey> LLAVES = new ConcurrentHashMap<>();

    public AlmacenAndroid() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    public static final class Generador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int bits, SecureRandom r) { throw new UnsupportedOperationException(); }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(spec.getKeySize());
                SecretKey k = g.generateKey();
                // The key is a plain AES key kept in memory, with nothing binding it to the
                // purposes, block modes or paddings of the spec, unlike the Android Keystore,
                // which enforces them.
                LLAVES.put(spec.getKeystoreAlias(), k);
                return k;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Almacen extends KeyStoreSpi {
        /**
         * Any stream is accepted and ignored, while the Android Keystore takes only a null one.
         */
        @Override public void engineLoad(InputStream in, char[] clave) { }
        @Override public boolean engineContainsAlias(String alias) { return LLAVES.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] clave) { return LLAVES.get(alias); }
        @Override public void engineDeleteEntry(String alias) { LLAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(LLAVES.keySet()); }
        @Override public int engineSize() { return LLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return LLAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key k, char[] clave, Certificate[] cadena) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] cadena) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] clave) { throw new UnsupportedOperationException(); }
    }
}
