/*
 * Synthesizes 16-bit mono PCM at 22050 Hz as plain short arrays and leaves playback to the caller.
 * The static methods build self-contained clips that start at phase zero, with linear fade-in and
 * fade-out, and they can be joined with silences through unir. An instance holds the state of a
 * single continuous tone: seguido renders consecutive chunks with the phase kept between them, and
 * apagar fades it out and resets it. Sonidos calls apagar before any clip so that a continuous
 * tone never stops abruptly.
 */
package co.dravora.app;

/**
 * Síntesis de tonos PCM16 mono sin E/S de Android. El tono seguido conserva
 * la fase entre bloques; rampas anti-click al empezar y al apagar, y un tercer
 * armónico en la onda.
 */
final class Tonos {

    static final int SR = 22050;
    static final int HZ_MIN = 200;
    static final int HZ_MAX = 3000;

    /** Rampas anti-click de subida y de bajada. */
    static final int SUBIDA_MS = 4;
    static final int BAJADA_MS = 6;
    /** Duración total del bipbip: golpe, pausa y golpe. */
    static final int BIPBIP_MS = 280;

    /** Peso del tercer armónico en la onda. */
    private static final double ARMONICO = 0.25;

    /**
     * A sine plus a third harmonic at a quarter of its amplitude, which gives the tone a brighter
     * timbre than a pure sine.
     */
    private static double onda(double fase) {
        return Math.sin(fase) + ARMONICO * Math.sin(3.0 * fase);
    }

    /** Máximo de la onda con el armónico. */
    private static final double MAX_ONDA =
            1.75 * Math.sqrt(0.5833333333333334) - Math.pow(0.5833333333333334, 1.5);
    /**
     * amplitud multiplies this by the clamped volume, so the product with onda peaks at 29490.3
     * when MAX_ONDA is the true peak, which stays below Short.MAX_VALUE.
     */
    private static final double PICO = 29490.3 / MAX_ONDA;

    // estado del tono "seguido" sin partirse
    private double fase;
    /**
     * True between the first seguido call and apagar; while it is set, the next chunk skips the
     * fade-in and continues from the stored phase and amplitude.
     */
    private boolean seguido;
    private int hzSeguido;
    private double ampSeguido;

    /**
     * Rounds to the nearest sample: 60 ms gives 1323, 4 ms gives 88 and 6 ms gives 132; negative
     * durations give 0.
     */
    static int muestras(int msDuracion) {
        return Math.max(0, (int) Math.round(msDuracion * (double) SR / 1000.0));
    }

    private static int limitar(int hz) {
        return Math.max(HZ_MIN, Math.min(HZ_MAX, hz));
    }

    private static double amplitud(double volumen) {
        if (volumen < 0) volumen = 0;
        if (volumen > 1) volumen = 1;
        return PICO * volumen;
    }

    /** Un toque completo con fase 0 (rampa de subida y bajada). */
    static short[] tono(int hz, int msDuracion, double volumen) {
        int n = muestras(msDuracion);
        // For very short clips each ramp is capped at half the clip, so the fade-in and fade-out
        // never overlap.
        int subida = Math.min(n / 2, muestras(SUBIDA_MS));
        int bajada = Math.min(n / 2, muestras(BAJADA_MS));
        double incr = 2.0 * Math.PI * limitar(hz) / SR;
        double amp = amplitud(volumen);
        short[] pcm = new short[n];
        for (int i = 0; i < n; i++) {
            double env = 1.0;
            if (i < subida) env = (double) i / subida;
            int resto = n - 1 - i;
            // The fade-out reaches 0 exactly on the last sample, where resto is 0.
            if (resto < bajada) env = Math.min(env, (double) resto / bajada);
            pcm[i] = (short) Math.round(env * amp * onda(i * incr));
        }
        return pcm;
    }

    /** DOS golpecitos cortos separados por un silencio. */
    static short[] doble(int hz, int msGolpe, double volumen) {
        // Example: msGolpe 200 is clamped to 120 ms hits with 60 ms of silence between them;
        // msGolpe 40 gives 40 ms hits and the 30 ms minimum gap.
        int golpe = Math.max(25, Math.min(msGolpe, 120));
        int latencia = Math.max(30, golpe / 2);
        return unir(tono(hz, golpe, volumen),
                silencio(latencia),
                tono(hz, golpe, volumen));
    }

    /** BipBip: un golpe corto, una pausa y otro golpe algo más largo. */
    static short[] bipbip(int hz, double volumen) {
        // 60 + 110 + 110 ms adds up to BIPBIP_MS.
        return unir(tono(hz, 60, volumen),
                silencio(110),
                tono(hz, 110, volumen));
    }

