/*
 * Drives both tutorial courses without any UI through a TutorialSession built from the seed
 * config, with a 500 ms countdown. The poll helper records every message and answers MATCH_START
 * with READY, as the game view does. The until helper repeats that polling until a condition
 * holds. reach presses Next through explanation steps, typeSequences answers arrow prompts no
 * faster than min_ms_per_key allows, and refused checks that an action gets a TUTORIAL error
 * without moving the step. Each course ends in freePlay, which checks that a new match has started
 * against the AI.
 */
package com.talmebex.client.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.talmebex.server.db.SeedConfig;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job 17: both tutorial courses, headless through {@link TutorialSession} the way
 * {@link TutorialPanel} drives it (poll the session, answer MATCH_START with READY as the game
 * view does, Next through the explanations, act in each action step), with the seed's own numbers.
 */
class TutorialCourseTest {
    /** The seed, with a shorter start countdown so free play opens sooner (the lesson skips it). */
    private static final GameConfig CONFIG = shortCountdown(SeedConfig.get());

    /**
     * Created in begin and stopped after each test.
     */
    private TutorialSession session;
    /**
     * Every message the session has delivered, in order. Tests slice it by an index taken before
     * sending to look only at replies.
     */
    private final List<Message> events = new ArrayList<>();
    /**
     * The latest SEQ_NEW prompt, when it arrived, and whether it has already been answered.
     */
    private Message seq;
    private long seqAtNanos;
    private boolean seqAnswered;

    @AfterEach
    void stop() {
        if (session != null) session.stop();
    }

    @Test
    void basicCourseRunsEveryStepAndOpensFreePlay() throws Exception {
        begin(TutorialMode.BASIC);
        // Back works between explanations only.
        session.next();
        assertEquals("castles", step());
        session.back();
        assertEquals("welcome", step());

        reach("type");
        // Nothing but arrows (and item claims) passes in the typing step.
        refused(Message.of(MessageType.BUY_TROOP, "MILITIA"));
        typeSequences();
        assertEquals("streak", step());
        // Once the typing step is done, Back is not allowed from the step that follows.
        assertFalse(session.script().canBack(), "no way back into an action step");

        reach("buy-troop");
        send(Message.of(MessageType.BUY_TROOP, "MILITIA"));
        // The step id changing is the sign the server counted the troop.
        until("the troop step completes", () -> !step().equals("buy-troop"));

        reach("build-tower");
        // Selling is an advanced lesson.
        refused(Message.of(MessageType.SELL_TOWER, "0"));
        send(Message.of(MessageType.BUILD_TOWER, "0", "WALL"));
        until("the tower step completes", () -> !step().equals("build-tower"));

        reach("loop");
        freePlay();
    }

    @Test
    void advancedCourseRunsEveryStepAndOpensFreePlay() throws Exception {
        begin(TutorialMode.ADVANCED);
        AtomicBoolean skipAsked = new AtomicBoolean();
        session.game().onLessonSurrender(() -> skipAsked.set(true));

        reach("type");
        typeSequences();

        reach("buy-troop");
        // Over the tutorial cost cap.
        refused(Message.of(MessageType.BUY_TROOP, "RAM"));
        send(Message.of(MessageType.BUY_TROOP, "MILITIA"));
        until("the troop step completes", () -> !step().equals("buy-troop"));
        assertEquals("watch", step());
        // The watch step must last at least tutorial_watch_ms of game time, measured by snapshot
        // elapsedMs, not wall time.
        long watchFrom = session.snapshot().elapsedMs();
        until("the watch step completes", () -> !step().equals("watch"));
        assertTrue(session.snapshot().elapsedMs() - watchFrom >= (long) CONFIG.setting("tutorial_watch_ms"));

        // Surrender in the lesson asks to skip; it never reaches the match.
        send(Message.of(MessageType.SURRENDER));
        // Checked right after send, so the skip callback has to run during the send itself, not on
        // a later poll.
        assertTrue(skipAsked.get());

        reach("build-tower");
        refused(Message.of(MessageType.BUILD_TOWER, "0", "BALLISTA"));
        // Selling passes the advanced filter and reaches the match, which finds no tower there.
        int before = events.size();
        send(Message.of(MessageType.SELL_TOWER, "3"));
        until("the match answers the sale", () -> events.subList(before, events.size()).stream()
                .anyMatch(m -> m.type() == MessageType.ERROR && m.fields().get(0).equals("NO_TOWER")));
        send(Message.of(MessageType.BUILD_TOWER, "0", "WALL"));
        until("the tower step completes", () -> !step().equals("build-tower"));

        reach("buy-upgrade");
        send(Message.of(MessageType.BUY_UPGRADE, "MASONRY"));
        until("the upgrade step completes", () -> !step().equals("buy-upgrade"));

        reach("use-power");
        // Only the Streak Shield is taught here.
        refused(Message.of(MessageType.USE_POWER, "TAR"));
        send(Message.of(MessageType.USE_POWER, "STREAK_SHIELD"));
        until("the power step completes", () -> !step().equals("use-power"));

        reach("loop");
        freePlay();
        // Free play has no step filter and no cost cap.
        send(Message.of(MessageType.BUY_TROOP, "RAM"));
        until("the ram is bought", () -> session.snapshot().queueA() > 0 || session.snapshot()
                .entities().stream().anyMatch(e -> e.side() == Side.A && e.type().equals("RAM")));
    }

