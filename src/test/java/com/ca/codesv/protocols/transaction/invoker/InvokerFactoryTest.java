/*
 * End-to-end tests of the invoker. Three transactions are built from generic DSL JSON, converted
 * with CodeSvToGenericConverter and registered with InvokerFactory. Plain HttpURLConnection and
 * Socket calls to the virtual hosts then get the recorded answers. The tests cover keep-alive
 * reuse, header and JSON-path matching with a 404 on a miss, gzip in both directions, socket
 * options, descriptor cleanup, and a socket to an address that was not virtualized reaching a real
 * loopback server.
 */
package com.ca.codesv.protocols.transaction.invoker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.broadcom.blazesv.dsl.converter.CodeSvToGenericConverter;
import com.broadcom.blazesv.entity.api.dto.dsl.GenericDsl;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Applies to every test method, so a hung socket read fails after 30 seconds instead of blocking
 * the build.
 */
@Timeout(30)
class InvokerFactoryTest {

    private static final String USER = "{\"id\":1,\"name\":\"Ann\"}";

    /** One transaction from generic DSL written with single quotes; url matched by its path. */
    private static void virtualize(String method, String url, String request, String response) throws IOException {
        String json = "{'requestDsl':{'method':'" + method + "','path':'" + new URL(url).getPath()
            + "','url':{'key':'url','matcherName':'equals_url','matchingValue':'" + url + "'}" + request
            + "},'responseDsl':" + response + "}";
        // Single quotes must be allowed because the JSON above uses them. USER keeps its double
        // quotes inside the single-quoted body.
        GenericDsl dsl = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .readValue(json, GenericDsl.class);
        InvokerFactory.getInstance().invokeWithHttps(CodeSvToGenericConverter.convertSingleDslToCodeSvPrivateCloudSafe(dsl), null);
    }

    @BeforeAll
    static void virtualizeServices() throws IOException {
        virtualize("GET", "http://www.example.com/api/users/1", "",
            "{'status':200,'headers':{'Content-Type':'application/json'},'body':'" + USER + "'}");
        // Matches only when the X-Shop header equals north and the JSON body has an item field.
        virtualize("POST", "http://localhost:9091/orders",
            ",'headers':[{'key':'X-Shop','matcherName':'equals','matchingValue':'north'}]"
                + ",'bodyMatchers':[{'matcherName':'matches_json','matchingValue':'$.item'}]",
            "{'status':201,'body':'" + StringUtils.repeat("x", 4000) + "'}");
        // The equals "ping" matcher can match only after the gzip request body has been decoded.
        virtualize("POST", "http://www.example.com/packed", ",'bodyMatchers':[{'matcherName':'equals','matchingValue':'ping'}]",
            "{'status':200,'headers':{'Content-Encoding':'gzip'},'body':'pong'}");
    }

    private static HttpURLConnection post(String url, String header, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // "X-Shop: north" splits into the name X-Shop and the value north.
        connection.setRequestProperty(header.split(": ")[0], header.split(": ")[1]);
        connection.setDoOutput(true);
        // a streaming POST probes a kept-alive connection with a 1 ms read timeout before reuse
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    @Test
    void getIsAnsweredTwiceOverKeepAlive() throws IOException {
        // The second pass can run over the connection kept alive from the first, and must get the
        // same answer.
        for (int i = 0; i < 2; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://www.example.com/api/users/1").openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("application/json", connection.getHeaderField("Content-Type"));
            try (InputStream in = connection.getInputStream()) {
                assertEquals(USER, IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void postMatchesJsonPathAndHeaderElse404() throws IOException {
        String url = "http://localhost:9091/orders";
        // The header is right, but the body has no item field, so nothing matches and the answer
        // is 404.
        assertEquals(404, post(url, "X-Shop: north", "{\"pen\":1}".getBytes(StandardCharsets.UTF_8)).getResponseCode());
        HttpURLConnection created = post(url, "X-Shop: north", "{\"item\":\"pen\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(201, created.getResponseCode());
        // more than the client's pipe holds, answered on the kept-alive connection
        assertEquals(4000, IOUtils.toString(created.getInputStream(), StandardCharsets.UTF_8).length());
    }

    @Test
    void gzipRequestIsDecodedAndGzipResponseEncoded() throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("ping".getBytes(StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = post("http://www.example.com/packed", "Content-Encoding: gzip", zipped.toByteArray());
        assertEquals(200, connection.getResponseCode());
        assertEquals("gzip", connection.getHeaderField("Content-Encoding"));
        // The response is gzip-encoded, so the stream is wrapped before the body is read.
        try (InputStream in = new GZIPInputStream(connection.getInputStream())) {
            assertEquals("pong", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    void virtualSocketKeepsOptionsAndClosesItsDescriptor() throws IOException {
        // Lists this process's open file descriptors; this path exists only on Linux.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        for (int i = 0; i < 20; i++) {
            try (Socket socket = new Socket("www.example.com", 80)) {
                socket.setTcpNoDelay(true);
                assertTrue(socket.getTcpNoDelay());
            }
        }
        // Twenty sockets are opened and closed, and fewer than ten new descriptors are allowed, so
        // leaking one per socket fails.
        assertTrue(descriptors.list().length < open + 10);
    }

    @Test
    void unboundSocketReachesRealServer() throws IOException {
        SocketAddress address;
        // Port 0 lets the OS choose a free port on the loopback address.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket client = new Socket()) {
            address = server.getLocalSocketAddress();
            client.connect(address, 2000);
            assertEquals(server.getLocalPort(), client.getPort());
            client.setSoTimeout(300);
            try (Socket peer = server.accept()) {
                // The peer has sent nothing, so the read ends after the 300 ms timeout.
                assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
                // The client sends 41, the peer answers with what it read plus one, and the client
                // must read 42.
                client.getOutputStream().write(41);
                peer.getOutputStream().write(peer.getInputStream().read() + 1);
                assertEquals(42, client.getInputStream().read());
            }
        }
        // With the server closed, connecting again is refused, which shows the socket reached a
        // real server and not a virtual one.
        assertThrows(ConnectException.class, () -> new Socket().connect(address, 2000));
    }
}