    static short[] silencio(int ms) {
        return new short[muestras(ms)];
    }

    /**
     * Concatenates the parts in the given order into a new array; a null part would throw.
     */
    static short[] unir(short[]... partes) {
        int total = 0;
        for (short[] p : partes) total += p.length;
        short[] res = new short[total];
        int pos = 0;
        for (short[] p : partes) {
            System.arraycopy(p, 0, res, pos, p.length);
            pos += p.length;
        }
        return res;
    }

    /** Toques one-shot por evento; patrón ("punto","prueba","error","llegada"). */
    static short[] evento(String nombre, double volumen) {
        // Returns null, not an empty array, so the caller queues nothing for a zero, negative or
        // NaN volume.
        if (!(volumen > 0)) return null;
        if ("punto".equals(nombre) || "prueba".equals(nombre)) {
            return unir(tono(1047, 90, volumen), silencio(25),
                    tono(1568, 150, volumen));
        }
        if ("error".equals(nombre)) {
            return unir(tono(440, 160, volumen), silencio(40),
                    tono(330, 260, volumen));
        }
        if ("llegada".equals(nombre)) {
            return unir(tono(1047, 80, volumen), silencio(15),
                    tono(1319, 80, volumen), silencio(15),
                    tono(1568, 220, volumen));
        }
        // Any other name, including null, falls back to a single 1000 Hz tone of 120 ms.
        return tono(1000, 120, volumen);
    }

    /**
     * Un ciclo del patrón: si on >= ciclo, un trozo de tono seguido (hasta
     * 120 ms); si no, un toque y silencio hasta completar el ciclo.
     */
    short[] ciclo(int hz, int on, int msCicloToques, double volumen) {
        // A cycle with no gap is rendered as a continuous chunk of at most 120 ms.
        if (on >= msCicloToques) {
            return seguido(hz, Math.min(msCicloToques, 120), volumen);
        }
        // When a continuous tone is sounding, it is faded out before the hit, and the silence
        // fills the rest of the cycle.
        return unir(seguido ? apagar() : new short[0],
                tono(hz, on, volumen), silencio(msCicloToques - on));
    }

    /** Tono que sigue sonando sin cortes; rampa si cambia el volumen. */
    short[] seguido(int hz, int durMs, double volumen) {
        int n = muestras(durMs);
        // The fade-in applies only to the first chunk; later chunks continue at the same
        // amplitude.
        int rampa = seguido ? 0 : Math.min(n, muestras(SUBIDA_MS));
        int hz2 = limitar(hz);
        double incr = 2.0 * Math.PI * hz2 / SR;
        double amp = amplitud(volumen);
        double ampDesde = seguido ? ampSeguido : 0.0;
        double ampHasta = amp;
        short[] pcm = new short[n];
        for (int i = 0; i < n; i++) {
            double env = 1.0;
            if (rampa > 0 && i < rampa) env = (double) i / rampa;
            double a;
            if (rampa > 0) {
                a = ampHasta;
            } else {
                // When the volume changes, the amplitude slides from the previous one to the new
                // one over 441 samples (20 ms), so the level does not jump.
                double t = (double) i / Math.max(1, muestras(20));
                a = ampDesde + (ampHasta - ampDesde) * Math.min(1.0, t);
            }
            pcm[i] = (short) Math.round(env * a * onda(fase));
            fase += incr;
            // Wrapping keeps the phase small, so precision does not drift over a long tone.
            if (fase > 2.0 * Math.PI) fase -= 2.0 * Math.PI;
        }
        seguido = true;
        hzSeguido = hz2;
        ampSeguido = amp;
        return pcm;
    }

    /** Apaga el tono seguido (rampa corta); vacío si no había nada. */
    short[] apagar() {
        // Nothing sounding returns an empty array, which escribir skips.
        if (!seguido) return new short[0];
        int n = muestras(BAJADA_MS);
        double incr = 2.0 * Math.PI * hzSeguido / SR;
        short[] pcm = new short[n];
        for (int i = 0; i < n; i++) {
            // Linear fade from full level to 0 over 132 samples, continuing from the tone's
            // current phase so the waveform does not jump.
            double env = (double) (n - 1 - i) / Math.max(1, n - 1);
            pcm[i] = (short) Math.round(env * ampSeguido * onda(fase));
            fase += incr;
        }
        seguido = false;
        // The phase is reset so the next continuous tone starts from zero with a fresh fade-in.
        fase = 0.0;
        return pcm;
    }

    boolean sonando() {
        return seguido;
    }
}
