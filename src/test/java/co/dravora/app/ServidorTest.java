/*
 * Tests the app's NTRIP server against a local CasterNtrip. The first test connects a simulated
 * receiver and subscribes a client, built from the app's own Ntrip class, to the caster's
 * mountpoint. It then starts the server from the panel and checks that only the receiver's RTCM
 * frames reach that client, byte for byte, and that the status counts them. It also checks that
 * start and stop each issue a started-service intent with the puente extra true, then false. The
 * second test stores the wrong password and expects a 401 event and an error status.
 */
package co.dravora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.dravora.stubs.CasterNtrip;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receiver's RTCM frames streamed to a caster by NtripServidor. */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

    /**
     * claveId is the id under which clavesGuardar stored the password; the two tests store a right
     * and a wrong password under that same id.
     */
    static String config(CasterNtrip c, int version, String claveId) throws Exception {
        return new JSONObject().put("host", "127.0.0.1").put("puerto", c.puerto()).put("montaje", "BASE1")
                .put("usuario", "topo").put("claveId", claveId).put("version", version).toString();
    }

    @Test
    public void lasTramasDelReceptorLleganAlCaster() throws Exception {
        try (CasterNtrip caster = new CasterNtrip("BASE1", "topo", "fuente1")) {
            Receptor r = new Receptor();
            Pantalla p = new Pantalla();
            assertTrue(r.conectar(p).getBoolean("conectado"));
            // Un cliente del caster, con el propio Ntrip de la app.
            Ntrip.Config cc = new Ntrip.Config();
            cc.host = "127.0.0.1";
            cc.puerto = caster.puerto();
            cc.montaje = "BASE1";
            ByteArrayOutputStream recibido = new ByteArrayOutputStream();
            Ntrip cliente = new Ntrip(cc, new Ntrip.Oyente() {
                @Override public void alDatos(byte[] b, int n) { synchronized (recibido) { recibido.write(b, 0, n); } }
                @Override public void alEstado(String estado, String detalle) { }
            });
            cliente.iniciar();
            // The client has to be on the caster before any frame goes out, because the caster
            // hands each chunk only to clients present at that moment. Earlier bytes would be lost
            // and the array comparison would fail.
            Pantalla.esperar(() -> cliente.conectadoDesde > 0, 5000);

            p.act.panel.clavesGuardar("fuente1", "fuente1");
            assertTrue(new JSONObject(p.act.panel.servidorIniciar(config(caster, 2, "fuente1"))).getBoolean("ok"));
            Pantalla.esperar(() -> p.de("servidor").stream().anyMatch(e -> "conectado".equals(e.optString("estado"))), 5000);
            Intent i = shadowOf(p.act.getApplication()).getNextStartedService();
            while (i != null && !i.getBooleanExtra("puente", false)) i = shadowOf(p.act.getApplication()).getNextStartedService();
            assertTrue("aviso del puente", i != null);

            ByteArrayOutputStream enviado = new ByteArrayOutputStream();
            for (int k = 0; k < 3; k++) {
                // Longitudes -77, -76 and -75 give three frames with distinct position bytes.
                byte[] trama = Rtcm3.estacion(5, -12.0, -77.0 + k, 100);
                enviado.write(trama);
                // Algo de NMEA entre tramas: al caster solo van las RTCM.
                r.enviar(BleTest.GGA + "\r\n");
                r.enviar(trama);
            }
            byte[] esperado = enviado.toByteArray();
            // Waits for as many bytes as were sent. The exact comparison then also fails if any
            // NMEA byte leaked in between the frames.
            Pantalla.esperar(() -> { synchronized (recibido) { return recibido.size() >= esperado.length; } }, 5000);
            synchronized (recibido) { assertArrayEquals(esperado, recibido.toByteArray()); }
            JSONObject e = new JSONObject(p.act.panel.servidorEstado());
            assertEquals(3, e.getLong("tramasEnviadas"));
            assertEquals(esperado.length, e.getLong("bytesEnviados"));

            p.act.panel.servidorDetener();
            Pantalla.esperar(() -> p.de("servidor").stream().anyMatch(o -> "detenido".equals(o.optString("estado"))), 5000);
            Pantalla.idle();
            i = shadowOf(p.act.getApplication()).getNextStartedService();
            // A default of true makes the assertion fail when the extra is missing, so only an
            // explicit false passes.
            assertFalse(i.getBooleanExtra("puente", true));
            cliente.detener();
        }
    }

    @Test
    public void claveEquivocadaDa401() throws Exception {
        try (CasterNtrip caster = new CasterNtrip("BASE1", "topo", "fuente1")) {
            Pantalla p = new Pantalla();
            // The caster expects "fuente1", so the server is refused.
            p.act.panel.clavesGuardar("fuente1", "otra");
            p.act.panel.servidorIniciar(config(caster, 1, "fuente1"));
            Pantalla.esperar(() -> p.de("servidor").stream().anyMatch(e -> "401".equals(e.optString("detalle"))), 5000);
            assertEquals("error", new JSONObject(p.act.panel.servidorEstado()).getString("estado"));
            p.act.panel.servidorDetener();
        }
    }
}
