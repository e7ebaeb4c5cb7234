/*
 * Scans for Bluetooth low energy peripherals and opens a byte-stream channel over GATT. escanear
 * and detener share static scanner, callback and timer state guarded by the Ble.class lock. Each
 * scan's callback and end timer compare themselves with the current scan, so a stale scan never
 * clears a newer one. Canal is its own GATT callback: abrir calls connectGatt and blocks on
 * candado while the stack thread runs connect, MTU request, service discovery, profile choice and
 * notification enable, or records a failure. Notifications then flow into a bounded queue read by
 * entrada, while salida cuts writes into chunks serialized by the escribiendo flag; cerrar and
 * terminar queue an end marker so readers get -1.
 */
package co.dravora.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puente Bluetooth de baja energía: escaneo de periféricos y un canal serie
 * sobre GATT.  Se prueba una lista de perfiles serie conocidos (UART de
 * Nordic, HM-10/JDY/TI, Microchip RN4870, u-blox SPS, Feasycom, Telink,
 * Espressif) y, como último recurso, el primer servicio propio con
 * características que notifiquen y escriban.
 */
final class Ble {

    /**
     * Log tag, used only for the scan-failure warning.
     */
    private static final String TAG = "DravoRa";

    /** Descriptor {@code CLIENT_CHARACTERISTIC_CONFIGURATION}, donde se
     *  activan las notificaciones de un canal. */
    static final UUID CCCD =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final long OPERACION_MS = 6_000L;
    /** Espera máxima por el acuse de la escritura anterior. */
    static final long ESCRITURA_MS = 3_000L;
    /** Tiempo máximo para que se abra el enlace GATT. */
    static final long CONECTAR_MS = 20_000L;
    /** MTU que se pide; el techo real del atributo lo recorta el stack. */
    static final int MTU_PEDIDO = 247;

