/*
 * Foreground service that holds a persistent notification while location work runs; the code here
 * does no location work of its own. The static iniciar and detener methods start and stop it. Each
 * onStartCommand rebuilds the notification from the intent extras. On API 29 and later it also
 * recomputes the allowed foreground types from current permissions and the manifest, and stops
 * itself when none remain. Start and stop failures are swallowed, so callers get no signal about
 * whether the service came up.
 */
package co.dravora.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class GpsServicio extends Service {

    /**
     * Notification channel id used from API 26.
     */
    private static final String CANAL = "gps_activo";
    /**
     * A fixed id, so every start replaces the same notification instead of adding another.
     */
    private static final int ID_AVISO = 21;

    /**
     * The shorter overloads pass false for the flags they omit.
     */
    static void iniciar(Context ctx, boolean inal) {
        iniciar(ctx, inal, false);
    }

    static void iniciar(Context ctx, boolean inal, boolean flota) {
        iniciar(ctx, inal, flota, false);
    }

    /** Arranca el servicio; el puente implica receptor, y los extras eligen el texto del aviso. */
    static void iniciar(Context ctx, boolean conReceptor, boolean conTelemetria, boolean conCielo) {
        // startService can throw, for example when the app is in the background on API 26 and
        // later; the exception is swallowed, and the call then has no effect.
        try {
            ctx.startService(new Intent(ctx, GpsServicio.class)
                    .putExtra("receptor", conReceptor || conTelemetria)
                    .putExtra("puente", conTelemetria)
                    .putExtra("captura", conCielo));
        } catch (RuntimeException ignorada) {
        }
    }

    static void detener(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, GpsServicio.class));
        } catch (RuntimeException ignorada) {
        }
    }

    /**
     * A null intent is read as all extras false.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification aviso = aviso(
                    intent != null && intent.getBooleanExtra("puente", false),
                    intent != null && intent.getBooleanExtra("captura", false));
            if (Build.VERSION.SDK_INT >= 29) {
                // Sólo se declaran los tipos con permiso concedido y presentes en el manifiesto.
                int tipos = Api29.tipos(this, intent != null && intent.getBooleanExtra("receptor", false));
                // With no type left the service has nothing it may declare, so it stops instead of
                // going to the foreground.
                if (tipos == 0) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                Api29.primerPlano(this, ID_AVISO, aviso, tipos);
            } else {
                // Before API 29 startForeground takes no service types.
                startForeground(ID_AVISO, aviso);
            }
        } catch (RuntimeException e) {
            stopSelf();
        }
        // The system is asked not to recreate the service after killing it; only a new iniciar
        // call brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Text priority is telemetry first, then sky capture, then plain GPS, and title and body
     * follow the same choice. Before API 26 a low priority is set directly, since there is no
     * channel to carry the importance.
     */
    private Notification aviso(boolean conTelemetria, boolean conCielo) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = Api26.crear(this);
        } else {
            b = new Notification.Builder(this);
            b.setPriority(Notification.PRIORITY_LOW);
        }
        int idTexto = conTelemetria ? R.string.aviso_puente_texto
                : conCielo ? R.string.aviso_captura_texto : R.string.aviso_gps_texto;
        return b.setSmallIcon(R.drawable.ic_gps)
                .setColor(0xFF1D5A8A)
                .setContentTitle(getString(conTelemetria ? R.string.aviso_puente_titulo
                        : conCielo ? R.string.aviso_captura_titulo : R.string.aviso_gps_titulo))
                .setContentText(getString(idTexto))
                .setStyle(new Notification.BigTextStyle().bigText(getString(idTexto)))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class)
                                .setAction(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                // Tocar el aviso trae al frente la tarea existente de la app.
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    /** Tipos de servicio en primer plano según los permisos concedidos, filtrados por los declarados. */
    @TargetApi(29)
    private static final class Api29 {

        /**
         * Builds a bit mask of foreground types, then narrows it to what the manifest allows.
         */
        static int tipos(Service s, boolean conReceptor) {
            int tipos = 0;
            // Either location permission is enough for the location type.
            if (s.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                    || s.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                tipos = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            }
            // connectedDevice sólo si hay receptor y, desde API 31, permiso BLUETOOTH_CONNECT.
            if (conReceptor
                    && (Build.VERSION.SDK_INT < 31
                            || s.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                    == PackageManager.PERMISSION_GRANTED)) {
                tipos |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            }
            // Quita lo que el manifiesto no declara para este servicio.
            try {
                // Keeps only the types the manifest declares. For example, requesting location
                // plus connectedDevice when only location is declared leaves location. If the
                // service info is not found, the unfiltered mask is returned.
                tipos &= s.getPackageManager().getServiceInfo(
                        new ComponentName(s, GpsServicio.class), 0).getForegroundServiceType();
            } catch (PackageManager.NameNotFoundException ignorada) {
            }
            return tipos;
        }

        /**
         * The three-argument startForeground exists only from API 29, and it is reached only
         * behind that version check.
         */
        static void primerPlano(Service s, int id, Notification aviso, int tipos) {
            s.startForeground(id, aviso, tipos);
        }
    }

    @TargetApi(26)
    private static final class Api26 {

        /**
         * Creating a channel with an existing id only updates its name and description, so
         * repeating this on every start is harmless.
         */
        static Notification.Builder crear(Service s) {
            NotificationManager nm =
                    (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(
                    CANAL, s.getString(R.string.canal_gps), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(s.getString(R.string.canal_gps_desc));
            ch.setShowBadge(false);
            // If there is no manager the channel is not created, but the builder is still returned
            // with the channel id.
            if (nm != null) nm.createNotificationChannel(ch);
            return new Notification.Builder(s, CANAL);
        }
    }
}
