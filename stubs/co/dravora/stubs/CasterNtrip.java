/*
 * Stand-in NTRIP caster for this machine's tests: no served package accepts an NTRIP source.
 * It listens on 127.0.0.1, takes one source for its mountpoint (NTRIP 1.0 "SOURCE <password>
 * /<mount>", or NTRIP 2.0 "POST /<mount>" with Basic authorization and a chunked body), refuses a
 * wrong password or mountpoint the way a caster does, and hands the bytes it receives on to the
 * clients that "GET /<mount>". Nothing else of a caster is served.
 */
package co.dravora.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CasterNtrip implements AutoCloseable {
    private final ServerSocket servidor;
    private final String montaje, usuario, clave;
    private final List<OutputStream> clientes = new CopyOnWriteArrayList<>();

    public CasterNtrip(String montaje, String usuario, String clave) throws IOException {
        this.montaje = montaje;
        this.usuario = usuario;
        this.clave = clave;
        servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::aceptar, "caster");
        t.setDaemon(true);
        t.start();
    }

    public int puerto() {
        return servidor.getLocalPort();
    }

    private void aceptar() {
        while (!servidor.isClosed()) {
            try {
                Socket s = servidor.accept();
                Thread t = new Thread(() -> atender(s), "caster-conexion");
                t.setDaemon(true);
                t.start();
            } catch (IOException cerrado) {
                return;
            }
        }
    }

    private void atender(Socket s) {
        try (Socket cerrar = s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String primera = linea(in);
            if (primera == null) return;
            String[] pedido = primera.split(" ");
            String autorizacion = "";
            for (String h = linea(in); h != null && !h.isEmpty(); h = linea(in))
                if (h.toLowerCase().startsWith("authorization: basic ")) autorizacion = h.substring(21).trim();
            String esperada = Base64.getEncoder().encodeToString((usuario + ":" + clave).getBytes(StandardCharsets.UTF_8));
            if (pedido[0].equals("SOURCE") && pedido.length >= 3) {
                if (!pedido[1].equals(clave)) responder(out, "ERROR - Bad Password\r\n");
                else if (!pedido[2].equals("/" + montaje)) responder(out, "ERROR - Bad Mountpoint\r\n");
                else { responder(out, "ICY 200 OK\r\n"); repartir(in); }
            } else if (pedido[0].equals("POST") && pedido.length >= 2) {
                if (!autorizacion.equals(esperada)) responder(out, "HTTP/1.1 401 Unauthorized\r\n\r\n");
                else if (!pedido[1].equals("/" + montaje)) responder(out, "HTTP/1.1 404 Not Found\r\n\r\n");
                else { responder(out, "HTTP/1.1 200 OK\r\n\r\n"); repartir(new Trozos(in)); }
            } else if (pedido[0].equals("GET") && pedido.length >= 2 && pedido[1].equals("/" + montaje)) {
                // Every client gets the NTRIP 1.0 reply, and its credentials go unchecked, whereas
                // a caster answers an NTRIP 2.0 request with HTTP/1.1 200 OK.
                responder(out, "ICY 200 OK\r\n");
                clientes.add(out);
                while (in.read() >= 0) { }
                clientes.remove(out);
            } else {
                // A GET of / gets 404 here rather than the sourcetable that a caster sends.
                responder(out, "HTTP/1.0 404 Not Found\r\n\r\n");
            }
        } catch (IOException cortado) {
            // La conexión terminó.
        }
    }

    /** Lo que manda la fuente va a cada cliente conectado. */
    private void repartir(InputStream fuente) throws IOException {
        byte[] b = new byte[4096];
        int n;
        while ((n = fuente.read(b)) > 0) {
            for (OutputStream c : clientes) {
                try { c.write(b, 0, n); c.flush(); } catch (IOException e) { clientes.remove(c); }
            }
        }
    }

    private static void responder(OutputStream out, String texto) throws IOException {
        out.write(texto.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Una línea sin su fin; null al terminar el flujo. */
    private static String linea(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c = in.read();
        if (c < 0) return null;
        for (; c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.US_ASCII);
    }

    /** Cuerpo HTTP con Transfer-Encoding: chunked. */
    private static final class Trozos extends InputStream {
        private final InputStream in;
        private int resta;

        Trozos(InputStream in) { this.in = in; }

        @Override public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            while (resta == 0) {
                String tam = linea(in);
                if (tam == null) return -1;
                if ((tam = tam.trim()).isEmpty()) continue;
                resta = Integer.parseInt(tam, 16);
                if (resta == 0) return -1;
            }
            int n = in.read(b, off, Math.min(len, resta));
            if (n > 0) resta -= n;
            return n;
        }
    }

    @Override
    public void close() throws IOException {
        servidor.close();
    }
}
