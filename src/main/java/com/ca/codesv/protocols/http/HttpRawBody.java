package com.ca.codesv.protocols.http;

import com.ca.codesv.sdk.RawBody;

/**
 * Raw HTTP message: start line and header bytes beside the payload.
 */
public class HttpRawBody extends RawBody {

    /**
     * AgentJettyHandler fills both fields with CRLF-terminated lines. No blank line separates the
     * headers from the payload.
     */
    private byte[] operationLine;
    private byte[] headers;

    public byte[] getOperationLine() {
        return operationLine;
    }

    public void setOperationLine(byte[] operationLine) {
        this.operationLine = operationLine;
    }

    public byte[] getHeaders() {
        return headers;
    }

    public void setHeaders(byte[] headers) {
        this.headers = headers;
    }
}
