/*
 * Robolectric tests that call the activity's panel methods, as the page would, and read back
 * through Pantalla the events the page receives. Location fixes are injected through the shadow
 * LocationManager, with the main looper advanced one second between them. The tests check fix
 * events, the foreground GPS service and its notification, the provider-off event, the
 * denied-permission error, compass azimuth from a rotation-vector sensor, and the track file with
 * its confirm-and-prune step. The @Before method grants location permission before every test, so
 * a test that needs it refused must deny it itself.
 */
package co.dravora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Phone GNSS with its notice, compass, track log. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager lm;

    @Before
    public void permisos() {
        // Granted before each test; the denied-permission test revokes these explicitly before it
        // builds its Pantalla.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS-provider fix with fixed accuracy and altitude, so only position and time vary
     * between calls.
     */
    static Location fix(double lat, double lon, long t) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(4);
        l.setAltitude(2500);
        l.setTime(t);
        // Stamps the fix with the shadow clock's elapsed time at the moment it is built.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The engine asks for one fix a second. */
    static void unSegundo() throws InterruptedException {
        // Advancing the looper 1001 ms, just past one second, makes the next once-a-second request
        // due; the short real sleep gives work off the main thread a chance to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1001));
        Thread.sleep(5);
    }

    @Test
    public void fixesLleganALaPaginaConElAvisoDelGps() throws Exception {
        Pantalla p = new Pantalla();
        p.act.panel.gpsIniciar();
        Pantalla.idle();
        long t = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(-12.0464, -77.0428, t));
        unSegundo();
        shadowOf(lm).simulateLocation(fix(-12.0465, -77.0429, t + 1000));
        // Two injected locations, one looper-second apart, are expected to reach the page as two
        // fix events, in the same order.
        List<JSONObject> fixes = p.de("fix");
        assertEquals(2, fixes.size());
        assertEquals(-12.0464, fixes.get(0).getDouble("lat"), 1e-9);
        assertEquals(-77.0429, fixes.get(1).getDouble("lon"), 1e-9);

        // gpsIniciar starts GpsServicio; building the service from that same intent and running
        // startCommand is what lets the test read its foreground notification.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(GpsServicio.class.getName(), i.getComponent().getClassName());
        GpsServicio s = Robolectric.buildService(GpsServicio.class, i).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(app.getString(R.string.aviso_gps_titulo), n.extras.getString(Notification.EXTRA_TITLE));

        // Sin GPS encendido: el evento del proveedor. Al parar, el servicio se va.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Turning the GPS provider off while tracking should make the page receive a proveedor
        // event with activo false within one second.
        assertFalse(p.esperarEvento("proveedor", 1000).getBoolean("activo"));
        p.act.panel.gpsDetener();
        Pantalla.idle();
        // gpsDetener must stop the same service that gpsIniciar started.
        assertEquals(GpsServicio.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sinPermisoElGpsContestaConError() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Pantalla p = new Pantalla();
        p.act.panel.gpsIniciar();
        Pantalla.idle();
        // Delivers the permission result by hand, with -1 (PackageManager.PERMISSION_DENIED),
        // using the request code the activity itself asked with.
        p.act.onRequestPermissionsResult(shadowOf(p.act).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals("permiso", p.esperarEvento("gps", 1000).optString("error"));
        // With permission refused, no service may have been started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void brujulaConVectorDeRotacion() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rot);
        Pantalla p = new Pantalla();
        // disponible is true only because the rotation-vector sensor was registered with the
        // shadow SensorManager before brujulaIniciar runs.
        JSONObject r = new JSONObject(p.act.panel.brujulaIniciar());
        assertTrue(r.getBoolean("ok") && r.getBoolean("disponible"));
        // Plano, con la parte de arriba hacia el este.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rot)
                .setValues(new float[]{0f, 0f, -0.70710677f, 0.70710677f}).build());
        // The rotation vector sent above should turn into a heading of 90 degrees, checked to
        // within 0.01.
        assertEquals(90, p.esperarEvento("rumbo", 1000).getDouble("azimut"), 0.01);
    }

    @Test
    public void trayectoriaGuardaConfirmaYPoda() throws Exception {
        Pantalla p = new Pantalla();
        // With distance mode and the value 5, the 2 m step below is dropped and the 11 m step
        // kept; the first fix is always stored, which gives two samples.
        p.act.panel.trackConfigurar("P1", true, "distancia", 5, 30);
        p.act.panel.gpsIniciar();
        Pantalla.idle();
        long t = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(-12.0, -77.0, t));
        unSegundo();
        shadowOf(lm).simulateLocation(fix(-12.00002, -77.0, t + 1000));   // 2 m: no
        unSegundo();
        shadowOf(lm).simulateLocation(fix(-12.0001, -77.0, t + 2000));    // 11 m: sí
        List<JSONObject> muestras = p.de("track");
        assertEquals(2, muestras.size());
        assertEquals(-12.0001, muestras.get(1).getDouble("lat"), 1e-9);

        JSONArray pend = new JSONArray(p.act.panel.trackPendientes());
        assertEquals(2, pend.length());
        // Each kept sample appears both in trackPendientes and as one line of track.jsonl in the
        // app's files directory.
        File archivo = new File(app.getFilesDir(), "track.jsonl");
        assertEquals(2, Files.readAllLines(archivo.toPath()).size());
        String s = pend.getJSONObject(1).getString("s");
        // The s field of a pending sample is the handle trackConfirmar takes; confirming one
        // sample deletes it from both the pending list and the file.
        assertEquals(1, new JSONObject(p.act.panel.trackConfirmar(s, 1)).getInt("borrados"));
        assertEquals(1, new JSONArray(p.act.panel.trackPendientes()).length());
        assertEquals(1, Files.readAllLines(archivo.toPath()).size());
    }
}
