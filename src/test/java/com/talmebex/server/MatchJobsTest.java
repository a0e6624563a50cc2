/*
 * Plays matches through a real server: one against the AI, one between two accounts that spends
 * gold on every kind of action, and one that plays the arrow-sequence minigame under a typing
 * limit. Options and a drop table passed to ServerHarness set the timings, the gold and the
 * rewards. The until helper decodes each STATE into a Snapshot and waits for the first one that
 * meets a check. The gold assertions follow from the expected differences between those snapshots.
 */
package com.talmebex.server;

import com.talmebex.shared.DropEntry;
import com.talmebex.shared.DropKind;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.SnapshotCodec;
import com.talmebex.shared.UpgradeType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A match through a real server: against the AI, the battle's actions and the arrow minigame. */
class MatchJobsTest {

    @TempDir
    Path dir;

    @Test
    void playsAgainstTheAiWhoseAccountKeepsTheResult() throws Exception {
        // A short AI decision interval and a troop percent of 100 make the AI's troop buying show
        // up soon after the countdown.
        Map<String, Double> quick = Map.of("countdown_ms", 1000.0,
                "ai_easy_decision_ms", 100.0, "ai_easy_troop_percent", 100.0);
        try (ServerHarness h = new ServerHarness(dir, quick);
             ServerHarness.Client ann = h.register("ann")) {
            // PLAY_AI is answered directly with MATCH_START. The player is side A and field 2
            // names the AI lord.
            List<String> start = ann.ask(MessageType.MATCH_START, MessageType.PLAY_AI, "EASY").fields();
            assertEquals("A", start.get(1));
            String lord = start.get(2);
            // Issue 3: the opponent named in MATCH_START has an account to look up.
            List<String> stats = ann.ask(MessageType.STATS, MessageType.GET_STATS, lord).fields();
            assertEquals(lord, stats.get(0));
            // Field 8 is ann's losses against the lord, 0 before any match.
            assertEquals("0", stats.get(8));

            ann.send(MessageType.READY);
            // With countdown_ms at 1000, the first COUNTDOWN carries "1".
            assertEquals("1", ann.expect(MessageType.COUNTDOWN).fields().get(0));
            // The AI buys troops: they show on its side B in ann's snapshots.
            until(ann, s -> s.queueB() > 0 || s.entities().stream()
                    .anyMatch(e -> e.kind() == EntityKind.TROOP && e.side() == Side.B));

            // Surrendering gives side B, the AI, the win. The query below waits until field 8
            // shows that loss saved.
            ann.send(MessageType.SURRENDER);
            List<String> end = ann.expect(MessageType.MATCH_END).fields();
            assertEquals(List.of("B", "SURRENDER"), end.subList(0, 2));
            // Saved asynchronously: the head-to-head counts ann's loss to the AI once it is written.
            assertEquals("1", ann.askUntil(m -> m.fields().get(8).equals("1"),
                    MessageType.STATS, MessageType.GET_STATS, lord).fields().get(8), "the AI's win is counted");
        }
    }

    @Test
    void battleActionsChangeTheWorldAndRefusalsAnswerWithTheirReason() throws Exception {
        // start_gold at 1000 gives enough gold for each purchase below.
        try (ServerHarness h = new ServerHarness(dir, Map.of("countdown_ms", 0.0, "start_gold", 1000.0));
             ServerHarness.Client ann = h.register("ann");
             ServerHarness.Client bob = h.register("bob")) {
            assertEquals("A", ServerHarness.startMatch(ann, "ann", bob, "bob").get(1));
            // Waiting for one STATE first means the actions below arrive after the gate has
            // opened.
            until(ann, x -> true); // actions sent before the gate opens are refused

            ann.send(MessageType.BUY_TROOP, "FOOTMAN");
            // 1000 − 940 means FOOTMAN costs 60. The one troop is counted whether it is still
            // queued or already on the field.
            Snapshot s = until(ann, x -> x.myGold() == 940);
            assertEquals(1, s.queueA() + s.entities().stream()
                    .filter(e -> e.kind() == EntityKind.TROOP && e.side() == Side.A).count());

            ann.send(MessageType.BUILD_TOWER, "0", "ARROW_TOWER");
            // The tower costs 100 (940 → 840), and selling it returns 50 (840 → 890).
            until(ann, x -> x.myGold() == 840 && towers(x) == 1);
            ann.send(MessageType.SELL_TOWER, "0");
            until(ann, x -> x.myGold() == 890 && towers(x) == 0);

            ann.send(MessageType.BUY_UPGRADE, "MASONRY");
            // MASONRY costs 100 (890 → 790) and shows as level 1 in upgradesA.
            s = until(ann, x -> x.myGold() == 790);
            assertEquals(Map.of(UpgradeType.MASONRY, 1), s.upgradesA());

            ann.send(MessageType.USE_POWER, "RALLY");
            // RALLY costs 120 (790 → 670). It starts a cooldown and shows as an active power.
            s = until(ann, x -> x.myGold() == 670);
            assertTrue(s.cooldowns().get(PowerType.RALLY) > 0);
            assertTrue(s.activePowers().containsKey(PowerType.RALLY));

            ann.send(MessageType.USE_POWER, "METEOR");
            assertEquals("NOT_ENOUGH_GOLD", ann.expect(MessageType.ERROR).fields().get(0));
            ann.send(MessageType.CLAIM_ITEM, "999999");
            assertEquals("NO_SUCH_ITEM", ann.expect(MessageType.ERROR).fields().get(0));
            // The next snapshot still shows 670, so the two refused actions cost nothing.
            assertEquals(670, until(ann, x -> true).myGold());

            bob.send(MessageType.SURRENDER);
            List<String> annEnd = ann.expect(MessageType.MATCH_END).fields();
            List<String> bobEnd = bob.expect(MessageType.MATCH_END).fields();
            assertEquals(List.of("A", "SURRENDER"), annEnd.subList(0, 2));
            assertEquals(List.of("A", "SURRENDER"), bobEnd.subList(0, 2));
            // The winner's change is positive and the loser's is exactly its negative.
            assertTrue(Integer.parseInt(annEnd.get(2)) > 0);
            assertEquals(-Integer.parseInt(annEnd.get(2)), Integer.parseInt(bobEnd.get(2)));
        }
    }

