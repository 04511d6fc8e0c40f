/*
 * Runs the players' s3 and dynamo classes directly, with no activity. It covers two resumed S3
 * downloads, one from a partial file shorter than the object and one from a longer file, and a
 * DynamoDB client whose describeTable fails for a single table.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The players' wrappers over S3 and DynamoDB on their own, without a player. */
public class NubeTest extends Prueba {

    @Test
    public void retomaYTerminaLaDescargaDeUnArchivoDeMasDe16MB() throws Exception {
        StringBuilder contenido = new StringBuilder();
        // (1 << 24) + 3 = 16777219 characters cycling a to z, all ASCII, so each character is one
        // byte.
        for (int i = 0; i < (1 << 24) + 3; i++) {
            contenido.append((char) ('a' + i % 26));
        }
        Panel.subir("Pruebas/grande", contenido.toString());
        // The partial file holds the first 16777217 bytes, one past 16 MiB, leaving 2 bytes to
        // fetch.
        guardar("grande.temp", contenido.substring(0, (1 << 24) + 1));
        s3 nube = new s3();
        nube.conectar(RuntimeEnvironment.getApplication());
        assertTrue(nube.descargarArchivo("Pruebas/grande"));
        assertEquals(contenido.toString(), leer("grande"));
    }

    @Test
    public void descargaDeNuevoUnArchivoQueSeAcortoTrasUnaDescargaInterrumpida() throws Exception {
        Panel.subir("Pruebas/corto", "version nueva");
        // The partial file is longer than the new object, so resuming from its length would start
        // past the end; the result must be exactly the new text.
        guardar("corto.temp", "parte de la version anterior, que era mas larga");
        s3 nube = new s3();
        nube.conectar(RuntimeEnvironment.getApplication());
        assertTrue(nube.descargarArchivo("Pruebas/corto"));
        assertEquals("version nueva", leer("corto"));
    }

    @Test
    public void unaTablaQueNoCargaNoDejaEscribirEnLaAnterior() throws Exception {
        dynamo datos = new dynamo();
        datos.conectar(RuntimeEnvironment.getApplication());
        // Fails describeTable only for infoDispositivos and hands every other table to the normal
        // client.
        AmazonDynamoDBClient sinRedParaEstados = new AmazonDynamoDBClient(new BasicAWSCredentials("S3RVER", "S3RVER")) {
            @Override
            public DescribeTableResult describeTable(String tabla) {
                if (tabla.equals("infoDispositivos")) {
                    throw new AmazonClientException("Sin red");
                }
                return super.describeTable(tabla);
            }
        };
        sinRedParaEstados.setRegion(Region.getRegion(Regions.EU_WEST_1));
        // dbClient is private, so reflection puts the failing client into this instance.
        Field cliente = dynamo.class.getDeclaredField("dbClient");
        cliente.setAccessible(true);
        cliente.set(datos, sinRedParaEstados);
        // getVersionSistema uses other tables first; the status write that follows, whose table
        // fails to load, must leave no item under the screen's id in datosPlantillas.
        datos.getVersionSistema();
        datos.actualizarEstadoDispositivo("pantalla-" + id, "contenido");
        assertNull(Panel.leer("datosPlantillas", "id", "pantalla-" + id));
    }
}
