/*
 * Turns each raw request of a bound endpoint into a Request and picks the response of the first
 * registered invocation whose matcher accepts it. That response becomes a RawResponse, which is
 * handed with the raw request to HttpRrPairBundler and then returned. The request is put in the
 * thread-local accessor first, so later steps on the same thread can read it.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.transaction.bundler.HttpRrPairBundler;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.google.common.collect.ArrayListMultimap;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the requests of one bound host and port with the response of the first invocation whose
 * matcher matches, or with 404.
 */
public class HttpClientRequestHandler implements ClientRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientRequestHandler.class);

    /**
     * Copy-on-write lets addInvocation run while other threads iterate in handle. Order of
     * addition is order of matching, so an earlier invocation wins over a later one that also
     * matches.
     */
    private final List<Map.Entry<HttpRequestMessageMatcher, HttpResponseMessageImpl>> invocations =
        new CopyOnWriteArrayList<>();

    public void addInvocation(HttpRequestMessageMatcher matcher, HttpResponseMessageImpl response) {
        invocations.add(new AbstractMap.SimpleImmutableEntry<>(matcher, response));
    }

    @Override
    public RawResponse handle(RawRequest rawRequest) {
        Request request = new HttpRequestTransformer().transform(rawRequest);
        // HttpResponseTransformer reads the request of this thread.
        GenericMatchers.getRequestAccessor().setThreadRequest(request);
        // Fallback when no matcher accepts: status 404, no headers, null body.
        Response response = new HttpResponseMessageImpl(404, ArrayListMultimap.create(), null);
        for (Map.Entry<HttpRequestMessageMatcher, HttpResponseMessageImpl> invocation : invocations) {
            if (invocation.getKey().matches(request)) {
                response = invocation.getValue();
                break;
            }
        }
        logger.debug("{} answered with status {}", request.getOperation(), response.getMetaData().get("Status"));
        RawResponse rawResponse = new HttpResponseTransformer().transformResponse(response);
        // The bundler gets the original raw request with a one-element list holding the response,
        // before the response goes back to the caller.
        new HttpRrPairBundler().send(rawRequest, Collections.singletonList(rawResponse));
        return rawResponse;
    }
}
