/*
 * Passes a payload's text, unparsed, to a chained JSON matcher, so parsing and any handling of a
 * null text are left to that matcher.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Hands the body text to a JSON matcher such as {@code JsonPathMatchers.hasJsonPath}.
 */
public class JsonLoadingMatcher extends TypeSafeMatcher<HttpPayload> {

    private final Matcher<?> chainedMatcher;

    public JsonLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        return chainedMatcher.matches(payload.getText());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("JSON ").appendDescriptionOf(chainedMatcher);
    }
}
