// Stands in for the maker's entity API: the request part of the generic DSL.
package com.broadcom.blazesv.entity.api.dto.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Request part of the generic DSL: method, path, url matcher, credentials and the header,
 * cookie, query parameter and body matchers (empty lists unless set).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestDsl {

    private String method;
    private String path;
    private MatcherDsl url;
    private Credentials credentials;
    private List<MatcherDsl> headers = new ArrayList<>();
    private List<MatcherDsl> cookies = new ArrayList<>();
    private List<MatcherDsl> queryParams = new ArrayList<>();
    private List<MatcherDsl> bodyMatchers = new ArrayList<>();

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public MatcherDsl getUrl() {
        return url;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public List<MatcherDsl> getHeaders() {
        return headers;
    }

    public List<MatcherDsl> getCookies() {
        return cookies;
    }

    public List<MatcherDsl> getQueryParams() {
        return queryParams;
    }

    public List<MatcherDsl> getBodyMatchers() {
        return bodyMatchers;
    }
}
