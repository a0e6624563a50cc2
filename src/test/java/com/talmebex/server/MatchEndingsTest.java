/*
 * Tests how a match between two registered accounts goes on or ends, through a real server. Short
 * timings come from the option map: countdown, reconnect window, afk limit and ready timeout. Most
 * tests start the match with ServerHarness.startMatch, then drive one ending and check what each
 * side receives. In every rated result here both players start at 1200, so the winner gains 16 and
 * the loser drops 16.
 */
package com.talmebex.server;

import com.talmebex.server.ServerHarness.Client;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.talmebex.shared.MessageType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How a match between two accounts goes on or ends, over sockets to a real server: a reconnect
 * back into it, a finish that is rated and saved, a player who drops or idles, a side never ready.
 */
class MatchEndingsTest {

    @TempDir
    Path dir;

    @Test
    void reconnectWithTheSessionTokenRejoinsTheRunningMatch() throws Exception {
        // countdown_ms set to 0 starts the match at once, so STATE follows the start without a
        // countdown.
        try (ServerHarness h = new ServerHarness(dir, Map.of("countdown_ms", 0.0));
             Client bob = h.register("bob")) {
            // alice stays out of try-with-resources because she is closed partway through to cut
            // her connection.
            Client alice = h.connect();
            alice.send(REGISTER, "alice", MessageCodec.encodeText(ServerHarness.PASSWORD));
            // Field 0 of AUTH_OK is the session token, which later lets a new connection
            // reconnect.
            String token = alice.expect(AUTH_OK).fields().get(0);
            // The start fields are kept so that the MATCH_START sent again on reconnect can be
            // compared with them in full.
            List<String> start = ServerHarness.startMatch(alice, "alice", bob, "bob");
            assertEquals("A", start.get(1));
            bob.expect(STATE);
            // A connection that is already logged in cannot take a session over.
            assertEquals("SESSION_EXPIRED", bob.ask(AUTH_FAIL, RECONNECT, token).fields().get(0));

            // Closing alice's socket is enough to pause the match for bob.
            alice.close();
            bob.expect(PAUSED);
            try (Client back = h.connect()) {
                // An unknown token is refused with SESSION_EXPIRED, and the same connection can
                // then try the real token.
                assertEquals("SESSION_EXPIRED", back.ask(AUTH_FAIL, RECONNECT, "no-such-token").fields().get(0));
                back.send(RECONNECT, token);
                // AUTH_OK gives token, name and rating. The match is then replayed as the same
                // MATCH_START, followed by RESUMED with RECONNECTED.
                assertEquals(List.of(token, "alice", "1200"), back.expect(AUTH_OK).fields());
                assertEquals(start, back.expect(MATCH_START).fields());
                assertEquals("RECONNECTED", back.expect(RESUMED).fields().get(0));
                bob.expect(RESUMED);
                back.expect(STATE);
            }
        }
    }

