/*
 * Stores WMS tile responses on disk, each under a file named by the SHA-1 of its key, with a fixed
 * header holding an expiry time and a MIME code ahead of the body. vencimiento turns Cache-Control
 * headers into that expiry. guardar writes through a temporary file, and leer serves only
 * unexpired entries while refreshing their modification time. Byte and file counters are filled by
 * one disk scan on first use and then adjusted on each write and delete. They decide when guardar
 * calls limpiar, which rescans the disk, drops expired entries and stale temporary files, and
 * evicts the least recently used down to 85 % of the limit.
 */
package co.dravora.app;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Caché persistente en disco de teselas WMS.
 *
 * Cada archivo = cabecera de 16 bytes (8 bytes de tiempo de vencimiento en ms epoch +
 * 1 byte de código MIME) + cuerpo en bruto. Las entradas vencidas se borran al leerlas
 * o en {@link #limpiar}. Al rebasar el tope de tamaño (defecto 400 MB) se recorta a
 * ~85 % tirando lo MÁS VIEJO (por fecha de modificación). {@link #limpiar} escanea el
 * disco de verdad y corrige los contadores.
 */
final class CacheTeselas {

    /** Entrada leída: cuerpo + MIME + vencimiento. */
    static final class Entrada {
        /**
         * Body without its header; expira is the epoch-ms expiry read from the header.
         */
        final byte[] datos;
        final String mime;
        final long expira;
        Entrada(byte[] datos, String mime, long expira) {
            this.datos = datos; this.mime = mime; this.expira = expira;
        }
    }

    /** Tamaño de la cabecera de cada archivo. */
    static final int CABECERA = 16;
    /** Fracción del tope hasta la que se recorta al rebasarlo. */
    private static final double HOLGURA = 0.85;

    /** Tope por defecto del caché: 400 MB. */
    static final long TOPE_DEFECTO = 400 * 1024 * 1024;
    static final long MB = 1024 * 1024;

    /**
     * A value of -1 in bytes means the disk has not been scanned yet, and sumar skips updates
     * until medir or limpiar sets real values. archivos is meaningful only once bytes is.
     */
    private final AtomicLong bytes = new AtomicLong(-1);   // -1 = aún no calculado
    private volatile int archivos = -1;
    /** Tope en bytes del caché en disco (defecto [TOPE_DEFECTO]). Al rebasarlo [limpiar]
     *  recorta a ~[HOLGURA] del tope tirando lo más VIEJO (LRU). */
    private volatile long tope = TOPE_DEFECTO;
    /**
     * Wall-clock time of the last limpiar started through limpiarSiToca.
     */
    private volatile long ultimaLimpieza;

    private final File dir;

    CacheTeselas(File dir) { this.dir = dir; }

    File dir() { return dir; }

    /** Fija el tamaño máximo a usar (bytes), como mínimo 1 MB. */
    void tope(long bytes) { this.tope = Math.max(MB, bytes); }

    /** Tope actual en bytes. */
    long tope() { return tope; }

    /** Tiempo de vencimiento de una respuesta según Cache-Control. Devuelve 0 si
     *  NO hay que cachearla (no-store, no-cache, max-age=0 o ausente). */
    static long vencimiento(Map<String, List<String>> cabeceras, long ahora) {
        if (cabeceras == null) return 0;
        String cc = null;
        for (Map.Entry<String, List<String>> e : cabeceras.entrySet()) {
            // Header names match case-insensitively, and several values of one header are joined
            // with commas. If more than one key matches, the last one iterated wins.
            if (e.getKey() != null && e.getKey().equalsIgnoreCase("Cache-Control")
                    && e.getValue() != null && !e.getValue().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String v : e.getValue()) { if (sb.length() > 0) sb.append(','); sb.append(v); }
                cc = sb.toString();
            }
        }
        return vencimiento(cc, ahora);
    }

    /** Vencimiento a partir del valor de Cache-Control. 0 si no hay que cachear. */
    static long vencimiento(String cacheControl, long ahora) {
        if (cacheControl == null) return 0;
        long maxAge = -1;
        // Example: public, max-age=3600 at ahora 1,000 gives 3,601,000. no-store or no-cache
        // anywhere returns 0 at once. A repeated max-age keeps the last one, an unparsable one
        // resets to -1, and quotes are stripped, so max-age="60" reads as 60.
        for (String d : cacheControl.toLowerCase(Locale.ROOT).split(",")) {
            d = d.trim();
            if (d.equals("no-store") || d.equals("no-cache")) return 0;
            if (d.startsWith("max-age=")) {
                maxAge = -1;
                try { maxAge = Long.parseLong(d.substring(8).trim().replace("\"", "")); } catch (NumberFormatException ignore) {}
            }
        }
        if (maxAge <= 0) return 0;   // max-age=0, negativo o ausente
        return ahora + maxAge * 1000L;
    }

    /** max-age en segundos, -1 si ninguno. */
    static long maxAge(String cacheControl) {
        // With ahora set to 0, the expiry equals max-age × 1000, so dividing gives seconds back; 0
        // or a missing max-age becomes -1.
        long vence = vencimiento(cacheControl, 0);
        return vence <= 0 ? -1 : vence / 1000;
    }

    // ---------------------------------------------------------------- claves / archivos

    /** SHA-1 hex de la clave: nombre de archivo fijo, estable entre ejecuciones y seguro. */
    static String nombreDe(String clave) {
        try {
            // The 20 digest bytes become 40 lowercase hex characters, so the name depends only on
            // the key text.
            byte[] h = MessageDigest.getInstance("SHA-1").digest(clave.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Falls back to the shorter hex of the String hash if SHA-1 or UTF-8 is unavailable.
            return Integer.toHexString(clave.hashCode());   // fallback improbable
        }
    }

    private File archivoDe(String clave) {
        String h = nombreDe(clave);
        File sub = new File(dir, h.substring(0, 2));   // 256 subcarpetas: evita miles de hermanos
        return new File(sub, h);
    }

    /** Código de 1 byte para el MIME, guardado en la cabecera. */
    static byte codigoMime(String mime) {
        if (mime == null) return 0;
        mime = mime.toLowerCase(Locale.ROOT);
        // Matching is by substring, so image/jpeg; q=1 maps to 1. Anything unrecognised, including
        // null, is 0 and reads back as application/octet-stream.
        if (mime.contains("jpeg") || mime.contains("jpg")) return 1;
        if (mime.contains("png")) return 2;
        if (mime.contains("webp")) return 3;
        return 0;
    }
    static String mimeDe(byte c) {
        switch (c) {
            case 1: return "image/jpeg";
            case 2: return "image/png";
            case 3: return "image/webp";
            default: return "application/octet-stream";
        }
    }

    // ---------------------------------------------------------------- lectura / escritura

    /** Lee del disco; null si no hay, está corrupto o ya venció. Un vencido se borra al vuelo. */
    Entrada leer(String clave) {
        File f = archivoDe(clave);
        if (!f.isFile()) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] h = new byte[CABECERA];
            int leido = 0, n;
            while (leido < h.length && (n = in.read(h, leido, h.length - leido)) > 0) leido += n;
            if (leido < h.length) throw new IOException("corta");
            long expira = 0;
            // Bytes 0–7 hold the big-endian expiry written by guardar and byte 8 the MIME code;
            // bytes 9–15 are not read.
            for (int i = 0; i < 8; i++) expira = (expira << 8) | (h[i] & 0xffL);
            long ahora = System.currentTimeMillis();
            if (expira <= ahora) {   // vencido: no se sirve, se borra
                // The stream is closed before deleting, and borrar also subtracts the file from
                // the counters.
                cerrar(in); in = null;
                borrar(f);
                return null;
            }
            // The buffer starts sized to the file length minus the header, never below 1024.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, (int) f.length() - CABECERA));
            byte[] buf = new byte[16384];
            int k;
            while ((k = in.read(buf)) > 0) bos.write(buf, 0, k);
            f.setLastModified(ahora);   // cuenta como uso: sube al top del LRU
            return new Entrada(bos.toByteArray(), mimeDe(h[8]), expira);
        } catch (IOException e) {
            cerrar(in);
            borrar(f);   // corrupto: fuera
            return null;
        } finally {
            cerrar(in);
        }
    }

    /** Guarda una entrada. Best-effort: devuelve false si falla (disco lleno, etc.). */
    boolean guardar(String clave, byte[] datos, String mime, long expira) {
        // Empty bodies and already-expired entries are never written, so every stored file has a
        // future expiry.
        if (datos == null || datos.length == 0 || expira <= System.currentTimeMillis()) return false;
        File destino = archivoDe(clave);
        File padre = destino.getParentFile();
        if (padre != null && !padre.isDirectory() && !padre.mkdirs()) return false;
        // The data is written to a .tmp sibling and then renamed, so leer never opens a
        // half-written entry. limpiar removes .tmp files left behind for over ten minutes. The
        // thread id keeps two threads storing the same key from sharing one .tmp.
        File tmp = new File(padre, destino.getName() + "." + Thread.currentThread().getId() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            byte[] h = new byte[CABECERA];
            long v = expira;
            // Big-endian expiry goes in bytes 0–7, the inverse of the loops in leer and expiraDe;
            // bytes 9–15 stay zero.
            for (int i = 7; i >= 0; i--) { h[i] = (byte) (v & 0xff); v >>= 8; }
            h[8] = codigoMime(mime);
            out.write(h);
            out.write(datos);
            out.close(); out = null;
            long viejo = destino.isFile() ? destino.length() : 0;
            // The old entry is removed first so the rename does not meet an existing file. If
            // either step fails nothing is stored, and finally deletes the .tmp.
            if (destino.exists() && !destino.delete()) return false;
            if (!tmp.renameTo(destino)) return false;
            // Replacing a 20,000-byte file with a 25,000-byte one adds 5,000 bytes and no file; a
            // new key adds its full length and one file.
            sumar(destino.length() - viejo, viejo == 0 ? 1 : 0);
            if (bytes() > tope) limpiarSiToca();   // pasa el tope ⇒ recorte a ~85 % (respeta la cadencia)
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            cerrar(out);
            if (tmp.exists()) tmp.delete();
        }
    }

    // ---------------------------------------------------------------- tamaño / mantenimiento

    // Synchronized because archivos += is not atomic and several threads store and delete.
    private synchronized void sumar(long deltaBytes, int deltaArchivos) {
        if (bytes.get() < 0) return;   // aún sin calcular ⇒ el escrutinio lo resolverá
        bytes.addAndGet(deltaBytes);
        archivos += deltaArchivos;
    }

    private void borrar(File f) {
        // The length is taken before deleting, because a deleted file reports 0.
        long tam = f.length();
        if (f.delete()) sumar(-tam, -1);
    }

    /** Bytes totales del caché. La PRIMERA vez escruta el disco; luego lee el contador,
     *  que se corrige en cada guardar/borrar vía [sumar]. */
    long bytes() {
        // The first call pays for a full scan, and later calls only read the counter.
        if (bytes.get() < 0) medir();
        return Math.max(0, bytes.get());
    }

    /** Cantidad de archivos cacheados (ídem). */
    int archivos() {
        if (bytes.get() < 0) medir();
        return Math.max(0, archivos);
    }

    /** Escrutinio REAL del disco: fija los contadores con el estado verdadero del caché. */
    private synchronized void medir() {
        long total = 0; int n = 0;
        // Only files one folder deep are counted, matching the layout archivoDe creates; .tmp
        // files in those folders are counted too.
        File[] sub = dir.listFiles();
        if (sub != null) for (File s : sub) {
            if (!s.isDirectory()) continue;
            File[] fs = s.listFiles();
            if (fs == null) continue;
            for (File f : fs) if (f.isFile()) { total += f.length(); n++; }
        }
        archivos = n;
        bytes.set(total);
    }

    /** Limpia sólo si toca (a lo sumo cada 30 s), para no escanear el disco en cada escritura. */
    private void limpiarSiToca() {
        long ahora = System.currentTimeMillis();
        // Allows at most one full pass every 30 s, however many writes exceed the limit in
        // between.
        if (ahora - ultimaLimpieza < 30_000L) return;
        ultimaLimpieza = ahora;
        limpiar();
    }

    /** Recorre el caché (la realidad del disco manda), borra lo VENCIDO y los .tmp viejos,
     *  reconstruye el tamaño y, si rebasa el tope, borra por LRU hasta ~[HOLGURA] de él.
     *  Lleva el recálculo exacto de bytes/archivos. [synchronized]: evita dos pasadas pisándose.
     *  Devuelve cuántos archivos borró. */
    synchronized int limpiar() {
        final long ahora = System.currentTimeMillis();
        long total = 0; int borrados = 0;
        List<File> vivos = new ArrayList<File>();
        File[] sub = dir.listFiles();
        if (sub != null) for (File s : sub) {
            if (!s.isDirectory()) continue;
            File[] fs = s.listFiles();
            if (fs == null) continue;
            for (File f : fs) {
                if (!f.isFile()) continue;
                if (f.getName().endsWith(".tmp")) {   // basura de una escritura interrumpida
                    // A younger .tmp may belong to a write still in progress, so only files older
                    // than ten minutes are deleted.
                    if (ahora - f.lastModified() > 10 * 60_000L && f.delete()) borrados++;
                    continue;
                }
                // expiraDe returns 0 for unreadable or short files, so these are deleted here as
                // expired.
                if (expiraDe(f) <= ahora) {   // vencido ⇒ fuera
                    if (f.delete()) borrados++;
                    continue;
                }
                vivos.add(f);
                total += f.length();
            }
        }
        if (total > tope) {   // recorte LRU hasta ~85 % del tope
            // Sorts oldest modification time first. leer touches every file it serves, so this
            // evicts the least recently used. The sign of the difference is returned, so no long
            // is cast to int.
            Collections.sort(vivos, new Comparator<File>() {
                public int compare(File a, File b) {
                    long d = a.lastModified() - b.lastModified();
                    return d < 0 ? -1 : (d > 0 ? 1 : 0);
                }
            });
            // With the default limit of 419,430,400 bytes the target is 356,515,840, and deletion
            // stops as soon as the total reaches it.
            long objetivo = (long) (tope * HOLGURA);
            for (File f : vivos) {
                if (total <= objetivo) break;
                long tam = f.length();
                if (f.delete()) { total -= tam; borrados++; }
            }
        }
        // A file that failed to delete still counts here, and its bytes stay in total, because
        // total drops only on a successful delete.
        int n = 0;
        for (File f : vivos) if (f.exists()) n++;
        archivos = n;
        bytes.set(total);
        return borrados;
    }

    /** Borra TODO el caché. Devuelve el número de archivos borrados. */
    synchronized int vaciar() {
        int n = 0;
        File[] sub = dir.listFiles();
        if (sub != null) for (File s : sub) {
            // A plain file lying directly in the cache folder is removed by s.delete() but is not
            // counted.
            File[] fs = s.isDirectory() ? s.listFiles() : null;
            if (fs != null) for (File f : fs) if (f.delete()) n++;
            s.delete();   // queda vacía
        }
        // The counters become known zeros, so no scan is needed afterwards.
        bytes.set(0); archivos = 0;
        return n;
    }

    /** Lee sólo los 8 bytes de vencimiento de un archivo (limpieza barata). 0 si no se pudo. */
    private static long expiraDe(File f) {
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] h = new byte[8];
            int leido = 0, n;
            while (leido < 8 && (n = in.read(h, leido, 8 - leido)) > 0) leido += n;
            // A file shorter than 8 bytes yields 0, which limpiar treats as expired.
            if (leido < 8) return 0;
            long v = 0;
            for (int i = 0; i < 8; i++) v = (v << 8) | (h[i] & 0xffL);
            return v;
        } catch (IOException e) { return 0; }
        finally { cerrar(in); }
    }

    /**
     * Ignores null streams and close failures, so it can run from both catch and finally.
     */
    private static void cerrar(Closeable c) {
        if (c != null) try { c.close(); } catch (IOException ignore) {}
    }
}
