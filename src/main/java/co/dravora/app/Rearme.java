/*
 * Watches a connection's summed observation counters and decides when its startup commands should
 * be sent again because the count has stopped growing. Each revisar call takes the current
 * connection id, the sum from observaciones and a time in ms, compares them with the state kept
 * from earlier calls and returns true when a resend is due. A rise in the count after a resend is
 * counted as a successful fix, and json reports the current state for display. The methods that
 * touch state are synchronized, so revisar, json and veces can be called from different threads.
 */
package co.dravora.app;

import java.util.Locale;
import java.util.Map;

/**
 * Decide cuando reenviar los comandos de arranque a una conexion cuyas
 * observaciones han dejado de avanzar, y lleva la cuenta de los
 * arreglos que funcionaron.
 */
final class Rearme {
    /** Espera entre intentos una vez hechos INTENTOS_SEGUIDOS (60 s). */
    static final long ENTRE_INTENTOS_MS = 60_000L;
    /** Intentos con espera 'limite' antes de pasar a ENTRE_INTENTOS_MS. */
    static final int INTENTOS_SEGUIDOS = 3;

    final String[] comandos;  // comandos de arranque
    final long limite;        // plazo sin observaciones antes de reintentar (ms, min. 2 s)

    private final String[] claves;  // claves de los contadores que se suman
    private long conexion;          // idConexion observado
    private long obsAntes;          // suma de observations la ultima vez
    private int intentos;           // intentos desde la ultima observacion nueva
    private int veces;              // arreglos que funcionaron
    private long tIntento;          // cuando se intento (de tNow)
    private long ultimaObs;         // ultimo signo de vida (de tNow)
    private long tArreglo = -1;     // ultimo arreglo confirmado (de tNow)
    private boolean pedidas;        // hubo intento sin respuesta todavia

    Rearme(String[] comandos, String[] claves, long limite) {
        this.comandos = comandos != null ? comandos : new String[0];
        this.claves = claves != null ? claves : new String[0];
        this.limite = Math.max(2000, limite);
    }

    /** El primer comando cambia el modo de interfaz (interfacemode compass)? */
    boolean cambiaModo() {
        // Leading spaces and letter case are ignored, so "  InterfaceMode Compass" at the start
        // also counts.
        return comandos.length > 0
                && comandos[0].trim().toLowerCase(Locale.ROOT).startsWith("interfacemode compass");
    }

    /** Suma de los contadores de las claves. */
    long observaciones(Map<String, Long> c) {
        long s = 0;
        // Keys missing from the map add nothing, and a null map gives 0.
        if (c != null) for (String k : claves) {
            Long v = c.get(k);
            if (v != null) s += v;
        }
        return s;
    }

    /**
     * true = hay que mandar los comandos de arranque. Los tiempos van en ms.
     */
    synchronized boolean revisar(long idConexion, long obs, long tNow) {
        if (idConexion == 0) {
            conexion = 0;             // sin conexion no hay que arreglar
            return false;
        }
        // A counter that went backwards is handled like a new connection: the baseline is reset
        // and no resend is requested on this call.
        if (idConexion != conexion || obs < obsAntes) {
            // conexion nueva o contadores reiniciados: se empieza de cero
            conexion = idConexion;
            obsAntes = obs;
            ultimaObs = tNow;
            intentos = 0;
            pedidas = false;          // un pedido de la conexion anterior no cuenta
            return false;
        }
        if (obs > obsAntes) {
            if (pedidas) {            // hubo observaciones tras pedir el arreglo
                veces++;
                tArreglo = tNow;
                pedidas = false;
            }
            // Any rise resets intentos, so the next stall starts again from the short wait.
            intentos = 0;
            obsAntes = obs;
            ultimaObs = tNow;
            return false;
        }
        // obs == obsAntes: sin observaciones nuevas, reintentar si ya paso la espera.
        long espera = intentos == 0 ? limite
                : intentos < INTENTOS_SEGUIDOS ? limite : ENTRE_INTENTOS_MS;
        // The first wait runs from the last observation, and later ones run from the previous
        // attempt.
        long desde = intentos == 0 ? ultimaObs : tIntento;
        if (tNow - desde < espera) return false;
        intentos++;
        tIntento = tNow;
        pedidas = true;
        return true;
    }

    /** Estado en JSON al instante 'now'. */
    synchronized String json(long now) {
        String estado;
        if (conexion == 0) estado = "desconectado";
        else if (pedidas) estado = intentos >= INTENTOS_SEGUIDOS ? "fallo" : "pidiendo";
        else if (obsAntes == 0) estado = "esperando"; // aun nadie ha dado obs
        else estado = now - ultimaObs < limite ? "ok" : "esperando";
        // haceArreglo and sinObs are ages in ms. Each is -1 when there has never been a fix, or
        // when there is no connection.
        return "{\"estado\":\"" + estado + "\",\"intentos\":" + intentos
                + ",\"veces\":" + veces
                + ",\"haceArreglo\":" + (tArreglo < 0 ? -1 : now - tArreglo)
                + ",\"sinObs\":" + (conexion == 0 ? -1 : now - ultimaObs)
                + "}";
    }

    synchronized int veces() {
        return veces;
    }
}
