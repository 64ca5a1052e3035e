/*
 * Turns a protocol-level RawRequest into the generic Request. transform first sets the body,
 * decompressing it when there is exactly one non-empty Content-Encoding value of gzip or deflate.
 * It then requires exactly one HTTP_METHOD and one HTTP_URI entry and joins them into the
 * operation. Next it copies the meta entries whose keys carry the HEADER_ or ARGUMENT_ prefix,
 * with the prefix cut off, into the request's meta and arguments. Finally it copies HTTP_PROTOCOL.
 * Bad encodings raise CompressingException, and a bad method or URI count raises
 * IllegalArgumentException.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.protocols.http.exception.CompressingException;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.RequestTransformer;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestTransformer implements RequestTransformer {
    private static final Logger logger = LoggerFactory.getLogger(HttpRequestTransformer.class);
    /**
     * @param rawRequest Request from specific protocol with raw data
     * @return Request with normalized and generic data. Normalized data - Operation and Body
     */
    @Override
    public Request transform(RawRequest rawRequest) {
        logger.debug("Transforming RawRequest to Request");
        final Request request = new Request();
        // Guava's ListMultimap.get returns an empty list for an absent key, so these lists are
        // non-null, and a missing key shows up as size 0 in the check below.
        List<String> operation = rawRequest.getMeta().get("HTTP_METHOD");
        List<String> path = rawRequest.getMeta().get("HTTP_URI");
        ListMultimap<String, String> meta = rawRequest.getMeta();

        // The key keeps the HEADER_ prefix here, because raw meta stores headers with it; the
        // prefix is only removed when the headers are copied into the request meta.
        List<String> contentEncodingList = meta.get("HEADER_Content-Encoding");
        //Content-Encoding is available, payload will be decompressed with gzip/deflate
        if(rawRequest.getRawBody().getPayload() != null && contentEncodingList != null && !contentEncodingList.isEmpty() && !contentEncodingList.get(0).isEmpty()) {
            //Validate if there is only one header for "Content-Encoding"
            if(contentEncodingList.size() == 1) {
                // The body is set before the operation checks, so a request with a bad method or
                // URI still goes through decompression before it is rejected.
                request.setBody(decompressPayload(rawRequest, contentEncodingList.get(0)));
            } else {
                throw new CompressingException("There was problem with Content-Encoding header in Request");
            }
        } else {
            request.setBody(rawRequest.getRawBody().getPayload());
        }
        // Both lists must hold exactly one entry. Zero entries fail here and more than one fail in
        // the else branch, and both failures report the two sizes.
        if(operation.isEmpty() || path.isEmpty()) {
            throw new IllegalArgumentException("Request has problem with Operation header or with path! Operation list contains "+operation.size()+" entries and Path list contains "+path.size()+" entries.");
        } else {
            if(operation.size() == 1 && path.size() == 1) {
                // For example, method "GET" and URI "/orders/7" give the operation "GET
                // /orders/7".
                StringBuffer operationBuffer = new StringBuffer(operation.get(0)).append(" ").append(path.get(0));
                request.setOperation(operationBuffer.toString());
                setMetadata(request, rawRequest.getMeta());
                setArguments(request, rawRequest.getMeta());
                // The raw meta must contain HTTP_PROTOCOL, because get(0) on an empty list throws
                // IndexOutOfBoundsException. The value is added after the header copy, so it sits
                // alongside the header-derived entries.
                request.getMeta().put("HTTP_PROTOCOL", rawRequest.getMeta().get("HTTP_PROTOCOL").get(0));
            } else {
                throw new IllegalArgumentException("Request has problem with Operation header or with path! Operation list contains "+operation.size()+" entries and Path list contains "+path.size()+" entries.");
            }
        }
        return request;
    }

    private void setArguments(Request request, ListMultimap<String, String> meta) {
        request.getArguments().putAll(parseMetaWithPrefix("ARGUMENT_", meta));
    }

    private void setMetadata(Request request, ListMultimap<String, String> meta) {
        request.getMeta().putAll(parseMetaWithPrefix("HEADER_", meta));
    }

    /**
     * Selects keys that contain the prefix and drops the first prefix.length() characters, keeping
     * all values of each key in order. For example, "HEADER_Accept" with ["a", "b"] becomes
     * "Accept" with ["a", "b"]. With no matching keys the result is an empty multimap.
     */
    private ListMultimap<String,String> parseMetaWithPrefix(String prefix, ListMultimap<String, String> meta) {
        ListMultimap<String, String> parsedMeta = ArrayListMultimap.create();
        Set<String> keys = meta.keySet();
        if(keys != null) {
            for(String key : keys) {
                if(key.contains(prefix)) {
                    parsedMeta.putAll(key.substring(prefix.length()), meta.get(key));
                }
            }
        }
        return parsedMeta;
    }

    /**
     * Matching is exact and case-sensitive, so "GZIP" is rejected as unsupported. That
     * CompressingException is not an IOException, so it passes the catch block, but the finally
     * block still runs.
     */
    private byte[] decompressPayload(RawRequest rawRequest, String contentEncoding) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(rawRequest.getRawBody().getPayload());
        InflaterInputStream inflaterInputStream = null;
        try {
            if("gzip".equals(contentEncoding)) {
                // The GZIPInputStream constructor reads the gzip header at once, so a payload that
                // is not gzip fails here with an IOException, which is wrapped below.
                inflaterInputStream = new GZIPInputStream(byteInputStream);
            } else if("deflate".equals(contentEncoding)) {
                inflaterInputStream = new InflaterInputStream(byteInputStream);
            } else {
                logger.error("Unsupported content encoding: " + contentEncoding + " specified in header Content-Encoding for decompressing payload of request");
                throw new CompressingException("Unsupported content encoding: " + contentEncoding + " specified in header Content-Encoding for decompressing payload of request");
            }
            // Copies until the compressed stream ends, so the whole inflated body is held in
            // memory.
            IOUtils.copy(inflaterInputStream, byteOutputStream);
            return byteOutputStream.toByteArray();
        } catch (IOException e) {
            logger.error("There was a error when decompressing payload from Request: ", e);
            throw new CompressingException("There was a error when decompressing payload from Request", e);
        } finally {
            // Failures while closing are only logged, so a decompressed result already returned is
            // not lost.
            try {
                byteInputStream.close();
                byteOutputStream.close();
                if(inflaterInputStream != null) {
                    inflaterInputStream.close();
                }
            } catch (IOException e) {
                logger.error("There was and error while trying to close ByteArrayInputStream after decompressing byte[] from RawRequest.", e);
            }
        }
    }
}
