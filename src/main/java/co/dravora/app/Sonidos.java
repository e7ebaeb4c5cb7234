/*
 * Plays every sound on a dedicated audio thread that turns queued one-shot PCM clips and a
 * periodic direction pattern into writes to a streaming AudioTrack. evento and patron run on the
 * caller's thread: they change the shared state under candado and start the thread on demand.
 * bucle is the only consumer. It drains the queue first, then renders the pattern while it is
 * still fresh, then ramps down any continuous tone. After long inactivity it ends the thread.
 * cerrar is final: after it, evento and patron return early, so the thread is never started again.
 */
package co.dravora.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;

/**
 * Reproduce los sonidos en un hilo de audio propio: una cola de tonos PCM
 * (eventos one-shot y prueba) y un patrón periódico para la indicación
 * direccional. Ninguna otra clase toca la cola ni el volumen.
 */
final class Sonidos {

    /**
     * Monitor for all mutable fields below, including hilo; bucle also waits on it, so every state
     * change ends with notifyAll to wake the loop early.
     */
    private final Object candado = new Object();
    /**
     * Ready-to-play PCM clips, produced by callers and consumed only by bucle.
     */
    private final ArrayDeque<short[]> cola = new ArrayDeque<>();
    private final Tonos tonos = new Tonos();

    /**
     * Pattern parameters written by patron under the lock; bucle reads them each round, so a
     * change takes effect from the next block.
     */
    private int hz = 1000;
    private int msTono = 60;
    /**
     * Zero means no pattern; otherwise the elapsedRealtime of the last refresh, compared against
     * VIGENCIA_MS in conPatron.
     */
    private long tPatron;
    private int msCiclo = 600;
    private float vol = 1f;
    private int forma = SIMPLE;
    private boolean pausado;
    private boolean cerrado;
    /**
     * Non-null while a loop thread exists; bucle sets it back to null when it ends, so the next
     * arrancar creates a new one.
     */
    private Thread hilo;

    /** Emite un evento one-shot; la cola evita solapes y se limpia si se atrasa. */
    void evento(String clave, float volumen) {
        // The clip is synthesized outside the lock so producers do not hold candado during the
        // maths; an unknown key still yields a default tone, and only a non-positive or NaN volume
        // gives null.
        short[] audio = Tonos.evento(clave, volumen);
        if (audio == null) return;
        synchronized (candado) {
            if (cerrado || pausado) return;
            // Keeps the backlog at four clips at most: a fifth event discards the four waiting
            // ones and plays alone, so sounds never trail far behind their cause.
            if (cola.size() >= 4) cola.clear();
            cola.add(audio);
            arrancar();
            candado.notifyAll();
        }
    }

    /** Patrón periódico de la indicación direccional; caduca si no se refresca. */
    void patron(int freqHz, int msPatron, int msCicloPatron, float volumen) {
        patron(freqHz, msPatron, msCicloPatron, volumen, false);
    }

    /** Patrón periódico de la indicación. Interfaz anterior, sin BipBip. */
    void patron(int freqHz, int msPatron, int msCicloPatron, float volumen,
                boolean usarDoble) {
        patron(freqHz, msPatron, msCicloPatron, volumen,
                usarDoble ? DOBLE : SIMPLE);
    }

    /** Patrón periódico de la indicación. */
    void patron(int freqHz, int msPatron, int msCicloPatron, float volumen,
                int formaPatron) {
        synchronized (candado) {
            if (cerrado) return;
            // A non-positive or NaN volume, a non-positive cycle or a paused state clears the
            // pattern instead of storing it.
            if (pausado || msCicloPatron <= 0 || !(volumen > 0)) {
                tPatron = 0L;
            } else {
                hz = freqHz;
                // Example: msPatron 5000 and msCicloPatron 10 become msTono 3000 and msCiclo 60;
                // bucle then plays a continuous tone because msTono >= msCiclo.
                msTono = Math.max(20, Math.min(msPatron, 3000));
                msCiclo = Math.max(60, Math.min(msCicloPatron, 5000));
                vol = Math.min(1f, volumen);
                if (formaPatron == BIPBIP) {
                    // BipBip ignores msPatron; its 60+110+110 ms clip needs at least 400 ms, so a
                    // 300 ms cycle becomes 400.
                    msTono = 110;       // dos golpes cortos, no un bloque
                    msCiclo = Math.max(400, msCiclo);
                    forma = BIPBIP;
                } else {
                    // DOBLE is kept only when there is room between hits; with msTono 600 and
                    // msCiclo 600 it falls back to SIMPLE, which bucle plays as a continuous tone.
                    forma = (formaPatron == DOBLE && msTono < msCiclo) ? DOBLE : SIMPLE;
                }
                // Each call refreshes the pattern's timestamp; without further calls it expires
                // after VIGENCIA_MS.
                tPatron = SystemClock.elapsedRealtime();
                arrancar();
            }
            candado.notifyAll();
        }
    }

