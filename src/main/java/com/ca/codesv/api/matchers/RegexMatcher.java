/*
 * Compiles the expression once and reuses it for each string.
 */
package com.ca.codesv.api.matchers;

import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a string that the regular expression matches as a whole.
 */
public class RegexMatcher extends TypeSafeMatcher<String> {

    private final Pattern pattern;

    public RegexMatcher(String regex) {
        // An invalid expression throws PatternSyntaxException here, at construction, not at match
        // time.
        this.pattern = Pattern.compile(regex);
    }

    @Override
    protected boolean matchesSafely(String item) {
        // matches() needs the whole string: "a.c" matches "abc" but not "xabc".
        return pattern.matcher(item).matches();
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("a string matching ").appendValue(pattern.pattern());
    }
}
