/*
 * Compares a payload's text with the expected JSON by parsing both into Jackson trees and using
 * tree equality. Formatting may differ freely, while values and structure must agree.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a body holding the same JSON as expected: same structure and values, whatever the
 * whitespace and the order of object members.
 */
public class JsonEqualsMatcher extends TypeSafeMatcher<HttpPayload> {

    /**
     * One mapper is shared by all instances; a configured ObjectMapper may be used for reading
     * from several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String matcherName = "equals_json";
    private final String expectedBody;

    public JsonEqualsMatcher(String expectedBody) {
        this.expectedBody = expectedBody;
    }

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        if (payload.getText() == null) {
            return false;
        }
        try {
            // The expected text is parsed anew on each match. Unparsable JSON on either side
            // throws a JsonProcessingException, an IOException, and so counts as no match; array
            // elements must be in the same order.
            return MAPPER.readTree(expectedBody).equals(MAPPER.readTree(payload.getText()));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void describeTo(Description description) {
        description.appendText(matcherName).appendText(" ").appendValue(expectedBody);
    }
}
