/*
 * Wraps Android TextToSpeech for spoken notices. preparar creates the engine once; its
 * asynchronous onInit picks a Spanish locale through ponerIdioma, sets estado, and speaks the
 * message decir stored while the engine was starting. decir speaks immediately only when estado is
 * "lista"; callar and pausar stop speech and drop the pending message, and cerrar shuts the engine
 * so a later preparar builds a new one. pendiente and volPendiente change only under the instance
 * lock, while estado and pausada are volatile.
 */
package co.dravora.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Voz nativa del teléfono (TextToSpeech de Android). Inicialización perezosa y
 * asíncrona; el último mensaje pedido antes de que el motor esté listo se dice al
 * terminar de iniciar. Los fallos del motor se registran y nunca tumban la app.
 */
final class Voz {
    private static final String TAG = "SIGTopo";

    private final Context ctx;
    // volatile: se lee y escribe desde distintos hilos.
    private volatile String estado = "iniciando"; // iniciando | lista | sin-motor | sin-idioma
    private volatile boolean pausada;             // mientras está en pausa no se habla
    private TextToSpeech tts;
    private String pendiente;     // último mensaje que pidió voz mientras aún no quedaba lista
    private float volPendiente;

    /**
     * The application context keeps the engine from holding on to an Activity.
     */
    Voz(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /** Arranca el motor (idempotente). No habla sola. */
    synchronized void preparar() {
        if (tts != null) return;
        try {
            tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // A failed start leaves "sin-motor", and decir then drops every message until
                    // cerrar and a new preparar.
                    if (status != TextToSpeech.SUCCESS) { estado = "sin-motor"; return; }
                    estado = ponerIdioma() ? "lista" : "sin-idioma";
                    String p; float v;
                    // The pending message is taken and cleared under the lock, then spoken outside
                    // it.
                    synchronized (Voz.this) { p = pendiente; v = volPendiente; pendiente = null; }
                    if (p != null && "lista".equals(estado)) {
                        // Spoken only when a Spanish locale was actually set.
                        decir(p, v);
                    }
                }
            });
        } catch (RuntimeException e) { // el motor no se pudo crear: no derriba la app
            Log.w(TAG, "voz: " + e);
            estado = "sin-motor";
        }
    }

    private boolean ponerIdioma() {
        Locale[] candidatos = { new Locale("es", "CO"), new Locale("es", "US"),
                new Locale("es", "MX"), new Locale("es", "ES"), new Locale("es") };
        for (Locale l : candidatos) {
            try {
                // Candidates are tried in order; a locale is skipped when not available at least
                // at language level.
                if (tts.isLanguageAvailable(l) < TextToSpeech.LANG_AVAILABLE) continue;
                tts.setLanguage(l);
            } catch (RuntimeException e) { continue; }
            try {
                // A failure setting audio attributes does not reject the chosen locale.
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()); // canal multimedia
            } catch (RuntimeException ignored) { }
            return true;
        }
        return false;
    }

    String estado() { return estado; }

    /** Emite un aviso hablado con QUEUE_FLUSH: interrumpe lo que esté hablando. */
    void decir(String texto, float volumen) {
        if (texto == null || texto.length() == 0 || pausada) return;
        synchronized (this) {
            // The first decir creates the engine and keeps the message for onInit to speak.
            if (tts == null) { pendiente = texto; volPendiente = volumen; preparar(); return; }
            if (!"lista".equals(estado)) {
                // While starting, each new message replaces the previous one; in "sin-motor" or
                // "sin-idioma" messages are discarded.
                if ("iniciando".equals(estado)) { pendiente = texto; volPendiente = volumen; }
                return;
            }
        }
        try {
            Bundle p = new Bundle();
            // Example: 1.5 becomes 1 and -0.2 becomes 0.
            p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                    Math.max(0f, Math.min(1f, volumen))); // volumen entre 0 y 1
            p.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, android.media.AudioManager.STREAM_MUSIC);
            // QUEUE_FLUSH with a fixed utterance ID: each notice cuts off the one before.
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, p, "sigtopo");
        } catch (RuntimeException e) { Log.w(TAG, "voz decir: " + e); }
    }

    /** Silencio inmediato y descarte del mensaje pendiente. */
    void callar() {
        synchronized (this) { pendiente = null; }
        try { if (tts != null) tts.stop(); } catch (RuntimeException ignored) { }
    }

    /** Calla y bloquea la voz hasta despausar. */
    void pausar(boolean si) {
        // The flag is set first; decir checks it before touching the engine.
        pausada = si;
        if (si) callar();
    }

    /** Apaga el motor; un preparar() posterior crea uno nuevo. */
    void cerrar() {
        callar();
        try { if (tts != null) tts.shutdown(); } catch (RuntimeException ignored) { }
        // Clearing tts lets the next preparar or decir create a fresh engine, which starts again
        // as "iniciando", so decir keeps its message until that engine is ready.
        tts = null;
        estado = "iniciando";
    }
}
