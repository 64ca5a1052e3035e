/*
 * Round-trip tests for ConvertorUtils. A GenericDsl is built the way Jackson fills it from JSON
 * and turned into an HttpRequestMessageMatcher. That matcher is run against Request objects, then
 * converted back into DSL parts, which must equal the ones it was built from. Together the tests
 * cover headers, cookies, query parameters, credentials, JSON, XML and text body matchers, a regex
 * URL, an absent body, and DSL with missing parts being rejected.
 */
package com.ca.codesv.protocols.transaction.bundler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.broadcom.blazesv.dsl.converter.exception.DslContentException;
import com.broadcom.blazesv.entity.api.dto.dsl.Credentials;
import com.broadcom.blazesv.entity.api.dto.dsl.GenericDsl;
import com.broadcom.blazesv.entity.api.dto.dsl.MatcherDsl;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.sdk.Request;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class ConvertorUtilsTest {

  /**
   * Prefixed to each path for the url matcher and passed to createCodeSvPath, which must rebuild
   * the full url from it.
   */
  private static final String HOST = "http://www.example.com";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static MatcherDsl m(String key, String name, String value) {
    return new MatcherDsl(key, name, value);
  }

  /** Builds the DSL as Jackson fills it from a repository's JSON; parts are name, value pairs. */
  private static GenericDsl dsl(String urlMatcher, String path, List<MatcherDsl> body, Object... parts) {
    Map<String, Object> request = new HashMap<>();
    request.put("method", "POST");
    request.put("path", path);
    request.put("url", m("url", urlMatcher, HOST + path));
    request.put("bodyMatchers", body);
    // Parts alternate key and value, e.g. "headers", headers. An odd count would index past the
    // end of the array.
    for (int i = 0; i < parts.length; i += 2) {
      request.put((String) parts[i], parts[i + 1]);
    }
    Map<String, Object> dsl = new HashMap<>();
    dsl.put("requestDsl", request);
    dsl.put("responseDsl", new HashMap<>());
    // Going through Jackson turns the map, including the MatcherDsl and Credentials objects, into
    // the DSL's own types, as reading a repository's JSON would.
    return MAPPER.convertValue(dsl, GenericDsl.class);
  }

  /**
   * Non-body matchers and body matchers come from two separate ConvertorUtils calls and reach the
   * matcher as two lists.
   */
  private static HttpRequestMessageMatcher matcher(GenericDsl dsl) {
    return new HttpRequestMessageMatcher(ConvertorUtils.createCodesvMatchers(dsl),
        ConvertorUtils.createCodeSvBodyMatchers(dsl));
  }

  private static Request request(String path, String body) {
    Request request = new Request();
    // The operation is "METHOD path", e.g. "POST /api/users". Cases 1 and 2 below show that a
    // change to either part breaks the match.
    request.setOperation("POST " + path);
    request.setBody(body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    return request;
  }

  @Test
  void requestPartsConvertToMatchersAndBack() {
    List<MatcherDsl> headers = Arrays.asList(m("Accept", "equals", "application/json"),
        m("User-Agent", "contains", "Java"), m("X-Id", "matches", "\\d+"),
        m("X-Mode", "not_matches", "test.*"), m("X-Lang", "equals_insensitive", "EN"),
        m("X-Debug", "absent", null));
    List<MatcherDsl> cookies = Arrays.asList(m("session", "equals", "abc"), m("tracking", "absent", null));
    List<MatcherDsl> query = Arrays.asList(m("page", "equals", "2"), m("debug", "absent", null));
    List<MatcherDsl> body = Arrays.asList(m(null, "matches_json", "$['user']['id']"),
        m(null, "equals_json", "{\"user\":{\"id\":1,\"name\":\"Ann\"}}"), m(null, "contains", "Ann"));
    Credentials credentials = new Credentials();
    credentials.setUsername("user");
    credentials.setPassword("secret");
    GenericDsl dsl = dsl("equals_url", "/api/users", body, "credentials", credentials,
        "headers", headers, "cookies", cookies, "queryParams", query);
    HttpRequestMessageMatcher matcher = matcher(dsl);

    // Case 0 changes nothing. Each other case breaks exactly one matcher: the method, the path
    // ("/api/user" fails equals_url), the credentials, the absent X-Debug, the not_matches X-Mode,
    // the absent tracking cookie, the page query parameter, and the JSON body (id 2).
    List<Consumer<Request>> breaks = Arrays.asList(r -> { }, r -> r.setOperation("GET /api/users"),
        r -> r.setOperation("POST /api/user"), r -> r.getMeta().removeAll("Authorization"),
        r -> r.getMeta().put("X-Debug", "1"), r -> r.getMeta().replaceValues("X-Mode", Arrays.asList("test1")),
        r -> r.getMeta().replaceValues("Cookie", Arrays.asList("session=abc; tracking=1")),
        r -> r.getArguments().removeAll("page"), r -> r.setBody("{\"user\":{\"id\":2}}".getBytes()));
    for (int i = 0; i < breaks.size(); i++) {
      // The spacing and key order differ from the equals_json value, yet case 0 must match, so the
      // JSON is compared by structure, not text.
      Request request = request("/api/users", " { \"user\" : { \"name\":\"Ann\", \"id\":1 } } ");
      request.getMeta().put("Accept", "application/json");
      request.getMeta().put("User-Agent", "Java/17");
      request.getMeta().put("X-Id", "42");
      request.getMeta().put("X-Mode", "live");
      request.getMeta().put("X-Lang", "en");
      // This header is what the DSL credentials need here. Case 3 removes it and the match must
      // fail.
      request.getMeta().put("Authorization", "Basic dXNlcjpzZWNyZXQ=");
      // The extra theme cookie does not break the match; only the listed cookies are checked.
      request.getMeta().put("Cookie", "session=abc; theme=dark");
      request.getArguments().put("page", "2");
      breaks.get(i).accept(request);
      // Only the unchanged request (i == 0) may match; the message names the case that failed.
      assertEquals(i == 0, matcher.matches(request), "case " + i);
    }

    assertEquals("POST", ConvertorUtils.createCodeSvMethod(matcher));
    assertEquals(dsl.getRequestDsl().getUrl(), ConvertorUtils.createCodeSvPath(matcher, HOST));
    Credentials back = ConvertorUtils.createGenreicCredentials(matcher);
    assertEquals("user:secret", back.getUsername() + ":" + back.getPassword());
    // Headers, cookies and query parameters come back in their original order, because lists
    // compare element by element.
    assertEquals(headers, ConvertorUtils.createGenreicHeaderMatchers(matcher));
    assertEquals(cookies, ConvertorUtils.createGenreicCookiesMatchers(matcher));
    assertEquals(query, ConvertorUtils.createGenreicQueryParamsMatchers(matcher));
    // Body matchers are compared as sets, since only their content, not their order, is expected
    // back.
    assertEquals(new HashSet<>(body), new HashSet<>(ConvertorUtils.createGenreicBodyMatchers(matcher)));
    // The status 404 gets its reason phrase and the HTTP/1.1 prefix.
    assertEquals("HTTP/1.1 404 Not Found",
        ConvertorUtils.createGenericStatusMessage(new HttpResponseMessageImpl(404, null, null)));
  }

  @Test
  void regexPathAndAbsentBodyConvertToMatchersAndBack() {
    // This body matcher has the key "body", while the other tests' body matchers have none; the
    // round trip below keeps it.
    List<MatcherDsl> body = Arrays.asList(m("body", "absent", null));
    HttpRequestMessageMatcher matcher = matcher(dsl("matches_url", "/api/users/\\d+", body));

    // A null body meets the absent matcher; the "x" body two lines below breaks it.
    assertTrue(matcher.matches(request("/api/users/7", null)));
    assertFalse(matcher.matches(request("/api/users/x", null)));
    assertFalse(matcher.matches(request("/api/users/7", "x")));
    // The regex path comes back with HOST in front, matcher name unchanged.
    assertEquals(m("url", "matches_url", HOST + "/api/users/\\d+"), ConvertorUtils.createCodeSvPath(matcher, HOST));
    assertEquals(body, ConvertorUtils.createGenreicBodyMatchers(matcher));
  }

  @Test
  void xmlBodyConvertsToMatchersAndBack() {
    List<MatcherDsl> body = Arrays.asList(m(null, "matches_xml", "/user[@id='1']/name"),
        m(null, "equals_xml", "<user id=\"1\" role=\"a\"><name>Ann</name></user>"));
    HttpRequestMessageMatcher matcher = matcher(dsl("equals_url", "/api/users", body));

    // Quote style, attribute order and whitespace differ from the equals_xml value, yet it
    // matches. The XPath also needs a name under the user with id 1.
    assertTrue(matcher.matches(request("/api/users", "<user role='a' id='1'>\n  <name>Ann</name>\n</user>")));
    assertFalse(matcher.matches(request("/api/users", "<user id='1' role='a'><name>Bob</name></user>")));
    // Text that is not XML must give false.
    assertFalse(matcher.matches(request("/api/users", "not xml")));
    assertEquals(new HashSet<>(body), new HashSet<>(ConvertorUtils.createGenreicBodyMatchers(matcher)));
  }

  @Test
  void missingDslPartsAreRejected() {
    // A null DSL, a DSL with no request, and a request with no url each throw DslContentException.
    assertThrows(DslContentException.class, () -> ConvertorUtils.createCodesvMatchers(null));
    assertThrows(DslContentException.class, () -> ConvertorUtils.createCodesvMatchers(new GenericDsl()));
    GenericDsl noUrl = MAPPER.convertValue(Collections.singletonMap("requestDsl", new HashMap<>()), GenericDsl.class);
    assertThrows(DslContentException.class, () -> ConvertorUtils.createCodesvMatchers(noUrl));
  }
}
