package com.talmebex.client.tutorial;

import com.talmebex.client.Catalog;
import com.talmebex.client.ClientMain;
import com.talmebex.client.screens.GamePanel;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The tutorial screen. Layers a {@link GamePanel} for the offline {@link TutorialGame} under the
 * {@link TutorialOverlay} and binds them so the step index gates what can happen:
 *
 * <ul>
 *   <li>An EXPLAIN step freezes the game and shows text to read.
 *   <li>A DO step runs the game, only accepts the input the step allows, and advances by itself
 *       once the step's goal is met.
 *   <li>The FREE step hands over a normal match and offers a choice once it ends.
 * </ul>
 */
public final class TutorialPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Polling interval of the session, in milliseconds. */
    private static final int POLL_MS = 16;

    /** How long after the match ends the end card waits before showing the choice. */
    private static final long END_CARD_MS = 3500;

    /** Minimum time a tip stays before being swapped, so it does not flicker. */
    private static final long TIP_HOLD_MS = 4000;

    private final transient TutorialSession session;
    private final transient Consumer<Boolean> onFinish;
    private final transient Runnable onAdvanced;
    private final TutorialOverlay overlay;
    private final Timer poller;
    private GamePanel game;
    private int matches;
    private long endedAtMs;
    private boolean choiceShown;
    private boolean won;
    private List<Rectangle> lit = List.of();
    private String tip;
    private long tipSinceMs;
    private transient Consumer<Message> tap = m -> {};

    /** Runs the tutorial in the given mode with the shared game config. */
    public TutorialPanel(TutorialMode mode, Consumer<Boolean> onFinish, Runnable onAdvanced) {
        this(Catalog.CONFIG, mode, onFinish, onAdvanced);
    }

    /** Runs the advanced tutorial with no follow-up action. */
    TutorialPanel(GameConfig config, Consumer<Boolean> onFinish) {
        this(config, TutorialMode.ADVANCED, onFinish, () -> {});
    }

    TutorialPanel(GameConfig config, TutorialMode mode, Consumer<Boolean> onFinish,
            Runnable onAdvanced) {
        this.onFinish = onFinish;
        this.onAdvanced = onAdvanced;
        session = new TutorialSession(config, mode);
        poller = new Timer(POLL_MS, event -> poll());
        // The null layout and doLayout below make every child cover the whole panel. Swing paints
        // children added earlier on top, so the overlay must be added before the game view.
        setLayout(null);
        setPreferredSize(new Dimension(ClientMain.WIDTH, ClientMain.HEIGHT));
        overlay = new TutorialOverlay(this::next, this::back, this::askSkip);
        // surrendering inside the lesson means "skip the tutorial", so ask before leaving.
        session.game().onLessonSurrender(this::askSkip);
        // Added first so it stays above the game view, including after a rebuild in deliver().
        add(overlay);
        game = new GamePanel(session.link());
        add(game);
    }

    @Override
    public boolean isOptimizedDrawingEnabled() { return false; }

    @Override
    public void doLayout() {
        for (Component child : getComponents()) child.setBounds(0, 0, getWidth(), getHeight());
    }

    public void start() {
        session.start();
        game.start();
        showStep();
        poller.start();
    }

    public void stop() {
        poller.stop();
        game.stop();
        session.stop();
    }

    /** Moves to the next step. */
    void next() {
        session.next();
        showStep();
    }

    void back() {
        session.back();
        showStep();
    }

    /** Drives session, rendering, and spotlight targeting. */
    void poll() {
        // Drains the session first, so the step shown and the spotlight below match the step that
        // poll() may have just advanced to.
        if (session.poll(this::deliver)) showStep();
        long now = System.currentTimeMillis();
        if (session.script().isFreePlay() && !session.hasEnded()) {
            updateTip(now);
        } else if (session.script().current().kind() == TutorialStep.Kind.DO) {
            overlay.hint(session.script().hint());
        }

        List<Rectangle> wanted = TutorialSpots.of(session.script().current().spot(), game.shopTab());
        // The spotlight is not moved while a modal question is open. lit stays stale until the
        // modal closes, and the next poll then relights.
        if (!wanted.equals(lit) && overlay.mode() != TutorialOverlay.Mode.MODAL) {
            lit = wanted;
            overlay.relight(wanted);
        }
        if (session.hasEnded()) {
            // 0 means not stamped yet, so the end time is taken on the first poll that sees the
            // ended match. tryAgain() resets it.
            endedAtMs = endedAtMs == 0 ? now : endedAtMs;
            // The choice appears once, on the first poll at least END_CARD_MS after the end. For
            // example, an end at 10000 ms shows the choice at 13500 ms or later.
            if (!choiceShown && now - endedAtMs >= END_CARD_MS) showChoice();
        }
        overlay.repaint();
    }

    /** Registers a listener that sees every delivered message, without disturbing delivery. */
    void tap(Consumer<Message> listener) { tap = listener; }

    TutorialOverlay overlay() { return overlay; }

    GamePanel game() { return game; }

    TutorialSession session() { return session; }

    /** Forwards the tap, counts matches, and rebuilds the panel between matches. */
    private void deliver(Message message) {
        // The first MATCH_START uses the view built in the constructor. Only later ones rebuild
        // it. matches only counts MATCH_START messages.
        if (message.type() == MessageType.MATCH_START && ++matches > 1) {
            // A new match started. Rebuild the view between matches.
            game.stop();
            // Removing and re-adding keeps the overlay at index 0, above the new view.
            remove(game);
            game = new GamePanel(session.link());
            add(game);
            // With no layout manager, the new view would have zero bounds until laid out.
            doLayout();
            game.start();
        }
        if (message.type() == MessageType.MATCH_END) {
            // won is true only when the first field names Side.A.
            won = message.fields().get(0).equals(Side.A.name());
        }
        // The listener sees each message before the game view handles it.
        tap.accept(message);
        game.onMessage(message);
    }

    private void showStep() {
        TutorialStep step = session.script().current();
        lit = TutorialSpots.of(step.spot(), game.shopTab());
        // count() - 1, so 12 steps read as "of 11". The FREE step shows no label.
        String label = "Step " + (session.script().index() + 1) + " of "
                + (session.script().count() - 1);
        switch (step.kind()) {
            case EXPLAIN -> overlay.explain(label, step.text(), lit, session.script().canBack());
            case DO -> {
                overlay.action(label, step.text(), lit);
                game.requestFocusInWindow();
            }
            case FREE -> {
                overlay.free();
                game.requestFocusInWindow();
            }
        }
    }

    // Tips during free play, chosen from the current arena.
    private void updateTip(long now) {
        String wanted = TutorialTips.pick(session.snapshot(), session.config(), session.mode());
        // A new tip replaces the old one only after it has been up TIP_HOLD_MS. tipSinceMs starts
        // at 0, so the first tip shows at once.
        if (!Objects.equals(wanted, tip) && now - tipSinceMs >= TIP_HOLD_MS) {
            tip = wanted;
            tipSinceMs = now;
            overlay.tip(tip);
        }
    }

    private void askSkip() {
        // a DO step keeps running underneath, so pause it while the player decides
        if (session.script().current().kind() == TutorialStep.Kind.DO) session.game().pause();
        overlay.ask("Skip the tutorial?", "You will go back to the lobby. You can come back to it any time.",
                "Skip tutorial", () -> onFinish.accept(false), "Keep learning", this::keepLearning);
    }

    private void keepLearning() {
        overlay.closeAsk();
        game.requestFocusInWindow();
        // an explanation step reads keys on the overlay, a DO step resumes the paused game
        if (session.script().current().kind() == TutorialStep.Kind.EXPLAIN) {
            overlay.requestFocusInWindow();
        } else if (session.script().current().kind() == TutorialStep.Kind.DO) {
            session.game().resume();
        }
    }

    private void showChoice() {
        choiceShown = true;
        boolean played = session.game().isFreePlay();
        // A lesson that never reached free play counts as neither won nor lost.
        boolean lost = played && !won;
        // after a won basic lesson, also offer the advanced tutorial
        if (played && !lost && session.mode() == TutorialMode.BASIC) {
            overlay.askThree("You are ready!", "You know the basics. Learn the rest in the Advanced tutorial, "
                            + "play the computer, or go back to the lobby.", "Advanced tutorial", onAdvanced,
                    "Play vs AI (Easy)", () -> onFinish.accept(true), "Back to lobby",
                    () -> onFinish.accept(false));
            return;
        }
        overlay.ask(lost ? "Good try!" : (played ? "You are ready!" : "Tutorial over"),
                lost ? "The computer lord won this time. Try again, or go back to the lobby."
                        : (played ? "You know how to play. Try a match against the computer, or go "
                                + "back to the lobby."
                                : "You ended the lesson early. You can play the tutorial again from "
                                + "the lobby."),
                lost ? "Try again" : "Play vs AI (Easy)", lost ? this::tryAgain : () -> onFinish.accept(true),
                "Back to lobby", () -> onFinish.accept(false), true);
    }

    /** Replays the free play after a lost match. */
    private void tryAgain() {
        overlay.closeAsk();
        // Resetting these lets the end card and the choice appear again after the replayed match.
        choiceShown = false;
        endedAtMs = 0;
        tip = null;
        session.restartFreePlay();
        game.requestFocusInWindow();
    }
}
