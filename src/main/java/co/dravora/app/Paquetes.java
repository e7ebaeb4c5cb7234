/*
 * Builds and opens survey packages without blocking the caller. armar, guardar, abrirArchivo,
 * abrirUri and instalar queue their work on one background thread and answer through a Respuesta
 * with a JSON string; its "ok" field says whether the work succeeded, and a failure carries a
 * short code in "error". Export writes into the cache folder "enviar", and the "seguro" name it
 * returns is later resolved by armado and guardar. Import registers the opened ZIP under a random
 * ticket in abiertos; instalar reads by that ticket, and cerrar must be called afterwards to drop
 * it and delete cached copies. The ticket collections are locked because abrirUriSiEs and cerrar
 * run on the caller's thread.
 */
package co.dravora.app;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paquetes .sigpaquete: contenedor ZIP con un levantamiento. El trabajo lento
 * (leer los documentos, escribir el ZIP) nunca corre en el hilo principal de
 * la interfaz: un pool de un solo hilo atiende los pedidos en orden. La
 * interfaz manda el pedido y recibe la respuesta en JSON.
 *
 * Exportar arma el paquete en caché y queda esperando: después se envía o se
 * guarda a un destino. Importar recibe el archivo (archivo local o enlace de
 * contenido), lo valida en segundo plano y entrega una ficha con lo que
 * contiene; instalar escribe después lo que el usuario confirme.
 */
final class Paquetes {

    private static final String TAG = "SIGTopo";

    /** Carpeta de caché donde viven los paquetes abiertos desde fuera. */
    static final String DIR = "paquetes";

    /** Extensión del contenedor. */
    static final String EXT = ".sigpaquete";

    /** ¿Es un paquete .sigpaquete? Sin distinguir mayúsculas. */
    static boolean esPaquete(String nombre) {
        // Lower-cases with Locale.ROOT so the check does not depend on the device language; a null
        // name gives false instead of throwing.
        return nombre != null && nombre.toLowerCase(Locale.ROOT).endsWith(EXT);
    }

    /**
     * ¿El nombre pudo ser un paquete guardado como ZIP? Entran los .zip, los
     * .bin, los nombres sin extensión y los de extensión larga: el contenido
     * manda, no el nombre.
     */
    static boolean puedeSerZip(String nombre) {
        // A null name is treated as empty, which has no dot and therefore counts as a possible
        // ZIP.
        String n = nombre == null ? "" : nombre.toLowerCase(Locale.ROOT);
        if (n.endsWith(".zip") || n.endsWith(".bin")) return true;
        int p = n.lastIndexOf('.');
        // No dot means no extension; otherwise the part from the last dot on must be longer than
        // six characters, e.g. "foto.jpg" gives 8 - 4 = 4 and is rejected, while "x.sigpaquete"
        // gives 12 - 1 = 11 and is accepted.
        return p < 0 || n.length() - p > 6;
    }

    /** ¿El ZIP guarda un levantamiento? false si no se puede leer. */
    static boolean esLevantamiento(File zip) {
        // Any failure, whether the file is not a ZIP or cannot be opened, becomes false;
        // try-with-resources closes the ZipFile either way.
        try (ZipFile z = new ZipFile(zip)) {
            return Paquete.esDeLevantamientos(z);
        } catch (Exception e) {
            return false;
        }
    }

    /** Respuesta JSON → interfaz (siempre desde el hilo del pool). */
    interface Respuesta {
        void listo(String json);
    }

    private final Context ctx;
    private final Documentos docs;
    private final Pdfs pdfs;
    /**
     * A single thread runs every queued request one at a time in submission order, so exports,
     * saves, opens and installs never overlap each other.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    /** Fichas → archivo abierto. */
    private final Map<String, File> abiertos = new HashMap<>();
    /** Fichas cuyo archivo es una copia en caché (hay que borrarlo). */
    private final Set<String> copiados = new HashSet<>();

    /** Cancelación cooperativa del armado en curso. */
    private volatile boolean cancelar;

