package com.talmebex.bot;

import com.talmebex.shared.Arena;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Protocol;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.SnapshotCodec;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One bot: registers (or logs in), plays a single match, and reports how it ended.
 *
 * Threading: one thread owns the socket read, while sends come from it and from
 * the timer threads and go through a lock.
 */
final class BotPlayer {

    /** Identical for every bot. */
    private static final String PASSWORD = "bot-password";
    /** How often each bot buys something. */
    private static final long BUY_EVERY_MS = 2000;
    /** How often each bot pings the server. */
    private static final long PING_EVERY_MS = 5000;
    /** Chance a bot fumbles the anti-bot answer, so wrong submissions are exercised. */
    private static final int MISTAKE_PERCENT = 10;
    /** Chance a bot uses a power when picking an action. */
    private static final int POWER_PERCENT = 15;

    /**
     * Refusals the server may send during normal play. Random buying hits them often, so they are
     * not treated as failures.
     */
    private static final Set<String> GAME_REFUSALS = Set.of(
            "NOT_ENOUGH_GOLD", "QUEUE_FULL", "SLOT_TAKEN", "ON_COOLDOWN", "ALREADY_USED",
            "MAX_LEVEL", "STALE_SEQUENCE", "SEQUENCE_EXPIRED", "MATCH_OVER", "NOT_STARTED",
            "PAUSED", "NOT_IN_MATCH");

    private final String name;
    /** Who to challenge, or null to wait to be challenged. */
    private final String challengeTarget;
    /** 0 = play until the match ends; anything else = surrender this long after the first snapshot. */
    private final long surrenderAfterMs;
    private final GameConfig config;
    private final ScheduledExecutorService timers;
    private final Random rng;
    private final CompletableFuture<String> result = new CompletableFuture<>();

    /**
     * Written by the reader thread and read by timer threads.
     */
    private volatile Snapshot latest;
    private volatile boolean playing;
    /**
     * socket and out are set and used only under this object's lock.
     */
    private Socket socket;
    private BufferedWriter out;

    BotPlayer(String name, String challengeTarget, long surrenderAfterMs,
              GameConfig config, ScheduledExecutorService timers, Random rng) {
        this.name = name;
        this.challengeTarget = challengeTarget;
        this.surrenderAfterMs = surrenderAfterMs;
        this.config = config;
        this.timers = timers;
        this.rng = rng;
    }

    CompletableFuture<String> result() { return result; }

    void start(String host, int port) {
        Thread reader = new Thread(() -> run(host, port), "bot-" + name);
        reader.setDaemon(true);
        reader.start();
    }

    private void run(String host, int port) {
        try (Socket s = new Socket(host, port)) {
            // Messages are short lines, so Nagle's delay would only slow every exchange.
            s.setTcpNoDelay(true);
            // Publishes out under the same lock send() takes, so timer threads see it.
            synchronized (this) {
                socket = s;
                out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            }
            // This is the only thread that ever reads the socket.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));

            send(Message.of(MessageType.HELLO, Integer.toString(Protocol.VERSION)));
            // This timer is never cancelled per bot; once the result is done, send() turns each
            // ping into a no-op.
            timers.scheduleAtFixedRate(() -> send(Message.of(MessageType.PING)),
                    PING_EVERY_MS, PING_EVERY_MS, TimeUnit.MILLISECONDS);

            String line;
            // MATCH_END completes the result, which stops the loop before another read.
            while (!result.isDone() && (line = in.readLine()) != null) {
                handle(MessageCodec.decode(line));
            }
            // This has no effect after a normal end, because the result is already complete. It
            // only counts when the server hung up first.
            fail("the server closed the connection");
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers bad frames from decode and missing fields.
            fail(e.toString());
        }
    }

    private void handle(Message message) {
        List<String> fields = message.fields();
        switch (message.type()) {
            case WELCOME -> send(Message.of(MessageType.REGISTER, name,
                    MessageCodec.encodeText(PASSWORD)));
            case AUTH_FAIL -> {
                // The account already exists from an earlier run: log in to it instead.
                if (fields.get(0).equals("NAME_TAKEN")) {
                    send(Message.of(MessageType.LOGIN, name, MessageCodec.encodeText(PASSWORD)));
                } else {
                    fail("login refused: " + fields.get(0));
                }
            }
            // Only the challenger acts on login; the other bot just waits.
            case AUTH_OK -> challenge();
            case CHALLENGE_IN -> send(Message.of(MessageType.CHALLENGE_ACCEPT, fields.get(0)));
            case MATCH_START -> startPlaying(fields.get(0));
            case STATE -> onSnapshot(SnapshotCodec.fromMessage(message));
            case SEQ_NEW -> answerLater(fields.get(0), fields.get(1));
            case MATCH_END -> {
                // The match is over either way, which ends this bot's run too.
                playing = false;
                // The second field is the end reason that report() tallies.
                if (fields.get(1).equals("ERROR")) {
                    fail("the match ended with a server error");
                } else {
                    result.complete(fields.get(1));
                }
                close();
            }
            case ERROR -> onError(fields.get(0));
            default -> {
                // other messages need no answer
            }
        }
    }

