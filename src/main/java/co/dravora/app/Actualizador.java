/*
 * Downloads an update APK on a background thread into a «.parte» file in the cache folder, checks
 * it, and only then renames it to its final name. descargar starts that thread and first cancels
 * any earlier one; descargarYa streams the body and reports progress and outcome to Aviso as JSON
 * objects whose «fase» is «descargando», «lista», «error» or «cancelada». verificar gates the file
 * on hash, package name, version code and signer set. instalar, descargada and limpiar later find
 * the file by the same name in the same folder. The cancelar flag is shared: the UI thread sets it
 * and the download thread polls it.
 */
package co.dravora.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actualización de la app: descarga el APK a un «.parte», lo verifica y lo deja
 * listo para que el instalador de Android lo confirme.
 *
 * Verificaciones ANTES del instalador: (1) integridad si hay SHA-256, (2) el paquete
 * interno es el de esta app, (3) code ESTRICTAMENTE mayor que el instalado y no menor
 * que el mínimo pedido, (4) firma del certificado IGUAL a la instalada. Todo fallo
 * vuelve por Aviso con su código; la instalación propiamente dicha la confirma
 * siempre Android con su pantalla de sistema.
 */
final class Actualizador {

    /** Límite duro de descarga: por encima, se aborta con «grande». */
    private static final long MAX_BYTES = 80L * 1024L * 1024L;

    /**
     * Connect and read timeouts in milliseconds; when either runs out, a SocketTimeoutException is
     * reported as «tiempo».
     */
    private static final int CONECTAR_MS = 20000;
    private static final int LEER_MS = 30000;

    private static final String TAG = "SIGTopo";

    /** Tipo MIME de un APK. */
    static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * Every notice is delivered from the download thread, not the UI thread, so the receiver must
     * move any UI work onto the main thread itself.
     */
    interface Aviso { void onActualizacion(JSONObject datos); }

    private final Activity act;
    private final Aviso aviso;
    private volatile boolean cancelar;  // la escribe otro hilo
    /**
     * Read and replaced only inside the synchronized descargar and cancelar. It keeps the last
     * download's thread after a cancel too, so the next download can wait for it to end.
     */
    private Thread hilo;

    Actualizador(Activity act, Aviso aviso) {
        this.act = act;
        this.aviso = aviso;
    }

    /** Carpeta de trabajo del APK en la caché («enviar»); se crea si falta. */
    private File dir() {
        File d = new File(act.getCacheDir(), "enviar");
        // The result of mkdirs is ignored; if the folder is missing, opening the «.parte» fails
        // later and surfaces as an IOException.
        d.mkdirs();
        return d;
    }

    // ---- descarga ----

    /** Descarga en segundo plano; avisa con la fase «lista» o con el error
     *  correspondiente. Solo una descarga a la vez. */
    synchronized void descargar(final String base, final String sha256,
                                final long codigoMin, String archivo) {
        // Resetting the flag right after leaves the old thread to stop through its interrupt flag,
        // which the read loop also checks. The new thread waits for it to end, so the two never
        // share the «.parte» file and the old one's notices all come first.
        final Thread previo = hilo;
        cancelar();                       // a lo sumo una descarga
        cancelar = false;
        if (archivo == null || archivo.length() == 0) archivo = "SIG_Topografia.apk";
        // instalar and descargada pass names through the same nombreSeguro call, so they resolve
        // to the file written here.
        final String arch = ShareProvider.nombreSeguro(archivo);
        hilo = new Thread(new Runnable() {
            @Override public void run() {
                try { if (previo != null) previo.join(); }
                catch (InterruptedException e) { avisar("cancelada"); return; }
                descargarYa(base, sha256, codigoMin, arch);
            }
        }, "sig-actualizar");
        hilo.start();
    }

    /** Cancelación: marca el aborto de la descarga en curso e interrumpe su hilo. */
    synchronized void cancelar() {
        cancelar = true;
        Thread h = hilo;
        if (h != null) h.interrupt();
    }

