/*
 * Streams raw receiver data to an NTRIP caster from one background thread. Producers call
 * alimentar, which copies each chunk into a bounded queue. The thread runs bucle, which opens one
 * sesion at a time: it sends the greeting built by saludo, checks the first reply line with
 * revisarRespuesta, then drains the queue into the socket. iniciar and detener switch the shared
 * volatile activo flag that both loops poll, with whether their thread is still the current one,
 * and every state change goes through avisar so the listener and the monitor fields agree. A
 * failed session ends with a short code, which bucle turns into a pause before reconnecting.
 */
package co.dravora.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Servidor NTRIP (origen hacia un caster). Envia al caster las tramas del
 *  receptor tal cual llegan. El saludo depende de la version: NTRIP 1.0 usa
 *  "SOURCE clave /montaje" y NTRIP 2.0 un POST HTTP con clave Basic y
 *  Transfer-Encoding chunked.
 *
 *  Corre en un hilo propio que reconecta con espera creciente. */
final class NtripServidor {
    /** Agente con el que se identifica ante el caster. */
    static final String AGENTE = "NTRIP DravoRa/0.28";

    /**
     * Gets each state name with its short detail; avisar is its only caller and runs only on the
     * ntrip-servidor thread.
     */
    interface Oyente { void alEstado(String estado, String detalle); }

    /** Configuracion del servidor: caster, montaje, credenciales, version y tiempos. */
    static final class Config {
        String host = "", montaje = "", usuario = "", clave = "";
        /**
         * Times are in milliseconds. conectarMs bounds both the TCP connect and the wait for the
         * caster's first reply line. silencioMs is how long the receiver may stay quiet in a
         * connected session before it ends as sinreceptor. A version of 2 selects the POST
         * greeting and chunked framing; any other value uses the SOURCE greeting.
         */
        int puerto = 2101, version = 1, conectarMs = 10000, silencioMs = 120000;
    }

    /** Tope de tramas en cola; pasado esto lo mas viejo se descarta para no
     *  crecer sin limite si el caster no avanza. */
    static final int COLA = 600;

    private final Config cfg;
    private final Oyente oyente;
    private final ArrayBlockingQueue<byte[]> cola = new ArrayBlockingQueue<byte[]>(COLA);
    private volatile boolean activo;
    /**
     * The thread of the current run. A thread left over from before a detener and a new iniciar
     * sees it is no longer this one and ends without touching the new run's socket or state.
     */
    private volatile Thread hilo;
    /**
     * Volatile so that detener, on another thread, can close the socket and end a connect, read or
     * write that is blocking inside sesion.
     */
    private volatile Socket socket;

    // Estadisticas simples para el monitor.
    volatile long bytesEnviados, tramasEnviadas, descartadas, ultimaTrama, ultimoEnvio, conectadoDesde;
    volatile int reconexiones;
    volatile String estado = "apagado", detalle = "";

    NtripServidor(Config cfg, Oyente oyente) { this.cfg = cfg; this.oyente = oyente; }

    boolean activo() { return activo; }

    /**
     * Synchronized with detener so the flag and the thread field change together; a call while
     * already running does nothing.
     */
    synchronized void iniciar() {
        if (activo) return;
        activo = true;
        hilo = new Thread(new Runnable() { public void run() { bucle(); } }, "ntrip-servidor");
        hilo.start();
    }

    synchronized void detener() {
        // Cierra el socket, interrumpe el hilo y vacia la cola para que la
        // siguiente sesion empiece limpia.
        activo = false;
        // Closing first makes any blocking socket call in sesion throw, and the interrupt then
        // wakes a queue poll or the backoff sleep, so the thread exits quickly.
        cerrar();
        if (hilo != null) hilo.interrupt();
        hilo = null;
        cola.clear();
    }

    /** Copia la trama (el llamador puede reutilizar su buffer) y la encola sin
     *  esperar; si la cola esta llena descarta la mas vieja. */
    void alimentar(byte[] tramas, int off, int largo) {
        // Data is ignored while stopped, and so are lengths of zero or less.
        if (!activo || largo <= 0) return;
        byte[] copia = new byte[largo];
        System.arraycopy(tramas, off, copia, 0, largo);
        ultimaTrama = System.currentTimeMillis();
        // offer never blocks. When it fails, the oldest frame is removed and counted and the offer
        // is retried, because another producer may take the freed slot first. Example: with 600
        // frames queued, a new frame evicts the first and descartadas rises by 1.
        // The count is kept under a lock, as several producers may drop frames at once.
        while (!cola.offer(copia)) { if (cola.poll() != null) synchronized (cola) { descartadas++; } }
    }

