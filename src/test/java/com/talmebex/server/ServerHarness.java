/*
 * Starts a real Server on a free port over a Storage file in the given folder, and gives tests
 * socket Clients that send MessageCodec lines and wait for wanted replies. Construction opens
 * storage, merges setting overrides into its config, optionally swaps the drop table and starts
 * the server; close stops the server and then closes storage. Each Client runs a daemon reader
 * thread that decodes every incoming line into a queue. The expect methods poll that queue under a
 * 15 second deadline, discarding messages that do not match. The helpers build on each other:
 * register uses connect, and startMatch takes two registered clients.
 */
package com.talmebex.server;

import com.talmebex.server.db.Storage;
import com.talmebex.shared.DropEntry;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * A real {@link Server} on port 0 over a database file in a temporary folder, as ServerMain joins
 * them, and socket clients that speak {@link MessageCodec} to it. Settings may be overridden to
 * make timers short. Public, with its overriding constructor and its server, for the client's tests
 * in other packages.
 */
public final class ServerHarness implements AutoCloseable {

    /**
     * Every account the harness registers gets this password, so tests can log in again with it.
     */
    static final String PASSWORD = "secret-pw";

    final Storage storage;
    public final Server server;

    ServerHarness(Path dir) throws IOException, SQLException {
        this(dir, Map.of());
    }

    public ServerHarness(Path dir, Map<String, Double> overrides) throws IOException, SQLException {
        this(dir, overrides, null);
    }

    /** As above, with the random drop table replaced by {@code drops} unless it is null. */
    ServerHarness(Path dir, Map<String, Double> overrides, List<DropEntry> drops)
            throws IOException, SQLException {
        storage = Storage.open(dir.resolve("data").resolve("test.db"));
        // Overrides apply to this server's config only; withSettings copies the stored settings
        // before changing them.
        GameConfig config = withSettings(storage.config(), overrides);
        if (drops != null) {
            config = new GameConfig(config.troops(), config.towers(), config.upgrades(),
                    config.powers(), config.settings(), drops);
        }
        // Port 0 lets the system pick a free port; clients read it back through server.port().
        server = new Server(0, config, storage);
        server.start();
    }

    static GameConfig withSettings(GameConfig base, Map<String, Double> overrides) {
        // The copy keeps putAll from touching the base config. An override replaces a setting of
        // the same name, or adds it if it was missing.
        Map<String, Double> settings = new HashMap<>(base.settings());
        settings.putAll(overrides);
        return new GameConfig(base.troops(), base.towers(), base.upgrades(), base.powers(),
                settings, base.drops());
    }

    /** A connection that has been welcomed. */
    Client connect() throws IOException {
        Client client = new Client(server.port());
        client.send(MessageType.HELLO, "1");
        // Waiting for WELCOME here means later expect calls on the client start after the
        // handshake.
        client.expect(MessageType.WELCOME);
        return client;
    }

    /** A welcomed connection that registered {@code name} and got AUTH_OK. */
    Client register(String name) throws IOException {
        Client client = connect();
        client.send(MessageType.REGISTER, name, MessageCodec.encodeText(PASSWORD));
        // The second field of AUTH_OK must be the name just registered.
        assertEquals(name, client.expect(MessageType.AUTH_OK).fields().get(1));
        return client;
    }

    /**
     * {@code challenger} challenges {@code target}, who accepts; both are READY. Answers the
     * challenger's MATCH_START fields.
     */
    static List<String> startMatch(Client challenger, String challengerName, Client target,
                                   String targetName) {
        challenger.send(MessageType.CHALLENGE, targetName);
        // The target answers with the first field of the CHALLENGE_IN it received, so the test
        // never needs to know that value in advance.
        target.send(MessageType.CHALLENGE_ACCEPT, target.expect(MessageType.CHALLENGE_IN).fields().get(0));
        List<String> start = challenger.expect(MessageType.MATCH_START).fields();
        // Fields 1 and 2 of the target's MATCH_START name its side as B and its opponent as the
        // challenger.
        assertEquals(List.of("B", challengerName),
                target.expect(MessageType.MATCH_START).fields().subList(1, 3));
        challenger.send(MessageType.READY);
        target.send(MessageType.READY);
        return start;
    }

