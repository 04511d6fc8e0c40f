/*
 * Starts a configured player and reads back what it wrote to the panel tables: its row in
 * infoDispositivos, carrying the content id from the local files, and an infoTelemetria row for
 * the error caused by a default content whose data file is missing.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import org.junit.Test;

import java.util.Map;
import java.util.Optional;

/** What the player reports to the panel: its status and its errors. */
public abstract class EstadoTest extends Prueba {
    public static class EnPrincipal extends EstadoTest {
    }

    public static class EnAndroidTV extends EstadoTest {
    }

    @Test
    public void informaDelContenidoQueReproduce() throws Exception {
        configurar();
        ponerGrupo();
        guardar("htmlCache", "<html>estado</html>");
        guardar("idHtmlReproduciendo", "contenido-" + id);
        // Both files hold the same id, and that id is what the row's dato attribute must carry.
        guardar("idAnuncio", "contenido-" + id);
        guardar("semana", "{}");
        arrancar();
        esperar(60, () -> Panel.leer("infoDispositivos", "id", "pantalla-" + id) != null);
        Map<String, AttributeValue> estado = Panel.leer("infoDispositivos", "id", "pantalla-" + id);
        assertEquals("contenido-" + id, estado.get("dato").getS());
        // Four digits, then four two-digit fields, all separated by slashes.
        assertTrue(estado.get("fecha").getS().matches("\\d{4}/\\d{2}/\\d{2}/\\d{2}/\\d{2}"));
    }

    @Test
    public void enviaLosErroresALaTelemetriaConLaVersion() throws Exception {
        configurar();
        ponerGrupo("idAnuncio", "sinDatos", "semana", "{}");
        // Taken before the start, so the error's numeric fecha, compared in ms, must be no older
        // than this run.
        long antes = System.currentTimeMillis();
        arrancar();
        esperar(60, () -> error().isPresent());
        assertTrue(Long.parseLong(error().get().get("fecha").getN()) >= antes);
    }

    /** The error of the default content without data, sent with the versionName first. */
    private Optional<Map<String, AttributeValue>> error() {
        // Scans the whole table, keeps this screen's rows, and returns the first whose message
        // matches.
        return Panel.todos("infoTelemetria").stream()
                .filter(item -> item.get("idPantalla").getS().equals("pantalla-" + id))
                .filter(item -> item.get("mensaje").getS().matches("1\\.0 Error leerArchivoCompleto: .*sinDatos\\.data.*"))
                .findFirst();
    }
}
