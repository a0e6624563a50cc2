package com.talmebex.client.tutorial;

import com.talmebex.client.net.GameLink;
import com.talmebex.client.net.ServerConnection;
import com.talmebex.server.ActionMessages;
import com.talmebex.server.Match;
import com.talmebex.server.MessageSink;
import com.talmebex.server.PlayerAction;
import com.talmebex.server.ai.AiLord;
import com.talmebex.shared.AiLevel;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.SnapshotCodec;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A local game link backed by a real Match: first a lesson match with an idle enemy seat,
 * then a free-play match against an easy AI.
 *
 * All match work runs on a single daemon ticker thread; {@link #pause()} and
 * {@link #resume()} switch the ticking on and off. */
final class TutorialGame implements GameLink {
    private static final Logger LOG = Logger.getLogger(TutorialGame.class.getName());

    private static final String ENEMY_NAME = "Lord Varek";
    private static final String FREE_ENEMY_NAME = ENEMY_NAME + " (Tutorial)";

    private final GameConfig lessonConfig;
    private final GameConfig freeConfig;
    private final long tickMs;
    private final double hpScale;

    /**
     * One thread runs every tick, AI setup, fast-forward, pause and resume, so these never
     * overlap. It is a daemon, so it never keeps the JVM alive.
     */
    private final ScheduledExecutorService ticker =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "tutorial-ticker");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Null until the current match publishes a STATE; resume and fastForward read null as "no
     * state yet".
     */
    private final AtomicReference<ServerConnection.Received> latest = new AtomicReference<>();
    private final ConcurrentLinkedQueue<Message> events = new ConcurrentLinkedQueue<>();
    /**
     * Ids of items already announced in this match; cleared when free play opens.
     */
    private final Set<Long> seenItems = ConcurrentHashMap.newKeySet();
    private final MessageSink player = this::fromMatch;
    private final MessageSink nobody = message -> {};

    /** Which commands the current step accepts; anything else is answered with an ERROR
     * event instead of reaching the match. */
    private volatile Predicate<Message> allowed = message -> false;

    private volatile Match match;
    private volatile AiLord ai;
    private volatile boolean ticking;
    private volatile boolean freePlay;
    private volatile boolean over;
    private volatile boolean stopped;
    private volatile Runnable onLessonSurrender = () -> {};

    TutorialGame(GameConfig base) {
        this.lessonConfig = TutorialConfig.lesson(base);
        this.freeConfig = TutorialConfig.freePlay(base);
        this.tickMs = (long) base.setting("tick_ms");
        // Real castle health over lesson castle health. For example, 3000 / 300 = 10, so a lesson
        // castle at 150 shows as 1500.
        this.hpScale = base.setting("castle_hp") / base.setting("tutorial_lesson_castle_hp");
    }

    /** Starts the lesson match with nobody on the enemy seat and schedules the tick loop. */
    void start() {
        long seed = System.nanoTime();
        Match lesson = new Match(1L, lessonConfig, seed, player, nobody);
        lesson.onReady(Side.B);   // the empty enemy seat is ready from the start
        match = lesson;
        events.add(Message.of(MessageType.MATCH_START, "1", Side.A.name(), ENEMY_NAME));
        // The loop runs from the start but does nothing until resume or startFreePlay sets
        // ticking.
        ticker.scheduleAtFixedRate(this::tickLoop, tickMs, tickMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void send(Message message) {
        if (stopped) return;
        // A lesson surrender never reaches the match; the registered callback decides what
        // happens.
        if (message.type() == MessageType.SURRENDER && !freePlay) {
            onLessonSurrender.run();
        } else if (message.type() == MessageType.READY) {
            match.onReady(Side.A);
            if (!freePlay) run(this::fastForward);
        } else if (ticking) {
            submit(message);
        }
    }

    @Override
    public ServerConnection.Received latest() {
        return latest.get();
    }

    /** Translated match events, oldest first; null when there are none. */
    Message nextEvent() {
        return events.poll();
    }

    /** Declares which commands the current step accepts. */
    void allow(Predicate<Message> step) {
        allowed = step;
    }

    /** Runs when the player surrenders during the lesson. */
    void onLessonSurrender(Runnable action) {
        onLessonSurrender = action;
    }

    boolean isOver() {
        return over;
    }

    boolean isFreePlay() {
        return freePlay;
    }

    boolean aiActive() {
        return ai != null;
    }

    /** Stops ticking and announces a lesson pause. */
    void pause() {
        run(() -> {
            if (ticking) {
                ticking = false;
                events.add(Message.of(MessageType.PAUSED, "LESSON", "0"));
            }
        });
    }

    void resume() {
        run(() -> {
            if (!ticking && !over && !stopped) {
                Match m = match;
                if (latest.get() == null) {
                    ticking = true;    // no state published yet
                } else {
                    // Side A leaves for one tick and rejoins before the next. The second tick's
                    // result decides whether ticking resumes, so a match that ended meanwhile is
                    // marked over instead of restarted.
                    m.leave(Side.A);
                    m.tick();
                    m.rejoin(Side.A);
                    if (m.tick()) {
                        finished();
                    } else {
                        ticking = true;
                    }
                }
            }
        });
    }

    /** Opens free play: a new match against an easy AI with all commands accepted. Runs on the
     * ticker thread so it cannot interleave with a tick. */
    void startFreePlay() {
        run(() -> {
            // Ignored after stop and while a free play is still running; a finished free play can
            // be reopened.
            if (stopped || freePlay && !over) return;
            ticking = false;
            freePlay = true;
            over = false;
            seenItems.clear();
            // Clears the lesson's scaled snapshot so it is never shown as free-play state.
            latest.set(null);
            long seed = System.nanoTime();
            AiLord lord = new AiLord(freeConfig, AiLevel.EASY, ticker, new Random(seed));
            Match real = new Match(2L, freeConfig, seed, player, lord);
            // The AI is bound and started before ticking turns on, so the first free-play tick
            // already has its opponent.
            lord.bind(real);
            match = real;
            ai = lord;
            allowed = message -> true;
            events.add(Message.of(MessageType.MATCH_START, "2", Side.A.name(), FREE_ENEMY_NAME));
            lord.start();
            ticking = true;
        });
    }

    /** Stops everything. Idempotent. */
    void stop() {
        if (stopped) return;
        // Set first so that send, run and tickLoop refuse new work while shutting down.
        stopped = true;
        ticking = false;
        AiLord lord = ai;
        if (lord != null) lord.stop();
        ticker.shutdownNow();
    }

    /**
     * Work offered after stop is dropped; a shutdown racing this check ends as a logged rejection.
     */
    private void run(Runnable work) {
        if (stopped) return;
        try {
            ticker.execute(work);
        } catch (RejectedExecutionException e) {
            LOG.fine("tutorial stopped while work was queued");
        }
    }

    private void tickLoop() {
        if (!ticking || stopped) return;
        // An exception escaping a fixed-rate task would cancel all later runs, so every failure is
        // caught here.
        try {
            if (match.tick()) {
                finished();
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "tutorial tick failed", e);
            finished();   // a broken tick ends the match instead of freezing it
        }
    }

    private void finished() {
        over = true;
        ticking = false;
        AiLord lord = ai;
        if (lord != null) lord.stop();
    }

    /** Ticks the lesson match through the countdown (plus 20 ticks of slack) until the first
     * state arrives, then announces a lesson pause. */
    private void fastForward() {
        Match match = this.match;
        // For example, a 3000 ms countdown at 50 ms ticks gives 60 + 20 = 80 ticks at most. The
        // loop ends early once fromMatch publishes a state during a tick.
        int limit = (int) (lessonConfig.setting("countdown_ms") / tickMs) + 20;
        for (int i = 0; i < limit && latest.get() == null && !stopped; i++) {
            match.tick();
        }
        // Announced even if no state arrived within the limit.
        events.add(Message.of(MessageType.PAUSED, "LESSON", "0"));
    }

    private void submit(Message message) {
        try {
            // A null action is ignored silently; a malformed request throws and is only logged.
            PlayerAction action = ActionMessages.parse(message, System.nanoTime());
            if (action == null) {
                return;
            }
            // A surrender always passes the step filter.
            if (action instanceof PlayerAction.Surrender || allowed.test(message)) {
                match.submit(Side.A, action);
            } else {
                events.add(Message.of(MessageType.ERROR, "TUTORIAL",
                        "Not in this lesson. Follow the highlighted step, or pick something cheaper."));
            }
        } catch (IllegalArgumentException e) {
            LOG.fine("tutorial ignored a bad request: " + e.getMessage());
        }
    }

    /** Match-side sink, on the ticker thread. */
    private void fromMatch(Message message) {
        switch (message.type()) {
            case STATE -> {
                Snapshot snapshot = SnapshotCodec.fromMessage(message);
                // Lesson castles are scaled by hpScale; free play shows the real values.
                latest.set(new ServerConnection.Received(freePlay ? snapshot
                        : TutorialConfig.scaleCastles(snapshot, hpScale), System.nanoTime()));
            }
            // The countdown is only passed on in free play.
            case COUNTDOWN -> {
                if (freePlay) events.add(message);
            }
            case PAUSED, RESUMED -> {
                // Match pause notices are not passed on.
            }
            case ERROR -> {
                // Pause-related errors are swallowed like the pause notices above.
                if (!message.fields().get(0).equals("PAUSED")) events.add(message);
            }
            case ITEM_SPAWN -> {
                // Each item is announced once.
                if (seenItems.add(Long.parseLong(message.fields().get(0)))) {
                    events.add(message);
                }
            }
            default -> events.add(message);
        }
    }
}
