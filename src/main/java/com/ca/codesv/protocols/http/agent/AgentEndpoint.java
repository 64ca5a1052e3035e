/*
 * Bridges a client-side pair of streams to a Jetty endpoint. Bytes the client writes to
 * getOutputStream go through ConsumableOutputStream into this object's addInput and addInputEof.
 * These pass them straight to the endpoint, or, on secure connections, to the SslServer. The
 * endpoint writes its output into serverReadStream, which is either the pipe feeding
 * getInputStream directly or the SslServer's stream, which was given that pipe. Reads on
 * getInputStream wait at most soTimeout milliseconds for data.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.protocols.ssl.SslServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.util.BufferUtil;

public class AgentEndpoint implements OutputStreamConsumer {
    
    private final JettyEndPoint endPoint;
    private final SslServer sslServer;

    private ConsumableOutputStream clientOutputStream;
    private PipedInputStream clientInputStream;
    /**
     * Volatile because one thread sets it while another may be blocked in awaitInput reading it. A
     * value of 0 or less skips the timed wait, and reads fall back to PipedInputStream's own
     * blocking.
     */
    private volatile int soTimeout;

    public AgentEndpoint(final JettyEndPoint endPoint) throws IOException {
        final PipedOutputStream clientWriteStream = new PipedOutputStream();
        final HttpConnectionWrapper connectionWrapper = endPoint.getConnectionHolder().getConnection();
        final OutputStream serverReadStream;


        if (connectionWrapper.isSecure()) {
            try {
                this.sslServer = new SslServer(
                        connectionWrapper.getHttpsConfiguration(),
                        clientWriteStream,
                        new OutputStreamConsumer() {
                    @Override
                    public void addInput(ByteBuffer data) {
                        endPoint.addInput(data);
                        // each chunk is followed by a zero-length input
                        endPoint.addInput(BufferUtil.allocate(0));
                    }
                    @Override
                    public void addInputEof() {
                        endPoint.addInputEof();
                    }
                });
                serverReadStream = sslServer.getOutputStream();
                sslServer.start();
            } catch (Exception e) {
                // Any failure while building or starting the SSL server is rethrown unchecked, so
                // the constructor only declares IOException from the pipe setup.
                throw new RuntimeException("SSL server cannot be initialized.", e);
            }
        } else {
            // Without TLS the endpoint's output goes straight into the pipe that the client reads.
            serverReadStream = clientWriteStream;
            this.sslServer = null;
        }

        this.endPoint = endPoint;
        // The endpoint needs this stream before any request arrives, so it is set before the
        // client streams are handed out.
        this.endPoint.setOutputStreamReference(serverReadStream);
        this.clientOutputStream = new ConsumableOutputStream(this);
        // The overrides keep PipedInputStream's synchronized monitor, so wait() in awaitInput
        // releases the same lock that the pipe's writer uses to notify readers.
        this.clientInputStream = new PipedInputStream(clientWriteStream) {
            @Override
            public synchronized int read() throws IOException {
                awaitInput();
                return super.read();
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                awaitInput();
                return super.read(b, off, len);
            }

            /**
             * Honours the socket's read timeout; the writer's flush and close wake it.
             */
            private void awaitInput() throws IOException {
                // The deadline is fixed once, so wakeups without data do not extend it. With
                // soTimeout 5000 and no data, the loop throws after about 5 seconds. It exits
                // early when data arrives (in >= 0) or the endpoint closes, and then the normal
                // read runs.
                final long deadline = System.currentTimeMillis() + soTimeout;
                while (soTimeout > 0 && in < 0 && endPoint.isOpen()) {
                    final long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        throw new SocketTimeoutException("Read timed out");
                    }
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
        };
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    @Override
    public void addInput(ByteBuffer data) {
        // On secure connections the client bytes go to the SslServer, whose consumer above
        // forwards the result to the endpoint.
        if (sslServer != null) {
            sslServer.addClientInput(data);
        } else {
            endPoint.addInput(data);
        }
    }

    @Override
    public void addInputEof() {
        if (sslServer != null) {
            sslServer.addClientInputEof();
        } else {
            endPoint.addInputEof();
        }
    }

    public OutputStream getOutputStream() {
        return clientOutputStream;
    }

    public InputStream getInputStream() {
        return clientInputStream;
    }
}
