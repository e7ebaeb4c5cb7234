/*
 * Runs the `str2str` program as a local NTRIP caster for tests. Its input is a TCP server on one
 * free port, and its NTRIP output on another serves a single mountpoint. The constructor returns
 * only after both ports accept connections. `enviar` pushes bytes into the input, and `close`
 * stops the process.
 */
package co.dravora.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** RTKLIB's str2str as NTRIP caster on this machine: bytes pushed to its input reach the mountpoint. */
final class Caster implements AutoCloseable {
    /**
     * Sourcetable fields separated by ';'. They follow the mountpoint in the `-out` address.
     */
    static final String STR = "Lima;RTCM 3.2;1005(10),1077(1);2;GPS+GAL;Prueba;PER;-12.05;-77.05;1;0;str2str;none;B;N;9600";

    /**
     * Field initializers run before the constructor body, so both ports are picked before the
     * process starts. `libre` binds port 0 to get a free number and then releases it.
     */
    final int entrada = libre(), puerto = libre();
    private final Process proceso;
    private Socket fuente;

    /** usuario null: a caster with no password. */
    Caster(String montaje, String usuario, String clave) throws Exception {
        // Empty credentials with a null user. Otherwise this yields "user:password@" in front of
        // the port.
        String cred = usuario == null ? "" : usuario + ":" + clave + "@";
        proceso = new ProcessBuilder("str2str", "-in", "tcpsvr://:" + entrada,
                "-out", "ntripc://" + cred + ":" + puerto + "/" + montaje + ":" + STR)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits until `str2str` listens on both ports, so the first client or `enviar` does not
        // race its start-up.
        esperarPuerto(puerto);
        esperarPuerto(entrada);
    }

    static int libre() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void esperarPuerto(int puerto) throws InterruptedException {
        // Up to 100 attempts 50 ms apart, about 5 seconds, before failing.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", puerto)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("el puerto " + puerto + " no abrió");
    }

    /** Pushes bytes into the caster's input, as a base station would. */
    void enviar(byte[] datos) throws IOException {
        // One input connection is opened on first use and reused for later sends.
        if (fuente == null) fuente = new Socket("127.0.0.1", entrada);
        OutputStream o = fuente.getOutputStream();
        o.write(datos);
        o.flush();
    }

    @Override
    public void close() throws Exception {
        if (fuente != null) fuente.close();
        // Asks the process to stop, then forces it if it has not exited within 2 seconds.
        proceso.destroy();
        if (!proceso.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) proceso.destroyForcibly().waitFor();
    }
}
