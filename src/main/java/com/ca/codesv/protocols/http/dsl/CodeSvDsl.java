/*
 * Pairs one request matcher with its response, plus the protocol, method and URL strings. The
 * constructor sets every value and the getters read them back. The type field is always "CODESV"
 * and has no getter.
 */
package com.ca.codesv.protocols.http.dsl;

import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;

public class CodeSvDsl {

    private final String type = "CODESV";
    private HttpRequestMessageMatcher request;
    private HttpResponseMessageImpl response;
    private String method;
    private String url;
    private String protocol;

    /**
     * Arguments are stored as given, with no null checks. The parameter order puts protocol before
     * method and url, unlike the field order.
     */
    public CodeSvDsl(final HttpRequestMessageMatcher request, final HttpResponseMessageImpl response,
            final String protocol, final String method, final String url) {

        this.request = request;
        this.response = response;
        this.protocol = protocol;
        this.method = method;
        this.url = url;
    }

    public HttpRequestMessageMatcher getRequest() { return request; }

    public HttpResponseMessageImpl getResponse() { return response; }

    public String getMethod() { return method; }

    public String getUrl() { return url; }

    public String getProtocol() { return protocol; }

}