    /** Silencio y cola vaciada; el hilo se cierra solo tras inactividad larga. */
    void detener() {
        // Leaves the thread running; it ramps down any continuous tone and later exits on its own
        // after SOLTAR_MS.
        synchronized (candado) {
            tPatron = 0L;
            cola.clear();
            candado.notifyAll();
        }
    }

    /** Pausa: vacía la cola y corta el patrón de inmediato. */
    void pausar(boolean p) {
        synchronized (candado) {
            // Unpausing only clears the flag; nothing plays again until the next evento or patron
            // call.
            pausado = p;
            if (p) {
                tPatron = 0L;
                cola.clear();
                candado.notifyAll();
            }
        }
    }

    void cerrar() {
        synchronized (candado) {
            cerrado = true;
            tPatron = 0L;
            cola.clear();
            candado.notifyAll();
        }
    }

    /**
     * Must be called while holding candado, because it reads and writes hilo.
     */
    private void arrancar() {
        if (hilo == null) {
            hilo = new Thread(new Runnable() {
                public void run() { bucle(); }
            }, "sonidos");
            hilo.setDaemon(true);
            hilo.start();
        }
    }

    /** Patrón periódico válido y no vencido (la indicación manda llamadas que lo
     * refrescan); evita un tono fantasma si ella se cae. */
    private boolean conPatron(long ahora) {
        return tPatron > 0 && ahora - tPatron <= VIGENCIA_MS;
    }

    private void bucle() {
        try {
            // Raising the priority may fail on some systems; sound still plays at normal priority.
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_AUDIO);
        } catch (RuntimeException ignorada) { }

