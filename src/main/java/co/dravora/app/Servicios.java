/*
 * Fetches map-service metadata and tile images over HTTP, and turns them into the JSON
 * descriptions and tile URLs the rest of the program works with. explorar picks a service class
 * from the URL text. It requests the matching capabilities document through pedir and normalizes
 * it into a JSONObject keyed by clase. urlTesela later reads a source object with those keys, plus
 * fields such as capa, estilo, conjunto, modo or matrices that the explorar methods never set
 * themselves, to build the URL of tile z/x/y. tesela then downloads and checks that tile. Tile
 * geometry is always the global 256-pixel Web Mercator grid built from O and RES0. The only shared
 * state is the volatile agente and referente headers that every request reads.
 */
package co.dravora.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Red, exploración de servicios de mapas (XYZ, WMTS, WMS y ArcGIS MapServer/ImageServer) y armado de
 * las URLs de sus teselas.
 */
final class Servicios {

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private Servicios() {}

    /** Tope del cuerpo de respuesta: uno más grande es error. */
    static final int MAX_BYTES = 24 * 1024 * 1024;
    /**
     * Timeouts in milliseconds for setConnectTimeout and setReadTimeout. The read timeout bounds
     * each blocking read, not the whole download, so a slow but steady body is limited only by
     * MAX_BYTES.
     */
    static final int CONECTAR_MS = 12000;
    static final int LEER_MS = 30000;

    /** User-Agent de todas las peticiones. */
    static volatile String agente = "SIG Topografia";

    /** Referer opcional de las peticiones; null = no se manda. */
    static volatile String referente = null;

    /** Respuesta HTTP ya leída. */
    static final class Respuesta {
        /**
         * HTTP status from getResponseCode. Callers treat 400 and above as failure, and tesela
         * treats 204 the same as 404.
         */
        int codigo;
        /**
         * Content-Type header, kept as an empty string rather than null when the server sends
         * none. tesela overwrites it with the type derived from the image bytes.
         */
        String mime = "";
        /**
         * Raw Cache-Control header, or null when absent.
         */
        String cacheControl;
        /** Cuerpo de la respuesta. */
        byte[] datos = new byte[0];
        /** Mira los bytes mágicos, no el mime. */
        boolean esImagen() { return formatoImagen(datos) != null; }
        /**
         * The URL that was asked for, stored before redirects, so it may differ from where the
         * body finally came from.
         */
        String url;
    }

    // ----- HTTP -----

