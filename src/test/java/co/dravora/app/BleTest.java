/*
 * Tests the external GNSS receiver over BLE, using `Receptor` as the device and `Pantalla` as the
 * page. A scan reports the devices it finds as "ble" events until it is stopped. After connecting,
 * the NMEA bytes the test sends become fix and sky events, per-sentence counts and, while
 * recording, a raw file. Panel commands are written to the device, and a stall in the watched
 * counts makes the app resend its start commands. A device that never answers ends in a timeout
 * error.
 */
package co.dravora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** External receiver over BLE, its commands and re-arming, raw recording. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    /**
     * `Nmea.conChecksum` appends the checksum. 1203.00000 S is 12° 3′ = 12.05°, giving -12.05, and
     * 07703.00000 W gives -77.05. Quality is 4, and the height checked is 150.0 altitude plus 20.0
     * geoid separation = 170.0. The GSV sentence lists two satellites, 05 and 12.
     */
    static final String GGA = Nmea.conChecksum("$GPGGA,123519.00,1203.00000,S,07703.00000,W,4,12,0.8,150.0,M,20.0,M,1.2,0001");
    static final String GSV = Nmea.conChecksum("$GPGSV,1,1,02,05,45,120,40,12,30,200,35");

    @Test
    public void escaneoDaLaListaYTerminaAlDetener() throws Exception {
        Receptor r = new Receptor();
        shadowOf(r.dispositivo).setName("GNSS Prueba");
        Pantalla p = new Pantalla();
        p.act.panel.bleEscanear(60000);
        // `idle` lets the scan start, so the shadow scanner holds the callback that the next line
        // takes.
        Pantalla.idle();
        ScanCallback cb = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
        cb.onScanResult(1, new ScanResult(r.dispositivo, null, -60, 0));
        JSONObject e = p.esperarEvento("ble", 1000);
        JSONObject fila = e.getJSONArray("dispositivos").getJSONObject(0);
        assertEquals(Receptor.DIRECCION, fila.getString("direccion"));
        assertEquals("GNSS Prueba", fila.getString("nombre"));
        // Events during the scan carry `final` false. `bleDetener` sends one last event with
        // `final` true and the list gathered so far.
        assertFalse(e.getBoolean("final"));
        p.act.panel.bleDetener();
        e = p.esperarEvento("ble", 1000);
        assertTrue(e.getBoolean("final"));
        assertEquals(1, e.getJSONArray("dispositivos").length());
    }

    @Test
    public void posicionCieloComandosYGrabacion() throws Exception {
        Receptor r = new Receptor();
        Pantalla p = new Pantalla();
        JSONObject c = r.conectar(p);
        assertTrue(c.toString(), c.getBoolean("conectado"));
        assertEquals("Nordic UART", c.getString("perfil"));
        // Connecting also starts `GpsServicio`.
        assertEquals(GpsServicio.class.getName(), shadowOf(p.act.getApplication()).getNextStartedService().getComponent().getClassName());

        assertTrue(new JSONObject(p.act.panel.grabadorIniciar("prueba.bin", "todo")).getBoolean("ok"));
        String datos = GGA + "\r\n" + GSV + "\r\n";
        r.enviar(datos);
        JSONObject fix = p.esperarEvento("receptorFix", 2000);
        assertEquals(4, fix.getInt("calidad"));
        assertEquals(-12.05, fix.getDouble("lat"), 1e-9);
        assertEquals(-77.05, fix.getDouble("lon"), 1e-9);
        assertEquals(170.0, fix.getDouble("h"), 1e-9);
        // The sky event can arrive more than once, so the test waits for one with both satellites
        // and then reads the latest.
        Pantalla.esperar(() -> p.de("receptorCielo").stream().anyMatch(o -> o.optJSONArray("sats").length() == 2), 3000);
        JSONArray sats = p.de("receptorCielo").get(p.de("receptorCielo").size() - 1).getJSONArray("sats");
        assertEquals(5, sats.getJSONObject(0).getInt("n"));
        assertEquals(12, sats.getJSONObject(1).getInt("n"));
        // Counts are kept per sentence key. One GGA was sent, so "N:GGA" is 1.
        assertEquals(1L, new JSONObject(p.act.panel.receptorEstado()).getJSONObject("conteos").getLong("N:GGA"));

        // La grabación "todo" guarda los bytes tal como llegaron.
        Pantalla.esperar(() -> p.act.grabador.bytes() == datos.length(), 2000);
        assertEquals(datos.length(), new JSONObject(p.act.panel.grabadorEstado()).getLong("bytes"));
        assertEquals("prueba.bin", new JSONObject(p.act.panel.grabadorDetener()).getString("archivo"));
        assertArrayEquals(datos.getBytes("US-ASCII"),
                Files.readAllBytes(new File(new File(p.act.getFilesDir(), MainActivity.CRUDOS), "prueba.bin").toPath()));

        // Un comando del panel va a la característica de escritura.
        assertTrue(new JSONObject(p.act.panel.receptorComando("unlogall")).getBoolean("enviado"));
        // Commands are sent with CR LF appended.
        assertTrue(r.escrito().endsWith("unlogall\r\n"));

        // Con las cuentas de GGA quietas más allá del límite se reenvían los comandos de arranque.
        p.act.panel.receptorRearme("[\"log gpgga ontime 1\"]", "[\"N:GGA\"]", 2000);
        Pantalla.esperar(() -> r.escrito().endsWith("log gpgga ontime 1\r\n"), 6000);
        assertEquals("pidiendo", new JSONObject(p.act.panel.receptorEstado()).getJSONObject("rearme").getString("estado"));

        p.act.panel.receptorDesconectar();
        assertFalse(p.esperarEvento("receptor", 1000).getBoolean("conectado"));
    }

    @Test
    public void receptorQueNoContestaDaError() throws Exception {
        new Receptor();
        Pantalla p = new Pantalla();
        p.act.panel.receptorConectar(Receptor.DIRECCION);
        // A device that never answers produces "ble_tiempo" once `Ble.CONECTAR_MS` has passed. The
        // wait adds 5 s of slack.
        assertEquals("ble_tiempo", p.esperarEvento("receptor", Ble.CONECTAR_MS + 5000).getString("error"));
    }
}
