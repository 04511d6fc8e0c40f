/*
 * Stand-in for the AWS SDK for Android's DynamoDB Document API, which no registry serves: one item
 * as DynamoDB attribute values, convertible to JSON.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.document.datatype;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Document {
    private final Map<String, AttributeValue> atributos;

    public Document() {
        this(new HashMap<String, AttributeValue>());
    }

    public Document(Map<String, AttributeValue> atributos) {
        this.atributos = atributos;
    }

    public Map<String, AttributeValue> getAtributos() {
        return atributos;
    }

    public void put(String clave, String valor) {
        atributos.put(clave, new AttributeValue().withS(valor));
    }

    public void put(String clave, Number valor) {
        atributos.put(clave, new AttributeValue().withN(valor.toString()));
    }

    /** S, N, BOOL, NULL, M and L attributes as JSON text. */
    public static String toJson(Document documento) throws JSONException {
        return aJson(documento.atributos).toString();
    }

    private static JSONObject aJson(Map<String, AttributeValue> atributos) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, AttributeValue> atributo : atributos.entrySet()) {
            json.put(atributo.getKey(), aValor(atributo.getValue()));
        }
        return json;
    }

    private static Object aValor(AttributeValue valor) throws JSONException {
        if (valor.getS() != null) return valor.getS();
        if (valor.getN() != null) return new BigDecimal(valor.getN());
        if (valor.getBOOL() != null) return valor.getBOOL();
        if (valor.getM() != null) return aJson(valor.getM());
        if (valor.getL() != null) {
            JSONArray lista = new JSONArray();
            for (AttributeValue elemento : valor.getL()) {
                lista.put(aValor(elemento));
            }
            return lista;
        }
        return JSONObject.NULL;
    }
}
