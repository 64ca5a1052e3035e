package com.ca.codesv.protocols.transaction.bundler;

import com.broadcom.blazect.logging.SimpleBlazeLogger;
import com.broadcom.blazect.logging.SimpleBlazeLoggerFactory;
import com.broadcom.blazesv.dsl.converter.exception.DslContentException;
import com.broadcom.blazesv.dsl.converter.utils.CodeSvDslUtils;
import com.broadcom.blazesv.entity.api.dto.dictionary.MatcherDictionary;
import com.broadcom.blazesv.entity.api.dto.dsl.Credentials;
import com.broadcom.blazesv.entity.api.dto.dsl.GenericDsl;
import com.broadcom.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.broadcom.blazesv.entity.api.dto.dsl.RequestDsl;
import com.broadcom.blazesv.entity.api.dto.enums.HttpStatus;
import com.ca.codesv.api.matchers.ArgumentsLoadingMatcher;
import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.api.matchers.ListLoadingMatcher;
import com.ca.codesv.api.matchers.ListMultimapLoadingMatcher;
import com.ca.codesv.api.matchers.MetaLoadingMatcher;
import com.ca.codesv.api.matchers.RegexMatcher;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.matchers.BasicAuthMatcher;
import com.ca.codesv.protocols.http.matchers.BodyAbsenceMatcher;
import com.ca.codesv.protocols.http.matchers.CookieMatcher;
import com.ca.codesv.protocols.http.matchers.HttpOperationLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.HttpPathLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.JsonEqualsMatcher;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.PlainTextLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.XmlEqualsMatcher;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.core.IsNot;
import org.hamcrest.xml.HasXPath;

public class ConvertorUtils {

    private static SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(CodeSvDslUtils.class);
    private static final String COOKIE = "Cookie";
    /**
     * Reflection field name used to step from a wrapping matcher to the matcher it wraps; every
     * chain walk in this class depends on matcher classes using exactly this name.
     */
    private static final String CHAINED_MATCHER_FIELD_NAME = "chainedMatcher";
    /**
     * Field read to tell cookie-related meta matchers apart from header matchers: a subkey of
     * "Cookie" puts a matcher in the cookie list and keeps it out of the header list.
     */
    private static final String SUBKEY_FIELD_NAME = "subkey";

    /**
     * Builds the request matchers in a fixed order: method, path, credentials, headers, cookies,
     * query parameters. Body matchers are not part of this list; createCodeSvBodyMatchers builds
     * them. The response is only checked for null here. The header, cookie and query-parameter
     * lists are iterated, so they must not be null.
     */
    public static List<Matcher> createCodesvMatchers(GenericDsl dsl){
        if (dsl == null) {
            throw new DslContentException("Generic dsl is empty or null");
        }
        if (dsl.getRequestDsl() == null) {
            throw new DslContentException("Generic request is empty or null");
        }
        if (dsl.getResponseDsl() == null) {
            throw new DslContentException("Generic response is empty or null");
        }
        List<Matcher> matchers = new LinkedList<>();
        // A method of "ANY" adds no operation matcher, so requests with any method pass. A null
        // method is not equal to "ANY" and produces equalTo(null).
        if (!"ANY".equals(dsl.getRequestDsl().getMethod())) {
            matchers.add(new HttpOperationLoadingMatcher(Matchers.equalTo(dsl.getRequestDsl().getMethod())));
        }
        // Null when the path is null, or when the url matcher is matches_url with an empty path;
        // in that case no path matcher is added.
        Matcher matcher = createCodeSvUrlMatcher(dsl.getRequestDsl());
        if (matcher != null) {
            matchers.add(matcher);
        }
        matchers.addAll(createCodeSvCredentialsMatchers(dsl.getRequestDsl().getCredentials()));
        matchers.addAll(createCodeSvHeaderMatchers(dsl.getRequestDsl().getHeaders()));
        matchers.addAll(createCodeSvCookieMatchers(dsl.getRequestDsl().getCookies()));
        matchers.addAll(createCodeSvQueryParamMatchers(dsl.getRequestDsl().getQueryParams()));
        return matchers;
    }

