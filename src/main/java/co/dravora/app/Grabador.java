package co.dravora.app;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class Grabador {

    private final Object candado = new Object();

    // Estado sensible: sólo se muta DENTRO de candado.
    private FileOutputStream fos;
    private BufferedOutputStream out;
    private File archivo;
    private volatile boolean activo;
    private volatile String formato = "";
    private volatile String nombre = "";
    /**
     * Counters and timestamps in milliseconds; ultimoDato stays 0 until the first write.
     */
    private volatile long bytes, tramas, inicio, ultimoDato;
    /**
     * Touched only under candado, so it needs no volatile.
     */
    private long ultimoSync;
    private volatile String error = "";

    /**
     * Closes any current recording first, so calling it again switches files.
     */
    File iniciar(File carpeta, String folio, String formato) throws IOException {
        synchronized (candado) {
            cerrar();
            if (!carpeta.isDirectory() && !carpeta.mkdirs()) throw new IOException("carpeta");
            // Any unrecognized format falls back to "rtcm3".
            String f = "cnb".equals(formato) ? "cnb" : "todo".equals(formato) ? "todo" : "rtcm3";
            File destino = new File(carpeta, folio);
            // Truncates an existing file with the same name. If opening throws, the earlier
            // cerrar() has already left activo false, and the IOException reaches the caller.
            fos = new FileOutputStream(destino, false);
            out = new BufferedOutputStream(fos, 64 * 1024);
            archivo = destino;
            this.formato = f; // publicado DESPUÉS de archivo: activo=true implica archivo no-null
            this.nombre = folio;
            bytes = 0;
            tramas = 0;
            inicio = System.currentTimeMillis();
            ultimoDato = 0;
            ultimoSync = inicio;
            error = "";
            activo = true;
            return destino;
        }
    }

    boolean activo() {
        return activo;
    }

    String nombreActivo() {
        return activo ? nombre : "";
    }

    /** ¿Se graba el flujo crudo completo? Sólo en formato "todo". */
    boolean todo() {
        return activo && "todo".equals(formato);
    }

    void trama(char clase, int id, byte[] buf, int off, int len) {
        if (!activo) return;
        String f = formato;
        if ("todo".equals(f)) { /* lo recibe crudo() */ }
        else if ("rtcm3".equals(f) ? clase == 'R' : clase == 'B') escribir(buf, off, len, true);
    }

    void crudo(byte[] buf, int off, int len) {
        if (activo && "todo".equals(formato)) escribir(buf, off, len, false);
    }

    /**
     * activo is checked without the lock, so a stop can land in between; out is checked again here
     * and the write is dropped if it is null.
     */
    private void escribir(byte[] buf, int off, int len, boolean esTrama) {
        synchronized (candado) {
            if (out == null) return;
            try {
                out.write(buf, off, len);
                bytes += len;
                if (esTrama) tramas++;
                long ahora = System.currentTimeMillis();
                ultimoDato = ahora;
                // With a last sync at 10_000, a write at 12_500 only buffers, while one at 13_000
                // flushes and fsyncs.
                if (ahora - ultimoSync >= SYNC_MS) {
                    out.flush();
                    fos.getFD().sync();
                    ultimoSync = ahora;
                }
            } catch (IOException e) {
                // The message is kept for estado(), and the recording closes, so later feed calls
                // stop writing.
                error = e.getMessage() == null ? "escritura" : e.getMessage();
                cerrar();
            }
        }
    }

    /**
     * Returns null when nothing was recording.
     */
    File detener() {
        synchronized (candado) {
            File f = archivo;
            cerrar();
            return f;
        }
    }

    /**
     * Every caller holds candado. activo drops first so the unlocked checks stop feeding at once.
     * A failed flush or sync does not prevent close. nombre, formato and the counters are kept, so
     * estado() still shows the last recording's totals.
     */
    private void cerrar() {
        activo = false;
        if (out != null) {
            try {
                out.flush();
                fos.getFD().sync();
            } catch (IOException ignorado) {
            }
            try {
                out.close();
            } catch (IOException ignorado) {
            }
        }
        out = null;
        fos = null;
        archivo = null;
    }

    static final long SYNC_MS = 3_000;

    long bytes() { return bytes; }
    long tramas() { return tramas; }
    /**
     * Reports 0 when no recording is active.
     */
    long segundos() { return activo ? (System.currentTimeMillis() - inicio) / 1000L : 0; }

    /** Texto como literal JSON entre comillas: escapa comillas y barras, y cambia los controles por espacios. */
    static String json(String s) {
        // For example, the input a"b followed by a newline gives "a\"b " with the newline turned
        // into a space.
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ') b.append(' ');
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /**
     * ultimoDato is sent as milliseconds since the last write, or -1 before any write.
     */
    String estado() {
        return "{\"activo\":" + activo + ",\"nombre\":" + json(nombre) + ",\"formato\":" + json(formato)
                + ",\"bytes\":" + bytes + ",\"tramas\":" + tramas + ",\"segundos\":" + segundos()
                + ",\"ultimoDato\":" + (ultimoDato == 0 ? -1 : System.currentTimeMillis() - ultimoDato)
                + ",\"error\":" + json(error) + "}";
    }
}
