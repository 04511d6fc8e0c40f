package es.ralvetec.showeplayer;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The tests' side of the online panel: puts and reads data on the stand-in servers. */
final class Panel {
    /**
     * The fixed credentials and region shared by every client; the region also supplies the S3
     * host that subir uses.
     */
    private static final BasicAWSCredentials CUENTA = new BasicAWSCredentials("S3RVER", "S3RVER");
    private static final Region REGION = Region.getRegion(Regions.EU_WEST_1);

    private Panel() {
    }

    /**
     * A new client on every call, so no client is shared between calls or threads.
     */
    private static AmazonDynamoDBClient dynamo() {
        AmazonDynamoDBClient cliente = new AmazonDynamoDBClient(CUENTA);
        cliente.setRegion(REGION);
        return cliente;
    }

    /** An item from attribute name and value pairs: strings, numbers, maps and lists. */
    static Map<String, AttributeValue> item(Object... pares) {
        Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
        // Arguments are read two at a time: an odd count throws ArrayIndexOutOfBoundsException on
        // the last name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < pares.length; i += 2) {
            // A repeated name keeps the last value given.
            item.put((String) pares[i], valor(pares[i + 1]));
        }
        return item;
    }

    private static AttributeValue valor(Object valor) {
        // Any Number becomes an N attribute through toString; for example, 0 gives "0" and 10
        // gives "10".
        if (valor instanceof Number) return new AttributeValue().withN(valor.toString());
        // Maps and lists are converted element by element through this same method, so nested maps
        // and lists keep their shape.
        if (valor instanceof Map) {
            Map<String, AttributeValue> mapa = new HashMap<String, AttributeValue>();
            for (Map.Entry<?, ?> entrada : ((Map<?, ?>) valor).entrySet()) {
                mapa.put((String) entrada.getKey(), valor(entrada.getValue()));
            }
            return new AttributeValue().withM(mapa);
        }
        if (valor instanceof List) {
            List<AttributeValue> lista = new ArrayList<AttributeValue>();
            for (Object elemento : (List<?>) valor) {
                lista.add(valor(elemento));
            }
            return new AttributeValue().withL(lista);
        }
        // Anything that is not a Number, Map or List must be a String, or the cast throws.
        return new AttributeValue().withS((String) valor);
    }

    static void poner(String tabla, Object... pares) {
        dynamo().putItem(new PutItemRequest(tabla, item(pares)));
    }

    static Map<String, AttributeValue> leer(String tabla, Object... clave) {
        // The key uses the same pair format; getItem yields null when no item matches, which tests
        // poll to wait for removals.
        return dynamo().getItem(new GetItemRequest(tabla, item(clave))).getItem();
    }

    static List<Map<String, AttributeValue>> todos(String tabla) {
        // One scan request, so only the first page of results is returned.
        return dynamo().scan(new ScanRequest(tabla)).getItems();
    }

    /** An unsigned PUT, which s3rver takes (the SDK's chunked upload it stores as it comes). */
    static void subir(String clave, String contenido) throws IOException {
        // Path-style address: the bucket showe.system comes first in the path, followed by the
        // key.
        URL url = new URL("https://" + REGION.getServiceEndpoint("s3") + "/showe.system/" + clave);
        HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
        conexion.setRequestMethod("PUT");
        conexion.setDoOutput(true);
        // The body is sent as UTF-8 bytes, and the stream is closed before the response code is
        // read.
        try (OutputStream salida = conexion.getOutputStream()) {
            salida.write(contenido.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 throws, including other 2xx codes.
        if (conexion.getResponseCode() != 200) {
            throw new IOException("S3 responde " + conexion.getResponseCode());
        }
    }
}
