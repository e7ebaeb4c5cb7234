/*
 * Gives the panel read-only access to phone storage through a list of storage roots that raices
 * builds. Every listing, search, hand-out and lookup runs its path through raizDe, which accepts a
 * canonical path only under one of those roots and outside Android/data and Android/obb. listar
 * returns one folder level as JSON. buscar walks a root breadth-first on its own thread and
 * replies only while it is still the newest request. entregar swaps chosen files for random
 * 24-hex-character tokens that deFicha later resolves. The token map and the current search number
 * are the state shared across threads.
 */
package co.dravora.app;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acceso de solo lectura a los archivos del teléfono para el panel: raíces de
 * almacenamiento, atajos, listado de carpetas, búsqueda y entrega de archivos
 * por ficha. Toda ruta se acota por prefijo de su ruta canónica a una de las
 * raíces, y quedan fuera Android/data y Android/obb.
 */
final class Archivos {

    /** Nombre de la carpeta propia. */
    static final String DIR = "archivo";

    private static final String TAG = "DravoRa";

    /** Elementos como máximo en el listado de una carpeta. */
    private static final int MAX_ITEMS = 5000;
    /** Coincidencias como máximo en una búsqueda. */
    private static final int MAX_HALLADOS = 300;
    /** Profundidad máxima de carpetas en una búsqueda. */
    private static final int MAX_PROF = 9;
    /** Tiempo máximo de una búsqueda. */
    private static final long MAX_BUSQUEDA_MS = 8000;

