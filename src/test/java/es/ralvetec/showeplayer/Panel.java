package es.ralvetec.showeplayer;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The tests' side of the online panel: puts and reads data on the stand-in servers. */
final class Panel {
    private static final BasicAWSCredentials CUENTA = new BasicAWSCredentials("S3RVER", "S3RVER");
    private static final Region REGION = Region.getRegion(Regions.EU_WEST_1);

    private Panel() {
    }

    private static AmazonDynamoDBClient dynamo() {
        AmazonDynamoDBClient cliente = new AmazonDynamoDBClient(CUENTA);
        cliente.setRegion(REGION);
        return cliente;
    }

    /** An item from attribute name and value pairs: strings, numbers, maps and lists. */
    static Map<String, AttributeValue> item(Object... pares) {
        Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
        for (int i = 0; i < pares.length; i += 2) {
            item.put((String) pares[i], valor(pares[i + 1]));
        }
        return item;
    }

    private static AttributeValue valor(Object valor) {
        if (valor instanceof Number) return new AttributeValue().withN(valor.toString());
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
        return new AttributeValue().withS((String) valor);
    }

    static void poner(String tabla, Object... pares) {
        dynamo().putItem(new PutItemRequest(tabla, item(pares)));
    }

    static Map<String, AttributeValue> leer(String tabla, Object... clave) {
        return dynamo().getItem(new GetItemRequest(tabla, item(clave))).getItem();
    }

    static List<Map<String, AttributeValue>> todos(String tabla) {
        return dynamo().scan(new ScanRequest(tabla)).getItems();
    }

    static void subir(String clave, String contenido) {
        AmazonS3Client s3 = new AmazonS3Client(CUENTA);
        s3.setRegion(REGION);
        byte[] bytes = contenido.getBytes(StandardCharsets.UTF_8);
        ObjectMetadata metadatos = new ObjectMetadata();
        metadatos.setContentLength(bytes.length);
        s3.putObject("showe.system", clave, new ByteArrayInputStream(bytes), metadatos);
    }
}
