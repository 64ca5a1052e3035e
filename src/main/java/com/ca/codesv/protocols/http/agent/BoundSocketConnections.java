/*
 * Concurrent registry that maps a host and port pair to the connection and request handler bound
 * to it. Entries are added and removed by HttpConnectionWrapper, with the host and port checked
 * first, and looked up by host and port or by host alone.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.sdk.ClientRequestHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BoundSocketConnections {
    private final Map<SocketEndpoint, ConnectionHolder> endpoints = new ConcurrentHashMap<SocketEndpoint, ConnectionHolder>();

    public static SocketEndpoint createSocketEndpoint(HttpConnectionWrapper connection) {
        if (connection.getHost() == null) {
            throw new IllegalArgumentException("Host cannot be null.");
        }
        if (connection.getHost().contains("http://")||connection.getHost().contains("https://")) {
            throw new IllegalArgumentException("Host cannot contain schema definition (http/https).");
        }
        if (connection.getPort() <1||connection.getPort()>65535) {
            throw new IllegalArgumentException("Port must be withing allowed range 1 - 65535");
        }
        return new SocketEndpoint(connection.getHost(), connection.getPort());
    }

    /**
     * A second connection with the same host and port replaces the earlier holder.
     */
    public void addConnection(HttpConnectionWrapper connection, ClientRequestHandler requestHandler) {
        SocketEndpoint socketEndpoint = createSocketEndpoint(connection);
        endpoints.put(socketEndpoint, new ConnectionHolder(connection, requestHandler));
    }

    public void removeConnection(HttpConnectionWrapper connection) {
        SocketEndpoint socketEndpoint = createSocketEndpoint(connection);
        endpoints.remove(socketEndpoint);
    }

    /**
     * Not validated, and the result is null when nothing is bound to that pair.
     */
    public ConnectionHolder getConnectionHolder(String host, int port) {
        return endpoints.get(new SocketEndpoint(host, port));
    }

    /**
     * A linear scan that compares hosts with case-sensitive equals and ignores the port.
     * ConcurrentHashMap has no defined key order, so when one host is bound on several ports, any
     * of them may be returned. It returns null when no entry matches.
     */
    public SocketEndpoint getSocketEndpoint(String host) {
        for (SocketEndpoint endpoint: endpoints.keySet()) {
            if (endpoint.getHost().equals(host)) {
                return endpoint;
            }
        }

        return null;
    }
}
