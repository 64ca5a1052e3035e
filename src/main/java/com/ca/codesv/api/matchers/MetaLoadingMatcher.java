/*
 * Adapts a Request to a matcher over its meta data, the headers that the header and cookie
 * factories in GenericMatchers then look up by key.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Hands the meta data (headers) of a request to the chained matcher.
 */
public class MetaLoadingMatcher extends TypeSafeMatcher<Request> {

    private final Matcher<?> chainedMatcher;

    public MetaLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request request) {
        // Only Request items reach here, because TypeSafeMatcher returns false on null first.
        return chainedMatcher.matches(request.getMeta());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("meta ").appendDescriptionOf(chainedMatcher);
    }
}