    /**
     * kv holds alternating keys and values, and a lone trailing key is dropped. For example,
     * ("error", "error", "sha256") gives {"fase":"error","error":"sha256"}.
     */
    private void avisar(String estado, String... kv) {
        JSONObject o = new JSONObject();
        try {
            o.put("fase", estado);
            for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        } catch (JSONException ignorar) { }
        aviso.onActualizacion(o);
    }

    /** Con total ≤ 0 (servidor sin Content-Length) emite avance -1. */
    private void avance(long bytes, long total) {
        JSONObject o = new JSONObject();
        try {
            o.put("fase", "descargando");
            o.put("bytes", bytes);
            o.put("total", total);
            // Example: 3,000,000 of 12,000,000 bytes gives 25. The product fits in a long because
            // the size stays under MAX_BYTES, and min keeps rounding from going past 100.
            o.put("avance", total > 0 ? Math.min(100, (int) (bytes * 100 / total)) : -1);
        } catch (JSONException ignorar) { }
        aviso.onActualizacion(o);
    }

    /** Hilo de descarga: abre la URL, escribe a .parte, verifica cada condición y
     *  deja el APK listo (renombrado) para instalar(). */
    private void descargarYa(String base, String sha256, long codigoMin, String archivo) {
        // Both files share one folder, so the final renameTo stays within a single directory.
        File destino = new File(dir(), archivo);
        File parte = new File(dir(), archivo + ".parte");
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Indeterminate progress is shown before the connection opens.
            avance(0, -1);
            con = (HttpURLConnection) new URL(base).openConnection();
            con.setConnectTimeout(CONECTAR_MS);
            con.setReadTimeout(LEER_MS);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Accept", MIME_APK + ", */*");
            // Asking for the raw body keeps Content-Length equal to the bytes read, which the
            // «incompleta» check depends on.
            con.setRequestProperty("Accept-Encoding", "identity");   // nada de gzip
            int code = con.getResponseCode();
            // A non-200 status travels as «http:NNN», and the catch block passes it through
            // unchanged as the error code.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("http:" + code);

            // El hash que manda el servidor sustituye al esperado solo si tiene 64
            // caracteres y su código no baja del mínimo pedido.
            String hdrSha = con.getHeaderField("X-SIG-Sha256");
            String hdrVer = con.getHeaderField("X-SIG-Version");
            long hdrCode = 0;
            try {
                String hc = con.getHeaderField("X-SIG-Codigo");
                // A missing or unparsable header leaves 0. With 0, the header hash is used only
                // when codigoMin ≤ 0.
                if (hc != null) hdrCode = Long.parseLong(hc.trim());
            } catch (NumberFormatException ignorar) { }
            // Example: with codigoMin 40, a header code of 42 and a 64-character hash replaces
            // sha256; with a header code of 39 the argument is kept.
            if (hdrSha != null && hdrSha.trim().length() == 64 && hdrCode >= codigoMin)
                sha256 = hdrSha.trim();

            // This is -1 when the server sends no length, which skips both the early size check
            // and the completeness check.
            long total = con.getContentLength();
            if (total > MAX_BYTES) throw new IOException("grande");
            in = con.getInputStream();
            out = new FileOutputStream(parte);
            byte[] buf = new byte[64 * 1024];
            long bytes = 0, ultima = 0;
            int n;
            // Ends at end of stream, when read returns -1.
            while ((n = in.read(buf)) > 0) {
                // Checked once per chunk, so a cancel waits until the current read returns or
                // times out.
                if (cancelar || Thread.currentThread().isInterrupted()) throw new IOException("cancelada");
                out.write(buf, 0, n);
                bytes += n;
                if (bytes > MAX_BYTES) throw new IOException("grande");  // por si falta Content-Length
                long ahora = System.currentTimeMillis();
                // Throttles progress to about four notices a second. Because ultima starts at 0,
                // the first chunk always reports.
                if (ahora - ultima > 250) { ultima = ahora; avance(bytes, total); }
            }
            // Closed before verifying so every byte is on disk when it is hashed and parsed.
            // Nulling it keeps finally from closing it again.
            out.close();
            out = null;
            if (total > 0 && bytes != total) throw new IOException("incompleta");
            avance(bytes, bytes);   // llegó entero: la franja a 100 % mientras se verifica

            String fallo = verificar(parte, sha256, codigoMin);
            if (fallo != null) {
                // A file that fails verification is removed, so instalar and descargada cannot
                // find it.
                parte.delete();
                avisar("error", "error", fallo);
                return;
            }
            // .parte → archivo final: solo este APK completo y verificado queda servible.
            destino.delete();
            if (!parte.renameTo(destino)) throw new IOException("guardar");
            // «codigo» is empty when the header was missing or unparsable.
            avisar("lista", "archivo", archivo, "bytes", String.valueOf(bytes),
                    "version", hdrVer != null ? hdrVer : "",
                    "codigo", hdrCode > 0 ? String.valueOf(hdrCode) : "");
        } catch (IOException e) {
            parte.delete();
            // A null message becomes "" so the string tests below cannot throw.
            String m = e.getMessage() == null ? "" : e.getMessage();
            // A cancel is reported as its own phase, without logging or an error code.
            if ("cancelada".equals(m)) {
                avisar("cancelada");
                return;
            }
            // Exception types are tested before messages. Android's refusal of plain HTTP mentions
            // «cleartext» and maps to «http_claro». Anything unrecognised falls back to «red».
            String motivo;
            if (e instanceof UnknownHostException || e instanceof ConnectException) motivo = "red";
            else if (e instanceof SocketTimeoutException) motivo = "tiempo";
            else if (e instanceof SSLException) motivo = "ssl";
            else if (m.startsWith("http:")) motivo = m;
            else if ("grande".equals(m) || "incompleta".equals(m) || "guardar".equals(m)) motivo = m;
            else if (m.toLowerCase(Locale.ROOT).contains("cleartext")) motivo = "http_claro";
            else motivo = "red";
            Log.w(TAG, "actualización: " + e);
            avisar("error", "error", motivo);
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignorar) { }
            if (out != null) try { out.close(); } catch (IOException ignorar) { }
            // Runs on every path, including early returns, so the connection is always released.
            if (con != null) con.disconnect();
        }
    }

    // ---- verificación ----

    /** null si el archivo pasa todas las puertas; si no, el código de error
     *  (sha256 | apk | paquete | vieja | firma). */
    String verificar(File apk, String sha256, long codigoMin) {
        // Without a 64-character hash the integrity check is skipped. A read failure while hashing
        // counts as «apk».
        if (sha256 != null && sha256.length() == 64) {
            try {
                if (!sha256.equalsIgnoreCase(sha256De(apk))) return "sha256";
            } catch (Exception e) {
                return "apk";
            }
        }
        PackageManager pm = act.getPackageManager();
        // On API 28+ both flags are requested so firmas can prefer signingInfo and fall back to
        // the legacy array.
        int fl = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = null;
        try { info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), fl); }
        catch (Exception e) { }
        // An unparsable archive, or an exception while parsing, ends here.
        if (info == null) return "apk";

