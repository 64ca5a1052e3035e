package com.ca.codesv.protocols.http.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A delegating
 * <code>SocketImpl</code> that allows the core behavior to be wrapped.<br/>
 * This allow for seamless virtualization and transformation of socket
 * connections (making it not necessary to know if the connection is actually
 * virtualized).
 */
public class WrapSocketImpl extends SocketImpl {

    private static final Logger logger = LoggerFactory.getLogger(WrapSocketImpl.class);

    private static Field refAddress;
    private static Field refFileDescriptor;
    private static Field refLocalPort;
    private static Field refPort;

    private static Method refCreate;
    private static Method refConnect1;
    private static Method refConnect2;
    private static Method refConnect3;
    private static Method refBind;
    private static Method refListen;
    private static Method refAccept;

    private static Method refGetInputStream;
    private static Method refGetOutputStream;
    private static Method refAvailable;
    private static Method refClose;
    private static Method refSendUrgentData;

    private static Method refGetInetAddress;
    private static Method refGetPort;
    private static Method refGetLocalPort;

    private static Method refSetOption;
    private static Method refGetOption;

    /**
     * Initialize the reflective references.
     */
    static {
        // A failed lookup is only logged and the class still loads, so that reference and every
        // later one in this block stay null.
        try {
            refAddress = SocketImpl.class.getDeclaredField("address");
            // Reflection is needed because protected SocketImpl members can't be called directly
            // on another SocketImpl instance such as realSocket, only on this class's own type.
            refAddress.setAccessible(true);

            refFileDescriptor = SocketImpl.class.getDeclaredField("fd");
            refFileDescriptor.setAccessible(true);

            refLocalPort = SocketImpl.class.getDeclaredField("localport");
            refLocalPort.setAccessible(true);

            refPort = SocketImpl.class.getDeclaredField("port");
            refPort.setAccessible(true);

            refCreate = SocketImpl.class.getDeclaredMethod("create", boolean.class);
            refCreate.setAccessible(true);

            refConnect1 = SocketImpl.class.getDeclaredMethod("connect", String.class, int.class);
            refConnect1.setAccessible(true);

            refConnect2 = SocketImpl.class.getDeclaredMethod("connect", InetAddress.class, int.class);
            refConnect2.setAccessible(true);

            refConnect3 = SocketImpl.class.getDeclaredMethod("connect", SocketAddress.class, int.class);
            refConnect3.setAccessible(true);

            refBind = SocketImpl.class.getDeclaredMethod("bind", InetAddress.class, int.class);
            refBind.setAccessible(true);

            refListen = SocketImpl.class.getDeclaredMethod("listen", int.class);
            refListen.setAccessible(true);

            refAccept = SocketImpl.class.getDeclaredMethod("accept", SocketImpl.class);
            refAccept.setAccessible(true);

            refGetInputStream = SocketImpl.class.getDeclaredMethod("getInputStream");
            refGetInputStream.setAccessible(true);

            refGetOutputStream = SocketImpl.class.getDeclaredMethod("getOutputStream");
            refGetOutputStream.setAccessible(true);

            refAvailable = SocketImpl.class.getDeclaredMethod("available");
            refAvailable.setAccessible(true);

            refClose = SocketImpl.class.getDeclaredMethod("close");
            refClose.setAccessible(true);

            refSendUrgentData = SocketImpl.class.getDeclaredMethod("sendUrgentData", int.class);
            refSendUrgentData.setAccessible(true);

            refGetInetAddress = SocketImpl.class.getDeclaredMethod("getInetAddress");
            refGetInetAddress.setAccessible(true);

            refGetPort = SocketImpl.class.getDeclaredMethod("getPort");
            refGetPort.setAccessible(true);

            refGetLocalPort = SocketImpl.class.getDeclaredMethod("getLocalPort");
            refGetLocalPort.setAccessible(true);

            // setOption and getOption are public on the SocketOptions interface, so invoke
            // dispatches to realSocket's own implementation.
            refSetOption = SocketOptions.class.getDeclaredMethod("setOption", int.class, Object.class);
            refSetOption.setAccessible(true);

            refGetOption = SocketOptions.class.getDeclaredMethod("getOption", int.class);
            refGetOption.setAccessible(true);
        } catch (NoSuchMethodException ex) {
            // Should never end up here.
            logger.error("Failed to find wrapped method", ex);
        } catch (NoSuchFieldException ex) {
            // Should never end up here.
            logger.error("Failed to find wrapped field", ex);
        }
    }

