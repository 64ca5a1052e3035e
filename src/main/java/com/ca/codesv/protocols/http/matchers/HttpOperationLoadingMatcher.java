/*
 * Takes the HTTP method from a request's operation string, the text before its first space, and
 * lets the chained matcher judge it.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Hands the method part of the request operation ("GET" of "GET /path") to the chained matcher.
 */
public class HttpOperationLoadingMatcher extends TypeSafeMatcher<Request> {

    private final Matcher<?> chainedMatcher;

    public HttpOperationLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request request) {
        String operation = request.getOperation();
        // Only the first space counts, so "GET /a b" yields "GET".
        return chainedMatcher.matches(operation.substring(0, operation.indexOf(' ')));
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("method ").appendDescriptionOf(chainedMatcher);
    }
}
