package co.dravora.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Copia local en archivos aparte: un JSON por proyecto y uno por entrada
 * de la papelera, la cola de operaciones pendientes sobre ellos y la
 * mezcla de un blob de cabeceras con esos archivos.
 */
final class Aparte {
    static final String P = "p", B = "b", M = "m",
        E1 = "e1", E2 = "e2", ESPERAR = "\u0000esperar";
    /**
     * Identificadores que sirven tal cual como nombre de archivo. Los
     * demás se guardan en hex con el prefijo "_".
     */
    static final Pattern ID_SEGURO = Pattern.compile("[A-Za-z0-9][A-Za-z0-9-]{0,99}");
    private Aparte() {}

    /**
     * Mete la operación en la cola. De las marcas de estado (e1, e2)
     * queda solo la última de cada tipo; una escritura reemplaza a la
     * escritura pendiente del mismo id en la misma colección si ninguna
     * otra operación tocó ese id entre las dos.
     */
    static void encolar(List<Object[]> ops, Object[] op) {
        String tipo = (String) op[0];
        if (E1.equals(tipo) || E2.equals(tipo)) {
            for (int i = ops.size() - 1; i >= 0; i--)
                if (tipo.equals(ops.get(i)[0])) ops.remove(i);
            ops.add(op);
            return;
        }
        if (P.equals(tipo)) {
            for (int i = ops.size() - 1; i >= 0; i--) {
                Object[] t = ops.get(i);
                String tt = (String) t[0];
                if (P.equals(tt) && t[1].equals(op[1]) && t[2].equals(op[2])) {
                    ops.set(i, op); // la escritura nueva reemplaza a la pendiente
                    return;
                }
                if (tocaId(t, (String) op[2]) && !P.equals(tt)) break;
            }
        }
        ops.add(op);
    }

    /** true si la operación toca ese identificador. */
    static boolean tocaId(Object[] op, String id) {
        String t = (String) op[0];
        if (P.equals(t) || B.equals(t)) return id.equals(op[2]);
        if (M.equals(t)) return id.equals(op[3]);
        return false;
    }

    /**
     * Lo pendiente para ese id: null si ninguna operación lo toca, el
     * contenido si la última que lo toca es una escritura en esa
     * colección, ESPERAR en otro caso.
     */
    static String pendiente(List<Object[]> ops, String colId, String id) {
        for (int i = ops.size() - 1; i >= 0; i--) {
            Object[] op = ops.get(i);
            if (!tocaId(op, id)) continue;
            return P.equals(op[0]) && colId.equals(op[1])
                ? (String) op[3] : ESPERAR;
        }
        return null;
    }

    /** El valor de la última marca de estado de la cola, o null si no hay. */
    static String estadoPendiente(List<Object[]> ops) {
        for (int i = ops.size() - 1; i >= 0; i--)
            if (E1.equals(ops.get(i)[0]) || E2.equals(ops.get(i)[0])) return (String) ops.get(i)[1];
        return null;
    }

    /** Nombre de archivo seguro para el id, o null si no se puede escribir. */
    static String nombreDeId(String id) {
        if (id == null || id.length() == 0) return null;
        if (ID_SEGURO.matcher(id).matches()) return id;
        byte[] b;
        try { b = id.getBytes("UTF-8"); } catch (UnsupportedEncodingException e) { return null; }
        if (b.length > 120) return null;
        StringBuilder sb = new StringBuilder("_");
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }

    /** El id del nombre; null si el nombre no guarda uno. */
    static String idDeNombre(String nombre) {
        String base = nombre != null && nombre.endsWith(".json") ? nombre.substring(0, nombre.length() - 5) : null;
        if (base == null) return null;
        if (!base.startsWith("_")) return ID_SEGURO.matcher(base).matches() ? base : null;
        String hex = base.substring(1);
        if (hex.length() == 0 || hex.length() % 2 != 0) return null;
        try {
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            return new String(b, "UTF-8");
        } catch (Exception e) { return null; }
    }

