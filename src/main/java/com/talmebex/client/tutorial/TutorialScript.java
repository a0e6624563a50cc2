package com.talmebex.client.tutorial;

import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Snapshot;

import java.util.List;
import java.util.function.Predicate;

/** Drives the scripted lesson by advancing when each DO step's goal is met. */
final class TutorialScript {
    private final GameConfig config;
    private final List<TutorialStep> steps;

    /** Current step; also read by the send filter. */
    private volatile int index;

    private Snapshot latest;
    private Snapshot start;
    private int sequences;

    /** Builds the advanced lesson. */
    TutorialScript(GameConfig config) {
        this(config, TutorialMode.ADVANCED);
    }

    TutorialScript(GameConfig config, TutorialMode mode) {
        this.config = config;
        steps = TutorialSteps.build(config, mode);
    }

    TutorialStep current() {
        return steps.get(index);
    }

    int index() {
        return index;
    }

    int count() {
        return steps.size();
    }

    boolean isFreePlay() {
        return current().kind() == TutorialStep.Kind.FREE;
    }

    /** Counts successful sequences so a sequence step can advance. */
    void observe(Message message) {
        // Only results whose first field is "1" count as successful.
        if (message.type() == MessageType.SEQ_RESULT && message.fields().get(0).equals("1")) {
            sequences++;
        }
    }

    /**
     * Records the latest snapshot. The first one seen also becomes the point the step's progress
     * is measured from.
     */
    void observe(Snapshot snapshot) {
        latest = snapshot;
        // Only the first snapshot becomes the start. Afterwards the start moves only in next().
        if (start == null) start = snapshot;
    }

    /** @return true when the goal was met and the step advanced. */
    boolean update() {
        TutorialStep step = current();
        if (step.kind() != TutorialStep.Kind.DO || latest == null) return false;
        // Progress compares the latest snapshot with the one current when the step began, and
        // counts the sequences since then.
        if (step.done().test(new TutorialStep.Progress(latest, start, sequences))) return next();
        return false;
    }

    boolean next() {
        // Never moves past the last step. A call there returns false and changes nothing.
        if (index >= steps.size() - 1) return false;
        index++;
        sequences = 0;
        // Later progress is measured from here. If no snapshot has arrived yet, start stays null
        // until the first one.
        start = latest;
        return true;
    }

    /**
     * Whether the Back arrow should appear. Back only works between explanation steps, it never
     * steps back out of the action part of the lesson.
     */
    boolean canBack() {
        return index > 0 && current().kind() == TutorialStep.Kind.EXPLAIN
                && steps.get(index - 1).kind() == TutorialStep.Kind.EXPLAIN;
    }

    boolean back() {
        if (!canBack()) return false;
        // Back does not reset start or sequences, since only EXPLAIN steps are stepped back to and
        // those measure nothing.
        index--;
        return true;
    }

    /** Explains a blocked DO step instead of failing silently. */
    String hint() {
        TutorialStep step = current();
        if (step.kind() != TutorialStep.Kind.DO || latest == null) return "";
        if (latest.myGold() < step.minGold()) {
            return "You need " + step.minGold() + " gold for this. Keep typing arrows to earn it.";
        }
        return "";
    }

    /** @return a filter that only lets the active step's actions reach the local game. */
    Predicate<Message> filter() {
        // The step is looked up at each test, so one filter follows later step changes.
        return message -> current().permits(message, config);
    }
}
