/*
 * Tests the lobby's jobs through a real server and sockets. Each test starts a ServerHarness in
 * the temp directory, opens Clients, sends message types with text fields and waits for the
 * replies. Error and status codes travel as field 0. The helpers at the end build on one another:
 * challenge does the challenge handshake, bobLoses uses it to play a short match that bob
 * surrenders, register expects a refusal, and see waits for one exact message. The last test calls
 * Storage and FriendDao directly, with no server.
 */
package com.talmebex.server;

import com.talmebex.server.ServerHarness.Client;
import com.talmebex.server.db.FriendDao;
import com.talmebex.server.db.Storage;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.SnapshotCodec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.talmebex.shared.MessageType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The lobby's jobs, spoken to over a socket: connecting, accounts, friends, challenges, queue, ranks. */
class LobbyJobsTest {

    /**
     * A fresh directory per test means a fresh storage, so names registered in one test never
     * collide with another's.
     */
    @TempDir
    Path dir;

    @Test
    void connectRefusesAnotherProtocolVersionAndAnswersPing() throws Exception {
        try (ServerHarness h = new ServerHarness(dir); Client c = new Client(h.server.port())) {
            // A wrong version and a missing version are refused with the same BAD_VERSION code.
            assertEquals("BAD_VERSION", c.ask(ERROR, HELLO, "2").fields().get(0));
            assertEquals("BAD_VERSION", c.ask(ERROR, HELLO).fields().get(0));
            // ask sends the second type and waits for the first, so this fails unless PING is
            // answered with PONG.
            c.ask(PONG, PING);
        }
    }

    @Test
    void registerRefusesBadNamesShortPasswordsAndTakenNames() throws Exception {
        // Registering alice first makes her name taken. c stays logged out, so it can try every
        // refused registration in turn.
        try (ServerHarness h = new ServerHarness(dir); Client alice = h.register("alice");
             Client c = h.connect()) {
            // A character like '!' and a two-letter name are both refused as BAD_NAME. The
            // connection stays usable after each AUTH_FAIL.
            assertEquals(List.of("BAD_NAME"), register(c, "al!ce", ServerHarness.PASSWORD));
            assertEquals(List.of("BAD_NAME"), register(c, "al", ServerHarness.PASSWORD));
            // A five-character password is refused as BAD_PASSWORD.
            assertEquals(List.of("BAD_PASSWORD"), register(c, "bobby", "12345"));
            assertEquals(List.of("NAME_TAKEN"), register(c, "alice", ServerHarness.PASSWORD));
        }
    }

    @Test
    void logoutAnswersLoggedOutAndOnlyTheGreetingMessagesWorkLoggedOut() throws Exception {
        try (ServerHarness h = new ServerHarness(dir); Client c = h.connect()) {
            // Before login, each of these types is refused, LOGOUT included. The type's name is
            // the assertion message, and "x" is only a filler field.
            for (MessageType type : List.of(LOGOUT, GET_LEADERBOARD, FRIEND_REQUEST, QUEUE_JOIN,
                    READY, SURRENDER)) {
                c.send(type, "x");
                assertEquals("NOT_LOGGED_IN", c.expect(ERROR).fields().get(0), type.name());
            }
            c.send(REGISTER, "alice", MessageCodec.encodeText(ServerHarness.PASSWORD));
            c.expect(AUTH_OK);
            // While queued, LOGOUT is refused with LOGOUT_BUSY until QUEUE_LEAVE takes the player
            // out.
            c.ask(QUEUE_STATUS, QUEUE_JOIN);
            assertEquals("LOGOUT_BUSY", c.ask(ERROR, LOGOUT).fields().get(0));
            c.ask(QUEUE_STATUS, QUEUE_LEAVE);
            c.ask(LOGGED_OUT, LOGOUT);
            // After LOGGED_OUT the connection is back in the greeting state, so GET_STATS is
            // refused again.
            assertEquals("NOT_LOGGED_IN", c.ask(ERROR, GET_STATS, "alice").fields().get(0));
            // The session left the registry, so the same name logs in again rather than ALREADY_ONLINE.
            c.send(LOGIN, "alice", MessageCodec.encodeText(ServerHarness.PASSWORD));
            c.expect(AUTH_OK);
            c.expect(FRIEND_REQUESTS); // the login's last step, before the storage closes
        }
    }

