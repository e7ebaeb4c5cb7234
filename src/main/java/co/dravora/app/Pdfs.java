/*
 * Stores incoming PDF plans in the app's private pdf folder under random 24-hex ids, checks them
 * with PdfRenderer, and renders single pages to cached JPEG files that a WebView can load. Saving,
 * rendering and cleanup are queued on one background executor, so they run one after another. Each
 * of them reports back through a Respuesta callback with a JSON string holding ok plus either data
 * or a short error code. Every file name starts with the 24-character id. That lets borrar,
 * renombrar and limpiar find a PDF and everything derived from it by prefix, and lets servir
 * accept only names of that shape.
 */
package co.dravora.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Archivos PDF de los planos: se guardan en el almacenamiento interno
 * (pdf/) con un id al azar y sus paginas se dibujan a JPEG con
 * PdfRenderer.
 *
 * Todo el trabajo de archivos va en un solo hilo aparte.
 */
final class Pdfs {

    private static final String TAG = "SIGTopo";
    /**
     * Folder name under getFilesDir(); it is also the path segment in the page URLs built by
     * dibujarYa.
     */
    static final String DIR = "pdf";

    /** Tamaño maximo de un PDF (150 MB). */
    private static final long TAM_MAX = 150L * 1024 * 1024;
    /** Pixeles totales maximos al renderizar (~48 MB en RAM como ARGB). */
    private static final long PIXELES_MAX = 12_000_000L;
    /** Lado maximo de una pagina dibujada, en px. */
    private static final int LADO_MAX = 4096;

    /**
     * Only the application context is kept, so holding this object does not keep an Activity
     * alive.
     */
    private final Context ctx;
    /**
     * Tasks queued here run strictly in order, one at a time, so a render's check for a cached
     * JPEG and its write are never interleaved with another queued save, render or cleanup.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    Pdfs(Context contexto) {
        ctx = contexto.getApplicationContext();
    }

    /** Carpeta de los PDF (pdf/), creada si falta. */
    File dir() {
        File d = new File(ctx.getFilesDir(), DIR);
        // A failed mkdirs is only logged; the File is returned anyway, and later opens or writes
        // in it then fail with their own errors.
        if (!d.isDirectory() && !d.mkdirs()) Log.w(TAG, "no se pudo crear " + d);
        return d;
    }

    static boolean idValido(String id) {
        // Exactly 24 lowercase hex characters, the form nuevoId produces; this keeps a
        // caller-supplied id from adding separators or dots to a file name.
        return id != null && id.matches("[0-9a-f]{24}");
    }

    /** El archivo del id, o null si el id no es un id valido. */
    File archivo(String id) {
        return idValido(id) ? new File(dir(), id + ".pdf") : null;
    }

    /** Tamano en bytes de un id, o -1 si no existe o el id es invalido. */
    long tam(String id) {
        File f = archivo(id);
        // -1 covers both an invalid id and a missing file, while an existing empty file gives 0.
        return f != null && f.isFile() ? f.length() : -1;
    }

    /**
     * Renombra un PDF ya guardado a otro id. Las paginas dibujadas del id
     * viejo (todo lo que empieza por el y no es el .pdf) se borran.
     */
    synchronized boolean renombrar(String antiguo, String nuevo) {
        File viejo = archivo(antiguo), nuevoArch = archivo(nuevo);
        // Refuses when either id is invalid, the source is missing or the target already exists,
        // so an existing file is never overwritten.
        if (viejo == null || nuevoArch == null || !viejo.isFile()
                || nuevoArch.exists()) return false;
        if (!viejo.renameTo(nuevoArch)) return false;
        // After the move, cached pages and leftover .tmp files still carry the old id in their
        // names and would be orphaned, so they are removed.
        File[] restos = dir().listFiles();
        if (restos != null) for (File f : restos) {
            if (f.getName().startsWith(antiguo) && !f.getName().endsWith(".pdf"))
                f.delete();
        }
        return true;
    }