        // Start of the current idle stretch; it is reset after each played block, and PAUSAR_MS
        // and SOLTAR_MS are measured from it.
        long iniciadoMs = SystemClock.elapsedRealtime();
        long silenciarHasta = 0L;   // espera antes de reintentar crear la pista
        AudioTrack pista = null;
        try {
            while (true) {
                final short[] siguiente;
                final boolean esRitmoPrograma;
                synchronized (candado) {
                    for (;;) {
                        if (cerrado) return;
                        long ahora = SystemClock.elapsedRealtime();
                        // Queued events take precedence over the pattern; a continuous tone is
                        // ramped down first so the clip does not start after a jump in amplitude.
                        if (!cola.isEmpty()) {
                            short[] frente = cola.poll();
                            // Del tono seguido a un golpe corto: corte suave de 6 ms
                            // para no dejar un “click” (discontinuidad de amplitud).
                            siguiente = Tonos.unir(tonos.apagar(), frente);
                            esRitmoPrograma = false;
                            break;
                        }
                        if (conPatron(ahora)) {
                            // Once msTono reaches msCiclo there is no gap, so the pattern is
                            // rendered as continuous 100 ms chunks with the phase kept across
                            // them.
                            if (msTono >= msCiclo) {
                                // Tono continuo: se sigue en trozos de 100 ms sin
                                // cortes entre ellos.
                                siguiente = tonos.seguido(hz, 100, vol);
                                esRitmoPrograma = false;
                            } else {
                                short[] p = forma == BIPBIP ? Tonos.bipbip(hz, vol)
                                        : (forma == DOBLE ? Tonos.doble(hz, msTono, vol)
                                        : Tonos.tono(hz, msTono, vol));
                                // Pattern hits are marked so the code after the lock can fill the
                                // rest of the cycle with silence.
                                siguiente = Tonos.unir(tonos.apagar(), p);
                                esRitmoPrograma = true;
                            }
                            break;
                        }
                        // Nothing else to play but a continuous tone still sounding, so it gets
                        // its 6 ms fade before the loop goes idle.
                        if (tonos.sonando()) {
                            siguiente = tonos.apagar();
                            esRitmoPrograma = false;
                            break;
                        }
                        long sinEstar = ahora - iniciadoMs;
                        // After 15 s without sound the thread ends; finally then releases the
                        // track.
                        if (sinEstar > SOLTAR_MS) {
                            hilo = null;        // arrancar() creará otro hilo
                            return;
                        }
                        // Un rato sin sonar: pausa y vacía la pista.
                        if (pista != null
                                && sinEstar > PAUSAR_MS
                                && pista.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            pista.pause();
                            pista.flush();
                        }
                        // Espera acotada por inactividad; cualquier ítem despierta.
                        candado.wait(200);
                    }
                }

                long ahora = SystemClock.elapsedRealtime();
                // A failed creation blocks new attempts for SIN_AUDIO_MS; in the meantime escribir
                // only sleeps to keep the timing.
                if (pista == null && ahora >= silenciarHasta) {
                    pista = crearPista();
                    if (pista == null) {
                        silenciarHasta = ahora + SIN_AUDIO_MS;
                    }
                }
                // A failed write drops the track, so a device that has gone away gets a new
                // AudioTrack after the back-off.
                if (!escribir(pista, siguiente)) {
                    soltarPista(pista);
                    pista = null;
                    silenciarHasta = SystemClock.elapsedRealtime()
                            + SIN_AUDIO_MS;
                }
                // Patrón con pausas: se completa el ciclo con silencio en trozos
                // cortos, para cortarlo enseguida si llega otro sonido.
                if (esRitmoPrograma) {
                    while (true) {
                        long objetivo;
                        synchronized (candado) {
                            // Stops filling the cycle as soon as an event is queued, the pattern
                            // expires or the object is closed; msCiclo is read under the lock on
                            // each pass.
                            if (cerrado || !cola.isEmpty()
                                    || !conPatron(SystemClock.elapsedRealtime())) break;
                            // The cycle is measured from the moment the hit began to be written.
                            // Example: with msCiclo 600 and a 60 ms hit that took 60 ms, about 540
                            // ms of silence follow in 50 ms chunks.
                            objetivo = ahora + msCiclo;
                        }
                        long falta = objetivo - SystemClock.elapsedRealtime();
                        if (falta <= 0) break;
                        // Short chunks bound the delay before a new event is heard to about
                        // TROZO_MS.
                        int trozo = (int) Math.min(falta, TROZO_MS);
                        if (!escribir(pista, Tonos.silencio(trozo))) {
                            soltarPista(pista);
                            pista = null;
                            silenciarHasta = SystemClock.elapsedRealtime()
                                    + SIN_AUDIO_MS;
                        }
                    }
                }
                // Counting idle time from here means PAUSAR_MS and SOLTAR_MS start after the last
                // sound, not when the thread started.
                iniciadoMs = SystemClock.elapsedRealtime();  // base del siguiente bloque de inactividad
            }
        } catch (InterruptedException e) {
            // se termina el hilo
        } catch (RuntimeException e) {
            // Any other runtime failure ends the thread with a log entry; the next evento or
            // patron starts a new one.
            Log.w("SIGTopo", "sonidos: " + e);
        } finally {
            soltarPista(pista);
            synchronized (candado) {
                // Clears hilo only if it still refers to this thread; on the idle exit it was
                // already set to null.
                if (hilo == Thread.currentThread()) hilo = null;
            }
        }
    }

    private static boolean escribir(AudioTrack pista, short[] audio)
            throws InterruptedException {
        // Empty blocks, such as apagar with nothing sounding, are skipped without touching the
        // track.
        if (audio.length == 0) return true;
        if (pista == null) {
            // Sin pista se espera lo que duraría el audio, para mantener el ritmo.
            Thread.sleep(Math.max(10, audio.length * 1000L / Tonos.SR));
            return true;
        }
        try {
            // The track may have been paused after inactivity, so it is restarted before each
            // write.
            if (pista.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) pista.play();
            // A negative result or an IllegalStateException counts as a failure.
            if (pista.write(audio, 0, audio.length) >= 0) return true;
        } catch (IllegalStateException e) { }
        // On failure it still sleeps for the clip's length so the pattern keeps its rhythm, then
        // reports false.
        Thread.sleep(Math.max(10, audio.length * 1000L / Tonos.SR));
        return false;
    }

    /** null si no se pudo crear la salida de audio PCM. */
    private static AudioTrack crearPista() {
        try {
            // The buffer is the larger of the platform minimum and SR / 5 = 4410 bytes, which is
            // 2205 16-bit mono samples, or 100 ms at 22050 Hz.
            int minimo = AudioTrack.getMinBufferSize(Tonos.SR,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack pista = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(Tonos.SR)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimo, Tonos.SR / 5))  // ~100 ms
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // A built track that did not initialize is released at once, so no native resources
            // leak.
            if (pista.getState() != AudioTrack.STATE_INITIALIZED) {
                pista.release();
                return null;
            }
            return pista;
        } catch (RuntimeException e) {
            Log.w("SIGTopo", "sin audio: " + e);
            return null;
        }
    }

    private static void soltarPista(AudioTrack pista) {
        if (pista != null) {
            // Failures while releasing are ignored, so releasing in finally cannot hide the reason
            // the loop ended.
            try { pista.pause(); pista.flush(); pista.release(); }
            catch (RuntimeException ignorada) { }
        }
    }

    /** Estilos de patrón direccional. */
    static final int SIMPLE = 0;
    /**
     * Values of forma; patron with another value behaves like SIMPLE.
     */
    static final int DOBLE = 1;   // dos golpecitos cortos
    static final int BIPBIP = 2;  // dos golpes cortos y separados

    /** Sin sonar este tiempo, la pista se pausa. */
    static final long PAUSAR_MS = 800L;
    /** Espera antes de reintentar crear la pista tras un fallo. */
    static final long SIN_AUDIO_MS = 3000L;
    /** Sin sonar este tiempo, el hilo termina y suelta la pista. */
    static final long SOLTAR_MS = 15000L;
    /** Vigencia de un patrón sin refrescar. */
    static final long VIGENCIA_MS = 2500L;
    /** Trozo de silencio entre golpes del patrón. */
    private static final int TROZO_MS = 50;
}
