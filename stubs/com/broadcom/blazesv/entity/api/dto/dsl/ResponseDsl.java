// Stands in for the maker's entity API: the response part of the generic DSL.
package com.broadcom.blazesv.entity.api.dto.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Response part of the generic DSL: status, headers (one value per name) and body text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseDsl {

    private int status;
    private Map<String, String> headers;
    private String body;

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
