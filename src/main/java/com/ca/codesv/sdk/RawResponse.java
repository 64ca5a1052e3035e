package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * A response ready to be written back by a protocol handler: meta entries and the raw body.
 */
public class RawResponse {

    /**
     * Unlike RawRequest, the whole multimap can be replaced.
     */
    private ListMultimap<String, String> meta = ArrayListMultimap.create();
    /**
     * Null until set, whereas a RawRequest always starts with a body.
     */
    private RawBody rawBody;

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public void setMeta(ListMultimap<String, String> meta) {
        this.meta = meta;
    }

    public RawBody getRawBody() {
        return rawBody;
    }

    public void setRawBody(RawBody rawBody) {
        this.rawBody = rawBody;
    }
}
