/*
 * Stand-in for the AWS SDK for Android's DynamoDB Document API, which no registry serves: a string
 * or number key value.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.document.datatype;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

public class Primitive {
    private final AttributeValue valor;

    public Primitive(String valor) {
        this.valor = new AttributeValue().withS(valor);
    }

    public Primitive(Number valor) {
        this.valor = new AttributeValue().withN(valor.toString());
    }

    public AttributeValue getValor() {
        return valor;
    }
}
