/*
 * Replaces the body of the intercepted host lookup: the first argument, as a string, goes to the
 * shared SocketRouter, and a found address comes back as a one-element array; otherwise the
 * original lookup runs.
 */
package com.ca.codesv.protocols.http.agent.hijack;

import com.ca.codesv.agent.hijack.HijackBehavior;
import com.ca.codesv.agent.hijack.HijackContext;
import com.ca.codesv.agent.hijack.HijackMode;
import com.ca.codesv.protocols.http.agent.SocketRouter;

import java.net.InetAddress;

/**
 * Hijack execution of <code>InetAddress</code> get by name.
 */
public class InetAddressHijackBehavior implements HijackBehavior {

    @Override
    public HijackMode getHijackMode() {
        return HijackMode.REPLACE_BODY;
    }

    @Override
    public Object execute(final HijackContext context) throws Exception {

        final Object[] args = context.getMethodArgs();
        // String.valueOf turns a null first argument into the text "null" rather than throwing.
        InetAddress remoteHost = SocketRouter.INSTANCE.lookupHost(String.valueOf(args[0]));

        // If remote host NULL, just continue w/ normal execution
        if (remoteHost != null) {
            return new InetAddress[] { remoteHost };
        } else {
            context.setContinueExecution(true);
            return null;
        }
    }
}
