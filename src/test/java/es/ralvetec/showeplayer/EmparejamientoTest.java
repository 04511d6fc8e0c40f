/*
 * Starts an unpaired player, reads the eight-letter code from its page, and checks that the player
 * registered the code in codigosPantallas. It then fills in the code's item as the panel would,
 * and expects the player to copy those fields into local files and then delete the item.
 */
package es.ralvetec.showeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EmparejamientoTest extends Prueba {
    public static class EnPrincipal extends EmparejamientoTest {
    }

    public static class EnAndroidTV extends EmparejamientoTest {
    }

    @Test
    public void muestraUnCodigoYGuardaLoQueElPanelLeAnade() throws Exception {
        ponerGrupo();
        Activity activity = arrancar();
        Pattern patron = Pattern.compile("<div id=\"codigo\">([A-Z]{8})</div>");
        esperar(60, () -> patron.matcher(pagina(activity)).find());
        // Matched again after the wait because the lambda's matcher is not kept; find must succeed
        // before group can be read.
        Matcher codigo = patron.matcher(pagina(activity));
        codigo.find();
        assertNotNull(Panel.leer("codigosPantallas", "codigo", codigo.group(1)));

        Panel.poner("codigosPantallas", "codigo", codigo.group(1), "grupo", "grupo-" + id, "correcion", "3",
                "idpantalla", "pantalla-" + id, "hashUsuario", "usuario-" + id);
        // Only hashUsuario is waited on; the other three files are expected to be written by then.
        esperar(120, () -> archivo("hashUsuario").exists());
        assertEquals("grupo-" + id, leer("grupo"));
        assertEquals("3", leer("correcion"));
        assertEquals("pantalla-" + id, leer("idpantalla"));
        assertEquals("usuario-" + id, leer("hashUsuario"));
        // The item may be removed after the files are written, so its removal gets a wait of its
        // own.
        esperar(30, () -> Panel.leer("codigosPantallas", "codigo", codigo.group(1)) == null);
    }
}
