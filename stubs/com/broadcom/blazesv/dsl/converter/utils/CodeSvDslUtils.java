// Stands in for the maker's DSL converter library: here only the logger category that conversion logs under.
package com.broadcom.blazesv.dsl.converter.utils;

/**
 * Logger category of the DSL conversion.
 */
public final class CodeSvDslUtils {

    private CodeSvDslUtils() {
    }
}
