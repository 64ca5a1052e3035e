package com.ca.codesv.protocols.http.parsers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * ISO-8859-1 maps every byte to exactly one char, so header bytes survive a round trip unchanged.
 */
public class HttpRawMessageWrapper {

    /**
     * Charset of the HTTP start line and header bytes.
     */
    public static final Charset HEADER_CHARSET = StandardCharsets.ISO_8859_1;
}
