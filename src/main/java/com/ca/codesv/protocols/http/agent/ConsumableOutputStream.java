/*
 * OutputStream that forwards every written byte to an OutputStreamConsumer, in ByteBuffers of at
 * most 8 KiB. The array writes read Content-Length from the first write of a message and count the
 * body bytes that follow. When the count reaches the declared length, a zero-length buffer is sent
 * and the counters reset for the next message. close() reports end of input to the consumer.
 */
package com.ca.codesv.protocols.http.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.BufferUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumableOutputStream extends OutputStream {
    /**
     * Writes longer than this are cut into several buffers, and all but the last are exactly this
     * size.
     */
    private static final int JETTY_INPUT_BUFFER_LENGTH = 8 * 1024;
    private static final Logger logger = LoggerFactory.getLogger(ConsumableOutputStream.class);
    /**
     * A zero-length marker for the end of a message, not end of stream; close() calls addInputEof
     * for that.
     */
    private static final ByteBuffer EOF = BufferUtil.allocate(0);

    private final OutputStreamConsumer consumer;

    /**
     * -1 means the next array write is treated as the start of a message and parsed for
     * Content-Length.
     */
    private int expectedBodyLength = -1;
    private int actualBodyLength = 0;

    public ConsumableOutputStream(OutputStreamConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void write(int b) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("write byte: {}", b);
        }
        // Single-byte writes bypass the length tracking, so they never advance the body count or
        // trigger the marker.
        consumer.addInput(ByteBuffer.wrap(new byte[]{(byte) b}));
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (logger.isTraceEnabled()) {
            logger.trace("write offset: {}", new String(b,off,len, Charset.forName("ASCII")));
        }

        byte[] buffer = new byte[len];
        System.arraycopy(b, off, buffer, 0, len);
        // For example, a first write with "Content-Length: 10" and 4 bytes after the blank line
        // sets expected to 10 and actual to 4. A following 6-byte write brings actual to 10, which
        // sends the marker and resets.
        if (expectedBodyLength == -1) {
            expectedBodyLength = parseContentLength(buffer);
        } else {
            actualBodyLength += buffer.length;
        }

        byte[][] splittedBuffer = splitBytes(buffer, JETTY_INPUT_BUFFER_LENGTH);
        for (byte[] array : splittedBuffer) {
            consumer.addInput(ByteBuffer.wrap(array));
        }
        // Without a Content-Length header, expected becomes 0 while actual stays 0, so the marker
        // is sent right after the header write.
        if (actualBodyLength == expectedBodyLength){
            consumer.addInput(EOF);
            expectedBodyLength = -1;
            actualBodyLength = 0;
        }

    }

    @Override
    public void write(byte[] b) throws IOException {
        // The offset variant tracks the body length and logs the bytes.
        write(b, 0, b.length);
    }

    @Override
    public void close() throws IOException {
        logger.trace("close");
        consumer.addInputEof();
    }

    /**
     * Returns ceil(length / chunkSize) arrays. For example, 20000 bytes with chunkSize 8192 give 3
     * arrays of 8192, 8192 and 3616 bytes, and empty data gives no arrays, so nothing is
     * forwarded.
     */
    private byte[][] splitBytes(byte[] data, int chunkSize) {
        if (data == null) {
            return new byte[][]{};
        }

        final int length = data.length;
        final byte[][] dest = new byte[(length + chunkSize - 1) / chunkSize][];

        int destIndex = 0;
        int stopIndex = 0;

        for (int startIndex = 0; startIndex + chunkSize <= length; startIndex += chunkSize) {
            stopIndex += chunkSize;
            dest[destIndex++] = Arrays.copyOfRange(data, startIndex, stopIndex);
        }
        if (stopIndex < length) {
            dest[destIndex] = Arrays.copyOfRange(data, stopIndex, length);
        }
        return dest;
    }

    /**
     * Decodes with the platform default charset. The match is case-sensitive, and since "." does
     * not cross line breaks, the header may sit on any line. As a side effect, every byte after
     * the first blank line of this write is added to actualBodyLength.
     */
    private int parseContentLength(byte[] buffer) {
        final String request = new String(buffer);

        int requestContentLength = 0;
        String pattern = ".*Content-Length:\\s*([^\\n\\r]*)";
        Pattern headerPattern = Pattern.compile(pattern);
        Matcher headerMatcher = headerPattern.matcher(request);

        if (headerMatcher.find()) {
            Pattern contentLengthPattern = Pattern.compile("\r?\n\r?\n");
            Matcher contentLengthMatcher = contentLengthPattern.matcher(request);

            if (contentLengthMatcher.find()) {
                int bodyStart = contentLengthMatcher.end();
                actualBodyLength += (buffer.length - bodyStart);
            }
            String contentLength = headerMatcher.group(1).trim();
            // A value that is not a plain integer after trimming, such as "12abc", throws
            // NumberFormatException.
            requestContentLength = Integer.valueOf(contentLength);

        }

        return requestContentLength;
    }


}
