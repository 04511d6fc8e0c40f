/*
 * Stand-in for the AWS SDK for Android's DynamoDB Document API, which no registry serves: the
 * result of Table.query, already read whole.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.document;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;

import java.util.List;

public class Search {
    private final List<Document> resultados;

    Search(List<Document> resultados) {
        this.resultados = resultados;
    }

    public List<Document> getAllResults() {
        return resultados;
    }
}
