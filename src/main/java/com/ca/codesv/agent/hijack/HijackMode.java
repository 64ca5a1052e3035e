package com.ca.codesv.agent.hijack;

/**
 * Where the injected call to a HijackBehavior is placed in the hijacked method.
 */
public enum HijackMode {
    /**
     * Each behaviour chooses one of these through getHijackMode.
     */
    AFTER_METHOD, AFTER_RETURN_METHOD, REPLACE_BODY, BEFORE_METHOD
}
