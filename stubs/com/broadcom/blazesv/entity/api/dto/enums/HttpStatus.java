// Stands in for the maker's entity API: HTTP status codes with their reason phrases (from Jetty).
package com.broadcom.blazesv.entity.api.dto.enums;

/**
 * An HTTP status code and its reason phrase.
 */
public final class HttpStatus {

    private final String reasonPhrase;

    private HttpStatus(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * @param status status code; an unknown one gets the code itself as phrase
     */
    public static HttpStatus valueOf(int status) {
        return new HttpStatus(org.eclipse.jetty.http.HttpStatus.getMessage(status));
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