    @Test
    void friendsAreRequestedAcceptedDeclinedRemovedAndSeeEachOtherComeAndGo() throws Exception {
        // Three registered clients: alice and bob for requesting, accepting and removing, and
        // carol for a declined request.
        try (ServerHarness h = new ServerHarness(dir); Client alice = h.register("alice");
             Client bob = h.register("bob"); Client carol = h.register("carol")) {
            alice.send(FRIEND_REQUEST, "bob");
            see(bob, FRIEND_REQUESTS, "alice");
            bob.send(FRIEND_ACCEPT, "alice");
            // A FRIENDS entry reads name,state,rating. On accept, bob gets his new list and then
            // his now empty request list.
            see(bob, FRIENDS, "alice,LOBBY,1200");
            see(bob, FRIEND_REQUESTS, "");
            see(alice, FRIENDS, "bob,LOBBY,1200");

            // Friends learn of each other's logout and login through PRESENCE, which gives name,
            // state and rating.
            bob.ask(LOGGED_OUT, LOGOUT);
            see(alice, PRESENCE, "bob", "OFFLINE", "1200");
            bob.send(LOGIN, "bob", MessageCodec.encodeText(ServerHarness.PASSWORD));
            see(bob, FRIENDS, "alice,LOBBY,1200");
            see(alice, PRESENCE, "bob", "LOBBY", "1200");

            // Removing from one side empties both players' lists.
            alice.send(FRIEND_REMOVE, "bob");
            see(alice, FRIENDS, "");
            see(bob, FRIENDS, "");

            carol.send(FRIEND_REQUEST, "alice");
            see(alice, FRIEND_REQUESTS, "carol");
            alice.send(FRIEND_DECLINE, "carol");
            see(alice, FRIEND_REQUESTS, "");
            // The first decline removed carol's request, so a second decline finds nothing:
            // NO_REQUEST.
            assertEquals("NO_REQUEST", alice.ask(ERROR, FRIEND_DECLINE, "carol").fields().get(0));
        }
    }

    @Test
    void aChallengeIsAcceptedIntoAMatchDeclinedOrLeftToExpire() throws Exception {
        // This test starts two harnesses in separate subdirectories, so each has its own storage
        // and alice and bob can register twice.
        try (ServerHarness h = new ServerHarness(dir.resolve("long")); Client alice = h.register("alice");
             Client bob = h.register("bob")) {
            String id = challenge(alice, bob);
            bob.send(CHALLENGE_DECLINE, id);
            see(alice, CHALLENGE_UPDATE, id, "DECLINED");
            see(bob, CHALLENGE_UPDATE, id, "DECLINED");

            id = challenge(alice, bob);
            bob.send(CHALLENGE_ACCEPT, id);
            see(alice, CHALLENGE_UPDATE, id, "ACCEPTED");
            // MATCH_START field 1 is the receiver's side and field 2 is the opponent's name. The
            // challenger alice gets A, and bob gets B.
            assertEquals(List.of("A", "bob"), alice.expect(MATCH_START).fields().subList(1, 3));
            assertEquals(List.of("B", "alice"), bob.expect(MATCH_START).fields().subList(1, 3));
        }
        // With challenge_expiry_ms at 200, an unanswered challenge expires for both players.
        // Accepting it afterwards answers NO_CHALLENGE.
        try (ServerHarness h = new ServerHarness(dir.resolve("short"), Map.of("challenge_expiry_ms", 200.0));
             Client alice = h.register("alice"); Client bob = h.register("bob")) {
            String id = challenge(alice, bob);
            see(alice, CHALLENGE_UPDATE, id, "EXPIRED");
            see(bob, CHALLENGE_UPDATE, id, "EXPIRED");
            assertEquals("NO_CHALLENGE", bob.ask(ERROR, CHALLENGE_ACCEPT, id).fields().get(0));
        }
    }

    @Test
    void theQueuePairsTwoPlayersAndLeavingCancels() throws Exception {
        try (ServerHarness h = new ServerHarness(dir); Client alice = h.register("alice");
             Client bob = h.register("bob"); Client carol = h.register("carol")) {
            // carol joins first: were her entry left behind, she would be paired before bob.
            assertEquals(List.of("WAITING", "0"), carol.ask(QUEUE_STATUS, QUEUE_JOIN).fields());
            // Leaving answers CANCELLED, which takes carol out of the queue, so alice and bob are
            // paired with each other.
            assertEquals(List.of("CANCELLED", "0"), carol.ask(QUEUE_STATUS, QUEUE_LEAVE).fields());
            alice.ask(QUEUE_STATUS, QUEUE_JOIN);
            bob.ask(QUEUE_STATUS, QUEUE_JOIN);
            assertEquals("bob", alice.expect(MATCH_START).fields().get(2));
            assertEquals("alice", bob.expect(MATCH_START).fields().get(2));
        }
    }

