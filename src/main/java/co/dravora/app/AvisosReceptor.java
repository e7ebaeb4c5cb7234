/*
 * Receives the daily task alarm that Avisos sets and the boot broadcast. The alarm shows the day's
 * notice through Avisos.disparar; after a boot, when the system has dropped every alarm, the next
 * one is set again with programar(context, true).
 */
package co.dravora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AvisosReceptor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String accion = intent != null ? intent.getAction() : null;
        if (Avisos.ACCION.equals(accion)) Avisos.disparar(context);
        else if (Intent.ACTION_BOOT_COMPLETED.equals(accion)) Avisos.programar(context, true);
    }
}