    Paquetes(Context c, Documentos d, Pdfs p) {
        // Only the application context is kept, and it is used solely to locate the cache
        // directory.
        ctx = c.getApplicationContext();
        docs = d;
        pdfs = p;
    }

    /** Pide cortar el armado en curso. */
    void cancelar() { cancelar = true; }

    /** Ficha al azar. */
    private static String ficha() {
        // Twelve random bytes become 24 lowercase hex characters, e.g. a byte of -1 is masked to
        // 255 and printed as "ff"; the result names both tickets and cached copies.
        byte[] b = new byte[12];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Maps an exception to the short code sent to the interface: messages already equal to a known
     * code pass through, out-of-space messages become "espacio", and everything else, including a
     * null message, becomes "leer".
     */
    private static String error(Exception e) {
        String m = e.getMessage() == null ? "" : e.getMessage();
        if (m.equals("formato") || m.equals("version") || m.equals("grande")
                || m.equals("cancelado")) return m;
        // For example, a message like "write failed: ENOSPC (No space left on device)" matches
        // both tests and yields "espacio".
        if (m.contains("ENOSPC") || m.toLowerCase(Locale.ROOT).contains("no space"))
            return "espacio";
        return "leer";
    }

    /**
     * Builds the failure reply {"ok":false,"error":code}; if building the JSON throws, a fixed
     * reply without the code is returned.
     */
    private static String fallo(String err) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", false);
            r.put("error", err);
            return r.toString();
        } catch (JSONException e) {
            return "{\"ok\":false}";
        }
    }

    // ================= Exportar =================

    /**
     * Arma el paquete en el hilo del pool y deja el resultado esperando en
     * caché. El avance avisa cada cierto intervalo y el armado consulta si hay
     * cancelación pendiente.
     */
    void armar(final String json, final Respuesta avance, final Respuesta fin) {
        // The flag is reset on the caller's thread before queueing, so a leftover cancel request
        // does not abort this new export before it starts.
        cancelar = false;
        hilo.execute(new Runnable() {
            @Override
            public void run() {
                // Un fallo a mitad de armado deja un .tmp: se borra siempre.
                File tmp = null;
                try {
                    // Malformed request JSON throws here and ends in the catch as error "leer",
                    // since its message matches none of the known codes.
                    JSONObject pedido = new JSONObject(json);
                    final boolean carpeta = "carpeta".equals(
                            pedido.optString("formato"));
                    // The suggested name falls back to "levantamiento.zip" for folder format or
                    // "levantamiento.sigpaquete" otherwise, and the matching extension is appended
                    // when missing, e.g. "obra" becomes "obra.zip" or "obra.sigpaquete".
                    String sugerido = pedido.optString("nombre", carpeta
                            ? "levantamiento.zip" : "levantamiento" + EXT);
                    if (carpeta) {
                        if (!sugerido.toLowerCase(Locale.ROOT).endsWith(".zip"))
                            sugerido = sugerido + ".zip";
                    } else if (!esPaquete(sugerido)) sugerido = sugerido + EXT;
                    // The name actually written to cache comes from ShareProvider.nombreSeguro and
                    // is returned as "seguro", while the suggested name goes back as "nombre".
                    String nombre = ShareProvider.nombreSeguro(sugerido);
                    File dir = new File(ctx.getCacheDir(), "enviar");
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cache");
                    // Cada fuente se abre al escribir, no se mantienen abiertas
                    // mientras se arma.
                    final List<Paquete.Archivo> archivos = new ArrayList<>();
                    JSONArray adj = pedido.optJSONArray("adjuntos");
                    for (int i = 0; adj != null && i < adj.length(); i++) {
                        JSONObject a = adj.getJSONObject(i);
                        final String carpetaA = a.optString("carpeta");
                        final String nom = a.optString("nombre");
                        // In package format the entry path is generated from the 1-based position
                        // and the name; in folder format the request supplies the path, and
                        // entries failing Paquete.nombreSeguro are silently skipped.
                        final String entrada = carpeta
                                ? a.optString("entrada") : Paquete.entradaAdjunto(i + 1, nom);
                        if (carpeta && !Paquete.nombreSeguro(entrada)) continue;
                        archivos.add(new Paquete.Archivo(entrada,
                                new Paquete.Fuente() {
                                    public InputStream abrir() {
                                        return docs.abrir(carpetaA, nom);
                                    }
                                },
                                // Copia propia del JSON de cada entrada.
                                new JSONObject(a.toString()), false));
                    }
                    JSONArray pd = pedido.optJSONArray("pdfs");
                    for (int i = 0; pd != null && i < pd.length(); i++) {
                        JSONObject p = pd.getJSONObject(i);
                        final String id = p.optString("id", "");
                        // Only ids of 8 to 64 lowercase hex characters are exported and others are
                        // skipped, so the id that becomes part of the file path holds no
                        // separators or dots.
                        if (!id.matches("[0-9a-f]{8,64}")) continue;
                        final String entrada = carpeta
                                ? p.optString("entrada") : Paquete.entradaPdf(id);
                        if (carpeta && !Paquete.nombreSeguro(entrada)) continue;
                        final File f = new File(pdfs.dir(), id + ".pdf");
                        archivos.add(new Paquete.Archivo(entrada,
                                new Paquete.Fuente() {
                                    public InputStream abrir() throws IOException {
                                        // Returns null instead of throwing when the PDF no longer
                                        // exists at write time.
                                        return f.isFile() ? new FileInputStream(f) : null;
                                    }
                                },
                                new JSONObject(p.toString()), true));
                    }
                    // Copias explícitas (carpetas): entrada y texto.
                    final List<String[]> copias = new ArrayList<>();
                    JSONArray cs = pedido.optJSONArray("copias");
                    for (int i = 0; cs != null && i < cs.length(); i++) {
                        JSONObject c = cs.getJSONObject(i);
                        // Missing keys become empty strings through optString; the pairs keep
                        // request order and go unchanged to escribirCarpetas.
                        copias.add(new String[]{c.optString("entrada"), c.optString("texto")});
                    }
                    // A missing manifest becomes an empty object, so Paquete.escribir always
                    // receives one; it is only used for package format.
                    JSONObject mf = pedido.optJSONObject("manifiesto");
                    if (mf == null) mf = new JSONObject();
                    final JSONObject armando = mf;
                    // The optional "copia" string defaults to empty and, like the manifest, only
                    // goes to Paquete.escribir.
                    final String copia = pedido.optString("copia", "");

                    // The temporary name starts with a dot, which armado rejects, so a
                    // half-written file is never handed out as a finished package.
                    tmp = new File(dir, "." + nombre + ".tmp");
                    final JSONObject resultado;
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        Paquete.Avance av = new Paquete.Avance() {
                            // Limita la frecuencia de avisos; el primero y el
                            // último siempre pasan.
                            long ultimo = 0;
                            // Read on the pool thread whenever Paquete asks; the volatile field
                            // makes a cancel set from the interface visible here.
                            public boolean cancelado() { return cancelar; }
                            public void va(int hecho, int total, String doc) {
                                long ahora = System.currentTimeMillis();
                                // Intermediate notices less than 250 ms after the last one sent
                                // are dropped; hecho 0 and hecho equal to total always pass, e.g.
                                // steps 0, 1 and 2 of 10 arriving at 0, 100 and 300 ms report only
                                // 0 and 2.
                                if (hecho > 0 && hecho < total
                                        && ahora - ultimo < 250) return;
                                ultimo = ahora;
                                try {
                                    JSONObject m = new JSONObject();
                                    m.put("hechos", hecho);
                                    m.put("total", total);
                                    m.put("nombre", doc);
                                    avance.listo(m.toString());
                                } catch (JSONException ignorar) { }
                            }
                        };
                        // Folder format uses escribirCarpetas with the entries and explicit
                        // copies, while package format uses escribir with the manifest and copia
                        // string; the returned object is extended below into the reply.
                        resultado = carpeta
                                ? Paquete.escribirCarpetas(out, archivos, copias, av)
                                : Paquete.escribir(out, armando, copia, archivos, av);
                        // Asegura los datos en disco antes de renombrar.
                        out.getFD().sync();
                    }
                    // An existing package of the same name is deleted first so the rename can take
                    // its place; a failed delete or rename throws, and the finally block then
                    // removes the temporary file.
                    File listo = new File(dir, nombre);
                    if (listo.exists() && !listo.delete()) throw new IOException("reemplazar");
                    if (!tmp.renameTo(listo)) throw new IOException("renombrar");
                    // Clearing tmp after the rename stops the finally block from deleting the
                    // finished package.
                    tmp = null;
                    // The reply adds the cache name, the suggested name and the size in bytes to
                    // whatever Paquete returned.
                    resultado.put("ok", true);
                    resultado.put("seguro", nombre);
                    resultado.put("nombre", sugerido);
                    resultado.put("tam", listo.length());
                    fin.listo(resultado.toString());
                } catch (Exception e) {
                    Log.e(TAG, "paquete armar", e);
                    // Any failure, including one whose message is "cancelado", becomes a failure
                    // reply through error.
                    fin.listo(fallo(error(e)));
                } finally {
                    if (tmp != null) tmp.delete();
                }
            }
        });
    }

    /** Archivo armado en caché; null si el nombre no es uno válido de caché. */
    File armado(String seguro) {
        // Rejecting slashes and a leading dot keeps the lookup inside "enviar" and hides the
        // dot-prefixed temporary files, e.g. "../x" and ".obra.zip.tmp" both give null.
        if (seguro == null || seguro.contains("/") || seguro.startsWith(".")) return null;
        File f = new File(new File(ctx.getCacheDir(), "enviar"), seguro);
        return f.isFile() ? f : null;
    }

    /** Copia el paquete armado a Documentos con el nombre dado. */
    void guardar(final String seguro, final String nombre, final Respuesta fin) {
        hilo.execute(new Runnable() {
            public void run() {
                // Runs on the pool thread, so a save queued after an export only looks for the
                // file once that export has finished.
                File f = armado(seguro);
                if (f == null) fin.listo(fallo("leer"));
                else fin.listo(docs.guardarDesde("Paquetes", nombre, f,
                        "application/octet-stream").toString());
            }
        });
    }

    // ================= Importar =================

    /** Archivo local: se abre tal cual, sin copiarlo. */
    void abrirArchivo(final File f, final Respuesta fin) {
        hilo.execute(new Runnable() {
            // The local file is registered without copying and is not marked as a copy, so cerrar
            // never deletes it.
            public void run() { fin.listo(abrirYa(f, f.getName(), false)); }
        });
    }

    /**
     * Enlace de contenido: se copia a caché y se abre desde esa copia. La
     * copia se borra cuando se cierra la ficha.
     */
    void abrirUri(final Uri uri, final ContentResolver cr,
                  final String nombreFuente, final Respuesta fin) {
        hilo.execute(new Runnable() {
            public void run() {
                File dir = new File(ctx.getCacheDir(), DIR);
                File tmp = null;
                try {
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cache");
                    // Each cached copy gets a fresh random name, so several opened links never
                    // collide.
                    tmp = new File(dir, ficha() + EXT);
                    try (InputStream in = cr.openInputStream(uri)) {
                        if (in == null) throw new IOException("abrir");
                        try (OutputStream out = new FileOutputStream(tmp)) {
                            // Copies in 64 KiB blocks until read reports end of stream.
                            byte[] b = new byte[65536];
                            int n;
                            while ((n = in.read(b)) > 0) out.write(b, 0, n);
                        }
                    }
                    // From here abrirYa owns the copy: it deletes it on failure or records it for
                    // deletion by cerrar.
                    fin.listo(abrirYa(tmp, nombreFuente, true));
                } catch (Exception e) {
                    Log.e(TAG, "paquete abrir", e);
                    // Removes the partial copy left by a failed read or write.
                    if (tmp != null) tmp.delete();
                    fin.listo(fallo(error(e)));
                }
            }
        });
    }

    /**
     * Abre un ZIP entrante y devuelve su ficha, o null si no es un
     * levantamiento o no se pudo leer.
     */
    String abrirUriSiEs(Uri uri, ContentResolver cr, String nombreFuente) {
        // Unlike the other openers, this runs synchronously on the caller's thread and returns the
        // reply, or null, instead of using a Respuesta.
        File dir = new File(ctx.getCacheDir(), DIR);
        File tmp = null;
        try {
            // Si el nombre no dice .zip, primero se mira la firma "PK\3\4".
            String n = nombreFuente == null ? "" : nombreFuente.toLowerCase(Locale.ROOT);
            // Names ending in .zip skip the signature check and go straight to the full copy,
            // which esLevantamiento still validates.
            if (!n.endsWith(".zip")) {
                try (InputStream sniff = cr.openInputStream(uri)) {
                    if (sniff == null) return null;
                    byte[] b = new byte[4];
                    int leidos;
                    try { leidos = sniff.read(b); } finally { sniff.close(); }
                    // A stream shorter than four bytes, or one not starting with the ZIP local
                    // header signature, is rejected without copying anything.
                    if (leidos < 4 || b[0] != 'P' || b[1] != 'K'
                            || b[2] != 3 || b[3] != 4) return null;
                }
            }
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // The copy gets a random name ending in .zip, unlike abrirUri, which uses the package
            // extension; both sit in the same cache folder that limpiar clears.
            tmp = new File(dir, ficha() + ".zip");
            try (InputStream in = cr.openInputStream(uri)) {
                if (in == null) return null;
                try (OutputStream out = new FileOutputStream(tmp)) {
                    byte[] b = new byte[65536];
                    int leidos;
                    while ((leidos = in.read(b)) > 0) out.write(b, 0, leidos);
                }
            }
            // A readable ZIP that is not a survey is deleted at once and reported as null, the
            // same answer as a read failure.
            if (!esLevantamiento(tmp)) { tmp.delete(); return null; }
            // abrirYa can still return a failure reply here, so a caller may receive non-null JSON
            // with "ok" false.
            return abrirYa(tmp, nombreFuente, true);
        } catch (Exception e) {
            Log.e(TAG, "paquete abrir zip", e);
            if (tmp != null) tmp.delete();
            return null;
        }
    }

    /**
     * Valida y devuelve la ficha de lo que contiene, sin escribir nada. Si el
     * archivo es una copia y no se puede leer, se borra.
     */
    private String abrirYa(File f, String nombreFuente, boolean copia) {
        // Paquete.leer both validates and builds the description; any exception from it, or from
        // opening the ZIP, skips registration entirely.
        try (ZipFile z = new ZipFile(f)) {
            JSONObject r = Paquete.leer(z);
            // A new ticket is issued on every open, so opening the same file twice gives two
            // independent entries.
            String ficha = ficha();
            // Locked because cerrar and abrirUriSiEs touch these collections outside the pool
            // thread.
            synchronized (abiertos) {
                abiertos.put(ficha, f);
                if (copia) copiados.add(ficha);
            }
            r.put("ok", true);
            r.put("ficha", ficha);
            r.put("nombre", nombreFuente);
            r.put("tam", f.length());
            return r.toString();
        } catch (Exception e) {
            // Only cached copies are deleted; a local file from abrirArchivo is left in place.
            if (copia) f.delete();
            // Versión futura y otros límites se muestran con su nombre; lo
            // demás es un paquete dañado.
            String err = e instanceof ZipException ? "formato"
                    : (e.getMessage() != null && (e.getMessage().equals("version")
                    || e.getMessage().equals("grande")
                    || e.getMessage().equals("formato")))
                    ? e.getMessage() : "leer";
            // For example, a truncated file that throws ZipException gives "formato", while an
            // IOException with any other message gives "leer".
            return fallo(err);
        }
    }

    /**
     * Escribe lo que la ficha contiene. Los adjuntos van a su carpeta, con el
     * proyecto reencaminado según el mapeo; los PDF que ya existen no se
     * vuelven a escribir.
     */
    void instalar(final String clave, final String mapa,
                  final Respuesta avance, final Respuesta fin) {
        hilo.execute(new Runnable() {
            public void run() {
                File f;
                // The ticket is looked up under the lock; an unknown ticket, or one whose file
                // limpiar has since removed, answers "leer".
                synchronized (abiertos) { f = abiertos.get(clave); }
                if (f == null || !f.isFile()) { fin.listo(fallo("leer")); return; }
                try (ZipFile z = new ZipFile(f)) {
                    JSONObject mf = Paquete.manifiestoDe(z);
                    JSONObject mapeo = null;
                    // A mapping of two characters or fewer, such as "{}", or one that fails to
                    // parse, leaves mapeo null, so no folder is rerouted.
                    try { mapeo = mapa != null && mapa.length() > 2 ? new JSONObject(mapa) : null; }
                    catch (JSONException ignorar) { }

                    List<JSONObject> adjuntos = Paquete.adjuntos(z, mf);
                    List<JSONObject> pdfs = Paquete.pdfs(z, mf);
                    // Successes are counted separately for attachments and PDFs, and fallas
                    // collects the names of items that were rejected or failed to save.
                    int hechos = 0, total = adjuntos.size() + pdfs.size();
                    int okAdj = 0, okPdf= 0;
                    JSONArray fallas = new JSONArray();
                    long ultimo = 0;

                    for (JSONObject m : adjuntos) {
                        // hechos is read before the increment, so each notice reports the items
                        // finished before this one, e.g. the first says 0 of total.
                        ultimo = avisar(avance, hechos++, total, m.optString("nombre"), ultimo);
                        // El mapeo reencamina la carpeta del proyecto de origen
                        // al proyecto local elegido.
                        InputStream in = z.getInputStream(z.getEntry(m.optString("entrada")));
                        JSONObject r;
                        try {
                            // The folder passes through conCambio, so only a chosen local project
                            // changes it; the stream is closed in finally even when saving throws.
                            r = docs.guardarDeFlujo(conCambio(m.optString("carpeta"), mapeo),
                                    m.optString("nombre"), in, Paquete.mime(m.optString("nombre")));
                        } finally { in.close(); }
                        // A save that returns ok false does not stop the install and only records
                        // its name; an exception instead aborts the whole install, leaving items
                        // already saved in place.
                        if (r.optBoolean("ok")) okAdj++;
                        else fallas.put(m.optString("nombre"));
                    }
                    // Los PDF se guardan solo si el archivo con ese id no existe ya.
                    for (JSONObject m : pdfs) {
                        ultimo = avisar(avance, hechos++, total, m.optString("nombre"), ultimo);
                        // The id is lower-cased before the same 8-to-64 hex check used on export,
                        // so upper-case hex ids are accepted here.
                        String id = m.optString("id").toLowerCase(Locale.ROOT);
                        if (!id.matches("[0-9a-f]{8,64}")) {
                            fallas.put(m.optString("nombre"));
                            continue;
                        }
                        File dest = new File(Paquetes.this.pdfs.dir(), id + ".pdf");
                        // An existing non-empty PDF counts as installed without reading the entry,
                        // so repeating an install rewrites no PDFs.
                        if (dest.isFile() && dest.length() > 0) { okPdf++; continue; }
                        // Writing to a .tmp beside the target and renaming afterwards keeps a
                        // partial write from looking like a finished PDF that the previous check
                        // would then skip.
                        File tmp = new File(Paquetes.this.pdfs.dir(), id + ".pdf.tmp");
                        InputStream in = z.getInputStream(z.getEntry(m.optString("entrada")));
                        try (OutputStream out = new FileOutputStream(tmp)) {
                            byte[] b = new byte[65536]; int l;
                            while ((l = in.read(b)) > 0) out.write(b, 0, l);
                        } finally { in.close(); }
                        // A failed rename removes the temporary file and lists the PDF under
                        // fallas instead of aborting.
                        if (tmp.renameTo(dest)) okPdf++;
                        else { tmp.delete(); fallas.put(m.optString("nombre")); }
                    }
                    // Passing hecho equal to total with ultimo 0 guarantees that this final notice
                    // is always sent.
                    avisar(avance, total, total, "", 0);
                    JSONObject r = new JSONObject();
                    r.put("ok", true);
                    r.put("adjuntos", okAdj);
                    r.put("pdfs", okPdf);
                    r.put("fallas", fallas);
                    fin.listo(r.toString());
                } catch (Exception e) {
                    Log.e(TAG, "paquete instalar", e);
                    fin.listo(fallo(error(e)));
                }
            }
        });
    }

    /**
     * Destino de un adjunto con la carpeta local elegida. Solo se reencamina lo
     * que está bajo Proyectos/<digitado>; un valor elegido vacío, con / o con
     * .. se ignora, así el mapeo no puede escribir afuera de Proyectos.
     */
    static String conCambio(String carpeta, JSONObject mapeo) {
        // Example: "Proyectos/P1/fotos" with mapping {"P1":"Obra"} becomes "Proyectos/Obra/fotos",
        // and "Proyectos/P1" becomes "Proyectos/Obra"; a null mapping or folder is returned
        // unchanged.
        if (mapeo == null || carpeta == null) return carpeta;
        String pre = "Proyectos/";
        // The prefix test is case-sensitive, and folders outside Proyectos/ are never rerouted.
        if (!carpeta.startsWith(pre)) return carpeta;
        String resto = carpeta.substring(pre.length());
        int slash = resto.indexOf('/');
        // digitado is the first path segment after Proyectos/, or the whole rest when no further
        // slash follows.
        String digitado = slash < 0 ? resto : resto.substring(0, slash);
        String elegido = mapeo.optString(digitado, "");
        // An unmapped project yields "" through optString and keeps its original folder.
        if (elegido.length() == 0 || elegido.contains("/") || elegido.contains("..")) return carpeta;
        // Whatever followed the project segment, including its leading slash, is kept unchanged.
        return pre + elegido + (slash < 0 ? "" : resto.substring(slash));
    }

    /**
     * Same throttle as the export notices, but without state: the caller passes the time of the
     * last sent notice and must keep the returned value for its next call.
     */
    private static long avisar(Respuesta avance, int hecho, int total, String doc, long ultimo) {
        long ahora = System.currentTimeMillis();
        // Sends when hecho is 0 or below, when hecho has reached total, or when 250 ms have
        // passed; otherwise ultimo is returned untouched.
        if (hecho <= 0 || hecho >= total || ahora - ultimo >= 250) {
            try {
                JSONObject m = new JSONObject();
                m.put("hechos", hecho);
                m.put("total", total);
                m.put("nombre", doc);
                avance.listo(m.toString());
            } catch (JSONException ignorar) { }
            ultimo = ahora;
        }
        return ultimo;
    }

    /** La interfaz liberó el paquete (canceló o ya terminó). */
    void cerrar(String clave) {
        // Removes the ticket from both collections in one locked step, so a concurrent open never
        // sees a half-removed entry.
        File f;
        boolean clone;
        synchronized (abiertos) {
            f = abiertos.remove(clave);
            clone = copiados.remove(clave);
        }
        // Only cached copies are deleted; an unknown ticket or a local file leaves the disk
        // untouched, and calling this twice does nothing more.
        if (f != null && clone) f.delete();
    }

    /** Borra las copias que quedaron en la caché de paquetes. */
    void limpiar() {
        // Deletes every file in the "paquetes" cache folder, including copies whose tickets are
        // still registered; the "enviar" folder of exports is not touched.
        File dir = new File(ctx.getCacheDir(), DIR);
        File[] hijos = dir.listFiles();
        // A missing folder makes listFiles return null, which ends the cleanup at once.
        if (hijos == null) return;
        for (File f : hijos) f.delete();
    }
}
