/*
 * Stand-in for the AWS SDK for Android's DynamoDB Document API, which no registry serves: only the
 * members the player calls, working over the real AmazonDynamoDBClient.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.document;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Primitive;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One table, with the names of its hash key and range key read by DescribeTable. */
public class Table {
    private final AmazonDynamoDBClient cliente;
    private final String nombre;
    private String claveHash;
    private String claveRango;

    private Table(AmazonDynamoDBClient cliente, String nombre) {
        this.cliente = cliente;
        this.nombre = nombre;
        for (KeySchemaElement clave : cliente.describeTable(nombre).getTable().getKeySchema()) {
            if ("HASH".equals(clave.getKeyType())) {
                claveHash = clave.getAttributeName();
            } else {
                claveRango = clave.getAttributeName();
            }
        }
    }

    public static Table loadTable(AmazonDynamoDBClient cliente, String nombre) {
        return new Table(cliente, nombre);
    }

    /**
     * This stub's putItem returns nothing, while the SDK's Table.putItem returns a Document.
     */
    public void putItem(Document item) {
        cliente.putItem(new PutItemRequest(nombre, item.getAtributos()));
    }

    public Document getItem(Primitive hash) {
        return getItem(hash, null, null);
    }

    public Document getItem(Primitive hash, Primitive rango) {
        return getItem(hash, rango, null);
    }

    /** Returns null when there is no such item. */
    public Document getItem(Primitive hash, Primitive rango, GetItemOperationConfig config) {
        GetItemRequest peticion = new GetItemRequest(nombre, clave(hash, rango));
        if (config != null && config.getAttributesToGet() != null) {
            peticion.setAttributesToGet(config.getAttributesToGet());
        }
        Map<String, AttributeValue> item = cliente.getItem(peticion).getItem();
        return item == null ? null : new Document(item);
    }

    /** Every item under the hash key, reading all pages. */
    public Search query(Primitive hash) {
        List<Document> resultados = new ArrayList<Document>();
        Map<String, AttributeValue> inicio = null;
        do {
            QueryRequest peticion = new QueryRequest(nombre)
                    .withKeyConditionExpression("#h = :h")
                    .withExpressionAttributeNames(Collections.singletonMap("#h", claveHash))
                    .withExpressionAttributeValues(Collections.singletonMap(":h", hash.getValor()))
                    .withExclusiveStartKey(inicio);
            QueryResult pagina = cliente.query(peticion);
            for (Map<String, AttributeValue> item : pagina.getItems()) {
                resultados.add(new Document(item));
            }
            inicio = pagina.getLastEvaluatedKey();
        } while (inicio != null && !inicio.isEmpty());
        return new Search(resultados);
    }

    /**
     * This stub's deleteItem returns nothing, while the SDK's Table.deleteItem returns a Document.
     */
    public void deleteItem(Primitive hash) {
        cliente.deleteItem(new DeleteItemRequest(nombre, clave(hash, null)));
    }

    private Map<String, AttributeValue> clave(Primitive hash, Primitive rango) {
        Map<String, AttributeValue> clave = new HashMap<String, AttributeValue>();
        clave.put(claveHash, hash.getValor());
        if (rango != null) {
            clave.put(claveRango, rango.getValor());
        }
        return clave;
    }
}
