/*
 * Unchecked exception with a message and an optional cause, so callers need not declare it.
 */
package com.ca.codesv.protocols.http.exception;

public class CompressingException extends RuntimeException {

    public CompressingException(String message) {
        super(message);
    }

    public CompressingException(String message, Throwable cause) {
        super(message, cause);
    }
}
