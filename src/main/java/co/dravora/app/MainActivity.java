/*
 * The app's only screen and its start. It hosts the panel, a WebView page served from the assets
 * under https://appassets.androidplatform.net/, creates every part of the app and joins them, and
 * hands the page one bridge object (Panel, named "App" in JavaScript). A bridge call that answers
 * at once returns a JSON string; work that answers later (threads, callbacks, activity and
 * permission results) reaches the page through evento, which posts to the UI thread and calls the
 * page function alEvento(nombre, datos). Requests to the appassets host are answered in
 * shouldInterceptRequest: pdf/ by Pdfs.servir, archivo/ by Archivos.deFicha, tesela/ by the tile
 * cache or Servicios.tesela, the rest from assets/www/. Runtime permissions are asked for when a
 * call needs them, and a refusal reaches the page as that call's event with error "permiso".
 * Without a WebView the screen shows sin_webview instead.
 */
package co.dravora.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla principal: el panel web, el puente con la parte nativa y el arranque de todas las
 * piezas.
 */
public class MainActivity extends Activity {

    /** Origen del panel; sus pedidos se atienden aquí mismo, sin red. */
    static final String BASE = "https://appassets.androidplatform.net";
    private static final String HOST = "appassets.androidplatform.net";

    /** null cuando el teléfono no tiene WebView. */
    WebView web;
    final Panel panel = new Panel();
    private final Handler principal = new Handler(Looper.getMainLooper());
    /** Trabajo que no puede ir en el hilo de la interfaz ni en el del puente. */
    private final ExecutorService trabajo = Executors.newCachedThreadPool();

    Archivos archivos;
    Pdfs pdfs;
    Documentos documentos;
    Adjuntos adjuntos;
    Actualizador actualizador;
    final Sonidos sonidos = new Sonidos();
    Voz voz;
    Paquetes paquetes;
    /** Copia local de proyectos y papelera: la cola de operaciones y su carpeta. */
    final List<Object[]> aparteOps = new ArrayList<>();
    File aparte;
    private final ExecutorService aparteHilo = Executors.newSingleThreadExecutor();
    GpsEngine gps;
    Brujula brujula;
    TrackNativo track;
    /** Último fix del teléfono (para el GGA del NTRIP cuando no hay receptor). */
    volatile JSONObject ultimoFix;

    // Receptor externo por BLE: un canal a la vez, con su lector y su desentramador.
    private volatile Ble.Canal canal;
    private volatile Flujo flujo;
    /** Número de la conexión en curso (0 = ninguna), para Rearme. */
    private volatile long conexion;
    private long conexiones;
    final Nmea nmea = new Nmea();
    /** Último GGA del receptor, para el NTRIP. */
    volatile String ultimoGga;
    private volatile Rearme rearme;
    final Grabador grabador = new Grabador();
    private volatile JSONArray hallados = new JSONArray();
    final Escritor escritor = new Escritor(new Escritor.Destino() {
        @Override public boolean listo() {
            Ble.Canal c = canal;
            return c != null && c.listo();
        }
        @Override public void escribir(byte[] datos, int desde, int cuenta) throws IOException {
            Ble.Canal c = canal;
            if (c == null) throw new IOException("cerrado");
            c.salida.write(datos, desde, cuenta);
        }
    });
    // Cliente NTRIP: correcciones del caster → Rtcm (resumen) y FiltroRtcm → ColaTramas → Escritor.
    private volatile Ntrip ntrip;
    private volatile Thread envio;
    /** Se reemplaza en cada conexión; se lee y se escribe con su propio candado. */
    private Rtcm rtcm = new Rtcm();
    private final Object candadoRtcm = new Object();
    final FiltroRtcm filtro = new FiltroRtcm();
    final ColaTramas cola = new ColaTramas();

    /** Servidor NTRIP: las tramas RTCM del receptor hacia un caster. */
    private volatile NtripServidor servidor;

    /** Captura CORS y conversión a RINEX. */
    CapturaCors captura;
    /** Cancelación de la conversión en curso. */
    private final AtomicBoolean rinexParado = new AtomicBoolean();

    /** Caché de teselas del mapa. */
    CacheTeselas cache;
    private final AtomicBoolean descargaParada = new AtomicBoolean();
    /** Vigencia de una tesela bajada para usar sin red cuando el servidor no da la suya. */
    static final long VIGENCIA_SIN_RED = 30L * 24 * 3600 * 1000;

    /** Reloj de la parte del receptor: cola de comandos, cielo y rearme. */
    private final ScheduledExecutorService reloj = Executors.newSingleThreadScheduledExecutor();
    private int tics;

    /** Eventos que esperan a que la página termine de cargar. */
    private final List<String[]> antesDeCargar = new ArrayList<>();
    private boolean cargada;

