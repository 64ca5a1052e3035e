package com.ca.codesv.sdk;

/**
 * Payload of a message as it came over or goes back over the wire.
 */
public class RawBody {

    /**
     * Null until setPayload is called.
     */
    private byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