        if (!act.getPackageName().equals(info.packageName)) return "paquete";

        long code = codigoDe(info);
        // The code must be strictly above the installed one and at least codigoMin. With 41
        // installed and a minimum of 40, 41 fails and 42 passes; with a minimum of 45, 42 also
        // fails.
        if (code <= codigoInstalado() || code < codigoMin) return "vieja";

        try {
            Signature[] suyas = firmas(info);
            // The same flags are used for the installed package so both signer arrays come from
            // the same source.
            Signature[] nuestras = firmas(pm.getPackageInfo(act.getPackageName(), fl));
            if (suyas == null || nuestras == null || suyas.length == 0 || nuestras.length == 0) return "firma";
            if (!mismasFirmas(suyas, nuestras)) return "firma";
        } catch (Exception e) {
            return "firma";
        }
        return null;
    }

    /** Mismo conjunto de firmas, sin importar el orden. */
    private static boolean mismasFirmas(Signature[] a, Signature[] b) {
        if (a.length != b.length) return false;
        for (Signature x : a) {
            boolean hallada = false;
            for (Signature y : b) {
                // Certificates are compared by their encoded bytes.
                if (Arrays.equals(x.toByteArray(), y.toByteArray())) {
                    hallada = true;
                    break;
                }
            }
            if (!hallada) return false;
        }
        return true;
    }

    private static Signature[] firmas(PackageInfo pi) {
        if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
            // Uses the current signers, and falls back to the legacy signatures when this array is
            // null or empty.
            Signature[] s = pi.signingInfo.getApkContentsSigners();
            if (s != null && s.length > 0) return s;
        }
        return pi.signatures;
    }

    private static long codigoDe(PackageInfo pi) {
        // API 28+ returns the full long code; older releases have only the int field.
        if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
        return pi.versionCode;
    }

    long codigoInstalado() {
        try {
            return codigoDe(act.getPackageManager().getPackageInfo(act.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Returning 0 lets any positive code pass the installed-version check.
            return 0;
        }
    }

    // ---- integridad (SHA-256 de un archivo) ----

    static String sha256De(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally {
            in.close();
        }
        byte[] h = md.digest();
        StringBuilder sb = new StringBuilder();
        // Lower-case hex, 64 characters for 32 bytes, which matches the length tests. verificar
        // compares without regard to case.
        for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    // ---- instalación (el confirmador siempre lo pone Android) ----

    boolean puedeInstalar() {
        if (Build.VERSION.SDK_INT < 26) return true;   // antes de Android 8 no hay
                                                       //  permiso por app
        try { return act.getPackageManager().canRequestPackageInstalls(); }
        catch (Exception e) { return false; }
    }

    /** Pantalla del sistema para dar a ESTA app el permiso de instalar; si no se
     *  puede abrir, los ajustes de seguridad. */
    void pedirPermisoInstalar() {
        try {
            // Below API 26 nothing is opened, since puedeInstalar already returns true there.
            if (Build.VERSION.SDK_INT >= 26) {
                act.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            }
        } catch (Exception e) {
            // Used only when the per-app screen cannot be started.
            try { act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
            catch (Exception ignorar) { }
        }
    }

    /** Abre el confirmador de paquetes de Android sobre el APK ya descargado y
     *  verificado (contenido por su URI de ShareProvider). false si no hay app
     *  instaladora o el APK ya no existe. */
    boolean instalar(String archivo) {
        boolean ok = true;
        File apk = new File(dir(), ShareProvider.nombreSeguro(
                archivo == null ? "" : archivo));
        // A missing or empty file returns false without starting anything.
        if (!apk.isFile() || apk.length() == 0) return false;
        try {
            Uri uri = ShareProvider.uriPara(act, apk.getName());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, MIME_APK);
            // The flags and extras are applied before startActivity, because they travel with the
            // intent.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   // el confirmador lee el APK por su URI
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Origen ya verificado: se pide al instalador omitir el aviso de
            // «origen desconocido». Si no lo honra, sale solo.
            i.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
            // No result is requested back from the installer.
            i.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            act.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "instalar: " + e);
            ok = false;
        }
        // true only means the installer screen was started, not that installation finished.
        return ok;
    }

    /** ¿Sigue descargado (y no vacío) el APK? */
    boolean descargada(String archivo) {
        File apk = new File(dir(), ShareProvider.nombreSeguro(archivo == null ? "" : archivo));
        return apk.isFile() && apk.length() > 0;
    }

    /** Borra TODA actualización pendiente: APK completos y parciales de la caché. */
    void limpiar() {
        // listFiles returns null when the folder cannot be read.
        File[] hijos = dir().listFiles();
        if (hijos == null) return;
        for (File hijo : hijos) {
            String n = hijo.getName().toLowerCase(Locale.ROOT);
            // Names are lower-cased first, so «.APK» matches too; other files in the folder are
            // left in place.
            if (n.endsWith(".apk") || n.endsWith(".apk.parte")) hijo.delete();
        }
    }
}