    @Test
    void arrowMinigamePaysGrowsResetsAndRefusesTooFastAnswers() throws Exception {
        // Every right answer drops a chest; 200 ms per key is the fastest a person may type.
        List<DropEntry> chests = List.of(new DropEntry(1, 100, DropKind.CHEST, 0));
        // The drop table is handed to the harness along with a 200 ms per-key limit.
        try (ServerHarness h = new ServerHarness(dir,
                Map.of("countdown_ms", 0.0, "min_ms_per_key", 200.0), chests);
             ServerHarness.Client ann = h.register("ann")) {
            ann.ask(MessageType.MATCH_START, MessageType.PLAY_AI, "EASY");
            ann.send(MessageType.READY);

            Message seq = ann.expect(MessageType.SEQ_NEW);
            long got = System.nanoTime();
            String keys = seq.fields().get(1);
            // The answer is held back until the typing limit has passed, so it is not refused as
            // FAST.
            waitPastTypingLimit(got, keys);
            ann.send(MessageType.SEQ_SUBMIT, seq.fields().get(0), keys);
            // The right answer drops the chest. ITEM_SPAWN comes before SEQ_RESULT, and its field
            // 0 is the item id that is claimed below.
            String item = ann.expect(MessageType.ITEM_SPAWN).fields().get(0);
            List<String> right = ann.expect(MessageType.SEQ_RESULT).fields();
            // Field 2 holds the gold paid, which must be positive. The other fields read "1", "1"
            // and OK.
            assertEquals(List.of("1", "1", "OK"), List.of(right.get(0), right.get(1), right.get(3)));
            long paid = Long.parseLong(right.get(2));
            assertTrue(paid > 0);
            seq = ann.expect(MessageType.SEQ_NEW);
            got = System.nanoTime();

            ann.send(MessageType.CLAIM_ITEM, item);
            assertEquals(List.of(item, "CLAIMED"), ann.expect(MessageType.ITEM_GONE).fields());
            // The awaited gold adds the sequence's pay and 100 for the claimed chest to 200. With
            // paid 30 that is 330.
            Snapshot s = until(ann, x -> x.myGold() == 200 + paid + 100);
            assertEquals(1, s.myStreak());

            keys = seq.fields().get(1);
            waitPastTypingLimit(got, keys);
            // Swapping the first key (D for U, U for anything else) makes the answer wrong. It
            // pays nothing, and fields 0 and 1 drop to 0.
            ann.send(MessageType.SEQ_SUBMIT, seq.fields().get(0), (keys.charAt(0) == 'U' ? "D" : "U") + keys.substring(1));
            assertEquals(List.of("0", "0", "0", "WRONG"), ann.expect(MessageType.SEQ_RESULT).fields());

            seq = ann.expect(MessageType.SEQ_NEW);
            // Sent at once, with no wait, the answer beats the 200 ms per-key limit and is refused
            // as FAST. Gold stays unchanged.
            ann.send(MessageType.SEQ_SUBMIT, seq.fields().get(0), seq.fields().get(1));
            assertEquals(List.of("0", "0", "0", "FAST"), ann.expect(MessageType.SEQ_RESULT).fields());
            assertEquals(200 + paid + 100, until(ann, x -> true).myGold());
        }
    }

    /** Sleeps until the answer to {@code keys}, received at {@code got}, is no longer too fast. */
    private static void waitPastTypingLimit(long got, String keys) throws InterruptedException {
        // The wait is 200 ms per key plus a 100 ms margin, less the time already passed. For 4
        // keys with 150 ms gone, 800 + 100 − 150 = 750 ms.
        long waitMs = keys.length() * 200L + 100 - (System.nanoTime() - got) / 1_000_000;
        if (waitMs > 0) {
            Thread.sleep(waitMs);
        }
    }

    /**
     * Decodes each STATE to test it, then decodes the matching one again to return it.
     */
    private static Snapshot until(ServerHarness.Client c, Predicate<Snapshot> check) {
        return SnapshotCodec.fromMessage(
                c.expect(MessageType.STATE, m -> check.test(SnapshotCodec.fromMessage(m))));
    }

    /**
     * Counts side A's BUILDING entities, which the tower steps above use to check building and
     * selling.
     */
    private static long towers(Snapshot s) {
        return s.entities().stream()
                .filter(e -> e.kind() == EntityKind.BUILDING && e.side() == Side.A).count();
    }
}