    /**
     * The matcher name must not be null, because switching on a null String throws
     * NullPointerException. Unknown names yield null, and the header, cookie, query and plain-text
     * callers pass that null into their wrappers unchanged. Both "equals" and "equals_binary"
     * produce Matchers.is on the raw matching value.
     */
    public static Matcher createCodeSvMatcher(MatcherDsl matcherDsl) {
        // When matcher not supported just return null
        switch (matcherDsl.getMatcherName()) {
            case "contains":
                return Matchers.containsString(matcherDsl.getMatchingValue());
            case "matches":
                return GenericMatchers.matchesPattern(matcherDsl.getMatchingValue());
            case "not_matches":
                return IsNot.not(GenericMatchers.matchesPattern(matcherDsl.getMatchingValue()));
            case "equals":
                return Matchers.is(matcherDsl.getMatchingValue());
            case "equals_binary":
                return Matchers.is(matcherDsl.getMatchingValue());
            case "equals_insensitive":
                return Matchers.equalToIgnoringCase(matcherDsl.getMatchingValue());
            default:
                return null;
        }
    }

    /**
     * Each converted matcher is cast unchecked to Matcher<HttpPayload>; the cast is erased at
     * runtime, so no type check happens here.
     */
    public static List<Matcher<HttpPayload>> createCodeSvBodyMatchers(GenericDsl dsl){
        List<Matcher<HttpPayload>> bodyMatchers = new LinkedList<>();
        for (Matcher matcher : findCodeSvBodyMatchers(dsl.getRequestDsl().getBodyMatchers())) {
            bodyMatchers.add( (Matcher<HttpPayload>) matcher);
        }
        return bodyMatchers;
    }

    /**
     * For example, key "session" with matcher "equals" and value "abc" becomes
     * hasMetaEntry("Cookie", CookieMatcher("session", is("abc"))). An "absent" entry becomes
     * absentCookie("session") and ignores the value.
     */
    public static List<Matcher> createCodeSvCookieMatchers(List<MatcherDsl> matcherDsls){
        List<Matcher> result = new LinkedList<>();
        for (MatcherDsl matcherDsl : matcherDsls) {
            if ("absent".equals(matcherDsl.getMatcherName())) {
                result.add(GenericMatchers.absentCookie(matcherDsl.getKey()));
            } else  {
                result.add(GenericMatchers.hasMetaEntry(COOKIE, new CookieMatcher(matcherDsl.getKey(), createCodeSvMatcher(matcherDsl))));
            }
        }
        return result;
    }

    /**
     * requestDsl.getUrl() must not be null whenever the path is non-null, since its matcher name
     * is switched on. An equals_url with an empty path compares against "/". A matches_url path is
     * used as a regex, and an empty one gives no matcher. Any other name compares the path
     * exactly.
     */
    public static Matcher createCodeSvUrlMatcher(RequestDsl requestDsl) {
        if (requestDsl.getPath() == null) {
            return null;
        }
        MatcherDsl urlDsl = requestDsl.getUrl();
        switch (urlDsl.getMatcherName()) {
            case "equals_url":
                final String path = !Strings.isNullOrEmpty(requestDsl.getPath()) ? requestDsl.getPath() : "/";
                return new HttpPathLoadingMatcher(Matchers.equalTo(path));
            case "matches_url":
                if (!StringUtils.isEmpty(requestDsl.getPath())) {
                    return new HttpPathLoadingMatcher(GenericMatchers.matchesPattern(requestDsl.getPath()));
                }
                return null;
            default:
                return new HttpPathLoadingMatcher(Matchers.equalTo(requestDsl.getPath()));
        }
    }

