// Stands in for the maker's entity API: the generic DSL of one transaction.
package com.broadcom.blazesv.entity.api.dto.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Generic DSL of a transaction: what the request must look like and the response to give.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericDsl {

    private RequestDsl requestDsl;
    private ResponseDsl responseDsl;

    public RequestDsl getRequestDsl() {
        return requestDsl;
    }

    public ResponseDsl getResponseDsl() {
        return responseDsl;
    }
}
