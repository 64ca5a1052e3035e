// Stands in for the maker's entity API: one matcher of the generic DSL.
package com.broadcom.blazesv.entity.api.dto.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * One matcher of the generic DSL: what it looks at (key), how (matcherName) and the value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MatcherDsl {

    private String key;
    private String matcherName;
    private String matchingValue;

    public MatcherDsl() {
    }

    public MatcherDsl(String key, String matcherName, String matchingValue) {
        this.key = key;
        this.matcherName = matcherName;
        this.matchingValue = matchingValue;
    }

    public String getKey() {
        return key;
    }

    public String getMatcherName() {
        return matcherName;
    }

    public String getMatchingValue() {
        return matchingValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MatcherDsl)) {
            return false;
        }
        MatcherDsl other = (MatcherDsl) o;
        return Objects.equals(key, other.key) && Objects.equals(matcherName, other.matcherName)
            && Objects.equals(matchingValue, other.matchingValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, matcherName, matchingValue);
    }
}
