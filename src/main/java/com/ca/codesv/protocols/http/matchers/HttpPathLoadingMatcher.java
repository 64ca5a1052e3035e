/*
 * Takes the path from a request's operation string, everything after its first space, and lets the
 * chained matcher judge it.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Hands the path part of the request operation ("/path" of "GET /path") to the chained matcher.
 */
public class HttpPathLoadingMatcher extends TypeSafeMatcher<Request> {

    private final Matcher<?> chainedMatcher;

    public HttpPathLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request request) {
        String operation = request.getOperation();
        // Later spaces stay in the path, so "GET /a b" yields "/a b". With no space, indexOf gives
        // -1 and the whole operation is passed on.
        return chainedMatcher.matches(operation.substring(operation.indexOf(' ') + 1));
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("path ").appendDescriptionOf(chainedMatcher);
    }
}
