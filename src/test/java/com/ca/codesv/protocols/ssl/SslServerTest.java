/*
 * Binds HTTPS virtual services backed by a test PKCS12 key store and calls them over TLS. bind
 * registers a GET matcher on the URL path with a fixed 200 JSON reply. open builds a client that
 * trusts only the key store's certificate, so a successful handshake shows the virtual service
 * presented that certificate. The second test binds with a wrong key store password and expects
 * the failure to say so.
 */
package com.ca.codesv.protocols.ssl;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.matchers.HttpPathLoadingMatcher;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;

class SslServerTest {

    private static final String BODY = "{\"id\":1,\"name\":\"Ann\"}";

    private static String keyStore() throws Exception {
        // Resolved from the test classpath to a file path, because both the HTTPS configuration
        // and FileInputStream take a path.
        return Paths.get(SslServerTest.class.getResource("/ssl/example.p12").toURI()).toString();
    }

    private static void bind(String url, String password) throws Exception {
        ListMultimap<String, String> headers = ArrayListMultimap.create();
        headers.put("Content-Type", "application/json");
        // Only the path of the URL is matched against incoming requests.
        Matcher path = new HttpPathLoadingMatcher(Matchers.equalTo(new URL(url).getPath()));
        InvokerFactory.getInstance().invokeWithHttps(new CodeSvDsl(
                new HttpRequestMessageMatcher(Collections.singletonList(path), Collections.emptyList()),
                new HttpResponseMessageImpl(200, headers, BODY.getBytes(StandardCharsets.UTF_8)),
                "https", "GET", url),
                new HttpConnection.HttpsConfigurationBuilder()
                        .withKeyStorePath(keyStore()).withKeyStorePassword(password));
    }

    /** A connection that trusts only the test key store's certificate. */
    private static HttpsURLConnection open(String url) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            trusted.load(in, "changeit".toCharArray());
        }
        // The trust manager uses the default algorithm, initialized from the store just loaded.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers because the client presents no certificate; null random selects the
        // default source.
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Set on this connection only, leaving the JVM's default socket factory unchanged.
        connection.setSSLSocketFactory(context.getSocketFactory());
        return connection;
    }

    @Test
    void httpsRequestsAreAnsweredByTheVirtualService() throws Exception {
        String url = "https://www.example.com/api/users/1";
        bind(url, "changeit");
        // The preemptive timeout aborts the request after 30 seconds, so a hanging handshake fails
        // the test instead of blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // Two rounds check that the endpoint also answers a second connection.
            for (int i = 0; i < 2; i++) {
                HttpsURLConnection connection = open(url);
                assertEquals(200, connection.getResponseCode());
                assertEquals(BODY, IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
            }
        });
    }

    @Test
    void wrongKeyStorePasswordFailsAndSaysSo() throws Exception {
        // Uses a different host from the first test, so each binding has its own URL.
        String url = "https://wrong-password.example/api/users/1";
        bind(url, "wrong");
        Throwable error = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(Exception.class, () -> open(url).getResponseCode()));
        StringBuilder messages = new StringBuilder();
        // Walks the whole cause chain, because the password message may sit in a wrapped cause
        // rather than the top exception.
        for (Throwable t = error; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertThat(messages.toString(), containsString("password was incorrect"));
    }
}