    private static GameConfig shortCountdown(GameConfig seed) {
        // Copied so the seed's own settings are untouched when one entry is replaced.
        Map<String, Double> settings = new HashMap<>(seed.settings());
        settings.put("countdown_ms", 500.0);
        return new GameConfig(seed.troops(), seed.towers(), seed.upgrades(), seed.powers(),
                settings, seed.drops());
    }

    // ── driving the session as TutorialPanel and its GamePanel do ──

    private void begin(TutorialMode mode) throws InterruptedException {
        // The script starts at "welcome" even before the first state has arrived.
        session = new TutorialSession(CONFIG, mode);
        session.start();
        assertEquals("welcome", step());
        until("the lesson's first state", () -> session.snapshot() != null);
        Snapshot first = session.snapshot();
        // The first lesson snapshot uses the tutorial start gold and a castle at full real HP.
        assertEquals((long) CONFIG.setting("tutorial_start_gold"), first.myGold());
        // Lesson castles are shown at the real castle size.
        assertEquals((int) CONFIG.setting("castle_hp"), first.castleBMax());
        assertEquals(first.castleBMax(), first.castleBHp());
    }

    private void poll() {
        session.poll(m -> {
            events.add(m);
            switch (m.type()) {
                // READY echoes the first field of MATCH_START, so the lesson's match and the later
                // free-play match both start.
                case MATCH_START -> session.link().send(Message.of(MessageType.READY, m.fields().get(0)));
                case SEQ_NEW -> {
                    seq = m;
                    // The arrival time is the base for the typing delay in typeSequences.
                    seqAtNanos = System.nanoTime();
                    seqAnswered = false;
                }
                default -> { }
            }
        });
    }

    private String step() {
        return session.script().current().id();
    }

    /** Reads on through explanations; an action step met on the way is a failure. */
    private void reach(String id) throws InterruptedException {
        // Pressing Next is allowed only on explanations; hitting an action step first fails with
        // the step named.
        while (!step().equals(id)) {
            assertEquals(TutorialStep.Kind.EXPLAIN, session.script().current().kind(),
                    "stuck at " + step() + " on the way to " + id);
            session.next();
        }
        if (session.script().current().kind() == TutorialStep.Kind.DO) {
            // The step's game runs once its ticks move the arena (resume takes one tick itself).
            long from = session.snapshot().tick();
            until("the " + id + " step runs", () -> session.snapshot().tick() >= from + 2);
        }
    }

    /** Types the arrows shown, no faster than the server accepts, until the step moves on. */
    private void typeSequences() throws InterruptedException {
        // min_ms_per_key is converted from milliseconds to nanoseconds.
        long minNanos = (long) CONFIG.setting("min_ms_per_key") * 1_000_000L;
        until("the typing step completes", () -> {
            if (seq != null && !seqAnswered
                    && System.nanoTime() - seqAtNanos > seq.fields().get(1).length() * minNanos + 50_000_000L) {
                seqAnswered = true;
                // Sends back the prompt's id and exactly the arrows it showed.
                send(Message.of(MessageType.SEQ_SUBMIT, seq.fields().get(0), seq.fields().get(1)));
            }
            return !step().equals("type");
        });
        // Counts successful results, a first field of "1", and requires at least
        // tutorial_sequences_goal of them.
        assertTrue(events.stream().filter(m -> m.type() == MessageType.SEQ_RESULT
                && m.fields().get(0).equals("1")).count() >= (long) CONFIG.setting("tutorial_sequences_goal"));
    }

    private void send(Message m) {
        session.link().send(m);
    }

    /** The step refuses the action with a TUTORIAL error and stays where it is. */
    private void refused(Message m) throws InterruptedException {
        String at = step();
        int before = events.size();
        send(m);
        until("a TUTORIAL refusal of " + m, () -> events.subList(before, events.size()).stream()
                .anyMatch(e -> e.type() == MessageType.ERROR && e.fields().get(0).equals("TUTORIAL")));
        // A refusal must leave the script on the same step.
        assertEquals(at, step());
    }

    private int lastMatchStart() {
        // Scans backwards so the free-play start is found, not the lesson's; -1 means none
        // arrived.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).type() == MessageType.MATCH_START) return i;
        }
        return -1;
    }

    /** From the last explanation into a running match against the easy AI; nothing ended. */
    private void freePlay() throws InterruptedException {
        Snapshot lesson = session.snapshot();
        // Next from the last explanation opens free play.
        session.next();
        assertTrue(session.script().isFreePlay());
        // Free play is a new match, so its tick count starts again.
        until("the free play's first state", () -> session.snapshot().tick() < lesson.tick());
        Message start = events.get(lastMatchStart());
        assertEquals(List.of("2", "A", "Lord Varek (Tutorial)"), start.fields());
        assertTrue(session.game().isFreePlay());
        assertTrue(session.game().aiActive());
        Snapshot first = session.snapshot();
        assertEquals((long) CONFIG.setting("tutorial_free_start_gold"), first.myGold());
        assertEquals((int) CONFIG.setting("castle_hp"), first.castleBMax());
        // Free play starts with no buildings for either side and nothing has ended.
        assertTrue(first.entities().stream().noneMatch(e -> e.kind() == EntityKind.BUILDING));
        assertFalse(session.hasEnded());
        assertTrue(events.stream().noneMatch(e -> e.type() == MessageType.MATCH_END), "a match ended");
    }

    private void until(String what, BooleanSupplier done) throws InterruptedException {
        // Allows 20 s before failing, and names the current step in the message.
        long deadline = System.nanoTime() + 20_000_000_000L;
        // Polls once before the first check, so messages that are already waiting count.
        poll();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what + " at step " + step());
            Thread.sleep(5);
            poll();
        }
    }
}