    /**
     * An "absent" entry becomes absentHeader(key). Any other entry becomes a meta entry keyed by
     * the header name, holding the matcher from createCodeSvMatcher, which may be null.
     */
    public static List<Matcher> createCodeSvHeaderMatchers(List<MatcherDsl> matcherDsls){
        List<Matcher> result = new LinkedList<>();
        for (MatcherDsl matcherDsl : matcherDsls) {
            if ("absent".equals(matcherDsl.getMatcherName())) {
                result.add(GenericMatchers.absentHeader(matcherDsl.getKey()));
            } else {
                result.add(GenericMatchers.hasMetaEntry(matcherDsl.getKey(), createCodeSvMatcher(matcherDsl)));
            }
        }
        return result;
    }

    /**
     * Nothing is added unless both username and password are non-null. Otherwise a single
     * Authorization meta entry is added, holding a BasicAuthMatcher that requires both values.
     */
    public static List<Matcher> createCodeSvCredentialsMatchers(Credentials credentials) {
        List<Matcher> result = new LinkedList<>();
        if (credentials == null || credentials.getPassword() == null || credentials.getUsername() == null){
            return result;
        }

        result.add(GenericMatchers.hasMetaEntry("Authorization",
            new BasicAuthMatcher(Matchers.is(credentials.getUsername()), Matchers.is(credentials.getPassword()))));
        return result;
    }



    /**
     * Returns null when the request has no HttpOperationLoadingMatcher. The field to read is the
     * one MatcherDictionary gives for "equals_url".
     */
    public static String createCodeSvMethod(HttpRequestMessageMatcher requestMatcher) {
        return extractExpectedValue(
            findMethodMatcher(requestMatcher),
            MatcherDictionary.getExpectedCodeSvField("equals_url"));
    }
    public static MatcherDsl createCodeSvPath(HttpRequestMessageMatcher matcher, String url) {

        List<Matcher> urlMatcher =  findMatchersInMatcherListByClass(unwrapCodeSvRequestMatchers(matcher), HttpPathLoadingMatcher.class);
        if (urlMatcher != null && !urlMatcher.isEmpty()) {
            try {
                Matcher chainedMatcher = (Matcher) FieldUtils.readField(urlMatcher.get(0), CHAINED_MATCHER_FIELD_NAME, true);
                if (chainedMatcher instanceof RegexMatcher) {
                    return new MatcherDsl(
                        "url",
                        "matches_url",
                        url + extractExpectedValue(chainedMatcher, "pattern"));
                }
                else {
                    return new MatcherDsl(
                        "url",
                        "equals_url",
                        url + extractExpectedValue(urlMatcher.get(0), "expectedValue"));
                }

            } catch (IllegalAccessException e) {
                logger.debug("Cannot extract chained matcher");
            }
        }
        return new MatcherDsl("url", "equals_url", url);
    }

    /**
     * An "absent" entry becomes absentArgumentEntry(key). Any other entry becomes hasArgumentEntry
     * with the matcher for its value.
     */
    public static List<Matcher> createCodeSvQueryParamMatchers(List<MatcherDsl> matcherDsls) {
        List<Matcher> result = new LinkedList<>();
        for (MatcherDsl matcherDsl : matcherDsls) {
            if ("absent".equals(matcherDsl.getMatcherName())) {
                result.add(GenericMatchers.absentArgumentEntry(matcherDsl.getKey()));
            } else {
                result.add(GenericMatchers.hasArgumentEntry(matcherDsl.getKey(), createCodeSvMatcher(matcherDsl)));
            }
        }
        return result;
    }


    /**
     * For example, status 404 gives "HTTP/1.1 404 " followed by the reason phrase HttpStatus
     * reports for 404.
     */
    public static String createGenericStatusMessage(HttpResponseMessageImpl responseMessage) {
        return new StringBuffer("HTTP/1.1")
            .append(" ")
            .append(responseMessage.getStatus())
            .append(" ")
            .append(HttpStatus.valueOf(responseMessage.getStatus()).getReasonPhrase())
            .toString();
    }




