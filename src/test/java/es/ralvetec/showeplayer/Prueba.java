/*
 * Holds the shared plumbing of the player tests. arrancar builds and starts the chosen activity;
 * archivo, guardar and leer reach the app's files directory as UTF-8; configurar and ponerGrupo
 * seed the pairing and the group; esperar polls a condition while advancing the main looper. Tests
 * seed files and panel data before they call arrancar.
 */
package es.ralvetec.showeplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the players' tests: each concrete class runs one player (Principal or androidTV) in a
 * JVM of its own, because the players' loops run until their activity is destroyed and keep their
 * state in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {
    /** The player: androidTV for a class named EnAndroidTV, Principal otherwise. */
    private final Class<? extends Activity> pantalla =
            getClass().getSimpleName().equals("EnAndroidTV") ? androidTV.class : Principal.class;
    /** Names this class's data on the stand-in servers, apart from every other class's. */
    protected final String id = getClass().getName().replaceAll(".*\\.", "").replace('$', '-');
    /** The player that arrancar last started, to take it through the rest of its life. */
    protected ActivityController<? extends Activity> controlador;

    /**
     * Each call replaces controlador; setup takes the activity through create, start and resume
     * and makes it visible.
     */
    protected Activity arrancar() {
        controlador = Robolectric.buildActivity(pantalla).setup();
        return controlador.get();
    }

    protected static File archivo(String nombre) {
        // Every name resolves inside the application's getFilesDir, the same directory the tests
        // read and write through guardar and leer.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), nombre);
    }

    protected static void guardar(String nombre, String contenido) throws IOException {
        // Files.write creates the file or truncates an existing one.
        Files.write(archivo(nombre).toPath(), contenido.getBytes(UTF_8));
    }

    protected static String leer(String nombre) throws IOException {
        // Throws NoSuchFileException when the file does not exist.
        return new String(Files.readAllBytes(archivo(nombre).toPath()), UTF_8);
    }

    /** An object of the sample panel data that the servers load, by its S3 key. */
    protected static String muestra(String clave) throws IOException {
        // Resolved against the working directory the tests run in.
        return new String(Files.readAllBytes(Paths.get("stubs/muestra/s3", clave)), UTF_8);
    }

    protected static ConnectivityManager conectividad() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Stores the pairing data of this class's screen, as a finished pairing leaves it. */
    protected void configurar() throws IOException {
        // The same prefixes followed by id that ponerGrupo and the assertions use: grupo-,
        // pantalla- and usuario-.
        guardar("grupo", "grupo-" + id);
        guardar("correcion", "0");
        guardar("idpantalla", "pantalla-" + id);
        guardar("hashUsuario", "usuario-" + id);
    }

    /** Puts this class's group in Ads, with its screen in pantallasFisicas and the given pairs. */
    protected void ponerGrupo(Object... atributos) {
        // The item always holds idPlanificacion, orden 0, and pantallasFisicas mapping this screen
        // to a name. The caller's pairs come after these, so a repeated name replaces the default,
        // since item keeps the last value.
        List<Object> pares = new ArrayList<Object>(Arrays.asList("idPlanificacion", "grupo-" + id, "orden", 0,
                "pantallasFisicas", Collections.singletonMap("pantalla-" + id, "Pantalla")));
        pares.addAll(Arrays.asList(atributos));
        Panel.poner("Ads", pares.toArray());
    }

    protected static String pagina(Activity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView.LoadDataWithBaseURL carga = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Returns empty text before any load, so contains checks just stay false until a page
        // appears.
        return carga == null ? "" : carga.data;
    }

    /**
     * Waits up to the given real seconds for the condition while the players' loops run, moving
     * the paused main looper on so that UIUpdater's 30 s WebView refresh runs too.
     */
    protected static void esperar(int segundos, Callable<Boolean> condicion) throws Exception {
        // For example, 60 seconds puts the end 60000 ms after now, in wall time.
        long fin = System.currentTimeMillis() + segundos * 1000L;
        // The condition is checked before the deadline, so one that is already true passes at
        // once, and a timeout fails only after a false check.
        while (!condicion.call()) {
            if (System.currentTimeMillis() > fin) {
                fail("No se cumplio en " + segundos + " s");
            }
            Thread.sleep(250);
            // Each quarter second of real time advances the looper by 30 s, so a 60 s wait covers
            // about 240 × 30 s = 2 hours of posted work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
    }
}
