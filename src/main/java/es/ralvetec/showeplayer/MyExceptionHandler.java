/*
 * Handles an uncaught exception on the thread it is installed on in three steps: it reports the
 * message, schedules the Principal activity to reopen with a crash extra, and ends the process.
 * notificarTelemetria prefixes the app version and, for errors, sends a telemetry item through
 * dynamo before the restart is armed.
 */
package es.ralvetec.showeplayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class MyExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

    private Activity activity;
    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }
    /**
     * Prefixes versionName only when the package lookup succeeds; otherwise the message goes out
     * without it. Telemetry exceptions are swallowed, so reporting cannot stop the restart that
     * follows.
     */
    private void notificarTelemetria(String tipoMensaje, String mensaje){
        try {
            PackageInfo pInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = pInfo.versionName;
            mensaje = version + " " +mensaje;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(tipoMensaje=="error"){
            Log.w("ares", mensaje);
            try {
                dynamo dynamo = new dynamo();
                if (dynamo.conectar(activity.getApplicationContext())) {
                    dynamo.notificarTelemetria("ERROR CIERRE",mensaje);
                }
            } catch (Exception e) {}
        }
        if(tipoMensaje=="log"){
            Log.d("ares", mensaje);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        notificarTelemetria("error", "Aplicacion cerrada por:" + exception.getMessage());
        Intent intent = new Intent(activity, Principal.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int pendingIntentId = 0;
        // FLAG_ONE_SHOT lets the pending intent fire once; the alarm 100 ms ahead relaunches
        // Principal after System.exit(2) below has ended this process.
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getInstance().getBaseContext(), pendingIntentId, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) MyApplication.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        activity.finish();
        System.exit(2);
    }
}