    // An actual reference to the real socket.
    private final SocketImpl realSocket;

    // Hijack router object.
    private final SocketRouter socketRouter;

    // Flag indicating whether this socket should be virtualized.
    private final AtomicBoolean isVirtualized = new AtomicBoolean(false);

    // Reference to the agent endpoint running at the other end of the virtual
    // socket.
    private volatile AgentEndpoint endpoint;

    /**
     * Basic constructor.
     * 
     * @param socket The real socket.
     * @param socketRouter The router deciding whether connections are virtualized.
     */
    public WrapSocketImpl(final SocketImpl socket, final SocketRouter socketRouter) {
        realSocket = socket;
        this.socketRouter = socketRouter;

        logger.trace("Wrap socket has been initialized.");
    }

    /*
     * Delegate Methods
     * 
     * These methods are invoked when socket hijack is off, they will simply
     * invoke the methods on the real socket.
     */

    @Override
    protected void create(final boolean stream) throws IOException {
        // isVirtualized starts false and only connect sets it, so a create made before connect
        // always reaches the real socket.
        conditionallyInvokeMethodOnSocket(refCreate, stream);
    }

    @Override
    protected void connect(final String host, final int port) throws IOException {

        if (logger.isTraceEnabled()) {
            logger.trace("connect (host:port) {}:{}", host, port);
        }

        // The router is asked before delegating. Once the flag is set, the conditional call below
        // skips the real connect, so the real socket never connects.
        final AgentEndpoint endpoint = socketRouter.connect(host, port);

        if (endpoint != null) {
            isVirtualized.set(true);
            this.endpoint = endpoint;
        }

        conditionallyInvokeMethodOnSocket(refConnect1, host, port);
    }

    @Override
    protected void connect(final InetAddress address, final int port) throws IOException {

        if (logger.isTraceEnabled()) {
            logger.trace("connect (address:port) {}:{}", address, port);
        }

        // This overload never asks the router. It only skips the real connect if an earlier
        // connect already virtualized this socket.
        conditionallyInvokeMethodOnSocket(refConnect2, address, port);
    }

    @Override
    protected void connect(final SocketAddress address, final int timeout) throws IOException {

        if (logger.isTraceEnabled()) {
            logger.trace("connect {}, timeout {}", address, timeout);
        }

        // Other SocketAddress types are never routed. getHostName on an address built from a
        // literal IP may do a reverse lookup before routing.
        if (address instanceof InetSocketAddress) {
            final InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
            final AgentEndpoint endpoint = socketRouter.connect(inetSocketAddress.getHostName(),
                    inetSocketAddress.getPort());

            if (endpoint != null) {
                // Nothing in this class clears the flag, so a virtualized socket stays virtual for
                // its whole life.
                isVirtualized.set(true);
                this.endpoint = endpoint;
            }
        }

        conditionallyInvokeMethodOnSocket(refConnect3, address, timeout);
    }

    @Override
    protected void bind(final InetAddress host, final int port) throws IOException {
        conditionallyInvokeMethodOnSocket(refBind, host, port);
    }

    @Override
    protected void listen(final int backlog) throws IOException {
        conditionallyInvokeMethodOnSocket(refListen, backlog);
    }

    @Override
    protected void accept(final SocketImpl socket) throws IOException {
        conditionallyInvokeMethodOnSocket(refAccept, socket);
    }

    @Override
    protected void close() throws IOException {
        // A virtualized socket ends the endpoint's input; the real socket made by create is closed
        // either way.
        if (isVirtualized.get()) {
            endpoint.getOutputStream().close();
        }
        invokeMethodOnSocket(refClose);
    }

    @Override
    protected void sendUrgentData(int data) throws IOException {
        conditionallyInvokeMethodOnSocket(refSendUrgentData, data);
    }

