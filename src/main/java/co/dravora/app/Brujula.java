/*
 * Turns raw sensor events into a smoothed true-north heading of where the phone points. iniciar
 * registers the rotation-vector sensor, or the accelerometer and magnetometer pair when that
 * sensor is missing. Each event in onSensorChanged builds a rotation matrix and derives a magnetic
 * azimuth. It then adds the declination worked out from the last position given to ponerPosicion,
 * smooths the result and forwards it to the Sink at a limited rate. detener unregisters the
 * sensors, and a later iniciar restarts the smoothing from scratch.
 */
package co.dravora.app;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Brújula electrónica: convierte los sensores del dispositivo (vector de rotación
 * del sistema, con respaldo por acelerómetro + magnetómetro) en el rumbo de la
 * dirección hacia donde apunta el celular, respecto al NORTE VERDADERO.
 *
 * El rumbo se entrega mediante {@link Sink} EN EL HILO PRINCIPAL, ya filtrado y
 * limitado a ~15 Hz, para que la aguja gire con fluidez sin saturar la UI.
 * Registra los sensores sólo mientras está activa.
 */
final class Brujula implements SensorEventListener {
    /** Receptor del rumbo en el hilo principal. precision = código del sensor (-1 si no hay). */
    interface Sink { void onRumbo(double azimut, int precision); }

    private final Sensor rotacion, acel, magn;
    private final SensorManager sensores;
    private final Sink sink;
    /**
     * Row-major 3×3 rotation matrix reused by every event; only entries 1, 2, 4 and 5 are read to
     * get the heading.
     */
    private final float[] matriz = new float[9];
    /**
     * Latest accelerometer and magnetometer readings, copied out of their events. The fallback
     * path needs both before it can build a matrix, so each stays null until its sensor has
     * reported once.
     */
    private float[] gravedad, magnetico;
    // Filtro angular: media circular por componentes (sin saltos al cruzar 0°/360°).
    private double suavX, suavY;
    /**
     * tieneDatos is false until the first heading seeds the filter; activa stops iniciar and
     * detener from registering or unregistering twice.
     */
    private boolean tieneDatos, activa;
    private long ultimoEnvio;
    /**
     * Heading last handed to the Sink; a new heading within 0.6° of it is held back unless a
     * second has passed.
     */
    private double ultimoAz = -999;
    /**
     * Accuracy code from onAccuracyChanged, sent with every heading; it stays -1 until a sensor
     * reports one.
     */
    private int precision = -1;

    /** Posición desde el GPS para la declinación magnética; NaN = sin fijar aún. */
    private double lat = Double.NaN, lon, alt;
    /**
     * Cached declination in degrees east. tDeclinacion is the elapsedRealtime of the last attempt
     * to compute it, and 0 forces a recompute.
     */
    private float declinacion;
    private long tDeclinacion;

    Brujula(Context ctx, Sink sink) {
        sensores = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        this.sink = sink;
        // A null SensorManager leaves all three sensors null, which disponible reports as
        // unavailable.
        rotacion = sensores != null ? sensores.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        acel = sensores != null ? sensores.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        magn = sensores != null ? sensores.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;
    }

    /** ¿Hay forma de obtener orientación? (vector de rotación o acel+magnetómetro). */
    boolean disponible() {
        return sensores != null && (rotacion != null || (acel != null && magn != null));
    }

    /** Registra los sensores y empieza a entregar rumbos. @return si se pudo activar. */
    boolean iniciar() {
        if (!disponible()) return false;
        if (activa) return true;
        activa = true;
        // Clearing tieneDatos makes the first new reading reseed the filter instead of blending
        // with a heading from before the stop.
        tieneDatos = false;
        ultimoAz = -999;
        try {
            // The rotation vector is preferred; the pair is registered only when it is missing,
            // and onSensorChanged accepts events from either path.
            if (rotacion != null) {
                sensores.registerListener(this, rotacion, SensorManager.SENSOR_DELAY_UI);
            } else {
                sensores.registerListener(this, acel, SensorManager.SENSOR_DELAY_UI);
                sensores.registerListener(this, magn, SensorManager.SENSOR_DELAY_UI);
            }
            return true;
        } catch (RuntimeException e) {
            // A registration that throws leaves the compass inactive, so a later iniciar can try
            // again.
            activa = false;
            return false;
        }
    }

    void detener() {
        if (!activa) return;
        activa = false;
        // Removes every sensor this listener holds, whichever path iniciar took.
        try { sensores.unregisterListener(this); } catch (RuntimeException ignored) {}
    }

