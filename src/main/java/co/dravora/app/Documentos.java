/*
 * Keeps the user's documents (attachments and saved packages) as plain files in the phone's public
 * Documents folder, under the app's own folder: Documents/<lugar>/<carpeta>/<nombre>. That is the
 * folder Archivos.atajos shows as "app", and MainActivity hands both the same name. Writes go to a
 * hidden temporary file that then replaces the target, so a reader never sees half a file. The
 * guardar methods answer {ok} or {ok:false, error} with a short code; leer and abrir answer null
 * when the file is missing or unreadable.
 */
package co.dravora.app;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Documentos de la app en Documentos/<lugar>/: adjuntos de las fichas y paquetes guardados.
 * La carpeta puede llevar subcarpetas ("obra/Miniaturas"); el nombre se guarda tal cual y un
 * archivo que ya existe se reemplaza.
 */
final class Documentos {

    private final String lugar;

    Documentos(String lugar) {
        this.lugar = lugar;
    }

    /** La carpeta de la app dentro de Documentos. */
    private File raiz() {
        return new File(Archivos.publica(Environment.DIRECTORY_DOCUMENTS), lugar);
    }

    /** El archivo pedido, o null si la carpeta o el nombre saldrían de la carpeta de la app. */
    private File archivo(String carpeta, String nombre) {
        if (nombre == null || nombre.isEmpty() || nombre.contains("/") || nombre.equals("..")) return null;
        File dir = raiz();
        for (String parte : (carpeta == null ? "" : carpeta).split("/")) {
            if (parte.equals("..")) return null;
            if (!parte.isEmpty() && !parte.equals(".")) dir = new File(dir, parte);
        }
        return new File(dir, nombre);
    }

    JSONObject guardar(String carpeta, String nombre, byte[] datos, String mime) {
        return guardarDeFlujo(carpeta, nombre, new ByteArrayInputStream(datos), mime);
    }

    JSONObject guardarDesde(String carpeta, String nombre, File origen, String mime) {
        InputStream in;
        try {
            in = new FileInputStream(origen);
        } catch (IOException e) {
            return resultado("leer");
        }
        try {
            return guardarDeFlujo(carpeta, nombre, in, mime);
        } finally {
            try { in.close(); } catch (IOException ignorar) { }
        }
    }

    /** Copia el flujo al archivo; el flujo lo cierra quien lo abrió. */
    JSONObject guardarDeFlujo(String carpeta, String nombre, InputStream in, String mime) {
        File f = archivo(carpeta, nombre);
        if (f == null) return resultado("nombre");
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) return resultado("carpeta");
        File tmp = new File(dir, "." + nombre + ".tmp");
        try {
            try (OutputStream os = new FileOutputStream(tmp)) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) os.write(b, 0, n);
            }
            if (f.exists() && !f.delete() || !tmp.renameTo(f)) throw new IOException("renombrar");
            return resultado(null);
        } catch (IOException e) {
            tmp.delete();
            return resultado("escribir");
        }
    }

    /** Los bytes del archivo, o null. */
    byte[] leer(String carpeta, String nombre) {
        InputStream in = abrir(carpeta, nombre);
        if (in == null) return null;
        try (InputStream cerrar = in) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) bs.write(b, 0, n);
            return bs.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Un flujo de lectura del archivo, o null. */
    InputStream abrir(String carpeta, String nombre) {
        File f = archivo(carpeta, nombre);
        try {
            return f != null && f.isFile() ? new FileInputStream(f) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static JSONObject resultado(String error) {
        JSONObject r = new JSONObject();
        try {
            r.put("ok", error == null);
            if (error != null) r.put("error", error);
        } catch (JSONException ignorar) { }
        return r;
    }
}
