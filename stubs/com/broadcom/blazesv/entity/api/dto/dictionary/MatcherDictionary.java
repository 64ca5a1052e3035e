// Stands in for the maker's entity API: the names of the generic DSL matchers and the fields
// of the hamcrest matchers that hold their values.
package com.broadcom.blazesv.entity.api.dto.dictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps matcher class names to generic matcher names, and generic names to the field that holds
 * the expected value.
 */
public final class MatcherDictionary {

    private static final Map<String, String> GENERIC_NAMES = new HashMap<>();
    private static final Map<String, String> EXPECTED_FIELDS = new HashMap<>();

    static {
        GENERIC_NAMES.put("Is", "equals");
        GENERIC_NAMES.put("StringContains", "contains");
        GENERIC_NAMES.put("RegexMatcher", "matches");
        GENERIC_NAMES.put("IsNot", "not_matches");
        GENERIC_NAMES.put("IsEqualIgnoringCase", "equals_insensitive");
        GENERIC_NAMES.put("IsEmptyCollection", "absent");
        GENERIC_NAMES.put("HasXPath", "matches_xml");
        GENERIC_NAMES.put("equals_json", "equals_json");
        GENERIC_NAMES.put("equals_xml", "equals_xml");

        EXPECTED_FIELDS.put("equals", "expectedValue");
        EXPECTED_FIELDS.put("equals_url", "expectedValue");
        EXPECTED_FIELDS.put("contains", "substring");
        EXPECTED_FIELDS.put("matches", "pattern");
        EXPECTED_FIELDS.put("not_matches", "pattern");
        EXPECTED_FIELDS.put("equals_insensitive", "string");
        EXPECTED_FIELDS.put("matches_xml", "xpathString");
        EXPECTED_FIELDS.put("equals_json", "expectedBody");
        EXPECTED_FIELDS.put("equals_xml", "expectedBody");
    }

    private MatcherDictionary() {
    }

    /**
     * @param matcherName simple class name of a matcher, or a matcher name; null gives null
     * @return generic matcher name, null when there is none
     */
    public static String fromCodeSvToGeneric(String matcherName) {
        return GENERIC_NAMES.get(matcherName);
    }

    /**
     * @return name of the field holding the expected value, null for "absent" and unknown names
     */
    public static String getExpectedCodeSvField(String genericName) {
        return EXPECTED_FIELDS.get(genericName);
    }
}
