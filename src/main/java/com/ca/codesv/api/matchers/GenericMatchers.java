package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

/**
 * Factory of the request matchers built from the generic DSL.
 */
public final class GenericMatchers {

    private static final String COOKIE = "Cookie";
    /**
     * One shared accessor, so the code that sets a thread's request and the code that reads it use
     * the same ThreadLocal.
     */
    private static final RequestAccessor REQUEST_ACCESSOR = new RequestAccessor();

    private GenericMatchers() {
    }

    public static RegexMatcher matchesPattern(String regex) {
        // The pattern is compiled here, so a bad regex throws PatternSyntaxException when the
        // matcher is built, not during matching.
        return new RegexMatcher(regex);
    }

    /**
     * Some value of header {@code key} matches.
     */
    public static Matcher<Request> hasMetaEntry(String key, Matcher<?> matcher) {
        // A null subkey means header values are matched directly, and the request matches when any
        // one value matches.
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(key, null, new ListLoadingMatcher(matcher)));
    }

    public static Matcher<Request> absentHeader(String key) {
        // A missing header gives Guava's empty list, never null, so it matches here.
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(key, null, Matchers.empty()));
    }

    public static Matcher<Request> absentCookie(String name) {
        // The cookie name is looked up inside the Cookie header values. It is absent when no pair
        // has that name.
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(name, COOKIE, Matchers.empty()));
    }

    /**
     * Some value of query argument {@code key} matches.
     */
    public static Matcher<Request> hasArgumentEntry(String key, Matcher<?> matcher) {
        return new ArgumentsLoadingMatcher(new ListMultimapLoadingMatcher(key, null, new ListLoadingMatcher(matcher)));
    }

    public static Matcher<Request> absentArgumentEntry(String key) {
        return new ArgumentsLoadingMatcher(new ListMultimapLoadingMatcher(key, null, Matchers.empty()));
    }

    /**
     * @return holder of the request being answered on the current thread
     */
    public static RequestAccessor getRequestAccessor() {
        return REQUEST_ACCESSOR;
    }
}
