package com.ca.codesv.protocols.http.agent;

import java.nio.ByteBuffer;

/**
 * Receives the bytes a client writes to a virtual socket, and the end of its input.
 */
public interface OutputStreamConsumer {

    void addInput(ByteBuffer data);

    /**
     * Marks that the client will write no more input.
     */
    void addInputEof();
}