    /** Permisos pedidos: código → {acción si se conceden, evento si se niegan}. */
    private final SparseArray<Object[]> permisos = new SparseArray<>();
    private int siguientePedido = 100;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        String lugar = getString(R.string.app_name);
        documentos = new Documentos(lugar);
        archivos = new Archivos(this);
        pdfs = new Pdfs(this);
        actualizador = new Actualizador(this, new Actualizador.Aviso() {
            @Override public void onActualizacion(JSONObject datos) { evento("actualizacion", datos.toString()); }
        });
        voz = new Voz(this);
        voz.preparar();
        paquetes = new Paquetes(this, documentos, pdfs);
        paquetes.limpiar();
        aparte = new File(getFilesDir(), "aparte");
        adjuntos = new Adjuntos(this, documentos, new Adjuntos.Sink() {
            @Override public void onAdjunto(JSONObject r) { evento("adjunto", r.toString()); }
        });
        gps = new GpsEngine(this, new GpsEngine.Sink() {
            @Override public void onFix(JSONObject fix) { alFix(fix); }
            @Override public void onSats(JSONObject sats) { evento("sats", sats.toString()); }
            @Override public void onCielo(JSONObject cielo) { evento("cielo", cielo.toString()); }
            @Override public void onProvider(boolean activo) { evento("proveedor", "{\"activo\":" + activo + "}"); }
            @Override public void onGpsError(String error) { evento("gps", fallo(error)); servicio(); }
        });
        brujula = new Brujula(this, new Brujula.Sink() {
            @Override public void onRumbo(double azimut, int precision) {
                evento("rumbo", "{\"azimut\":" + azimut + ",\"precision\":" + precision + "}");
            }
        });
        track = new TrackNativo(new File(getFilesDir(), "track.jsonl"), null);
        cache = new CacheTeselas(new File(getCacheDir(), "teselas"));
        captura = new CapturaCors(new File(getFilesDir(), "cors"));
        captura.aviso = new CapturaCors.Aviso() {
            @Override public void terminada(String motivo) {
                evento("corsTerminada", "{\"motivo\":" + JSONObject.quote(motivo) + "}");
                principal.post(alServicio);
            }
        };
        reloj.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() { tic(); }
        }, 250, 250, TimeUnit.MILLISECONDS);

        try {
            web = new WebView(this);
        } catch (RuntimeException sinWebView) {
            // Sin el paquete de WebView no hay panel: solo el aviso.
            TextView t = new TextView(this);
            t.setText(R.string.sin_webview);
            t.setPadding(48, 48, 48, 48);
            setContentView(t);
            return;
        }
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        web.setWebViewClient(new Cliente());
        web.addJavascriptInterface(panel, "App");
        setContentView(web);
        // Una actividad recreada ya atendió su intent.
        if (guardado == null) atenderIntent(getIntent());
        web.loadUrl(BASE + "/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        atenderIntent(intent);
    }

    /** Lo que trae un intent al abrir la app: el aviso de tareas o un archivo compartido. */
    private void atenderIntent(Intent intent) {
        if (intent == null) return;
        if ("tareas".equals(intent.getStringExtra("abrir"))) evento("abrir", "{\"a\":\"tareas\"}");
        Uri uri = Intent.ACTION_SEND.equals(intent.getAction())
                ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)
                : Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        if (uri == null) return;
        String tipo = intent.getType() != null ? intent.getType() : getContentResolver().getType(uri);
        String nombre = Pdfs.nombreDe(getContentResolver(), uri);
        if ("application/pdf".equals(tipo) || nombre.toLowerCase(java.util.Locale.ROOT).endsWith(".pdf")) {
            pdfs.guardarUri(uri, getContentResolver(), alPdf);
        } else if (Paquetes.esPaquete(nombre)) {
            paquetes.abrirUri(uri, getContentResolver(), nombre, alPaquete);
        } else if (Paquetes.puedeSerZip(nombre)) {
            final Uri zip = uri;
            final String n = nombre;
            trabajo.execute(new Runnable() {
                @Override public void run() {
                    String r = paquetes.abrirUriSiEs(zip, getContentResolver(), n);
                    evento("paqueteAbierto", r != null ? r : fallo("formato"));
                }
            });
        }
    }

    /** Un paquete abierto (de una ruta, del selector o compartido) llega a la página con su ficha. */
    private final Paquetes.Respuesta alPaquete = new Paquetes.Respuesta() {
        @Override public void listo(String json) { evento("paqueteAbierto", json); }
    };

    private final Paquetes.Respuesta avancePaquete = new Paquetes.Respuesta() {
        @Override public void listo(String json) { evento("paqueteAvance", json); }
    };

    /** Un PDF guardado (de una ruta, del selector o compartido) llega a la página. */
    private final Pdfs.Respuesta alPdf = new Pdfs.Respuesta() {
        @Override public void listo(String json) { evento("pdf", json); }
    };

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        super.onActivityResult(pedido, resultado, datos);
        if (adjuntos.onResultado(pedido, resultado, datos)) return;
        if (pedido == REQ_PDF) {
            if (resultado == RESULT_OK && datos != null && datos.getData() != null)
                pdfs.guardarUri(datos.getData(), getContentResolver(), alPdf);
            else evento("pdf", fallo("cancelado"));
        } else if (pedido == REQ_PAQUETE) {
            if (resultado == RESULT_OK && datos != null && datos.getData() != null)
                paquetes.abrirUri(datos.getData(), getContentResolver(),
                        Pdfs.nombreDe(getContentResolver(), datos.getData()), alPaquete);
            else evento("paqueteAbierto", fallo("cancelado"));
        }
    }

    /** El selector del sistema para un tipo de archivo, con el título elegir_archivo. */
    private void elegir(String tipo, int pedido) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType(tipo);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, getString(R.string.elegir_archivo)), pedido);
    }

    @Override
    protected void onDestroy() {
        // El servicio se para solo cuando ya no queda trabajo de ubicación.
        gps.stop();
        brujula.detener();
        adjuntos.audioCancelar();
        sonidos.cerrar();
        voz.cerrar();
        Ble.detener();
        detenerNtrip();
        NtripServidor sv = servidor;
        servidor = null;
        if (sv != null) sv.detener();
        Ble.Canal c = canal;
        canal = null;
        if (c != null) c.cerrar();
        grabador.detener();
        reloj.shutdownNow();
        aparteHilo.shutdown();
        trabajo.shutdownNow();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // ------------------------------------------------------------ ubicación

    /** Un fix del teléfono: a la página, a la brújula (declinación) y al registro de trayectoria. */
    private void alFix(JSONObject fix) {
        ultimoFix = fix;
        evento("fix", fix.toString());
        double lat = fix.optDouble("lat"), lon = fix.optDouble("lon");
        brujula.ponerPosicion(lat, lon, fix.optDouble("alt"));
        long ahora = System.currentTimeMillis();
        String muestra = track.posicion(false, lat, lon, fix.optDouble("acc"), 0,
                fix.optLong("t", ahora), false, ahora);
        if (muestra != null) evento("track", muestra);
    }

    /** servicio() en el hilo de la interfaz, para quien llama desde otro hilo. */
    private final Runnable alServicio = new Runnable() {
        @Override public void run() { servicio(); }
    };

    /** Mantiene GpsServicio con el aviso que corresponde al trabajo en curso, o lo para. */
    void servicio() {
        boolean telefono = gps.isRunning(), receptor = canal != null, puente = servidor != null,
                cielo = captura.activa();
        if (!telefono && !receptor && !puente && !cielo) GpsServicio.detener(this);
        else GpsServicio.iniciar(this, receptor, puente, cielo);
    }

    // ------------------------------------------------------------ receptor externo

    /** Lee el canal hasta -1 y alimenta, para esta conexión, un Flujo nuevo. */
    private void leer(final Ble.Canal c) {
        nmea.reiniciar();
        escritor.nuevaConexion();
        final Flujo f = new Flujo(new Flujo.Salida() {
            @Override public void nmea(String linea) {
                Nmea.Epoca e = nmea.linea(linea);
                if (e != null) alEpoca(e);
            }
            @Override public void texto(String linea) {
                evento("receptorTexto", "{\"linea\":" + JSONObject.quote(linea) + "}");
            }
        });
        f.ponerTramas(new Flujo.Tramas() {
            @Override public void trama(char familia, int tipo, byte[] b, int pos, int n) {
                grabador.trama(familia, tipo, b, pos, n);
                NtripServidor sv = servidor;
                if (familia == 'R' && sv != null) sv.alimentar(b, pos, n);
            }
        });
        flujo = f;
        new Thread(new Runnable() {
            @Override public void run() {
                byte[] buf = new byte[4096];
                int n;
                try {
                    while ((n = c.entrada.read(buf, 0, buf.length)) >= 0) {
                        grabador.crudo(buf, 0, n);
                        f.agregar(buf, 0, n);
                    }
                } catch (IOException fin) {
                    // El canal se cerró.
                }
                // Si el canal sigue siendo el vigente, el corte vino del otro lado.
                if (canal == c) {
                    canal = null;
                    conexion = 0;
                    c.cerrar();
                    evento("receptor", "{\"conectado\":false,\"motivo\":\"cortado\"}");
                    principal.post(alServicio);
                }
            }
        }, "receptor").start();
    }

    /** Una época del receptor: a la página, a la trayectoria y a la brújula. */
    private void alEpoca(Nmea.Epoca e) {
        if (!e.gga.isEmpty()) ultimoGga = e.gga;
        JSONObject o = new JSONObject();
        try {
            o.put("calidad", e.calidad);
            o.put("sats", e.sats);
            o.put("satsVista", e.satsVista);
            o.put("estacion", e.estacion);
            o.put("utc", e.utc);
            numero(o, "lat", e.lat);
            numero(o, "lon", e.lon);
            numero(o, "h", e.h());
            numero(o, "altMsl", e.altMsl);
            numero(o, "precisionH", e.precisionH());
            numero(o, "precisionV", e.precisionV());
            numero(o, "hdop", e.hdop);
            numero(o, "pdop", e.pdop);
            numero(o, "vdop", e.vdop);
            numero(o, "edadCorr", e.edadCorr);
            numero(o, "vel", e.vel);
            numero(o, "rumbo", e.rumbo);
        } catch (JSONException ignorar) { }
        evento("receptorFix", o.toString());
        if (!e.conPosicion()) return;
        brujula.ponerPosicion(e.lat, e.lon, e.h());
        long ahora = System.currentTimeMillis();
        String muestra = track.posicion(true, e.lat, e.lon, e.precisionH(), e.calidad,
                TrackNativo.horaValida(e.utc, ahora), false, ahora);
        if (muestra != null) evento("track", muestra);
    }

    /** Pone el número si es finito: JSON no admite NaN. */
    private static void numero(JSONObject o, String clave, double v) throws JSONException {
        if (!Double.isNaN(v) && !Double.isInfinite(v)) o.put(clave, v);
    }

    /** Cada 250 ms: comandos vencidos; cada segundo, el cielo del receptor y el rearme. */
    private void tic() {
        long ahora = System.currentTimeMillis();
        try {
            escritor.soltarVencidos(ahora);
            if (++tics % 4 != 0) return;
            if (canal != null) {
                String cielo = nmea.cieloJson(ahora);
                evento("receptorCielo", cielo);
                elevaciones(cielo, ahora);
            }
            Ntrip n = ntrip;
            if (n != null) n.ponerGga(ggaActual());
            Rearme r = rearme;
            Flujo f = flujo;
            if (r != null && r.revisar(conexion, r.observaciones(f != null ? f.conteos() : null), ahora)) {
                for (String cmd : r.comandos) enviar(cmd);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // Un canal que se cae a medio envío lo informa su lector.
        }
    }

    /** Manda una línea de comando al receptor, sin partir una trama RTCM en curso. */
    private boolean enviar(String linea) throws IOException {
        String l = linea.endsWith("\n") ? linea : linea + "\r\n";
        return escritor.comando(l.getBytes(StandardCharsets.US_ASCII), System.currentTimeMillis());
    }

    // ------------------------------------------------------------ NTRIP

    /** Configuración del caster desde el panel: {host, puerto, montaje, usuario, claveId, version, enviarGga, ggaMs}. */
    private Ntrip.Config configNtrip(String json) throws JSONException {
        return configNtrip(new JSONObject(json));
    }

    private Ntrip.Config configNtrip(JSONObject o) {
        Ntrip.Config c = new Ntrip.Config();
        c.host = o.optString("host");
        c.puerto = o.optInt("puerto", c.puerto);
        c.montaje = o.optString("montaje");
        c.usuario = o.optString("usuario");
        c.clave = claveDe(o);
        c.version = o.optInt("version", c.version);
        c.enviarGga = o.optBoolean("enviarGga", c.enviarGga);
        c.ggaMs = o.optInt("ggaMs", c.ggaMs);
        return c;
    }

    /** La clave guardada del servicio claveId del panel; vacía, nunca null, si no hay. */
    private String claveDe(JSONObject o) {
        String clave = Claves.leer(this, o.optString("claveId"));
        return clave != null ? clave : "";
    }

    /** El código de error de una conexión NTRIP que falló, como lo da Ntrip en sus estados. */
    static String codigoNtrip(IOException e) {
        if (e instanceof Ntrip.ErrorNtrip) return ((Ntrip.ErrorNtrip) e).codigo;
        if (e instanceof java.net.UnknownHostException) return "host";
        if (e instanceof java.net.SocketTimeoutException) return "tiempo";
        return "red";
    }

    /** El GGA para el caster: el del receptor o, sin receptor, uno hecho con el fix del teléfono. */
    private String ggaActual() {
        if (canal != null && ultimoGga != null) return ultimoGga;
        JSONObject f = ultimoFix;
        if (f == null) return null;
        return Nmea.gga(f.optDouble("lat"), f.optDouble("lon"), f.optDouble("altMsl", f.optDouble("alt")),
                f.optInt("sats"), f.optLong("t"));
    }

    /** Las elevaciones del cielo del receptor, para la máscara de FiltroRtcm. */
    private void elevaciones(String cielo, long ahora) throws JSONException {
        JSONArray sats = new JSONObject(cielo).optJSONArray("sats");
        if (sats == null) return;
        int n = sats.length();
        int[] sistemas = new int[n], prn = new int[n];
        float[] el = new float[n];
        for (int i = 0; i < n; i++) {
            JSONObject o = sats.optJSONObject(i);
            int s = "GRESJCI".indexOf(o.optString("s"));
            sistemas[i] = s < 0 ? 0 : 1 << s;
            prn[i] = o.optInt("n");
            el[i] = o.optInt("el", -1) < 0 ? Float.NaN : o.optInt("el");
        }
        filtro.ponerElevaciones(sistemas, prn, el, n, ahora);
    }

    /** Una estación pedida para la captura: {montaje, caster, config?, gga, lat, lon}. */
    private CapturaCors.Pedida pedida(JSONObject o) {
        CapturaCors.Pedida p = new CapturaCors.Pedida();
        p.montaje = o.optString("montaje");
        p.caster = o.optString("caster");
        JSONObject c = o.optJSONObject("config");
        if (c != null) p.cfg = configNtrip(c);
        p.gga = o.optBoolean("gga");
        p.lat = o.optDouble("lat");
        p.lon = o.optDouble("lon");
        return p;
    }

    /** Comparte un archivo ya hecho de la carpeta enviar/ del caché con otra app. */
    private boolean compartirArchivo(String nombre) {
        File f = paquetes.armado(nombre);
        if (f == null) return false;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(f.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".zip") ? "application/zip"
                : "application/octet-stream");
        i.putExtra(Intent.EXTRA_STREAM, ShareProvider.uriPara(this, f.getName()));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, getString(R.string.enviar_con)));
        return true;
    }

    // ------------------------------------------------------------ copia local

    /** Mete una operación en la cola de la copia local y despierta al hilo que la aplica. */
    private void encolarAparte(Object[] op) {
        synchronized (aparteOps) { Aparte.encolar(aparteOps, op); }
        aparteHilo.execute(new Runnable() {
            @Override public void run() { aplicarAparte(); }
        });
    }

    /**
     * Aplica la cola en orden. Cada operación sale de la cola recién aplicada, así una lectura en
     * medio ve todavía su contenido pendiente. Las marcas e1/e2 guardan el último blob de cabeceras.
     */
    private void aplicarAparte() {
        while (true) {
            Object[] op;
            synchronized (aparteOps) {
                if (aparteOps.isEmpty()) return;
                op = aparteOps.get(0);
            }
            try {
                if (Aparte.E1.equals(op[0]) || Aparte.E2.equals(op[0])) {
                    aparte.mkdirs();
                    java.nio.file.Files.write(new File(aparte, CABECERAS).toPath(),
                            ((String) op[1]).getBytes(StandardCharsets.UTF_8));
                } else if (!Aparte.aplicar(aparte, op)) {
                    evento("aparte", fallo("aplicar"));
                }
            } catch (IOException e) {
                evento("aparte", fallo("escribir"));
            }
            synchronized (aparteOps) {
                if (!aparteOps.isEmpty() && aparteOps.get(0) == op) aparteOps.remove(0);
                aparteOps.notifyAll();
            }
        }
    }

    /** Lo que hay para un id: lo pendiente en la cola primero, luego el archivo. */
    String leerAparte(String colId, String id) {
        String p;
        synchronized (aparteOps) {
            // Un borrado o un traslado pendiente: se espera a que se aplique.
            while (Aparte.ESPERAR.equals(p = Aparte.pendiente(aparteOps, colId, id))) {
                try { aparteOps.wait(); } catch (InterruptedException e) { return null; }
            }
        }
        return p != null ? p : Aparte.leer(aparte, colId, id);
    }

    /** El blob de cabeceras vigente: el de la cola o el último guardado. */
    private String cabeceras() {
        String b;
        synchronized (aparteOps) { b = Aparte.estadoPendiente(aparteOps); }
        return b != null ? b : Aparte.leer(new File(aparte, CABECERAS));
    }

    private void detenerNtrip() {
        Ntrip n = ntrip;
        ntrip = null;
        if (n != null) n.detener();
        Thread t = envio;
        envio = null;
        if (t != null) t.interrupt();
        cola.vaciar();
    }

    /** Permisos de Bluetooth: desde Android 12 los propios; antes, la ubicación para escanear. */
    private static String[] permisosBle() {
        return Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void hallazgo(JSONArray dispositivos, boolean final_, String error) {
        JSONObject o = new JSONObject();
        try {
            o.put("dispositivos", dispositivos);
            o.put("final", final_);
            if (error != null) o.put("error", error);
        } catch (JSONException ignorar) { }
        evento("ble", o.toString());
    }

    /** Abre el canal en un hilo aparte: abrir espera hasta que el enlace queda listo. */
    private void conectar(final String direccion) {
        trabajo.execute(new Runnable() {
            @Override public void run() {
                try {
                    BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                    if (a == null) throw new IOException("bluetooth");
                    Ble.Canal c = new Ble.Canal(a.getRemoteDevice(direccion));
                    c.abrir(MainActivity.this);
                    Ble.Canal antes = canal;
                    canal = c;
                    conexion = ++conexiones;
                    if (antes != null) antes.cerrar();
                    leer(c);
                    JSONObject o = new JSONObject();
                    o.put("conectado", true);
                    o.put("perfil", c.perfil);
                    o.put("mtu", c.mtu());
                    o.put("servicios", c.servicios);
                    evento("receptor", o.toString());
                    principal.post(alServicio);
                } catch (IOException | IllegalArgumentException | SecurityException | JSONException e) {
                    evento("receptor", fallo(e.getMessage()));
                }
            }
        });
    }

    /** Un arreglo JSON de textos, o ninguno. */
    static String[] textos(String json) {
        try {
            JSONArray a = new JSONArray(json);
            String[] out = new String[a.length()];
            for (int i = 0; i < out.length; i++) out[i] = a.optString(i);
            return out;
        } catch (JSONException | RuntimeException e) {
            return new String[0];
        }
    }

    // ------------------------------------------------------------ hacia la página

    /** Manda un evento a la página: alEvento(nombre, datos), siempre en el hilo de la interfaz. */
    void evento(final String nombre, final String json) {
        principal.post(new Runnable() {
            @Override public void run() {
                if (web == null) return;
                if (!cargada) { antesDeCargar.add(new String[]{nombre, json}); return; }
                web.evaluateJavascript("alEvento(" + JSONObject.quote(nombre) + ","
                        + (json == null ? "null" : json) + ")", null);
            }
        });
    }

    /** Respuesta corta {ok:false, error}. */
    static String fallo(String error) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(error)) + "}";
    }

    /** Pedidos del selector de archivos: un PDF, un paquete. */
    static final int REQ_PDF = 60, REQ_PAQUETE = 61;

    /** Último blob de cabeceras de la copia local. */
    static final String CABECERAS = "cabeceras.json";

    /** Carpeta de las grabaciones crudas del receptor. */
    static final String CRUDOS = "crudos";

    /** Preferencias propias de la pantalla (lo que la app recuerda entre usos). */
    SharedPreferences preferencias() {
        return getSharedPreferences("pantalla", MODE_PRIVATE);
    }

    // ------------------------------------------------------------ permisos

    /** Corre la acción con los permisos concedidos; si se niegan, el evento recibe el error "permiso". */
    void conPermisos(String evento, Runnable accion, String... pedidos) {
        List<String> faltan = new ArrayList<>();
        for (String p : pedidos)
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) faltan.add(p);
        if (faltan.isEmpty()) { accion.run(); return; }
        int codigo = siguientePedido++;
        permisos.put(codigo, new Object[]{accion, evento});
        requestPermissions(faltan.toArray(new String[0]), codigo);
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] pedidos, int[] resultados) {
        Object[] p = permisos.get(codigo);
        if (p == null) return;
        permisos.remove(codigo);
        boolean todos = resultados.length > 0;
        for (int r : resultados) todos &= r == PackageManager.PERMISSION_GRANTED;
        if (todos) ((Runnable) p[0]).run();
        else evento((String) p[1], fallo("permiso"));
    }

    // ------------------------------------------------------------ rutas del panel

    private final class Cliente extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
            return responder(url);
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            cargada = true;
            for (String[] e : antesDeCargar) evento(e[0], e[1]);
            antesDeCargar.clear();
        }
    }

    /** Atiende un pedido de la página al origen propio; null deja pasar los demás. */
    WebResourceResponse responder(String url) {
        Uri u = Uri.parse(url);
        if (!HOST.equals(u.getHost())) return null;
        String ruta = u.getPath() == null ? "" : u.getPath().replaceFirst("^/+", "");
        WebResourceResponse r = null;
        try {
            if (ruta.startsWith("pdf/")) {
                r = pdfs.servir(ruta.substring(4));
            } else if (ruta.startsWith("tesela/")) {
                r = tesela(u);
            } else if (ruta.startsWith("archivo/")) {
                File f = archivos.deFicha(ruta.substring(8));
                if (f != null) r = new WebResourceResponse(Adjuntos.mimeDe(f.getName()), null,
                        new FileInputStream(f));
            } else {
                if (ruta.isEmpty()) ruta = "index.html";
                r = new WebResourceResponse(ruta.endsWith(".html") ? "text/html" : Adjuntos.mimeDe(ruta),
                        "UTF-8", getAssets().open("www/" + ruta));
            }
        } catch (IOException e) {
            r = null;
        }
        // Lo que no existe se contesta aquí: ese origen no está en la red.
        return r != null ? r : new WebResourceResponse("text/plain", "UTF-8", 404, "No encontrado",
                null, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * tesela/z/x/y?f=fuente: la tesela de la fuente (el objeto que arma Servicios.explorar), del
     * caché mientras está vigente y si no del servidor, y entonces se guarda.
     */
    private WebResourceResponse tesela(Uri u) {
        List<String> seg = u.getPathSegments();
        try {
            JSONObject f = new JSONObject(u.getQueryParameter("f"));
            int z = Integer.parseInt(seg.get(1)), x = Integer.parseInt(seg.get(2)), y = Integer.parseInt(seg.get(3));
            String clave = Servicios.urlTesela(f, z, x, y);
            if (clave == null) return null;
            CacheTeselas.Entrada e = cache.leer(clave);
            if (e != null) return new WebResourceResponse(e.mime, null, new ByteArrayInputStream(e.datos));
            Servicios.Respuesta r = Servicios.tesela(f, z, x, y);
            cache.guardar(clave, r.datos, r.mime, CacheTeselas.vencimiento(r.cacheControl, System.currentTimeMillis()));
            return new WebResourceResponse(r.mime, null, new ByteArrayInputStream(r.datos));
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------ el puente

    /** Las llamadas del panel. Llegan en el hilo del puente, no en el de la interfaz. */
    final class Panel {

        /** Autodiagnóstico: firma del APK, assets y datos de la edición. */
        @JavascriptInterface
        public String diagnostico() {
            return Verificador.estadoJson(MainActivity.this);
        }

        /** Verifica un código de licencia pegado: {ok, error?, datos?}. */
        @JavascriptInterface
        public String licencia(String codigo) {
            return Verificador.verificarLicencia(codigo);
        }

        // ---------------------------------------------------------- GPS del teléfono

        /** Arranca el GPS (pide el permiso de ubicación); los datos llegan como eventos. */
        @JavascriptInterface
        public void gpsIniciar() {
            principal.post(new Runnable() {
                @Override public void run() {
                    conPermisos("gps", new Runnable() {
                        @Override public void run() { gps.start(); servicio(); }
                    }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            });
        }

        @JavascriptInterface
        public void gpsDetener() {
            principal.post(new Runnable() {
                @Override public void run() { gps.stop(); servicio(); }
            });
        }

        /** {activo, proveedor, hay}: si corre, si el GPS está encendido y si el teléfono lo tiene. */
        @JavascriptInterface
        public String gpsEstado() {
            return "{\"activo\":" + gps.isRunning() + ",\"proveedor\":" + gps.gpsEnabled()
                    + ",\"hay\":" + gps.hasGpsProvider() + "}";
        }

        // ---------------------------------------------------------- brújula

        @JavascriptInterface
        public String brujulaIniciar() {
            return "{\"ok\":" + brujula.iniciar() + ",\"disponible\":" + brujula.disponible() + "}";
        }

        @JavascriptInterface
        public void brujulaDetener() {
            brujula.detener();
        }

        // ---------------------------------------------------------- trayectoria

        /** Modo "tiempo" (cada s) o por distancia (cada m); accMin, la peor precisión admitida. */
        @JavascriptInterface
        public void trackConfigurar(String codigo, boolean activa, String modo, double cada, double accMin) {
            track.configurar(codigo, activa, modo, cada, accMin);
        }

        @JavascriptInterface
        public String trackPendientes() {
            return track.pendientesJson();
        }

        /** El panel ya guardó las muestras de la sesión s hasta la número hasta: se quitan. */
        @JavascriptInterface
        public String trackConfirmar(String sesion, long hasta) {
            long ahora = System.currentTimeMillis();
            track.confirmar(sesion, hasta, ahora);
            return "{\"borrados\":" + track.podar(ahora) + "}";
        }

        // ---------------------------------------------------------- receptor externo

        /** Escanea durante ms; cada hallazgo llega como evento "ble" {dispositivos, final, error}. */
        @JavascriptInterface
        public void bleEscanear(final long ms) {
            principal.post(new Runnable() {
                @Override public void run() {
                    conPermisos("ble", new Runnable() {
                        @Override public void run() {
                            try {
                                Ble.escanear(MainActivity.this, ms, new Ble.Hallazgos() {
                                    @Override public void alEncontrar(JSONArray d, boolean final_, String error) {
                                        hallados = d;
                                        hallazgo(d, final_, error);
                                    }
                                });
                            } catch (IOException e) {
                                hallazgo(new JSONArray(), true, e.getMessage());
                            }
                        }
                    }, permisosBle());
                }
            });
        }

        @JavascriptInterface
        public void bleDetener() {
            Ble.detener();
            hallazgo(hallados, true, null);
        }

        /** Conecta el receptor por su dirección; contesta con el evento "receptor". */
        @JavascriptInterface
        public void receptorConectar(final String direccion) {
            principal.post(new Runnable() {
                @Override public void run() {
                    conPermisos("receptor", new Runnable() {
                        @Override public void run() { conectar(direccion); }
                    }, permisosBle());
                }
            });
        }

        @JavascriptInterface
        public void receptorDesconectar() {
            Ble.Canal c = canal;
            canal = null;
            conexion = 0;
            if (c != null) c.cerrar();
            evento("receptor", "{\"conectado\":false,\"motivo\":\"usuario\"}");
            principal.post(alServicio);
        }

        /** {conectado, perfil, mtu, bytes, basura, conteos, rearme}. */
        @JavascriptInterface
        public String receptorEstado() {
            Ble.Canal c = canal;
            Flujo f = flujo;
            Rearme r = rearme;
            JSONObject o = new JSONObject();
            try {
                o.put("conectado", c != null && c.listo());
                o.put("perfil", c != null ? c.perfil : "");
                o.put("mtu", c != null ? c.mtu() : 0);
                o.put("bytes", f != null ? f.bytes() : 0);
                o.put("basura", f != null ? f.basura() : 0);
                o.put("conteos", new JSONObject(f != null ? f.conteos() : new java.util.TreeMap<String, Long>()));
                o.put("descartados", escritor.descartados);
                if (r != null) o.put("rearme", new JSONObject(r.json(System.currentTimeMillis())));
            } catch (JSONException ignorar) { }
            return o.toString();
        }

        /** Manda una línea de comando al receptor: {ok, enviado} (false = en cola tras la trama). */
        @JavascriptInterface
        public String receptorComando(String linea) {
            try {
                return "{\"ok\":true,\"enviado\":" + enviar(linea) + "}";
            } catch (IOException e) {
                return fallo(e.getMessage());
            }
        }

        /** Comandos de arranque que se reenvían cuando las cuentas de claves dejan de crecer. */
        @JavascriptInterface
        public void receptorRearme(String comandos, String claves, long limite) {
            rearme = new Rearme(textos(comandos), textos(claves), limite);
        }

        /** Graba el flujo del receptor en files/crudos/folio: "todo", "rtcm3" o "cnb". */
        @JavascriptInterface
        public String grabadorIniciar(String folio, String formato) {
            try {
                File f = grabador.iniciar(new File(getFilesDir(), CRUDOS), ShareProvider.nombreSeguro(folio), formato);
                return "{\"ok\":true,\"archivo\":" + JSONObject.quote(f.getName()) + "}";
            } catch (IOException e) {
                return fallo(e.getMessage());
            }
        }

        @JavascriptInterface
        public String grabadorDetener() {
            File f = grabador.detener();
            return "{\"ok\":" + (f != null) + ",\"archivo\":" + JSONObject.quote(f != null ? f.getName() : "") + "}";
        }

        @JavascriptInterface
        public String grabadorEstado() {
            return grabador.estado();
        }

        // ---------------------------------------------------------- claves y NTRIP

        /** Guarda la clave de un servicio; nunca vuelve a la página. */
        @JavascriptInterface
        public String clavesGuardar(String id, String clave) {
            return String.valueOf(Claves.guardar(MainActivity.this, id, clave));
        }

        @JavascriptInterface
        public String clavesTiene(String id) {
            return String.valueOf(Claves.tiene(MainActivity.this, id));
        }

        @JavascriptInterface
        public void clavesBorrar(String id) {
            Claves.borrar(MainActivity.this, id);
        }

        /** Trae la tabla de fuentes; contesta con el evento "ntripTabla" {ok, fuentes} o {ok:false, error}. */
        @JavascriptInterface
        public void ntripTabla(final String config) {
            trabajo.execute(new Runnable() {
                @Override public void run() {
                    try {
                        JSONArray fuentes = new JSONArray();
                        for (Ntrip.Fuente f : Ntrip.tablaDeFuentes(configNtrip(config))) {
                            JSONObject o = new JSONObject();
                            o.put("montaje", f.montaje);
                            o.put("identificador", f.identificador);
                            o.put("formato", f.formato);
                            o.put("detalles", f.detalles);
                            o.put("navegacion", f.navegacion);
                            o.put("red", f.red);
                            o.put("pais", f.pais);
                            numero(o, "lat", f.lat);
                            numero(o, "lon", f.lon);
                            o.put("nmea", f.nmea);
                            o.put("solucion", f.solucion);
                            o.put("generador", f.generador);
                            o.put("autenticacion", f.autenticacion);
                            o.put("pago", f.pago);
                            o.put("bitrate", f.bitrate);
                            fuentes.put(o);
                        }
                        evento("ntripTabla", new JSONObject().put("ok", true).put("fuentes", fuentes).toString());
                    } catch (IOException e) {
                        evento("ntripTabla", fallo(codigoNtrip(e)));
                    } catch (JSONException e) {
                        evento("ntripTabla", fallo("config"));
                    }
                }
            });
        }

        /** Conecta al caster y manda sus correcciones al receptor; estados en el evento "ntrip". */
        @JavascriptInterface
        public String ntripIniciar(String config) {
            Ntrip.Config cfg;
            try {
                cfg = configNtrip(config);
            } catch (JSONException e) {
                return fallo("config");
            }
            detenerNtrip();
            synchronized (candadoRtcm) { rtcm = new Rtcm(); }
            filtro.reiniciar();
            final Ntrip n = new Ntrip(cfg, new Ntrip.Oyente() {
                @Override public void alDatos(byte[] bloque, int longitud) {
                    synchronized (candadoRtcm) { rtcm.agregar(bloque, 0, longitud); }
                    final long ahora = System.currentTimeMillis();
                    filtro.agregar(bloque, 0, longitud, ahora, new FiltroRtcm.Salida() {
                        @Override public void escribir(byte[] b, int ini, int len) { cola.poner(b, ini, len, ahora); }
                    });
                }
                @Override public void alEstado(String estado, String detalle) {
                    evento("ntrip", "{\"estado\":" + JSONObject.quote(estado) + ",\"detalle\":" + JSONObject.quote(detalle) + "}");
                }
            });
            n.ponerGga(ggaActual());
            // Un solo hilo saca las tramas de la cola y las entrega al receptor.
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            byte[] trama = cola.sacar(1000);
                            if (trama == null) continue;
                            try {
                                escritor.correcciones(trama, 0, trama.length);
                            } catch (IOException sinReceptor) {
                                // Se cuentan en Escritor.descartados cuando no hay receptor listo.
                            }
                        }
                    } catch (InterruptedException fin) {
                        // detenerNtrip
                    }
                }
            }, "correcciones");
            ntrip = n;
            envio = t;
            t.start();
            n.iniciar();
            return "{\"ok\":true}";
        }

        @JavascriptInterface
        public void ntripDetener() {
            detenerNtrip();
        }

        /** Aligerado de las correcciones: {aligerar, sinEfemerides, sinViejas, fuera, msm4, senFuera:[7], elevMinima}. */
        @JavascriptInterface
        public String ntripFiltro(String json) {
            try {
                JSONObject o = new JSONObject(json);
                JSONArray sf = o.optJSONArray("senFuera");
                int[] senFuera = new int[sf != null ? sf.length() : 0];
                for (int i = 0; i < senFuera.length; i++) senFuera[i] = sf.optInt(i);
                filtro.configurar(o.optBoolean("aligerar"), o.optBoolean("sinEfemerides"),
                        o.optBoolean("sinViejas"), o.optInt("fuera"), o.optBoolean("msm4"),
                        senFuera, o.optInt("elevMinima"));
                return "{\"ok\":true}";
            } catch (JSONException e) {
                return fallo("config");
            }
        }

        /** Contadores del NTRIP, resumen RTCM y posición de la base. */
        @JavascriptInterface
        public String ntripEstado() {
            long ahora = System.currentTimeMillis();
            Ntrip n = ntrip;
            JSONObject o = new JSONObject();
            try {
                o.put("activo", n != null && n.activo());
                o.put("bytesRecibidos", n != null ? n.bytesRecibidos : 0);
                o.put("reconexiones", n != null ? n.reconexiones : 0);
                synchronized (candadoRtcm) {
                    o.put("resumen", rtcm.resumen());
                    o.put("tramas", rtcm.tramas);
                    o.put("tramasMalas", rtcm.tramasMalas);
                    JSONObject conteo = new JSONObject();
                    for (java.util.Map.Entry<Integer, Integer> e : rtcm.conteo.entrySet())
                        conteo.put(String.valueOf(e.getKey()), e.getValue());
                    o.put("conteo", conteo);
                    if (rtcm.base != null) {
                        JSONObject b = new JSONObject();
                        b.put("id", rtcm.base.id);
                        numero(b, "lat", rtcm.base.lat);
                        numero(b, "lon", rtcm.base.lon);
                        numero(b, "h", rtcm.base.h);
                        numero(b, "x", rtcm.base.x);
                        numero(b, "y", rtcm.base.y);
                        numero(b, "z", rtcm.base.z);
                        o.put("base", b);
                    }
                }
                o.put("bpsEntrada", filtro.bpsEntrada(ahora));
                o.put("bpsSalida", filtro.bpsSalida(ahora));
                JSONArray tipos = new JSONArray();
                for (long[] t : filtro.tipos(ahora)) {
                    JSONArray fila = new JSONArray();
                    for (long v : t) fila.put(v);
                    tipos.put(fila);
                }
                o.put("tipos", tipos);
                o.put("botadas", cola.botadas);
                o.put("descartados", escritor.descartados);
            } catch (JSONException ignorar) { }
            return o.toString();
        }

        // ---------------------------------------------------------- servidor NTRIP

        /** Manda las tramas RTCM del receptor a un caster: {host, puerto, montaje, usuario, claveId, version}. */
        @JavascriptInterface
        public String servidorIniciar(String config) {
            NtripServidor.Config cfg = new NtripServidor.Config();
            try {
                JSONObject o = new JSONObject(config);
                cfg.host = o.optString("host");
                cfg.puerto = o.optInt("puerto", cfg.puerto);
                cfg.montaje = o.optString("montaje");
                cfg.usuario = o.optString("usuario");
                cfg.clave = claveDe(o);
                cfg.version = o.optInt("version", cfg.version);
            } catch (JSONException e) {
                return fallo("config");
            }
            NtripServidor antes = servidor;
            if (antes != null) antes.detener();
            NtripServidor sv = new NtripServidor(cfg, new NtripServidor.Oyente() {
                @Override public void alEstado(String estado, String detalle) {
                    evento("servidor", "{\"estado\":" + JSONObject.quote(estado) + ",\"detalle\":" + JSONObject.quote(detalle) + "}");
                }
            });
            servidor = sv;
            sv.iniciar();
            principal.post(alServicio);
            return "{\"ok\":true}";
        }

        @JavascriptInterface
        public void servidorDetener() {
            NtripServidor sv = servidor;
            servidor = null;
            if (sv != null) sv.detener();
            principal.post(alServicio);
        }

        /** {estado, detalle, bytesEnviados, tramasEnviadas, descartadas, reconexiones}. */
        @JavascriptInterface
        public String servidorEstado() {
            NtripServidor sv = servidor;
            JSONObject o = new JSONObject();
            try {
                o.put("estado", sv != null ? sv.estado : "apagado");
                o.put("detalle", sv != null ? sv.detalle : "");
                o.put("bytesEnviados", sv != null ? sv.bytesEnviados : 0);
                o.put("tramasEnviadas", sv != null ? sv.tramasEnviadas : 0);
                o.put("descartadas", sv != null ? sv.descartadas : 0);
                o.put("reconexiones", sv != null ? sv.reconexiones : 0);
            } catch (JSONException ignorar) { }
            return o.toString();
        }

        // ---------------------------------------------------------- captura CORS y RINEX

        /** {config:{host, puerto, version, usuario, claveId}, caster, estaciones:[{montaje, ...}], fin, nombre}. */
        @JavascriptInterface
        public String corsIniciar(String json) {
            String r;
            try {
                JSONObject o = new JSONObject(json);
                JSONObject c = o.optJSONObject("config");
                List<CapturaCors.Pedida> pedidas = new ArrayList<>();
                JSONArray es = o.optJSONArray("estaciones");
                for (int i = 0; es != null && i < es.length(); i++) pedidas.add(pedida(es.getJSONObject(i)));
                r = captura.iniciar(c != null ? configNtrip(c) : null, o.optString("caster"), pedidas,
                        o.optLong("fin"), o.optString("nombre"));
            } catch (JSONException e) {
                return fallo("config");
            }
            principal.post(alServicio);
            return r;
        }

        @JavascriptInterface
        public String corsAgregar(String estacion) {
            try {
                return captura.agregar(pedida(new JSONObject(estacion)));
            } catch (JSONException e) {
                return fallo("config");
            }
        }

        @JavascriptInterface
        public String corsQuitar(String montaje) {
            return captura.quitar(montaje);
        }

        @JavascriptInterface
        public String corsDetener() {
            captura.detener();
            principal.post(alServicio);
            return captura.estado();
        }

        @JavascriptInterface
        public String corsEstado() {
            return captura.estado();
        }

        @JavascriptInterface
        public String corsSesiones() {
            return captura.sesiones();
        }

        @JavascriptInterface
        public String corsDetalle(String id) {
            String d = captura.detalle(id);
            return d != null ? d : fallo("sesion");
        }

        @JavascriptInterface
        public String corsBorrar(String id) {
            return String.valueOf(captura.borrar(id));
        }

        /**
         * Convierte una sesión (id, estaciones) o una grabación cruda del receptor (crudo) a un ZIP
         * RINEX: {id, estaciones, version, intervalo, sistemas[7], desde, hasta, marcador,
         * observador, agencia, crudo}. Avance en "rinexAvance", resultado en "rinex".
         */
        @JavascriptInterface
        public String rinexConvertir(String json) {
            final CapturaCors.Pedido p = new CapturaCors.Pedido();
            try {
                JSONObject o = new JSONObject(json);
                p.id = o.optString("id");
                JSONArray es = o.optJSONArray("estaciones");
                for (int i = 0; es != null && i < es.length(); i++) p.estaciones.add(es.getString(i));
                p.version = o.optInt("version", p.version);
                p.intervalo = o.optInt("intervalo", p.intervalo);
                JSONArray si = o.optJSONArray("sistemas");
                for (int i = 0; si != null && i < si.length() && i < p.sistemas.length; i++) p.sistemas[i] = si.getBoolean(i);
                p.desde = o.optLong("desde");
                p.hasta = o.optLong("hasta");
                p.marcador = o.optString("marcador");
                p.observador = o.optString("observador");
                p.agencia = o.optString("agencia");
                String crudo = o.optString("crudo");
                if (!crudo.isEmpty()) p.crudo = new File(new File(getFilesDir(), CRUDOS), ShareProvider.nombreSeguro(crudo));
            } catch (JSONException e) {
                return fallo("config");
            }
            rinexParado.set(false);
            trabajo.execute(new Runnable() {
                @Override public void run() {
                    final double[] ultimo = {-1};
                    try {
                        CapturaCors.Hecho h = captura.convertir(p, new File(getCacheDir(), ShareProvider.DIR),
                                new Rinex.Progreso() {
                                    @Override public void avance(double f) {
                                        // Un evento por cada centésima, no por cada bloque leído.
                                        if (f - ultimo[0] < 0.01 && f < 1) return;
                                        ultimo[0] = f;
                                        evento("rinexAvance", "{\"fraccion\":" + f + "}");
                                    }
                                }, rinexParado);
                        JSONObject r = new JSONObject();
                        r.put("ok", true);
                        r.put("nombre", h.nombre);
                        r.put("zip", h.zip.getName());
                        r.put("estaciones", h.estaciones);
                        r.put("detalle", new JSONArray(h.json));
                        evento("rinex", r.toString());
                    } catch (IOException e) {
                        evento("rinex", fallo(e.getMessage()));
                    } catch (JSONException e) {
                        evento("rinex", fallo("json"));
                    }
                }
            });
            return "{\"ok\":true}";
        }

        @JavascriptInterface
        public void rinexCancelar() {
            rinexParado.set(true);
        }

        /** Comparte un archivo ya hecho (ZIP RINEX o paquete) por su nombre en enviar/. */
        @JavascriptInterface
        public String compartir(final String nombre) {
            principal.post(new Runnable() {
                @Override public void run() {
                    if (!compartirArchivo(nombre)) evento("compartir", fallo("leer"));
                }
            });
            return "{\"ok\":true}";
        }

        // ---------------------------------------------------------- mapas

        /** Explora un servicio WMS, WMTS, ArcGIS o XYZ; contesta con el evento "mapa" {ok, servicio}. */
        @JavascriptInterface
        public void mapaExplorar(final String url) {
            trabajo.execute(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("ok", true);
                        o.put("servicio", Servicios.explorar(url));
                        evento("mapa", o.toString());
                    } catch (IOException e) {
                        evento("mapa", fallo(e.getMessage()));
                    } catch (JSONException | RuntimeException e) {
                        evento("mapa", fallo("respuesta"));
                    }
                }
            });
        }

        /**
         * Baja para usar sin red las teselas de {fuente, caja:[minLon, minLat, maxLon, maxLat],
         * zMin, zMax, tope}; avance en "teselasAvance", final en "teselas" {ok, total, guardadas,
         * fallidas, cortada}.
         */
        @JavascriptInterface
        public String teselasDescargar(String json) {
            final JSONObject f;
            final List<int[]> lista;
            final int tope;
            try {
                JSONObject o = new JSONObject(json);
                f = o.getJSONObject("fuente");
                JSONArray c = o.getJSONArray("caja");
                tope = o.optInt("tope", 5000);
                lista = Servicios.teselasDe(new double[]{c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3)},
                        o.optInt("zMin"), o.optInt("zMax"), tope);
            } catch (JSONException e) {
                return fallo("config");
            }
            final boolean cortada = lista.size() > tope;
            final int total = Math.min(lista.size(), tope);
            descargaParada.set(false);
            trabajo.execute(new Runnable() {
                @Override public void run() {
                    int guardadas = 0, fallidas = 0;
                    for (int i = 0; i < total; i++) {
                        if (descargaParada.get()) {
                            evento("teselas", fallo("cancelado"));
                            return;
                        }
                        int[] t = lista.get(i);
                        String clave = Servicios.urlTesela(f, t[0], t[1], t[2]);
                        try {
                            if (clave == null) throw new IOException("zoom");
                            if (cache.leer(clave) == null) {
                                Servicios.Respuesta r = Servicios.tesela(f, t[0], t[1], t[2]);
                                long ahora = System.currentTimeMillis();
                                long vence = CacheTeselas.vencimiento(r.cacheControl, ahora);
                                if (!cache.guardar(clave, r.datos, r.mime, vence > 0 ? vence : ahora + VIGENCIA_SIN_RED))
                                    throw new IOException("guardar");
                            }
                            guardadas++;
                        } catch (IOException e) {
                            fallidas++;
                        }
                        evento("teselasAvance", "{\"hechas\":" + (i + 1) + ",\"total\":" + total + "}");
                    }
                    evento("teselas", "{\"ok\":true,\"total\":" + total + ",\"guardadas\":" + guardadas
                            + ",\"fallidas\":" + fallidas + ",\"cortada\":" + cortada + "}");
                }
            });
            return "{\"ok\":true,\"total\":" + total + ",\"cortada\":" + cortada + "}";
        }

        @JavascriptInterface
        public void teselasCancelar() {
            descargaParada.set(true);
        }

        /** {bytes, archivos, tope} del caché de teselas. */
        @JavascriptInterface
        public String cacheEstado() {
            return "{\"bytes\":" + cache.bytes() + ",\"archivos\":" + cache.archivos() + ",\"tope\":" + cache.tope() + "}";
        }

        /** Tope del caché en MB. */
        @JavascriptInterface
        public String cacheTope(long mb) {
            cache.tope(mb * CacheTeselas.MB);
            return cacheEstado();
        }

        /** Quita lo vencido y recorta al tope; contesta cuántos archivos se borraron. */
        @JavascriptInterface
        public String cacheLimpiar() {
            return String.valueOf(cache.limpiar());
        }

        @JavascriptInterface
        public String cacheVaciar() {
            return String.valueOf(cache.vaciar());
        }

        // ---------------------------------------------------------- archivos del teléfono

        @JavascriptInterface
        public String archivosPermisoTotal() {
            return String.valueOf(archivos.permisoTotal());
        }

        /** Pide acceso a los archivos: la pantalla de todos los archivos desde Android 11, antes el permiso de lectura. */
        @JavascriptInterface
        public void archivosPedirPermiso() {
            principal.post(new Runnable() {
                @Override public void run() {
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (android.content.ActivityNotFoundException e) {
                            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                        }
                    } else {
                        conPermisos("archivos", new Runnable() {
                            @Override public void run() { evento("archivos", "{\"ok\":true}"); }
                        }, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }
            });
        }

        @JavascriptInterface
        public String archivosAtajos() {
            try {
                return archivos.atajos(getString(R.string.app_name)).toString();
            } catch (JSONException e) {
                return "[]";
            }
        }

        @JavascriptInterface
        public String archivosListar(String ruta) {
            try {
                return archivos.listar(ruta).toString();
            } catch (JSONException e) {
                return fallo("leer");
            }
        }

        /** Busca por nombre (sin tildes) y extensiones [".dwg", ...]; contesta con el evento "buscar". */
        @JavascriptInterface
        public void archivosBuscar(String ruta, String texto, String extensiones, int pedido) {
            java.util.Set<String> exts = new java.util.HashSet<>(java.util.Arrays.asList(textos(extensiones)));
            archivos.buscar(ruta, texto, exts, pedido, new Archivos.Respuesta() {
                @Override public void listo(String json) { evento("buscar", json); }
            });
        }

        /** Fichas para los archivos elegidos: {nombre, ruta, tam, url} que la ruta archivo/ sirve. */
        @JavascriptInterface
        public String archivosEntregar(String rutas) {
            try {
                return archivos.entregar(new JSONArray(rutas), BASE).toString();
            } catch (JSONException e) {
                return fallo("rutas");
            }
        }

        // ---------------------------------------------------------- planos PDF

        /** Guarda como plano un PDF del teléfono; contesta con el evento "pdf". */
        @JavascriptInterface
        public void pdfGuardarRuta(String ruta) {
            File f = archivos.permitido(ruta);
            if (f == null) evento("pdf", fallo("ruta"));
            else pdfs.guardarArchivo(f, f.getName(), alPdf);
        }

        /** El selector del sistema para un PDF; el elegido se guarda y llega en el evento "pdf". */
        @JavascriptInterface
        public void pdfElegir() {
            principal.post(new Runnable() {
                @Override public void run() { elegir("application/pdf", REQ_PDF); }
            });
        }

        @JavascriptInterface
        public String pdfInfo(String id) {
            return pdfs.info(id);
        }

        /** Dibuja una página; el evento "pdfPagina" trae la url que sirve la ruta pdf/. */
        @JavascriptInterface
        public void pdfDibujar(String id, int pagina, int lado) {
            pdfs.dibujar(id, pagina, lado, new Pdfs.Respuesta() {
                @Override public void listo(String json) { evento("pdfPagina", json); }
            });
        }

        @JavascriptInterface
        public String pdfRenombrar(String antiguo, String nuevo) {
            return String.valueOf(pdfs.renombrar(antiguo, nuevo));
        }

        @JavascriptInterface
        public String pdfBorrar(String id) {
            return String.valueOf(pdfs.borrar(id));
        }

        /** Borra los planos que ya no están en la lista de ids vigentes. */
        @JavascriptInterface
        public void pdfLimpiar(String ids) {
            pdfs.limpiar(ids);
        }

        // ---------------------------------------------------------- adjuntos

        /** Foto con la cámara: {ficha, carpeta, nombre, estampa?}; el resultado llega en el evento "adjunto". */
        @JavascriptInterface
        public void fotoTomar(final String json) {
            principal.post(new Runnable() {
                @Override public void run() { adjuntos.fotoTomar(json); }
            });
        }

        /** Video con la cámara: {ficha, carpeta, nombre, seg}; el resultado llega en el evento "adjunto". */
        @JavascriptInterface
        public void videoTomar(final String json) {
            principal.post(new Runnable() {
                @Override public void run() { adjuntos.videoTomar(json); }
            });
        }

        /** Empieza a grabar audio (pide el micrófono); contesta con el evento "audio" {ok, error?}. */
        @JavascriptInterface
        public void audioGrabar(final String json) {
            principal.post(new Runnable() {
                @Override public void run() {
                    conPermisos("audio", new Runnable() {
                        @Override public void run() { evento("audio", adjuntos.audioGrabar(json).toString()); }
                    }, Manifest.permission.RECORD_AUDIO);
                }
            });
        }

        @JavascriptInterface
        public String audioNivel() {
            return String.valueOf(adjuntos.audioNivel());
        }

        /** Detiene y guarda la grabación; el resultado llega en el evento "adjunto". */
        @JavascriptInterface
        public void audioParar() {
            principal.post(new Runnable() {
                @Override public void run() { adjuntos.audioParar(); }
            });
        }

        @JavascriptInterface
        public void audioCancelar() {
            principal.post(new Runnable() {
                @Override public void run() { adjuntos.audioCancelar(); }
            });
        }

        @JavascriptInterface
        public String grabando() {
            return String.valueOf(adjuntos.grabando());
        }

        /** Abre un adjunto en otra app del teléfono. */
        @JavascriptInterface
        public String adjuntoAbrir(String carpeta, String archivo) {
            return String.valueOf(adjuntos.abrir(carpeta, archivo, Adjuntos.mimeDe(archivo)));
        }

        // ---------------------------------------------------------- paquetes

        /** Arma un paquete (adjuntos de Documentos, PDFs, copia); avance en "paqueteAvance", fin en "paquete". */
        @JavascriptInterface
        public void paqueteArmar(String json) {
            paquetes.armar(json, avancePaquete, new Paquetes.Respuesta() {
                @Override public void listo(String r) { evento("paquete", r); }
            });
        }

        @JavascriptInterface
        public void paqueteCancelar() {
            paquetes.cancelar();
        }

        /** Guarda el paquete armado en Documentos/<app>/Paquetes; contesta con el evento "paqueteGuardado". */
        @JavascriptInterface
        public void paqueteGuardar(String seguro, String nombre) {
            paquetes.guardar(seguro, nombre, new Paquetes.Respuesta() {
                @Override public void listo(String r) { evento("paqueteGuardado", r); }
            });
        }

        /** Abre un paquete del teléfono; su ficha llega en el evento "paqueteAbierto". */
        @JavascriptInterface
        public void paqueteAbrirRuta(String ruta) {
            File f = archivos.permitido(ruta);
            if (f == null) evento("paqueteAbierto", fallo("ruta"));
            else paquetes.abrirArchivo(f, alPaquete);
        }

        /** El selector del sistema para un paquete. */
        @JavascriptInterface
        public void paqueteElegir() {
            principal.post(new Runnable() {
                @Override public void run() { elegir("*/*", REQ_PAQUETE); }
            });
        }

        /** Instala lo que tiene la ficha, con las carpetas de proyecto reencaminadas según mapa. */
        @JavascriptInterface
        public void paqueteInstalar(String ficha, String mapa) {
            paquetes.instalar(ficha, mapa, avancePaquete, new Paquetes.Respuesta() {
                @Override public void listo(String r) { evento("paqueteInstalado", r); }
            });
        }

        @JavascriptInterface
        public void paqueteCerrar(String ficha) {
            paquetes.cerrar(ficha);
        }

        // ---------------------------------------------------------- copia local

        /** Escribe (en cola) el JSON de un proyecto ("proyectos") o de una entrada de la papelera ("papelera"). */
        @JavascriptInterface
        public void aparteEscribir(String coleccion, String id, String contenido) {
            encolarAparte(new Object[]{Aparte.P, coleccion, id, contenido});
        }

        @JavascriptInterface
        public void aparteBorrar(String coleccion, String id) {
            encolarAparte(new Object[]{Aparte.B, coleccion, id});
        }

        @JavascriptInterface
        public void aparteMover(String desde, String hacia, String id) {
            encolarAparte(new Object[]{Aparte.M, desde, hacia, id});
        }

        /** Una marca de estado (e1 o e2) con el blob de cabeceras. */
        @JavascriptInterface
        public String aparteMarca(String tipo, String blob) {
            if (!Aparte.E1.equals(tipo) && !Aparte.E2.equals(tipo)) return fallo("tipo");
            encolarAparte(new Object[]{tipo, blob});
            return "{\"ok\":true}";
        }

        /** El JSON de un id, lo pendiente antes que el archivo; null si no hay. */
        @JavascriptInterface
        public String aparteLeer(String coleccion, String id) {
            return leerAparte(coleccion, id);
        }

        /** Los ids guardados de una colección, una vez aplicada la cola. */
        @JavascriptInterface
        public String aparteListar(String coleccion) {
            synchronized (aparteOps) {
                while (!aparteOps.isEmpty()) {
                    try { aparteOps.wait(); } catch (InterruptedException e) { break; }
                }
            }
            return new JSONArray(Aparte.listar(aparte, coleccion)).toString();
        }

        /** El estado completo: el blob de cabeceras con el contenido de cada proyecto y de la papelera. */
        @JavascriptInterface
        public String aparteEstado() {
            return Aparte.estadoCompleto(cabeceras(), new Aparte.Lector() {
                @Override public String leer(String colId, String id) { return leerAparte(colId, id); }
            });
        }

        // ---------------------------------------------------------- actualización

        /** Baja el APK de url y lo verifica; eventos "actualizacion" {fase: descargando | lista | error | cancelada}. */
        @JavascriptInterface
        public void actualizarDescargar(String url, String sha256, long codigoMin, String archivo) {
            actualizador.descargar(url, sha256, codigoMin, archivo);
        }

        @JavascriptInterface
        public void actualizarCancelar() {
            actualizador.cancelar();
        }

        @JavascriptInterface
        public String actualizarPuedeInstalar() {
            return String.valueOf(actualizador.puedeInstalar());
        }

        /** La pantalla del sistema que deja a la app instalar paquetes. */
        @JavascriptInterface
        public void actualizarPedirPermiso() {
            principal.post(new Runnable() {
                @Override public void run() { actualizador.pedirPermisoInstalar(); }
            });
        }

        /** Abre el instalador de Android sobre el APK ya verificado (el nombre del evento "lista"). */
        @JavascriptInterface
        public String actualizarInstalar(String archivo) {
            return String.valueOf(actualizador.instalar(archivo));
        }

        @JavascriptInterface
        public String actualizarDescargada(String archivo) {
            return String.valueOf(actualizador.descargada(archivo));
        }

        @JavascriptInterface
        public void actualizarLimpiar() {
            actualizador.limpiar();
        }

        // ---------------------------------------------------------- sonidos y voz

        /** Un sonido de evento por su clave, con volumen 0..1. */
        @JavascriptInterface
        public void sonidoEvento(String clave, double volumen) {
            sonidos.evento(clave, (float) volumen);
        }

        /** El patrón de la indicación direccional; forma 0 simple, 1 doble, 2 bip-bip. Caduca si no se refresca. */
        @JavascriptInterface
        public void sonidoPatron(int hz, int msTono, int msCiclo, double volumen, int forma) {
            sonidos.patron(hz, msTono, msCiclo, (float) volumen, forma);
        }

        @JavascriptInterface
        public void sonidoDetener() {
            sonidos.detener();
        }

        @JavascriptInterface
        public void sonidoPausar(boolean pausa) {
            sonidos.pausar(pausa);
        }

        /** Dice un aviso en voz alta, volumen 0..1. */
        @JavascriptInterface
        public void vozDecir(String texto, double volumen) {
            voz.decir(texto, (float) volumen);
        }

        @JavascriptInterface
        public void vozCallar() {
            voz.callar();
        }

        @JavascriptInterface
        public void vozPausar(boolean pausa) {
            voz.pausar(pausa);
        }

        /** iniciando | lista | sin-motor | sin-idioma. */
        @JavascriptInterface
        public String vozEstado() {
            return voz.estado();
        }

        // ---------------------------------------------------------- avisos de tareas

        /** Guarda la agenda {hora, minuto, activos, dias:[{d,t,x}]} y programa la alarma. */
        @JavascriptInterface
        public String avisosGuardar(String agenda) {
            return String.valueOf(Avisos.guardar(MainActivity.this, agenda));
        }

        /** Muestra ya el aviso de hoy, o uno de muestra. */
        @JavascriptInterface
        public String avisosProbar() {
            return String.valueOf(Avisos.probar(MainActivity.this));
        }

        @JavascriptInterface
        public String avisosEstado() {
            return Avisos.estadoJson(MainActivity.this, preferencias().getBoolean("avisos_pedido", false));
        }

        /** Pide el permiso de notificaciones (Android 13+); contesta con el evento "avisos". */
        @JavascriptInterface
        public void avisosPermiso() {
            principal.post(new Runnable() {
                @Override public void run() {
                    preferencias().edit().putBoolean("avisos_pedido", true).apply();
                    Runnable listo = new Runnable() {
                        @Override public void run() { evento("avisos", avisosEstado()); }
                    };
                    if (Build.VERSION.SDK_INT >= 33)
                        conPermisos("avisos", listo, Manifest.permission.POST_NOTIFICATIONS);
                    else listo.run();
                }
            });
        }
    }
}
