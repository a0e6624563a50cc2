package com.talmebex.client.tutorial;

import com.talmebex.client.net.GameLink;
import com.talmebex.client.net.ServerConnection;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Snapshot;

import java.util.function.Consumer;

/**
 * A tutorial lesson: the offline game together with its script. {@link TutorialPanel} drives it
 * from the UI thread.
 */
final class TutorialSession {
    private final GameConfig config;
    private final TutorialGame game;
    private final TutorialScript script;
    private final TutorialMode mode;

    /** The last snapshot actually seen, so each new one is delivered exactly once. */
    private ServerConnection.Received seen;

    private boolean ended;

    /** Builds the advanced tutorial. */
    TutorialSession(GameConfig config) {
        this(config, TutorialMode.ADVANCED);
    }

    TutorialSession(GameConfig config, TutorialMode mode) {
        this.config = config;
        this.mode = mode;
        game = new TutorialGame(config);
        script = new TutorialScript(config, mode);
    }

    /** The lesson mode. */
    TutorialMode mode() {
        return mode;
    }

    /** The connection the game screen should render against. */
    GameLink link() {
        return game;
    }

    TutorialScript script() {
        return script;
    }

    TutorialGame game() {
        return game;
    }

    GameConfig config() {
        return config;
    }

    void start() {
        game.start();
        // Applies the first step, so the game starts paused, running or in free play to match it.
        apply();
    }

    /** Whether the match has ended. */
    boolean hasEnded() {
        return ended;
    }

    /** The latest known arena, or null before the first one. */
    Snapshot snapshot() {
        return seen == null ? null : seen.snapshot();
    }

    /**
     * Drains the game's queue into the screen and the script.
     * @return true when the step advanced.
     */
    boolean poll(Consumer<Message> screen) {
        for (Message m = game.nextEvent(); m != null; m = game.nextEvent()) {
            script.observe(m);
            // Set before the screen sees the message, so hasEnded() is already true inside the
            // callback.
            if (m.type() == MessageType.MATCH_END) ended = true;
            screen.accept(m);
        }
        ServerConnection.Received received = game.latest();
        if (received != null && received != seen) {
            seen = received;
            script.observe(received.snapshot());
        }
        if (script.update()) {
            // The new step's filter and run state take effect before the caller redraws.
            apply();
            return true;
        }
        return false;
    }

    /** Replays the free play. */
    void restartFreePlay() {
        ended = false;
        // Cleared so the next Received counts as new. snapshot() returns null until it arrives.
        seen = null;
        game.startFreePlay();
    }

    void next() {
        if (script.next()) apply();
    }

    void back() {
        if (script.back()) apply();
    }

    void stop() {
        game.stop();
    }

    /** Freezes the game on a text step, runs it on an action step, or starts the free play. */
    private void apply() {
        // The filter is installed before the game is resumed, so no action slips through under the
        // old step's rules.
        game.allow(script.filter());
        switch (script.current().kind()) {
            case EXPLAIN -> game.pause();
            case DO -> game.resume();
            case FREE -> game.startFreePlay();
        }
    }
}
