/*
 * Bridges a client's TLS byte stream and a plaintext consumer through one SSLEngine. Callers on
 * any thread only queue events: client ciphertext, outgoing plaintext, client end of input and
 * close. The worker takes these in order, merges each into its buffer and drives the engine until
 * nothing more can be done. Decrypted bytes go to the consumer as fresh buffers, and encrypted
 * bytes are written and flushed to the client stream. The worker ends on a close event, an I/O
 * failure or an interrupt.
 */
package com.ca.codesv.protocols.ssl;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.OutputStreamConsumer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side of TLS for one virtual connection: ciphertext from the client is unwrapped and handed
 * to the plaintext consumer, plaintext written to {@link #getOutputStream()} is wrapped and written
 * to the client.
 *
 * <p>All engine work runs on one daemon thread started by {@link #start()}: the client's pipe is
 * small, so the client's own writing thread must never write the handshake reply.
 */
public class SslServer {

    private static final Logger logger = LoggerFactory.getLogger(SslServer.class);
    /**
     * Zero-length source for wraps that only emit handshake or closing records.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine engine;
    private final OutputStream toClient;
    private final OutputStreamConsumer plaintextConsumer;
    /**
     * The only hand-off between callers and the worker; after start() the fields below are touched
     * by the worker thread alone.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    private final Thread worker = new Thread(this::run, "ssl-server");

    /**
     * Ciphertext received but not yet unwrapped, kept in write mode: position is the number of
     * bytes held.
     */
    private ByteBuffer clientData;
    private ByteBuffer plaintext;
    private ByteBuffer toClientData;
    /**
     * Plaintext waiting for encryption, in write mode; it is wrapped only once the engine is no
     * longer handshaking.
     */
    private ByteBuffer outgoing = ByteBuffer.allocate(0);
    /**
     * Keeps the consumer's end-of-input call to one, though the client-EOF, CLOSED-result and
     * failure paths can each reach it.
     */
    private boolean eofDelivered;

    /**
     * Creates the engine with the key of the configured key store; fails when the store cannot be
     * read, e.g. for a wrong password.
     */
    public SslServer(HttpConnection.HttpsConfigurationBuilder config, OutputStream toClient,
            OutputStreamConsumer plaintextConsumer) throws IOException, GeneralSecurityException {
        // A missing password reaches the key store and the key manager factory as null.
        final char[] password = config.getKeyStorePassword() == null
                ? null : config.getKeyStorePassword().toCharArray();
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(config.getKeyStorePath())) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        this.engine = context.createSSLEngine();
        this.engine.setUseClientMode(false);
        this.toClient = toClient;
        this.plaintextConsumer = plaintextConsumer;
        // Buffers start at the session's record and application sizes and grow on demand through
        // append and enlarge.
        this.clientData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        this.plaintext = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        this.toClientData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // Daemon, so an open connection does not keep the JVM alive.
        this.worker.setDaemon(true);
    }

    /**
     * Starts the thread that does the TLS work of this connection.
     */
    public void start() {
        worker.start();
    }

    /**
     * Plaintext written here is encrypted to the client; closing it closes the connection.
     */
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // The caller may reuse its array once write returns, while the worker reads the
                // bytes later.
                byte[] copy = new byte[len];
                System.arraycopy(b, off, copy, 0, len);
                events.add(new Event(EventType.PLAINTEXT, copy));
            }

            @Override
            public void close() {
                // FIFO order means plaintext written before close is encrypted before the closing
                // record.
                events.add(new Event(EventType.CLOSE, null));
            }
        };
    }

    /**
     * Ciphertext from the client.
     */
    public void addClientInput(ByteBuffer data) {
        if (data.hasRemaining()) {
            byte[] copy = new byte[data.remaining()];
            // Consumes the caller's buffer, moving its position to the limit; empty input is
            // dropped without an event.
            data.get(copy);
            events.add(new Event(EventType.CLIENT_DATA, copy));
        }
    }

    /**
     * The client will send nothing more.
     */
    public void addClientInputEof() {
        events.add(new Event(EventType.CLIENT_EOF, null));
    }

    private void run() {
        try {
            while (true) {
                final Event event = events.take();
                switch (event.type) {
                    case CLIENT_DATA:
                        clientData = append(clientData, event.data);
                        break;
                    case PLAINTEXT:
                        outgoing = append(outgoing, event.data);
                        break;
                    case CLIENT_EOF:
                        closeInbound();
                        break;
                    // The worker returns right after closing, so events queued later are never
                    // handled.
                    case CLOSE:
                        closeOutbound();
                        return;
                }
                process();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            logger.debug("TLS connection ended: {}", e.toString());
            try {
                closeOutbound();
            } catch (IOException ignored) {
                logger.trace("Client stream already closed", ignored);
            }
            deliverEof();
        }
    }

    /**
     * Drives the engine until it can go no further with the data at hand.
     */
    private void process() throws IOException {
        boolean progress = true;
        while (progress) {
            // Status is re-read on each pass, and the loop ends when a step neither consumes nor
            // produces, e.g. when an unwrap needs more client bytes.
            switch (engine.getHandshakeStatus()) {
                // Tasks run inline on the worker; progress stays true, so the status is checked
                // again.
                case NEED_TASK:
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    break;
                case NEED_WRAP:
                    progress = wrap(EMPTY);
                    break;
                case NEED_UNWRAP:
                    progress = unwrap();
                    break;
                default:
                    progress = unwrap();
                    if (outgoing.position() > 0) {
                        // Flip to read mode for wrap, then compact keeps untaken bytes in write
                        // mode; 10 queued bytes all consumed leave position 0.
                        outgoing.flip();
                        progress |= wrap(outgoing);
                        outgoing.compact();
                    }
            }
        }
    }

    private boolean unwrap() throws IOException {
        if (engine.isInboundDone()) {
            return false;
        }
        clientData.flip();
        final SSLEngineResult result = engine.unwrap(clientData, plaintext);
        clientData.compact();
        // The buffer grows to at least the application size or double its capacity, and returning
        // true makes process retry.
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            plaintext = enlarge(plaintext, engine.getSession().getApplicationBufferSize());
            return true;
        }
        if (plaintext.position() > 0) {
            plaintext.flip();
            // A fresh buffer is handed over because plaintext is cleared and reused straight
            // after.
            final ByteBuffer copy = ByteBuffer.allocate(plaintext.remaining());
            copy.put(plaintext).flip();
            plaintext.clear();
            plaintextConsumer.addInput(copy);
        }
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
            deliverEof();
        }
        // An underflow consumes and produces nothing, so this returns false until more client data
        // is appended.
        return result.bytesConsumed() > 0 || result.bytesProduced() > 0;
    }

    private boolean wrap(ByteBuffer source) throws IOException {
        SSLEngineResult result;
        while ((result = engine.wrap(source, toClientData)).getStatus()
                == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            toClientData = enlarge(toClientData, engine.getSession().getPacketBufferSize());
        }
        if (toClientData.position() > 0) {
            toClientData.flip();
            toClient.write(toClientData.array(), 0, toClientData.limit());
            toClient.flush();
            toClientData.clear();
        }
        return result.bytesConsumed() > 0 || result.bytesProduced() > 0;
    }

    /**
     * Sends close_notify (or a pending alert) and closes the client's stream.
     */
    private void closeOutbound() throws IOException {
        engine.closeOutbound();
        // Stops at outbound done or at a wrap without progress, so it cannot spin.
        while (!engine.isOutboundDone() && wrap(EMPTY)) {
            // wraps until the closing record is out
        }
        toClient.close();
    }

    private void closeInbound() {
        try {
            // closeInbound throws when the client ended without close_notify; this is logged, and
            // end of input is delivered either way.
            engine.closeInbound();
        } catch (SSLException e) {
            logger.debug("Client input ended without close_notify: {}", e.getMessage());
        }
        deliverEof();
    }

    private void deliverEof() {
        if (!eofDelivered) {
            eofDelivered = true;
            plaintextConsumer.addInputEof();
        }
    }

    private static ByteBuffer append(ByteBuffer buffer, byte[] data) {
        // Write mode assumed: capacity 100, position 90 and 20 new bytes leave 10 remaining, so
        // enlarge(buffer, 110) allocates max(110, 200) = 200 and the put leaves position 110.
        final ByteBuffer target = buffer.remaining() < data.length
                ? enlarge(buffer, buffer.position() + data.length) : buffer;
        return target.put(data);
    }

    private static ByteBuffer enlarge(ByteBuffer buffer, int size) {
        // Returns a write-mode copy; the old buffer is left flipped and must not be used again.
        final ByteBuffer larger = ByteBuffer.allocate(Math.max(size, buffer.capacity() * 2));
        buffer.flip();
        return larger.put(buffer);
    }

    private enum EventType { CLIENT_DATA, PLAINTEXT, CLIENT_EOF, CLOSE }

    private static final class Event {
        private final EventType type;
        private final byte[] data;

        private Event(EventType type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }
}
