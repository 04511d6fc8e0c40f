/*
 * Builds one activity, then loops every half second of real time until the deadline. Each pass
 * advances the main looper by exactly the wall time that passed, prints the log lines not yet
 * printed, and prints the WebView's latest loaded page when it has changed.
 */
package es.ralvetec.showeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;

/**
 * README's start, not a test: hosts one player under Robolectric on a 1920x1080 screen in real
 * time for -Dminutos (5 by default), moving the paused main looper on as time passes, and prints
 * the player's log (tag "ares") and every page its WebView loads. -Dpantalla=androidTV hosts
 * androidTV, anything else Principal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class Anfitrion {
    @Test
    public void reproducir() throws Exception {
        Class<? extends Activity> pantalla = "androidTV".equals(System.getProperty("pantalla")) ? androidTV.class : Principal.class;
        long ahora = System.currentTimeMillis();
        // Long.getLong falls back to 5 when the property is absent or not a number; for example,
        // -Dminutos=2 gives fin = ahora + 120000 ms.
        long fin = ahora + Long.getLong("minutos", 5) * 60000;
        WebView webView = Robolectric.buildActivity(pantalla).setup().get().findViewById(R.id.webView);
        ShadowWebView.LoadDataWithBaseURL mostrada = null;
        int lineas = 0;
        while (ahora < fin) {
            Thread.sleep(500);
            long antes = ahora;
            ahora = System.currentTimeMillis();
            // Advancing by the measured gap rather than a fixed 500 ms keeps the looper's clock in
            // step with wall time, even when a pass runs long.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ahora - antes));
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("ares");
            // lineas counts the lines already printed, so each pass prints only the ones added
            // since.
            for (; lineas < log.size(); lineas++) {
                System.out.println("ares: " + log.get(lineas).msg);
            }
            ShadowWebView.LoadDataWithBaseURL carga = shadowOf(webView).getLastLoadDataWithBaseURL();
            // The check is by identity, and both values are null before the first load, so nothing
            // is printed and carga.data is not read until a page loads.
            if (carga != mostrada) {
                mostrada = carga;
                System.out.println("PAGINA " + pantalla.getSimpleName() + ": " + carga.data);
            }
        }
    }
}
