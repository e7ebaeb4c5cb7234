/*
 * Builds and reads the application's ZIP packages. escribir stores attachment and PDF entries
 * without compression, then adds the deflated backup text and a JSON manifest that records what
 * was stored and what could not be opened; escribirCarpetas writes a ZIP organised by folders
 * instead. On import, leer and manifiestoDe detect which of the two layouts a ZipFile holds, and
 * carpetas derives a manifest from the folder structure when the app manifest is absent. adjuntos
 * and pdfs filter manifest items before anything is extracted, and textoDe caps text entries in
 * size.
 */
package co.dravora.app;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Paquete ZIP de la aplicacion: copia.sigcopia, paquete.json, adjuntos y PDFs,
 *  o bien un ZIP organizado por carpetas de proyecto. Los nombres recibidos se
 *  sanean antes de formar una ruta y los adjuntos solo se aceptan bajo
 *  Proyectos/. */
final class Paquete {

    /** Tope de tamano de una entrada de texto (64 MiB); se rechaza lo mayor
     *  antes de reservar memoria. */
    static final long MAX_TEXTO = 64L * 1024 * 1024;

    static final String FORMATO = "DravoRa-paquete";
    static final String MANIFIESTO = "paquete.json";
    static final String COPIA = "copia.sigcopia";
    static final int VERSION = 1;

    /**
     * Between 8 and 64 lowercase hex characters; pdfs lowercases the id before matching.
     */
    private static final Pattern ID_PDF = Pattern.compile("[0-9a-f]{8,64}");

    // "<carpeta>/<nombre> - copia de seguridad[ (n)].sigcopia"; el prefijo de
    // carpeta es opcional.
    static final Pattern COPIA_LEV = Pattern.compile(
            "(?i)^(.*/)?([^/]+) - copia de seguridad( \\(\\d{1,4}\\))?\\.sigcopia$");

    /**
     * A source that returns null or throws is treated by both writers as missing.
     */
    interface Fuente { InputStream abrir() throws IOException; }

    /**
     * va gets the number of items done, the total and the item's name. cancelado is checked before
     * each item and after every buffer copied, and a true answer aborts writing with IOException
     * "cancelado".
     */
    interface Avance {
        void va(int hecho, int total, String nombre);
        boolean cancelado();
    }

    static final class Archivo {
        /**
         * entrada is the ZIP entry path. info is the caller's JSON object, which escribir extends
         * with entrada and tam. esPdf chooses whether the item is counted or listed as a PDF or as
         * an attachment.
         */
        final String entrada; final Fuente fuente; final JSONObject info; final boolean esPdf;
        Archivo(String entrada, Fuente fuente, JSONObject info, boolean esPdf) {
            this.entrada = entrada; this.fuente = fuente; this.info = info; this.esPdf = esPdf;
        }
    }

    private Paquete() { }

    static String entradaAdjunto(int idx, String nombre) {
        // Every reserved or control character becomes an underscore, and the index prefix keeps
        // entries apart when names repeat. Example: idx 3 and "a/b.jpg" give "adjuntos/3_a_b.jpg".
        String limpio = nombre == null ? "" : nombre.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return "adjuntos/" + idx + "_" + limpio;
    }

    static String entradaPdf(String id) { return "pdf/" + id + ".pdf"; }

