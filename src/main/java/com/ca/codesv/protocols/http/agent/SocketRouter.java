package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.agent.Agent;
import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.protocols.http.agent.hijack.InetAddressHijackBehavior;
import com.ca.codesv.protocols.http.agent.hijack.SocketHijackBehavior;
import com.ca.codesv.sdk.ClientRequestHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketImpl;
import java.net.UnknownHostException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which sockets are virtual: holds the bound endpoints and, from the first binding on, the
 * in-process Jetty server that answers them and the hijacks of Socket and InetAddress.
 */
public class SocketRouter {

    private static final Logger logger = LoggerFactory.getLogger(SocketRouter.class);

    /**
     * A single shared router; every binding goes into this one instance.
     */
    public static final SocketRouter INSTANCE = new SocketRouter();

    private static final byte[] LOOPBACK = {127, 0, 0, 1};

    private final BoundSocketConnections connections = new BoundSocketConnections();
    /**
     * Volatile because start sets it under the lock, while connect reads it without the lock.
     */
    private volatile AgentLocalConnector connector;

    /**
     * Binds host and port of the connection to the handler, replacing an earlier binding.
     */
    public synchronized void bind(HttpConnectionWrapper connection, ClientRequestHandler requestHandler) {
        // The first binding starts Jetty and installs the hijacks. Synchronized, so this happens
        // at most once at a time.
        if (connector == null) {
            start();
        }
        connections.addConnection(connection, requestHandler);
        logger.debug("Bound {}:{}", connection.getHost(), connection.getPort());
    }

    public ConnectionHolder getConnectionHolder(String host, int port) {
        return connections.getConnectionHolder(host, port);
    }

    /**
     * Runs inside the hijacked resolver, so it never looks a name up.
     */
    public InetAddress lookupHost(String host) {
        // Hosts with no binding on any port return null.
        if (connections.getSocketEndpoint(host) == null) {
            return null;
        }
        try {
            // getByAddress performs no lookup. It fails only for an address of the wrong length,
            // and the four-byte LOOPBACK never is.
            return InetAddress.getByAddress(host, LOOPBACK);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public SocketImpl wrapSocket(SocketImpl impl) {
        return new WrapSocketImpl(impl, this);
    }

    public AgentEndpoint connect(String host, int port) throws IOException {
        ConnectionHolder holder = connections.getConnectionHolder(host, port);
        // Null when nothing is bound to this host and port.
        if (holder == null) {
            return null;
        }
        // A holder exists only after bind, and bind returns only after start has set connector, so
        // connector is not null here.
        return new AgentEndpoint(connector.connect(holder));
    }

    private void start() {
        // Daemon threads, so a program that used the library still ends.
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setDaemon(true);
        Server server = new Server(threadPool);
        server.addBean(new ScheduledExecutorScheduler("virtualization-scheduler", true));
        AgentLocalConnector localConnector = new AgentLocalConnector(server);
        server.addConnector(localConnector);
        server.setHandler(new AgentJettyHandler());
        try {
            // The server is running before the hijacks go in, so the first hijacked socket finds
            // it ready.
            server.start();
            Agent.getInstance().handleHijack("java.net.Socket", "createImpl", new SocketHijackBehavior());
            Agent.getInstance().handleHijack("java.net.InetAddress", "getAllByName", new InetAddressHijackBehavior());
        } catch (Exception e) {
            throw new IllegalStateException("Socket virtualization cannot be started.", e);
        }
        // Assigned last, so if starting fails connector stays null and the next bind tries again.
        connector = localConnector;
    }
}