    private void cerrar() {
        // Takes the current socket and clears the field before closing it; close errors are
        // ignored because the socket is discarded either way.
        Socket s = socket;
        socket = null;
        if (s != null) try { s.close(); } catch (IOException ignore) { }
    }

    private void avisar(String e, String d) {
        estado = e;
        detalle = d == null ? "" : d;
        oyente.alEstado(estado, detalle);
    }

    /** Whether the calling thread still belongs to a running server. */
    private boolean sigue() { return activo && hilo == Thread.currentThread(); }

    /** Whether no newer run has started since the calling thread's own. */
    private boolean propio() { Thread h = hilo; return h == null || h == Thread.currentThread(); }

    private void bucle() {
        // Backoff in milliseconds between session attempts.
        int espera = 2000;
        while (sigue()) {
            boolean conecto = false;
            long enviadas = tramasEnviadas;   // a session that then fails still counts what it sent
            String razon = null;
            try {
                avisar("conectando", cfg.host + ":" + cfg.puerto + "/" + cfg.montaje);
                conecto = sesion();
                // A normal return means the session ended because activo went false or the poll
                // was interrupted; it is reported as cerrado only if the server is still meant to
                // run.
                razon = activo ? "cerrado" : null;
            } catch (ErrorServidor e) {
                razon = e.codigo;
            } catch (UnknownHostException e) {
                razon = "host";
            } catch (SocketTimeoutException e) {
                razon = "tiempo";
            } catch (IOException e) {
                razon = "red";
            } catch (RuntimeException e) {
                razon = "red";
            } finally {
                // Runs on every outcome, so the socket is released and the monitor stops showing a
                // connection before the pause. A left-over thread's socket was closed by detener.
                if (propio()) {
                    cerrar();
                    conectadoDesde = 0;
                }
            }
            if (!sigue()) break;
            reconexiones++;
            // Si la sesion alcanzo a enviar datos, la espera vuelve a 2 s; si no,
            // se duplica hasta 30 s. Un error de autenticacion o de montaje se
            // muestra como error y se reintenta solo al cabo de 60 s.
            if (conecto || tramasEnviadas > enviadas) espera = 2000;
            // These three codes come from revisarRespuesta and mean the caster refused the
            // credentials or the mount point, so a fast retry would be refused again.
            boolean fatal = "401".equals(razon) || "montaje".equals(razon) || "403".equals(razon);
            avisar(fatal ? "error" : "esperando", razon);
            long pausa = fatal ? 60000 : espera;
            // detener interrupts this sleep, which ends the loop at once.
            try { Thread.sleep(pausa); } catch (InterruptedException e) { break; }
            // With no data ever sent, the pauses are 2, 4, 8, 16, 30, 30 s. A session that sent
            // data resets espera to 2000 before its pause, so the next failure after that waits 4
            // s.
            espera = Math.min(espera * 2, 30000);
        }
        if (propio()) avisar("detenido", "");
    }

    /** Una sesion: conecta, manda el saludo NTRIP, revisa la respuesta y luego
     *  vacia la cola al socket hasta que algo falle o se detenga. Devuelve si
     *  llego a enviar alguna trama. Los rechazos del caster lanzan
     *  ErrorServidor con el codigo para el monitor. */
    private boolean sesion() throws IOException {
        Socket s = new Socket();
        // Published before connect, so detener can close it even while the connect is still
        // pending.
        socket = s;
        s.connect(new InetSocketAddress(cfg.host, cfg.puerto), cfg.conectarMs);
        // This timeout also bounds the wait for the reply line, so a silent caster ends the
        // attempt as tiempo.
        s.setSoTimeout(cfg.conectarMs);
        s.setTcpNoDelay(true);
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        out.write(saludo(cfg).getBytes(Ntrip.ASCII));
        out.flush();
        // leerLinea never returns null, so an immediate close gives an empty line, which
        // revisarRespuesta rejects as respuesta.
        String linea = leerLinea(in, 600);
        revisarRespuesta(linea);
        conectadoDesde = System.currentTimeMillis();
        avisar("conectado", linea);
        // Frames queued before the caster accepted are dropped, so the stream starts with fresh
        // data.
        cola.clear();
        s.setSoTimeout(1000);
        boolean envio = false;
        for (;;) {
            if (!sigue()) break;
            byte[] trama;
            // The 1 s limit lets the loop notice that activo turned false and check for receiver
            // silence even when no data arrives.
            try { trama = cola.poll(1, TimeUnit.SECONDS); }
            catch (InterruptedException e) { break; }
            if (trama == null) {
                // An ultimaTrama of 0 means no frame has ever arrived, so the check stays off
                // until the first one. Example: with silencioMs 120000 and the last frame 121 s
                // ago, the session ends.
                if (ultimaTrama > 0 && System.currentTimeMillis() - ultimaTrama > cfg.silencioMs)
                    throw new ErrorServidor("sinreceptor");
                continue;
            }
            if (cfg.version == 2) {
                // Each frame is one HTTP chunk: a 300-byte frame goes out as "12c", CRLF, the 300
                // bytes, CRLF.
                out.write((Integer.toHexString(trama.length) + "\r\n").getBytes(Ntrip.ASCII));
                out.write(trama);
                out.write("\r\n".getBytes(Ntrip.ASCII));
            } else {
                out.write(trama);
            }
            out.flush();
            envio = true;
            bytesEnviados += trama.length;
            tramasEnviadas++;
            ultimoEnvio = System.currentTimeMillis();
        }
        return envio;
    }