    /**
     * Always returns a Credentials object, even when the request has no BasicAuthMatcher; its
     * fields stay unset in that case. Both private matcher fields are read before either setter
     * runs, so a reflection failure leaves both values unset rather than only one.
     */
    public static Credentials createGenreicCredentials(HttpRequestMessageMatcher requestMatcher) {
        BasicAuthMatcher credentialsMatcher = findBasicAuthorizationMatchers(requestMatcher);
        Credentials credentials = new Credentials();
        if (credentialsMatcher != null) {
            try {
                Matcher usernameMatcher = (Matcher) FieldUtils.readField(credentialsMatcher, "usernameMatcher", true);
                String username = extractExpectedValue(usernameMatcher, MatcherDictionary.getExpectedCodeSvField("equals"));
                Matcher passwordMatcher = (Matcher) FieldUtils.readField(credentialsMatcher, "passwordMatcher", true);
                String password = extractExpectedValue(passwordMatcher, MatcherDictionary.getExpectedCodeSvField("equals"));
                credentials.setUsername(username);
                credentials.setPassword(password);
            } catch (Exception e) {
                logger.warn("No username or password matcher is specified in CodeSV dsl, skipping authorization");
            }
        }
        return credentials;
    }

    /**
     * Header names are read from the "key" field found along each matcher's chain.
     */
    public static List<MatcherDsl> createGenreicHeaderMatchers(HttpRequestMessageMatcher requestMatcher) {
        return createGenericMatchers(findHeaderMatchers(requestMatcher), CHAINED_MATCHER_FIELD_NAME, "key");
    }

    /**
     * Same conversion as for headers, except that the entry name comes from the "cookieName"
     * field.
     */
    public static List<MatcherDsl> createGenreicCookiesMatchers(HttpRequestMessageMatcher requestMatcher) {
        return createGenericMatchers(findCookieMatchers(requestMatcher), CHAINED_MATCHER_FIELD_NAME,  "cookieName");
    }

    public static List<MatcherDsl> createGenreicQueryParamsMatchers(HttpRequestMessageMatcher requestMatcher) {
        return createGenericMatchers(findQueryParamMatchers(requestMatcher), CHAINED_MATCHER_FIELD_NAME,  "key");
    }

    /**
     * The body matchers are converted twice: once taking the matcher name from chainedMatcher,
     * once from a "matcherName" field. Both results go into a HashSet, so entries that are equal
     * under MatcherDsl's equals appear once. The order of the returned list is not defined.
     */
    public static List<MatcherDsl> createGenreicBodyMatchers(HttpRequestMessageMatcher requestMatcher) {
        Set<MatcherDsl> bodyMatchers = new HashSet<>();
        bodyMatchers.addAll(createGenericMatchers(findBodyMatchers(requestMatcher), CHAINED_MATCHER_FIELD_NAME, "key"));
        bodyMatchers.addAll(createGenericMatchers(findBodyMatchers(requestMatcher), "matcherName", "expected"));

        return Lists.newArrayList(bodyMatchers);
    }

    /**
     * BodyAbsenceMatcher and JsonLoadingMatcher are handled directly. Every other matcher has its
     * name read through matcherFieldName and mapped to a generic name by MatcherDictionary.
     * Matchers whose name maps to null are left out of the result.
     */
    public static List<MatcherDsl> createGenericMatchers(List<Matcher> matchers, String matcherFieldName, String codeSvExpectedFieldName) {
        List<MatcherDsl> result = new ArrayList<>();
        for (Matcher matcher : matchers) {
            if (matcher instanceof BodyAbsenceMatcher) {
                result.add(new MatcherDsl("body", "absent", null));
            } else if (matcher instanceof JsonLoadingMatcher) {
                result.add(new MatcherDsl(null, "matches_json", extractExpectedValue(matcher, "path")));
            } else {
                String matcherName = MatcherDictionary.fromCodeSvToGeneric(extractMatcherName(matcher, matcherFieldName));
                // The field holding the expected value depends on the generic name, and
                // MatcherDictionary supplies it. The matches_xml case overrides this value below.
                String expectedValue = extractExpectedValue(matcher, MatcherDictionary.getExpectedCodeSvField(matcherName));
                String actualValue = null;
                if (matcherName != null) {
                    switch (matcherName) {
                        // For XPath matchers, the expected value is the XPath expression text.
                        case "matches_xml":
                            expectedValue = extractExpectedValue(matcher, "xpathString");
                            break;
                        // For absence matchers, the name of the absent entry is read from the
                        // "key" field.
                        case "absent":
                            actualValue = extractExpectedValue(matcher, "key");
                            break;
                        // For example, headers pass "key" and cookies pass "cookieName" as the
                        // field holding the entry name.
                        default:
                            actualValue = extractExpectedValue(matcher, codeSvExpectedFieldName);
                            break;
                    }
                    result.add(new MatcherDsl(actualValue, matcherName, expectedValue));
                }
            }
        }
        return result;
    }