    @Test
    void theLeaderboardRanksPlayersByRatingWithoutBots() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, Map.of("countdown_ms", 0.0));
             Client alice = h.register("alice"); Client bob = h.register("bob")) {
            // bot_x is registered and disconnected at once. It still exists as an account, yet the
            // expected board lists only alice and bob.
            h.register("bot_x").close();
            long gain = bobLoses(alice, bob, false)[0];
            // The AI lord and bot_x, both at 1200, would sit between the two.
            String expected = "1,alice," + (1200 + gain) + ",1,0;2,bob," + (1200 - gain) + ",0,1";
            // The rows read rank,name,rating,wins,losses and are joined by ';'. With a gain of 16
            // the board is "1,alice,1216,1,0;2,bob,1184,0,1". askUntil repeats the request until
            // alice's row shows her win, because the result is saved after MATCH_END.
            assertEquals(expected, alice.askUntil(m -> m.fields().get(0).contains(",1,0"),
                    LEADERBOARD, GET_LEADERBOARD).fields().get(0));
        }
    }

    @Test
    void statsShowRatingRecordStreakFavouriteTroopMatchTimeAndHeadToHead() throws Exception {
        // min_ms_per_key set to 0 lets bob answer his sequence at once without a FAST refusal.
        try (ServerHarness h = new ServerHarness(dir, Map.of("countdown_ms", 0.0, "min_ms_per_key", 0.0));
             Client alice = h.register("alice"); Client bob = h.register("bob")) {
            // As friends, each sees the other back in the lobby, newly rated, before the next challenge.
            alice.send(FRIEND_REQUEST, "bob");
            see(bob, FRIEND_REQUESTS, "alice");
            bob.send(FRIEND_ACCEPT, "alice");
            see(alice, FRIENDS, "bob,LOBBY,1200");
            // bob buys SCOUT in both matches, so SCOUT is his favourite troop in the stats below.
            // He answers a sequence only in this first match.
            long[] first = bobLoses(alice, bob, true, "FOOTMAN", "SCOUT");
            // The next match reads its rating stakes from the sessions: wait until the result is in.
            see(bob, PRESENCE, "alice", "LOBBY", Long.toString(1200 + first[0]));
            see(alice, PRESENCE, "bob", "LOBBY", Long.toString(1200 - first[0]));
            long[] second = bobLoses(alice, bob, false, "SCOUT", "ARCHER");

            // Each match moves alice and bob by the same amount, so after two losses bob sits at
            // 1200 minus the summed gain.
            long gain = first[0] + second[0];
            // The average match time rounds the mean of the two final STATE times, for example
            // (61000 + 62001) / 2.0 = 61500.5, which rounds to 61501.
            String avg = Long.toString(Math.round((first[1] + second[1]) / 2.0));
            // Field 4 is 1 for bob, who answered one sequence, and 0 for alice, who answered none.
            // Alice has no troop, so her favourite is "". The last two fields are the asker's wins
            // and losses against that player.
            List<String> bobStats = List.of("bob", Long.toString(1200 - gain), "0", "2", "1", "SCOUT", avg, "2", "0");
            // Field 3 holds the losses. askUntil waits until it shows the second saved loss.
            assertEquals(bobStats, alice.askUntil(m -> m.fields().get(3).equals("2"),
                    STATS, GET_STATS, "bob").fields());
            List<String> aliceStats = List.of("alice", Long.toString(1200 + gain), "2", "0", "0", "", avg, "0", "2");
            assertEquals(aliceStats, bob.ask(STATS, GET_STATS, "alice").fields());
            assertEquals("NO_SUCH_USER", bob.ask(ERROR, GET_STATS, "nobody").fields().get(0));
        }
    }

    @Test
    void aFriendRequestToSomeoneWhoAskedYouAcceptsTheirs() throws Exception {
        // Works on a file database without a server. FriendDao answers each request with a status
        // word.
        try (Storage storage = Storage.open(dir.resolve("friends.db"))) {
            long alice = storage.auth().register("alice", ServerHarness.PASSWORD).user().id();
            long bob = storage.auth().register("bob", ServerHarness.PASSWORD).user().id();
            // A repeated request from the same sender is refused with ALREADY_SENT and is not
            // stored twice.
            assertEquals("OK", storage.write(c -> new FriendDao(c).request(bob, "alice")));
            assertEquals("ALREADY_SENT", storage.write(c -> new FriendDao(c).request(bob, "alice")));
            // When alice sends her own request to bob, who already asked her, his request is
            // accepted. Both become friends and alice has no pending requests left.
            assertEquals("ACCEPTED", storage.write(c -> new FriendDao(c).request(alice, "bob")));
            assertEquals(List.of(new FriendDao.Friend("bob", 1200)),
                    storage.read(c -> new FriendDao(c).friends(alice)));
            assertEquals(List.of(), storage.read(c -> new FriendDao(c).requestsTo(alice)));
            assertEquals("ALREADY_FRIENDS", storage.write(c -> new FriendDao(c).request(bob, "alice")));
            // The AI lord's account cannot sign in, so it counts as no one.
            assertEquals("NO_SUCH_USER", storage.write(c -> new FriendDao(c).request(bob, "Lord Varek (AI)")));
        }
    }

    /**
     * alice challenges bob and both get ready; once running, bob answers his first sequence if
     * {@code solve}, buys the troops and surrenders. Answers alice's rating change and the match
     * time of the last STATE before MATCH_END.
     */
    private static long[] bobLoses(Client alice, Client bob, boolean solve, String... troops) {
        // bob accepts at once, and both sides must get MATCH_START before READY is sent.
        String id = challenge(alice, bob);
        bob.send(CHALLENGE_ACCEPT, id);
        alice.expect(MATCH_START);
        bob.expect(MATCH_START);
        alice.send(READY);
        bob.send(READY);
        // The first SEQ_NEW after both are ready gives the sequence id in field 0 and its keys in
        // field 1. Sending the keys back unchanged is the right answer.
        Message seq = bob.expect(SEQ_NEW);
        if (solve) {
            bob.send(SEQ_SUBMIT, seq.fields().get(0), seq.fields().get(1));
            // Field 0 of SEQ_RESULT is "1" for a right answer.
            assertEquals("1", bob.expect(SEQ_RESULT).fields().get(0));
        }
        for (String troop : troops) {
            bob.send(BUY_TROOP, troop);
        }
        bob.send(SURRENDER);
        // This stays −1 if no STATE reaches alice before MATCH_END.
        long elapsedMs = -1;
        Message m;
        // alice reads every message up to MATCH_END and keeps the elapsed time of the latest
        // STATE.
        while ((m = alice.next()).type() != MATCH_END) {
            if (m.type() == STATE) {
                elapsedMs = SnapshotCodec.fromMessage(m).elapsedMs();
            }
        }
        // bob surrendered, so A is the winner and SURRENDER the reason. Field 2 is the rating
        // change from the receiver's view.
        assertEquals(List.of("A", "SURRENDER"), m.fields().subList(0, 2));
        bob.expect(MATCH_END);
        return new long[] {Long.parseLong(m.fields().get(2)), elapsedMs};
    }

    /** alice challenges bob; answers the challenge id after both were told. */
    private static String challenge(Client alice, Client bob) {
        alice.send(CHALLENGE, "bob");
        // CHALLENGE_IN gives the challenge id and then the challenger's name.
        Message in = bob.expect(CHALLENGE_IN);
        assertEquals("alice", in.fields().get(1));
        String id = in.fields().get(0);
        // Waiting for alice's PENDING update consumes it, so later see and expect calls start
        // after it.
        see(alice, CHALLENGE_UPDATE, id, "PENDING");
        return id;
    }

    private static List<String> register(Client c, String name, String password) {
        c.send(REGISTER, name, MessageCodec.encodeText(password));
        // Expects the registration to be refused; its reason codes are returned for the caller to
        // compare.
        return c.expect(AUTH_FAIL).fields();
    }

    /** Waits for the message of this type with exactly these fields. */
    private static void see(Client c, MessageType type, String... fields) {
        // The fields must match in order and in full; an empty list is sent as the single field
        // "".
        c.expect(type, m -> m.fields().equals(List.of(fields)));
    }
}
