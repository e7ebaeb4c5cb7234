/*
 * Connects to an NTRIP caster over a plain TCP socket, sends an HTTP-style GET for one mountpoint
 * and passes the raw correction stream to an Oyente, reconnecting with backoff until stopped.
 * iniciar starts a thread named "ntrip" that runs bucle, which repeats sesion; detener clears
 * activo, closes the shared socket to unblock any read and interrupts the backoff sleep. sesion
 * builds the request with pedido, checks the reply through leerRespuesta and then reads,
 * unwrapping chunked bodies with Desfragmentar, while resending the latest GGA on a timer.
 * tablaDeFuentes reuses the same request and reply parsing to download the caster's table, which
 * leerTabla turns into Fuente records.
 */
package co.dravora.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cliente NTRIP (Networked Transport of RTCM via Internet Protocol).
 */
final class Ntrip {

    static final Charset ASCII = Charset.forName("US-ASCII");

    static final String AGENTE = "NTRIP DravoRa/0.6";

    /** Recibe los datos del caster tal como llegaron y los cambios de estado. */
    interface Oyente {
        /**
         * Called on the session thread with the shared 4096-byte read buffer, which the next read
         * overwrites, so only the first longitud bytes are valid and must be used or copied before
         * returning.
         */
        void alDatos(byte[] bloque, int longitud);
        /**
         * Receives states such as "conectando", "conectado", "esperando", "error" and "detenido",
         * with the reason code or status line as detalle.
         */
        void alEstado(String estado, String detalle);
    }

    /** Parametros de la conexion. */
    static final class Config {
        String host = "";
        int puerto = 2101;
        String montaje = "";
        String usuario = "";
        String clave = "";
        /** 1 => HTTP/1.0 simple;
         *  2 => HTTP/1.1 con cabeceras Ntrip-Version y Ntrip-GGA. */
        int version = 1;
        /** Enviar el GGA cada ggaMs ms. */
        boolean enviarGga = true;
        /**
         * Connect timeout; silencioMs also bounds the wait for the reply header.
         */
        int conectarMs = 10000;
        /** Sin datos por encima de esto => caida total, reconectar. */
        int silencioMs = 30000;
        /**
         * Only used while enviarGga is true and a GGA has been set through ponerGga.
         */
        int ggaMs = 10000;
    }

    private final Config cfg;
    private final Oyente oyente;

    private volatile boolean activo;
    /**
     * Published before connect so that detener on another thread can close a socket that is still
     * connecting or blocked in read.
     */
    private volatile Socket socket;
    private Thread hilo;

    /** Ultimo GGA recibido. */
    private volatile String gga;
    /** Bytes acumulados. */
    volatile long bytesRecibidos;
    /**
     * Read-only statistics for other threads; entregar and bucle update them on the session
     * thread.
     */
    volatile long ultimoDato;
    /**
     * Zero means no 200 reply yet in the current attempt; bucle uses this to tell a silence
     * timeout from a connect or header timeout.
     */
    volatile long conectadoDesde;
    volatile int reconexiones;

    Ntrip(Config cfg, Oyente oyente) {
        this.cfg = cfg;
        this.oyente = oyente;
    }

    void ponerGga(String oracion) {
        // Strings that do not start with '$' or have 20 characters or fewer are ignored and the
        // previous GGA is kept, so a null or partial sentence never replaces a good one.
        if (oracion != null && oracion.startsWith("$") && oracion.length() > 20)
            gga = oracion.trim();
    }

    boolean activo() {
        return activo;
    }

    synchronized void iniciar() {
        // A second call while running is ignored, so only one reader thread exists per instance.
        if (activo) return;
        activo = true;
        hilo = new Thread(new Runnable() {
            @Override
            public void run() { bucle(); }
        }, "ntrip");
        hilo.start();
    }

    synchronized void detener() {
        activo = false;
        // Closing the socket makes a blocked connect or read fail at once; the interrupt only
        // wakes the backoff sleep in bucle.
        cerrar();
        if (hilo != null) hilo.interrupt();
        hilo = null;
    }

