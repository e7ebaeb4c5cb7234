package co.dravora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Map services on MapServer, MapCache and the ArcGIS stand-in; tiles and their cache. */
@RunWith(RobolectricTestRunner.class)
public class MapasTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static JSONObject explorar(Pantalla p, String url) {
        int antes = p.de("mapa").size();
        p.act.panel.mapaExplorar(url);
        Pantalla.esperar(() -> p.de("mapa").size() > antes, 15000);
        return p.de("mapa").get(antes);
    }

    static String ruta(JSONObject fuente, int z, int x, int y) {
        return MainActivity.BASE + "/tesela/" + z + "/" + x + "/" + y + "?f=" + Uri.encode(fuente.toString());
    }

    @Test
    public void explorarLosTresServiciosYUnPuertoCerrado() throws Exception {
        try (Mapas m = new Mapas(tmp.getRoot())) {
            Pantalla p = new Pantalla();
            JSONObject wms = explorar(p, m.wms + "SERVICE=WMS");
            assertTrue(wms.toString(), wms.getBoolean("ok"));
            JSONArray capas = wms.getJSONObject("servicio").getJSONArray("capas");
            JSONObject capa = capas.getJSONObject(capas.length() - 1);
            assertEquals("zona", capa.getString("nombre"));
            assertEquals(-77.25, capa.getJSONArray("caja").getDouble(0), 0.01);

            JSONObject wmts = explorar(p, m.wmts).getJSONObject("servicio");
            assertEquals("wmts", wmts.getString("clase"));
            capa = wmts.getJSONArray("capas").getJSONObject(0);
            assertEquals("zona", capa.getString("nombre"));
            assertEquals(4, capa.getJSONArray("caja").length());

            JSONObject ags = explorar(p, m.arcgis.url()).getJSONObject("servicio");
            assertEquals("arcgis", ags.getString("clase"));
            assertEquals("zona", ags.getJSONArray("capas").getJSONObject(0).getString("nombre"));
            assertEquals(Mapas.CAJA[0], ags.getJSONObject("extent").getDouble("xmin"), 1e-6);
            assertTrue(ags.getBoolean("cache"));

            JSONObject cerrado = explorar(p, "http://127.0.0.1:" + Caster.libre() + "/wms?SERVICE=WMS");
            assertEquals("red", cerrado.getString("error"));
        }
    }

    @Test
    public void teselaPorLaRutaYLuegoDelCache() throws Exception {
        Pantalla p;
        JSONObject fuente;
        byte[] primera;
        try (Mapas m = new Mapas(tmp.getRoot())) {
            p = new Pantalla();
            JSONObject wmts = explorar(p, m.wmts).getJSONObject("servicio");
            fuente = new JSONObject().put("clase", "wmts").put("url", wmts.getString("url")).put("capa", "zona")
                    .put("estilo", "default").put("conjunto", "GoogleMapsCompatible").put("formato", "image/png");
            WebResourceResponse r = p.act.responder(ruta(fuente, 7, 36, 68));
            assertEquals("image/png", r.getMimeType());
            primera = PanelTest.leer(r.getData());
            assertEquals("png", Servicios.formatoImagen(primera));
        }
        // Con el servidor ya apagado, la misma tesela sale del caché.
        byte[] segunda = PanelTest.leer(p.act.responder(ruta(fuente, 7, 36, 68)).getData());
        assertArrayEquals(primera, segunda);
        assertEquals(1, new JSONObject(p.act.panel.cacheEstado()).getInt("archivos"));
        assertEquals(404, p.act.responder(ruta(fuente, 7, 37, 68)).getStatusCode());
    }

    @Test
    public void descargaSinRedYVaciar() throws Exception {
        try (Mapas m = new Mapas(tmp.getRoot())) {
            Pantalla p = new Pantalla();
            JSONObject fuente = new JSONObject().put("clase", "arcgis").put("url", m.arcgis.url()).put("modo", "tile");
            JSONArray caja = new JSONArray().put(-77.1).put(-12.4).put(-76.5).put(-11.8);
            int total = Servicios.teselasDe(new double[]{-77.1, -12.4, -76.5, -11.8}, 8, 10, 1000).size();
            JSONObject r = new JSONObject(p.act.panel.teselasDescargar(new JSONObject().put("fuente", fuente)
                    .put("caja", caja).put("zMin", 8).put("zMax", 10).put("tope", 1000).toString()));
            assertEquals(total, r.getInt("total"));
            JSONObject fin = p.esperarEvento("teselas", 30000);
            assertEquals(total, fin.getInt("guardadas"));
            assertEquals(false, fin.getBoolean("cortada"));
            assertEquals(total, new JSONObject(p.act.panel.cacheEstado()).getInt("archivos"));
            File[] guardados = new File(p.act.getCacheDir(), "teselas").listFiles();
            assertTrue(guardados != null && guardados.length > 0);
            assertTrue(Files.size(guardados[0].toPath()) > CacheTeselas.CABECERA);

            // Con un tope menor, la lista se corta.
            r = new JSONObject(p.act.panel.teselasDescargar(new JSONObject().put("fuente", fuente)
                    .put("caja", caja).put("zMin", 8).put("zMax", 10).put("tope", 2).toString()));
            assertTrue(r.getBoolean("cortada"));
            assertEquals(2, r.getInt("total"));
            Pantalla.esperar(() -> p.de("teselas").size() == 2, 10000);

            assertEquals(String.valueOf(total), p.act.panel.cacheVaciar());
            assertEquals(0, new JSONObject(p.act.panel.cacheEstado()).getInt("archivos"));
        }
    }
}
