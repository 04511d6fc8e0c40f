/*
 * Stand-in for the AWS SDK for Android's DynamoDB Document API, which no registry serves: the
 * attributes that Table.getItem asks for.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.document;

import java.util.List;

public class GetItemOperationConfig {
    private List<String> attributesToGet;

    public List<String> getAttributesToGet() {
        return attributesToGet;
    }

    public void setAttributesToGet(List<String> attributesToGet) {
        this.attributesToGet = attributesToGet;
    }
}
