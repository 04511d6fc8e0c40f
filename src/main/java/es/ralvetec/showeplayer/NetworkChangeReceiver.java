/*
 * Turns each connectivity broadcast into one boolean and passes it to the single callback, if one
 * has been set.
 */
package es.ralvetec.showeplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by the players for CONNECTIVITY_ACTION; tells the activity whether the active network
 * is connected.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface ConnectionChangeCallback {
        void onConnectionChange(boolean isConnected);
    }

    private ConnectionChangeCallback connectionChangeCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as disconnected, just like one that exists but is not
        // connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // Broadcasts that arrive before setConnectionChangeCallback is called are dropped.
        if (connectionChangeCallback != null) {
            connectionChangeCallback.onConnectionChange(isConnected);
        }
    }

    public void setConnectionChangeCallback(ConnectionChangeCallback callback) {
        // Replaces any earlier callback; passing null stops the notifications.
        this.connectionChangeCallback = callback;
    }
}
