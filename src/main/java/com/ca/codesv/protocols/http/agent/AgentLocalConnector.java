/*
 * A Jetty connector with no socket. connect() wraps a ConnectionHolder in a JettyEndPoint and
 * queues it. Jetty acceptor threads, each running accept, take queued endpoints one at a time,
 * open them and attach a new HTTP connection. invokeOnEndPointClosed lets an endpoint report its
 * closing to the connector's protected hook.
 */
package com.ca.codesv.protocols.http.agent;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent variant of org.eclipse.jetty.server.LocalConnector.
 * (Allows connect from outside via connect().)
 */
public class AgentLocalConnector extends AbstractConnector {
    private static final Logger logger = LoggerFactory.getLogger(AgentLocalConnector.class);

    private final BlockingQueue<JettyEndPoint> endpoints = new LinkedBlockingQueue<>();


    public AgentLocalConnector(Server server) {
        // No executor, scheduler or buffer pool is passed, so AbstractConnector uses its defaults.
        // The -1 acceptor count lets it choose how many acceptor threads run accept.
        // HttpConnectionFactory becomes the default factory used in accept.
        super(server, null, null, null, -1, new ConnectionFactory[]{new HttpConnectionFactory()});
        // The idle timeout is in milliseconds, so 30000 closes idle endpoints after 30 seconds.
        setIdleTimeout(30000);
    }

    @Override
    public Object getTransport() {
        return this;
    }

    /**
     * Returns at once with an endpoint that is not yet open. An acceptor thread opens it and gives
     * it a connection later, once it takes it from the queue.
     */
    public JettyEndPoint connect(ConnectionHolder connectionHolder) {
        logger.debug("connect");
        JettyEndPoint agentLocalEndPoint = new JettyEndPoint(connectionHolder, this);
        endpoints.add(agentLocalEndPoint);
        return agentLocalEndPoint;
    }


    @Override
    protected void accept(int acceptorID) throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("accepting {}", acceptorID);
        }
        // take() blocks this acceptor until connect queues an endpoint. The endpoint is opened and
        // registered before its connection is created, set on it and opened, in that order.
        JettyEndPoint endPoint = endpoints.take();
        endPoint.onOpen();
        onEndPointOpened(endPoint);
        Connection connection = getDefaultConnectionFactory().newConnection(this, endPoint);
        endPoint.setConnection(connection);
        connection.onOpen();
    }

    public void invokeOnEndPointClosed(JettyEndPoint jettyEndPoint) {
        onEndPointClosed(jettyEndPoint);
    }
}