    static Respuesta pedir(String url, String accepts) throws IOException {
        // Opens the connection, sends the shared headers and reads the whole body into memory. The
        // finally block always closes the stream and disconnects. On an error status the body
        // comes from the error stream, so the service's error text stays available to callers.
        // Low-level exceptions become short codes: red, tiempo, ssl, http_claro, or grande when
        // the body passes MAX_BYTES.
        HttpURLConnection con = null;
        InputStream in = null;
        try {
            // A malformed URL raises MalformedURLException, an IOException, which reaches the
            // generic catch below and is rethrown unchanged.
            URL u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(CONECTAR_MS);
            con.setReadTimeout(LEER_MS);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", agente);
            if (referente != null) con.setRequestProperty("Referer", referente);
            con.setRequestProperty("Accept", accepts != null ? accepts : "*/*");
            // Asks for the body without content encoding, so the bytes read can be inspected
            // directly as image or text.
            con.setRequestProperty("Accept-Encoding", "identity");
            Respuesta r = new Respuesta();
            r.url = url;
            // getResponseCode is what actually sends the request, so connection and timeout
            // exceptions surface from here.
            r.codigo = con.getResponseCode();
            r.mime = con.getContentType() == null ? "" : con.getContentType();
            r.cacheControl = con.getHeaderField("Cache-Control");
            in = r.codigo >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream(64 * 1024);
                byte[] tmp = new byte[32 * 1024];
                int n, total = 0;
                // Reads until read returns 0 or -1. The running total is checked before each
                // write, so a body of exactly MAX_BYTES is kept and one more byte aborts. The
                // grande exception thrown here passes through the generic IOException catch
                // unchanged.
                while ((n = in.read(tmp)) > 0) {
                    total += n;
                    if (total > MAX_BYTES) throw new IOException("grande");
                    buf.write(tmp, 0, n);
                }
                r.datos = buf.toByteArray();
            }
            return r;
        } catch (UnknownHostException e) {
            // These catches come before the generic IOException one because each type is an
            // IOException subclass. Only the code is kept; the original cause is dropped.
            throw new IOException("red");
        } catch (SocketTimeoutException e) {
            throw new IOException("tiempo");
        } catch (ConnectException e) {
            throw new IOException("red");
        } catch (SSLException e) {
            throw new IOException("ssl");
        } catch (IOException e) {
            // http sin cifrar rechazado por el sistema (Cleartext not permitted): código legible
            // en vez del mensaje técnico.
            if (e.getMessage() != null
                    && e.getMessage().toLowerCase(Locale.ROOT).contains("cleartext")) {
                // Matches any message containing cleartext in any letter case, so the platform
                // refusal of plain http becomes the code http_claro.
                throw new IOException("http_claro");
            }
            throw e;
        } finally {
            // A failure while closing is ignored so it never hides the result or the exception
            // already under way.
            if (in != null) { try { in.close(); } catch (IOException ignored) {} }
            if (con != null) con.disconnect();
        }
    }

    /** jpeg/png/webp/gif por los bytes mágicos; null si no es ninguno. */
    static String formatoImagen(byte[] d) {
        // Needs at least 12 bytes because the WebP test reads offsets 8 to 11. A shorter body is
        // never an image, even if it starts with a JPEG marker.
        if (d == null || d.length < 12) return null;
        // Masking with 0xff turns the signed bytes into 0–255 so they can be compared with hex
        // values such as 0xff and 0x89.
        int a = d[0] & 0xff, b = d[1] & 0xff, c = d[2] & 0xff;
        if (a == 0xff && b == 0xd8 && c == 0xff) return "jpeg";
        // After the 0x89 byte, the PNG signature's next three bytes are the ASCII letters P, N and
        // G. ASCII values are the same whether the byte is signed or not, so no masking is needed
        // for them.
        if (a == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        // WebP is a RIFF container: RIFF at offset 0, then a 4-byte size, then WEBP at offset 8.
        if (d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "webp";
        if (a == 'G' && b == 'I' && c == 'F') return "gif";
        return null;
    }

    /**
     * Turns a name from formatoImagen back into a MIME type. A null or unknown name gives
     * application/octet-stream.
     */
    static String mimeDeFormato(String f) {
        return "jpeg".equals(f) ? "image/jpeg" : "png".equals(f) ? "image/png"
                : "webp".equals(f) ? "image/webp" : "gif".equals(f) ? "image/gif"
                : "application/octet-stream";
    }

    /** Codifica en UTF-8 para URL, con los espacios como %20 en vez de "+". */
    static String codificar(String v) {
        try {
            // Example: "a b+c" becomes "a+b%2Bc" from URLEncoder and then "a%20b%2Bc". A literal
            // plus is already %2B, so replacing "+" only touches the encoded spaces. A null value
            // encodes as an empty string.
            return URLEncoder.encode(v == null ? "" : v, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) { return v; }
    }

    // ----- detección de clase -----

    /** Clase de servicio según la URL: xyz, wmts, wms o arcgis. */
    static String claseDe(String url) {
        // Tests run in order and the first match wins. A URL containing {z}, {x} and {y} is xyz
        // even if it also says wms. A path like .../rest/services/X/MapServer/WMSServer? is wms,
        // because the /wmsserver test runs before the arcgis one.
        String u = url == null ? "" : url.trim();
        String ml = u.toLowerCase(Locale.ROOT);
        // XYZ: {z}{x}{y} o {-y} (TMS invertido)
        if (ml.contains("{z}") && ml.contains("{x}") && (ml.contains("{y}") || ml.contains("{-y}")))
            return "xyz";
        // WMTS RESTful templates are recognized by their three placeholders, compared in lower
        // case.
        if (ml.contains("{tilematrix}") && ml.contains("{tilerow}") && ml.contains("{tilecol}"))
            return "wmts";
        // The /wmts test also matches longer path segments that start with /wmts.
        if (ml.contains("service=wmts") || ml.contains("wmtscapabilities") || ml.contains("/wmts"))
            return "wmts";
        // The endsWith test covers a bare .../wms with no query. Any URL that matches none of the
        // rules also ends up as wms.
        if (ml.contains("service=wms") || ml.contains("/wmsserver") || ml.contains("/wms?")
                || ml.endsWith("/wms") || ml.contains("/ows?") || ml.contains("/wms/"))
            return "wms";
        // ArcGIS needs both the REST services path and a MapServer or ImageServer segment.
        if (ml.contains("/rest/services/") && (ml.contains("/mapserver") || ml.contains("/imageserver")))
            return "arcgis";
        // por defecto, WMS
        return "wms";
    }

    /** ([0] = base sin query, [1] = query) con la entrada recortada y sin "&" sobrante al final. */
    static String[] partir(String url) {
        String u = url.trim();
        int q = u.indexOf('?');
        if (q < 0) return new String[]{u, ""};
        String query = u.substring(q + 1);
        if (query.endsWith("&")) query = query.substring(0, query.length() - 1);
        return new String[]{u.substring(0, q), query};
    }

    // ----- explorar: devuelve JSON normalizado -----

    /**
     * Reconoce la URL y la explora. Devuelve un JSONObject con {@code clase} y el resto de campos según
     * clase; lanza IOException con código de error ("url", "red", "tiempo", "ssl", "http&lt;código&gt;",
     * "respuesta", "tipo", "servicio:mensaje"...) cuando no puede.
     */
    static JSONObject explorar(String url) throws IOException {
        // The http prefix test also accepts https. Any other scheme, null or blank input gives the
        // code url.
        if (url == null || !url.trim().toLowerCase(Locale.ROOT).startsWith("http"))
            throw new IOException("url");
        // claseDe trims on its own; the trimmed URL is what each explorar method gets.
        String clase = claseDe(url);
        try {
            if ("xyz".equals(clase)) return explorarXyz(url.trim());
            if ("arcgis".equals(clase)) return explorarArcgis(url.trim());
            if ("wmts".equals(clase)) return explorarWmts(url.trim());
            return explorarWms(url.trim());
        } catch (JSONException e) {
            throw new IOException("respuesta");
        }
    }

    /**
     * Makes no network request; it only records the template and derives a short title from it.
     */
    private static JSONObject explorarXyz(String url) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("clase", "xyz");
        o.put("url", url);
        // título = host de la plantilla con los marcadores en 0; si no es URL válida, la plantilla
        String titulo = url.replace("{s}", "a").replace("{z}", "0").replace("{x}", "0").replace("{y}", "0").replace("{-y}", "0");
        // Placeholders are first given sample values so that new URL can parse the template; for
        // example, a host starting with {s}. becomes a host starting with a. Any parse failure
        // leaves the whole template as the title.
        try {
            titulo = new URL(titulo).getHost();
        } catch (Exception e) {
            titulo = url;
        }
        o.put("titulo", titulo);
        return o;
    }

    /**
     * Asks the service for its f=json description and flattens it into a clase=arcgis object:
     * title, extent, spatial reference, layers and whether its tile cache fits the standard grid.
     * Error codes are http<code>, respuesta, or servicio:<message> when the JSON has an error
     * object.
     */
    static JSONObject explorarArcgis(String url) throws IOException, JSONException {
        String[] sq = partir(url);
        // Trailing slashes are dropped so the pattern and the segment-based fallback title both
        // work.
        String base = sq[0].replaceAll("/+$", "");
        // tolera que pegue la URL profunda (.../MapServer/export o .../layers)
        Matcher mt = Pattern.compile("(?i)^(.*/(MapServer|ImageServer))").matcher(base);
        // The greedy (.*) keeps the path up to the last MapServer or ImageServer segment. For
        // example, .../Base/MapServer/export becomes .../Base/MapServer.
        if (mt.find()) base = mt.group(1);
        // se conserva la query propia (p. ej. token) sin f ni service/request/version
        String extra = quitarParam(sq[1], "f");
        // Example: a pasted query "token=t&f=image" leaves extra = "token=t", and the request goes
        // to base?token=t&f=json. With no extra the URL is base?f=json.
        Respuesta r = pedir(base + "?" + extra + (extra.length() > 0 ? "&" : "") + "f=json",
                "application/json");
        if (r.codigo >= 400) throw new IOException("http" + r.codigo);
        JSONObject j;
        try {
            // The body is decoded as UTF-8. A body that is not a JSON object is reported as
            // respuesta.
            j = new JSONObject(new String(r.datos, "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("respuesta");
        }
        // Errors can come back with a success status inside an error object, so this is checked
        // after the HTTP status. Code 499 gets a fixed message instead of the service's own.
        if (j.has("error")) {
            JSONObject err = j.optJSONObject("error");
            String msg = err != null ? err.optString("message", "") : "";
            throw new IOException("servicio:" + (err != null && err.optInt("code") == 499
                    ? "falta el token (servicio privado)" : msg));
        }
        // Any base that does not end in imageserver is reported as MapServer.
        boolean imageServer = base.toLowerCase(Locale.ROOT).endsWith("imageserver");
        JSONObject o = new JSONObject();
        o.put("clase", "arcgis");
        o.put("tipo", imageServer ? "ImageServer" : "MapServer");
        o.put("url", base);
        if (extra.length() > 0) o.put("extra", extra);
        String nombre = j.optString("name", "");
        // Without a name, the segment before the last one is used. Example:
        // .../services/Folder/Roads/MapServer gives Roads.
        if (nombre.length() == 0) {
            String[] segs = base.split("/");
            nombre = segs.length >= 2 ? segs[segs.length - 2] : base;
        }
        o.put("titulo", nombre);
        // serviceDescription y, si falta, description
        o.put("descripcion", primeroNoVacio(j.optString("serviceDescription", ""),
                j.optString("description", "")));
        o.put("atribucion", j.optString("copyrightText", ""));
        o.put("capacidades", j.optString("capabilities", ""));
        o.put("formatos", j.optString("supportedImageFormatTypes", ""));
        // Missing numeric fields come out as 0, and missing text fields as empty strings.
        o.put("maxAncho", j.optInt("maxImageWidth", 0));
        o.put("maxAlto", j.optInt("maxImageHeight", 0));
        o.put("bandas", j.optInt("bandCount", 0));
        o.put("pixelTipo", j.optString("pixelType", ""));
        // caja en el CRS nativo: fullExtent > extent > initialExtent
        JSONObject fe = j.optJSONObject("fullExtent");
        if (fe == null) fe = j.optJSONObject("extent");
        if (fe == null) fe = j.optJSONObject("initialExtent");
        JSONObject sr0 = j.optJSONObject("spatialReference");
        if (fe != null) {
            JSONObject caja = new JSONObject();
            caja.put("xmin", fe.optDouble("xmin"));
            caja.put("ymin", fe.optDouble("ymin"));
            caja.put("xmax", fe.optDouble("xmax"));
            caja.put("ymax", fe.optDouble("ymax"));
            JSONObject srB = fe.optJSONObject("spatialReference");
            // The extent's own spatial reference is preferred, with the service-level one as
            // fallback.
            if (srB == null) srB = sr0;
            caja.put("wkid", wkidDe(srB));
            o.put("extent", caja);
        }
        // 0 means wkidDe could not tell the spatial reference.
        o.put("wkid", wkidDe(sr0));
        // pixel is written only when the service reports pixelSizeX.
        if (j.has("pixelSizeX")) o.put("pixel", j.optDouble("pixelSizeX"));
        JSONObject ti = j.optJSONObject("tileInfo");
        boolean teselable = false;
        // The cache counts as usable only when it is Web Mercator, its origin is the north-west
        // corner within 1 metre, its tiles are 256×256, and every level matches a standard zoom.
        if (ti != null) {
            int wkt = wkidDe(ti.optJSONObject("spatialReference"));
            int rows = ti.optInt("rows", 256);
            int cols = ti.optInt("cols", 256);
            JSONArray lods = ti.optJSONArray("lods");
            JSONObject origen = ti.optJSONObject("origin");
            // Any of these codes counts as Web Mercator.
            boolean mercator = wkt == 3857 || wkt == 102100 || wkt == 900913 || wkt == 102113;
            // el origen debe ser la esquina noroeste de Web Mercator (-O, O)
            boolean alineado = origen != null
                    && Math.abs(origen.optDouble("x") + O) < 1.0
                    && Math.abs(origen.optDouble("y") - O) < 1.0;
            JSONArray niveles = new JSONArray();
            if (mercator && alineado && rows == 256 && cols == 256 && lods != null) {
                teselable = true;
                for (int i = 0; i < lods.length(); i++) {
                    JSONObject lod = lods.getJSONObject(i);
                    int nivel = lod.optInt("level", -1);
                    double res = lod.optDouble("resolution", 0);
                    if (nivel < 0 || res <= 0) continue;
                    // Example: resolution 19567.87924100512 gives RES0/res = 8, so zf = 3, and
                    // that level must be 3. A drift of more than 0.02 in log2 units, or a
                    // different level number, rejects the whole cache.
                    double zf = Math.log(RES0 / res) / Math.log(2);
                    // el nivel debe coincidir con el zoom estándar que da su resolución
                    if (Math.abs(zf - Math.round(zf)) > 0.02 || Math.round(zf) != nivel) {
                        teselable = false;
                        break;
                    }
                    // niveles lists only the levels that passed. It is written only if every level
                    // passed, since one failure breaks out and clears teselable.
                    niveles.put(nivel);
                }
            }
            if (teselable) o.put("niveles", niveles);
        }
        // cache is always written, even when tileInfo is missing.
        o.put("cache", teselable);
        // cacheAjena marks a service that has a fused cache which is not on the standard grid, so
        // that cache cannot be used as z/y/x tiles.
        if (j.optBoolean("singleFusedMapCache", false) && !teselable) o.put("cacheAjena", true);
        JSONArray layers = j.optJSONArray("layers");
        if (layers != null) {
            JSONArray capas = new JSONArray();
            // At most 300 layers are listed. A layer without an id gets its position in the array.
            for (int i = 0; i < layers.length() && i < 300; i++) {
                JSONObject l = layers.getJSONObject(i);
                JSONObject c = new JSONObject();
                c.put("id", l.optInt("id", i));
                c.put("nombre", l.optString("name", ""));
                // padre is written only for a non-negative parentLayerId.
                if (l.has("parentLayerId") && l.optInt("parentLayerId", -1) >= 0)
                    c.put("padre", l.optInt("parentLayerId"));
                capas.put(c);
            }
            o.put("capas", capas);
        }
        // Missing scales are written as 0.
        o.put("minScale", j.optDouble("minScale", 0));
        o.put("maxScale", j.optDouble("maxScale", 0));
        return o;
    }

    /** latestWkid manda sobre wkid; sin código, se reconoce por la WKT. */
    static int wkidDe(JSONObject srs) {
        // Returns 0 when nothing is recognized. latestWkid comes first, then wkid, then text tests
        // on the WKT.
        if (srs == null) return 0;
        int w = srs.optInt("latestWkid", 0);
        if (w == 0) w = srs.optInt("wkid", 0);
        if (w == 0) {
            String wkt = srs.optString("wkt", "");
            // The Mercator test runs first because a Web Mercator WKT can also carry the
            // geographic datum name that the 4326 test looks for.
            if (wkt.contains("Mercator_Auxiliary_Sphere")) w = 3857;
            else if (wkt.contains("GCS_WGS_1984") || wkt.contains("WGS 84")) w = 4326;
            else if (wkt.contains("MAGNA") && wkt.contains("Origen_Nacional")) w = 9377;
        }
        return w;
    }

    /**
     * Returns the first argument trimmed if it has any non-blank text; otherwise the second,
     * trimmed, or an empty string if it is null.
     */
    private static String primeroNoVacio(String a, String b) {
        if (a != null && a.trim().length() > 0) return a.trim();
        return b == null ? "" : b.trim();
    }

    /** Quita de la query service/request/version y los parámetros dados, sin distinguir mayúsculas. */
    static String quitarParam(String query, String... excluir) {
        // Example: "SERVICE=WMS&map=x&LAYERS=a&token" with excluir "layers" gives "map=x&token". A
        // parameter without '=' is compared by its whole text. Empty pieces from "&&" are dropped.
        // Values are never decoded, so the kept text is copied as it was.
        if (query == null || query.length() == 0) return "";
        StringBuilder out = new StringBuilder();
        for (String p : query.split("&")) {
            if (p.length() == 0) continue;
            String nombre = p.contains("=") ? p.substring(0, p.indexOf('=')) : p;
            boolean fuera = false;
            for (String ex : excluir)
                if (nombre.equalsIgnoreCase(ex)) fuera = true;
            if (nombre.equalsIgnoreCase("service") || nombre.equalsIgnoreCase("request")
                    || nombre.equalsIgnoreCase("version")) fuera = true;
            if (fuera) continue;
            if (out.length() > 0) out.append('&');
            out.append(p);
        }
        return out.toString();
    }

    /**
     * Asks for WMS GetCapabilities and returns a clase=wms object with version, GetMap base URL,
     * formats and a flat layer list. A Capabilities root that has Contents is passed on to wmtsDe.
     * A service exception report gives servicio:<text>; any other root gives tipo.
     */
    static JSONObject explorarWms(String url) throws IOException, JSONException {
        String[] sq = partir(url);
        String baseWms = sq[0];
        // se conserva solo lo propio del servicio; lo que arma GetMap se quita
        String extra = quitarParam(sq[1], "layers", "styles", "format", "srs", "crs", "bbox",
                "width", "height", "transparent");
        // No VERSION is sent, so the server answers with the version it prefers.
        String sep1 = extra.length() > 0 ? "&" : "";
        Respuesta r = pedir(baseWms + "?" + extra + sep1 + "SERVICE=WMS&REQUEST=GetCapabilities",
                "application/xml, text/xml, */*");
        if (r.codigo >= 400) throw new IOException("http" + r.codigo);
        // xml returns null for any unreadable body, which is reported as respuesta.
        Document doc = xml(r.datos);
        if (doc == null) throw new IOException("respuesta");
        Element raiz = doc.getDocumentElement();
        // getLocalName is null when the node was built without namespaces, so the tag name is used
        // instead.
        String tag = raiz.getLocalName() == null ? raiz.getTagName() : raiz.getLocalName();
        if ("ServiceExceptionReport".equals(tag))
            throw new IOException("servicio:" + texto(raiz).trim());
        // WMS_Capabilities is the 1.3 root and WMT_MS_Capabilities the 1.1.x root.
        if ("WMS_Capabilities".equals(tag) || "WMT_MS_Capabilities".equals(tag)) {
            String version = raiz.getAttribute("version");
            // When the version attribute is missing, it is inferred from which root was found.
            if (version == null || version.length() == 0)
                version = "WMS_Capabilities".equals(tag) ? "1.3.0" : "1.1.1";
            // Every 1.3.x is reported as 1.3.0; every other version is reported as 1.1.1.
            boolean v13 = version.startsWith("1.3");
            JSONObject o = new JSONObject();
            o.put("clase", "wms");
            o.put("version", v13 ? "1.3.0" : "1.1.1");
            Element service = primero(raiz, "Service");
            o.put("titulo", service != null ? textoDe(primero(service, "Title")) : "");
            o.put("descripcion", service != null ? textoDe(primero(service, "Abstract")) : "");
            o.put("atribucion", "");
            Element cap = primero(raiz, "Capability");
            // Starts as the queried base and is replaced by the GetMap OnlineResource when that is
            // an http(s) link. Its query is dropped through partir.
            String urlMapa = baseWms;
            JSONArray formatos = new JSONArray();
            if (cap != null) {
                // formatos y URL del GetMap
                Element request = primero(cap, "Request");
                Element getMap = request != null ? primero(request, "GetMap") : null;
                if (getMap != null) {
                    for (Element f : hijos(getMap, "Format")) formatos.put(textoDe(f).trim());
                    // Takes the first OnlineResource at any depth under GetMap, in document order.
                    Element or = primeroProfundo(getMap, "OnlineResource");
                    if (or != null) {
                        String href = atributoNs(or, "href");
                        if (href != null && href.toLowerCase(Locale.ROOT).startsWith("http"))
                            urlMapa = partir(href)[0];
                    }
                }
            }
            o.put("url", urlMapa);
            if (extra.length() > 0) o.put("extra", extra);
            o.put("formatos", formatos);
            JSONArray capas = new JSONArray();
            if (cap != null)
                for (Element l : hijos(cap, "Layer")) recorrerCapa(l, v13, new ArrayList<String>(), null, capas, 0);
            o.put("capas", capas);
            return o;
        }
        // The WMS URL actually served a WMTS document, so it is parsed as WMTS with the same base
        // and extra.
        if ("Capabilities".equals(tag) && primero(raiz, "Contents") != null)
            return wmtsDe(doc, baseWms, extra);
        throw new IOException("tipo");
    }

    /**
     * Walks the layer tree depth first and adds one entry per named layer, in document order. Each
     * child starts from a copy of its parent's CRS list and its parent's box. Example: a parent
     * with EPSG:4326 and a child with epsg:3857 give the child [EPSG:4326, EPSG:3857], so both
     * merc and geo are true.
     */
    private static void recorrerCapa(Element el, boolean v13, List<String> crsHeredados, double[] cajaHeredada,
                                     JSONArray capas, int nivel) throws JSONException {
        // The copy keeps a child's additions out of its siblings' and parent's lists.
        List<String> crs = new ArrayList<String>(crsHeredados);
        // 1.3 usa CRS + EX_GeographicBoundingBox; 1.1.1 usa SRS + LatLonBoundingBox
        for (Element e : hijos(el, v13 ? "CRS" : "SRS")) {
            for (String tok : textoDe(e).trim().split("\\s+")) {
                // Codes are upper-cased before the duplicate check, so epsg:4326 and EPSG:4326
                // count once.
                if (tok.length() > 0 && !crs.contains(tok.toUpperCase(Locale.ROOT)))
                    crs.add(tok.toUpperCase(Locale.ROOT));
            }
        }
        // The inherited box stays in place unless this layer's own box parses.
        double[] caja = cajaHeredada;
        Element bb = primero(el, v13 ? "EX_GeographicBoundingBox" : "LatLonBoundingBox");
        if (bb != null) {
            try {
                // Both versions give the box in the order west, south, east, north in degrees,
                // taken from elements in 1.3 and from attributes in 1.1.1.
                caja = v13
                        ? new double[]{Double.parseDouble(textoDe(primero(bb, "westBoundLongitude")).trim()),
                            Double.parseDouble(textoDe(primero(bb, "southBoundLatitude")).trim()),
                            Double.parseDouble(textoDe(primero(bb, "eastBoundLongitude")).trim()),
                            Double.parseDouble(textoDe(primero(bb, "northBoundLatitude")).trim())}
                        : new double[]{Double.parseDouble(bb.getAttribute("minx")),
                            Double.parseDouble(bb.getAttribute("miny")),
                            Double.parseDouble(bb.getAttribute("maxx")),
                            Double.parseDouble(bb.getAttribute("maxy"))};
            } catch (RuntimeException ignorada) { /* valor no parseable: hereda, no corta */ }
        }
        String name = textoDe(primero(el, "Name")).trim();
        String title = textoDe(primero(el, "Title")).trim();
        // Layers without a Name, which only group others, get no entry, but their children are
        // still visited. After 600 entries no more are added, though the walk goes on.
        if (name.length() > 0 && capas.length() < 600) {
            JSONObject c = new JSONObject();
            c.put("nombre", name);
            c.put("titulo", title.length() > 0 ? title : name);
            // nivel is the nesting depth, so the list can show the tree structure.
            c.put("nivel", nivel);
            c.put("merc", crs.contains("EPSG:3857") || crs.contains("EPSG:900913")
                    || crs.contains("EPSG:102100") || crs.contains("EPSG:102113"));
            // geo is true for EPSG:4326 or CRS:84. crs84 separately marks the code whose axis
            // order is always lon,lat.
            c.put("geo", crs.contains("EPSG:4326") || crs.contains("CRS:84"));
            c.put("crs84", crs.contains("CRS:84"));
            if (caja != null) c.put("caja", new JSONArray(new double[]{caja[0], caja[1], caja[2], caja[3]}));
            // escalas de dibujo de la capa
            String smin = textoDe(primero(el, "MinScaleDenominator")).trim();
            String smax = textoDe(primero(el, "MaxScaleDenominator")).trim();
            if (smin.length() > 0) c.put("escalaMin", Double.parseDouble(smin));
            if (smax.length() > 0) c.put("escalaMax", Double.parseDouble(smax));
            JSONArray estilos = new JSONArray();
            // Only named styles are kept, in document order.
            for (Element st : hijos(el, "Style")) {
                String n = textoDe(primero(st, "Name")).trim();
                if (n.length() > 0) estilos.put(n);
            }
            if (estilos.length() > 0) c.put("estilos", estilos);
            capas.put(c);
        }
        // Children get this layer's merged CRS list and its box.
        for (Element sub : hijos(el, "Layer")) recorrerCapa(sub, v13, crs, caja, capas, nivel + 1);
    }

    // ----- WMTS: KVP y RESTful -----

    static JSONObject explorarWmts(String url) throws IOException, JSONException {
        // Handles a RESTful template directly and otherwise fetches WMTS GetCapabilities and hands
        // the parsed document to wmtsDe. Error codes are http<code>, respuesta or tipo; a WMS
        // answer is re-explored as WMS.
        String[] sq = partir(url);
        String base = sq[0];
        // plantilla RESTful: se conserva entera
        if (base.toLowerCase(Locale.ROOT).contains("{tilematrix}")) {
            JSONObject o = new JSONObject();
            o.put("clase", "wmts");
            o.put("plantilla", base);
            o.put("titulo", new URL(base.replaceAll("\\{[^}]*}", "0")).getHost());
            return o;
        }
        // Tile-specific parameters are removed along with service, request and version, so only
        // the service's own query stays.
        String extra = quitarParam(sq[1], "layer", "style", "tilematrixset", "tilematrix",
                "tilerow", "tilecol", "format");
        String q = extra;
        String lb = base.toLowerCase(Locale.ROOT);
        // A URL that already points to a capabilities XML file or a REST /1.0.0/ path is fetched
        // without the KVP parameters.
        if (!lb.endsWith("wmtscapabilities.xml") && !lb.contains("/1.0.0/"))
            q += (q.length() > 0 ? "&" : "") + "SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0";
        // With an empty query the base is requested with no '?'.
        Respuesta r = pedir(base + (q.length() > 0 ? "?" + q : ""), "application/xml, text/xml, */*");
        if (r.codigo >= 400) throw new IOException("http" + r.codigo);
        Document doc = xml(r.datos);
        if (doc == null) throw new IOException("respuesta");
        Element raiz = doc.getDocumentElement();
        String tag = raiz.getLocalName() == null ? raiz.getTagName() : raiz.getLocalName();
        if ("WMS_Capabilities".equals(tag) || "WMT_MS_Capabilities".equals(tag))
            return explorarWms(url); // el servicio resultó ser WMS
        if (!"Capabilities".equals(tag)) throw new IOException("tipo");
        return wmtsDe(doc, base, extra);
    }

    /**
     * Builds the clase=wmts object from a capabilities document: the KVP GetTile base, the Web
     * Mercator tile matrix sets whose matrices match the standard zooms, and the layers that can
     * use them. A missing Contents gives respuesta.
     */
    private static JSONObject wmtsDe(Document doc, String urlNatural, String extra)
            throws JSONException, IOException {
        Element raiz = doc.getDocumentElement();
        JSONObject o = new JSONObject();
        o.put("clase", "wmts");
        Element si = primero(raiz, "ServiceIdentification");
        o.put("titulo", si != null ? textoDe(primero(si, "Title")).trim() : "");
        o.put("descripcion", si != null ? textoDe(primero(si, "Abstract")).trim() : "");
        // URL base del GetTile KVP (la RESTful no se toma)
        String getTile = urlNatural;
        Element om = primero(raiz, "OperationsMetadata");
        if (om != null) {
            for (Element op : hijos(om, "Operation")) {
                if (!"GetTile".equals(op.getAttribute("name"))) continue;
                Element get = primeroProfundo(op, "Get");
                if (get == null) continue;
                String href = atributoNs(get, "href");
                boolean restful = false;
                Element ct = primeroProfundo(get, "Value");
                // Only the first Value under Get is checked. If it says RESTful, that href is
                // skipped.
                if (ct != null && "RESTful".equalsIgnoreCase(textoDe(ct).trim())) restful = true;
                if (!restful && href != null && href.toLowerCase(Locale.ROOT).startsWith("http"))
                    getTile = partir(href)[0];
            }
        }
        o.put("url", getTile);
        if (extra.length() > 0) o.put("extra", extra);
        Element contents = primero(raiz, "Contents");
        if (contents == null) throw new IOException("respuesta");
        // conjuntos en Pseudo-Mercator con matrices estándar: id -> (zoom -> identificador de matriz)
        JSONObject conjuntos = new JSONObject();
        // Only sets whose every TileMatrix fits the 256-pixel Web Mercator grid are accepted. Each
        // one maps a zoom number, as a string, to the matrix identifier.
        for (Element ts : hijos(contents, "TileMatrixSet")) {
            String id = textoDe(primero(ts, "Identifier")).trim();
            String crs = textoDe(primero(ts, "SupportedCRS")).trim().toUpperCase(Locale.ROOT);
            // The contains("3857") test also accepts URN forms such as URN:OGC:DEF:CRS:EPSG::3857.
            boolean merc = crs.endsWith(":3857") || crs.endsWith(":900913") || crs.endsWith(":102100")
                    || crs.endsWith(":102113") || crs.endsWith("EPSG:3857") || crs.contains("3857");
            if (!merc) continue;
            JSONObject matrices = new JSONObject();
            int buenas = 0;
            boolean ok = true;
            for (Element tm : hijos(ts, "TileMatrix")) {
                String nombre = textoDe(primero(tm, "Identifier")).trim();
                double den = Double.parseDouble(textoDe(primero(tm, "ScaleDenominator")).trim());
                int tw = Integer.parseInt(textoDe(primero(tm, "TileWidth")).trim());
                String[] mla = textoDe(primero(tm, "TopLeftCorner")).trim().split("\\s+");
                // 0.00028 is the standard WMTS pixel size in metres, so den*0.00028 is metres per
                // pixel. Example: den 559082264.0287178 gives about 156543.034, which is RES0, so
                // zf = 0.
                double zf = Math.log(RES0 / (den * 0.00028)) / Math.log(2);
                // Absolute values are compared with O within 2 metres, so the corner passes
                // whether it is written x,y or y,x.
                boolean origen = mla.length == 2
                        && Math.abs(Math.abs(Double.parseDouble(mla[0])) - O) < 2
                        && Math.abs(Math.abs(Double.parseDouble(mla[1])) - O) < 2;
                // One matrix that does not fit rejects the whole set.
                if (tw != 256 || !origen || Math.abs(zf - Math.round(zf)) > 0.02) { ok = false; break; }
                matrices.put(String.valueOf((int) Math.round(zf)), nombre);
                buenas++;
            }
            // A set with no matrices is left out.
            if (ok && buenas > 0) conjuntos.put(id, matrices);
        }
        o.put("conjuntos", conjuntos);
        JSONArray capas = new JSONArray();
        for (Element ly : hijos(contents, "Layer")) {
            JSONObject c = new JSONObject();
            c.put("nombre", textoDe(primero(ly, "Identifier")).trim());
            String titulo = textoDe(primero(ly, "Title")).trim();
            c.put("titulo", titulo.length() > 0 ? titulo : c.getString("nombre"));
            // el estilo marcado por defecto o, si no hay, el primero
            String estilo = "";
            // The first style found is taken; a later style with isDefault="true" replaces it. If
            // several are marked as default, the last one wins.
            for (Element st : hijos(ly, "Style")) {
                String ni = textoDe(primero(st, "Identifier")).trim();
                if (estilo.length() == 0 || "true".equalsIgnoreCase(st.getAttribute("isDefault")))
                    estilo = ni;
            }
            c.put("estilo", estilo);
            JSONArray formatos = new JSONArray();
            for (Element f : hijos(ly, "Format")) formatos.put(textoDe(f).trim());
            c.put("formatos", formatos);
            JSONArray links = new JSONArray();
            for (Element tml : hijos(ly, "TileMatrixSetLink")) {
                String id = textoDe(primero(tml, "TileMatrixSet")).trim();
                // Only links to sets accepted above are kept.
                if (conjuntos.has(id)) links.put(id);
            }
            c.put("conjuntos", links);
            JSONArray rurls = new JSONArray();
            for (Element ru : hijos(ly, "ResourceURL")) {
                // Only tile templates are kept; other resource types are skipped.
                if ("tile".equalsIgnoreCase(ru.getAttribute("resourceType"))) {
                    JSONObject r = new JSONObject();
                    r.put("formato", ru.getAttribute("format"));
                    r.put("plantilla", ru.getAttribute("template"));
                    rurls.put(r);
                }
            }
            c.put("plantillas", rurls);
            // caja geográfica (WGS84BoundingBox)
            Element wgs = primero(ly, "WGS84BoundingBox");
            if (wgs != null) {
                try {
                    // LowerCorner and UpperCorner are read as lon lat pairs, giving the order
                    // minlon, minlat, maxlon, maxlat.
                    String[] lo = textoDe(primero(wgs, "LowerCorner")).trim().split("\\s+");
                    String[] up = textoDe(primero(wgs, "UpperCorner")).trim().split("\\s+");
                    c.put("caja", new JSONArray(new double[]{Double.parseDouble(lo[0]),
                            Double.parseDouble(lo[1]), Double.parseDouble(up[0]),
                            Double.parseDouble(up[1])}));
                } catch (RuntimeException ignorada) { /* caja ilegible: la capa queda sin ella */ }
            }
            // A layer is kept only if it links to an accepted set or has a tile template.
            if (links.length() > 0 || rurls.length() > 0) capas.put(c);
        }
        o.put("capas", capas);
        return o;
    }

    // ----- resolver URL de tesela (geometría propia, sin proj4) -----

    static final double O = 20037508.342789244;
    /**
     * RES0 equals 2*O/256, the metres per pixel of the single 256-pixel tile at zoom 0. O is the
     * half-width of the Web Mercator square in metres, so both axes run from -O to O.
     */
    static final double RES0 = 156543.03392804097;

    /** {minx,miny,maxx,maxy} en metros Web Mercator de la tesela (z,x,y) del teselado global. */
    static double[] cajaMerc(int z, int x, int y) {
        // l is the tile side in metres, and rows count down from the north edge. Example: z=1,
        // x=0, y=0 gives l = O and the box {-O, 0, 0, O}.
        double l = 2 * O / (1L << z);
        double minx = -O + x * l;
        double maxy = O - y * l;
        return new double[]{minx, maxy - l, minx + l, maxy};
    }

    /** {minlon, minlat, maxlon, maxlat} WGS84 de la tesela, derivado de los bordes de Mercator:
     *  lon = x/2^z*360-180, lat = atan(sinh(pi*(1-2y/2^z))). */
    static double[] cajaGeo(int z, int x, int y) {
        // The row's south edge comes from y+1 and its north edge from y. Example: z=0 gives
        // longitudes -180 to 180 and latitudes of about ±85.0511.
        double n = 1L << z;
        return new double[]{
                x / n * 360.0 - 180.0,
                Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * (y + 1) / n)))),
                (x + 1) / n * 360.0 - 180.0,
                Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))))
        };
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator. Example: 1252344.2714 is formatted as
     * 1252344.271400000 and trimmed to 1252344.2714; 0.0 gives 0.
     */
    private static String num(double v) {
        // enteros sin decimales; el resto con 9 decimales sin ceros finales
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return String.valueOf((long) v);
        String s = String.format(Locale.ROOT, "%.9f", v);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * extra is joined with '&' if the URL already has a query and with '?' otherwise.
     */
    private static String conExtra(String url, String extra) {
        if (extra == null || extra.length() == 0) return url;
        return url + (url.contains("?") ? "&" : "?") + extra;
    }

    /**
     * URL de la tesela (z,x,y) según la clase de la fuente; null si la fuente no tiene ese zoom
     * (matrices WMTS) o la clase no se reconoce.
     */
    static String urlTesela(JSONObject f, int z, int x, int y) {
        // Returns null for a null source, an unknown class, or a WMTS zoom that has no matrix.
        if (f == null) return null;
        String clase = f.optString("clase", "");
        String extra = f.optString("extra", "");
        if ("xyz".equals(clase)) {
            String u = f.optString("url", "");
            String[] subs = {"a", "b", "c"};
            // Example: z=2, x=1, y=0 turns {-y} into 4-1-0 = 3 and {s} into subs[(1+0)%3] = b.
            // These replacements match the placeholders' exact letter case.
            u = u.replace("{z}", String.valueOf(z)).replace("{x}", String.valueOf(x))
                 .replace("{y}", String.valueOf(y))
                 .replace("{-y}", String.valueOf((1L << z) - 1 - y))
                 .replace("{s}", subs[(x + y) % 3]);
            return u;
        }
        if ("wmts".equals(clase)) {
            // When matrices is present, it is indexed by zoom, and a missing or null entry means
            // that zoom does not exist. Without it, the zoom number itself is used as the matrix
            // identifier.
            JSONArray matrices = f.optJSONArray("matrices");
            String tm = String.valueOf(z);
            if (matrices != null) {
                if (z >= matrices.length() || matrices.isNull(z)) return null;
                tm = matrices.optString(z);
            }
            String plantilla = f.optString("plantilla", "");
            if (plantilla.length() > 0) {
                // Template values are put in as they are, without encoding; the KVP form below
                // encodes its values.
                String u = plantilla
                        .replace("{TileMatrixSet}", f.optString("conjunto", ""))
                        .replace("{TileMatrix}", tm)
                        .replace("{TileRow}", String.valueOf(y))
                        .replace("{TileCol}", String.valueOf(x))
                        .replace("{Style}", f.optString("estilo", ""));
                return conExtra(u, extra);
            }
            String base = f.optString("url", "");
            String sep = base.contains("?") ? "&" : "?";
            // TILEROW takes y and TILECOL takes x. The format defaults to image/png.
            String q = "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0"
                    + "&LAYER=" + codificar(f.optString("capa", ""))
                    + "&STYLE=" + codificar(f.optString("estilo", ""))
                    + "&TILEMATRIXSET=" + codificar(f.optString("conjunto", ""))
                    + "&TILEMATRIX=" + codificar(tm)
                    + "&TILEROW=" + y + "&TILECOL=" + x
                    + "&FORMAT=" + codificar(f.optString("formato", "image/png"));
            return conExtra(base + sep + q, extra);
        }
        if ("arcgis".equals(clase)) {
            String base = f.optString("url", "").replaceAll("/+$", "");
            String modo = f.optString("modo", "export");
            // The cached tile path puts the row before the column: z/y/x.
            if ("tile".equals(modo)) return conExtra(base + "/tile/" + z + "/" + y + "/" + x, extra);
            // export and exportImage ask for a 256×256 image of the tile's box in Web Mercator
            // metres. Example: z=1, x=0, y=0 gives bbox -O,0,0,O written through num.
            double[] c = cajaMerc(z, x, y);
            String bbox = num(c[0]) + "," + num(c[1]) + "," + num(c[2]) + "," + num(c[3]);
            if ("exportImage".equals(modo))
                return conExtra(base + "/exportImage?bbox=" + bbox
                        + "&bboxSR=3857&imageSR=3857&size=256,256&format=" + codificar(f.optString("formato", "jpgpng"))
                        + "&interpolation=RSP_BilinearInterpolation&f=image", extra);
            // Layer selection is passed encoded but otherwise as given. It is left out when empty,
            // and then the service's own default applies.
            String capas = f.optString("capas", "");
            return conExtra(base + "/export?bbox=" + bbox
                    + "&bboxSR=3857&imageSR=3857&size=256,256&format=" + codificar(f.optString("formato", "png32"))
                    + "&transparent=" + (f.optBoolean("transparente", true) ? "true" : "false")
                    + "&dpi=96" + (capas.length() > 0 ? "&layers=" + codificar(capas) : "") + "&f=image", extra);
        }
        if ("wms".equals(clase)) {
            String base = f.optString("url", "");
            String v = f.optString("version", "1.1.1");
            // proyección de la fuente; EPSG:4326 en 1.3 va con ejes lat,lon
            String crs = f.optString("crs", "EPSG:3857").toUpperCase(Locale.ROOT);
            boolean v13 = v.startsWith("1.3");
            String bbox;
            if (crs.equals("EPSG:3857") || crs.equals("EPSG:900913")
                    || crs.equals("EPSG:102100") || crs.equals("EPSG:102113")) {
                double[] c = cajaMerc(z, x, y);
                bbox = num(c[0]) + "," + num(c[1]) + "," + num(c[2]) + "," + num(c[3]);
            } else {
                // geográficas
                double[] c = cajaGeo(z, x, y);
                // Example: z=0 with version 1.3 and EPSG:4326 gives bbox
                // -85.0511…,-180,85.0511…,180, latitude first.
                if (v13 && crs.equals("EPSG:4326"))   // por eje lat,lon
                    bbox = num(c[1]) + "," + num(c[0]) + "," + num(c[3]) + "," + num(c[2]);
                else                                  // 1.1.1 (CRS:84 = x,y) y cualquier 1.3 no-4326
                    bbox = num(c[0]) + "," + num(c[1]) + "," + num(c[2]) + "," + num(c[3]);
            }
            // The format defaults to image/jpeg and transparency to FALSE, unlike the ArcGIS
            // export, which defaults to true.
            String q = "SERVICE=WMS&VERSION=" + (v13 ? "1.3.0" : "1.1.1") + "&REQUEST=GetMap"
                    + "&LAYERS=" + codificar(f.optString("capa", ""))
                    + "&STYLES=" + codificar(f.optString("estilo", ""))
                    + "&FORMAT=" + codificar(f.optString("formato", "image/jpeg"))
                    + "&TRANSPARENT=" + (f.optBoolean("transparente", false) ? "TRUE" : "FALSE")
                    + "&WIDTH=256&HEIGHT=256&" + (v13 ? "CRS" : "SRS") + "=" + codificar(crs) + "&BBOX=" + bbox;
            String esc = base.contains("?") ? "&" : "?";
            return conExtra(base + esc + q, extra);
        }
        return null;
    }

    /**
     * Baja y valida una tesela. Error = IOException con el motivo ("zoom", "http404", "http&lt;código&gt;",
     * "imagen[:detalle]" o los de la red).
     */
    static Respuesta tesela(JSONObject f, int z, int x, int y) throws IOException {
        String url = urlTesela(f, z, x, y);
        if (url == null) throw new IOException("zoom");
        Respuesta r = pedir(url, "image/*,*/*;q=0.5");
        // 204 is treated like 404, so an empty answer counts as a missing tile.
        if (r.codigo == 404 || r.codigo == 204) throw new IOException("http404");
        if (r.codigo >= 400) throw new IOException("http" + r.codigo);
        // The check uses the magic bytes only, so a wrong or missing Content-Type does not matter,
        // and a text body sent with an image type still fails.
        if (!r.esImagen()) {
            // el cuerpo de texto puede traer el motivo del error
            String detalle = "";
            try {
                // Only the first 4000 bytes are decoded when looking for a reason.
                String cuerpo = new String(r.datos, 0, Math.min(r.datos.length, 4000), "UTF-8");
                // Example: <ServiceException code="x"> Layer not found </ServiceException> gives
                // the detail "Layer not found".
                Matcher me = Pattern.compile("(?is)<ServiceException(?:\\s[^>]*)?>(.*?)</ServiceException>")
                        .matcher(cuerpo);
                if (me.find()) detalle = me.group(1).trim();
                else if (cuerpo.trim().startsWith("{")) {
                    JSONObject ej = new JSONObject(cuerpo).optJSONObject("error");
                    if (ej != null) detalle = ej.optString("message", "");
                }
            } catch (Exception ignorada) { /* binario disfrazado o no parseable: sin detalle */ }
            // Runs of whitespace in the detail are collapsed to single spaces so the code stays on
            // one line.
            throw new IOException("imagen" + (detalle.length() > 0 ? ":" + detalle.replaceAll("\\s+", " ") : ""));
        }
        // mime is replaced with the type read from the bytes, whatever header the server sent.
        r.mime = mimeDeFormato(formatoImagen(r.datos));
        return r;
    }

    // ----- teselas que cubre una caja -----

    /** Teselas [z,x,y] que cubren {minlon,minlat,maxlon,maxlat} entre zoomIni y zoomFin, con tope de celdas. */
    static List<int[]> teselasDe(double[] bb, int zoomIni, int zoomFin, int topeCeldas) {
        // Example: bb {-75, 4, -74, 5} at z=8 gives n=256, columns floor(74.67)=74 to
        // floor(75.38)=75, and rows floor(124.44)=124 (north, lat 5) to floor(125.15)=125 (south,
        // lat 4), so 4 tiles.
        List<int[]> out = new ArrayList<int[]>();
        for (int z = zoomIni; z <= zoomFin; z++) {
            long n = 1L << z;
            int x0 = (int) Math.floor((bb[0] + 180.0) / 360.0 * n);
            int x1 = (int) Math.floor((bb[2] + 180.0) / 360.0 * n);
            int y0 = (int) Math.floor(filaDe(bb[3], n));   // bb[3] = maxlat (norte arriba)
            int y1 = (int) Math.floor(filaDe(bb[1], n));   // bb[1] = minlat (sur abajo)
            // Indexes are clamped into 0..n-1. If a minimum is greater than its maximum, no tiles
            // come out for that zoom.
            x0 = (int) Math.max(0, Math.min(n - 1, x0));
            x1 = (int) Math.max(0, Math.min(n - 1, x1));
            for (int y = (int) Math.max(0, Math.min(n - 1, y0)); y <= Math.max(0, Math.min(n - 1, y1)); y++)
                for (int x = x0; x <= x1; x++) {
                    out.add(new int[]{z, x, y});
                    // The check runs after the add, so when the cap is hit the list holds
                    // topeCeldas+1 entries. That lets the caller tell it was cut.
                    if (out.size() > topeCeldas) return out;
                }
        }
        return out;
    }

    private static double filaDe(double lat, long n) {
        // Latitude is clamped to about ±85.0511, the edge of the square Web Mercator grid, so the
        // logarithm stays finite.
        lat = Math.max(-85.0511, Math.min(85.0511, lat));
        double lr = lat * Math.PI / 180.0;
        // Returns the fractional row from the standard Mercator formula, with 0 at the north edge
        // and n at the south edge.
        return (1 - Math.log(Math.tan(lr) + 1 / Math.cos(lr)) / Math.PI) / 2 * n;
    }

    // ----- XML: búsqueda por nombre local, con o sin namespace -----

    /** Parser sin DTD externa ni entidades externas; null si el documento no se puede leer. */
    static Document xml(byte[] data) {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and for the getElementsByTagNameNS
        // lookups.
        f.setNamespaceAware(true);
        f.setValidating(false);
        // Each feature is set in its own try, so a parser that lacks one of them still reads the
        // document.
        try { f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); }
        catch (Exception ignorada) {}
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignorada) {}
        // Any failure, including a null array, returns null rather than throwing.
        f.setExpandEntityReferences(false);
        try {
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) { return null; }
    }

    /**
     * Falls back to the node name without its prefix when there is no local name. Example:
     * wms:Layer becomes Layer.
     */
    private static String nombreLocal(Node n) {
        String ln = n.getLocalName();
        if (ln == null) {
            // sin namespace: se quita el prefijo del nombre
            ln = n.getNodeName();
            int d = ln.indexOf(':');
            if (d >= 0) ln = ln.substring(d + 1);
        }
        return ln;
    }

    /**
     * Looks at direct children only, by local name, so prefixed and unprefixed tags both match.
     * Returns null for a null parent or no match.
     */
    static Element primero(Element padre, String nombre) {
        if (padre == null) return null;
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && nombre.equals(nombreLocal(n)))
                return (Element) n;
        }
        return null;
    }

    /**
     * Searches all descendants in document order, first with any namespace and then by plain tag
     * name.
     */
    static Element primeroProfundo(Element padre, String nombre) {
        if (padre == null) return null;
        NodeList nl = padre.getElementsByTagNameNS("*", nombre);
        if (nl.getLength() > 0) return (Element) nl.item(0);
        nl = padre.getElementsByTagName(nombre);
        return (nl.getLength() > 0) ? (Element) nl.item(0) : null;
    }

    /**
     * Direct children only, in document order. A null parent gives an empty list.
     */
    static List<Element> hijos(Element padre, String nombre) {
        List<Element> out = new ArrayList<Element>();
        if (padre == null) return out;
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && nombre.equals(nombreLocal(n)))
                out.add((Element) n);
        }
        return out;
    }

    /**
     * Gives the joined text of all descendant text nodes, or an empty string for a null node or
     * null content.
     */
    static String texto(Node n) {
        return n == null ? "" : (n.getTextContent() == null ? "" : n.getTextContent());
    }
        
    static String textoDe(Element e) { return texto(e); }

    /** Atributo xlink (por namespace o con prefijo "xlink:"); si falta, el atributo sin prefijo. */
    static String atributoNs(Element e, String nombre) {
        // Tries the xlink namespace first, then the qualified name xlink:<name>, then the bare
        // name. DOM getAttribute returns an empty string for a missing attribute.
        String v = e.getAttributeNS("http://www.w3.org/1999/xlink", nombre);
        if (v == null || v.length() == 0) v = e.getAttribute("xlink:" + nombre);
        if (v == null || v.length() == 0) v = e.getAttribute(nombre);
        return v;
    }
}
