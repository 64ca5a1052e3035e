/*
 * Passes a payload's text unchanged to the chained matcher and describes itself as "text " plus
 * that matcher's description; a null text reaches the chained matcher as is.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Hands the body text to the chained matcher.
 */
public class PlainTextLoadingMatcher extends TypeSafeMatcher<HttpPayload> {

    private final Matcher<?> chainedMatcher;

    public PlainTextLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        return chainedMatcher.matches(payload.getText());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("text ").appendDescriptionOf(chainedMatcher);
    }
}
