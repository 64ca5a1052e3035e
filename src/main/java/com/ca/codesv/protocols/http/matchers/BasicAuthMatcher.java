/*
 * Decides whether an Authorization header value carries Basic credentials that two other matchers
 * accept. The scheme prefix is checked, the rest is Base64-decoded as UTF-8 and split at the first
 * colon, and each half goes to its own matcher.
 */
package com.ca.codesv.protocols.http.matchers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches an Authorization header value "Basic base64(user:password)" whose user and password
 * the two matchers match.
 */
public class BasicAuthMatcher extends TypeSafeMatcher<String> {

    private static final String BASIC = "Basic ";

    private final Matcher<?> usernameMatcher;
    private final Matcher<?> passwordMatcher;

    public BasicAuthMatcher(Matcher<?> usernameMatcher, Matcher<?> passwordMatcher) {
        this.usernameMatcher = usernameMatcher;
        this.passwordMatcher = passwordMatcher;
    }

    @Override
    protected boolean matchesSafely(String authorization) {
        // The scheme is compared case-insensitively, so "basic " also passes; TypeSafeMatcher has
        // already rejected null before this method runs.
        if (!authorization.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()),
                StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Limit 2 keeps later colons in the password: "user:pa:ss" gives "user" and "pa:ss".
        // Decoded text without a colon yields one element and fails.
        String[] userPassword = decoded.split(":", 2);
        return userPassword.length == 2 && usernameMatcher.matches(userPassword[0])
            && passwordMatcher.matches(userPassword[1]);
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("basic auth user ").appendDescriptionOf(usernameMatcher)
            .appendText(" password ").appendDescriptionOf(passwordMatcher);
    }
}
