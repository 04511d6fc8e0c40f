/*
 * Plays configured screens in a Robolectric activity and checks the page it shows. Each scenario
 * is an abstract nested class holding one test. Its empty subclasses EnPrincipal and EnAndroidTV
 * inherit that test, so every scenario runs once under each. A test calls configurar first. It
 * then seeds the Panel tables with the contents, the update list and the group's week, starts the
 * activity with arrancar, and polls pagina with esperar until the expected HTML appears. Finally,
 * leer checks what the player stored.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** Playback of a configured screen: what the quarter-hour slot of the week names, one case a JVM. */
public abstract class ReproduccionTest extends Prueba {

    /** The slot of the week, from 1 (Monday 00:00) to 672 (Sunday 23:45), in local time. */
    private static String posicion(long instante) {
        // The deprecated Date getters read local time. getDay gives 0 for Sunday, so Sunday is
        // moved to 7 to make the week start on Monday. For example, a Tuesday at 10:37 gives
        // (2-1)*96 + 10*4 + 37/15 + 1 = 96 + 40 + 2 + 1 = 139.
        Date fecha = new Date(instante);
        int dia = fecha.getDay() == 0 ? 7 : fecha.getDay();
        return String.valueOf((dia - 1) * 96 + fecha.getHours() * 4 + fecha.getMinutes() / 15 + 1);
    }

    /** A week that names the content in this slot and the next, so a test may cross a quarter hour. */
    static String semana(String idAnuncio) throws Exception {
        long ahora = System.currentTimeMillis();
        JSONObject anuncio = new JSONObject().put("idAnuncio", idAnuncio);
        // The two keys are the current slot and the one 15 minutes later. On Sunday after 23:45
        // the second key wraps around to slot 1. With an empty idAnuncio, both slots name an empty
        // id.
        return new JSONObject().put(posicion(ahora), anuncio).put(posicion(ahora + 15 * 60000), anuncio).toString();
    }

    /** A plantilla content of this class's user on the sample template, listed as updated. */
    void ponerPlantilla(String contenido, String titulo, String requiereInternet) {
        // Each value here must match a placeholder that compuesta fills in: duracionAnimacion 7,
        // the titulo variable and the logo font.
        Panel.poner("datosContenido", "hashUsuario", "usuario-" + id, "id", contenido, "tipoContenido", "plantilla",
                "idOriginal", "plantillaMuestra", "duracionAnimacion", 7, "requiereInternet", requiereInternet,
                "variables", Collections.singletonMap("titulo", titulo), "fuentes", Collections.singletonMap("logo", "logo"));
    }

    /**
     * Builds the alternating key/value arguments for Panel.poner. The user's hash comes first,
     * followed by each content id paired with the same fixed update stamp. For example,
     * listar("a", "b") yields 6 elements.
     */
    void listar(String... contenidos) {
        Object[] pares = new Object[2 + 2 * contenidos.length];
        pares[0] = "hashUsuario";
        pares[1] = "usuario-" + id;
        for (int i = 0; i < contenidos.length; i++) {
            pares[2 + 2 * i] = contenidos[i];
            pares[3 + 2 * i] = "1765000000.5";
        }
        Panel.poner("datosActualizacion", pares);
    }

    /** The sample template as the players fill it for ponerPlantilla's content. */
    static String compuesta(String titulo) throws Exception {
        // Placeholders are replaced in this order. The local file path stands in for the librerias
        // script and for the logo font named "logo" in ponerPlantilla.
        String local = "file://" + archivo("").getAbsolutePath();
        return muestra("Plantillas/plantillaMuestra.html").replace("+duracionAnimacion+", "7").replace("+librerias+", local + "/librerias.js")
                .replace("+titulo+", titulo).replace("+logo+", local + "/galeria.logo");
    }

    public abstract static class Plantilla extends ReproduccionTest {
        public static class EnPrincipal extends Plantilla {
        }

        public static class EnAndroidTV extends Plantilla {
        }

        @Test
        public void muestraYGuardaLaPlantillaCompuestaDelCuartoDeHoraActual() throws Exception {
            configurar();
            ponerPlantilla("anuncio", "Hola", "false");
            listar("anuncio");
            // The group's idAnuncio is "0" here. PorDefecto, by contrast, puts a listed content
            // there.
            ponerGrupo("idAnuncio", "0", "semana", semana("anuncio"));
            Activity activity = arrancar();
            String esperada = compuesta("Hola");
            // The page has to equal the composed template exactly. Only after that does the test
            // check the cached HTML and the id of the content being played.
            esperar(90, () -> pagina(activity).equals(esperada));
            assertEquals(esperada, leer("htmlCache"));
            assertEquals("anuncio", leer("idHtmlReproduciendo"));
        }
    }

