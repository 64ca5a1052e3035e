package com.ca.codesv.sdk;

/**
 * Answers the raw requests that reach one virtual endpoint.
 */
public interface ClientRequestHandler {

    /**
     * Returns the raw response to write back for this request.
     */
    RawResponse handle(RawRequest rawRequest);
}
