package com.ca.codesv.api.matchers;

import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Hands the values under {@code key} to the chained matcher. With a {@code subkey}, the values
 * are instead those of the {@code key=value} pairs named {@code key} inside the entries under
 * {@code subkey} (e.g. one cookie of the Cookie header).
 */
public class ListMultimapLoadingMatcher extends TypeSafeMatcher<ListMultimap<String, String>> {

    private final String key;
    private final String subkey;
    private final Matcher<?> chainedMatcher;

    public ListMultimapLoadingMatcher(String key, String subkey, Matcher<?> chainedMatcher) {
        this.key = key;
        this.subkey = subkey;
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(ListMultimap<String, String> multimap) {
        // Guava's get returns an empty list for a missing key, never null.
        if (subkey == null) {
            return chainedMatcher.matches(multimap.get(key));
        }
        List<String> values = new ArrayList<>();
        for (String entry : multimap.get(subkey)) {
            // Example: entry "a=1; b=2;c" with key "b" yields "2", and with key "c" yields ""
            // because that pair has no '='.
            for (String pair : entry.split(";")) {
                // A limit of 2 keeps '=' inside a value, so "t=x=y" yields "x=y".
                String[] nameValue = pair.split("=", 2);
                // Names are compared exactly and case sensitively once surrounding blanks are
                // trimmed.
                if (nameValue[0].trim().equals(key)) {
                    values.add(nameValue.length > 1 ? nameValue[1].trim() : "");
                }
            }
        }
        return chainedMatcher.matches(values);
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("entry ").appendValue(subkey == null ? key : subkey + ":" + key)
            .appendText(" ").appendDescriptionOf(chainedMatcher);
    }
}
