/*
 * Runs MatchmakingQueue on a clock the test sets and on a MatchStarter that only records pairings
 * by name. It then checks who is paired on each tick and the QUEUE_STATUS each waiting player is
 * sent.
 */
package com.talmebex.server;

import com.talmebex.server.db.SeedConfig;
import com.talmebex.shared.AiLevel;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rating window widens with waiting time; the wider window of two applies, closest rating first. */
class MatchmakingQueueTest {

    private final SessionRegistry registry = new SessionRegistry();
    private final List<String> started = new ArrayList<>();
    /**
     * The queue reads the time in milliseconds through now::get, so setting it is all a test needs
     * to let waiting time pass.
     */
    private final AtomicLong now = new AtomicLong();
    // Seed settings: a window of 100 that widens by 50 every 5000 ms.
    private final MatchmakingQueue queue = new MatchmakingQueue(registry, new MatchStarter() {
        @Override
        public void startPlayers(Session first, Session second) {
            started.add(first.name() + "-" + second.name());
        }

        @Override
        public void startAgainstAi(Session human, AiLevel level) {
            // Any AI fallback fails the test, so every pairing seen comes from the rating windows.
            throw new AssertionError("no AI match expected");
        }
    }, SeedConfig.get(), now::get);

    @Test
    void windowWidensWithWaitingAndPairsTheClosestRating() {
        List<Message> toA = new ArrayList<>();
        Session a = join("alice", 1200, toA);
        join("bob", 1380, new ArrayList<>());
        queue.tick();
        now.set(9_999);   // window 150: a gap of 180 is still too wide
        queue.tick();
        assertEquals(List.of(), started);
        // 9999 ms reads as 9 whole seconds waited, so the status rounds down.
        assertEquals(Message.of(MessageType.QUEUE_STATUS, "WAITING", "9"), toA.getLast());
        now.set(10_000);  // window 200
        queue.tick();
        assertEquals(List.of("alice-bob"), started);
        assertEquals(PlayerState.IN_MATCH, a.state());

        join("carol", 1500, new ArrayList<>());
        now.set(20_000);  // carol has waited 10 s (window 200); the newcomers' own windows are 100
        List<Message> toDan = new ArrayList<>();
        Session dan = join("dan", 1690, toDan);
        join("erin", 1620, new ArrayList<>());   // 120 away: only carol's wider window allows it
        // Carol's window of 200 reaches both dan (190 away) and erin (120 away), and she takes the
        // closer one. Dan's own window of 100 reaches only erin, who is already taken, so dan
        // keeps waiting.
        queue.tick();
        assertEquals(List.of("alice-bob", "carol-erin"), started);
        assertEquals(PlayerState.QUEUED, dan.state());
        // Dan joined at the current time, so his wait reads 0.
        assertEquals(Message.of(MessageType.QUEUE_STATUS, "WAITING", "0"), toDan.getLast());
    }

    private Session join(String name, int rating, List<Message> inbox) {
        Session session = registry.add(name, rating, inbox::add);
        queue.join(session);
        return session;
    }
}
