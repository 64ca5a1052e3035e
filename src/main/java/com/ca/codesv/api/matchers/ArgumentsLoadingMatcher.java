/*
 * Adapts a Request to a matcher over its arguments, so GenericMatchers can chain a
 * ListMultimapLoadingMatcher after it.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Hands the arguments (query parameters) of a request to the chained matcher.
 */
public class ArgumentsLoadingMatcher extends TypeSafeMatcher<Request> {

    private final Matcher<?> chainedMatcher;

    public ArgumentsLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request request) {
        // A null or non-Request item never reaches this line, because TypeSafeMatcher returns
        // false first.
        return chainedMatcher.matches(request.getArguments());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("arguments ").appendDescriptionOf(chainedMatcher);
    }
}
