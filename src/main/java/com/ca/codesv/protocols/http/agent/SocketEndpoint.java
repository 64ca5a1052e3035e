/*
 * Host and port pair whose equality and hash cover both fields, so it can serve as a hash map key.
 */
package com.ca.codesv.protocols.http.agent;

import java.util.Objects;

/**
 * Host and port of a bound virtual endpoint; a map key.
 */
public class SocketEndpoint {

    private final String host;
    private final int port;

    public SocketEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SocketEndpoint that = (SocketEndpoint) o;
        // Host is compared with Objects.equals, so it is case-sensitive, and two null hosts with
        // the same port are equal.
        return port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }
}
