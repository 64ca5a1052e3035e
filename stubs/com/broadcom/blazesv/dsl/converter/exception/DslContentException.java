// Stands in for the maker's DSL converter library: the error of a generic DSL that cannot be converted.
package com.broadcom.blazesv.dsl.converter.exception;

/**
 * Thrown when a generic DSL lacks content that the conversion needs.
 */
public class DslContentException extends RuntimeException {

    public DslContentException(String message) {
        super(message);
    }
}