    /** Perfiles conocidos, en orden de preferencia. */
    static final Perfil[] CONOCIDOS = new Perfil[]{
        new Perfil("Nordic UART",
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e", // TX (notifica)
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
        new Perfil("HM-10 / JDY / TI",
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ffe1-0000-1000-8000-00805f9b34fb", // una sola en comun
            "0000ffe1-0000-1000-8000-00805f9b34fb"),
        new Perfil("HM-10 (FFE2)",
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ffe1-0000-1000-8000-00805f9b34fb", // notifica
            "0000ffe2-0000-1000-8000-00805f9b34fb"),
        new Perfil("Microchip RN4870",
            "49535343-fe7d-4ae5-8fa9-9fafd205e455",
            "49535343-1e4d-4bd9-ba61-23c647249616",
            "49535343-8841-43f4-a8d4-ecbe34729bb3"),
        new Perfil("u-blox SPS",
            "2456e1b9-26e2-8f83-e744-f34f01e9d701",
            "2456e1b9-26e2-8f83-e744-f34f01e9d703",
            "2456e1b9-26e2-8f83-e744-f34f01e9d703"),
        new Perfil("Feasycom",
            "0000fff0-0000-1000-8000-00805f9b34fb",
            "0000fff1-0000-1000-8000-00805f9b34fb",
            "0000fff2-0000-1000-8000-00805f9b34fb"),
        new Perfil("Telink",
            "00001910-0000-1000-8000-00805f9b34fb",
            "00002b10-0000-1000-8000-00805f9b34fb",
            "00002b11-0000-1000-8000-00805f9b34fb"),
        new Perfil("Espressif",
            "0000abf0-0000-1000-8000-00805f9b34fb",
            "0000abf2-0000-1000-8000-00805f9b34fb",
            "0000abf1-0000-1000-8000-00805f9b34fb"),
    };

    /**
     * Handler on the main looper; scan end timers and the MTU fallback run here, on the main
     * thread rather than the stack's callback thread.
     */
    private static final Handler PRINCIPAL =
        new Handler(Looper.getMainLooper());

    /**
     * State of the single live scan, written under the Ble.class lock by escanear, detener and the
     * failure callback; finEscaneo is the pending end timer that detener removes.
     */
    private static BluetoothLeScanner escaner;
    private static ScanCallback escaneo;
    private static Runnable finEscaneo;

    /** Se invoca en cada hallazgo y una vez al cerrar, tras deduplicar. */
    interface Hallazgos {
        /**
         * final_ is true only on the last call, from the end timer or a scan failure. error is
         * null except on failure, where it is "ble", "ble_seguido" or "ble_escaneo". The array is
         * new on each call, but its row objects are the ones kept in the map, so a row can still
         * change after being handed out.
         */
        void alEncontrar(JSONArray dispositivos, boolean final_, String error);
    }

    /** Abre un escaneo BLE que se cierra solo a los {@code duracion} ms y
     *  deduplica por MAC.  Devuelve en cada hallazgo y al final el listado
     *  completo; lanza un error cuando no se puede escanear (sin Bluetooth,
     *  Bluetooth apagado o sin LE) y reporta uno cuando el escaneo ya
     *  arrancado falla. */
    @SuppressLint("MissingPermission")
    static synchronized void escanear(final Context ctx,
                                      final long duracion,
                                      final Hallazgos hallazgos) throws IOException {
        // Stops any previous scan first, so only one scan is ever live and its old timer cannot
        // fire against the new callback.
        detener();
        final BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        if (adaptador == null) {
            throw new IOException("bluetooth");
        }
        if (!adaptador.isEnabled()) {
            throw new IOException("apagado");
        }
        final BluetoothLeScanner lector = adaptador.getBluetoothLeScanner();
        if (lector == null) {
            throw new IOException("ble");    // Bluetooth clásico, sin LE
        }
        // Rows keyed by MAC address; LinkedHashMap keeps first-seen order in every list reported.
        // The scan callback thread and the main-thread timer both read it, hence the synchronized
        // blocks on vistos.
        final Map<String, JSONObject> vistos = new LinkedHashMap<>();
        // Este escaneo concreto, capturado: el temporizador de fin solo
        // detiene al suyo y un fallo solo limpia el estado si es de ESTE
        // escaneo y no ya de uno nuevo.
        final ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                anotar(result);
            }
            @Override public void onBatchScanResults(List<ScanResult> resultados) {
                for (ScanResult r : resultados) {
                    anotar(r);
                }
            }
            // Merges one result into its row. The name comes from the advertisement record first,
            // then from the device. A later nameless result keeps an earlier name, a device never
            // seen with a name gets "", and RSSI and bond state are overwritten with the latest
            // values.
            private void anotar(ScanResult r) {
                try {
                    BluetoothDevice d = r.getDevice();
                    String dir = d.getAddress();
                    ScanRecord rec = r.getScanRecord();
                    String nombre = rec == null ? null : rec.getDeviceName();
                    if (nombre == null || nombre.length() == 0) {
                        nombre = d.getName();
                    }
                    boolean nuevo;
                    synchronized (vistos) {
                        JSONObject fila = vistos.get(dir);
                        nuevo = (fila == null);
                        if (fila == null) {
                            fila = new JSONObject();
                            fila.put("direccion", dir);
                            vistos.put(dir, fila);
                        }
                        if (nombre != null && nombre.length() > 0) {
                            fila.put("nombre", nombre);
                        }
                        if (!fila.has("nombre")) {
                            fila.put("nombre", "");
                        }
                        fila.put("rssi", r.getRssi());
                        fila.put("vinculado",
                            d.getBondState() == BluetoothDevice.BOND_BONDED);
                    }
                    // The listener is called only for a new address or a named result. Example: an
                    // unnamed device seen three times causes one call, and its later sightings
                    // only refresh RSSI silently.
                    if (nuevo || (nombre != null && nombre.length() > 0)) {
                        hallazgos.alEncontrar(lista(vistos), false, null);
                    }
                } catch (JSONException j) {
                } catch (SecurityException s) { /* permiso retirado en vuelo */ }
            }
            // Reports the rows so far as final with an error code, then clears the shared state
            // only if this callback is still the current scan. The end timer stays posted, but
            // when it fires escaneo no longer equals cb, so it returns without a second final
            // report.
            @Override public void onScanFailed(int codigo) {
                Log.w(TAG, "ble: escaneo falló " + codigo);
                hallazgos.alEncontrar(lista(vistos), true,
                    codigo == SCAN_FAILED_FEATURE_UNSUPPORTED ? "ble"
                    : codigo == 6 /* SCAN_FAILED_SCANNING_TOO_FREQUENTLY */ ? "ble_seguido"
                    : "ble_escaneo");
                // escanear holds this lock until it returns, so a failure that arrives early waits
                // until escaneo has been assigned before comparing.
                synchronized (Ble.class) {
                    if (escaneo == this) {
                        escaneo = null;
                        escaner = null;
                    }
                }
            }
        };
        // A null filter list means every advertiser is reported; low-latency mode trades battery
        // for faster results.
        lector.startScan(null, new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb);
        escaneo = cb;
        escaner = lector;
        finEscaneo = new Runnable() {
            @Override public void run() {
                synchronized (Ble.class) {
                    // Si ya se abrio otro escaneo, este temporizador no
                    // detiene al vivo. Stopping under the same lock keeps a new scan from
                    // starting between the check and the stop.
                    if (escaneo != cb) {
                        return;
                    }
                    detener();
                }
                hallazgos.alEncontrar(lista(vistos), true, null);
            }
        };
        // A zero or negative duration falls back to 10000 ms.
        PRINCIPAL.postDelayed(finEscaneo, duracion > 0L ? duracion : 10_000L);
        // An immediate non-final report, usually empty, gives the caller a first answer before any
        // device is seen.
        hallazgos.alEncontrar(lista(vistos), false, null);
    }

    /**
     * Copies the current rows into a fresh array in first-seen order, under the same lock the scan
     * callback uses.
     */
    private static JSONArray lista(Map<String, JSONObject> vistos) {
        JSONArray salida = new JSONArray();
        synchronized (vistos) {
            for (JSONObject fila : vistos.values()) {
                salida.put(fila);
            }
        }
        return salida;
    }

    /** Cierra el escaneo en marcha, si lo hay, y cancela su temporizador. */
    @SuppressLint("MissingPermission")
    static synchronized void detener() {
        // Also works when no scan is active. stopScan exceptions are swallowed, so the shared
        // fields are cleared in any case.
        if (finEscaneo != null) {
            PRINCIPAL.removeCallbacks(finEscaneo);
        }
        finEscaneo = null;
        if (escaner != null && escaneo != null) {
            try {
                escaner.stopScan(escaneo);
            } catch (RuntimeException e) {
            }
        }
        escaner = null;
        escaneo = null;
    }

    /** Servicio y par de UUIDs notificar+escribir de un stack conocido. */
    static final class Perfil {
        final String nombre;
        final UUID servicio;
        final UUID notificar;
        final UUID escribir;

        /**
         * UUID.fromString throws on a malformed string; because CONOCIDOS is built statically,
         * such a string would make the class fail to initialize.
         */
        Perfil(String nombre, String servicio, String notificar, String escribir) {
            this.nombre = nombre;
            this.servicio = UUID.fromString(servicio);
            this.notificar = UUID.fromString(notificar);
            this.escribir = UUID.fromString(escribir);
        }
    }

    /**
     * Canal serie sobre GATT: conecta, descubre los servicios, elige un
     * perfil y activa las notificaciones.  El llamador usa {@link #entrada} y
     * {@link #salida} como un socket y debe {@link #cerrar()} al terminar.
     * <p>
     * Las escrituras se parten en trozos de MTU − 3 bytes y van de una en
     * una; las notificaciones se encolan y {@link #entrada} las lee en orden.
     */
    static final class Canal extends BluetoothGattCallback {

        /** Llegan los bytes de entrada, agrupados en notificaciones. */
        private final LinkedBlockingQueue<byte[]> cola =
            new LinkedBlockingQueue<byte[]>(4096);
        /** Marcador de fin del stream; se compara por identidad. */
        private static final byte[] FIN = new byte[0];

        private final BluetoothDevice dispositivo;
        /**
         * Set by abrir and cleared by cerrar. The MTU fallback compares it with its own link to
         * detect a closed channel, and salida reads a local copy.
         */
        private volatile BluetoothGatt gatt;
        /**
         * Chosen by elegir on the stack thread; both may be the same object when one
         * characteristic both notifies and writes.
         */
        private BluetoothGattCharacteristic cNotif;
        private BluetoothGattCharacteristic cEsc;
        /**
         * Set only by marcarListo, after the CCCD write is acknowledged or when no CCCD exists.
         */
        private volatile boolean listo;
        private volatile boolean cerrado;
        /**
         * First failure reason; terminar keeps it and ignores later ones, and abrir reports it.
         */
        private volatile String fallo;
        private volatile int estadoGatt = -1;

        /**
         * 23 is the default ATT MTU; onMtuChanged replaces it only with a larger negotiated value.
         */
        private volatile int mtu = 23;
        /**
         * Makes sure service discovery is launched once, even if both the MTU callback and its
         * fallback timer try.
         */
        private volatile boolean descubriendo;
        /**
         * Only the first descriptor-write callback decides readiness.
         */
        private volatile boolean descriptorListo;
        /**
         * Lock and wait/notify monitor shared by abrir waiting for readiness and salida waiting
         * for write acknowledgements.
         */
        private final Object candado = new Object();
        /**
         * True from issuing a chunk until its onCharacteristicWrite, a refused write, or cerrar.
         */
        private volatile boolean escribiendo;

        /** Diagnóstico: perfil elegido y descripción de los servicios. */
        volatile String perfil = "";
        volatile JSONArray servicios = new JSONArray();

        /** Cuántas notificaciones llegaron (para medir si algo viene de verdad). */
        volatile long notificaciones;

        Canal(BluetoothDevice dispositivo) {
            this.dispositivo = dispositivo;
        }

        /** Conecta y espera hasta {@code CONECTAR_MS} a que el canal quede
         *  listo; si no, lo cierra y falla con un código reportable. */
        @SuppressLint("MissingPermission")
        void abrir(Context ctx) throws IOException {
            // autoConnect is false and transport is LE. A SecurityException is rethrown unchanged
            // so a missing permission is not reported as "ble_gatt".
            BluetoothGatt g;
            try {
                g = dispositivo.connectGatt(ctx.getApplicationContext(), false,
                    this, BluetoothDevice.TRANSPORT_LE);
            } catch (SecurityException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new IOException("ble_gatt");
            }
            if (g == null) {
                throw new IOException("ble_gatt");
            }
            gatt = g;
            // The deadline is fixed before the loop and the remaining time is recomputed after
            // every wake. Write acks and spurious wakeups therefore never extend the 20 s budget.
            long limite = System.currentTimeMillis() + CONECTAR_MS;
            synchronized (candado) {
                while (!listo && fallo == null && !cerrado) {
                    long resta = limite - System.currentTimeMillis();
                    if (resta <= 0L) {
                        break;
                    }
                    try {
                        candado.wait(resta);
                    } catch (InterruptedException e) {
                        cerrar();
                        throw new IOException("cerrado");
                    }
                }
            }
            // Any non-ready exit closes the link. A recorded failure is reported as is; a timeout,
            // or a cerrar from elsewhere with no failure, becomes "ble_tiempo".
            if (!listo) {
                String motivo = fallo;
                cerrar();
                throw new IOException(motivo == null ? "ble_tiempo" : motivo);
            }
        }

        /** Si las notificaciones quedaron activas y el canal no se cerró. */
        boolean listo() {
            return listo && !cerrado;
        }

        /** MTU efectivo; una escritura nunca lleva más de MTU − 3 bytes. */
        int mtu() {
            return mtu;
        }

        /** Corta el enlace.  Se puede llamar más de una vez. */
        @SuppressLint("MissingPermission")
        void cerrar() {
            // The flag is set before closing so readers and writers that check it stop. gatt is
            // swapped to null first, so a repeated call skips disconnect and close.
            cerrado = true;
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                try {
                    g.disconnect();
                } catch (RuntimeException e) {
                }
                try {
                    g.close();
                } catch (RuntimeException e) {
                }
            }
            // Despierta a un lector bloqueado y rompe cualquier espera.
            cola.offer(FIN);
            // Releases a writer waiting for an ack and abrir's readiness wait.
            synchronized (candado) {
                escribiendo = false;
                candado.notifyAll();
            }
        }

        // --- entrada: el stream que consume el protocolo ---

        private byte[] resto;
        private int restoPos;

        final InputStream entrada = new InputStream() {
            @Override public int read() throws IOException {
                byte[] b = new byte[1];
                // Masks to 0..255 so a data byte 0xFF is not mistaken for end of stream.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }
            @Override public int read(byte[] buf, int off, int len) throws IOException {
                if (len == 0) return 0;
                // Blocks only when the current fragment is used up, and never joins fragments, so
                // a read can return fewer than len bytes.
                if (resto == null || restoPos >= resto.length) {
                    byte[] fragmento;
                    try {
                        fragmento = cola.take();
                    } catch (InterruptedException e) {
                        throw new IOException("cerrado");
                    }
                    // After close, even data still queued yields -1. The marker is put back so
                    // every later read also ends.
                    if (fragmento == FIN || cerrado) {
                        // Devuelve el marcador para que un read repetido
                        // siga viendo el fin y no se quede colgado.
                        cola.offer(FIN);
                        return -1;
                    }
                    resto = fragmento;
                    restoPos = 0;
                }
                int n = Math.min(len, resto.length - restoPos);
                System.arraycopy(resto, restoPos, buf, off, n);
                restoPos += n;
                return n;
            }
        };

        // --- salida: el stream que consume el protocolo ---

        final OutputStream salida = new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }
            @SuppressLint("MissingPermission")
            @Override public void write(byte[] buf, int off, int len) throws IOException {
                // Local copies, so a concurrent cerrar clearing the fields cannot change them
                // partway through the call.
                BluetoothGattCharacteristic c = cEsc;
                BluetoothGatt g = gatt;
                if (c == null || g == null || cerrado) {
                    throw new IOException("cerrado");
                }
                // Chunks are MTU − 3 bytes, the ATT header size, and at least 20. Example: mtu 247
                // gives 244, so 500 bytes go as 244, 244 and 12; mtu 23 gives 20.
                int tope = Math.max(20, mtu - 3);
                // Write with response unless the characteristic advertises write-without-response;
                // the type is chosen once per call.
                boolean conAcuse = (c.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0;
                c.setWriteType(conAcuse
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                int fin = off + len;
                while (off < fin) {
                    int trozo = Math.min(tope, fin - off);
                    byte[] v = new byte[trozo];
                    System.arraycopy(buf, off, v, 0, trozo);
                    // Waits up to ESCRITURA_MS for the previous chunk's ack. On timeout it sends
                    // anyway and marks the flag for this chunk. The call returns after issuing its
                    // last chunk; the next call is the one that waits for that ack.
                    synchronized (candado) {
                        // Siguiente escritura solo cuando la anterior se acuso
                        // o se agoto la espera.
                        long limite = System.currentTimeMillis() + ESCRITURA_MS;
                        while (escribiendo && !cerrado) {
                            long resta = limite - System.currentTimeMillis();
                            if (resta <= 0L) {
                                break;
                            }
                            try {
                                candado.wait(resta);
                            } catch (InterruptedException e) {
                                throw new IOException("cerrado");
                            }
                        }
                        if (cerrado) {
                            throw new IOException("cerrado");
                        }
                        escribiendo = true;
                    }
                    boolean aceptado;
                    try {
                        c.setValue(v);
                        aceptado = g.writeCharacteristic(c);
                    } catch (RuntimeException e) {
                        aceptado = false;
                    }
                    // A refused write clears the flag and throws; off advances only after
                    // acceptance, so earlier chunks have already gone out.
                    if (!aceptado) {
                        synchronized (candado) {
                            escribiendo = false;
                        }
                        throw new IOException("ble_escribir");
                    }
                    off += trozo;
                }
            }
        };

        // --- callbacks del stack BLE (en su hilo interno) ---

        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(final BluetoothGatt g, int status, int nuevo) {
            estadoGatt = status;
            // On a successful connect it asks for high priority, then the MTU. Discovery starts
            // from onMtuChanged, or right away if the MTU request is refused.
            if (nuevo == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Prioridad alta (intervalo de conexión corto); si la
                // petición falla se sigue igual.
                try {
                    g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } catch (RuntimeException e) {
                }
                boolean pedida = false;
                try {
                    pedida = g.requestMtu(MTU_PEDIDO);
                } catch (RuntimeException e) {
                }
                if (!pedida) {
                    descubrir(g);
                } else {
                    // Red de seguridad: si el callback del MTU no vuelve, se
                    // descubre igual en vez de esperar en vano.
                    PRINCIPAL.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (!descubriendo && !cerrado && gatt == g) {
                                descubrir(g);
                            }
                        }
                    }, 2_500L);
                }
            } else if (nuevo == BluetoothProfile.STATE_DISCONNECTED) {
                // Un motivo útil para la UI y los registros sale del código que
                // devuelve el stack.
                terminar(listo ? "cerrado" : (
                    status == 0x85 || status == 0x08 || status == 0x16
                        ? "ble_gatt" : "ble_conectar"));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int neg, int status) {
            // Discovery starts even when the MTU exchange failed; only the chunk size stays at the
            // default.
            if (status == BluetoothGatt.GATT_SUCCESS && neg > 23) {
                mtu = neg;
            }
            descubrir(g);
        }

        @SuppressLint("MissingPermission")
        private void descubrir(BluetoothGatt g) {
            // Test-and-set under the lock, because the stack thread and the main-thread fallback
            // may both call in. A failed launch ends opening with "ble_servicios".
            synchronized (candado) {
                if (descubriendo) {
                    return;
                }
                descubriendo = true;
            }
            boolean lanzado = false;
            try {
                lanzado = g.discoverServices();
            } catch (RuntimeException e) {
            }
            if (!lanzado) {
                terminar("ble_servicios");
            }
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                terminar("ble_servicios");
                return;
            }
            List<BluetoothGattService> descubiertos = g.getServices();
            // The description is stored before a profile is chosen, so it is available whatever
            // elegir returns.
            servicios = describir(descubiertos);
            if (!elegir(descubiertos)) {
                terminar("ble_perfil");
                return;
            }
            // Activar notificaciones: setCharacteristicNotification solo abre
            // el cupo local; el CCCD es el que las da de alta del lado del
            // periférico y se escribe en su propio paso.
            try {
                if (!g.setCharacteristicNotification(cNotif, true)) {
                    terminar("ble_notificar");
                    return;
                }
                BluetoothGattDescriptor d = cNotif.getDescriptor(CCCD);
                if (d == null) {
                    // Notifica sin CCCD: se da por listo.
                    marcarListo();
                    return;
                }
                // Indication is used only when the characteristic indicates and does not notify;
                // notify is preferred when both are offered.
                boolean indicar = (cNotif.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && (cNotif.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
                d.setValue(indicar
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A true return only means the write was queued; readiness waits for
                // onDescriptorWrite.
                if (!g.writeDescriptor(d)) {
                    terminar("ble_notificar");
                }
            } catch (RuntimeException e) {
                terminar("ble_notificar");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (descriptorListo) {
                return;
            }
            descriptorListo = true;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Un periférico que falla aquí no entregará nada; mejor cortar.
                terminar("ble_notificar");
                return;
            }
            marcarListo();
        }

        /**
         * Sets readiness under candado and wakes abrir's wait.
         */
        private void marcarListo() {
            synchronized (candado) {
                listo = true;
                candado.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Any characteristic's notification is queued, not only cNotif's. Empty values are
            // dropped because a zero-length fragment would make read return 0 bytes. The copy
            // keeps the queued bytes independent of the characteristic object.
            byte[] v = c.getValue();
            if (v == null || v.length == 0) {
                return;
            }
            notificaciones++;
            byte[] copia = new byte[v.length];
            System.arraycopy(v, 0, copia, 0, v.length);
            // With 4096 fragments queued, the oldest is dropped to make room, so the stack
            // callback never blocks.
            if (!cola.offer(copia)) {
                // La cola está llena: un lector que no drena el stream no
                // debe trabar el callback del stack.  Se descarta el dato
                // más viejo y se conserva el reciente.
                cola.poll();
                cola.offer(copia);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g,
                                          BluetoothGattCharacteristic c, int status) {
            // Frees the next chunk and wakes the waiting writer. A failed status is stored in
            // fallo only if no earlier reason exists.
            synchronized (candado) {
                escribiendo = false;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Se anota el fallo sin cortar el stream.
                    fallo = fallo == null ? "ble_escribir" : fallo;
                }
                candado.notifyAll();
            }
        }

        /**
         * The first reason wins, and abrir is woken to report it. The link itself is not closed
         * here; during opening abrir closes it.
         */
        private void terminar(String motivo) {
            synchronized (candado) {
                if (fallo == null) {
                    fallo = motivo;
                }
                candado.notifyAll();
            }
            // Pone fin al stream: un lector bloqueado despierta y read
            // devuelve -1.
            cola.offer(FIN);
        }

        /** Elige el par notificar+escribir según la lista de conocidos, o el
         *  primer servicio genérico; {@code false} si el periférico no
         *  anuncia nada usable. */
        private boolean elegir(List<BluetoothGattService> lista) {
            // Profiles are tried in CONOCIDOS order, with profile order taking precedence over the
            // order of services on the device. Example: an FFE0 service whose FFE1 both notifies
            // and writes matches the second entry; if FFE1 only notifies and FFE2 writes, it
            // matches the third.
            for (Perfil p : CONOCIDOS) {
                for (BluetoothGattService s : lista) {
                    if (!s.getUuid().equals(p.servicio)) {
                        continue;
                    }
                    BluetoothGattCharacteristic n = s.getCharacteristic(p.notificar);
                    BluetoothGattCharacteristic e = s.getCharacteristic(p.escribir);
                    if (n != null && e != null && notifica(n) && escribe(e)) {
                        cNotif = n;
                        cEsc = e;
                        perfil = p.nombre;
                        return true;
                    }
                }
            }
            // Genérico: el primer servicio propio, excluyendo GAP, GATT,
            // información de dispositivo y nivel de batería.
            for (BluetoothGattService s : lista) {
                String id = s.getUuid().toString();
                if (id.startsWith("00001800-") || id.startsWith("00001801-")
                    || id.startsWith("0000180a-") || id.startsWith("0000180f-")) {
                    continue;
                }
                BluetoothGattCharacteristic n = null;
                BluetoothGattCharacteristic unico = null;
                BluetoothGattCharacteristic e = null;
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    boolean notifi = notifica(c);
                    boolean esc = escribe(c);
                    if (notifi && esc && n == null) n = c;
                    if (notifi && unico == null) unico = c;
                    if (esc && e == null) e = c;
                }
                // One characteristic that both notifies and writes is preferred over a pair.
                // Example: a service with A (notify) and B (write) gives cNotif A and cEsc B,
                // while A with both properties is used for both sides.
                if (n != null) {
                    // Bidireccional en una sola: usarla para los dos lados.
                    cNotif = n;
                    cEsc = n;
                    perfil = "serial (" + corto(s.getUuid()) + ")";
                    return true;
                }
                if (unico != null && e != null) {
                    // Una característica que notifica y otra que escribe.
                    cNotif = unico;
                    cEsc = e;
                    perfil = "serial (" + corto(s.getUuid()) + ")";
                    return true;
                }
            }
            return false;
        }

        /**
         * True if the characteristic notifies or indicates.
         */
        private static boolean notifica(BluetoothGattCharacteristic c) {
            return (c.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
        }

        /**
         * True if the characteristic accepts writes with or without response.
         */
        private static boolean escribe(BluetoothGattCharacteristic c) {
            return (c.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
        }

        /** UUID acortado al bloque corto de 16 bits cuando el base BLE lo
         *  permite ({@code 0000XXXX-0000-1000-8000-00805F9B34FB}), para que la
         *  descripción sea legible en vez de un UUID de 128 bits entero. */
        static String corto(UUID u) {
            // Example: 0000ffe1-0000-1000-8000-00805f9b34fb gives "FFE1"; any other UUID is
            // returned whole, in uppercase.
            String id = u.toString().toUpperCase(Locale.ROOT);
            if (id.endsWith("-0000-1000-8000-00805F9B34FB")
                && id.startsWith("0000")) {
                return id.substring(4, 8);
            }
            return id;
        }

        /** Resumen de servicios y características con sus banderas, para el
         *  diagnóstico de la interfaz. */
        private static JSONArray describir(List<BluetoothGattService> lista) {
            JSONArray salida = new JSONArray();
            try {
                for (BluetoothGattService s : lista) {
                    JSONObject fila = new JSONObject();
                    fila.put("uuid", corto(s.getUuid()));
                    JSONArray banderas = new JSONArray();
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        int p = c.getProperties();
                        StringBuilder b = new StringBuilder();
                        if ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0) b.append('R');
                        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) b.append('W');
                        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) b.append('w');
                        if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) b.append('N');
                        if ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) b.append('I');
                        banderas.put(corto(c.getUuid()) + " " + b);
                    }
                    fila.put("caracteristicas", banderas);
                    salida.put(fila);
                }
            } catch (JSONException e) {
            }
            return salida;
        }
    }
}
