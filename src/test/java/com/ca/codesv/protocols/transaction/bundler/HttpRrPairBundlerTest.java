/*
 * Checks that a request answered by a virtual service is exported as two text files, ending in
 * -req.txt and -rsp.txt, into the directory named by the "file.dsl.export" property. A bundler
 * send with no response must write nothing. Export is turned on in the shared TxnRepoStore before
 * each test and turned off after it.
 */
package com.ca.codesv.protocols.transaction.bundler;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.matchers.HttpPathLoadingMatcher;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.RawRequest;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRrPairBundlerTest {

    /**
     * A new directory for each test, so the file counts start at zero.
     */
    @TempDir
    Path exportDir;

    @BeforeEach
    void exportOn() {
        System.setProperty("file.dsl.export", exportDir.toString());
        TxnRepoStore.getInstance().setEnableExportToFile(true);
    }

    @AfterEach
    void exportOff() {
        System.clearProperty("file.dsl.export");
        TxnRepoStore.getInstance().setEnableExportToFile(false);
    }

    @Test
    void everyAnsweredRequestIsExportedAsRrPair() throws Exception {
        ListMultimap<String, String> headers = ArrayListMultimap.create();
        headers.put("X-Order", "42");
        // The only request matcher is on the path "/orders", so the query string and the X-Client
        // header do not affect the match.
        Matcher path = new HttpPathLoadingMatcher(Matchers.equalTo("/orders"));
        // Registers the transaction for the host "rr-pairs.example"; the connection below is
        // answered by this virtual service.
        InvokerFactory.getInstance().invokeWithHttps(new CodeSvDsl(
            new HttpRequestMessageMatcher(Collections.singletonList(path), Collections.emptyList()),
            new HttpResponseMessageImpl(201, headers, "created".getBytes(StandardCharsets.UTF_8)),
            "http", "POST", "http://rr-pairs.example/orders"), null);

        HttpURLConnection connection = (HttpURLConnection) new URL("http://rr-pairs.example/orders?id=7").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Client", "test");
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write("{\"item\":\"tea\"}".getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. After it returns, exactly one pair of files must be
        // in the directory.
        assertEquals(201, connection.getResponseCode());

        File[] requests = exportDir.toFile().listFiles((dir, name) -> name.endsWith("-req.txt"));
        File[] responses = exportDir.toFile().listFiles((dir, name) -> name.endsWith("-rsp.txt"));
        assertEquals(1, requests.length);
        assertEquals(1, responses.length);
        String request = FileUtils.readFileToString(requests[0], StandardCharsets.UTF_8);
        // The request file starts with the request line, query string included.
        assertThat(request, startsWith("POST /orders?id=7 HTTP/1.1"));
        assertThat(request, containsString("X-Client: test"));
        assertThat(request, containsString("{\"item\":\"tea\"}"));
        String response = FileUtils.readFileToString(responses[0], StandardCharsets.UTF_8);
        // The response uses CRLF line endings and the reason phrase for 201. The body follows the
        // blank line that ends the headers.
        assertThat(response, startsWith("HTTP/1.1 201 Created\r\n"));
        assertThat(response, containsString("X-Order: 42\r\n"));
        assertThat(response, containsString("\r\n\r\ncreated"));
    }

    @Test
    void requestWithoutResponseIsNotExported() {
        // An empty request with an empty response list gives no files.
        new HttpRrPairBundler().send(new RawRequest(), Collections.emptyList());
        assertEquals(0, exportDir.toFile().list().length);
    }
}