    /** La carpeta de una colección; null si no es una. */
    static File carpeta(File archivos, String colId) {
        if (!"proyectos".equals(colId) && !"papelera".equals(colId)) return null;
        return new File(archivos, colId);
    }

    static File archivo(File archivos, String colId, String id) {
        File c = carpeta(archivos, colId);
        String n = nombreDeId(id);
        return c == null || n == null ? null : new File(c, n + ".json");
    }

    /**
     * Guarda escribiendo a un temporal que luego se renombra sobre el
     * destino; false si no se pudo.
     */
    static boolean escribir(File archivos, String colId, String id, String contenido) throws IOException {
        File f = archivo(archivos, colId, id);
        if (f == null || contenido == null) return false;
        File dir = f.getParentFile();
        // Sin carpeta no se escribe.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return false;
        File tmp = new File(dir, f.getName() + ".tmp");
        FileOutputStream os = new FileOutputStream(tmp);
        try {
            os.write(contenido.getBytes("UTF-8"));
            // El contenido baja a disco antes del renombre.
            os.getFD().sync();
        } finally { os.close(); }
        if (tmp.renameTo(f)) return true;
        f.delete();
        return tmp.renameTo(f);
    }

    /**
     * Borra el archivo; false si no existe o no se pudo borrar.
     */
    static boolean borrar(File archivos, String colId, String id) {
        File f = archivo(archivos, colId, id);
        return f != null && f.isFile() && f.delete();
    }

    /** Mueve el archivo del id de una colección a otra; false si falla. */
    static boolean mover(File archivos, String desdeCol, String haciaCol, String id) {
        File src = archivo(archivos, desdeCol, id);
        File dst = archivo(archivos, haciaCol, id);
        if (src == null || dst == null || !src.isFile()) return false;
        File dir = dst.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return false;
        if (src.renameTo(dst)) return true;
        dst.delete();
        return src.renameTo(dst);
    }

