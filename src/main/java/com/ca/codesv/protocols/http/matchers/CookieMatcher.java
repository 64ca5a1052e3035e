/*
 * Splits a Cookie header at semicolons and each pair at its first "=". It matches when any pair
 * with the wanted name has a value that the chained matcher accepts.
 */
package com.ca.codesv.protocols.http.matchers;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a Cookie header value ("a=1; b=2") holding the named cookie with a value that the
 * chained matcher matches.
 */
public class CookieMatcher extends TypeSafeMatcher<String> {

    private final String cookieName;
    private final Matcher<?> chainedMatcher;

    public CookieMatcher(String cookieName, Matcher<?> chainedMatcher) {
        this.cookieName = cookieName;
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(String cookieHeader) {
        for (String pair : cookieHeader.split(";")) {
            String[] nameValue = pair.split("=", 2);
            // Names are compared exactly after trimming. With duplicate names every occurrence is
            // tried, and a pair without "=" offers "" as its value, so "a; b=2" gives cookie "a"
            // the value "".
            if (nameValue[0].trim().equals(cookieName)
                && chainedMatcher.matches(nameValue.length > 1 ? nameValue[1].trim() : "")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("cookie ").appendValue(cookieName).appendText(" ").appendDescriptionOf(chainedMatcher);
    }
}
