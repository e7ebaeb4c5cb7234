/*
 * Writes config files for MapServer, MapCache and lighttpd into the given directory, starts
 * lighttpd on a free local port, and waits for the port to open before it builds the ArcGIS REST
 * server on top of the WMS URL. The URLs are fixed in the constructor, and close shuts both
 * servers down.
 */
package co.dravora.app;

import co.dravora.stubs.ArcgisRest;

import java.io.File;
import java.nio.file.Files;

/**
 * The map servers on this machine: MapServer (WMS) and MapCache (WMTS) as CGI behind lighttpd on
 * 127.0.0.1, with one polygon layer drawn from an inline feature, and the ArcGIS REST stand-in
 * handing on to that WMS.
 */
final class Mapas implements AutoCloseable {
    /** The layer's box in EPSG:3857, around Lima. */
    static final double[] CAJA = {-8600000, -1400000, -8500000, -1300000};

    final File dir;
    final int puerto = Caster.libre();
    final String wms, wmts;
    final ArcgisRest arcgis;
    private final Process web;

    Mapas(File dir) throws Exception {
        // Canonical so that the map path in the WMS URL and the MS_MAP_PATTERN prefix are the same
        // string.
        this.dir = dir.getCanonicalFile();
        String d = this.dir.getPath();
        String base = "http://127.0.0.1:" + puerto + "/cgi-bin/";
        // Ends in & so that callers can append WMS query parameters directly.
        wms = base + "mapserv?map=" + d + "/prueba.map&";
        wmts = base + "mapcache/wmts?SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0";
        escribir("prueba.map", "MAP\n NAME \"prueba\"\n EXTENT " + CAJA[0] + " " + CAJA[1] + " " + CAJA[2] + " " + CAJA[3] + "\n"
                + " SIZE 256 256\n UNITS METERS\n IMAGETYPE png\n PROJECTION \"init=epsg:3857\" END\n"
                + " WEB METADATA \"wms_title\" \"Prueba\" \"wms_onlineresource\" \"" + wms + "\""
                + " \"wms_srs\" \"EPSG:3857 EPSG:4326\" \"wms_enable_request\" \"*\" END END\n"
                + " LAYER NAME \"zona\" TYPE POLYGON STATUS ON PROJECTION \"init=epsg:3857\" END\n"
                + "  METADATA \"wms_title\" \"Zona\" END\n"
                + "  FEATURE POINTS " + CAJA[0] + " " + CAJA[1] + " " + CAJA[2] + " " + CAJA[1] + " " + CAJA[2] + " " + CAJA[3]
                + " " + CAJA[0] + " " + CAJA[3] + " " + CAJA[0] + " " + CAJA[1] + " END END\n"
                + "  CLASS STYLE COLOR 200 40 40 END END\n END\nEND\n");
        // MapServer refuses a map= path that doesn't match this pattern; prueba.map sits under the
        // same directory, so it matches.
        escribir("mapserver.conf", "CONFIG ENV MS_MAP_PATTERN \"^" + d + "/\" END END\n");
        // The WMTS tileset draws its tiles by asking the same MapServer WMS for layer zona, and
        // caches them on disk under the directory.
        escribir("mapcache.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapcache>\n"
                + " <cache name=\"disco\" type=\"disk\"><base>" + d + "/cache</base></cache>\n"
                + " <source name=\"wms\" type=\"wms\"><getmap><params><FORMAT>image/png</FORMAT><LAYERS>zona</LAYERS></params></getmap>"
                + "<http><url>" + wms + "</url></http></source>\n"
                + " <tileset name=\"zona\"><metadata><wgs84boundingbox>-77.25 -12.5 -76.35 -11.6</wgs84boundingbox></metadata><source>wms</source><cache>disco</cache><grid>GoogleMapsCompatible</grid><format>PNG</format></tileset>\n"
                + " <service type=\"wmts\" enabled=\"true\"/>\n</mapcache>\n");
        // Requests to /cgi-bin/ are served from the system CGI directory, and the empty cgi.assign
        // runs those binaries directly; the environment entries point each CGI at its config file
        // in this directory.
        escribir("lighttpd.conf", "server.modules = (\"mod_cgi\", \"mod_alias\", \"mod_setenv\")\n"
                + "server.bind = \"127.0.0.1\"\nserver.port = " + puerto + "\nserver.document-root = \"" + d + "\"\n"
                + "alias.url = (\"/cgi-bin/\" => \"/usr/lib/cgi-bin/\")\ncgi.assign = (\"\" => \"\")\n"
                + "setenv.add-environment = (\"MAPSERVER_CONFIG_FILE\" => \"" + d + "/mapserver.conf\", "
                + "\"MAPCACHE_CONFIG_FILE\" => \"" + d + "/mapcache.xml\")\n"
                + "setenv.add-response-header = (\"Cache-Control\" => \"max-age=3600\")\n");
        // -D keeps lighttpd in the foreground, so this Process is the server itself and destroy
        // stops it.
        web = new ProcessBuilder("lighttpd", "-D", "-f", d + "/lighttpd.conf").redirectErrorStream(true)
                .redirectOutput(new File(d, "lighttpd.log")).start();
        // Blocks until the port accepts connections, so no request is sent to the URLs before the
        // server is up.
        Caster.esperarPuerto(puerto);
        arcgis = new ArcgisRest("Prueba", wms, "zona", CAJA, 20);
    }

    private void escribir(String nombre, String texto) throws Exception {
        Files.writeString(new File(dir, nombre).toPath(), texto);
    }

    @Override
    public void close() throws Exception {
        arcgis.close();
        web.destroy();
        // Waiting for the process to exit makes sure the port is freed before close returns.
        web.waitFor();
    }
}
