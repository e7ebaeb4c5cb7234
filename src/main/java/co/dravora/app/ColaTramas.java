/*
 * Buffers outgoing frames between producer threads and one sender. poner copies and timestamps
 * each frame. sacar waits until something is queued, then returns the oldest frame still under two
 * seconds old, dropping and counting older ones.
 */
package co.dravora.app;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Cola ACOTADA de tramas a enviar, con frescura de VIDA ÚTIL.
 *
 * Una trama vieja ya no sirve y mandarla atrasa TODAS las que siguen. Aquí se acota
 * por bytes y se poda por edad; lo viejo "se bota" (no se manda) y eso se cuenta.
 * Se usa desde varios hilos (los que ponen y el que saca), por eso todo va
 * sincronizado en el cerrojo de esta cola.
 */
final class ColaTramas {
    /** Trama con su hora de llegada (para podar por edad al sacarla). */
    private static final class Trama {
        final long tiempo;      // hora de llegada (ms)
        final byte[] datos;
        Trama(long t, byte[] d) { tiempo = t; datos = d; }
    }

    /** Edad máxima; pasado esto la trama no sirve y SE BOTA al sacarla. */
    static final long MAX_EDAD_MS = 2000;

    /** Tope en BYTES de la cola; al rebasarlo se botan las más viejas. Sólo acota la
     *  memoria: el retraso lo acota la poda por edad. */
    static final int MAX_BYTES = 64 * 1024;

    private final ArrayDeque<Trama> cola = new ArrayDeque<>();
    /**
     * Sum of the data lengths in cola; every path that removes a frame subtracts its length.
     */
    private int bytes;

    /** Encola una copia de [buf][desde..desde+n) con su hora [ahora]. Si se rebasa el tope
     *  se botan las más viejas, y se llama [notifyAll] para despertar al envío. */
    synchronized void poner(byte[] buf, int desde, int n, long ahora) {
        // The slice is copied so the caller may reuse buf. ahora should come from
        // System.currentTimeMillis, the clock sacar uses to judge age. Example: with 65,000 bytes
        // queued, a 1,000-byte frame drops the oldest frames until the total is at most 65,536.
        cola.addLast(new Trama(ahora, Arrays.copyOfRange(buf, desde, desde + n)));
        bytes += n;
        // Nunca se bota la ÚNICA trama.
        while (bytes > MAX_BYTES && cola.size() > 1) botar(cola.pollFirst());
        // Wakes a sender blocked in sacar's wait.
        notifyAll();
    }

    /** La trama más VIEJA aún fresca (≤[MAX_EDAD_MS] respecto a [ahora]) SIN espera, o null
     *  si no hay. Las vencidas se BOTAN (y se cuentan). */
    synchronized byte[] sacarYa(long ahora) {
        while (!cola.isEmpty()) {
            Trama t = cola.pollFirst();
            // Frames are in arrival order, so stale ones sit at the head and are dropped until a
            // fresh one appears.
            if (ahora - t.tiempo <= MAX_EDAD_MS) { bytes -= t.datos.length; return t.datos; }
            botar(t);
        }
        return null;
    }

    /** Saca la trama más vieja y FRESCA (≤[MAX_EDAD_MS]); las VIEJAS se BOTAN aquí y se
     *  CUENTAN ([botadas]/[bytesBotados]). Espera a lo sumo [esperaMs] a que haya alguna;
     *  null si no llega nada fresco. */
    synchronized byte[] sacar(long esperaMs) throws InterruptedException {
        long limite = System.currentTimeMillis() + esperaMs;
        // The loop rechecks after spurious wakeups and shortens the remaining wait; wait releases
        // the lock so poner can add.
        while (cola.isEmpty()) {
            long resta = limite - System.currentTimeMillis();
            if (resta <= 0) return null;
            wait(resta);
        }
        // If every queued frame is stale, this returns null without waiting out the rest of
        // esperaMs.
        return sacarYa(System.currentTimeMillis());
    }

    /** Vacía la cola y despierta a quien espera en [sacar]. */
    synchronized void vaciar() {
        // Cleared frames are not counted as dropped.
        cola.clear();
        bytes = 0;
        notifyAll();
    }

    /** Bytes encolados. */
    synchronized int bytes() { return bytes; }

    /** Tramas encoladas ahora. */
    synchronized int tramas() { return cola.size(); }

    /** Mandar vieja es inútil ⇒ se bota y se CUENTA. */
    private void botar(Trama t) {
        // The caller holds the lock and has already removed t from the deque.
        bytes -= t.datos.length;
        botadas++;
        bytesBotados += t.datos.length;
    }

    /** Tramas/bytes botados (por edad o por tope). Sólo suben, en [botar]; no se resetean. */
    long botadas;
    long bytesBotados;
}
