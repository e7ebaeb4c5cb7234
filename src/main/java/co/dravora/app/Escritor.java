/*
 * Forwards a raw correction byte stream to a Destino while tracking RTCM 3 frame boundaries, so
 * that command lines are never written in the middle of a forwarded frame. correcciones parses the
 * stream byte by byte and batches forwarded bytes into as few writes as possible. It releases
 * queued commands right after a frame's last byte. comando either writes at once or joins the FIFO
 * queue. soltarVencidos, called with the current time, forces a release when the first command has
 * waited too long. All mutable state except the pause flag is guarded by the instance lock.
 */
package co.dravora.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Mezclador de salida hacia el destino que no intercala comandos dentro de una trama RTCM 3 en
 * curso.
 *
 * Los bytes del flujo se reenvían tal cual; cuando llega un comando mientras una trama RTCM está
 * abierta (o ya hay comandos esperando), se guarda en una cola FIFO y se suelta al cerrar la trama.
 * Si un comando espera más de [#MAX_ESPERA_MS], la cola se suelta igualmente y se deja de
 * reenviar el flujo hasta la próxima trama.
 *
 * Solo valida la estructura de trama, no el CRC24Q ni el contenido.
 */
final class Escritor {

    /** Tiempo máximo (ms) que un comando puede esperar en la cola. */
    static final long MAX_ESPERA_MS = 700;

    /** Destino de los bytes del flujo y de los comandos. */
    interface Destino {
        boolean listo();
        void escribir(byte[] datos, int desde, int cuenta) throws IOException;
    }

    private final Destino destino;

    /** Si se están reenviando al destino los bytes del flujo. */
    private boolean escribe = true;
    /** Bytes que faltan de la trama RTCM en curso (carga y CRC); 0 = fuera de trama. */
    private int faltan;

    /** Cola FIFO de comandos en espera. */
    private final ArrayList<byte[]> pendientes = new ArrayList<>();
    /** Momento en que se encoló el primer comando de la cola. */
    private long tPendiente;

    /** Bytes del flujo acumulados para entregarlos en una sola escritura. */
    private final ByteArrayOutputStream sal = new ByteArrayOutputStream(4096);

    /** Bytes del flujo no reenviados porque el destino no estaba listo o la salida estaba pausada. */
    long descartados;
    /** Cabecera RTCM (preámbulo y longitud) en lectura. */
    private final byte[] cab = new byte[3];
    /**
     * Header bytes read so far, 0 to 2 between calls; non-zero means a 0xD3 was seen and its
     * length bytes are still due.
     */
    private int nCab;

    /** Pausa de la salida del flujo. */
    private volatile boolean pausado;

    Escritor(Destino destino) { this.destino = destino; }

    /**
     * Reenvía los bytes crudos del flujo, siguiendo las tramas RTCM para saber cuándo se pueden
     * soltar los comandos en espera. Los bytes no reenviados se cuentan en [#descartados].
     */
    synchronized void correcciones(byte[] a, int desde, int cuenta) throws IOException {
        sal.reset();
        for (int k = desde; k < desde + cuenta; k++) {
            int u = a[k] & 0xff;
            // Outside a frame the forwarding decision is retaken for every byte. A frame already
            // begun keeps the decision made at its first byte unless soltarVencidos or
            // nuevaConexion clears it.
            if (faltan == 0 && nCab == 0) {
                // fuera de trama: se decide si se reenvía; 0xD3 abre una cabecera RTCM
                escribe = !pausado && destino.listo();
                if (escribe) sal.write(u); else { descartados++; }
                if (u == 0xD3) cab[nCab++] = (byte) u;
            } else {
                // dentro de la cabecera o de la trama
                if (escribe) sal.write(u); else { descartados++; }
                if (nCab > 0) {
                    cab[nCab++] = (byte) u;
                    if (nCab == 3) {
                        nCab = 0;
                        // The two length bytes give a 10-bit payload length only when the six
                        // reserved bits are zero, and the 3 CRC bytes are added: 0x00 0x13 gives
                        // faltan = 19 + 3 = 22. With non-zero reserved bits faltan stays 0, and
                        // the following bytes are handled as outside any frame.
                        if ((cab[1] & 0xFC) == 0) faltan = ((cab[1] & 0x03) << 8 | cab[2] & 0xFF) + 3;
                    }
                } else {
                    // fin de trama: se entrega lo acumulado y luego la cola
                    if (--faltan == 0 && !pendientes.isEmpty()) { vaciar(); soltar(); }
                }
            }
        }
        vaciar();
        // enTrama is false while bytes are being dropped, so a frame that is not forwarded never
        // holds the queue back past the end of the call.
        if (!enTrama()) soltar();
    }

    /**
     * Envía un comando de inmediato si no hay trama abierta ni cola; si no, lo encola.
     *
     * @return cierto si se envió ya; falso si quedó en cola.
     */
    synchronized boolean comando(byte[] linea, long ahora) throws IOException {
        // A non-empty queue also forces queuing, so a new command cannot overtake earlier ones.
        if (enTrama() || !pendientes.isEmpty()) {
            // Only the first queued command starts the timer; later ones share its deadline.
            if (pendientes.isEmpty()) tPendiente = ahora;
            pendientes.add(linea);
            return false;
        }
        destino.escribir(linea, 0, linea.length);
        return true;
    }

    /**
     * Si el primer comando encolado superó [#MAX_ESPERA_MS], suelta la cola y deja de reenviar el
     * flujo hasta la próxima trama.
     * @return cuántos comandos se soltaron; cero si no venció.
     */
    synchronized int soltarVencidos(long ahora) throws IOException {
        if (pendientes.isEmpty() || ahora - tPendiente < MAX_ESPERA_MS) return 0;
        int n = pendientes.size();
        soltar();
        // Commands may just have been written mid-frame, so the rest of that frame is dropped and
        // counted in descartados. Forwarding is decided again at the next byte outside a frame.
        escribe = false;
        return n;
    }

    /** Si hay comandos sin enviar. */
    synchronized boolean hayPendientes() { return !pendientes.isEmpty(); }

    /** Descarta los comandos en espera. */
    synchronized void descartarPendientes() { pendientes.clear(); }

    /** Nueva conexión: se descarta la cola y se deja de reenviar el flujo hasta la próxima trama. */
    synchronized void nuevaConexion() { pendientes.clear(); escribe = false; }

    /** Pausa (cierto) o reanuda (falso) la salida del flujo. */
    void pausar(boolean p) { pausado = p; }

    boolean pausado() { return pausado; }

    /** Vuelve al estado inicial y suelta la cola. */
    synchronized void reiniciar() throws IOException { faltan = 0; nCab = 0; escribe = true; soltar(); }

    /** Si hay una trama RTCM abierta que se está reenviando. */
    private boolean enTrama() { return escribe && (faltan > 0 || nCab > 0); }

    /** Entrega al destino los bytes acumulados en una sola escritura. */
    private void vaciar() throws IOException {
        // When every byte was dropped there is nothing to send, so no empty write reaches the
        // destino.
        if (sal.size() == 0) return;
        byte[] fila = sal.toByteArray();
        sal.reset();
        destino.escribir(fila, 0, fila.length);
    }

    /** Envía y vacía todos los comandos encolados, en orden. */
    private void soltar() throws IOException {
        while (!pendientes.isEmpty()) {
            // Removing from the head keeps FIFO order; if a write throws, the commands behind it
            // stay queued.
            byte[] l = pendientes.remove(0);
            destino.escribir(l, 0, l.length);
        }
    }
}
