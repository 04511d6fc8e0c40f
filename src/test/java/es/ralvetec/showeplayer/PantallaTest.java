/*
 * Each test starts the player through Prueba.arrancar and inspects it through Robolectric shadows.
 * SombraWebView replaces the WebView shadow in the two tests that need calls the standard shadow
 * does not record.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The screen itself: start page, WebView settings, rotation, network changes, Wi-Fi recovery,
 * renderer crash, closing.
 */
public abstract class PantallaTest extends Prueba {
    public static class EnPrincipal extends PantallaTest {
    }

    public static class EnAndroidTV extends PantallaTest {
    }

    /** Keeps what the player last said to setNetworkAvailable and setWebContentsDebuggingEnabled. */
    @Implements(WebView.class)
    public static class SombraWebView extends ShadowWebView {
        /**
         * Kept per WebView and starting true, so only a call with false changes it.
         */
        boolean redDisponible = true;
        /**
         * A Boolean that stays null until the player calls the method, so the assertEquals with
         * FALSE also fails when the call never happens.
         */
        static Boolean depuracion;

        @Implementation
        protected void setNetworkAvailable(boolean disponible) {
            redDisponible = disponible;
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean activada) {
            depuracion = activada;
        }
    }

    @Test
    public void sinCacheMuestraLaPaginaDelCodigoDeDesbloqueo() {
        // No local files exist, so the unlock-code page is the first page loaded.
        assertTrue(pagina(arrancar()).contains("<img src=\"file:///android_asset/codigoDesbloqueo.svg\">"));
    }

    @Test
    public void conCacheMuestraLaPaginaGuardadaYSuId() throws Exception {
        guardar("htmlCache", "<html><body>guardada</body></html>");
        guardar("idHtmlReproduciendo", "contenidoGuardado");
        // The player loads the cached text with a newline appended.
        assertEquals("<html><body>guardada</body></html>\n", pagina(arrancar()));
        assertTrue(ShadowLog.getLogsForTag("ares").stream()
                .anyMatch(log -> log.msg.equals("1.0 Arrancado mediante htmlCache con contenido contenidoGuardado")));
    }

    @Test
    @Config(shadows = SombraWebView.class)
    public void lasPaginasNoLeenArchivosLocalesNiSeDepuranFueraDeDesarrollo() {
        WebSettings ajustes = ((WebView) arrancar().findViewById(R.id.webView)).getSettings();
        assertFalse(ajustes.getAllowFileAccessFromFileURLs());
        assertFalse(ajustes.getAllowUniversalAccessFromFileURLs());
        assertEquals(Boolean.FALSE, SombraWebView.depuracion);
    }

    @Test
    public void alCerrarseParaSusBucles() throws Exception {
        // Threads that were alive before the start are excluded, so only new threads named pool-
        // are counted.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        arrancar();
        List<Thread> bucles = Thread.getAllStackTraces().keySet().stream()
                .filter(hilo -> !antes.contains(hilo) && hilo.getName().startsWith("pool-")).collect(Collectors.toList());
        assertEquals(2, bucles.size());
        // Two minutes of looper time run after destroy; the start message must still appear only
        // once, so nothing started the player again.
        controlador.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, ShadowLog.getLogsForTag("ares").stream()
                .filter(log -> log.msg.equals("1.0 Iniciando el reproductor de HTML (webview)")).count());
        // Threads may end after destroy returns, so their end is polled for up to 5 seconds.
        esperar(5, () -> bucles.stream().noneMatch(Thread::isAlive));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void laCorrecionUnoGiraNoventaGradosConAnchoYAltoCambiados() throws Exception {
        // With correcion 1 on a 1920x1080 mdpi screen, the WebView turns 90 degrees and its size
        // swaps to 1080 wide by 1920 high.
        guardar("correcion", "1");
        WebView webView = arrancar().findViewById(R.id.webView);
        assertEquals(90f, webView.getRotation(), 0f);
        assertEquals(1080, webView.getLayoutParams().width);
        assertEquals(1920, webView.getLayoutParams().height);
    }

    @Test
    @Config(shadows = SombraWebView.class)
    public void sinRedMuestraElIconoYDejaElWebViewSinRedHastaQueVuelve() {
        Activity activity = arrancar();
        SombraWebView webView = Shadow.extract(activity.findViewById(R.id.webView));
        View icono = activity.findViewById(R.id.imageView);
        // Saved so the original network can be restored after the disconnected step.
        NetworkInfo red = conectividad().getActiveNetworkInfo();

        shadowOf(conectividad()).setActiveNetworkInfo(null);
        // The broadcast is queued on the paused main looper, so idle runs the receiver before the
        // checks.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, icono.getVisibility());
        assertFalse(webView.redDisponible);

        shadowOf(conectividad()).setActiveNetworkInfo(red);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, icono.getVisibility());
        assertTrue(webView.redDisponible);
    }

    @Test
    public void activaElWifiQueEstaActivoSinConexion() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // Wi-Fi is off and the active network is a disconnected Wi-Fi network; the player must
        // switch Wi-Fi on within 30 seconds.
        shadowOf(conectividad()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        arrancar();
        esperar(30, wifi::isWifiEnabled);
    }

    @Test
    public void reiniciaElDispositivoSiSeRompeElRenderizador() {
        Activity activity = arrancar();
        WebView webView = activity.findViewById(R.id.webView);
        // The client's onRenderProcessGone is called directly with null details, and exactly one
        // reboot must follow.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null);
        assertEquals(1, shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }
}