    /** Fija la posición del GPS para corregir la declinación magnética. */
    void ponerPosicion(double latitud, double longitud, double altitud) {
        // Only the first fix clears the cache time. Later fixes just update the position and wait
        // for the ten-minute refresh.
        boolean primera = Double.isNaN(lat);
        lat = latitud; lon = longitud; alt = Double.isNaN(altitud) ? 0 : altitud;
        if (primera) tDeclinacion = 0;   // recalcular ya con la posición real
    }

    /** Declinación magnética (° al este) con caché de ~10 min; 0 si aún no hay posición. */
    private float declinacion() {
        if (Double.isNaN(lat)) return 0f;
        long ahora = SystemClock.elapsedRealtime();
        // Recomputes when forced with 0 or after 600,000 ms. The time is stored before the
        // attempt, so a GeomagneticField that throws keeps the old value (0 at first) for another
        // ten minutes.
        if (tDeclinacion == 0 || ahora - tDeclinacion > 600_000L) {
            tDeclinacion = ahora;
            try {
                declinacion = new GeomagneticField((float) lat, (float) lon, (float) alt,
                        System.currentTimeMillis()).getDeclination();
            } catch (RuntimeException ignored) {}
        }
        return declinacion;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        int tipo = e.sensor.getType();
        if (tipo == Sensor.TYPE_ROTATION_VECTOR) {
            try {
                // If the event's value array is rejected, the retry passes only its first four
                // components.
                SensorManager.getRotationMatrixFromVector(matriz, e.values);
            } catch (IllegalArgumentException ex) {
                float[] q = new float[4];
                System.arraycopy(e.values, 0, q, 0, 4);
                SensorManager.getRotationMatrixFromVector(matriz, q);
            }
        } else {
            // Each event refreshes only its own sensor's copy, and the matrix is rebuilt from the
            // latest pair. An event is skipped when getRotationMatrix reports it cannot build a
            // matrix.
            if (tipo == Sensor.TYPE_ACCELEROMETER) gravedad = e.values.clone();
            else if (tipo == Sensor.TYPE_MAGNETIC_FIELD) magnetico = e.values.clone();
            if (gravedad == null || magnetico == null) return;
            if (!SensorManager.getRotationMatrix(matriz, null, gravedad, magnetico)) return;
        }
        // Rumbo a partir de (m01 − m02, m11 − m12) de la matriz de rotación.
        // Vector casi nulo ⇒ rumbo indefinido: no actualizar.
        // Magnitud SIN sqrt: compara el cuadrado directamente con el umbral 1e-6.
        double mx = matriz[1] - matriz[2], my = matriz[4] - matriz[5], d2 = mx * mx + my * my;
        if (d2 < 1e-6) return;
        // (mx, my) is the east and north part of the device's top axis minus its screen-normal
        // axis, so the heading works both flat and upright; atan2(east, north) runs clockwise from
        // north. Flat with the top toward north gives mx 0, my 1 and 0°. Upright with the back
        // facing east gives mx 1, my 0 and 90°.
        double az = Math.toDegrees(Math.atan2(mx, my)) + declinacion();
        double r = Math.toRadians(az);
        // The first reading seeds the filter directly, so it never starts from (0, 0).
        if (!tieneDatos) { suavX = Math.sin(r); suavY = Math.cos(r); tieneDatos = true; }
        else {
            final double a = 0.25;   // más bajo = gira más estable; más alto = más rápido
            // Example: smoothed at 350° (x -0.174, y 0.985), a new 10° reading gives x -0.087, y
            // 0.985, about 355°. Blending the raw angles would give 265°.
            suavX += a * (Math.sin(r) - suavX);
            suavY += a * (Math.cos(r) - suavY);
        }
        // atan2 returns -180..180, and negative values are moved into 0..360.
        double suav = Math.toDegrees(Math.atan2(suavX, suavY));
        if (suav < 0) suav += 360;
        long ahora = SystemClock.elapsedRealtime();
        if (ahora - ultimoEnvio >= 66) {   // tope ~15 Hz
            // Shortest wrapped difference: 359° after 1° gives ((358 % 360) + 540) % 360 - 180 =
            // -2, so diff is 2°.
            double diff = Math.abs(((suav - ultimoAz) % 360 + 540) % 360 - 180);
            // Small changes are held back to spare the UI, but a heading still goes out at least
            // once a second while events keep arriving.
            if (!(diff < 0.6) || ahora - ultimoEnvio >= 1000) {
                ultimoEnvio = ahora; ultimoAz = suav;
                sink.onRumbo(suav, precision);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int acc) {
        int t = s.getType();
        // Accelerometer accuracy is ignored; only the sensors that fix the heading's direction set
        // it.
        if (t == Sensor.TYPE_ROTATION_VECTOR || t == Sensor.TYPE_MAGNETIC_FIELD) precision = acc;
    }
}