    /**
     * The application context is kept, so this object does not hold on to the activity that
     * created it.
     */
    private final Context ctx;
    /**
     * Fichas entregadas → ruta real. Se conservan las 64 usadas más
     * recientemente; el acceso va sincronizado sobre el propio mapa.
     */
    private final Map<String, File> entregados = new LinkedHashMap<String, File>(16, 0.75F, true) {
        // The third constructor argument makes the map access-ordered, so both put and get refresh
        // an entry. With this override it works as an LRU: the 65th token evicts the least
        // recently used one, and that token's URL stops resolving.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, File> eldest) {
            return size() > 64;
        }
    };

    Archivos(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * On API 30 and later, full access means the all-files grant; below that it means the runtime
     * read permission. listar uses the answer to tell a permission error from a plain read
     * failure.
     */
    boolean permisoTotal() {
        if (Build.VERSION.SDK_INT >= 30) return Api30.todos();
        return ctx.checkSelfPermission(
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private static final class Api30 {
        /**
         * Only reached after the SDK_INT >= 30 check in permisoTotal.
         */
        static boolean todos() { return android.os.Environment.isExternalStorageManager(); }
    }

    /** La memoria principal del teléfono. Sobre esta son los atajos. */
    static File interno() {
        return Environment.getExternalStorageDirectory();
    }

    static File publica(String tipo) {
        return Environment.getExternalStoragePublicDirectory(tipo);
    }

    /** Las raíces, en orden: primero el almacenamiento principal y luego las
     *  tarjetas, derivadas de las carpetas privadas que da getExternalFilesDirs()
     *  (lo que va antes de /Android/data/). */
    List<File> raices() {
        // The primary root goes first, so atajos can treat index 0 as internal storage and every
        // later index as a card.
        List<File> out = new ArrayList<>();
        File prim = canonica(interno());
        if (prim != null) out.add(prim);
        File[] camino;
        try {
            // A failure here is treated like an empty answer, and the list then holds only the
            // primary root.
            camino = ctx.getExternalFilesDirs(null);
        } catch (RuntimeException e) {
            camino = null;
        }
        if (camino != null) for (File d : camino) {
            if (d == null) continue;
            String s = d.getAbsolutePath();
            // For example, /storage/XXXX-XXXX/Android/data/pkg/files yields /storage/XXXX-XXXX. i
            // <= 0 skips paths without the marker and paths where it sits at the start, which
            // would leave an empty root.
            int i = s.indexOf("/Android/data/");
            if (i <= 0) continue;
            File r = canonica(new File(s.substring(0, i)));
            // Compared by canonical path, so the primary storage's own private folder does not add
            // that root a second time.
            if (r != null && !contiene(out, r)) out.add(r);
        }
        return out;
    }

    private static boolean contiene(List<File> lista, File f) {
        // Exact string match; callers pass canonical files, so equal roots compare equal.
        for (File x : lista) if (x.getPath().equals(f.getPath())) return true;
        return false;
    }

    private static File canonica(File f) {
        // Returns null both for null input and for a path that cannot be resolved; every caller
        // treats null as rejection.
        try { return f == null ? null : f.getCanonicalFile(); }
        catch (IOException e) { return null; }
    }

    /** La raíz bajo la que cae esta ruta, o null si se salió de todas o cae
     *  dentro de Android/data o Android/obb de esa raíz. */
    File raizDe(File f) { return raizDe(f, raices()); }

    private static File raizDe(File f, List<File> raices) {
        File c = canonica(f);
        if (c == null) return null;
        String path = c.getPath();
        for (File r : raices) {
            String rp = r.getPath();
            // Requiring the slash after the root path stops a root such as /a/b from matching a
            // sibling /a/bc. The first matching root in list order wins.
            if (!path.equals(rp) && !path.startsWith(rp + "/")) continue;
            // Lower-cased because shared storage ignores letter case, so /android/DATA names the
            // same folder.
            String rel = path.substring(rp.length()).toLowerCase(Locale.ROOT);
            // rel keeps its leading slash, so both /Android/data itself and anything below it are
            // refused.
            if (rel.startsWith("/android/data") || rel.startsWith("/android/obb")) return null;
            return r;
        }
        return null;
    }

    /** Atajos por nombre para el inicio del panel. Los que no existen solo se
     *  incluyen cuando se piden siempre, marcados con existe=false. */
    JSONArray atajos(String nombreLugar) throws JSONException {
        JSONArray a = new JSONArray();
        File emu = interno();
        agregar(a, "descargas", "Descargas", publica(Environment.DIRECTORY_DOWNLOADS), true);
        agregar(a, "documentos", "Documentos", publica(Environment.DIRECTORY_DOCUMENTS), true);
        // La carpeta de la app dentro de Documentos.
        agregar(a, "app", nombreLugar, new File(publica(Environment.DIRECTORY_DOCUMENTS), nombreLugar), true);
        // Subcarpeta de los proyectos dentro de la carpeta de la app.
        agregar(a, "proyectos", "Levantamientos", new File(new File(publica(Environment.DIRECTORY_DOCUMENTS), nombreLugar), "Proyectos"), false);
        // Primero la ruta bajo Android/media y luego la antigua en la raíz.
        agregar(a, "whatsapp", "WhatsApp", primera(
                new File(emu, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents"),
                new File(emu, "WhatsApp/Media/WhatsApp Documents")), false);
        agregar(a, "whatsapp-b", "WhatsApp Business", primera(
                new File(emu, "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Documents"),
                new File(emu, "WhatsApp Business/Media/WhatsApp Business Documents")), false);
        agregar(a, "telegram", "Telegram", primera(
                new File(emu, "Android/media/org.telegram.messenger/Telegram/Telegram Documents"),
                new File(emu, "Telegram/Telegram Documents")), false);
        // Hay tres nombres posibles; se ofrece el primero que exista.
        agregar(a, "bluetooth", "Bluetooth", primera(
                new File(emu, "Bluetooth"),
                new File(emu, "bluetooth"),
                new File(publica(Environment.DIRECTORY_DOWNLOADS), "Bluetooth")), false);
        agregar(a, "interno", "Almacenamiento interno", emu, true);

        // Las tarjetas SD: todas las raíces después de la principal, numeradas
        // solo si hay más de una.
        List<File> rs = raices();
        // Starts at 1 because index 0 is the primary storage. With [primary, cardA] the card is
        // labelled Tarjeta SD with id sd1. With [primary, cardA, cardB] they become Tarjeta SD 1
        // and Tarjeta SD 2.
        for (int i = 1; i < rs.size(); i++) {
            agregar(a, "sd" + i, rs.size() > 2 ? "Tarjeta SD " + i : "Tarjeta SD",
                    rs.get(i), true);
        }
        return a;
    }

    /** Primera ruta que exista como carpeta; si ninguna, la primera de la lista. */
    private static File primera(File... rutas) {
        // Falls back to the first candidate so a path is always returned. agregar then drops it
        // when siempre is false because it is not a directory. At least one candidate must be
        // passed.
        for (File r : rutas) if (r.isDirectory()) return r;
        return rutas[0];
    }

    private void agregar(JSONArray a, String id, String nombre, File dir,
                         boolean siempre) throws JSONException {
        // Each entry becomes {id, nombre, ruta, existe}. A null folder adds nothing, and a missing
        // one is kept only when siempre is true.
        if (dir == null) return;
        boolean existe = dir.isDirectory();
        if (!existe && !siempre) return;
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("nombre", nombre);
        // The absolute path, not the canonical one, is sent, so the panel sees the path as it was
        // built.
        o.put("ruta", dir.getAbsolutePath());
        o.put("existe", existe);
        a.put(o);
    }

    /** Un nivel de carpeta, sin recursión y con tope de MAX_ITEMS elementos. */
    JSONObject listar(String ruta) throws JSONException {
        // Every reply carries ok. The error is ruta (outside the roots), noexiste, leer
        // (unreadable with full access) or permiso (unreadable without it).
        JSONObject resp = new JSONObject();
        File d = new File(ruta == null ? "" : ruta);
        File raiz = raizDe(d);
        if (raiz == null) return error(resp, "ruta");
        File dir = canonica(d);

        // ruta echoes the path as given, while the checks run on the canonical path, so a linked
        // folder keeps its visible path.
        resp.put("ruta", d.getAbsolutePath());
        resp.put("raiz", raiz.getPath());
        if (dir == null || !dir.isDirectory()) return error(resp, "noexiste");

        File[] ms;
        try { ms = dir.listFiles(); }
        catch (SecurityException e) { ms = null; }
        // listFiles gives null when the folder cannot be read. permisoTotal decides which error
        // name is reported.
        if (ms == null) return error(resp, permisoTotal() ? "leer" : "permiso");

        JSONArray items = new JSONArray();
        int n = 0;
        for (File m : ms) {
            String nombre = m.getName();
            // Hidden names are skipped before counting, so they never use up the item cap.
            if (nombre.startsWith(".")) continue; // .nomedia y los suyos
            // n counts visible entries only. The 5001st sets cortado and stops the loop, so at
            // most 5000 items are returned. cortado is absent, not false, when nothing was cut.
            if (n++ >= MAX_ITEMS) { resp.put("cortado", true); break; }
            JSONObject it = new JSONObject();
            boolean dd = m.isDirectory();
            it.put("n", nombre);
            it.put("d", dd);
            // Size is sent for files only. f is the modification time in epoch milliseconds.
            if (!dd) it.put("t", m.length());
            it.put("f", m.lastModified());
            items.put(it);
        }
        resp.put("ok", true);
        resp.put("items", items);
        // The parent is taken from the path as given, so going up retraces the visible path rather
        // than the link target.
        File up = d.getParentFile();
        // No se sube más allá de la raíz.
        resp.put("padre", dir.getPath().equals(raiz.getPath()) || up == null
                || raizDe(up) == null ? JSONObject.NULL : up.getAbsolutePath());
        resp.put("permiso", permisoTotal());
        return resp;
    }

    private static JSONObject error(JSONObject o, String cual) throws JSONException {
        o.put("ok", false);
        o.put("error", cual);
        return o;
    }

    // ------------------------------------------------------------------ buscar

    interface Respuesta { void listo(String json); }

    /**
     * Number of the newest search request. It is volatile so running search threads see a newer
     * number and stop.
     */
    private volatile int busqueda;

    /** Recorrido en ancho dentro de una raíz, en un hilo aparte, con tope de
     *  profundidad, de coincidencias y de tiempo. Solo responde si sigue siendo
     *  la búsqueda más reciente.
     *  @param exts extensiones admitidas en minúscula CON su punto
     *               (".dwg") */
    void buscar(String ruta, String texto, Set<String> exts, int pedido, Respuesta resp) {
        // Set before the thread starts. A later call overwrites it, and every older thread notices
        // at its next loop check or before replying.
        busqueda = pedido; // una búsqueda nueva deja sin efecto las anteriores
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject out = new JSONObject();
                try {
                    out.put("pedido", pedido);
                    File inicio = new File(ruta == null ? "" : ruta);
                    // Roots are read once per search and reused for every folder check.
                    List<File> raices = raices();
                    if (raizDe(inicio, raices) == null) {
                        resp.listo(error(out, "ruta").toString());
                        return;
                    }
                    // A blank needle matches every name, which leaves only the extension filter.
                    String aguja = normal(texto).trim();
                    JSONArray hallados = new JSONArray();
                    ArrayDeque<File> cola = new ArrayDeque<>();
                    // prof moves in step with cola: each queued folder has its depth queued at the
                    // same moment, so the two polls always return a matching pair.
                    ArrayDeque<Integer> prof = new ArrayDeque<>();
                    cola.add(inicio);
                    prof.add(0);
                    // tope holds the start time, and the limit test compares the elapsed time
                    // against MAX_BUSQUEDA_MS. The limits are checked once per folder, so one
                    // large folder can run past them.
                    long tope = System.currentTimeMillis();
                    boolean cortado = false;
                    // Canonical paths already listed. Several routes to the same folder are listed
                    // once, which also ends loops made by links.
                    Set<String> visto = new HashSet<>();
                    while (!cola.isEmpty()) {
                        if (busqueda != pedido) return; // se pidió otra búsqueda
                        if (hallados.length() >= MAX_HALLADOS
                                || System.currentTimeMillis() - tope > MAX_BUSQUEDA_MS) {
                            cortado = true;
                            break;
                        }
                        File d = cola.poll();
                        int p = prof.poll();
                        File can = canonica(d);
                        // Checking the real path means a link inside a root that points outside
                        // it, or into Android/data, is not followed.
                        if (can == null || !visto.add(can.getPath())) continue;
                        // Se queda dentro de las raíces, por ruta real.
                        if (raizDe(can, raices) == null) continue;
                        File[] ms;
                        try { ms = can.listFiles(); }
                        catch (SecurityException e) { continue; }
                        if (ms == null) continue;
                        for (File m : ms) {
                            String nom = m.getName();
                            if (nom.startsWith(".")) continue;
                            if (m.isDirectory()) {
                                // The start folder is depth 0. Folders down to depth 9 are listed,
                                // but the subfolders of a depth-9 folder are not queued.
                                if (p < MAX_PROF) {
                                    cola.add(m);
                                    prof.add(p + 1);
                                }
                                continue;
                            }
                            // Both the needle and the name are passed through normal, so accents
                            // and case do not affect the match.
                            if (aguja.length() > 0 && !normal(nom).contains(aguja)) continue;
                            if (exts != null && !exts.isEmpty()) {
                                // The extension is the text from the last dot, lowercased:
                                // Plano.DWG gives .dwg and matches. When a filter is set, a name
                                // without a dot never matches.
                                int pt = nom.lastIndexOf('.');
                                if (pt < 0 || !exts.contains(nom.substring(pt)
                                        .toLowerCase(java.util.Locale.ROOT))) continue;
                            }
                            JSONObject it = new JSONObject();
                            it.put("n", nom);
                            it.put("ruta", m.getAbsolutePath());
                            it.put("t", m.length());
                            it.put("f", m.lastModified());
                            hallados.put(it);
                            // Stops this folder at the cap. The outer loop then sets cortado only
                            // if folders are still queued.
                            if (hallados.length() >= MAX_HALLADOS) break;
                        }
                    }
                    out.put("ok", true);
                    out.put("items", hallados);
                    out.put("cortado", cortado);
                } catch (Exception ex) {
                    Log.e(TAG, "archivos: buscar", ex);
                    // Any failure turns the reply into ok false with error leer.
                    try { error(out, "leer"); } catch (JSONException ignorar) {}
                }
                // Checked again so that a search overtaken while it was finishing drops its reply.
                if (busqueda == pedido) resp.listo(out.toString());
            }
        }, "archivos-buscar").start();
    }

    /** Sin tildes ni mayúsculas, para cazar «Topografìco.dwg» con «topografico». */
    static String normal(String s) {
        // NFD splits accented letters into a base letter plus a combining mark, \p{M} removes the
        // marks, and the ROOT lowercase ignores the device language. For example, Plano
        // Topográfico becomes plano topografico.
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
    }

    // ------------------------------------------------------------ entregar

    /** Registra los elegidos y devuelve una fila por cada uno, con su ficha:
     *  {nombre, ruta, tam, url} para los legibles dentro de una raíz y
     *  {nombre, ruta, error:"leer"} para el resto. */
    JSONArray entregar(JSONArray elegidos, String base) throws JSONException {
        JSONArray salida = new JSONArray();
        SecureRandom azar = new SecureRandom();
        for (int i = 0; elegidos != null && i < elegidos.length(); i++) {
            // A missing element becomes an empty path, which fails the checks below and is
            // reported with error leer.
            File f = new File(elegidos.optString(i, ""));
            JSONObject fila = new JSONObject();
            fila.put("nombre", f.getName());
            fila.put("ruta", f.getAbsolutePath());
            File c = canonica(f);
            // Uses the same acceptance rule as permitido: inside a root, a regular file, and
            // readable by its canonical path.
            if (raizDe(f) == null || c == null || !c.isFile() || !c.canRead()) { fila.put("error", "leer"); salida.put(fila); continue; }
            // Twelve random bytes written as two lowercase hex digits each make a 24-character
            // token, the exact shape deFicha accepts. The mask stops negative bytes from printing
            // as ffffffxx.
            byte[] b = new byte[12];
            azar.nextBytes(b);
            StringBuilder hex = new StringBuilder();
            for (byte x : b) hex.append(String.format(java.util.Locale.ROOT, "%02x", x & 0xff));
            // Locked because deFicha reads the map from other threads. The canonical file is
            // stored, so the token stays bound to the target that was checked.
            synchronized (entregados) {
                entregados.put(hex.toString(), c);
            }
            fila.put("tam", c.length());
            // base comes from the caller unchanged. The token forms the last path segment.
            fila.put("url", base + "/archivo/" + hex);
            salida.put(fila);
        }
        return salida;
    }

    /** La ruta real de una ficha entregada, o null. */
    File deFicha(String ficha) {
        // Anything not shaped like a token is rejected before the map is touched. A successful
        // lookup also moves the token to the most recent end of the 64-entry order.
        if (ficha == null || !ficha.matches("[0-9a-f]{24}")) return null;
        synchronized (entregados) {
            return entregados.get(ficha);
        }
    }

    /** La ruta canónica de un archivo legible dentro de una raíz, o null. */
    File permitido(String ruta) {
        // Same acceptance rule as entregar, without issuing a token.
        File f = new File(ruta == null ? "" : ruta);
        File c = canonica(f);
        if (raizDe(f) == null || c == null || !c.isFile() || !c.canRead()) return null;
        return c;
    }
}
