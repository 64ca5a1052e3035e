/*
 * Normalized response whose body can be replaced and whose meta data is filled through its getter.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * Normalized response: meta data ("Status" plus header names) and body.
 */
public class Response {

    /**
     * Keeps the status under "Status" next to header entries, and each key can hold several
     * values.
     */
    private final ListMultimap<String, String> metaData = ArrayListMultimap.create();
    private byte[] body;

    public ListMultimap<String, String> getMetaData() {
        return metaData;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
