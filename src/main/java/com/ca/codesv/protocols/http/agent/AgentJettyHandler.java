/*
 * Runs on the in-process Jetty server. It rebuilds the servlet request as a RawRequest, with
 * method, URI, protocol, headers and query arguments as meta entries and the start line, header
 * block and body as bytes. It then asks the handler of the endpoint's connection holder and writes
 * that answer's status, headers and payload to the servlet response.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.protocols.http.parsers.HttpRawMessageWrapper;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

/**
 * Hands each request that reaches the agent's Jetty server to the ClientRequestHandler of the
 * endpoint it came through, and writes back the RawResponse.
 */
public class AgentJettyHandler extends AbstractHandler {

    private static final String CRLF = "\r\n";

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        // Marks the request handled so Jetty does not pass it on or answer it itself.
        baseRequest.setHandled(true);
        // The cast needs the request to arrive over a JettyEndPoint; any other end point type
        // throws ClassCastException.
        JettyEndPoint endPoint = (JettyEndPoint) baseRequest.getHttpChannel().getEndPoint();

        RawRequest rawRequest = new RawRequest();
        ListMultimap<String, String> meta = rawRequest.getMeta();
        meta.put("HTTP_METHOD", request.getMethod());
        meta.put("HTTP_URI", request.getRequestURI());
        meta.put("HTTP_PROTOCOL", request.getProtocol());

        StringBuilder headers = new StringBuilder();
        for (String name : Collections.list(request.getHeaderNames())) {
            for (String value : Collections.list(request.getHeaders(name))) {
                // Each value of a repeated header becomes its own meta entry and header line: two
                // Accept headers give two HEADER_Accept values and two lines.
                meta.put("HEADER_" + name, value);
                headers.append(name).append(": ").append(value).append(CRLF);
            }
        }
        // Query arguments only: the servlet parameters would also consume a form body.
        if (request.getQueryString() != null) {
            MultiMap<String> arguments = new MultiMap<>();
            UrlEncoded.decodeUtf8To(request.getQueryString(), arguments);
            for (Map.Entry<String, List<String>> argument : arguments.entrySet()) {
                meta.putAll("ARGUMENT_" + argument.getKey(), argument.getValue());
            }
        }

        // The start line keeps the query, as in GET /hello?a=1 HTTP/1.1, while HTTP_URI holds the
        // path alone.
        String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
        HttpRawBody rawBody = new HttpRawBody();
        rawBody.setOperationLine((request.getMethod() + " " + request.getRequestURI() + query + " "
            + request.getProtocol() + CRLF).getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
        rawBody.setHeaders(headers.toString().getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
        byte[] body = IOUtils.toByteArray(request.getInputStream());
        // An empty body is stored as null, so later code sees no body rather than a zero-length
        // array.
        rawBody.setPayload(body.length == 0 ? null : body);
        rawRequest.setRawBody(rawBody);

        RawResponse rawResponse = endPoint.getConnectionHolder().getRequestHandler().handle(rawRequest);

        ListMultimap<String, String> responseMeta = rawResponse.getMeta();
        // The answer must carry a Status entry: a missing one throws IndexOutOfBoundsException and
        // a non-numeric one NumberFormatException.
        response.setStatus(Integer.parseInt(responseMeta.get("Status").get(0)));
        for (Map.Entry<String, String> header : responseMeta.entries()) {
            // Status and HTTP_PROTOCOL are left out because they are meta data. Every other entry,
            // repeated keys included, becomes a response header.
            if (!"Status".equals(header.getKey()) && !"HTTP_PROTOCOL".equals(header.getKey())) {
                response.addHeader(header.getKey(), header.getValue());
            }
        }
        byte[] payload = rawResponse.getRawBody() == null ? null : rawResponse.getRawBody().getPayload();
        // The length of the bytes sent (encoded when Content-Encoding is set), whatever was declared.
        response.setContentLength(payload == null ? 0 : payload.length);
        if (payload != null) {
            response.getOutputStream().write(payload);
        }
    }
}