    @Test
    void aFinishedMatchIsRatedSavedAndShownAtTheNextLogin() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, Map.of("countdown_ms", 0.0));
             Client alice = h.register("alice"); Client bob = h.register("bob")) {
            ServerHarness.startMatch(alice, "alice", bob, "bob");
            alice.expect(STATE);
            alice.send(SURRENDER);
            // alice (A) surrendered, so B wins. Each side sees its own change: −16 for alice and
            // +16 for bob.
            assertEquals(List.of("B", "SURRENDER", "-16"), alice.expect(MATCH_END).fields());
            assertEquals(List.of("B", "SURRENDER", "16"), bob.expect(MATCH_END).fields());

            // rating, wins, losses; then the head-to-head of the asker against that player
            List<String> loser = bob.askUntil(m -> m.fields().get(1).equals("1184"),
                    STATS, GET_STATS, "alice").fields();
            // Fields 1 to 3 are rating, wins and losses. askUntil waits for 1184, because the
            // result is saved after MATCH_END.
            assertEquals(List.of("1184", "0", "1"), loser.subList(1, 4));
            assertEquals(List.of("1", "0"), loser.subList(7, 9));
            List<String> winner = alice.askUntil(m -> m.fields().get(1).equals("1216"),
                    STATS, GET_STATS, "bob").fields();
            assertEquals(List.of("1216", "1", "0"), winner.subList(1, 4));
            assertEquals(List.of("0", "1"), winner.subList(7, 9));

            // Logging out is refused until the match has let the player go back to the lobby.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // LOGOUT is sent again every 50 ms. Each refusal must be LOGOUT_BUSY. After 10 s the
            // loop gives up, and the assertion below fails.
            Message reply;
            while (true) {
                alice.send(LOGOUT);
                reply = alice.expectAny(LOGGED_OUT, ERROR);
                if (reply.type() == LOGGED_OUT || System.nanoTime() > deadline) {
                    break;
                }
                assertEquals("LOGOUT_BUSY", reply.fields().get(0));
                Thread.sleep(50);
            }
            assertEquals(LOGGED_OUT, reply.type());
            alice.send(LOGIN, "alice", MessageCodec.encodeText(ServerHarness.PASSWORD));
            // Field 2 of AUTH_OK is the stored rating, already lowered to 1184 by the loss.
            assertEquals("1184", alice.expect(AUTH_OK).fields().get(2));
        }
    }

    @Test
    void aDroppedPlayerPausesTheMatchAndForfeitsByDisconnectOrAnIdleOneByAfk() throws Exception {
        try (ServerHarness h = new ServerHarness(dir.resolve("drop"),
                Map.of("countdown_ms", 0.0, "reconnect_ms", 3000.0));
             Client bob = h.register("bob")) {
            Client alice = h.register("alice");
            ServerHarness.startMatch(alice, "alice", bob, "bob");
            bob.expect(STATE);
            alice.close();
            // PAUSED gives the reason and the milliseconds left in the 3000 ms reconnect window.
            List<String> paused = bob.expect(PAUSED).fields();
            assertEquals("DISCONNECT", paused.get(0));
            long left = Long.parseLong(paused.get(1));
            assertTrue(left > 0 && left <= 3000, paused.toString());
            // Logging in again while the session waits takes it back into the match.
            alice = h.connect();
            alice.send(LOGIN, "alice", MessageCodec.encodeText(ServerHarness.PASSWORD));
            alice.expect(AUTH_OK);
            // A plain LOGIN with no token still takes the waiting session back. MATCH_START names
            // the same side and opponent as before.
            assertEquals(List.of("A", "bob"), alice.expect(MATCH_START).fields().subList(1, 3));
            bob.expect(RESUMED);
            alice.expect(STATE);
            // Gone past the reconnect window this time.
            alice.close();
            bob.expect(PAUSED);
            assertEquals(List.of("B", "DISCONNECT", "16"), bob.expect(MATCH_END).fields());
        }
        // Only bob acts; any action counts, even one refused (there is no tower to sell).
        ScheduledExecutorService active = Executors.newSingleThreadScheduledExecutor();
        // With afk_ms at 1500, alice sends nothing while bob acts every 200 ms, so only alice goes
        // idle.
        try (ServerHarness h = new ServerHarness(dir.resolve("afk"),
                Map.of("countdown_ms", 0.0, "afk_ms", 1500.0));
             Client alice = h.register("alice"); Client bob = h.register("bob")) {
            ServerHarness.startMatch(alice, "alice", bob, "bob");
            active.scheduleAtFixedRate(() -> bob.send(SELL_TOWER, "0"), 0, 200, TimeUnit.MILLISECONDS);
            assertEquals(List.of("B", "AFK", "-16"), alice.expect(MATCH_END).fields());
            assertEquals(List.of("B", "AFK", "16"), bob.expect(MATCH_END).fields());
        } finally {
            // shutdownNow runs in finally, so bob's repeated sends stop even if an assertion
            // fails.
            active.shutdownNow();
        }
    }

    @Test
    void aMatchWithASideNeverReadyIsCancelledWithoutCountingDown() throws Exception {
        // With ready_timeout_ms at 500, only alice sends READY. bob never does, so the timeout
        // must end the match.
        try (ServerHarness h = new ServerHarness(dir, Map.of("ready_timeout_ms", 500.0));
             Client alice = h.register("alice"); Client bob = h.register("bob")) {
            alice.send(CHALLENGE, "bob");
            bob.send(CHALLENGE_ACCEPT, bob.expect(CHALLENGE_IN).fields().get(0));
            alice.expect(MATCH_START);
            alice.send(READY);
            // expectAny returns the first of the three types. Finding MATCH_END shows that neither
            // COUNTDOWN nor STATE came before it.
            Message first = alice.expectAny(COUNTDOWN, STATE, MATCH_END);
            assertEquals(List.of("DRAW", "CANCELLED", "0"), first.fields(), first.type().toString());
            // A cancelled match is a DRAW with a change of 0 for both sides.
            assertEquals(List.of("DRAW", "CANCELLED", "0"), bob.expect(MATCH_END).fields());
        }
    }
}
