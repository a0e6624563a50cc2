package com.talmebex.server;

import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * The ranked matchmaking queue. A player joins with {@link #join}; {@link #tick} pairs waiting
 * players, longest-waiting first, each with the closest-rated partner inside the (widening) window.
 * Pairing is decided under the lock; the match itself is started after it is released.
 */
public final class MatchmakingQueue {

    private final SessionRegistry registry;
    private final MatchStarter starter;
    private final LongSupplier clockMs;
    private final double baseWindow;
    private final double widenBy;
    private final long widenEveryMs;

    /**
     * Records compare by session and join time, and Session keeps identity equality, so two
     * entries match in the taken set only if they are the same player's same join.
     */
    private record Entry(Session session, long joinedMs) { }

    private final Object lock = new Object();
    private final List<Entry> waiting = new ArrayList<>();

    /** Reads the window settings from the config; {@code clockMs} supplies the current time in ms. */
    public MatchmakingQueue(SessionRegistry registry, MatchStarter starter,
                            GameConfig config, LongSupplier clockMs) {
        this.registry = registry;
        this.starter = starter;
        this.clockMs = clockMs;
        this.baseWindow = config.setting("match_rating_window");
        this.widenBy = config.setting("rating_window_widen");
        this.widenEveryMs = (long) config.setting("rating_widen_every_ms");
    }

    public void join(Session player) {
        synchronized (lock) {
            // The state change is the guard against a second entry: only a player in LOBBY gets
            // one, so a session sits in the list at most once.
            if (!player.moveTo(PlayerState.LOBBY, PlayerState.QUEUED)) {
                player.send(Message.of(MessageType.ERROR, "BUSY",
                        "you are already in a match, challenge or queue"));
                return;
            }
            waiting.add(new Entry(player, clockMs.getAsLong()));
        }
        // Sent after the lock is released so a slow client never holds up the queue.
        player.send(Message.of(MessageType.QUEUE_STATUS, "WAITING", "0"));
        registry.announce(player);
    }

    public void leave(Session player) {
        boolean removed;
        synchronized (lock) {
            removed = waiting.removeIf(e -> e.session() == player);
            if (removed) {
                // The result is ignored: the entry is removed even if the player has already left
                // QUEUED.
                player.moveTo(PlayerState.QUEUED, PlayerState.LOBBY);
            }
        }
        if (removed) {
            player.send(Message.of(MessageType.QUEUE_STATUS, "CANCELLED", "0"));
            registry.announce(player);
        }
    }

    /** Called on disconnect so a stale entry never pairs a player whose socket is gone. */
    public void onDisconnect(Session player) {
        synchronized (lock) {
            waiting.removeIf(e -> e.session() == player);
        }
    }

    /** Pairs compatible players, then reports the current wait to whoever is still waiting. */
    public void tick() {
        long now = clockMs.getAsLong();
        List<Session[]> pairs = new ArrayList<>();
        List<Entry> stillWaiting = new ArrayList<>();
        synchronized (lock) {
            // Oldest joins pick first. The sort is stable, so players with equal join times keep
            // their insertion order.
            waiting.sort(Comparator.comparingLong(Entry::joinedMs));
            Set<Entry> taken = new HashSet<>();
            for (Entry e : waiting) {
                if (taken.contains(e)) {
                    continue;
                }
                Entry partner = closestPartner(e, taken, now);
                // A claim fails when either player is no longer QUEUED, for example after a drop.
                // The player is then reported as still waiting and not marked taken.
                if (partner != null && claimBoth(e.session(), partner.session())) {
                    taken.add(e);
                    taken.add(partner);
                    pairs.add(new Session[] { e.session(), partner.session() });
                } else {
                    stillWaiting.add(e);
                }
            }
            // Only paired entries leave the list. Unpaired ones keep their original join time, so
            // their windows keep widening. An entry a later one paired with is no longer waiting.
            waiting.removeIf(taken::contains);
            stillWaiting.removeIf(taken::contains);
        }
        // Matches start outside the lock, so a slow start never blocks join, leave or disconnect.
        for (Session[] pair : pairs) {
            starter.startPlayers(pair[0], pair[1]);
        }
        for (Entry e : stillWaiting) {
            // Whole seconds, rounded down: an entry that joined 2500 ms ago reports "2".
            long seconds = (now - e.joinedMs()) / 1000;
            e.session().send(Message.of(MessageType.QUEUE_STATUS, "WAITING", Long.toString(seconds)));
        }
    }

    private Entry closestPartner(Entry e, Set<Entry> taken, long now) {
        Entry best = null;
        double bestGap = Double.MAX_VALUE;
        double myWindow = window(now - e.joinedMs());
        for (Entry other : waiting) {
            if (other == e || taken.contains(other)) {
                continue;
            }
            double gap = Math.abs(e.session().rating() - other.session().rating());
            // The wider of the two windows applies, so a long waiter can reach a newly joined
            // player whose own window is still narrow.
            double allowed = Math.max(myWindow, window(now - other.joinedMs()));
            // Strict less-than keeps the earlier candidate on a tie. Because the list is sorted,
            // that is the longer-waiting one.
            if (gap <= allowed && gap < bestGap) {
                best = other;
                bestGap = gap;
            }
        }
        return best;
    }

    /** Rating window after {@code waitedMs} of waiting. */
    double window(long waitedMs) {
        // Integer division widens the window in steps. With base 100, widen 50 and a step of 10000
        // ms, a 25000 ms wait gives 100 + 50 * 2 = 200. The step must be above zero, or this
        // throws ArithmeticException.
        return baseWindow + widenBy * (waitedMs / widenEveryMs);
    }

    private static boolean claim(Session player) {
        return player.moveTo(PlayerState.QUEUED, PlayerState.IN_MATCH);
    }

    private static boolean claimBoth(Session a, Session b) {
        if (!claim(a)) {
            return false;
        }
        if (claim(b)) {
            return true;
        }
        // b left QUEUED on its own, so a is put back to stay eligible on a later tick.
        a.moveTo(PlayerState.IN_MATCH, PlayerState.QUEUED);
        return false;
    }
}
