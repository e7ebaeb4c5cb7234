/*
 * Exposes files of cacheDir/enviar to other apps through content URIs whose authority is the
 * package name plus ".files". uriPara builds the URI, nombreSeguro normalizes names, and archivo
 * maps a URI back to a file only when it has exactly one path segment, that segment is already in
 * normalized form, and the file exists. query reports name and size, getType picks a MIME type
 * from the extension, and openFile serves read-only descriptors except for camera capture targets,
 * which may be created for writing. Insert, delete and update change nothing.
 */
package co.dravora.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Proveedor de archivos para enviarlos a otras apps. Solo atiende archivos
 * directos de {@code cacheDir/enviar}; los nombres se validan con
 * coincidencia exacta contra su versión limpia.
 */
public class ShareProvider extends ContentProvider {

    static String autoridad(Context ctx) {
        return ctx.getPackageName() + ".files";
    }

    static final String DIR = "enviar";

    /**
     * appendPath encodes the whole name as a single path segment.
     */
    static Uri uriPara(Context ctx, String nombre) {
        return new Uri.Builder().scheme("content").authority(autoridad(ctx))
                .appendPath(nombre).build();
    }

    /** Reemplaza barras, signos reservados y controles; sin puntos iniciales, 120 caracteres como máximo. */
    static String nombreSeguro(String nombre) {
        // Example: "../a/b:c.txt" becomes ".._a_b_c.txt", then loses its leading dots to give
        // "_a_b_c.txt".
        String limpio = (nombre == null ? "" : nombre)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // Keeps the last 120 characters, so the extension survives.
        if (limpio.length() > 120) limpio = limpio.substring(limpio.length() - 120);
        limpio = limpio.trim();
        while (limpio.startsWith(".")) limpio = limpio.substring(1);
        limpio = limpio.trim();
        // A name that cleans down to nothing falls back to a default file name.
        return limpio.length() == 0 ? "levantamiento.sigt" : limpio;
    }

    /** Resuelve un URI a su archivo en {@code enviar/}; FileNotFoundException si no es válido. */
    private File archivo(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        // Exactly one segment, so no subdirectory can be reached.
        if (seg == null || seg.size() != 1) throw new FileNotFoundException("ruta");
        String nombre = seg.get(0);
        // The name must be left unchanged by nombreSeguro: "_a.txt" passes, ".x" or "a:b" fail.
        if (!nombre.equals(nombreSeguro(nombre))) throw new FileNotFoundException("nombre");
        if (getContext() == null) throw new FileNotFoundException("contexto");
        File f = new File(new File(getContext().getCacheDir(), DIR), nombre);
        // Missing files and directories are both rejected.
        if (!f.isFile()) throw new FileNotFoundException(nombre);
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] proyeccion, String seleccion,
                        String[] argumentos, String orden) {
        File f;
        try {
            f = archivo(uri);
        } catch (FileNotFoundException e) {
            // An invalid URI yields a null cursor rather than an exception.
            return null;
        }
        if (proyeccion == null) proyeccion = new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        List<String> columnas = new ArrayList<>();
        List<Object> valores = new ArrayList<>();
        // Unknown columns are ignored; an empty projection yields a row with no columns.
        for (String c : proyeccion) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) {
                columnas.add(c);
                valores.add(f.getName());
            } else if (OpenableColumns.SIZE.equals(c)) {
                columnas.add(c);
                valores.add(f.length());
            }
        }
        MatrixCursor cur = new MatrixCursor(columnas.toArray(new String[0]), 1);
        cur.addRow(valores.toArray());
        return cur;
    }

    @Override
    public String getType(Uri uri) {
        String nombre = uri.getLastPathSegment();
        if (nombre == null) return null;
        // Matching is case-sensitive, so ".PDF" falls through to application/octet-stream.
        if (nombre.endsWith(".json")) return "application/json";
        if (nombre.endsWith(".txt")) return "text/plain";
        if (nombre.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (nombre.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /**
     * Acceso al archivo. Solo lectura; la excepción es el destino de captura
     * de la cámara, {@code camara_*.jpg}, que se abre en escritura para
     * crearlo.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo)
            throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        // Camera targets pass the same name normalization as archivo but need not exist yet.
        boolean camara = seg != null && seg.size() == 1
                && seg.get(0).startsWith("camara_") && seg.get(0).endsWith(".jpg")
                && seg.get(0).equals(nombreSeguro(seg.get(0)));
        // Creates or truncates the file and opens it read-write whenever the mode contains "w".
        if (modo != null && modo.contains("w") && camara) {
            if (getContext() == null) throw new FileNotFoundException("contexto");
            File f = new File(new File(getContext().getCacheDir(), DIR), seg.get(0));
            return ParcelFileDescriptor.open(f,
                    ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE
                            | ParcelFileDescriptor.MODE_READ_WRITE);
        }
        // Any other request must start with "r" and contain no "w"; refusals raise
        // SecurityException, while a bad or missing name raises FileNotFoundException from
        // archivo.
        if (modo == null || !modo.startsWith("r") || modo.contains("w"))
            throw new SecurityException("solo lectura");
        return ParcelFileDescriptor.open(archivo(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] argumentos) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String seleccion,
                      String[] argumentos) {
        return 0;
    }
}
