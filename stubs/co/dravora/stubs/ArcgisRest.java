/*
 * Stand-in ArcGIS REST MapServer for this machine's tests: no served package speaks that
 * protocol. It listens on 127.0.0.1 and answers /arcgis/rest/services/<name>/MapServer with the
 * f=json description the app reads (extent, spatial reference, Web Mercator tile grid, layers),
 * and its tile/<z>/<y>/<x> and export?bbox=...&size=w,h requests by handing them on as GetMap to
 * a real WMS (MapServer).
 */
package co.dravora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ArcgisRest implements AutoCloseable {
    static final double O = 20037508.342789244;

    private final HttpServer servidor;
    private final String nombre, wms, capa;
    private final double[] extension;
    private final int niveles;

    /** wms: GetMap base URL ending in "?" or "&"; extension: xmin, ymin, xmax, ymax in EPSG:3857. */
    public ArcgisRest(String nombre, String wms, String capa, double[] extension, int niveles) throws IOException {
        this.nombre = nombre;
        this.wms = wms;
        this.capa = capa;
        this.extension = extension;
        this.niveles = niveles;
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/arcgis/rest/services/" + nombre + "/MapServer", this::atender);
        servidor.start();
    }

    /** The service URL. */
    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/arcgis/rest/services/" + nombre + "/MapServer";
    }

    private void atender(HttpExchange h) throws IOException {
        String[] ruta = h.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        Map<String, String> q = consulta(h.getRequestURI().getRawQuery());
        try {
            int n = ruta.length;
            if (n >= 4 && ruta[n - 4].equals("tile")) {
                int z = Integer.parseInt(ruta[n - 3]), y = Integer.parseInt(ruta[n - 2]), x = Integer.parseInt(ruta[n - 1]);
                double paso = 2 * O / (1 << z);
                imagen(h, (-O + x * paso) + "," + (O - (y + 1) * paso) + "," + (-O + (x + 1) * paso) + "," + (O - y * paso), "256,256");
            } else if (ruta[n - 1].equals("export")) {
                // The image bytes are always returned and f is ignored, whereas ArcGIS sends the
                // image itself only for f=image.
                imagen(h, q.getOrDefault("bbox", ""), q.getOrDefault("size", "256,256"));
            } else if (ruta[n - 1].equals("MapServer") && "json".equals(q.get("f"))) {
                responder(h, 200, "application/json", descripcion().getBytes(StandardCharsets.UTF_8));
            } else {
                // Other operations and formats get 404 here, such as the HTML page that ArcGIS
                // serves when f is absent.
                responder(h, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            responder(h, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"pedido\"}}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String descripcion() {
        StringBuilder lods = new StringBuilder();
        for (int z = 0; z < niveles; z++)
            lods.append(z > 0 ? "," : "").append(String.format(Locale.ROOT,
                    "{\"level\":%d,\"resolution\":%.10f,\"scale\":%.4f}", z, 2 * O / 256 / (1 << z), 559082264.0287178 / (1 << z)));
        String sr = "{\"wkid\":102100,\"latestWkid\":3857}";
        return String.format(Locale.ROOT, "{\"currentVersion\":10.91,\"serviceDescription\":\"Servicio de prueba\","
                + "\"mapName\":\"%s\",\"copyrightText\":\"Pruebas\",\"capabilities\":\"Map,Query\","
                + "\"supportedImageFormatTypes\":\"PNG32,PNG\",\"maxImageWidth\":4096,\"maxImageHeight\":4096,"
                + "\"spatialReference\":%s,\"singleFusedMapCache\":true,"
                + "\"fullExtent\":{\"xmin\":%f,\"ymin\":%f,\"xmax\":%f,\"ymax\":%f,\"spatialReference\":%s},"
                + "\"tileInfo\":{\"rows\":256,\"cols\":256,\"dpi\":96,\"format\":\"PNG\",\"origin\":{\"x\":%f,\"y\":%f},"
                + "\"spatialReference\":%s,\"lods\":[%s]},"
                + "\"layers\":[{\"id\":0,\"name\":\"%s\",\"parentLayerId\":-1}]}",
                nombre, sr, extension[0], extension[1], extension[2], extension[3], sr, -O, O, sr, lods, capa);
    }

    /** GetMap of the layer for that Web Mercator box, handed back as it came. */
    private void imagen(HttpExchange h, String bbox, String tam) throws IOException {
        String[] wh = tam.split(",");
        URL u = new URL(wms + "SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=" + capa
                + "&STYLES=&FORMAT=image/png&SRS=EPSG:3857&BBOX=" + bbox + "&WIDTH=" + wh[0] + "&HEIGHT=" + wh[1]);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            responder(h, c.getResponseCode(), c.getContentType(), in.readAllBytes());
        } finally {
            c.disconnect();
        }
    }

    private static Map<String, String> consulta(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i).toLowerCase(Locale.ROOT), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void responder(HttpExchange h, int codigo, String tipo, byte[] cuerpo) throws IOException {
        h.getResponseHeaders().set("Content-Type", tipo == null ? "application/octet-stream" : tipo);
        h.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream o = h.getResponseBody()) {
            o.write(cuerpo);
        }
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
