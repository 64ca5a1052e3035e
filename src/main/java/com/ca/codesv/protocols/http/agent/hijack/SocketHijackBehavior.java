package com.ca.codesv.protocols.http.agent.hijack;

import com.ca.codesv.agent.hijack.HijackBehavior;
import com.ca.codesv.agent.hijack.HijackContext;
import com.ca.codesv.agent.hijack.HijackMode;
import com.ca.codesv.protocols.http.agent.SocketRouter;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;

/**
 * Hijack call to socket constructors to ensure we have a wrapped socket impl.
 */
public class SocketHijackBehavior implements HijackBehavior {

    @Override
    public HijackMode getHijackMode() {
        return HijackMode.AFTER_METHOD;
    }

    @Override
    public Object execute(final HijackContext context) throws Exception {

        // Basic behavior is to initialize a new wrapped socket impl and replace
        // the real impl.
        final Socket socket = (Socket) context.getContext();

        // Use reflection to get the impl and wrap it.
        // Seek up class hierarchy until we have a handle to Socket.class.
        Class<?> clazz = socket.getClass();
        // getDeclaredField sees only a class's own fields, and subclasses don't declare impl, so
        // walk up to Socket. The cast above guarantees Socket is reached.
        while (clazz != null && !clazz.equals(Socket.class)) {
            clazz = clazz.getSuperclass();
        }

        final Field implField = clazz.getDeclaredField("impl");
        implField.setAccessible(true);

        final SocketImpl impl = (SocketImpl) implField.get(socket);
        // Replacing the field routes every later call on this socket through the wrapper,
        // including connect and stream access.
        final SocketImpl wrappedSocket = SocketRouter.INSTANCE.wrapSocket(impl);

        implField.set(socket, wrappedSocket);
        return null;
    }
}