    /**
     * Returns the ArgumentsLoadingMatcher found in each chain, not the top-level matcher that
     * wraps it.
     */
    private static List<Matcher> findQueryParamMatchers(HttpRequestMessageMatcher matcher) {
        return findMatchersInMatcherListByClass(unwrapCodeSvRequestMatchers(matcher), ArgumentsLoadingMatcher.class);
    }

    /**
     * Collects the CookieMatchers found in any chain, plus the MetaLoadingMatchers whose nested
     * subkey field equals "Cookie". The matcher list is unwrapped once for each of the two
     * searches.
     */
    private static List<Matcher> findCookieMatchers(HttpRequestMessageMatcher matcher) {
        List<Matcher> cookieMatchers = findMatchersInMatcherListByClass(unwrapCodeSvRequestMatchers(matcher),CookieMatcher.class);
        for (Matcher mixedMatcher : findMatchersInMatcherListByClass(unwrapCodeSvRequestMatchers(matcher), MetaLoadingMatcher.class)) {
            String absenceSubkey = searchInsideMatcher(mixedMatcher, SUBKEY_FIELD_NAME);
            if (absenceSubkey != null &&
                COOKIE.equals(absenceSubkey)) {
                cookieMatchers.add(mixedMatcher);
            }
        }
        return cookieMatchers;
    }

    /**
     * A MetaLoadingMatcher counts as a header only when its chain holds neither a CookieMatcher
     * nor a BasicAuthMatcher, and its subkey is missing or differs from "Cookie".
     */
    private static List<Matcher> findHeaderMatchers(HttpRequestMessageMatcher matcher) {
        List<Matcher> headerMatchers = new ArrayList<>();
        for (Matcher mixedMatcher : findMatchersInMatcherListByClass(unwrapCodeSvRequestMatchers(matcher), MetaLoadingMatcher.class)) {
            if (
            matcherExistsInsideMatcher(mixedMatcher, CookieMatcher.class) == null &&
                matcherExistsInsideMatcher(mixedMatcher, BasicAuthMatcher.class) == null &&
                (searchInsideMatcher(mixedMatcher, SUBKEY_FIELD_NAME) == null || !COOKIE.equals(searchInsideMatcher(mixedMatcher, SUBKEY_FIELD_NAME)))) {
                    headerMatchers.add(mixedMatcher);
            }
        }
        return headerMatchers;
    }

    /**
     * Returns the first HttpPathLoadingMatcher found in any chain, or null when there is none.
     */
    private static Matcher findUrlMatcher(HttpRequestMessageMatcher matcher) {
        List<Matcher> urlMatchers = findMatchersInMatcherListByClass(unwrapCodeSvRequestMatchers(matcher), HttpPathLoadingMatcher.class);
        if (!urlMatchers.isEmpty()) {
            return urlMatchers.get(0);
        }
        return null;
    }

