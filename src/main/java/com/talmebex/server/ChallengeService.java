/*
 * Tracks open challenges in a map keyed by id and guarded by one lock, each with a scheduled
 * expiry task. A challenge is opened by moving the challenger from LOBBY to CHALLENGING. It ends
 * through accept, decline, cancelFor or the timer, and each of these removes the entry from the
 * map under the lock before acting. Only the caller that removes an entry goes on to handle it.
 * Endings other than acceptance go through close, which puts the challenger back in LOBBY and
 * sends both players the same CHALLENGE_UPDATE.
 */
package com.talmebex.server;

import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Direct challenges: one player names another, the other accepts or
 * declines within a timeout, and on acceptance both move to IN_MATCH
 * and are handed to the {@link MatchStarter}.
 *
 * <p>The challenger stays in CHALLENGING until the challenge resolves,
 * in any way.
 */
final class ChallengeService {

    /**
     * The expiry future is kept so that accept and close can cancel the timer.
     */
    private record Pending(long id, Session from, Session to, ScheduledFuture<?> expiry) {
    }

    private final SessionRegistry registry;
    private final MatchStarter starter;
    private final ScheduledExecutorService timers;
    /**
     * Ids start at 1 and only increase.
     */
    private final AtomicLong ids = new AtomicLong(1);
    private final Object lock = new Object();
    private final Map<Long, Pending> pending = new HashMap<>();

    private final long expiryMs;

    ChallengeService(SessionRegistry registry, MatchStarter starter,
                     ScheduledExecutorService timers, long expiryMs) {
        this.registry = registry;
        this.starter = starter;
        this.timers = timers;
        this.expiryMs = expiryMs;
    }

    /** Sends a challenge from {@code from} to the named opponent. */
    void challenge(Session from, String toName) {
        Session to = registry.find(toName);
        // Naming yourself is answered like naming someone offline.
        if (to == null || to == from) {
            error(from, "NOT_ONLINE", "that player is not online");
            return;
        }
        // A false result is answered with BUSY, and nothing has been recorded yet.
        if (!from.moveTo(PlayerState.LOBBY, PlayerState.CHALLENGING)) {
            error(from, "BUSY", "finish your current challenge or queue first");
            return;
        }
        // The challenger is already in CHALLENGING here, so a busy target means moving them back
        // to LOBBY before the error is sent.
        if (to.state() != PlayerState.LOBBY) {
            from.moveTo(PlayerState.CHALLENGING, PlayerState.LOBBY);
            error(from, "TARGET_BUSY", "that player is busy");
            return;
        }
        long id = ids.getAndIncrement();
        synchronized (lock) {
            // The task is scheduled and the entry stored while the lock is held. Because expire
            // takes the same lock, a timer that fires at once still waits for the put and finds
            // the entry.
            ScheduledFuture<?> expiry = timers.schedule(() -> expire(id),
                    expiryMs, TimeUnit.MILLISECONDS);
            pending.put(id, new Pending(id, from, to, expiry));
        }
        // The target receives the id and the challenger's name; the challenger receives PENDING
        // under the same id.
        to.send(Message.of(MessageType.CHALLENGE_IN, Long.toString(id), from.name()));
        from.send(Message.of(MessageType.CHALLENGE_UPDATE, Long.toString(id), "PENDING"));
        registry.announce(from);
    }

    void accept(Session target, long challengeId) {
        Pending p = take(challengeId, target);
        if (p == null) {
            error(target, "NO_CHALLENGE", "that challenge is no longer open");
            return;
        }
        // cancel(false) does not interrupt an expire that is already running, but that expire
        // finds no entry because take has removed it.
        p.expiry().cancel(false);
        // If the challenger can no longer leave CHALLENGING, only the target is told CANCELLED;
        // the target has not been moved yet.
        if (!p.from().moveTo(PlayerState.CHALLENGING, PlayerState.IN_MATCH)) {
            notify(target, update(challengeId, "CANCELLED"));
            return;
        }
        // If the target cannot enter IN_MATCH, the challenger, already moved, is rolled back to
        // LOBBY and told CANCELLED, and the target gets TARGET_BUSY.
        if (!target.moveTo(PlayerState.LOBBY, PlayerState.IN_MATCH)) {
            p.from().moveTo(PlayerState.IN_MATCH, PlayerState.LOBBY);
            notify(p.from(), update(challengeId, "CANCELLED"));
            error(target, "TARGET_BUSY", "you are already in a match");
            registry.announce(p.from());
            return;
        }
        // The challenger is told ACCEPTED before both sessions go to the starter.
        p.from().send(update(challengeId, "ACCEPTED"));
        starter.startPlayers(p.from(), target);
    }

    void decline(Session target, long challengeId) {
        Pending p = take(challengeId, target);
        if (p == null) {
            error(target, "NO_CHALLENGE", "that challenge is no longer open");
            return;
        }
        close(p, "DECLINED");
    }

    /** Called when a player disconnects: cancels every challenge they hold. */
    void cancelFor(Session gone) {
        List<Pending> mine = new ArrayList<>();
        synchronized (lock) {
            // The loop runs over a copy of the values, so entries can be removed from the map
            // while it iterates.
            for (Pending p : new ArrayList<>(pending.values())) {
                if (p.from() == gone || p.to() == gone) {
                    pending.remove(p.id());
                    mine.add(p);
                }
            }
        }
        // The messages are sent outside the lock, after every matching entry has been removed.
        for (Pending p : mine) {
            close(p, "CANCELLED");
        }
    }

    private void expire(long id) {
        Pending p;
        synchronized (lock) {
            p = pending.remove(id);
        }
        // Null when accept, decline or cancelFor has already removed the entry.
        if (p == null) {
            return;
        }
        close(p, "EXPIRED");
    }

    /** Removes the pending challenge if {@code target} holds it. */
    private Pending take(long id, Session target) {
        synchronized (lock) {
            Pending p = pending.get(id);
            // Only the session the challenge was sent to may take it, compared by identity; any
            // other session gets null, as if the id did not exist.
            if (p == null || p.to() != target) {
                return null;
            }
            pending.remove(id);
            return p;
        }
    }

    private void close(Pending p, String status) {
        p.expiry().cancel(false);
        // The challenger goes back to LOBBY on every ending other than acceptance.
        p.from().moveTo(PlayerState.CHALLENGING, PlayerState.LOBBY);
        Message update = update(p.id(), status);
        notify(p.from(), update);
        notify(p.to(), update);
        registry.announce(p.from());
    }

    private static void notify(Session who, Message message) {
        // Sessions already DISCONNECTED are skipped, which covers the player who left when
        // cancelFor runs.
        if (who.state() != PlayerState.DISCONNECTED) {
            who.send(message);
        }
    }

    private static Message update(long id, String status) {
        return Message.of(MessageType.CHALLENGE_UPDATE, Long.toString(id), status);
    }

    private static void error(Session who, String code, String text) {
        who.send(Message.of(MessageType.ERROR, code, text));
    }
}
