/*
 * Turns a normalized Response back into a RawResponse for writing out.
 */
package com.ca.codesv.sdk;

public interface ResponseTransformer {

    RawResponse transformResponse(Response response);
}
