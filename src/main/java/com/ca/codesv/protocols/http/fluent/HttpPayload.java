package com.ca.codesv.protocols.http.fluent;

import java.nio.charset.StandardCharsets;

/**
 * Body of an HTTP request as the body matchers see it: the bytes and their UTF-8 text.
 */
public class HttpPayload {

    private final byte[] body;

    public HttpPayload(byte[] body) {
        this.body = body;
    }

    /**
     * @return the body bytes, null when the request has no body
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * @return the body as UTF-8 text, null when the request has no body
     */
    public String getText() {
        // Always decoded as UTF-8, whatever charset the request declares. Invalid bytes become
        // replacement characters.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
