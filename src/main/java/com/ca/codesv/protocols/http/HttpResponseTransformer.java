/*
 * Turns a generic Response back into a RawResponse with an HttpRawBody. transformResponse first
 * checks that a non-empty Status value is set. It then compresses the body when there is exactly
 * one non-empty Content-Encoding value of gzip or deflate. Next it renders every meta entry except
 * Status as header lines, and builds the status line from the protocol version and the status
 * code. The meta multimap is attached to the RawResponse as it is, and the header and status-line
 * bytes are encoded with HttpRawMessageWrapper.HEADER_CHARSET.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.exception.CompressingException;
import com.ca.codesv.protocols.http.exception.ResponseValidationException;
import com.ca.codesv.protocols.http.parsers.HttpRawMessageWrapper;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;
import com.google.common.collect.ListMultimap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseTransformer implements ResponseTransformer {
    private static final Logger logger = LoggerFactory.getLogger(HttpResponseTransformer.class);

    /**
     * Each name listed here must map to at least one value, and its first value must be non-null
     * and non-empty, or validation fails.
     */
    private String[] requiredHeaders = new String[]{"Status"};

    @Override
    public RawResponse transformResponse(Response response) throws ResponseValidationException {
        logger.debug("Transforming Response to RawResponse");
        validateResponseConfiguration(response);
        final RawResponse rawResponse = new RawResponse();
        ListMultimap<String, String> meta = response.getMetaData();
        // Response meta uses plain header names, unlike the HEADER_ prefixed keys on the request
        // side.
        List<String> contentEncodingList = meta.get("Content-Encoding");
        final HttpRawBody rawBody = new HttpRawBody();
        if(response.getBody() != null && contentEncodingList != null && !contentEncodingList.isEmpty() && !contentEncodingList.get(0).isEmpty()) {
            if(contentEncodingList.size() == 1) {
                rawBody.setPayload(compressPayload(response, contentEncodingList.get(0)));
            } else {
                throw new CompressingException("There was problem with Content-Type header in Response ");
            }
        } else {
            rawBody.setPayload(response.getBody());
        }
        // The RawResponse gets the full meta, including Status and any HTTP_PROTOCOL entry, while
        // only the header bytes built below leave Status out.
        rawResponse.setMeta(response.getMetaData());
        processHeaders(rawBody, response.getMetaData());
        rawBody.setOperationLine(generateFirstResponseLine(response.getMetaData()).getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
        rawResponse.setRawBody(rawBody);
        return rawResponse;
    }

    /**
     * Writes one "Name: value\r\n" line per value, so a header with two values produces two lines.
     * For example, {Content-Type:[text/plain], Status:[200]} gives "Content-Type: text/plain\r\n".
     * No blank line after the headers is added here, and line order follows the multimap's key
     * order.
     */
    private void processHeaders(HttpRawBody rawBody, ListMultimap<String, String> metaData) {
        StringBuffer headersBody = new StringBuffer();
        if(metaData.size() > 0) {
            for(String key: metaData.keySet()) {
                // Status is skipped case-insensitively because it goes into the status line, not
                // into the header block.
                if(!key.equalsIgnoreCase("Status")) {
                    for(String header : metaData.get(key)) {
                        headersBody.append(key).append(": ").append(header).append("\r\n");
                    }
                }
            }
        }
        rawBody.setHeaders(headersBody.toString().getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
    }

    /**
     * For example, a missing Status, or a Status whose first value is "", throws with the message:
     * Header field "Status" is required to be configured.
     */
    private void validateResponseConfiguration(Response response) throws ResponseValidationException{
        for(String requiredHeader : requiredHeaders){
            final List<String> headers = response.getMetaData().get(requiredHeader);
            final StringBuffer sb = new StringBuffer().append("Header field \"").append(requiredHeader).append("\" is required to be configured.") ;
            if(headers.isEmpty()) {
                throw new ResponseValidationException(sb.toString());
            } else {
                final String header = headers.get(0);
                if(header == null || header.isEmpty()){
                    throw new ResponseValidationException(sb.toString());
                }
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, and an unsupported name throws CompressingException
     * before any stream is opened.
     */
    private byte[] compressPayload(Response response, String contentEncoding) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DeflaterOutputStream deflaterOutputStream = null;
        try {
            if("gzip".equals(contentEncoding)) {
                deflaterOutputStream = new GZIPOutputStream(byteOutputStream);
            } else if("deflate".equals(contentEncoding)) {
                deflaterOutputStream = new DeflaterOutputStream(byteOutputStream);
            } else {
                logger.error("Unsupported content encoding: " + contentEncoding + " specified in header Content-Encoding for compressing payload of response");
                throw new CompressingException("Unsupported content encoding: " + contentEncoding + " specified in header Content-Encoding for compressing payload of response");
            }
            deflaterOutputStream.write(response.getBody());
            // finish() writes the remaining deflated data and, for gzip, the trailer into
            // byteOutputStream. Without it toByteArray would return truncated data.
            deflaterOutputStream.finish();
            return byteOutputStream.toByteArray();
        } catch (IOException e) {
            logger.error("There was a error when compressing payload from Response: ", e);
            throw new CompressingException("There was a error when compressing payload from Response", e);
        } finally {
            try {
                if(deflaterOutputStream != null) {
                    deflaterOutputStream.close();
                }
                byteOutputStream.close();
            } catch (IOException e) {
                logger.error("There was and error while trying to close ByteArrayInputStream after compressing byte[] from Response.", e);
            }
        }

    }

    /**
     * Builds "version code reason\r\n". For example, HTTP/1.1 and Status "404" give "HTTP/1.1 404
     * Not Found\r\n".
     */
    private String generateFirstResponseLine(ListMultimap<String, String> meta) {
        final StringBuffer firstLine = new StringBuffer();
        String httpProtocolVersion;
        final List<String> httpProtocolVersionList = meta.get("HTTP_PROTOCOL");
        // When the response sets no HTTP_PROTOCOL, the version is taken from the request bound to
        // the current thread, so this must run on the thread that handled that request.
        if(httpProtocolVersionList.isEmpty()) {
            final Request request = GenericMatchers.getRequestAccessor().getThreadRequest();
            httpProtocolVersion = request.getMeta().get("HTTP_PROTOCOL").get(0);
        } else {
            httpProtocolVersion = httpProtocolVersionList.get(0);
        }
        String statusCode = meta.get("Status").get(0);
        // Integer.valueOf throws NumberFormatException for a non-numeric Status. A code Jetty does
        // not know gives a null Code, which leaves an empty reason after the trailing space.
        HttpStatus.Code code = HttpStatus.getCode(Integer.valueOf(statusCode));
        String statusMessage = code == null ? "" : code.getMessage();
        firstLine.append(httpProtocolVersion).append(" ").append(statusCode).append(" ").append(statusMessage).append("\r\n");
        return firstLine.toString();
    }

}
