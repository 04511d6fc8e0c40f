package es.ralvetec.showeplayer;

import android.os.Handler;
import android.os.Looper;

public class UIUpdater {
    // Create a Handler that uses the Main Looper to run in
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mStatusChecker;
    private int UPDATE_INTERVAL = 30000;
    /**
     * Creates an UIUpdater object, that can be used to
     * perform UIUpdates on a specified time interval.
     *
     * @param uiUpdater A runnable containing the update routine.
     */
    public UIUpdater(final Runnable uiUpdater) {
        // Each run reposts itself, so the routine repeats every UPDATE_INTERVAL ms (30000 by
        // default) until stopUpdates removes it.
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                // Run the passed runnable
                uiUpdater.run();
                // Re-run it after the update interval
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        };
    }
    /**
     * The same as the default constructor, but specifying the
     * intended update interval
     *
     * @param uiUpdater A runnable containing the update routine.
     * @param interval  in milliseconds
     */
    public UIUpdater(final Runnable uiUpdater, int interval){
        this(uiUpdater);
        // Setting the interval after this() still takes effect, because the runnable reads it at
        // each repost rather than when it is built.
        UPDATE_INTERVAL = interval;
    }

    /**
     * Starts the periodical update routine (mStatusChecker
     * adds the callback to the handler).
     */
    public synchronized void startUpdates(){
        // The first update runs at once on the calling thread. Later ones run on the main looper.
        mStatusChecker.run();
    }

    /**
     * Stops the periodical update routine.
     */
    public synchronized void stopUpdates(){
        mHandler.removeCallbacks(mStatusChecker);
    }
}