    private void cerrar() {
        // Takes and clears the field first so that bucle and detener racing to close it leave the
        // field null either way.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignorado) { }
        }
    }

    private void bucle() {
        // Backoff doubles after each failed wait up to 30000 ms: 2000, 4000, 8000, 16000, 30000,
        // 30000; it drops back to 2000 only after a session that delivered data.
        int espera = 2000;
        while (activo) {
            String motivo = null;
            boolean hubo = false;
            long recibidos = bytesRecibidos;   // a session that then fails still counts what came
            try {
                oyente.alEstado("conectando",
                        cfg.host + ":" + cfg.puerto + "/" + cfg.montaje);
                hubo = sesion();
                // A session that ends without an exception while still active means the caster
                // closed the stream; a null reason means detener stopped it.
                motivo = activo ? "cerrado" : null;
            } catch (ErrorNtrip e) {
                motivo = e.codigo;
            } catch (UnknownHostException e) {
                motivo = "host";
            } catch (SocketTimeoutException e) {
                // Runs before the finally clears conectadoDesde, so a timeout after a 200 reply is
                // reported as "silencio" and one during connect or header reading as "tiempo".
                motivo = conectadoDesde > 0 ? "silencio" : "tiempo";
            } catch (IOException e) {
                motivo = "red";
            } catch (RuntimeException e) {
                motivo = "red";
            } finally {
                cerrar();
                conectadoDesde = 0;
            }
            if (!activo) break;
            reconexiones++;
            if (hubo || bytesRecibidos > recibidos) espera = 2000;
            // Bad credentials or a missing mountpoint will not fix themselves, so they are
            // reported as "error" and retried only every 60 s instead of on the short backoff.
            boolean mala = "401".equals(motivo) || "403".equals(motivo)
                    || "montaje".equals(motivo);
            oyente.alEstado(mala ? "error" : "esperando", motivo);
            long esperar = mala ? 60000 : espera;
            try {
                Thread.sleep(esperar);
            } catch (InterruptedException e) {
                // An interrupt comes from detener, so the loop ends without another attempt.
                break;
            }
            espera = Math.min(espera * 2, 30000);
        }
        oyente.alEstado("detenido", "");
    }

    /**
     * Una sesion: pedido HTTP, validar, y leer el stream hasta caerse.
     * En la version 1 el GGA se manda antes de empezar a leer.
     */
    private boolean sesion() throws IOException {
        Socket s = new Socket();
        socket = s;
        s.connect(new InetSocketAddress(cfg.host, cfg.puerto), cfg.conectarMs);
        // The longer timeout covers the wait for the reply header; it is lowered to 1 s once data
        // starts.
        s.setSoTimeout(cfg.silencioMs);
        s.setTcpNoDelay(true);

        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();

        // In version 2 the GGA goes into the Ntrip-GGA header; in version 1 pedido ignores it and
        // it is written after the reply instead.
        String pedido = pedido(cfg, "/" + cfg.montaje,
                cfg.enviarGga ? gga : null);
        out.write(pedido.getBytes(ASCII));
        out.flush();

        Respuesta r = leerRespuesta(in);
        // A source table returned in place of a stream is reported as a missing mountpoint, like a
        // 404.
        if (r.tabla) throw new ErrorNtrip("montaje");
        if (r.codigo == 401) throw new ErrorNtrip("401");
        if (r.codigo == 403) throw new ErrorNtrip("403");
        if (r.codigo == 404) throw new ErrorNtrip("montaje");
        if (r.codigo != 200) {
            // A reply that was not understood has codigo 0 and gives the reason "respuesta"
            // instead of "0".
            throw new ErrorNtrip(r.codigo > 0
                    ? String.valueOf(r.codigo) : "respuesta");
        }

        conectadoDesde = System.currentTimeMillis();
        oyente.alEstado("conectado", r.lineaEstado);

        long ultimoGga = 0;
        if (cfg.enviarGga && gga != null && cfg.version == 1) {
            out.write((gga + "\r\n").getBytes(ASCII));
            out.flush();
            // Left at 0 in version 2, so the loop sends the first raw GGA on its first pass
            // because ahora minus 0 already exceeds ggaMs.
            ultimoGga = System.currentTimeMillis();
        }

        byte[] buf = new byte[4096];
        // leerRespuesta reads the header one byte at a time, so any body bytes not yet consumed
        // are still in the socket stream.
        InputStream raw = r.chunked ? new Desfragmentar(in) : in;
        boolean llego = false;

        // bytes que ya llegaron junto con el encabezado
        if (r.resto != null && r.resto.length > 0) {
            if (r.chunked) {
                // los bytes sobrantes se leen antes que el socket
                raw = new Desfragmentar(
                        new Encadenado(r.resto, in));
            } else {
                entregar(r.resto, r.resto.length);
                llego = true;
            }
        }

        // A short timeout wakes the loop every second so the GGA timer runs even when the caster
        // is quiet; silence is then measured by hand against silencioMs.
        s.setSoTimeout(1000);
        long silencio = System.currentTimeMillis();
        while (activo) {
            int n;
            try {
                n = raw.read(buf);
            } catch (SocketTimeoutException e) {
                n = 0;
                // With silencioMs 30000 the read times out about thirty times in a row; the first
                // timeout after more than 30 s since the last data is rethrown and bucle reports
                // it as "silencio".
                if (System.currentTimeMillis() - silencio > cfg.silencioMs)
                    throw e;
            }
            long ahora = System.currentTimeMillis();
            // End of stream, or the terminating zero-size chunk, ends the session normally.
            if (n < 0) break;
            if (n > 0) {
                silencio = ahora;
                entregar(buf, n);
                llego = true;
            }
            // Checked on every pass, including timeouts, so with ggaMs 10000 the GGA goes out
            // about every 10 s, and a GGA that arrives later through ponerGga is sent on the next
            // pass.
            if (cfg.enviarGga && gga != null && ahora - ultimoGga >= cfg.ggaMs) {
                out.write((gga + "\r\n").getBytes(ASCII));
                out.flush();
                ultimoGga = ahora;
            }
        }
        // True if at least one byte reached the listener, which tells bucle to reset the backoff.
        return llego;
    }

    private void entregar(byte[] datos, int n) {
        bytesRecibidos += n;
        ultimoDato = System.currentTimeMillis();
        oyente.alDatos(datos, n);
    }

    // ---------------- tabla de fuentes ----------------

    /**
     * Trae la sourcetable del caster. Solo se leen los registros STR.
     */
    static List<Fuente> tablaDeFuentes(Config cfg) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(cfg.host, cfg.puerto),
                    cfg.conectarMs);
            // Fixed 15 s read timeout; a timeout after some data is taken as the end of the table.
            s.setSoTimeout(15000);
            OutputStream out = s.getOutputStream();
            out.write(pedido(cfg, "/", null).getBytes(ASCII));
            out.flush();

            InputStream in = s.getInputStream();
            Respuesta r = leerRespuesta(in);
            // Anything marked as a table is accepted whatever its status code; only 401 gets its
            // own reason, other failures carry their numeric code.
            if (r.codigo == 401) throw new ErrorNtrip("401");
            if (!r.tabla && r.codigo != 200)
                throw new ErrorNtrip(r.codigo > 0
                        ? String.valueOf(r.codigo) : "respuesta");

            InputStream raw = r.resto == null || r.resto.length == 0
                    ? in : new Encadenado(r.resto, in);
            if (r.chunked) raw = new Desfragmentar(raw);

            ByteArrayOutputStream texto = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Stops near 4 MiB; the check runs before each read, so the text can exceed that by up
            // to one 8192-byte buffer.
            while (texto.size() <= 4 * 1024 * 1024) {
                int n;
                try {
                    n = raw.read(buf);
                } catch (SocketTimeoutException e) {
                    // con algo ya leido, el tiempo agotado cierra la tabla
                    if (texto.size() > 0) break;
                    throw e;
                }
                if (n <= 0) break;
                texto.write(buf, 0, n);
                // Only the last 32 bytes are searched, which still spans the previous read, so the
                // end marker is found even when it arrives split across two reads.
                String v = new String(texto.toByteArray(),
                        Math.max(0, texto.size() - 32),
                        Math.min(32, texto.size()), ASCII);
                if (v.contains("ENDSOURCETABLE")) break;
            }
            // ISO-8859-1 maps every byte to one char, so any non-ASCII bytes in the table decode
            // without error.
            return leerTabla(new String(texto.toByteArray(),
                    Charset.forName("ISO-8859-1")));
        } finally {
            try { s.close(); } catch (IOException ignorado) { }
        }
    }


    static List<Fuente> leerTabla(String texto) {
        List<Fuente> fuentes = new ArrayList<Fuente>();
        for (String linea : texto.split("\r?\n")) {
            if (!linea.startsWith("STR;")) continue;
            // The -1 limit keeps trailing empty fields so field positions stay fixed; records with
            // fewer than 10 fields are skipped.
            String[] c = linea.split(";", -1);
            if (c.length < 10) continue;
            Fuente f = new Fuente();
            f.montaje = c[1];
            f.identificador = c[2];
            f.formato = c[3];
            f.detalles = c[4];
            f.navegacion = c.length > 6 ? c[6] : "";
            f.red = c.length > 7 ? c[7] : "";
            f.pais = c.length > 8 ? c[8] : "";
            f.lat = numero(c.length > 9 ? c[9] : "");
            f.lon = numero(c.length > 10 ? c[10] : "");
            // For "STR;MP;Id;RTCM 3;1004;2;GPS;Net;COL;4.6;-74.1;1;0;gen;none;B;N;9600", c[1] is
            // "MP", lat 4.6, lon -74.1, nmea true, solucion 0, autenticacion "B", pago false and
            // bitrate 9600; c[5] and c[14] are not kept.
            f.nmea = c.length > 11 && "1".equals(c[11].trim());
            f.solucion = c.length > 12 && "1".equals(c[12].trim()) ? 1 : 0;
            f.generador = c.length > 13 ? c[13] : "";
            f.autenticacion = c.length > 15 ? c[15] : "";
            f.pago = c.length > 16 && "Y".equalsIgnoreCase(c[16].trim());
            f.bitrate = c.length > 17 ? (int) numero0(c[17]) : 0;
            fuentes.add(f);
        }
        return fuentes;
    }

    static final class Fuente {
        String montaje = "", identificador = "", formato = "", detalles = "";
        String navegacion = "", red = "", pais = "";
        /**
         * NaN stays when the field is missing or not a number, so callers must test with
         * Double.isNaN.
         */
        double lat = Double.NaN, lon = Double.NaN;
        boolean nmea, pago;
        int solucion, bitrate;
        String generador = "", autenticacion = "";
    }

    // ---------------- pedido y respuesta ----------------

    static String pedido(Config cfg, String recurso, String gga) {
        StringBuilder b = new StringBuilder();
        if (cfg.version == 2) {
            b.append("GET ").append(recurso).append(" HTTP/1.1\r\n");
            b.append("Host: ").append(cfg.host);
            // The port is left out of Host only for 80, so for 2101 the line reads host:2101.
            b.append(cfg.puerto == 80 ? "" : ":" + cfg.puerto).append("\r\n");
            b.append("Ntrip-Version: Ntrip/2.0\r\n");
        } else {
            b.append("GET ").append(recurso).append(" HTTP/1.0\r\n");
        }
        b.append("User-Agent: ").append(AGENTE).append("\r\n");
        b.append("Accept: */*\r\n");
        if (cfg.usuario != null && cfg.usuario.length() > 0) {
            // Basic authorization of "user:password" in UTF-8; for user a and password b the
            // header value is Basic YTpi. Without a user no Authorization line is sent.
            String cred = cfg.usuario + ":"
                    + (cfg.clave == null ? "" : cfg.clave);
            byte[] c = cred.getBytes(Charset.forName("UTF-8"));
            b.append("Authorization: Basic ").append(base64(c)).append("\r\n");
        }
        if (cfg.version == 2 && gga != null) {
            b.append("Ntrip-GGA: ").append(gga).append("\r\n");
        }
        // Ends with the blank line that closes the request header.
        b.append("Connection: close\r\n");
        b.append("\r\n");
        return b.toString();
    }

    static final class Respuesta {
        String lineaEstado = "";
        /**
         * Second word of the first line: 200 for "ICY 200 OK" or "HTTP/1.1 200 OK"; 0 when it is
         * missing, not a number or the first line is unknown.
         */
        int codigo;
        boolean tabla;
        boolean chunked;
        /**
         * Body bytes already read with the header; leerRespuesta sets it only to an empty array
         * for ICY replies.
         */
        byte[] resto;
    }

    /** Lee la primera linea y, si es SOURCETABLE o HTTP, los encabezados. */
    static Respuesta leerRespuesta(InputStream in) throws IOException {
        Respuesta r = new Respuesta();
        String linea = linea(in);
        // A connection closed before any byte arrives is reported as "respuesta".
        if (linea == null) throw new ErrorNtrip("respuesta");
        r.lineaEstado = linea;
        String[] p = linea.trim().split("\\s+");
        if (p.length >= 2) {
            try {
                r.codigo = Integer.parseInt(p[1]);
            } catch (NumberFormatException e) {
                r.codigo = 0;
            }
        }
        if (linea.startsWith("SOURCETABLE")) {
            r.tabla = true;
            leerEncabezados(in, r);
        } else if (linea.startsWith("HTTP/")) {
            leerEncabezados(in, r);
        } else if (linea.startsWith("ICY")) {
            // An ICY reply has no header lines, so data follows the status line directly.
            r.resto = new byte[0];
        } else {
            r.codigo = 0;
        }
        return r;
    }

    private static void leerEncabezados(InputStream in, Respuesta r)
            throws IOException {
        // At most 100 header lines are read; stops at the blank line that ends the header or at
        // end of stream.
        for (int i = 0; i < 100; i++) {
            String linea = linea(in);
            if (linea == null || linea.length() == 0) return;
            String baja = linea.toLowerCase(Locale.ROOT);
            if (baja.startsWith("transfer-encoding:")
                    && baja.contains("chunked"))
                r.chunked = true;
            // Lets an HTTP/1.1 reply be recognised as a table by its content type and not only by
            // a SOURCETABLE first line.
            if (baja.startsWith("content-type:")
                    && baja.contains("sourcetable"))
                r.tabla = true;
        }
    }

    private static String linea(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        while (true) {
            // A line longer than 4096 chars is returned in pieces; the next call continues where
            // this one stopped.
            if (b.length() >= 4096) break;
            int c = in.read();
            // Null only at end of stream with nothing read; a final line without a newline is
            // still returned.
            if (c < 0) return b.length() > 0 ? b.toString() : null;
            if (c == '\n') break;
            // Bytes are taken as chars one to one and carriage returns are dropped, so both CRLF
            // and bare LF end a line.
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    // ---------------- utilidades ----------------

    static String base64(byte[] d) {
        StringBuilder b = new StringBuilder();
        // Each group of 3 bytes gives 4 chars; a short last group is padded with '=', so the
        // single byte "a" encodes as "YQ==".
        for (int i = 0; i < d.length; i += 3) {
            int n0 = d[i] & 0xff;
            int n1 = i + 1 < d.length ? d[i + 1] & 0xff : 0;
            int n2 = i + 2 < d.length ? d[i + 2] & 0xff : 0;
            b.append(B64[n0 >> 2]);
            b.append(B64[((n0 & 3) << 4) | (n1 >> 4)]);
            b.append(i + 1 < d.length ? B64[((n1 & 0xf) << 2) | (n2 >> 6)] : '=');
            b.append(i + 2 < d.length ? B64[n2 & 0x3f] : '=');
        }
        return b.toString();
    }

    private static final char[] B64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    static final class ErrorNtrip extends IOException {
        /**
         * Becomes the reason that bucle passes to alEstado and checks for "401", "403" and
         * "montaje".
         */
        final String codigo;
        ErrorNtrip(String codigo) {
            super(codigo);
            this.codigo = codigo;
        }
    }

    /** Decodifica Transfer-Encoding: chunked de HTTP. */
    static final class Desfragmentar extends InputStream {
        private final InputStream in;
        /**
         * Bytes left in the current chunk; zero means the next size line must be read first.
         */
        private int resta;
        private boolean fin;
        private final StringBuilder tam = new StringBuilder();

        Desfragmentar(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (fin) return -1;
            // Also consumes the CRLF after each chunk's data: the \r is skipped and the bare \n
            // gives an empty line, which is ignored.
            while (resta == 0) {
                int c = in.read();
                if (c < 0) {
                    fin = true;
                    return -1;
                }
                if (c == '\r') continue;
                if (c != '\n') {
                    // Caps the size line at 65 chars so a stream that is not chunked cannot grow
                    // this buffer without limit.
                    if (tam.length() > 64) throw new ErrorNtrip("respuesta");
                    tam.append((char) c);
                    continue;
                }
                String linea = tam.toString().trim();
                tam.setLength(0);
                if (linea.length() == 0) continue;
                int ext = linea.indexOf(';');
                try {
                    // Extensions after ';' are dropped and the size is hex, so "1a;x" gives 26
                    // bytes.
                    resta = Integer.parseInt(
                            (ext >= 0 ? linea.substring(0, ext) : linea).trim(),
                            16);
                } catch (NumberFormatException e) {
                    throw new ErrorNtrip("respuesta");
                }
                // The zero-size chunk ends the body; any trailer lines after it are never read.
                if (resta == 0) {
                    fin = true;
                    return -1;
                }
            }
            // Never reads past the current chunk, so the next size line stays in the stream.
            int n = in.read(b, off, Math.min(len, resta));
            if (n > 0) resta -= n;
            return n;
        }
    }

    /** Junta el sobrante del sobre con el socket. */
    static final class Encadenado extends InputStream {
        private final byte[] previo;
        private int posicion;
        private final InputStream in;

        Encadenado(byte[] previo, InputStream in) {
            this.previo = previo;
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            return posicion < previo.length ? previo[posicion++] & 0xff
                    : in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A single read never mixes stored and socket bytes, so the read that ends the stored
            // part may return fewer than len bytes.
            if (posicion < previo.length) {
                int n = Math.min(len, previo.length - posicion);
                System.arraycopy(previo, posicion, b, off, n);
                posicion += n;
                return n;
            }
            return in.read(b, off, len);
        }
    }

    private static double numero(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static double numero0(String v) {
        double d = numero(v);
        // Used for integer fields where a missing value should read as 0 instead of NaN.
        return Double.isNaN(d) ? 0 : d;
    }
}
