package com.ca.codesv.agent.hijack;

/**
 * Code run inside a hijacked method. The injected code creates the behaviour through its public
 * no-arg constructor and calls execute reflectively.
 */
public interface HijackBehavior {

    /**
     * Decides where the call into execute is placed in the hijacked method.
     */
    HijackMode getHijackMode();

    Object execute(HijackContext context) throws Exception;
}
