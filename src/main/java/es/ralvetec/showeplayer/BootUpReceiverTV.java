/*
 * Starts the androidTV activity for any broadcast this receiver gets; FLAG_ACTIVITY_NEW_TASK is
 * required because a receiver's Context has no activity task to join.
 */
package es.ralvetec.showeplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiverTV extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startupIntent = new Intent(context, androidTV.class);
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startupIntent);
    }
}