    @Override
    public void close() throws SQLException {
        server.stop();
        storage.close();
    }

    /** One socket to the server; a reader thread queues what arrives. */
    static final class Client implements AutoCloseable {
        private final Socket socket;
        private final PrintWriter out;
        private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

        Client(int port) throws IOException {
            socket = new Socket("localhost", port);
            // Autoflush makes each println leave at once, so a send is on the wire before the
            // caller starts waiting for the reply.
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    // Reads until readLine returns null at end of stream or throws when the socket
                    // closes. Each line is decoded and queued in arrival order.
                    for (String line; (line = in.readLine()) != null; ) {
                        inbox.add(MessageCodec.decode(line));
                    }
                } catch (IOException closed) {
                    // the socket was closed
                }
            });
            // As a daemon, the reader does not keep the JVM running if a client is never closed.
            reader.setDaemon(true);
            reader.start();
        }

        void send(MessageType type, String... fields) {
            out.println(MessageCodec.encode(Message.of(type, fields)));
        }

        /** The next message of this type, skipping others; fails after 15 s. */
        Message expect(MessageType type) {
            return expect(type, m -> true);
        }

        /** The next message of this type that passes the check, skipping others. */
        Message expect(MessageType type, Predicate<Message> check) {
            return await(m -> m.type() == type && check.test(m), type.toString());
        }

        /** The next message of any of these types, skipping others. */
        Message expectAny(MessageType... types) {
            List<MessageType> wanted = List.of(types);
            return await(m -> wanted.contains(m.type()), wanted.toString());
        }

        private Message await(Predicate<Message> wanted, String what) {
            // One deadline covers the whole search, so skipped messages use up the same 15 seconds
            // rather than restarting the wait.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            try {
                while (true) {
                    // Once the deadline has passed, the timeout is zero or negative, so poll
                    // returns at once with null if nothing is queued.
                    Message m = inbox.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                    if (m == null) {
                        // fail always throws; returning its result lets the method end without a
                        // value of its own.
                        return fail("no " + what + " arrived");
                    }
                    if (wanted.test(m)) {
                        return m;
                    }
                }
            } catch (InterruptedException e) {
                // Catching the interrupt cleared the thread's flag, so it is set again before the
                // test fails.
                Thread.currentThread().interrupt();
                return fail("interrupted waiting for " + what);
            }
        }

        /**
         * Sends and answers the reply, asking again until the reply passes {@code saved} or 15 s
         * pass (match results are saved asynchronously); the caller checks the last reply.
         */
        Message askUntil(Predicate<Message> saved, MessageType reply, MessageType type,
                         String... fields) throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            Message m = ask(reply, type, fields);
            // Each ask sends again and takes the next reply of that type. The loop stops at the
            // first reply that passes or once the deadline has passed, with a 20 ms pause between
            // asks, and either way returns the last reply.
            while (!saved.test(m) && System.nanoTime() < deadline) {
                Thread.sleep(20);
                m = ask(reply, type, fields);
            }
            return m;
        }

        /** The next message of any type; fails after 15 s. */
        Message next() {
            try {
                Message m = inbox.poll(15, TimeUnit.SECONDS);
                return m != null ? m : fail("no message arrived");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return fail("interrupted waiting for a message");
            }
        }

        /** Sends and answers the first reply of the given type. */
        Message ask(MessageType reply, MessageType type, String... fields) {
            send(type, fields);
            return expect(reply);
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also ends the reader thread, whose readLine then returns null or
            // throws.
            socket.close();
        }
    }
}