    /**
     * Returns the first HttpOperationLoadingMatcher in list order, or null when there is none.
     */
    private static Matcher findMethodMatcher(HttpRequestMessageMatcher matcher) {
        List<Matcher> methodMatchers = findMatchersInMatcherListByClass(unwrapCodeSvRequestMatchers(matcher), HttpOperationLoadingMatcher.class);
        if (!methodMatchers.isEmpty()) {
            return methodMatchers.get(0);
        }
        return null;
    }

    /**
     * Returns the first BasicAuthMatcher in list order, or null when there is none.
     */
    private static BasicAuthMatcher findBasicAuthorizationMatchers(HttpRequestMessageMatcher matcher) {
        return (BasicAuthMatcher) findMatchersInMatcherListByClass(unwrapCodeSvRequestMatchers(matcher), BasicAuthMatcher.class)
            .stream().findFirst().orElse(null);
    }

    /**
     * Null entries are skipped. For example, matches_json with value "$.id" becomes
     * JsonLoadingMatcher(hasJsonPath("$.id")). Any name not listed falls through to a
     * PlainTextLoadingMatcher around createCodeSvMatcher, which holds null for unknown names.
     */
    private static List<Matcher> findCodeSvBodyMatchers(List<MatcherDsl> matcherDsls) {
        List<Matcher> result = new LinkedList<>();
        for(MatcherDsl matcherDsl : matcherDsls) {
            if(matcherDsl != null) {
                switch (matcherDsl.getMatcherName()) {
                    case "absent":
                        result.add(new BodyAbsenceMatcher());
                        break;
                    case "matches_json":
                        result.add(new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(matcherDsl.getMatchingValue())));
                        break;
                    case "matches_xml":
                        result.add(new XmlLoadingMatcher(HasXPath.hasXPath(matcherDsl.getMatchingValue())));
                        break;
                    case "equals_json":
                        result.add(new JsonEqualsMatcher(matcherDsl.getMatchingValue()));
                        break;
                    case "equals_xml":
                        result.add(new XmlEqualsMatcher(matcherDsl.getMatchingValue()));
                        break;
                    default:
                        result.add(new PlainTextLoadingMatcher( createCodeSvMatcher(matcherDsl)));
                }
            }
        }
        return result;
    }

    /**
     * Body matchers live in the request matcher's "payloadMatchers" field, separate from the
     * "matchers" list that the other lookups use.
     */
    private static List<Matcher> findBodyMatchers(HttpRequestMessageMatcher matcher) {
        return unwrapCodeSvRequestMatcherByFieldName(matcher, "payloadMatchers");
    }

    /**
     * Keeps input order. For each top-level matcher it adds the first matcher of type clazz found
     * along its chainedMatcher chain, and leaves out matchers whose chain holds none.
     */
    private static List<Matcher> findMatchersInMatcherListByClass(List<Matcher> matchers, Class clazz) {
        List<Matcher> result = new ArrayList<>();
        for (Matcher httpMatcher: matchers) {
            Matcher internal = matcherExistsInsideMatcher(httpMatcher, clazz);
            if (internal != null) {
                result.add(internal);
            }
        }
        return result;
    }

    /**
     * Checks the owner itself, then recurses into its chainedMatcher. The walk stops at the first
     * instance of the class. It also stops when the field cannot be read, which in commons-lang
     * FieldUtils includes a missing field or a null target at the end of the chain; these cases
     * return null.
     */
    private static Matcher matcherExistsInsideMatcher(Matcher owner, Class classToLook){
        if (classToLook.isInstance(owner)) {
            return owner;
        }
        try {
            Matcher internal = (Matcher) FieldUtils.readField(owner, CHAINED_MATCHER_FIELD_NAME, true);
            return matcherExistsInsideMatcher(internal, classToLook);
        } catch (Exception e) {
            logger.debug("Cannot find chainedMatcher field in matcher, skipping..");
            return null;
        }
    }

    private static List<Matcher> unwrapCodeSvRequestMatchers(HttpRequestMessageMatcher requestMatcher) {
        return unwrapCodeSvRequestMatcherByFieldName(requestMatcher, "matchers");
    }

    /**
     * Reads the named private list field from the request matcher. An IllegalAccessException gives
     * an empty list, so the callers' loops simply do nothing.
     */
    private static List<Matcher> unwrapCodeSvRequestMatcherByFieldName(HttpRequestMessageMatcher requestMatcher, String fieldName) {
        try {
            return (List<Matcher>) FieldUtils.readField(requestMatcher, fieldName, true);
        } catch (IllegalAccessException e) {
            logger.warn("Request has no body matchers? finishing...");
            return Collections.emptyList();
        }
    }

    /**
     * When the field holds a ListMultimapLoadingMatcher or ListLoadingMatcher, the search descends
     * one level into it with the same field name. A String is returned as is. Any other object
     * gives its simple class name, which MatcherDictionary then maps to a generic name.
     */
    private static String extractMatcherName(Object o, String matcherFieldName){
        try {
            Object matcher = FieldUtils.readField(o, matcherFieldName, true);
            if (matcher != null && (matcher instanceof ListMultimapLoadingMatcher || matcher instanceof ListLoadingMatcher)) {
                return extractMatcherName(matcher, matcherFieldName);
            }
            if (matcher instanceof String) {
                return matcher.toString();
            } else if (matcher == null) {
                return null;
            } else {
                return matcher.getClass().getSimpleName();
            }
        } catch (Exception e) {
            logger.warn("Request has no generic matchers? finishing...");
            return null;
        }
    }

    /**
     * Returns null for a null matcher or a null field name. The null field name case covers
     * MatcherDictionary having no expected field for a matcher name.
     */
    private static String extractExpectedValue(Object o, String codeSvFieldName){
        if (o == null || codeSvFieldName == null) {
            return null;
        }
        try {
            return searchInsideMatcher(o, codeSvFieldName);
        } catch (Exception e) {
            logger.warn("Request has no matchers? finishing...");
            return null;
        }
    }

    /**
     * A depth-first search for the first field named fieldToSearch, following fields whose type
     * is Matcher, a Matcher class or JsonPath. The first non-null result from a nested search is
     * returned when the loop reaches the next field. Strings and Patterns are returned as text;
     * "expectedValue" and "xpathString" use String.valueOf. Any failure is logged and the partial result is returned.
     */
    private static String searchInsideMatcher(Object o, String fieldToSearch) {
        if (o != null && fieldToSearch != null) {
            Field[] resultFields;
            String result = null;
            try {
                resultFields = FieldUtils.getAllFields(o.getClass());
                for (Field field : resultFields) {
                    field.setAccessible(true);
                    // This check runs before the field name test, so a value found through the
                    // last field is left to the final return after the loop.
                    if (result != null) {
                        return result;
                    }
                    if (field.getName() != null && field.getName().equals(fieldToSearch)) {
                        if (field.getType() == String.class) {
                            // A String field is returned even when its value is null, so the
                            // search ends there.
                            return (String) field.get(o);
                        } else if (field.getType() == Pattern.class) {
                            return ((Pattern) field.get(o)).pattern();
                        } else if ("expectedValue".equals(fieldToSearch) || "xpathString".equals(fieldToSearch)) {
                            return String.valueOf(field.get(o));
                        } else if ("path".equals(fieldToSearch)) {
                            // This branch treats the object itself as a JsonPath. It is reached by
                            // descending through a field of type JsonPath.
                            return ((JsonPath) o).getPath();
                        }
                    } else if (Matcher.class.isAssignableFrom(field.getType())
                        || field.getType() == JsonPath.class ) {
                        // Only fields typed as a Matcher or a JsonPath are searched further; other
                        // fields are not followed.
                        result = searchInsideMatcher(field.get(o), fieldToSearch);
                    }
                }
            } catch (IllegalArgumentException
                | ExceptionInInitializerError
                | IllegalAccessException e) {
                logger.info("Cannot find field {} in matcher, skipping..", fieldToSearch);
            }
            return result;
        } else {
            return null;
        }
    }


}
