/*
 * Turns a raw request into the normalized Request that matchers read.
 */
package com.ca.codesv.sdk;

public interface RequestTransformer {

    Request transform(RawRequest rawRequest);
}
