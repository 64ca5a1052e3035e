/*
 * Carries a request after a RequestTransformer has turned raw input into an operation, meta
 * entries, query arguments and a body. Only operation and body have setters; the two multimaps are
 * filled through their getters.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * Normalized request that matchers work on: operation ("GET /path"), headers as meta, query
 * arguments and body.
 */
public class Request {

    /**
     * Verb and path in one string, as in "GET /path".
     */
    private String operation;
    private byte[] body;
    private final ListMultimap<String, String> meta = ArrayListMultimap.create();
    private final ListMultimap<String, String> arguments = ArrayListMultimap.create();

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public ListMultimap<String, String> getArguments() {
        return arguments;
    }
}