    /** Lee el archivo como UTF-8; null si no existe o no se puede leer. */
    static String leer(File f) {
        if (f == null || !f.isFile()) return null;
        try {
            FileInputStream is = new FileInputStream(f);
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = is.read(b)) > 0) bos.write(b, 0, n);
                return new String(bos.toByteArray(), "UTF-8");
            } finally { is.close(); }
        } catch (IOException e) { return null; }
    }

    static String leer(File archivos, String colId, String id) {
        return leer(archivo(archivos, colId, id));
    }

    /** Los ids guardados en una colección. */
    static List<String> listar(File archivos, String colId) {
        List<String> ids = new ArrayList<>();
        File c = carpeta(archivos, colId);
        File[] fs = c == null ? null : c.listFiles();
        if (fs == null) return ids;
        for (File f : fs) {
            if (!f.isFile()) continue;
            String id = idDeNombre(f.getName());
            if (id != null) ids.add(id);
        }
        return ids;
    }

    /** Aplica una operación pendiente; true si se pudo aplicar. */
    static boolean aplicar(File archivos, Object[] op) throws IOException {
        String t = (String) op[0];
        if (P.equals(t)) return escribir(archivos, (String) op[1], (String) op[2], (String) op[3]);
        if (B.equals(t)) return borrar(archivos, (String) op[1], (String) op[2]);
        if (M.equals(t)) return mover(archivos, (String) op[1], (String) op[2], (String) op[3]);
        return false;
    }

    /** Destino de la mezcla: pedazos de texto y el contenido de cada archivo aparte. */
    interface Destino {
        void texto(String s) throws IOException;
        /** false si no hay contenido para ese id y no se escribió nada. */
        boolean levantamiento(String colId, String id, String abrir, String cerrar) throws IOException;
    }

    /** Lector de archivos aparte para la mezcla (null = no hay). */
    interface Lector {
        String leer(String colId, String id);
    }

    /**
     * Mezcla un blob de cabeceras con sus archivos aparte y lo entrega a
     * d: se quita "formato", "v" pasa a 1 y cada entrada de "proyectos" y
     * "papelera" se cambia por el contenido de su archivo. Devuelve 1 si
     * mezcló, 0 si el blob no es de cabeceras y -1 si es null o no se
     * pudo leer.
     */
    static int completo(String blob, Destino d) throws IOException {
        if (blob == null) return -1;
        Lexico lx = new Lexico(blob);
        List<int[]> raiz;
        List<List<Ref>> refs = new ArrayList<>();
        try {
            raiz = lx.objeto(lx.saltarBlancos(0));
            String f = null;
            for (int[] m : raiz)
                if ("formato".equals(lx.clave(m))) f = lx.cadena(m[2]);
            if (!"cabeceras".equals(f)) return 0;
            for (int[] m : raiz) {
                String k = lx.clave(m);
                if (!"proyectos".equals(k) && !"papelera".equals(k)) { refs.add(null); continue; }
                boolean pap = "papelera".equals(k);
                List<Ref> rs = new ArrayList<>();
                for (int[] e : lx.arreglo(m[2])) {
                    if (blob.charAt(e[0]) != '{') continue;
                    String id = null, p = null;
                    for (int[] x : lx.objeto(e[0])) {
                        String k2 = lx.clave(x);
                        if (!pap && "id".equals(k2)) id = lx.cadena(x[2]);
                        else if (pap && "t".equals(k2)) p = lx.cadena(x[2]);
                        else if (pap && "cab".equals(k2) && blob.charAt(x[2]) == '{') {
                            // en la papelera el id va dentro de la cabecera
                            for (int[] y : lx.objeto(x[2]))
                                if ("id".equals(lx.clave(y))) id = lx.cadena(y[2]);
                        }
                    }
                    if (id != null) rs.add(new Ref(k, id, p));
                }
                refs.add(rs);
            }
        } catch (RuntimeException ex) { return -1; }
        d.texto("{");
        boolean primero = true;
        for (int i = 0; i < raiz.size(); i++) {
            int[] m = raiz.get(i);
            String k = lx.clave(m);
            if ("formato".equals(k)) continue;
            d.texto((primero ? "" : ",") + blob.substring(m[0], m[1]) + ":");
            primero = false;
            List<Ref> rs = refs.get(i);
            if ("v".equals(k)) d.texto("1");
            else if (rs == null) d.texto(blob.substring(m[2], m[3]));
            else {
                d.texto("[");
                boolean pr = true;
                for (Ref r : rs) {
                    boolean pap = "papelera".equals(r.col);
                    // en la papelera el contenido va envuelto con su "t"
                    String pre = pr ? "" : ",", post = "";
                    if (pap) { pre += "{\"t\":" + (r.t == null ? "null" : comillas(r.t)) + ",\"p\":"; post = "}"; }
                    if (d.levantamiento(r.col, r.id, pre, post)) pr = false;
                }
                d.texto("]");
            }
        }
        d.texto("}");
        return 1;
    }

    /**
     * La mezcla en un string. El blob tal cual si no es de cabeceras;
     * null si falta o no se pudo leer.
     */
    static String estadoCompleto(String blob, final Lector apartes) {
        StringBuilder sb = new StringBuilder(blob == null ? 16 : blob.length() * 4 + 64);
        int resultado;
        try {
            resultado = completo(blob, new Destino() {
                public void texto(String s) { sb.append(s); }
                public boolean levantamiento(String col, String id, String a, String c) {
                    String l = apartes.leer(col, id);
                    if (l == null || l.length() == 0) return false;
                    sb.append(a).append(l).append(c);
                    return true;
                }
            });
        } catch (IOException imposible) { return null; }
        if (resultado > 0) return sb.toString();
        return resultado == 0 ? blob : null;
    }

    /**
     * Escribe la mezcla a out en pedazos, copiando cada archivo aparte
     * sin cargarlo en memoria. Devuelve lo mismo que completo.
     */
    static int escribirCompleto(String blob, final File archivos, final OutputStream out) throws IOException {
        final byte[] buf = new byte[65536];
        return completo(blob, new Destino() {
            public void texto(String s) throws IOException { out.write(s.getBytes("UTF-8")); }
            public boolean levantamiento(String col, String id, String a, String c) throws IOException {
                File f = archivo(archivos, col, id);
                if (f == null || !f.isFile() || f.length() == 0) return false;
                FileInputStream is = new FileInputStream(f);
                try {
                    out.write(a.getBytes("UTF-8"));
                    int n;
                    while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
                    out.write(c.getBytes("UTF-8"));
                } finally { is.close(); }
                return true;
            }
        });
    }

    static String comillas(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static final class Ref { final String col, id, t; Ref(String col, String id, String t) { this.col = col; this.id = id; this.t = t; } }

    /** Lector JSON mínimo: rangos, no subcadenas. */
    static final class Lexico {
        final String s;
        Lexico(String s) { this.s = s; }

        int saltarBlancos(int i) {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break;
                i++;
            }
            return i;
        }

        /** Fin (exclusivo) del valor que empieza en i. */
        int fin(int i) {
            char c = s.charAt(i);
            if (c == '"') {
                i++;
                for (;;) {
                    char d = s.charAt(i);
                    if (d == '\\') i += 2;
                    else if (d == '"') return i + 1;
                    else i++;
                }
            }
            if (c == '{' || c == '[') {
                int n = 0;
                for (;;) {
                    char d = s.charAt(i);
                    if (d == '"') { i = fin(i); continue; }
                    if (d == '{' || d == '[') n++;
                    else if (d == '}' || d == ']') { n--; if (n == 0) return i + 1; }
                    i++;
                }
            }
            int j = i;
            while (j < s.length()) {
                char d = s.charAt(j);
                if (d == ',' || d == '}' || d == ']' || d == ' ' || d == '\n' || d == '\r' || d == '\t') break;
                j++;
            }
            if (j == i) throw new IllegalStateException("valor vacío en " + i);
            return j;
        }

        /** Miembros de un objeto como rangos [inicio clave, fin clave, inicio valor, fin valor]. */
        List<int[]> objeto(int i) {
            if (s.charAt(i) != '{') throw new IllegalStateException("se esperaba { en " + i);
            List<int[]> ms = new ArrayList<>();
            i = saltarBlancos(i + 1);
            if (s.charAt(i) == '}') return ms;
            for (;;) {
                if (s.charAt(i) != '"') throw new IllegalStateException("se esperaba una clave en " + i);
                int k = fin(i);
                int c = saltarBlancos(k);
                if (s.charAt(c) != ':') throw new IllegalStateException("se esperaba : en " + c);
                int v = saltarBlancos(c + 1);
                int e = fin(v);
                ms.add(new int[]{i, k, v, e});
                i = saltarBlancos(e);
                char x = s.charAt(i);
                if (x == '}') return ms;
                if (x != ',') throw new IllegalStateException("se esperaba , o } en " + i);
                i = saltarBlancos(i + 1);
            }
        }

        /** Elementos de un arreglo como rangos [inicio, fin]. */
        List<int[]> arreglo(int i) {
            List<int[]> es = new ArrayList<>();
            if (s.charAt(i) != '[') return es;
            i = saltarBlancos(i + 1);
            if (s.charAt(i) == ']') return es;
            for (;;) {
                int e = fin(i);
                es.add(new int[]{i, e});
                i = saltarBlancos(e);
                char x = s.charAt(i);
                if (x == ']') return es;
                if (x != ',') throw new IllegalStateException("se esperaba , o ] en " + i);
                i = saltarBlancos(i + 1);
            }
        }

        String clave(int[] m) { return cadena(m[0]); }

        String cadena(int i) {
            if (s.charAt(i) != '"') return null;
            StringBuilder sb = new StringBuilder();
            i++;
            for (;;) {
                char c = s.charAt(i);
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    char d = s.charAt(i + 1);
                    switch (d) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                            i += 4; break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        default: sb.append(d);
                    }
                    i += 2;
                } else { sb.append(c); i++; }
            }
        }
    }
}