    public abstract static class Lista extends ReproduccionTest {
        public static class EnPrincipal extends Lista {
        }

        public static class EnAndroidTV extends Lista {
        }

        @Test
        public void muestraLaListaConSusContenidosCompuestosYSusDuraciones() throws Exception {
            configurar();
            ponerPlantilla("parteA", "Hola A", "false");
            // Only parteB requires network, and that is what produces the [false, true, false]
            // requirement list checked below.
            ponerPlantilla("parteB", "Hola B", "true");
            ponerPlantilla("parteC", "Verano `2x1` por ${precio} \\o/", "false");
            Panel.poner("datosContenido", "hashUsuario", "usuario-" + id, "id", "lista", "tipoContenido", "lista",
                    "listaContenidos", Arrays.asList("parteA", "parteB", "parteC"), "listaDuraciones", Arrays.asList(5, 8, 6));
            // The list itself has to be listed along with its three parts.
            listar("parteA", "parteB", "parteC", "lista");
            ponerGrupo("idAnuncio", "0", "semana", semana("lista"));
            Activity activity = arrancar();
            esperar(90, () -> pagina(activity).contains("listaDuraciones: [5,8,6]"));
            String pagina = pagina(activity);
            // The position checked here is 2, the last index of the three parts.
            assertTrue(pagina.contains("listaRequisitoRed: [false, true, false]"));
            assertTrue(pagina.contains("posicionFinal: 2,"));
            // Inside the list, each composed page has "</script>" written as "<\/script>". Without
            // that, the embedded HTML would close the page's own script early.
            assertTrue(pagina.contains("htmlCompuesto:[`" + compuesta("Hola A").replace("</script>", "<\\/script>") + "`,`"
                    + compuesta("Hola B").replace("</script>", "<\\/script>") + "`,`"));
            // The third page's text stays text inside its template literal.
            assertTrue(pagina.contains("<h1>Verano \\`2x1\\` por \\${precio} \\\\o/</h1>"));
            assertEquals("lista", leer("idHtmlReproduciendo"));
        }
    }

    public abstract static class ListaIncompleta extends ReproduccionTest {
        public static class EnPrincipal extends ListaIncompleta {
        }

        public static class EnAndroidTV extends ListaIncompleta {
        }

        @Test
        public void noMuestraUnaListaConUnContenidoSinDatos() throws Exception {
            configurar();
            ponerPlantilla("parteA", "Hola A", "false");
            Panel.poner("datosContenido", "hashUsuario", "usuario-" + id, "id", "lista", "tipoContenido", "lista",
                    "listaContenidos", Arrays.asList("parteA", "sinDatos"), "listaDuraciones", Arrays.asList(5, 8));
            listar("parteA", "lista");
            ponerGrupo("idAnuncio", "0", "semana", semana("lista"));
            Activity activity = arrancar();
            // The wait ends when the page shows dinamicframe or when the "ares" log holds the
            // composition error. The assertion below accepts only the second outcome.
            esperar(90, () -> pagina(activity).contains("dinamicframe") || ShadowLog.getLogsForTag("ares").stream()
                    .anyMatch(log -> log.msg.equals("1.0 Error componiendo la lista: lista")));
            esperar(1, () -> true);
            assertFalse(pagina(activity).contains("dinamicframe"));
        }
    }

    public abstract static class PorDefecto extends ReproduccionTest {
        public static class EnPrincipal extends PorDefecto {
        }

        public static class EnAndroidTV extends PorDefecto {
        }

        @Test
        public void sinContenidoEnElCuartoDeHoraMuestraElAnuncioPorDefecto() throws Exception {
            configurar();
            ponerPlantilla("porDefecto", "Por defecto", "false");
            listar("porDefecto");
            // Both slots name an empty id, so the only thing that can be shown is the group's
            // idAnuncio, the listed plantilla "porDefecto".
            ponerGrupo("idAnuncio", "porDefecto", "semana", semana(""));
            Activity activity = arrancar();
            String esperada = compuesta("Por defecto");
            esperar(90, () -> pagina(activity).equals(esperada));
        }
    }

    public abstract static class SinContenidos extends ReproduccionTest {
        public static class EnPrincipal extends SinContenidos {
        }

        public static class EnAndroidTV extends SinContenidos {
        }

        @Test
        public void sinContenidoNiAnuncioPorDefectoMuestraLaPaginaSinContenidos() throws Exception {
            configurar();
            // The week is empty and the group's idAnuncio is "0", with nothing listed. The
            // expected page is the one that shows the bundled ready.svg asset.
            ponerGrupo("idAnuncio", "0", "semana", "{}");
            Activity activity = arrancar();
            esperar(90, () -> pagina(activity).contains("<img src=\"file:///android_asset/ready.svg\">"));
        }
    }
}