    /**
     * Writes the files first, then the backup text and the manifest, and returns a summary with
     * the counts and the names that could not be opened. It finishes and flushes the ZIP but does
     * not close destino, so the caller still owns that stream.
     */
    static JSONObject escribir(OutputStream destino, JSONObject manifiesto, String historial,
            List<Archivo> archivos, Avance avance) throws IOException, JSONException {
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(destino, 64 * 1024));
        JSONArray adjuntos = new JSONArray(), pdfs = new JSONArray(), faltan = new JSONArray();
        byte[] buffer = new byte[64 * 1024];
        int idx = 0;
        for (Archivo a : archivos) {
            if (avance != null) {
                if (avance.cancelado()) throw new IOException("cancelado");
                avance.va(idx, archivos.size(), a.info.optString("nombre"));
            }
            // idx counts every item, missing ones included, so the progress always reaches the
            // total.
            idx++;
            InputStream in = null;
            // An item whose source throws or returns null gets no entry; it is listed in faltan by
            // name.
            try { in = a.fuente.abrir(); } catch (IOException ex) { in = null; }
            if (in == null) { faltan.put(a.info.optString("nombre")); continue; }
            long escritos = 0;
            try {
                // The level applies to the entries that follow; it is reset to the default before
                // the text entries below.
                zip.setLevel(Deflater.NO_COMPRESSION);
                zip.putNextEntry(new ZipEntry(a.entrada));
                int n;
                while ((n = in.read(buffer)) > 0) {
                    zip.write(buffer, 0, n);
                    escritos += n;
                    // A cancel in mid-copy throws out of escribir with the entry still open; the
                    // finally only closes the source.
                    if (avance != null && avance.cancelado()) throw new IOException("cancelado");
                }
                zip.closeEntry();
            } finally { in.close(); }
            // Changes the caller's info object, which then goes into the manifest as is.
            a.info.put("entrada", a.entrada);
            a.info.put("tam", escritos);
            (a.esPdf ? pdfs : adjuntos).put(a.info);
        }
        if (avance != null) avance.va(archivos.size(), archivos.size(), COPIA);
        zip.setLevel(Deflater.DEFAULT_COMPRESSION);
        texto(zip, COPIA, historial == null ? "" : historial);
        // Set after the caller's fields, so they replace any keys with the same names in the
        // manifest passed in.
        manifiesto.put("formato", FORMATO);
        manifiesto.put("v", VERSION);
        manifiesto.put("adjuntos", adjuntos);
        manifiesto.put("pdfs", pdfs);
        manifiesto.put("faltan", faltan);
        texto(zip, MANIFIESTO, manifiesto.toString());
        // finish writes the ZIP directory without closing the underlying stream.
        zip.finish();
        zip.flush();
        JSONObject resumen = new JSONObject();
        resumen.put("adjuntos", adjuntos.length());
        resumen.put("pdfs", pdfs.length());
        resumen.put("faltan", faltan);
        return resumen;
    }

    private static void texto(ZipOutputStream zip, String nombre, String valor) throws IOException {
        zip.putNextEntry(new ZipEntry(nombre));
        zip.write(valor.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Returns an object with manifiesto and copia. For the folder layout it also has copias, one
     * backup text per project in manifest order. A JSON error is reported as IOException
     * "formato".
     */
    static JSONObject leer(ZipFile zip) throws IOException {
        // Paquete de la app (manifiesto + una copia) o ZIP por carpetas, con una
        // copia por proyecto.
        ZipEntry entradaManifiesto = zip.getEntry(MANIFIESTO);
        ZipEntry entradaCopia = zip.getEntry(COPIA);
        try {
            // Both entries are required; a ZIP with only one of them is read as the folder layout.
            if (entradaManifiesto != null && entradaCopia != null) {
                JSONObject out = new JSONObject();
                out.put("manifiesto", manifiestoDe(zip));
                out.put("copia", textoDe(zip, entradaCopia));
                return out;
            }
            // Sin el paquete de la app: se organiza por carpetas.
            JSONObject carpetas = carpetas(zip);
            JSONArray copias = new JSONArray();
            JSONArray proys = carpetas.optJSONArray("proyectos");
            for (int i = 0; proys != null && i < proys.length(); i++) {
                copias.put(textoDe(zip, zip.getEntry(proys.getJSONObject(i).getString("copia"))));
            }
            JSONObject out = new JSONObject();
            out.put("manifiesto", carpetas);
            // carpetas throws when it finds no project, so here copia is always the first
            // project's text.
            out.put("copia", copias.optString(0, ""));
            out.put("copias", copias);
            return out;
        } catch (JSONException e) { throw new IOException("formato"); }
    }

    /** Lee y valida solo el manifiesto, sin leer las copias. Un ZIP sin el
     *  paquete de la app se organiza por su estructura de carpetas. */
    static JSONObject manifiestoDe(ZipFile zip) throws IOException {
        ZipEntry entradaManifiesto = zip.getEntry(MANIFIESTO);
        // Validation happens only for the app layout; any other ZIP is accepted or rejected by
        // carpetas.
        if (entradaManifiesto == null || zip.getEntry(COPIA) == null) return carpetas(zip);
        try {
            JSONObject manifiesto = new JSONObject(textoDe(zip, entradaManifiesto));
            if (!FORMATO.equals(manifiesto.optString("formato"))) throw new IOException("formato");
            // A newer v is refused, while a missing v reads as 0 and passes.
            if (manifiesto.optInt("v", 0) > VERSION) throw new IOException("version");
            return manifiesto;
        } catch (JSONException e) { throw new IOException("formato"); }
    }

    /** Si el ZIP se reconoce como paquete de levantamientos, en cualquiera de
     *  los dos formatos. */
    static boolean esDeLevantamientos(ZipFile zip) {
        // Any IOException counts as not recognised, including read errors and a size over the
        // limit.
        try { manifiestoDe(zip); return true; } catch (IOException e) { return false; }
    }

    /** Nombre seguro para una carpeta: sin caracteres reservados ni puntos
     *  iniciales, y como mucho 120 caracteres. */
    static String limpio(String valor) {
        // Example: "  ..Obra:1 " becomes "..Obra_1" after replacing and trimming, then "Obra_1"
        // once the leading dots are removed. Past 120 characters the result is cut and trimmed
        // again.
        String out = (valor == null ? "" : valor)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (out.startsWith(".")) out = out.substring(1);
        return out.length() > 120 ? out.substring(0, 120).trim() : out;
    }

    /** Manifiesto para un ZIP organizado por carpetas: cada carpeta con una
     *  "- copia de seguridad.sigcopia" es un proyecto, y el resto de archivos
     *  bajo esa carpeta son sus adjuntos. Las copias dentro de "Versiones" no
     *  crean proyectos. */
    static JSONObject carpetas(ZipFile zip) throws IOException {
        // 1) raices de proyecto
        Map<String, ZipEntry> copiaDe = new LinkedHashMap<String, ZipEntry>();
        // Keyed by the folder prefix (group 1), like copiaDe; the empty key is a copy at the root.
        Map<String, String> nombreCopia = new LinkedHashMap<String, String>();
        List<ZipEntry> todas = new ArrayList<ZipEntry>();
        Enumeration<? extends ZipEntry> e = zip.entries();
        while (e.hasMoreElements()) {
            ZipEntry entrada = e.nextElement();
            // Backslashes are treated as separators so ZIPs written with Windows paths match the
            // same patterns.
            String nombre = entrada.getName().replace('\\', '/');
            // Solo archivos con nombre seguro.
            if (entrada.isDirectory() || !nombreSeguro(nombre) || nombre.startsWith("__MACOSX/")) continue;
            todas.add(entrada);
            Matcher m = COPIA_LEV.matcher(nombre);
            if (m.matches()) {
                // Las copias dentro de una carpeta "Versiones" son historial, no
                // un proyecto aparte.
                String carpeta = m.group(1) == null ? "" : m.group(1);
                // The leading slash lets a top-level folder match too: "Versiones/" becomes
                // "/versiones/".
                if (("/" + carpeta.toLowerCase(Locale.ROOT)).contains("/versiones/")) continue;
                // Por cada base se queda la copia mas reciente.
                ZipEntry previa = copiaDe.get(carpeta);
                // The newest copy wins by entry time; on a tie the first one seen is kept.
                if (previa == null || entrada.getTime() > previa.getTime()) {
                    copiaDe.put(carpeta, entrada);
                    nombreCopia.put(carpeta, m.group(2));
                }
            }
        }
        if (copiaDe.isEmpty()) throw new IOException("formato");
        try {
        JSONArray proyectos = new JSONArray();
        JSONArray adjuntos = new JSONArray();
        List<String> bases = new ArrayList<String>(copiaDe.keySet());
        Map<String, String> carpetaDe = new LinkedHashMap<String, String>();
        for (String base : bases) {
            // The folder name is the last segment of the base, so "Obras/Lote 3/" gives "Lote 3".
            // A root-level copy has an empty base, so the name taken from its file name is used.
            String nombre = base.length() > 0 ? base.substring(0, base.length() - 1)
                    : nombreCopia.get(base);
            int slash = nombre.lastIndexOf('/');
            String carpeta = limpio(nombre.substring(slash + 1));
            if (carpeta.length() == 0) carpeta = "Levantamiento";
            carpetaDe.put(base, carpeta);
            JSONObject proy = new JSONObject();
            proy.put("carpeta", carpeta);
            proy.put("base", base);
            proy.put("copia", copiaDe.get(base).getName());
            proyectos.put(proy);
        }
        // bases mas profundas primero (proyectos anidados adentro de otro)
        List<String> masProfundas = new ArrayList<String>(bases);
        // Longest bases first, so a file in "A/B/x" goes to project "A/B/" rather than "A/". The
        // empty root base matches every name and is tried last, so with a root copy it takes all
        // the files left over.
        Collections.sort(masProfundas, new Comparator<String>() {
            public int compare(String a, String b) { return b.length() - a.length(); }
        });

        // 2) adjuntos: cualquier otro archivo bajo una base
        for (ZipEntry entrada : todas) {
            String nombre = entrada.getName().replace('\\', '/');
            // Backup files, including those skipped under Versiones, never become attachments.
            if (COPIA_LEV.matcher(nombre).matches()) continue;
            String base = null;
            for (String b : masProfundas) {
                if (nombre.startsWith(b)) { base = b; break; }
            }
            if (base == null) continue;
            String[] partes = nombre.substring(base.length()).split("/");
            // "Versiones/" es historial y no se importa como adjunto.
            if (partes.length == 0 || partes[0].equalsIgnoreCase("Versiones")) continue;
            String archivo = limpio(partes[partes.length - 1]);
            // Hidden files and names that clean to nothing are skipped.
            if (archivo.length() == 0 || partes[partes.length - 1].startsWith(".")) continue;
            // Subfolders keep their cleaned names, and empty segments are dropped. Example:
            // "Fotos/dia 1/a.jpg" under base "Lote 3/" gives carpeta "Proyectos/Lote 3/Fotos/dia
            // 1", nombre "a.jpg" and tipo foto.
            StringBuilder sub = new StringBuilder();
            for (int i = 0; i < partes.length - 1; i++) {
                String parte = limpio(partes[i]);
                if (parte.length() > 0) sub.append('/').append(parte);
            }
            JSONObject adjunto = new JSONObject();
            adjunto.put("carpeta", "Proyectos/" + carpetaDe.get(base) + sub);
            adjunto.put("nombre", archivo);
            adjunto.put("tipo", tipoDe(partes));
            adjunto.put("entrada", entrada.getName());
            // tamano declarado de la entrada (0 si no se conoce)
            adjunto.put("tam", Math.max(0, entrada.getSize()));
            adjuntos.put(adjunto);
        }
        JSONObject manifiesto = new JSONObject();
        manifiesto.put("formato", FORMATO);
        manifiesto.put("v", VERSION);
        // Marks a manifest built from the folder layout.
        manifiesto.put("carpetas", true);
        manifiesto.put("proyectos", proyectos);
        manifiesto.put("adjuntos", adjuntos);
        manifiesto.put("pdfs", new JSONArray());
        manifiesto.put("faltan", new JSONArray());
        return manifiesto;
        } catch (JSONException ex) { throw new IOException("formato"); }
    }

    /** Sin rutas absolutas, sin ':' (unidades) ni segmentos "..". */
    static boolean nombreSeguro(String nombre) {
        // Example: "a/../b" and "C:/x" are rejected, while "a/b" is accepted.
        if (nombre == null || nombre.length() == 0) return false;
        if (nombre.startsWith("/") || nombre.indexOf(':') >= 0) return false;
        for (String parte : nombre.split("/")) if (parte.equals("..")) return false;
        return true;
    }

    /** Tipo de un adjunto segun su ruta: miniatura si esta bajo una carpeta
     *  "Miniaturas"; si no, segun la primera carpeta. */
    static String tipoDe(String[] partes) {
        // A Miniaturas folder at any level wins. Otherwise the first folder decides:
        // "Fotos/Miniaturas/x.jpg" is miniatura, "Planos/p.pdf" is plano, "Planos/p.dwg" is
        // archivo, and a file with no folder is archivo.
        String archivo = partes[partes.length - 1].toLowerCase(Locale.ROOT);
        for (int i = 0; i < partes.length - 1; i++) {
            if (partes[i].equalsIgnoreCase("Miniaturas")) return "miniatura";
        }
        String seccion = partes.length > 1 ? partes[0].toLowerCase(Locale.ROOT) : "";
        if (seccion.equals("fotos")) return "foto";
        if (seccion.equals("videos")) return "video";
        if (seccion.equals("audios")) return "audio";
        if (seccion.equals("croquis")) return "croquis";
        if (seccion.equals("planos") && archivo.endsWith(".pdf")) return "plano";
        return "archivo";
    }

    /** Escribe un ZIP organizado por carpetas: los archivos con su ruta de
     *  entrada y los textos ({ruta, contenido}) al final. Se omiten rutas
     *  inseguras o repetidas (sin distinguir mayusculas). */
    static JSONObject escribirCarpetas(OutputStream destino, List<Archivo> archivos,
            List<String[]> textos, Avance avance) throws IOException, JSONException {
        // textos holds pairs of path and content; null or short pairs are skipped. Like escribir,
        // this leaves destino open and returns counts plus the names of sources that could not be
        // opened.
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(destino, 64 * 1024));
        JSONArray faltan = new JSONArray();
        int adjuntos = 0, pdfs = 0, idx = 0;
        byte[] buffer = new byte[64 * 1024];
        Set<String> usadas = new HashSet<String>();
        for (Archivo a : archivos) {
            if (avance != null) {
                if (avance.cancelado()) throw new IOException("cancelado");
                avance.va(idx, archivos.size(), a.info.optString("nombre"));
            }
            idx++;
            // An unsafe or repeated path is skipped without being listed in faltan. The path is
            // reserved before its source is opened, so a source that fails still blocks a later
            // item with the same path.
            if (!nombreSeguro(a.entrada) || !usadas.add(a.entrada.toLowerCase(Locale.ROOT))) continue;
            InputStream in = null;
            try { in = a.fuente.abrir(); } catch (IOException ex) { in = null; }
            if (in == null) { faltan.put(a.info.optString("nombre")); continue; }
            try {
                zip.setLevel(Deflater.NO_COMPRESSION);
                zip.putNextEntry(new ZipEntry(a.entrada));
                int n;
                while ((n = in.read(buffer)) > 0) {
                    zip.write(buffer, 0, n);
                    if (avance != null && avance.cancelado()) throw new IOException("cancelado");
                }
                zip.closeEntry();
            } finally { in.close(); }
            if (a.esPdf) pdfs++; else adjuntos++;
        }
        if (avance != null) avance.va(archivos.size(), archivos.size(), "copia de seguridad");
        zip.setLevel(Deflater.DEFAULT_COMPRESSION);
        // Texts go last and share usadas, so a text never replaces a file already written at the
        // same path.
        for (String[] t : textos) {
            if (t == null || t.length < 2 || !nombreSeguro(t[0])
                    || !usadas.add(t[0].toLowerCase(Locale.ROOT))) continue;
            texto(zip, t[0], t[1] == null ? "" : t[1]);
        }
        zip.finish();
        zip.flush();
        JSONObject resumen = new JSONObject();
        resumen.put("adjuntos", adjuntos);
        resumen.put("pdfs", pdfs);
        resumen.put("faltan", faltan);
        return resumen;
    }

    static String textoDe(ZipFile zip, ZipEntry entrada) throws IOException {
        // An unknown size (-1) passes this first check; the loop then enforces the 64 MiB cap on
        // the bytes actually read.
        if (entrada.getSize() > MAX_TEXTO) throw new IOException("grande");
        InputStream in = zip.getInputStream(entrada);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                total += n;
                if (total > MAX_TEXTO) throw new IOException("grande");
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally { in.close(); }
    }

    /**
     * Returns the manifest's own objects in order, dropping those that fail the checks instead of
     * failing the whole import.
     */
    static List<JSONObject> adjuntos(ZipFile zip, JSONObject manifiesto) {
        List<JSONObject> validos = new ArrayList<JSONObject>();
        JSONArray lista = manifiesto.optJSONArray("adjuntos");
        for (int i = 0; lista != null && i < lista.length(); i++) {
            JSONObject a = lista.optJSONObject(i);
            if (a == null) continue;
            // Solo adjuntos bajo Proyectos/, sin saltos "..", con nombre simple
            // y cuya entrada exista en el ZIP.
            String carpeta = a.optString("carpeta", "");
            String nombre = a.optString("nombre", "");
            String entrada = a.optString("entrada", "");
            // Example: carpeta "Proyectos/Lote 3/Fotos" with nombre "a.jpg" passes, while carpeta
            // "Proyectos/../x" or nombre ".oculto" is dropped.
            if (!carpeta.startsWith("Proyectos/") || carpeta.contains("..") || carpeta.contains("\\")
                    || nombre.length() == 0 || nombre.contains("/") || nombre.contains("\\")
                    || nombre.startsWith(".") || entrada.length() == 0 || zip.getEntry(entrada) == null) continue;
            validos.add(a);
        }
        return validos;
    }

    static List<JSONObject> pdfs(ZipFile zip, JSONObject manifiesto) {
        List<JSONObject> validos = new ArrayList<JSONObject>();
        JSONArray lista = manifiesto.optJSONArray("pdfs");
        for (int i = 0; lista != null && i < lista.length(); i++) {
            JSONObject p = lista.optJSONObject(i);
            if (p == null) continue;
            String id = p.optString("id", "").toLowerCase(Locale.ROOT);
            String entrada = p.optString("entrada", "");
            // Because the id is lowercased first, upper-case hex ids also pass; the named entry
            // must exist in the ZIP.
            if (!ID_PDF.matcher(id).matches() || entrada.length() == 0 || zip.getEntry(entrada) == null) continue;
            validos.add(p);
        }
        return validos;
    }

    static String mime(String nombre) {
        // Chooses by file extension, ignoring case; a null or unknown name gives
        // application/octet-stream.
        String n = nombre == null ? "" : nombre.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }
}
