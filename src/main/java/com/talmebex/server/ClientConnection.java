package com.talmebex.server;

import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.ProtocolException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One connected client socket: a reader thread feeding a {@link Listener},
 * and a writer thread draining a bounded queue onto the socket.
 *
 * <p>A slow or dead client must never stall anything else, so {@link #send}
 * never blocks: it offers the message and disconnects the client if the
 * queue cannot accept it.
 */
public final class ClientConnection implements MessageSink {

    /** Receives the traffic and lifecycle events of one connection. */
    public interface Listener {
        void onMessage(ClientConnection connection, Message message);

        void onClosed(ClientConnection connection);
    }

    private static final Logger LOG = Logger.getLogger(ClientConnection.class.getName());
    /**
     * Up to 256 unsent messages are held before the client counts as stalled and is dropped.
     */
    private static final int QUEUE_CAPACITY = 256;

    private final Socket socket;
    private final Listener listener;
    private final OutgoingQueue outgoing = new OutgoingQueue(QUEUE_CAPACITY);
    private final AtomicBoolean closed = new AtomicBoolean();

    /** The account bound to this socket, if any. */
    private Session session;

    /** Set once the session has been taken; no new one may be bound. */
    private boolean dropped;

    /** When the client was last heard from, on the host's monotonic clock. */
    private volatile long lastHeardNanos = System.nanoTime();

    public ClientConnection(Socket socket, Listener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    public synchronized Session session() {
        return session;
    }

    public synchronized void unbindSession() {
        session = null;
    }

    public synchronized boolean bindSession(Session newSession) {
        // Once dropSession has run, binding is refused, so a session taken away cannot be replaced
        // on this socket.
        if (dropped) {
            return false;
        }
        session = newSession;
        return true;
    }

    /** Marks the session taken so no new one can be bound, and returns it. */
    synchronized Session dropSession() {
        dropped = true;
        return session;
    }

    /** Milliseconds since the client was last heard from. */
    public long silentMs() {
        // Measured on the monotonic nanoTime clock, so wall-clock changes do not affect it. The
        // division truncates, so 1.9 ms reads as 1.
        return (System.nanoTime() - lastHeardNanos) / 1_000_000;
    }

    /** Starts the reader and writer threads for this connection. */
    public void start() {
        thread(this::readLoop, "reader").start();
        thread(this::writeLoop, "writer").start();
    }

    @Override
    public void send(Message message) {
        // The offer does not block. A full queue means the client is not draining its socket, and
        // closing it keeps the sender from waiting on it.
        if (!outgoing.offer(message)) {
            LOG.warning("client queue full of unsent messages; disconnecting it");
            close();
        }
    }

    private void readLoop() {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Any line counts as hearing from the client, even one that fails to decode.
                lastHeardNanos = System.nanoTime();
                handle(line);
            }
        } catch (IOException e) {
            // Abrupt disconnects are expected; the close below reports them.
            LOG.fine("connection read failed: " + e.getMessage());
        }
        close();
    }

    private void handle(String line) {
        Message message;
        try {
            message = MessageCodec.decode(line);
        } catch (ProtocolException e) {
            // A line that fails to decode is answered with an error, and the connection stays
            // open.
            send(Message.of(MessageType.ERROR, "BAD_LINE", "the line could not be read"));
            return;
        }
        try {
            listener.onMessage(this, message);
        } catch (RuntimeException e) {
            // A malformed message or a rule violation from this player must
            // not kill the reader thread or take the server with it.
            LOG.log(Level.WARNING, "message handling failed", e);
            send(Message.of(MessageType.ERROR, "BAD_REQUEST", "the request could not be handled"));
        }
    }

    private void writeLoop() {
        try (BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
            Message message;
            // A null from take ends the loop, after which the connection closes.
            while ((message = outgoing.take()) != null) {
                out.write(MessageCodec.encode(message));
                out.write('\n');
                // Flushed per message so each line goes out at once instead of waiting in the
                // buffer.
                out.flush();
            }
        } catch (IOException e) {
            LOG.fine("connection write failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
    }

    /** Closes the socket exactly once; safe to call from either thread. */
    public void close() {
        // Both threads, and a failed send, can reach here. The compare-and-set makes the queue and
        // socket close once and onClosed fire once.
        if (closed.compareAndSet(false, true)) {
            // The queue is closed before the socket so the writer can stop. Closing the socket
            // makes a read blocked in readLine throw, which ends the reader.
            outgoing.close();
            try {
                socket.close();
            } catch (IOException e) {
                LOG.fine("socket close failed: " + e.getMessage());
            }
            // Runs on whichever thread closed first, possibly a thread calling send rather than
            // this connection's own.
            listener.onClosed(this);
        }
    }

    private Thread thread(Runnable task, String role) {
        Thread thread = new Thread(task, role + "-" + socket.getRemoteSocketAddress());
        // Daemon threads, so open connections do not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        return thread;
    }
}
