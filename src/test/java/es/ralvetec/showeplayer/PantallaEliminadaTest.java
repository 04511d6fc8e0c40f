/*
 * Stores a pairing and cached playback files, puts the group in Ads listing only another screen,
 * starts the player, and expects every local pairing and playback file to be deleted.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public abstract class PantallaEliminadaTest extends Prueba {
    public static class EnPrincipal extends PantallaEliminadaTest {
    }

    public static class EnAndroidTV extends PantallaEliminadaTest {
    }

    @Test
    public void borraLosDatosLocalesSiLaPantallaYaNoEstaEnSuGrupo() throws Exception {
        configurar();
        for (String nombre : Arrays.asList("htmlCache", "idHtmlReproduciendo", "idAnuncio", "semana")) {
            guardar(nombre, "guardado");
        }
        Panel.poner("Ads", "idPlanificacion", "grupo-" + id, "orden", 0,
                "pantallasFisicas", Collections.singletonMap("otra-pantalla", "Otra"));
        arrancar();
        // semana is the file waited on; the other names must already be gone by the time it is.
        esperar(60, () -> !archivo("semana").exists());
        for (String nombre : Arrays.asList("correcion", "grupo", "idpantalla", "hashUsuario", "htmlCache", "idHtmlReproduciendo", "idAnuncio")) {
            assertFalse(nombre, archivo(nombre).exists());
        }
    }
}
