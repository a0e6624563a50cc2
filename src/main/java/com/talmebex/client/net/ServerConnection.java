package com.talmebex.client.net;

import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Protocol;
import com.talmebex.shared.ProtocolException;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.SnapshotCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * The client's link to the server: one TCP socket, one reader thread, one writer thread, and a
 * heartbeat.
 *
 * <p>When the socket drops and a reconnect token is known, the reader tries to reclaim the slot:
 * {@link #RECONNECT_TRIES} tries, {@link #RECONNECT_GAP_MS} apart, before giving up and telling
 * the player.
 *
 * <p>All shared fields are volatile or concurrent, because the reader, writer and heartbeat
 * threads all touch them.
 */
public final class ServerConnection implements GameLink {

    /**
     * A snapshot and the nanoTime it was parsed at.
     */
    public record Received(Snapshot snapshot, long arrivedNanos) {
    }

    private static final Logger LOG = Logger.getLogger(ServerConnection.class.getName());

    private static final long PING_MS = 5_000;
    /** How long the server may stay silent before the connection is treated as dead. */
    private static final long SILENCE_LIMIT_MS = 15_000;
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    /** Quick tries to catch a network blip; a longer outage gives up rather than spinning forever. */
    private static final int RECONNECT_TRIES = 3;
    private static final long RECONNECT_GAP_MS = 2_000;
    /**
     * Queued by the reader after a drop to end that link's writer loop. The writer matches it with
     * equals.
     */
    private static final String STOP = "";

    /**
     * Holds only the newest snapshot. A newer STATE overwrites one the game has not read yet.
     */
    private final AtomicReference<Received> latest = new AtomicReference<>();
    private final ConcurrentLinkedQueue<Message> events = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService heartbeat =
            Executors.newSingleThreadScheduledExecutor(task -> daemon(task, "net-heartbeat"));

    /** Replaced wholesale each time a socket is opened. */
    private volatile Link link;
    private volatile boolean open;
    /** When the server last said anything, by nanoTime; drives the heartbeat's silence check. */
    private volatile long lastHeardNanos;
    /** The token that reclaims this slot after a drop; null until it is handed over. */
    private volatile String token;
    /**
     * Set only in connect, before open() starts the threads that read them, so Thread.start makes
     * them visible to those threads.
     */
    private String host;
    private int port;

    /**
     * Each socket gets its own queue, so a STOP queued for an old link never ends a new link's
     * writer.
     */
    private record Link(Socket socket, BlockingQueue<String> outgoing) {
    }

    public void connect(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        open();
        // Scheduled once per connect call. Reopen and reconnect keep using the heartbeat that is
        // already running.
        heartbeat.scheduleAtFixedRate(this::beat, PING_MS, PING_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Re-open to the address it already connected to, and say hello again.
     */
    public void reopen() throws IOException {
        open();
        // protocol version
        send(Message.of(MessageType.HELLO, Integer.toString(Protocol.VERSION)));
    }

    /** The reconnect token used to reclaim this client's slot after a drop. */
    public void token(String loginToken) {
        token = loginToken;
    }

    /** Non-blocking: the game loop must never wait on the network. */
    @Override
    public void send(Message message) {
        // The link is read once, so the check and the add use the same link. While closed, the
        // message is dropped, not held. The queue is unbounded, so add never blocks.
        Link current = link;
        if (open && current != null) {
            current.outgoing().add(MessageCodec.encode(message));
        }
    }

    /** The freshest snapshot, or null before the server's first one. Never waits. */
    @Override
    public Received latest() {
        return latest.get();
    }

    /**
     * Forget the buffered snapshot, so {@link #latest()} returns null until the next one arrives.
     */
    public void forgetSnapshot() {
        latest.set(null);
    }

    /** The next non-state message, or null. */
    public Message nextEvent() {
        return events.poll();
    }

    public boolean isOpen() {
        return open;
    }

    private void open() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        socket.setTcpNoDelay(true);
        Link fresh = new Link(socket, new LinkedBlockingQueue<>());
        // Reset before open goes true. Otherwise the heartbeat could pair the new link with the
        // old silence and close it at once.
        lastHeardNanos = System.nanoTime();
        link = fresh; // publish before the threads start, so they see this socket, not the old one
        open = true;
        daemon(() -> readLoop(fresh), "net-reader").start();
        daemon(() -> writeLoop(fresh), "net-writer").start();
    }

    /**
     * Runs every {@link #PING_MS}. Detects a SILENT socket, one the OS has not reset, and
     * otherwise sends a ping.
     *
     * <p>Closing the socket is what a drop looks like here: the reader is blocked in readLine on
     * that same socket, so the close wakes it with an IOException, and the ordinary reconnect
     * path does the rest.
     */
    private void beat() {
        Link current = link;
        if (!open || current == null) {
            return;
        }
        // With a 5 s ping and a 15 s limit, about three beats pass with no line at all, PONG
        // included, before the drop.
        long silentMs = (System.nanoTime() - lastHeardNanos) / 1_000_000;
        if (silentMs > SILENCE_LIMIT_MS) {
            LOG.warning("the server has been silent too long; dropping the connection");
            // The reader is blocked in readLine on this socket; closing it is what wakes it.
            closeQuietly(current.socket());
            return;
        }
        send(Message.of(MessageType.PING));
    }

    private void readLoop(Link mine) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(mine.socket().getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Any line counts as hearing from the server, including a PONG that handle() then
                // discards.
                lastHeardNanos = System.nanoTime();
                handle(line);
            }
        } catch (IOException e) {
            LOG.warning("lost the connection to the server: " + e.getMessage());
        }
        open = false;
        // This goes on this link's own queue, so only this link's writer stops.
        mine.outgoing().add(STOP);
        closeQuietly(mine.socket());

        // The socket is gone. Try to come back into the slot the server is holding.
        if (token != null && reconnect()) {
            return;
        }
        events.add(Message.of(MessageType.ERROR, "DISCONNECTED", "lost the connection to the server"));
    }

    /** A few quick tries to reopen the socket and reclaim the slot with the token. */
    private boolean reconnect() {
        events.add(Message.of(MessageType.ERROR, "RECONNECTING", "Reconnecting..."));
        // Worst case is three tries of up to 3 s connecting plus a 2 s sleep each, about 15 s. The
        // sleep also follows the last failure.
        for (int attempt = 1; attempt <= RECONNECT_TRIES; attempt++) {
            try {
                open();
                // protocol version
                send(Message.of(MessageType.HELLO, Integer.toString(Protocol.VERSION)));
                send(Message.of(MessageType.RECONNECT, token));
                LOG.info("reconnected on try " + attempt);
                return true;
            } catch (IOException e) {
                LOG.warning("reconnect try " + attempt + " failed: " + e.getMessage());
                try {
                    Thread.sleep(RECONNECT_GAP_MS);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the retries at once and keeps the flag set.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    private void handle(String line) {
        try {
            Message message = MessageCodec.decode(line);
            if (message.type() == MessageType.STATE) {
                // Stamped at parse time so the game can tell how old the snapshot is.
                latest.set(new Received(SnapshotCodec.fromMessage(message), System.nanoTime()));
            } else if (message.type() != MessageType.PONG) { // a heartbeat is not news
                events.add(message);
            }
        } catch (ProtocolException e) {
            // A bad line, including an unreadable snapshot, is reported, and the reader keeps
            // going.
            LOG.warning("bad line from the server (" + e.getMessage() + "): " + line);
            events.add(Message.of(MessageType.ERROR, "BAD_LINE",
                    "a message from the server could not be read"));
        }
    }

    private void writeLoop(Link mine) {
        try (BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(mine.socket().getOutputStream(), StandardCharsets.UTF_8))) {
            String line;
            while (!(line = mine.outgoing().take()).equals(STOP)) {
                out.write(line);
                out.write('\n');
                // Flushed per line so each message leaves at once. With TCP_NODELAY it is not held
                // back either.
                out.flush();
            }
        } catch (IOException e) {
            // Closing the socket wakes the reader, which then takes the drop and reconnect path.
            closeQuietly(mine.socket());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            LOG.fine("socket close failed: " + e.getMessage());
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

}
