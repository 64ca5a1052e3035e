/*
 * Unchecked exception with a message and no cause.
 */
package com.ca.codesv.protocols.http.exception;

public class ResponseValidationException extends RuntimeException {

    public ResponseValidationException(String message) {
        super(message);
    }
}
