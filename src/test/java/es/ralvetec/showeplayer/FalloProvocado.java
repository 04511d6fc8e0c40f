/*
 * Starts Principal, registers a shutdown hook, then throws from a new thread so the exception is
 * left uncaught. The hook reads the next alarm scheduled on the AlarmManager and prints, on one
 * line, its target class, crash extra, type, trigger time and the exit time.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Run by ReinicioTrasFalloTest in a JVM of its own, since MyExceptionHandler ends the JVM: starts
 * Principal, lets a thread die with the message in the system property "fallo", and prints at
 * exit the alarm that the handler left.
 */
@RunWith(RobolectricTestRunner.class)
public class FalloProvocado {
    @Test
    public void fallar() throws Exception {
        Activity activity = Robolectric.buildActivity(Principal.class).setup().get();
        AlarmManager alarmas = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Read inside the hook, so it sees whatever alarm was scheduled before the process
            // ended.
            ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(alarmas).peekNextScheduledAlarm();
            Intent intent = shadowOf(alarma.operation).getSavedIntent();
            System.out.println("ALARMA " + intent.getComponent().getClassName() + " crash=" + intent.getBooleanExtra("crash", false)
                    + " tipo=" + alarma.type + " a=" + alarma.triggerAtTime + " salida=" + System.currentTimeMillis());
        }));
        new Thread(() -> {
            // The message comes from the fallo system property, so the caller chooses the text the
            // handler receives.
            throw new IllegalStateException(System.getProperty("fallo"));
        }).start();
        // fail is reached only if the process is still alive after 60 seconds.
        Thread.sleep(60000);
        fail("MyExceptionHandler no termino el proceso");
    }
}
