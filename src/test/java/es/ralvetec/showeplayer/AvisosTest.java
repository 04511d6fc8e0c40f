/*
 * Each notice case is an abstract class holding one test, with two empty subclasses so that the
 * test runs once per player; Prueba picks the player from the subclass name. A case prepares local
 * files and panel data, starts the player, and waits for the page to show a given asset image.
 */
package es.ralvetec.showeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

/** The notices that the players show instead of contents, one case a JVM. */
public abstract class AvisosTest extends Prueba {

    void esperarAviso(Activity activity, String imagen) throws Exception {
        // Waits up to 90 real seconds for the last loaded page to contain exactly this img tag;
        // any other markup around it is allowed.
        esperar(90, () -> pagina(activity).contains("<img src=\"file:///android_asset/" + imagen + "\">"));
    }

    public abstract static class Caducada extends AvisosTest {
        public static class EnPrincipal extends Caducada {
        }

        public static class EnAndroidTV extends Caducada {
        }

        @Test
        public void unaPlanificacionDeHaceMasDeSieteDiasAvisaDelErrorDeDescarga() throws Exception {
            configurar();
            ponerGrupo();
            guardar("idAnuncio", "0");
            guardar("semana", "{}");
            // Eight days in ms: 8 × 24 × 3600 = 691200 as an int, then × 1000L gives 691200000 as
            // a long.
            long haceOchoDias = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
            // Both files written just above are backdated to the same time.
            archivo("idAnuncio").setLastModified(haceOchoDias);
            archivo("semana").setLastModified(haceOchoDias);
            esperarAviso(arrancar(), "errorDescargaUsuario.svg");
        }
    }

    public abstract static class SinPlanificacion extends AvisosTest {
        public static class EnPrincipal extends SinPlanificacion {
        }

        public static class EnAndroidTV extends SinPlanificacion {
        }

        @Test
        public void configuradaSinPlanificacionAvisaDeQueDescargaDatos() throws Exception {
            configurar();
            ponerGrupo();
            esperarAviso(arrancar(), "descargaDatos.svg");
        }
    }

    public abstract static class SinRed extends AvisosTest {
        public static class EnPrincipal extends SinRed {
        }

        public static class EnAndroidTV extends SinRed {
        }

        @Test
        public void sinRedSinPlanificacionYSinConfigurarAvisaDelCableSinConectar() throws Exception {
            // With no active network and none of the pairing files, the player has neither
            // configuration nor schedule.
            shadowOf(conectividad()).setActiveNetworkInfo(null);
            esperarAviso(arrancar(), "errorCableSinConectar.svg");
        }
    }
}
