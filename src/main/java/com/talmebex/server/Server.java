package com.talmebex.server;

import com.talmebex.server.db.Storage;
import com.talmebex.shared.AiLevel;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Protocol;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TalmeBex server: one acceptor thread, a {@link ClientConnection} per client and a
 * {@link MatchManager} sized to the available processors for running matches. {@link #onMessage}
 * routes each message — authentication, the lobby services and the gameplay actions — to the
 * collaborators below. The launcher's after-match hook points at {@link Reconnects#matchOver}.
 */
public final class Server implements ClientConnection.Listener {

    private static final Logger LOG = Logger.getLogger(Server.class.getName());

    /** How often the lobby timer sweeps for sockets silent past the heartbeat timeout. */
    private static final long SILENCE_CHECK_MS = 1000;

    /** Cadence of the queue tick on the lobby scheduler. */
    private static final long QUEUE_TICK_MS = 1000;

    private final int requestedPort;
    private final GameConfig config;
    private final ServerStats stats = new ServerStats();
    private final MatchManager matches;
    private final SessionRegistry sessions = new SessionRegistry();
    private final ChallengeService challenges;
    private final MatchmakingQueue queue;
    private final MatchLauncher launcher;
    private final LoginHandler logins;
    private final FriendService friends;
    private final StatsService statistics;
    private final Reconnects reconnects;
    private final Set<ClientConnection> connections = ConcurrentHashMap.newKeySet();
    private final long heartbeatTimeoutMs;
    /** Timer for the lobby's recurring jobs: the queue tick, the silence sweep, the stats log and challenges. */
    private final ScheduledExecutorService lobbyTimers;

    private volatile ServerSocket listenSocket;
    private volatile boolean running;

    /** Wires the collaborators together; timeouts and intervals are read from {@code config}. */
    public Server(int port, GameConfig config, Storage storage) {
        this.requestedPort = port;
        this.config = config;
        // Match threads are sized to the processor count, separately from the single lobby timer
        // thread.
        this.matches = new MatchManager(Runtime.getRuntime().availableProcessors(), stats);
        // A single thread means the queue tick, the silence sweep, the stats log and challenge
        // expiry never run concurrently with each other. The daemon flag keeps the thread from
        // holding the JVM open.
        this.lobbyTimers = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "lobby-timers");
            thread.setDaemon(true);
            return thread;
        });
        this.launcher = new MatchLauncher(config, matches, sessions,
                new MatchResults(storage, sessions));
        this.challenges = new ChallengeService(sessions, launcher, lobbyTimers,
                (long) config.setting("challenge_expiry_ms"));
        this.queue = new MatchmakingQueue(sessions, launcher, config,
                () -> System.nanoTime() / 1_000_000);
        this.friends = new FriendService(storage, sessions);
        this.statistics = new StatsService(storage);
        this.reconnects = new Reconnects(storage, sessions, challenges, queue, friends);
        this.logins = new LoginHandler(storage, sessions, challenges, queue, friends, reconnects);
        this.heartbeatTimeoutMs = (long) config.setting("heartbeat_timeout_ms");
        launcher.afterMatch(reconnects::matchOver);
    }

    /** Binds the listen socket and starts the acceptor, the queue tick, the silence sweep and the stats log. */
    public void start() throws IOException {
        listenSocket = new ServerSocket(requestedPort);
        // Must be set before the acceptor starts, or its loop exits at once.
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "acceptor");
        acceptor.start();
        // The first run comes one full period after start, since the initial delay equals the
        // period.
        repeat(queue::tick, QUEUE_TICK_MS);
        repeat(this::dropSilentClients, SILENCE_CHECK_MS);
        repeat(() -> LOG.info(stats.summaryAndReset(matches.activeMatches())),
                (long) config.setting("stats_log_ms"));
    }

    /** The bound port — discoverable when constructed with {@code 0}. */
    public int port() {
        // listenSocket is only set by start(), so call this after start.
        return listenSocket.getLocalPort();
    }

    /** Stops accepting connections, stops the lobby timers, shuts the match manager down and closes the clients. */
    public void stop() {
        // Cleared before the socket closes, so the IOException that accept() then throws is not
        // logged as a failure.
        running = false;
        try {
            listenSocket.close();
        } catch (IOException e) {
            LOG.fine("listen socket close failed: " + e.getMessage());
        }
        // shutdownNow interrupts a running lobby task and drops the pending ones.
        lobbyTimers.shutdownNow();
        matches.shutdown();
        connections.forEach(ClientConnection::close);
    }

    /**
     * Schedules {@code task} to run every {@code everyMs} on the lobby timer thread. A task that
     * throws would otherwise cancel its schedule, so the failure is logged and the next run proceeds.
     */
    private void repeat(Runnable task, long everyMs) {
        // At a fixed rate, an overrunning run makes the next one start late, never concurrently.
        lobbyTimers.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "lobby task failed; it will run again next period", e);
            }
        }, everyMs, everyMs, TimeUnit.MILLISECONDS);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = listenSocket.accept();
                // Disables Nagle's algorithm so small protocol lines go out without delay.
                socket.setTcpNoDelay(true);
                ClientConnection connection = new ClientConnection(socket, this);
                // Added before the reader starts, so a connection that closes at once is removed
                // by onClosed after it was added, never before.
                connections.add(connection);
                connection.start();
            } catch (IOException e) {
                if (running) { // an IOException while shutting down is just the socket closing
                    LOG.log(Level.WARNING, "accept failed", e);
                }
            }
        }
    }

    /**
     * Half-open TCP connections — a device that lost Wi-Fi, a NAT that dropped its mapping — hold a
     * read open forever, so the session never disconnects. A client that has sent nothing for the
     * timeout is closed; its reader thread then runs the ordinary disconnect path.
     */
    private void dropSilentClients() {
        // The concurrent key set may be iterated while connections are added or removed, without
        // ConcurrentModificationException.
        for (ClientConnection connection : connections) {
            if (connection.silentMs() > heartbeatTimeoutMs) {
                LOG.info("a client was silent for " + connection.silentMs() + " ms; closing it");
                connection.close();
            }
        }
    }

    @Override
    public void onMessage(ClientConnection from, Message message) {
        try {
            route(from, message);
        } catch (IllegalArgumentException e) {
            // A malformed field from the wire is bad input, not a server bug: answer, don't drop.
            LOG.warning("bad " + message.type() + " from a client: " + e.getMessage());
            from.send(Message.of(MessageType.ERROR, "BAD_LINE",
                    "a message from the client could not be read"));
        }
    }

    private void route(ClientConnection from, Message message) {
        switch (message.type()) {
            case HELLO -> hello(from, message);
            case PING -> from.send(Message.of(MessageType.PONG));
            case RECONNECT -> reconnects.reconnect(from, ActionMessages.field(message, 0));
            case REGISTER -> logins.register(from, message);
            case LOGIN -> logins.login(from, message);
            case LOGOUT -> logins.logout(from);
            case FRIEND_REQUEST -> withSession(from, s -> friends.request(s, ActionMessages.field(message, 0)));
            case FRIEND_ACCEPT -> withSession(from, s -> friends.accept(s, ActionMessages.field(message, 0)));
            case FRIEND_DECLINE -> withSession(from, s -> friends.decline(s, ActionMessages.field(message, 0)));
            case FRIEND_REMOVE -> withSession(from, s -> friends.remove(s, ActionMessages.field(message, 0)));
            case GET_LEADERBOARD -> withSession(from, statistics::leaderboard);
            case GET_STATS -> withSession(from, s -> statistics.stats(s, ActionMessages.field(message, 0)));
            case CHALLENGE -> withSession(from, s -> challenges.challenge(s, ActionMessages.field(message, 0)));
            case CHALLENGE_ACCEPT -> withSession(from, s -> challenges.accept(s, ActionMessages.longField(message, 0)));
            case CHALLENGE_DECLINE -> withSession(from, s -> challenges.decline(s, ActionMessages.longField(message, 0)));
            case QUEUE_JOIN -> withSession(from, queue::join);
            case QUEUE_LEAVE -> withSession(from, queue::leave);
            case PLAY_AI -> withSession(from, s -> playAi(s, AiLevel.valueOf(ActionMessages.field(message, 0))));
            case READY -> withSession(from, this::ready);
            case BUY_TROOP, BUILD_TOWER, SELL_TOWER, BUY_UPGRADE, USE_POWER, SEQ_SUBMIT, CLAIM_ITEM,
                 SURRENDER -> forward(from, ActionMessages.parse(message, System.nanoTime()));
            default -> from.send(Message.of(MessageType.ERROR, "NOT_SUPPORTED",
                    "this message is not supported yet"));
        }
    }

    @Override
    public void onClosed(ClientConnection who) {
        connections.remove(who);
        // Null means this connection never logged in, or its session was already taken off it.
        Session gone = who.dropSession();
        if (gone == null) {
            LOG.fine("a client disconnected before logging in");
            return;
        }
        LOG.info(gone.name() + " disconnected" + (gone.seat() == null ? "" : " during a match"));
        // Passing the connection lets dropped ignore it if a reconnect has already replaced it.
        reconnects.dropped(gone, who);
    }

    private void hello(ClientConnection from, Message message) {
        boolean compatible = !message.fields().isEmpty()
                && message.fields().get(0).equals(Integer.toString(Protocol.VERSION));
        if (compatible) {
            from.send(Message.of(MessageType.WELCOME, Integer.toString(Protocol.VERSION)));
        } else {
            from.send(Message.of(MessageType.ERROR, "BAD_VERSION",
                    "client and server protocol versions differ"));
        }
    }

    /** Runs {@code action} only once the connection is logged in; answers NOT_LOGGED_IN otherwise. */
    private static void withSession(ClientConnection from, Consumer<Session> action) {
        Session player = from.session();
        if (player == null) {
            from.send(Message.of(MessageType.ERROR, "NOT_LOGGED_IN", "log in first"));
            return;
        }
        action.accept(player);
    }

    private void playAi(Session player, AiLevel level) {
        // Only a player in LOBBY can start an AI match. Queued or challenging players are refused.
        if (!player.moveTo(PlayerState.LOBBY, PlayerState.IN_MATCH)) {
            player.send(Message.of(MessageType.ERROR, "BUSY",
                    "leave the queue or finish your challenge before playing the AI"));
            return;
        }
        launcher.startAgainstAi(player, level);
    }

    /** Marks the player's side ready in their running match. */
    private void ready(Session player) {
        // The seat is read once into a local, so a match ending between the check and the call
        // cannot leave it null.
        Seat seat = player.seat();
        if (seat == null) {
            player.send(Message.of(MessageType.ERROR, "NOT_IN_MATCH", "you are not in a match"));
            return;
        }
        seat.match().onReady(seat.side());
    }

    /** Forwards a parsed game action to the player's running match; rejects it if they are not in one. */
    private static void forward(ClientConnection from, PlayerAction action) {
        withSession(from, player -> {
            Seat seat = player.seat();
            if (seat == null) {
                player.send(Message.of(MessageType.ERROR, "NOT_IN_MATCH", "you are not in a match"));
                return;
            }
            seat.match().submit(seat.side(), action);
        });
    }
}
