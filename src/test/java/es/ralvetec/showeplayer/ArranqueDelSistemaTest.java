/*
 * Sends BOOT_COMPLETED to the application, lets the receivers handle it, then drains every
 * activity start they caused. It checks that each start is a new task and that together they open
 * exactly both players.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ArranqueDelSistemaTest {
    @Test
    public void alArrancarElSistemaCadaReceptorAbreSuReproductor() {
        Application aplicacion = RuntimeEnvironment.getApplication();
        aplicacion.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts go through the paused main looper, so without idle no receiver would have run
        // yet.
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> abiertas = new HashSet<String>();
        Intent abierta;
        while ((abierta = shadowOf(aplicacion).getNextStartedActivity()) != null) {
            // Masking keeps only that flag, so other flags on the intent don't affect the check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, abierta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
            abiertas.add(abierta.getComponent().getClassName());
        }
        // The comparison is between sets, so a player started twice still passes, but a missing or
        // extra one fails.
        assertEquals(Set.of(Principal.class.getName(), androidTV.class.getName()), abiertas);
    }
}
