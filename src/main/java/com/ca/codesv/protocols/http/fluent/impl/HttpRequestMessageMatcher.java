/*
 * Joins request matchers and body matchers with AND, stopping at the first one that fails, so
 * later matchers never run.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.sdk.Request;

import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a request when all request matchers match it and all payload matchers match its body.
 */
public class HttpRequestMessageMatcher extends TypeSafeMatcher<Request> {

    /**
     * Raw Matcher type, so each one is applied to the Request whatever its declared type.
     */
    private final List<Matcher> matchers;
    private final List<Matcher<HttpPayload>> payloadMatchers;

    public HttpRequestMessageMatcher(List<Matcher> matchers, List<Matcher<HttpPayload>> payloadMatchers) {
        this.matchers = matchers;
        this.payloadMatchers = payloadMatchers;
    }

    @Override
    protected boolean matchesSafely(Request request) {
        for (Matcher matcher : matchers) {
            if (!matcher.matches(request)) {
                return false;
            }
        }
        // The body is wrapped once and shared by all payload matchers. A null body gives an
        // HttpPayload whose getBody and getText return null.
        HttpPayload payload = new HttpPayload(request.getBody());
        for (Matcher<HttpPayload> matcher : payloadMatchers) {
            if (!matcher.matches(payload)) {
                return false;
            }
        }
        // Reached only when both lists are exhausted, so empty lists match any request.
        return true;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("request with ").appendList("", ", ", "", matchers)
            .appendText(" and body ").appendList("", ", ", "", payloadMatchers);
    }
}
