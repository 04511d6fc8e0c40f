/*
 * Stores the running Application in a static field when onCreate runs.
 */
package es.ralvetec.showeplayer;

import android.app.Application;

/**
 * Keeps the running Application reachable for code that has no context of its own, such as
 * MyExceptionHandler when it schedules the restart.
 */
public class MyApplication extends Application {
    private static MyApplication instancia;

    /**
     * Returns null until onCreate has assigned the field.
     */
    public static MyApplication getInstance() {
        return instancia;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instancia = this;
    }
}