    // ----- saludos NTRIP -----

    /** Cabecera del saludo, con la linea en blanco final ya incluida.
     *  NTRIP 1.0: "SOURCE <clave> /<montaje>" y Source-Agent.
     *  NTRIP 2.0: POST con clave Basic de "usuario:clave", Transfer-Encoding
     *  chunked y Connection: close. */
    static String saludo(Config c) {
        if (c.version == 2) {
            // Basic credentials over the ASCII bytes of usuario:clave.
            String credencial = Ntrip.base64((c.usuario + ":" + c.clave).getBytes(Ntrip.ASCII));
            return "POST /" + c.montaje + " HTTP/1.1\r\n"
                    + "Host: " + c.host + "\r\n"
                    + "Ntrip-Version: Ntrip/2.0\r\n"
                    + "User-Agent: " + AGENTE + "\r\n"
                    + "Authorization: Basic " + credencial + "\r\n"
                    + "Ntrip-STR: \r\n"
                    + "Transfer-Encoding: chunked\r\n"
                    + "Connection: close\r\n\r\n";
        }
        // The SOURCE greeting carries only clave; usuario is not sent.
        return "SOURCE " + c.clave + " /" + c.montaje + "\r\n"
                + "Source-Agent: " + AGENTE + "\r\n\r\n";
    }

    /** Acepta la respuesta si empieza con 200 ("ICY 200 OK" o "HTTP/1.x 200").
     *  Si no, distingue credenciales invalidas (401), acceso prohibido (403) y
     *  problemas de montaje, para que el monitor muestre la causa. */
    static void revisarRespuesta(String linea) throws ErrorServidor {
        if (linea == null) throw new ErrorServidor("respuesta");
        // Upper-casing makes the checks case-insensitive. The tests run in order, so "HTTP/1.1 401
        // Unauthorized" gives 401 and "ERROR - Bad Password" gives 401. A 200 reply that does not
        // start with one of these prefixes falls through to the error checks.
        String s = linea.trim().toUpperCase(Locale.ROOT);
        if (s.startsWith("ICY 200") || s.startsWith("HTTP/1.1 200") || s.startsWith("HTTP/1.0 200")) return;
        if (s.contains("401") || s.contains("BAD PASSWORD") || s.contains("UNAUTHORIZED")) throw new ErrorServidor("401");
        if (s.contains("403") || s.contains("FORBIDDEN")) throw new ErrorServidor("403");
        if (s.contains("MOUNT") || s.contains("404") || s.contains("409") || s.contains("TAKEN") || s.contains("INVALID"))
            throw new ErrorServidor("montaje");
        throw new ErrorServidor("respuesta");
    }

    /** Lee la linea de respuesta byte a byte, con un tope de caracteres. */
    static String leerLinea(InputStream in, int tope) throws IOException {
        // Bytes are turned into chars one by one, as Latin-1, and CR is dropped; at end of stream,
        // whatever was read so far is returned.
        StringBuilder sb = new StringBuilder();
        while (sb.length() < tope) {
            int c = in.read();
            if (c < 0 || c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** Error del servidor con un codigo corto para el monitor. */
    static final class ErrorServidor extends IOException {
        /**
         * Short code that bucle passes on unchanged as the detail shown to the listener.
         */
        final String codigo;
        ErrorServidor(String codigo) { super(codigo); this.codigo = codigo; }
    }
}
