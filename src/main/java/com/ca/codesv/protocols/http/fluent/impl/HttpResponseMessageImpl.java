package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.sdk.Response;
import com.google.common.collect.ListMultimap;

/**
 * HTTP response of a transaction: meta data {@code Status} plus the headers, and the body.
 */
public class HttpResponseMessageImpl extends Response {

    private static final String STATUS = "Status";

    public HttpResponseMessageImpl(int status, ListMultimap<String, String> headers, byte[] body) {
        // Status is put first, so getStatus reads it at index 0 even when the headers carry
        // another Status entry.
        getMetaData().put(STATUS, String.valueOf(status));
        // Null headers leave the status as the only meta data.
        if (headers != null) {
            getMetaData().putAll(headers);
        }
        setBody(body);
    }

    public int getStatus() {
        return Integer.parseInt(getMetaData().get(STATUS).get(0));
    }
}
