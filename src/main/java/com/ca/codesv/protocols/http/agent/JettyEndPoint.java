package com.ca.codesv.protocols.http.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.eclipse.jetty.io.ByteArrayEndPoint;
import org.eclipse.jetty.util.BufferUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty side of a virtual socket: input comes from the client's writes, output goes to the stream
 * the client reads.
 */
public class JettyEndPoint extends ByteArrayEndPoint {

    private static final Logger logger = LoggerFactory.getLogger(JettyEndPoint.class);

    private final ConnectionHolder connectionHolder;
    private final AgentLocalConnector connector;
    /**
     * Volatile because flush and doClose run on Jetty's threads, not on the thread that sets the
     * stream.
     */
    private volatile OutputStream outputStream;

    public JettyEndPoint(ConnectionHolder connectionHolder, AgentLocalConnector connector) {
        super(connector.getScheduler(), connector.getIdleTimeout());
        this.connectionHolder = connectionHolder;
        this.connector = connector;
    }

    public ConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

    public void setOutputStreamReference(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Jetty reads the input on its own threads: run on the writing client's thread, the response
     * would fill the client's pipe while nobody reads it.
     */
    @Override
    public void addInput(ByteBuffer in) {
        addInputAndExecute(in);
    }

    public void addInputEof() {
        // Tells Jetty the client will write no more input.
        addInputEOF();
    }

    @Override
    protected void execute(Runnable task) {
        connector.getExecutor().execute(task);
    }

    @Override
    public boolean flush(ByteBuffer... buffers) throws IOException {
        for (ByteBuffer buffer : buffers) {
            if (buffer.hasRemaining()) {
                // Everything is written synchronously and flush always returns true, so Jetty
                // never waits for a partial write.
                outputStream.write(BufferUtil.toArray(buffer));
                // Moving position to limit marks the buffer as consumed; otherwise Jetty would see
                // bytes left and write them again.
                buffer.position(buffer.limit());
            }
        }
        outputStream.flush();
        // Counts as activity, so the idle timeout starts over.
        notIdle();
        return true;
    }

    /**
     * Closing the stream lets the client read the end of the stream.
     */
    @Override
    public void doClose() {
        super.doClose();
        try {
            // The stream is null when no output stream was ever set.
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            logger.debug("Closing the client stream failed", e);
        }
        // Called last, after the client stream is closed.
        connector.invokeOnEndPointClosed(this);
    }
}