    @Override
    public void setOption(int optId, Object value) throws SocketException {
        // A virtual socket keeps its read timeout, which HTTP clients rely on.
        if (optId == SO_TIMEOUT && isVirtualized.get()) {
            endpoint.setSoTimeout((Integer) value);
        }
        try {
            // The real socket, created but never connected when virtualized, keeps the options.
            invokeMethodOnSocket(refSetOption, optId, value);
        } catch (IOException ex) {
            // The real setOption throws only SocketException.
            throw (SocketException) ex;
        }
    }

    @Override
    public Object getOption(int optId) throws SocketException {
        // Every option but the read timeout comes from the real socket, virtualized or not. The
        // real getOption throws only SocketException.
        if (optId == SO_TIMEOUT && isVirtualized.get()) {
            return endpoint.getSoTimeout();
        }
        try {
            return invokeMethodOnSocket(refGetOption, optId);
        } catch (IOException ex) {
            throw (SocketException) ex;
        }
    }

    @Override
    protected int available() throws IOException {
        // The real socket's IOException reaches the caller.
        final Object result = conditionallyInvokeMethodOnSocket(refAvailable);

        // If available() is invoke when isVirtualized is true will
        // simply return 0.
        if (result != null) {
            return (Integer) result;
        } else {
            return 0;
        }
    }

    /*
     * The peer address and ports come from the real socket; this wrapper's own fields are never
     * set. A virtualized socket's real socket is not connected, so they read null and 0.
     */

    @Override
    protected InetAddress getInetAddress() {
        return (InetAddress) getFromSocket(refGetInetAddress);
    }

    @Override
    protected int getPort() {
        return (Integer) getFromSocket(refGetPort);
    }

    @Override
    protected int getLocalPort() {
        return (Integer) getFromSocket(refGetLocalPort);
    }

    /*
     * Virtualize Methods
     * 
     * These methods will return the IO streams for the actual Agent endpoint,
     * if socket hijack is on they will return an InputStream/OutputStream that
     * will be used to control the actual socket i/o.
     */

    @Override
    protected InputStream getInputStream() throws IOException {

        if (!isVirtualized.get()) {
            // The stream getters bypass the conditional helper because the virtual case must
            // return endpoint streams, not null.
            return (InputStream) invokeMethodOnSocket(refGetInputStream);
        } else {
            // Relies on endpoint having been assigned by the connect that set the flag.
            return endpoint.getInputStream();
        }
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {

        if (!isVirtualized.get()) {
            return (OutputStream) invokeMethodOnSocket(refGetOutputStream);
        } else {
            return endpoint.getOutputStream();
        }
    }

    /**
     * Invokes the referenced method on the real socket unless this socket is
     * virtualized, in which case nothing is invoked and null is returned.
     */
    private Object conditionallyInvokeMethodOnSocket(final Method refMethod, final Object... objects) throws IOException {

        // Every void delegate ignores the return value. Value-returning callers must handle null,
        // both for the virtual case and for a failed call.
        if (!isVirtualized.get()) {
            return invokeMethodOnSocket(refMethod, objects);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Calling {} method on virtual with parameters: {}.", refMethod.getName(), objects);
        }

        return null;
    }

    /**
     * Invokes a getter on the real socket; the getters throw no IOException.
     */
    private Object getFromSocket(final Method refMethod) {
        try {
            return invokeMethodOnSocket(refMethod);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Invokes the referenced method on the real socket, throwing its IOException.
     */
    private Object invokeMethodOnSocket(final Method refMethod, final Object... objects) throws IOException {

        if (logger.isTraceEnabled()) {
            logger.trace("Calling {} method on real socket with parameters: {}.", refMethod.getName(), objects);
        }

        try {
            // IOExceptions thrown by the real socket arrive wrapped in InvocationTargetException.
            // They reach the caller unwrapped, as a refused connect must; others are logged and
            // callers get null.
            return refMethod.invoke(realSocket, objects);
        } catch (IllegalAccessException ex) {
            // Should never end up here.
            logger.warn("Failed to access {} method", refMethod.getName(), ex);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            logger.warn("Failed to invoke {} method", refMethod.getName(), ex);
        }

        return null;
    }
}
