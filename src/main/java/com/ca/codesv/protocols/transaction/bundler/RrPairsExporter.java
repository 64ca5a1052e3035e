package com.ca.codesv.protocols.transaction.bundler;

import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.sdk.RawBody;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * exports a request and its response as text files "name-req.txt" and "name-rsp.txt" through the
 * dsl export of {@link TxnRepoStore}
 */
public class RrPairsExporter {

    /**
     * Shared by all exporters, so two pairs written within the same millisecond still get distinct
     * names.
     */
    private static final AtomicLong counter = new AtomicLong();

    private final RawRequest request;
    private final String name;

    public RrPairsExporter(RawRequest request) {
        this.request = request;
        // Fixed at construction, so the request and response files share one name.
        this.name = createName(request);
    }

    /**
     * writes the request and the given response
     *
     * @param response response given to the request
     */
    public void saveResponse(RawResponse response) {
        TxnRepoStore store = TxnRepoStore.getInstance();
        store.exportDsl(name + "-req.txt", toText(request.getRawBody()));
        store.exportDsl(name + "-rsp.txt", toText(response.getRawBody()));
    }

    private static String createName(RawRequest request) {
        StringBuilder name = new StringBuilder();
        for (String key : new String[]{"HTTP_METHOD", "HTTP_URI"}) {
            // Only the first value of each key is used; an empty list leaves that part out.
            List<String> values = request.getMeta().get(key);
            if (!values.isEmpty()) {
                // Runs of other characters become one underscore: "GET" and "/a/b?c=1" give
                // "GET_a_b_c_1".
                name.append(values.get(0).replaceAll("[^A-Za-z0-9]+", "_"));
            }
        }
        // The current milliseconds and the counter follow, each after a dash.
        return name.append('-').append(System.currentTimeMillis()).append('-').append(counter.incrementAndGet()).toString();
    }

    /**
     * start line, headers, an empty line and the payload, as they go over the wire
     */
    private static String toText(RawBody rawBody) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Only HTTP bodies have a start line and headers; other bodies export their payload alone.
        if (rawBody instanceof HttpRawBody) {
            HttpRawBody httpRawBody = (HttpRawBody) rawBody;
            write(text, httpRawBody.getOperationLine());
            write(text, httpRawBody.getHeaders());
            // The empty line that separates headers from payload, as on the wire.
            write(text, "\r\n".getBytes(StandardCharsets.UTF_8));
        }
        if (rawBody != null) {
            write(text, rawBody.getPayload());
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void write(ByteArrayOutputStream text, byte[] bytes) {
        // Null parts are skipped.
        if (bytes != null) {
            text.write(bytes, 0, bytes.length);
        }
    }
}