    /** Id nuevo: 24 hex al azar (el formato que valida idValido). */
    private static String nuevoId() {
        // 12 random bytes give 24 hex characters. The & 0xFF turns a negative byte such as -1 into
        // 255, so it prints as "ff" rather than a sign-extended value.
        byte[] b = new byte[12];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xFF));
        return sb.toString();
    }

    /** Recibe el JSON de la respuesta, en el hilo de IO. */
    interface Respuesta { void listo(String json); }

    /** Guarda un flujo ABIERTO como PDF (lo cierra). nombre: el original, solo informativo. */
    void guardar(final InputStream in, final String nombre, final Respuesta respuesta) {
        // The stream is handed to the worker thread, which reads and closes it inside guardarYa.
        hilo.execute(new Runnable() {
            @Override public void run() { respuesta.listo(guardarYa(in, nombre)); }
        });
    }

    /** Guarda como PDF el contenido de una Uri. */
    void guardarUri(final Uri uri, final ContentResolver resolver, final Respuesta respuesta) {
        hilo.execute(new Runnable() {
            @Override public void run() {
                // The name lookup and the opening of the stream both run on the worker thread, off
                // the caller's thread.
                String nombre = nombreDe(resolver, uri);
                final InputStream in;
                try {
                    in = resolver.openInputStream(uri);
                    // A null stream and any failure to open report the same "leer" error through
                    // the callback.
                    if (in == null) throw new IOException("abrir");
                } catch (Exception e) {
                    Log.e(TAG, "pdf: abrir", e);
                    respuesta.listo("{\"ok\":false,\"error\":\"leer\"}");
                    return;
                }
                respuesta.listo(guardarYa(in, nombre));
            }
        });
    }

    /** Nombre visible del documento; si no lo hay, el ultimo segmento de la Uri o "archivo". */
    static String nombreDe(ContentResolver resolver, Uri uri) {
        String nombre = null;
        Cursor c = null;
        try {
            // Only DISPLAY_NAME is requested, so column 0 is that name. A provider that throws or
            // returns no row falls through to the path segment.
            c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (c != null && c.moveToFirst()) nombre = c.getString(0);
        } catch (RuntimeException ignorado) {
        } finally {
            if (c != null) c.close();
        }
        if (nombre == null) {
            nombre = uri.getLastPathSegment();
        }
        return nombre != null ? nombre : "archivo";
    }

    /** Firma PDF en los primeros 1K del archivo. */
    static boolean cabeceraPdf(byte[] cab, int n) {
        // Tries every start k where all five bytes of "%PDF-" fit below n, so the signature may
        // sit anywhere in the first n bytes, not only at offset 0. With n < 5 the loop never runs
        // and the result is false.
        for (int k = 0; k + 4 < n; k++)
            if (cab[k] == '%' && cab[k + 1] == 'P' && cab[k + 2] == 'D'
                    && cab[k + 3] == 'F' && cab[k + 4] == '-') return true;
        return false;
    }

    /**
     * Copies the stream into a new id's file, then validates it and builds the JSON for the
     * callback. On success it holds ok, id, nombre, tam and paginas. On failure the file is
     * deleted and error is grande, nopdf, leer or the code returned by info.
     */
    private String guardarYa(InputStream in, String nombre) {
        String id = nuevoId();
        File dest = new File(dir(), id + ".pdf");
        JSONObject out = new JSONObject();
        try {
            out.put("nombre", nombre != null ? nombre : "plano.pdf");
            byte[] cab = new byte[1024]; int nc = 0;
            long total = 0;
            try (OutputStream os = new FileOutputStream(dest)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Keeps the first 1024 bytes seen across all reads for the signature check,
                    // even when they arrive in several small chunks.
                    for (int i = 0; i < n && nc < cab.length; i++) cab[nc++] = buf[i];
                    total += n;
                    // The size check runs before the write, so a stream one byte over 150 MB fails
                    // without writing that chunk; the catch below then deletes the partial file.
                    if (total > TAM_MAX) throw new IOException("grande");
                    os.write(buf, 0, n);
                }
            } finally { try { in.close(); } catch (IOException ignorado) {} }
            // Se rechaza lo que no tenga firma PDF.
            if (!cabeceraPdf(cab, nc)) throw new IOException("nopdf");
            out.put("tam", total);
            // Opening the file with PdfRenderer is the real validity test. A file that has the
            // signature but a broken body, or a password, is deleted here and reports info's error
            // code.
            JSONObject info = new JSONObject(info(id));
            if (info.optBoolean("ok")) {
                out.put("ok", true);
                out.put("id", id);
                out.put("paginas", info.getJSONArray("paginas"));
            } else {
                dest.delete();
                out.put("ok", false);
                out.put("error", info.optString("error", "danado"));
            }
        } catch (Exception e) {
            Log.e(TAG, "pdf: guardar", e);
            dest.delete();
            try {
                out.put("ok", false);
                // The IOException message carries the internal code. Anything else, including JSON
                // errors, maps to leer.
                String m = e.getMessage();
                out.put("error", "grande".equals(m) ? "grande"
                        : "nopdf".equals(m) ? "nopdf" : "leer");
            } catch (JSONException ignorado) {
                // If even the error fields cannot be set, a fixed JSON string is returned instead.
                return "{\"ok\":false,\"error\":\"leer\"}";
            }
        }
        return out.toString();
    }

    /**
     * Paginas del PDF (hasta 200) con su ancho y alto en puntos PDF
     * (1/72 in), y el total de paginas.
     */
    String info(String id) {
        JSONObject out = new JSONObject();
        ParcelFileDescriptor pfd = null;
        PdfRenderer pdf = null;
        try {
            if (!idValido(id)) throw new IOException("id");
            pfd = ParcelFileDescriptor.open(new File(dir(), id + ".pdf"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            pdf = new PdfRenderer(pfd);
            JSONArray paginas = new JSONArray();
            // Only the first 200 page sizes are listed, while total still reports the full count,
            // so a caller can tell the list was cut.
            int n = Math.min(pdf.getPageCount(), 200);
            for (int i = 0; i < n; i++) {
                PdfRenderer.Page pagina = pdf.openPage(i);
                JSONObject p = new JSONObject();
                p.put("w", pagina.getWidth());
                p.put("h", pagina.getHeight());
                paginas.put(p);
                // Each page is closed before the next is opened, because PdfRenderer allows only
                // one open page at a time.
                pagina.close();
            }
            out.put("ok", true);
            out.put("paginas", paginas);
            out.put("total", pdf.getPageCount());
        } catch (SecurityException e) {
            poner(out, "clave"); // PDF protegido con clave
        } catch (Exception e) {
            Log.e(TAG, "pdf: info", e);
            // Any other failure, including an invalid id or a missing file, is reported as danado.
            poner(out, "danado");
        } finally {
            // Pages are already closed at this point; the renderer is closed before the descriptor
            // it reads from.
            if (pdf != null) pdf.close();
            cerrar(pfd);
        }
        return out.toString();
    }

    private static void poner(JSONObject out, String error) {
        // Sets ok to false and records the error. A JSON failure here is swallowed, leaving out as
        // it was.
        try { out.put("ok", false); out.put("error", error); } catch (JSONException ignorado) {}
    }

    private static void cerrar(ParcelFileDescriptor pfd) {
        if (pfd != null) try { pfd.close(); } catch (IOException ignorado) {}
    }

    /** Dibuja una pagina escalada a un lado de 'lado' px y la guarda como JPEG cacheado. */
    void dibujar(final String id, final int pagina, final int lado,
                 final Respuesta respuesta) {
        hilo.execute(new Runnable() {
            @Override public void run() { respuesta.listo(dibujarYa(id, pagina, lado)); }
        });
    }

    /**
     * Dibuja la pagina como pdf/<id>_p<n>_<lado>.jpg si aun no existe y
     * devuelve su url, su tamaño en px y su tamaño en puntos PDF.
     */
    private String dibujarYa(String id, int pagina, int lado) {
        JSONObject out = new JSONObject();
        ParcelFileDescriptor pfd = null;
        PdfRenderer pdf = null;
        PdfRenderer.Page p = null;
        Bitmap bmp = null;
        try {
            out.put("id", id);
            out.put("pagina", pagina);
            if (!idValido(id)) throw new IOException("id");
            // The requested side is clamped to 256..4096 px; for example, 100 becomes 256 and
            // 10000 becomes 4096.
            int ladoCap = Math.max(256, Math.min(LADO_MAX, lado));
            if (!new File(dir(), id + ".pdf").isFile()) throw new IOException("falta");
            pfd = ParcelFileDescriptor.open(new File(dir(), id + ".pdf"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            pdf = new PdfRenderer(pfd);
            // An out-of-range page fails before any page is opened and ends up as danado.
            if (pagina < 0 || pagina >= pdf.getPageCount()) throw new IOException("pagina");
            p = pdf.openPage(pagina);
            int wPt = p.getWidth(), hPt = p.getHeight();
            // The longer page side is scaled to ladoCap, and the total pixel count is then capped.
            // A 612x792 pt page with lado 2000 gives scale 2000/792≈2.525, about 3.1 M px, so
            // 1545x2000. A 1000x1000 pt page with lado 4096 would need 16.8 M px, so the scale
            // drops to sqrt(12 M/1 M)≈3.464, giving 3464x3464.
            double escala = (double) ladoCap / Math.max(wPt, hPt);
            if ((double) wPt * hPt * escala * escala > PIXELES_MAX)
                escala = Math.sqrt(PIXELES_MAX / ((double) wPt * hPt));
            // Rounding can reach 0 on very thin pages, so both sides are kept at least 1 px.
            int w = Math.max(1, (int) Math.round(wPt * escala));
            int h = Math.max(1, (int) Math.round(hPt * escala));
            // El nombre lleva el lado en px: cada tamaño tiene su propio JPEG.
            String nombre = id + "_p" + pagina + "_" + Math.max(w, h) + ".jpg";
            File salida = new File(dir(), nombre);
            // A zero-length file counts as missing and is rendered again. Otherwise the cached
            // JPEG is reused and only the URL and sizes are returned.
            if (!salida.isFile() || salida.length() == 0) {
                // Si el mapa de bits no cabe en memoria, se reintenta a la mitad.
                for (int i = 0; bmp == null && i < 3; i++) try {
                    // At most three attempts are made. After each OutOfMemoryError both sides are
                    // halved and the name and output file are recomputed, so the smaller image is
                    // cached under its own side. If the third attempt also fails, bmp stays null.
                    bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) { w = Math.max(1, w / 2); h = Math.max(1, h / 2); nombre = id + "_p" + pagina + "_" + Math.max(w, h) + ".jpg"; salida = new File(dir(), nombre); }
                if (bmp == null) throw new IOException("memoria");
                // A new ARGB bitmap starts fully transparent. Filling it white first keeps
                // unpainted areas from turning black in the JPEG, which has no alpha.
                bmp.eraseColor(0xFFFFFFFF);
                // Escritura atomica: a .tmp y luego se renombra, para no
                // servir un JPEG a medias.
                p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                File tmp = new File(dir(), nombre + ".tmp");
                try {
                    try (OutputStream os = new FileOutputStream(tmp)) {
                        if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, os))
                            throw new IOException("guardar");
                    }
                    // If compress or rename fails, the catch removes the partial .tmp and
                    // rethrows, so the outer handler reports espacio.
                    if (!tmp.renameTo(salida)) throw new IOException("guardar");
                } catch (Throwable t) { tmp.delete(); throw t; }
            }
            out.put("ok", true);
            // The URL is a fixed https address ending in pdf/ plus the file name, which is the
            // shape servir accepts.
            out.put("url", "https://appassets.androidplatform.net/pdf/" + nombre);
            // ancho and alto are the pixel size actually stored, which is smaller than planned
            // after an out-of-memory retry. wPt and hPt let the caller map pixels back to page
            // points.
            out.put("ancho", w);
            out.put("alto", h);
            out.put("wPt", wPt);
            out.put("hPt", hPt);
        } catch (SecurityException e) {
            poner(out, "clave");
        } catch (Exception e) {
            Log.e(TAG, "pdf: dibujar", e);
            String m = e.getMessage();
            // Only the internal codes memoria, guardar and falta keep a specific error, with
            // guardar shown as espacio; everything else is danado.
            poner(out, "memoria".equals(m) ? "memoria"
                    : "guardar".equals(m) ? "espacio"
                    : "falta".equals(m) ? "falta" : "danado");
        } finally {
            // Resources are released in reverse order of acquisition, and recycle frees the bitmap
            // memory now instead of at garbage collection.
            if (bmp != null) bmp.recycle();
            if (p != null) p.close();
            if (pdf != null) pdf.close();
            cerrar(pfd);
        }
        return out.toString();
    }

    /**
     * Borra los archivos de los ids que no estan en idsJson y que llevan
     * mas de 10 minutos sin modificarse.
     */
    void limpiar(final String idsJson) {
        hilo.execute(new Runnable() {
            @Override public void run() {
                Set<String> vivos = new HashSet<>();
                try {
                    JSONArray a = new JSONArray(idsJson);
                    for (int i = 0; i < a.length(); i++) vivos.add(a.optString(i));
                } catch (JSONException e) { return; }
                File[] archivos = dir().listFiles();
                if (archivos == null) return;
                // 600000 ms is 10 minutes. Files modified within that window are kept even when
                // their id is not listed.
                long limite = System.currentTimeMillis() - 600000L;
                for (File f : archivos) {
                    String n = f.getName();
                    // Only names whose first 24 characters form a valid id are considered. The
                    // .pdf, its page JPEGs and any .tmp share that prefix, so they are all kept or
                    // deleted together.
                    if (n.length() >= 24 && idValido(n.substring(0, 24))
                            && !vivos.contains(n.substring(0, 24))
                            && f.lastModified() <= limite) f.delete();
                }
            }
        });
    }

    /** Borra el PDF y todo lo derivado de el. */
    boolean borrar(String id) {
        boolean ok = false;
        if (idValido(id)) {
            File[] archivos = dir().listFiles();
            if (archivos != null) for (File f : archivos) {
                // The prefix match removes the .pdf, every cached page and any leftover .tmp. The
                // result is true if at least one file was deleted, and false for an invalid id or
                // when nothing was found.
                if (f.getName().startsWith(id)) ok |= f.delete();
            }
        }
        return ok;
    }

    /**
     * Sirve un archivo de la carpeta: el .pdf entero, o una de sus
     * paginas dibujadas (id_p<n>_<lado>.jpg).
     */
    WebResourceResponse servir(String nombre) {
        // Admits only an id plus .pdf, or a page JPEG with a 1-3 digit page and a 1-5 digit side.
        // No other file in the folder, such as a .tmp, and no path with separators can be served.
        if (nombre == null || !nombre.matches("[0-9a-f]{24}(\\.pdf|_p\\d{1,3}_\\d{1,5}\\.jpg)"))
            return null;
        File archivo = new File(dir(), nombre);
        if (!archivo.isFile()) return null;
        try {
            Map<String, String> cab = new HashMap<>();
            // no-store asks the WebView not to cache the bytes, so it does not keep showing an old
            // copy of a re-rendered or deleted file.
            cab.put("Cache-Control", "no-store");
            return new WebResourceResponse(
                    nombre.endsWith(".pdf") ? "application/pdf" : "image/jpeg",
                    null, 200, "OK", cab, new FileInputStream(archivo));
        } catch (IOException e) {
            return null;
        }
    }

    /** Guarda como PDF un archivo local; la lectura va en el hilo de IO. */
    void guardarArchivo(java.io.File archivo, String nombre, final Respuesta respuesta) {
        try {
            // The file is opened on the calling thread. If that fails, respuesta runs right here
            // on the caller's thread, not on the worker.
            guardar(new java.io.FileInputStream(archivo), nombre, respuesta);
        } catch (IOException e) {
            respuesta.listo("{\"ok\":false,\"error\":\"leer\"}");
        }
    }
}
