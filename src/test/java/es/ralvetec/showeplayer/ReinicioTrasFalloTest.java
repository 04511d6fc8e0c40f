/*
 * Checks that an uncaught failure ends the app with exit code 2, schedules a restart and is
 * reported to telemetry. The test starts a second JVM that runs FalloProvocado under JUnitCore and
 * reads all of its output. It then checks three things: the exit code, one "ALARMA" line in that
 * output describing the restart alarm, and a row in the infoTelemetria table that carries this
 * run's unique failure text.
 */
package es.ralvetec.showeplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** MyExceptionHandler, in a child JVM (FalloProvocado) where its System.exit(2) can be seen. */
@RunWith(RobolectricTestRunner.class)
public class ReinicioTrasFalloTest {
    @Test
    public void unFalloSinCapturarSeNotificaProgramaElReinicioDePrincipalYSaleConDos() throws Exception {
        // nanoTime makes the failure text unique, so the telemetry lookup at the end can only
        // match the row written by this run.
        String fallo = "fallo-" + System.nanoTime();
        List<String> orden = new ArrayList<String>();
        orden.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Only properties with these prefixes are copied, so the child runs with the same TLS, AWS
        // SDK and Robolectric settings as this JVM.
        for (String nombre : System.getProperties().stringPropertyNames()) {
            if (nombre.startsWith("javax.net.ssl.") || nombre.startsWith("com.amazonaws.") || nombre.startsWith("robolectric.")) {
                orden.add("-D" + nombre + "=" + System.getProperty(nombre));
            }
        }
        orden.addAll(Arrays.asList("-Dfallo=" + fallo, "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", FalloProvocado.class.getName()));
        long antes = System.currentTimeMillis();
        // Merging stderr into stdout lets one read capture everything the child prints, and that
        // text becomes the message of every later assertion. readAllBytes blocks until the child
        // closes its output, so waitFor is only a final check.
        Process hijo = new ProcessBuilder(orden).redirectErrorStream(true).start();
        String salida = new String(hijo.getInputStream().readAllBytes(), UTF_8);
        assertTrue(hijo.waitFor(120, TimeUnit.SECONDS));
        assertEquals(salida, 2, hijo.exitValue());

        // The five groups are: the class the alarm starts, the crash flag, the AlarmManager type,
        // the trigger time a, and the number printed as salida.
        Matcher alarma = Pattern.compile("ALARMA (\\S+) crash=(\\S+) tipo=(\\d+) a=(\\d+) salida=(\\d+)").matcher(salida);
        assertTrue(salida, alarma.find());
        assertEquals(Principal.class.getName(), alarma.group(1));
        assertEquals("true", alarma.group(2));
        assertEquals(AlarmManager.RTC, Integer.parseInt(alarma.group(3)));
        long a = Long.parseLong(alarma.group(4));
        // The trigger time must fall after this test began and at most 100 ms after salida. For
        // example, with salida 1000, any value of a up to 1100 passes.
        assertTrue(a > antes && a <= Long.parseLong(alarma.group(5)) + 100);

        // get() throws when no row has this run's text, which fails the test just as an assertion
        // would.
        Map<String, AttributeValue> aviso = Panel.todos("infoTelemetria").stream()
                .filter(item -> item.get("mensaje").getS().equals("1.0 Aplicacion cerrada por:" + fallo)).findFirst().get();
        assertEquals("ERROR CIERRE", aviso.get("idPantalla").getS());
    }
}
