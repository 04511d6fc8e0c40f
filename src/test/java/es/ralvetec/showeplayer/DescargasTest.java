/*
 * Each test stores a finished pairing, puts the group in Ads with any extra attributes it needs,
 * and seeds the files or panel items the player should find. It then starts the player, waits for
 * one file that marks the end of the step under test, and checks the files in the app's files
 * directory. The two nested subclasses run every test once per player.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;


/** The downloads of a configured screen: system files, gallery, contents and schedule. */
public abstract class DescargasTest extends Prueba {
    public static class EnPrincipal extends DescargasTest {
    }

    public static class EnAndroidTV extends DescargasTest {
    }

    /**
     * A schedule with a single entry, keyed "1", naming the content nuevo; it is also the group's
     * semana attribute.
     */
    private static final String SEMANA = "{\"1\":{\"idAnuncio\":\"nuevo\"}}";

    @Test
    public void reflejaLasPlantillasDelSistemaRetomandoLaDescargaInterrumpidaYGuardaLaVersion() throws Exception {
        configurar();
        ponerGrupo();
        String plantilla = muestra("Plantillas/plantillaMuestra.html");
        // Forty bytes of partial download: the result must keep them and take the template's
        // remaining bytes from the server, which shows that the download resumed instead of
        // starting over.
        String descargado = "X".repeat(40);
        guardar("plantillaMuestra.html.temp", descargado);
        arrancar();
        // The wait is only on versionSistema, so the files checked after it must already be
        // complete when it appears.
        esperar(60, () -> archivo("versionSistema").exists());
        assertEquals("muestra-1", leer("versionSistema"));
        assertEquals(muestra("Plantillas/librerias.js"), leer("librerias.js"));
        // For a template of n characters, the expected file is the 40 X's followed by characters
        // 40 to n of the template.
        assertEquals(descargado + plantilla.substring(descargado.length()), leer("plantillaMuestra.html"));
        assertFalse(archivo("plantillaMuestra.html.temp").exists());
    }

    @Test
    public void descargaLaGaleriaDelUsuarioYBorraLoQueYaNoEstaEnElla() throws Exception {
        configurar();
        ponerGrupo();
        String foto1 = "foto uno ".repeat(20);
        String foto2 = "foto dos ".repeat(20);
        Panel.subir("Galerias/usuario-" + id + "/foto1", foto1);
        Panel.subir("Galerias/usuario-" + id + "/foto2", foto2);
        for (String foto : new String[] {"foto1", "foto2", "perdida"}) {
            // Three gallery entries, but only two uploaded objects; perdida has no object behind
            // it.
            Panel.poner("datosGaleria", "idGaleria", "usuario-" + id, "id", foto, "fechaCreacion", "1765000000.5");
        }
        // A local gallery file whose name is not in the gallery; its deletion is what the test
        // waits for.
        guardar("galeria.antigua", "ya no esta en la galeria");
        arrancar();
        esperar(60, () -> !archivo("galeria.antigua").exists());
        assertEquals(foto1, leer("galeria.foto1"));
        assertEquals(foto2, leer("galeria.foto2"));
        // For the entry with no object, the player still leaves a file, one byte long.
        assertEquals(1, archivo("galeria.perdida").length());
    }

    @Test
    public void guardaLosContenidosNuevosYRefrescaSoloLosAntiguos() throws Exception {
        configurar();
        ponerGrupo("idAnuncio", "nuevo", "semana", SEMANA);
        for (String contenido : new String[] {"nuevo", "antiguo", "vigente"}) {
            Panel.poner("datosContenido", "hashUsuario", "usuario-" + id, "id", contenido, "tipoContenido", "plantilla",
                    "idOriginal", "plantillaMuestra", "duracionAnimacion", 10);
        }
        Panel.poner("datosActualizacion", "hashUsuario", "usuario-" + id,
                "nuevo", "1765000000.5", "antiguo", "1765000000.5", "vigente", "1765000000.5");
        // antiguo.data is backdated with setLastModified, while vigente.data keeps the time it was
        // written; only the first is expected to be replaced by the panel's item.
        guardar("antiguo.data", "{}");
        archivo("antiguo.data").setLastModified(1700000000000L);
        guardar("vigente.data", "{\"local\":true}");
        arrancar();
        // idAnuncio is the file waited on; the content files are checked once it exists.
        esperar(60, () -> archivo("idAnuncio").exists());
        JSONObject nuevo = new JSONObject(leer("nuevo.data"));
        assertEquals("plantillaMuestra", nuevo.getString("idOriginal"));
        assertEquals(10, nuevo.getInt("duracionAnimacion"));
        assertEquals("antiguo", new JSONObject(leer("antiguo.data")).getString("id"));
        assertEquals("{\"local\":true}", leer("vigente.data"));
    }

    @Test
    public void guardaLaPlanificacionDelGrupo() throws Exception {
        configurar();
        ponerGrupo("idAnuncio", "nuevo", "semana", SEMANA);
        arrancar();
        esperar(60, () -> archivo("semana").exists());
        assertEquals("nuevo", leer("idAnuncio"));
        assertEquals(SEMANA, leer("semana"));
    }
}
