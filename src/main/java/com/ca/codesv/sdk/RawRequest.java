package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * A request as a protocol handler received it: meta entries and the raw body.
 */
public class RawRequest {

    /**
     * Final and filled through getMeta; repeated keys keep every value, in insertion order.
     */
    private final ListMultimap<String, String> meta = ArrayListMultimap.create();
    /**
     * Starts as an empty RawBody whose payload is null.
     */
    private RawBody rawBody = new RawBody();

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public RawBody getRawBody() {
        return rawBody;
    }

    public void setRawBody(RawBody rawBody) {
        this.rawBody = rawBody;
    }
}
