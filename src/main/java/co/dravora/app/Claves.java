/*
 * Keeps one password per service id in a private SharedPreferences file, under the key c_ followed
 * by the id. guardar encrypts it with an AES-256 GCM key that llave creates in the Android
 * Keystore on first use, and stores the IV and ciphertext as Base64. If encryption throws, nothing
 * is stored and guardar returns false. leer reverses either format, g: or the plain p:, and
 * returns null on any failure, while tiene and borrar act on the stored record without decrypting
 * it.
 */
package co.dravora.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Caja fuerte para las CLAVES (password) de los servicios con autenticación: las cifra con
 * AES-256/GCM con una llave de la Android Keystore y las guarda en SharedPreferences.
 *
 * FORMATO: "g:" + base64(iv) + ':' + base64(ciphertext+tag). Si la Keystore falla al guardar,
 * no se guarda; leer aún entiende el formato en claro "p:" + base64(texto UTF-8).
 */
final class Claves {

    /**
     * If this Keystore entry disappears, llave creates a new key, old g: records no longer
     * decrypt, and leer returns null for them.
     */
    private static final String ALIAS = "sigtopo_casters";
    private static final String ARCHIVO = "sigtopo_casters";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Claves() {}

    /** Una id válida (^[A-Za-z0-9_-]{1,64}$). */
    static boolean idValido(String id) {
        // matches requires the whole string to fit: one to 64 letters, digits, underscores or
        // hyphens.
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    private static SecretKey llave() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before an AndroidKeyStore can be queried.
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is limited to GCM without padding, so the cipher string in guardar and leer
            // has to match it.
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return gen.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    /** Guarda/reemplaza la clave del servicio [id]; una clave vacía o null la borra.
     *  **@return** si quedó guardada (false si [id] no es válida o no se pudo persistir).
     *  Cifra con la Keystore y, si esta falla, no la guarda. */
    static boolean guardar(Context ctx, String id, String clave) {
        if (!idValido(id)) return false;
        // An empty password means forget it, and that counts as success.
        if (clave == null || clave.length() == 0) { borrar(ctx, id); return true; }
        String rec;   // tag de formato + datos
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates one and getIV reads it back. doFinal
            // appends the authentication tag to the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, llave());
            byte[] ct = c.doFinal(clave.getBytes(UTF8));
            // NO_WRAP Base64 contains no colon, so leer can split the record into exactly three
            // parts.
            rec = "g:" + Base64.encodeToString(c.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) {   // Keystore rota/borrada: no se guarda en claro
            return false;
        }
        // commit() (síncrono, no apply()): devuelve si persistió, así el llamador puede
        // avisar "no se guardó".
        return prefs(ctx).edit().putString("c_" + id, rec).commit();
    }

    /** La clave guardada de [id], o null (id no válida, nada guardado, o no se pudo descifrar). */
    static String leer(Context ctx, String id) {
        if (!idValido(id)) return null;
        String g = prefs(ctx).getString("c_" + id, null);
        if (g == null) return null;
        try {
            if (g.startsWith("p:")) {   // recuerdo en texto plano (la Keystore falló al guardar)
                return new String(Base64.decode(g.substring(2), Base64.NO_WRAP), UTF8);
            }
            // A record with an unknown tag or the wrong number of parts yields null.
            String[] p = g.split(":");
            if (p.length == 3 && "g".equals(p[0])) {   // cifrada con la Keystore
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, llave(),
                        new GCMParameterSpec(128, Base64.decode(p[1], Base64.NO_WRAP)));
                return new String(c.doFinal(Base64.decode(p[2], Base64.NO_WRAP)), UTF8);
            }
            return null;
        } catch (Exception e) {
            return null;   // llave rota / blob dañado ⇒ como si no hubiera clave
        }
    }

    /** ¿Hay una clave guardada para [id]? */
    static boolean tiene(Context ctx, String id) {
        // Reports presence only; a record that no longer decrypts still counts.
        return idValido(id) && prefs(ctx).contains("c_" + id);
    }

    /** Olvida la clave de [id]. */
    static void borrar(Context ctx, String id) {
        if (!idValido(id)) return;
        // apply writes asynchronously and reports no result, unlike the commit in guardar.
        prefs(ctx).edit().remove("c_" + id).apply();
    }
}
