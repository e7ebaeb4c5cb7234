/*
 * Turns Android GPS location updates and GNSS satellite status into JSON objects and hands them to
 * a Sink, all on the main looper. start() registers the location listener first and the GNSS
 * status callback only after that succeeds. If the location request throws, the sink gets an error
 * code and no status callback is registered. The status callback rewrites shared satellite fields
 * (counts, mean C/N0, constellation summary, dual-frequency flag, time to first fix), and
 * publish() copies the latest values into every fix. stop() unregisters both and resets that
 * summary, except the time to first fix.
 */
package co.dravora.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GpsEngine {

    /**
     * Both the status callback (through this handler) and the location listener (through the
     * looper passed in start) run on the main thread, so the shared fields below are read and
     * written without locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null when the system service is unavailable; every method that uses it then returns early or
     * reports false.
     */
    private final LocationManager lm;
    private final Sink sink;

    private boolean running;
    private GnssStatus.Callback gnssCb;

    /**
     * -1 means no satellite status has arrived since start or the last stop; publish() sends these
     * values unchanged, so consumers see -1 rather than 0 before the first status.
     */
    private int satsUsed = -1, satsView = -1;
    private double cn0Used = 0;
    private String constel = "";
    private boolean dualFreq = false;
    /**
     * -1 until onFirstFix reports a value; stop() does not reset it.
     */
    private int ttffMs = -1;
    /**
     * Starts at 0, so the first satellite status after construction is posted at once.
     */
    private long lastSatsPost;

    /**
     * Every call comes from the main thread; onGpsError receives one of the codes "permiso",
     * "sin_gps" or "error" from start().
     */
    interface Sink {
        void onFix(JSONObject fix);
        void onSats(JSONObject sats);
        void onCielo(JSONObject cielo);
        void onProvider(boolean gpsEnabled);
        void onGpsError(String mensaje);
    }

    GpsEngine(Context ctx, Sink sink) {
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        this.sink = sink;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Any exception from the manager is reported as false.
     */
    boolean gpsEnabled() {
        try {
            return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the device has a GPS provider at all, whether or not it is switched on, unlike
     * gpsEnabled().
     */
    boolean hasGpsProvider() {
        try {
            return lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    void start() {
        // A second start while running is ignored, so the listener is never registered twice.
        if (running || lm == null) return;
        try {
            // One-second interval and zero minimum distance, so fixes are paced by time alone and
            // delivered on the main looper.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, listener, Looper.getMainLooper());
            // Set only after the request succeeds, so stop() calls removeUpdates only when updates
            // were actually registered.
            running = true;
        } catch (SecurityException e) {
            sink.onGpsError("permiso");
            return;
        } catch (IllegalArgumentException e) {
            sink.onGpsError("sin_gps");
            return;
        } catch (RuntimeException e) {
            sink.onGpsError("error");
            return;
        }
        try {
            GnssCb cb = new GnssCb();
            // The callback is kept only when the manager accepts it, so stop() unregisters only
            // what was registered; if this fails, location updates keep running without satellite
            // data.
            if (lm.registerGnssStatusCallback(cb, main)) gnssCb = cb;
        } catch (SecurityException ignored) {
        } catch (RuntimeException ignored) {
        }
        // Tells the sink the provider state as soon as the updates are in place.
        sink.onProvider(gpsEnabled());
    }

    /**
     * Can be called repeatedly or before start: each resource is released only if it was taken.
     */
    void stop() {
        if (lm == null) return;
        if (running) {
            try {
                lm.removeUpdates(listener);
            } catch (RuntimeException ignored) {
            }
        }
        if (gnssCb != null) {
            try {
                lm.unregisterGnssStatusCallback(gnssCb);
            } catch (RuntimeException ignored) {
            }
            gnssCb = null;
        }
        // Clearing the summary keeps a fix after a restart from carrying the previous session's
        // counts; ttffMs and lastSatsPost are left as they are.
        running = false;
        satsUsed = -1;
        satsView = -1;
        cn0Used = 0;
        constel = "";
        dualFreq = false;
    }

    /**
     * Each fix goes straight to publish(), and provider switches are forwarded as booleans.
     */
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location l) { publish(l); }
        @Override public void onStatusChanged(String p, int s, Bundle b) { }
        @Override public void onProviderEnabled(String p) { sink.onProvider(true); }
        @Override public void onProviderDisabled(String p) { sink.onProvider(false); }
    };

    /**
     * Builds one fix object from the Location's position and optional measurements, then appends
     * the latest satellite summary. Absent or non-finite optional values are left out through
     * putNum, except acc, which uses -1.
     */
    private void publish(Location l) {
        if (l == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("lat", l.getLatitude());
            o.put("lon", l.getLongitude());
            // -1 cuando el fix no trae precisión.
            o.put("acc", l.hasAccuracy() ? (double) l.getAccuracy() : -1d);
            if (l.hasAltitude()) putNum(o, "alt", l.getAltitude());
            // Precisión vertical desde API 26; altitud sobre el nivel medio del mar desde API 34.
            if (Build.VERSION.SDK_INT >= 26 && l.hasVerticalAccuracy())
                putNum(o, "vacc", l.getVerticalAccuracyMeters());
            if (Build.VERSION.SDK_INT >= 34 && l.hasMslAltitude())
                putNum(o, "altMsl", l.getMslAltitudeMeters());
            if (l.hasSpeed()) putNum(o, "spd", l.getSpeed());
            if (l.hasBearing()) putNum(o, "brg", l.getBearing());
            // t is the fix time from the Location in milliseconds; horaGnss is always true here.
            o.put("t", l.getTime());
            o.put("horaGnss", true);
            // Both clocks are elapsed-realtime nanoseconds. For example, now 5_000_300_000_000
            // minus fix 5_000_000_000_000 gives 300_000_000 ns, and dividing by 1_000_000 gives an
            // age of 300 ms.
            o.put("age", (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1_000_000L);
            o.put("mock", isMock(l));
            o.put("sats", satsUsed);
            o.put("satsView", satsView);
            // Rounds to one decimal: 38.46 becomes 384.6, rounds to 385, then gives 38.5.
            putNum(o, "cn0", Math.round(cn0Used * 10.0) / 10.0);
            o.put("cons", constel);
            o.put("l5", dualFreq);
            o.put("ttff", ttffMs);
            // A JSONException anywhere above discards the whole fix, and the sink gets nothing for
            // it.
            sink.onFix(o);
        } catch (JSONException ignored) {
        }
    }

    // Omite los valores NaN o infinitos.
    private static void putNum(JSONObject o, String key, double val) throws JSONException {
        // JSONObject.put rejects NaN and infinite doubles with a JSONException, which would abort
        // the whole object, so those values are skipped instead.
        if (!Double.isNaN(val) && !Double.isInfinite(val)) o.put(key, val);
    }

    @SuppressWarnings("deprecation")
    private static boolean isMock(Location l) {
        // isMock exists from API 31; older releases use isFromMockProvider, hence the deprecation
        // suppression.
        if (Build.VERSION.SDK_INT >= 31) return l.isMock();
        return l.isFromMockProvider();
    }

    /**
     * Recomputes the shared satellite fields on every status but posts sats and sky view only when
     * enough time has passed since the last post.
     */
    private final class GnssCb extends GnssStatus.Callback {
        /**
         * ttff is in milliseconds and is reported in every later fix.
         */
        @Override public void onFirstFix(int ttff) { ttffMs = ttff; }

        @Override public void onSatelliteStatusChanged(GnssStatus st) {
            int n = st.getSatelliteCount();
            // Se cuentan satélites, no señales: una entrada por svid+tipo de constelación,
            // con el mayor cn0 entre sus bandas.
            Map<Integer, Double> view = new HashMap<>();
            Map<Integer, Integer> usados = new HashMap<>();
            boolean dualFreq = false;

            for (int i = 0; i < n; i++) {
                int sv = st.getSvid(i), cons = st.getConstellationType(i);
                // Packs constellation and svid into one key. GPS (type 1) with svid 12 gives 1012,
                // which keeps constellations apart as long as svid stays below 1000.
                int key = cons * 1000 + sv;
                double cn0 = st.getCn0DbHz(i);
                Double prev = view.get(key);
                // Keeps the strongest band per satellite: L1 at 40 dB-Hz and L5 at 35 dB-Hz give
                // 40.
                if (prev == null || cn0 > prev) view.put(key, cn0);
                if (st.usedInFix(i)) {
                    // A satellite used on several bands counts once; the value is its
                    // constellation, which the tally below needs.
                    usados.put(key, cons);
                    if (Build.VERSION.SDK_INT >= 26 && st.hasCarrierFrequencyHz(i)) {
                        float hz = st.getCarrierFrequencyHz(i);
                        // Sets the flag when any used signal lies between 1150 and 1230 MHz, which
                        // covers 1176.45 MHz and also 1207.14 MHz. Carrier frequency is only read
                        // from API 26, so on older releases the flag stays false.
                        if (hz > 1.15e9f && hz < 1.23e9f) dualFreq = true;
                    }
                }
            }
            int g = 0, r = 0, e = 0, c = 0, j = 0, sb = 0, otros = 0;
            double sum = 0;
            // Averages C/N0 over used satellites only. view.get never returns null here, because
            // the same pass put every used key into view.
            for (Map.Entry<Integer, Integer> e2 : usados.entrySet()) {
                sum += view.get(e2.getKey());
                switch (e2.getValue()) {
                    case GnssStatus.CONSTELLATION_GPS: g++; break;
                    case GnssStatus.CONSTELLATION_GLONASS: r++; break;
                    case GnssStatus.CONSTELLATION_GALILEO: e++; break;
                    case GnssStatus.CONSTELLATION_BEIDOU: c++; break;
                    case GnssStatus.CONSTELLATION_QZSS: j++; break;
                    case GnssStatus.CONSTELLATION_SBAS: sb++; break;
                    default: otros++;
                }
            }
            // The shared fields are replaced one after another on the main thread, so publish() on
            // that thread never sees a partly built summary.
            satsUsed = usados.size();
            satsView = view.size();
            cn0Used = satsUsed > 0 ? sum / satsUsed : 0;
            // The local variable shadows the field, so the field is named through the outer
            // instance.
            GpsEngine.this.dualFreq = dualFreq;
            StringBuilder s = new StringBuilder();
            // Fixed order GPS, GAL, GLO, BDS, QZS, SBAS, Otros, and add() skips zero counts. For
            // example, 8 GPS and 5 Galileo give "GPS 8, GAL 5"; IRNSS satellites fall under Otros.
            add(s, "GPS", g); add(s, "GAL", e); add(s, "GLO", r); add(s, "BDS", c);
            add(s, "QZS", j); add(s, "SBAS", sb); add(s, "Otros", otros);
            constel = s.toString();
            // Publica como mucho una vez cada 900 ms.
            long ahora = SystemClock.elapsedRealtime();
            // Status updates can come more often than this gate allows; the fields above are still
            // refreshed each time, and only the posting is throttled.
            if (ahora - lastSatsPost >= 900) {
                lastSatsPost = ahora;
                try {
                    JSONObject sats = new JSONObject();
                    sats.put("used", satsUsed);
                    sats.put("view", satsView);
                    putNum(sats, "cn0", Math.round(cn0Used * 10.0) / 10.0);
                    sats.put("cons", constel);
                    sats.put("l5", GpsEngine.this.dualFreq);
                    sink.onSats(sats);
                    // The sky view is built from the same status object, so it matches the summary
                    // just posted.
                    sink.onCielo(cielo(st));
                } catch (JSONException ignored) {
                }
            }
        }

        /** Vista del cielo: un objeto por satélite (sistema+svid) con elevación, azimut, uso en el fix
         * y el cn0 de cada banda recibida. */
        private JSONObject cielo(GnssStatus st) throws JSONException {
            // Insertion order keeps satellites in first-seen order, with one entry per system
            // letter plus svid, such as "G12".
            Map<String, JSONObject> por = new LinkedHashMap<>();
            for (int i = 0; i < st.getSatelliteCount(); i++) {
                char s = sistema(st.getConstellationType(i));
                // Unknown constellations are left out of the sky view, although the summary still
                // counts them under Otros.
                if (s == 0) continue;
                int sv = st.getSvid(i);
                String num = s + "" + sv;
                JSONObject o = por.get(num);
                if (o == null) {
                    o = new JSONObject();
                    o.put("s", String.valueOf(s));
                    o.put("n", sv);
                    // Elevation and azimuth come from the first signal seen for that satellite.
                    o.put("el", Math.round(st.getElevationDegrees(i)));
                    // Rounding can give 360, for example 359.6, so % 360 turns it into 0.
                    o.put("az", Math.round(st.getAzimuthDegrees(i)) % 360);
                    o.put("u", 0);
                    o.put("sig", new JSONObject());
                    por.put(num, o);
                }
                // u stays 1 once any band of the satellite is used in the fix.
                if (st.usedInFix(i)) o.put("u", 1);
                // Frecuencia portadora sólo si el dispositivo la reporta (API 26+); 0 si no.
                double hz = Build.VERSION.SDK_INT >= 26 && st.hasCarrierFrequencyHz(i)
                        ? st.getCarrierFrequencyHz(i) : 0;
                JSONObject sig = o.getJSONObject("sig");
                // One rounded cn0 per band name; if two signals map to the same name, the later
                // one overwrites the earlier.
                sig.put(banda(s, hz), Math.round(st.getCn0DbHz(i)));
            }
            JSONArray sats = new JSONArray();
            for (JSONObject o : por.values()) sats.put(o);
            JSONObject cielo = new JSONObject();
            // fuente is always "cel" for sky views built here.
            cielo.put("fuente", "cel");
            cielo.put("sats", sats);
            return cielo;
        }

        @Override public void onStarted() { }
        @Override public void onStopped() { }
    }

    /** Letra del sistema GNSS para un tipo de constelación; 0 si es desconocido. */
    static char sistema(int tipo) {
        // Returns 0 for any other type, and cielo() treats 0 as a satellite to skip.
        switch (tipo) {
            case GnssStatus.CONSTELLATION_GPS: return 'G';
            case GnssStatus.CONSTELLATION_GLONASS: return 'R';
            case GnssStatus.CONSTELLATION_GALILEO: return 'E';
            case GnssStatus.CONSTELLATION_BEIDOU: return 'C';
            case GnssStatus.CONSTELLATION_QZSS: return 'J';
            case GnssStatus.CONSTELLATION_SBAS: return 'S';
            case GnssStatus.CONSTELLATION_IRNSS: return 'I';
            default: return 0;
        }
    }

    /** Nombre de la banda según la frecuencia portadora y el sistema. */
    static String banda(char s, double hz) {
        // Without a reported frequency (hz 0), the band is the system's default, such as G1 for
        // 'R' or L5 for 'I'. Otherwise the checks below run in order and the first match wins. A
        // frequency that matches nothing comes back as whole MHz text, for example 1500e6 Hz gives
        // "1500".
        double mhz = hz / 1e6;
        if (mhz <= 0) {
            switch (s) {
                case 'G': return "L1";
                case 'R': return "G1";
                case 'E': return "E1";
                case 'C': return "B1I";
                case 'I': return "L5";
                default: return "L1";
            }
        }
        // One centre serves three systems, so the letter picks the name: E1 for Galileo, B1C for
        // BeiDou, L1 for everything else.
        if (Math.abs(mhz - 1575.42) < 2) return s == 'E' ? "E1" : s == 'C' ? "B1C" : "L1";
        if (Math.abs(mhz - 1561.098) < 2) return "B1I";
        // GLONASS channels spread over a band rather than one centre, so G1 and G2 are matched by
        // range.
        if (mhz > 1592 && mhz < 1610) return "G1";
        if (mhz > 1237 && mhz < 1255) return "G2";
        if (Math.abs(mhz - 1227.60) < 2) return "L2";
        // Gives E5a for Galileo, B2a for BeiDou and L5 for any other system.
        if (Math.abs(mhz - 1176.45) < 2) return s == 'E' ? "E5a" : s == 'C' ? "B2a" : "L5";
        // Gives E5b for Galileo and B2I for every other system.
        if (Math.abs(mhz - 1207.14) < 2) return s == 'E' ? "E5b" : "B2I";
        if (Math.abs(mhz - 1202.025) < 2) return "G3";
        if (Math.abs(mhz - 1191.795) < 2) return s == 'E' ? "E5" : "B2";
        if (Math.abs(mhz - 1268.52) < 2) return "B3I";
        // Gives E6 for Galileo and L6 for every other system.
        if (Math.abs(mhz - 1278.75) < 2) return s == 'E' ? "E6" : "L6";
        if (Math.abs(mhz - 2492.028) < 2) return "S";
        return String.valueOf(Math.round(mhz));
    }

    private static void add(StringBuilder s, String label, int count) {
        // Zero counts add nothing, and the ", " separator goes only between entries.
        if (count <= 0) return;
        if (s.length() > 0) s.append(", ");
        s.append(label).append(' ').append(count);
    }
}
