/*
 * Tests whether any element of a list satisfies the chained matcher. GenericMatchers places it
 * after a multimap lookup, so one matching value of a repeated header or argument is enough.
 */
package com.ca.codesv.api.matchers;

import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a list in which some element matches the chained matcher.
 */
public class ListLoadingMatcher extends TypeSafeMatcher<List<?>> {

    private final Matcher<?> chainedMatcher;

    public ListLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(List<?> list) {
        for (Object item : list) {
            if (chainedMatcher.matches(item)) {
                return true;
            }
        }
        // An empty list gives false, as for a header or argument that is absent.
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("with a value ").appendDescriptionOf(chainedMatcher);
    }
}
