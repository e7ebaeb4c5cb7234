package co.dravora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NTRIP client against str2str, corrections to the receiver, passwords. */
@RunWith(RobolectricTestRunner.class)
public class NtripTest {

    static String config(Caster c, String montaje, String usuario, String claveId) throws Exception {
        return new JSONObject().put("host", "127.0.0.1").put("puerto", c.puerto).put("montaje", montaje)
                .put("usuario", usuario).put("claveId", claveId).toString();
    }

    @Test
    public void tablaDeFuentesYMontajeEquivocado() throws Exception {
        try (Caster c = new Caster("PRUEBA", null, null)) {
            Pantalla p = new Pantalla();
            p.act.panel.ntripTabla(config(c, "", "", ""));
            JSONObject t = p.esperarEvento("ntripTabla", 5000);
            assertTrue(t.toString(), t.getBoolean("ok"));
            JSONObject f = t.getJSONArray("fuentes").getJSONObject(0);
            assertEquals("PRUEBA", f.getString("montaje"));
            assertEquals("RTCM 3.2", f.getString("formato"));
            assertEquals("PER", f.getString("pais"));
            assertEquals(-12.05, f.getDouble("lat"), 1e-9);
            assertEquals(9600, f.getInt("bitrate"));

            p.act.panel.ntripIniciar(config(c, "OTRO", "", ""));
            Pantalla.esperar(() -> p.de("ntrip").stream().anyMatch(e -> "error".equals(e.optString("estado"))), 5000);
            assertTrue(p.de("ntrip").stream().anyMatch(e -> "montaje".equals(e.optString("detalle"))));
            p.act.panel.ntripDetener();
        }
    }

    @Test
    public void correccionesLleganEnterasAlReceptorConLaClaveGuardada() throws Exception {
        try (Caster c = new Caster("PRUEBA", "topo", "s3creta")) {
            Receptor r = new Receptor();
            Pantalla p = new Pantalla();
            assertTrue(r.conectar(p).getBoolean("conectado"));
            assertEquals("true", p.act.panel.clavesGuardar("caster1", "s3creta"));
            assertEquals("true", p.act.panel.clavesTiene("caster1"));

            assertTrue(new JSONObject(p.act.panel.ntripIniciar(config(c, "PRUEBA", "topo", "caster1"))).getBoolean("ok"));
            Pantalla.esperar(() -> p.de("ntrip").stream().anyMatch(e -> "conectado".equals(e.optString("estado"))), 5000);

            ByteArrayOutputStream enviado = new ByteArrayOutputStream();
            for (int i = 0; i < 3; i++) {
                byte[] base = Rtcm3.estacion(77, -12.05, -77.05, 150.0), obs = Rtcm3.msmVacio(77, 1000L * i);
                c.enviar(base);
                c.enviar(obs);
                enviado.write(base);
                enviado.write(obs);
                Thread.sleep(200);
            }
            byte[] todo = enviado.toByteArray();
            Pantalla.esperar(() -> r.escritos().length >= todo.length, 5000);
            assertArrayEquals(todo, r.escritos());

            JSONObject e = new JSONObject(p.act.panel.ntripEstado());
            assertEquals(todo.length, e.getLong("bytesRecibidos"));
            JSONObject b = e.getJSONObject("base");
            assertEquals(77, b.getInt("id"));
            assertEquals(-12.05, b.getDouble("lat"), 1e-6);
            assertEquals(-77.05, b.getDouble("lon"), 1e-6);
            assertEquals(150.0, b.getDouble("h"), 1e-3);
            assertEquals("MSM7: GPS", e.getString("resumen"));
            assertEquals(3, e.getJSONObject("conteo").getInt("1005"));

            p.act.panel.clavesBorrar("caster1");
            assertEquals("false", p.act.panel.clavesTiene("caster1"));
            // Without a working keystore the password is not kept at all, not even in the clear.
            java.security.Security.removeProvider("AndroidKeyStore");
            assertEquals("false", p.act.panel.clavesGuardar("caster1", "s3creta"));
            assertEquals("false", p.act.panel.clavesTiene("caster1"));
            p.act.panel.ntripDetener();
            assertFalse(new JSONObject(p.act.panel.ntripEstado()).getBoolean("activo"));
        }
    }

    @Test
    public void sinLaClaveElCasterContesta401() throws Exception {
        try (Caster c = new Caster("PRUEBA", "topo", "s3creta")) {
            Pantalla p = new Pantalla();
            p.act.panel.ntripIniciar(config(c, "PRUEBA", "topo", "nadie"));
            Pantalla.esperar(() -> p.de("ntrip").stream().anyMatch(e -> "401".equals(e.optString("detalle"))), 5000);
            p.act.panel.ntripDetener();
        }
    }
}
