package com.ca.codesv.agent;

/**
 * Raised when a hijack cannot be registered, attached or retransformed.
 */
public class AgentException extends Exception {

    /**
     * Checked, so every caller that registers a hijack has to handle the failure.
     */
    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