    /** Only the challenger sends a challenge - the target waits to be found. */
    private void challenge() {
        // These checks stop the retry loop from onError once the match starts or the bot's run
        // ends.
        if (challengeTarget != null && !playing && !result.isDone()) {
            send(Message.of(MessageType.CHALLENGE, challengeTarget));
        }
    }

    private void onError(String code) {
        // Retries every 300 ms with no limit, e.g. while the rival has not logged in yet.
        if (code.equals("NOT_ONLINE") || code.equals("TARGET_BUSY") || code.equals("BUSY")) {
            // The rival is not available yet: try the challenge again shortly.
            timers.schedule(this::challenge, 300L, TimeUnit.MILLISECONDS);
        } else if (!GAME_REFUSALS.contains(code)) {
            fail("unexpected error from the server: " + code);
        }
    }

    private void startPlaying(String matchId) {
        playing = true;
        send(Message.of(MessageType.READY, matchId));
        // The first purchase comes 2 s after READY.
        timers.scheduleAtFixedRate(this::buySomething, BUY_EVERY_MS, BUY_EVERY_MS, TimeUnit.MILLISECONDS);
    }

    private void onSnapshot(Snapshot snapshot) {
        // Only the reader thread calls this, so the null check and the write cannot race.
        boolean first = latest == null;
        latest = snapshot;
        // The surrender timer is armed at the first snapshot.
        if (first && surrenderAfterMs > 0 && challengeTarget != null) {
            timers.schedule(() -> send(Message.of(MessageType.SURRENDER)),
                    surrenderAfterMs, TimeUnit.MILLISECONDS);
        }
    }

    private void answerLater(String id, String keys) {
        // Typing delay of 80 to 200 ms per key.
        long delayMs = 0;
        // nextInt(121) gives 0..120, so four keys take 320 to 800 ms.
        for (int i = 0; i < keys.length(); i++) {
            delayMs += 80 + rng.nextInt(121);
        }
        // The typo keeps the answer's length and changes only the first key.
        String typed = rng.nextInt(100) < MISTAKE_PERCENT
                ? "X" + keys.substring(1) // wrong first key
                : keys;
        timers.schedule(() -> send(Message.of(MessageType.SEQ_SUBMIT, id, typed)),
                delayMs, TimeUnit.MILLISECONDS);
    }

    private void buySomething() {
        // Read once so the checks and the purchase use the same snapshot.
        Snapshot snapshot = latest;
        if (!playing || snapshot == null) {
            return;
        }
        long gold = snapshot.myGold();
        // 15% powers. The remaining 85% splits into tower 1/4, upgrade 1/4 and troop 2/4, because
        // the default case takes both 2 and 3.
        if (rng.nextInt(100) < POWER_PERCENT) {
            PowerType power = PowerType.values()[rng.nextInt(PowerType.values().length)];
            // Skipped when short of gold or still on cooldown.
            if (config.powers().get(power).cost() <= gold
                    && snapshot.cooldowns().getOrDefault(power, 0L) == 0) {
                send(Message.of(MessageType.USE_POWER, power.name()));
            }
            return;
        }
        switch (rng.nextInt(4)) {
            case 0 -> {
                TowerType tower = TowerType.values()[rng.nextInt(TowerType.values().length)];
                if (config.towers().get(tower).cost() <= gold) {
                    send(Message.of(MessageType.BUILD_TOWER,
                            Integer.toString(rng.nextInt(Arena.slotCount())), tower.name()));
                }
            }
            case 1 -> {
                UpgradeType upgrade = UpgradeType.values()[rng.nextInt(UpgradeType.values().length)];
                // Only the first level's cost is checked; a refused purchase is a normal outcome.
                if (config.upgrades().get(upgrade).costs().get(0) <= gold) {
                    send(Message.of(MessageType.BUY_UPGRADE, upgrade.name()));
                }
            }
            default -> {
                TroopType troop = TroopType.values()[rng.nextInt(TroopType.values().length)];
                if (config.troops().get(troop).cost() <= gold) {
                    send(Message.of(MessageType.BUY_TROOP, troop.name()));
                }
            }
        }
    }

    /**
     * Sends come from the reader and the timer threads; the lock keeps lines from interleaving.
     */
    private synchronized void send(Message message) {
        // Nothing is sent before the connection exists or after the outcome is recorded.
        if (out == null || result.isDone()) {
            return;
        }
        try {
            out.write(MessageCodec.encode(message));
            out.write('\n');
            out.flush();
        } catch (IOException e) {
            fail("write failed: " + e.getMessage());
        }
    }

    /** Records why this bot failed and closes its socket. */
    private void fail(String why) {
        // Only the first outcome sticks; later calls leave an earlier completion unchanged.
        result.completeExceptionally(new IllegalStateException(name + ": " + why));
        close();
    }

    /**
     * Shares the lock with send() so a close never cuts into a write. Closing also makes the
     * reader's blocked readLine throw, which ends run().
     */
    private synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already on the way out
        }
    }
}
