package com.ca.codesv.sdk;

import java.util.List;

/**
 * Receives every request a virtual service answered, with its responses.
 */
public interface Bundler {

    /**
     * Takes one request together with every response given to it.
     */
    void send(RawRequest request, List<RawResponse> response);
}
