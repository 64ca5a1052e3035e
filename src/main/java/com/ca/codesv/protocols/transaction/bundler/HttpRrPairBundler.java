/*
 * A Bundler that exports a request together with its first response through RrPairsExporter. When
 * the request is missing, or the response list is null or empty, it logs the skip and exports
 * nothing.
 */
package com.ca.codesv.protocols.transaction.bundler;

import com.ca.codesv.sdk.Bundler;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRrPairBundler implements Bundler {

    private static final Logger logger = LoggerFactory.getLogger(HttpRrPairBundler.class);

    @Override
    public void send(RawRequest request, List<RawResponse> response) {
        if (request == null || response == null || response.isEmpty()) {
            logger.info("No response defined for request, skipping export rr pairs.");
            return;
        }
        RrPairsExporter rrPairsExporter = new RrPairsExporter(request);
        // Only the first response is saved; any further responses in the list are ignored.
        rrPairsExporter.saveResponse(response.get(0));
    }
}
