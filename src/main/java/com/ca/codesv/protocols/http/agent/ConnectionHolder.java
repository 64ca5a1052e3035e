/*
 * Pairs a fixed HttpConnectionWrapper with a ClientRequestHandler that can be replaced through the
 * setter.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.sdk.ClientRequestHandler;

public class ConnectionHolder {
    private final HttpConnectionWrapper connection;
    private ClientRequestHandler requestHandler;


    public ConnectionHolder(HttpConnectionWrapper connection, ClientRequestHandler requestHandler) {
        this.connection = connection;
        this.requestHandler = requestHandler;
    }

    public HttpConnectionWrapper getConnection() {
        return connection;
    }

    public ClientRequestHandler getRequestHandler() {
        return requestHandler;
    }

    public void setRequestHandler(ClientRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }
}
