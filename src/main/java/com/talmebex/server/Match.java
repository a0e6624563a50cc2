package com.talmebex.server;

import com.talmebex.server.sim.ActionResult;
import com.talmebex.server.sim.EndReason;
import com.talmebex.server.sim.MatchState;
import com.talmebex.server.sim.Notice;
import com.talmebex.server.sim.Simulation;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;
import com.talmebex.shared.SnapshotCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one match for both sides.
 *
 * <p>The match waits at its start gate until both sides are ready, and pauses while a player is
 * away (a dropped connection gets {@code reconnect_ms} to return; idling longer than
 * {@code afk_ms} forfeits). {@link #tick} runs on a scheduler thread; the public entry points
 * ({@link #submit}, {@link #leave}, {@link #rejoin}, {@link #onReady}) arrive on other threads;
 * submitted actions are queued and the lock inside keeps the rest apart.
 */
public final class Match {

  private static final Logger LOG = Logger.getLogger(Match.class.getName());

  /** How one finished match ended, for saving it (the winner's side, null if drawn). */
  public record Outcome(Side winner, String endReason, long durationMs, List<MatchEvent> events,
      int bestStreakA, int bestStreakB) {
    /** Best streak this side reached during the match. */
    public int bestStreak(Side side) {
      // Any side other than A reads B's streak.
      return side == Side.A ? bestStreakA : bestStreakB;
    }
  }

  private final long id;
  private final long tickMs;
  private final MatchState state;
  private final Map<Side, MessageSink> sinks;
  /** Rating gain for the given side if it wins, fixed when the match was created. */
  private final ToIntFunction<Side> gainFor;

  /**
   * The queue is concurrent, so submit never takes the lock.
   */
  private final ConcurrentLinkedQueue<Submitted> requests = new ConcurrentLinkedQueue<>();
  /** Guards the whole simulation: ticks, readiness, and reconnects come from different threads. */
  private final ReentrantLock lock = new ReentrantLock();
  /** The pre-start gate: countdowns, readiness, and a player taking too long to get ready. */
  private final StartGate gate;
  /** Who is away from this match, and for how long; see {@link Attendance}. */
  private final Attendance attendance;
  /**
   * Positions from the previous tick. Snapshots read them before they are replaced.
   */
  private final Map<Long, Double> lastX = new HashMap<>();
  /** Log lines marking the milestones of this match; written out at the end of a tick. */
  private final List<String> logLines = new ArrayList<>();
  /** Accepted actions of this match, for the saved match record. */
  private final List<MatchEvent> events = new ArrayList<>();
  /** Best streak per side. */
  private final int[] bestStreak = new int[Side.values().length];
  /**
   * Set once, either by a normal end or by a tick that threw. After that, advance does no more
   * work.
   */
  private boolean over;
  private Side winnerSide;
  private String endReason;

  private record Submitted(Side side, PlayerAction action) {}

  private record Outgoing(Side to, Message message) {}

  /** Plain match, no Elo: winner's gain is 0. */
  public Match(long id, GameConfig config, long seed, MessageSink sideA, MessageSink sideB) {
    this(id, config, seed, sideA, sideB, side -> 0);
  }

  /** @param gainFor rating gain for the given side if it wins (0 = unrated) */
  public Match(long id, GameConfig config, long seed, MessageSink sideA, MessageSink sideB,
      ToIntFunction<Side> gainFor) {
    this.id = id;
    this.tickMs = (long) config.setting("tick_ms");
    this.state = new MatchState(config, seed, (long) config.setting("start_gold"));
    this.sinks = Map.of(Side.A, sideA, Side.B, sideB);
    this.gainFor = gainFor;
    this.gate = new StartGate(config.setting("countdown_ms"), (long) config.setting("ready_timeout_ms"));
    this.attendance = new Attendance((long) config.setting("reconnect_ms"),
        (long) config.setting("afk_ms"));
  }

  /** The finished match's outcome; valid once {@link #tick} has returned true. */
  public Outcome outcome() {
    lock.lock();
    try {
      // The event list is copied so the saved outcome does not share the live list.
      return new Outcome(winnerSide, endReason, state.elapsedMs(), List.copyOf(events),
          bestStreak[Side.A.ordinal()], bestStreak[Side.B.ordinal()]);
    } finally {
      lock.unlock();
    }
  }

  public long id() {
    return id;
  }

  /** @return the tick length in milliseconds */
  public long tickMs() {
    return tickMs;
  }

  /** Queues an action from the given side; it is applied on the next running tick. */
  public void submit(Side side, PlayerAction action) {
    // Actions queued before the gate opens or during a pause are answered with an error, not held.
    requests.add(new Submitted(side, action));
  }

  /** Marks the given side ready. */
  public void onReady(Side side) {
    locked(() -> gate.ready(side));
  }

  /** Call when the given side's connection dropped. */
  public void leave(Side side) {
    locked(() -> attendance.leave(side));
  }

  /** Call when the given side is back. Presentation follows on the next tick. */
  public void rejoin(Side side) {
    locked(() -> attendance.rejoin(side));
  }

  private void locked(Runnable change) {
    lock.lock();
    try {
      change.run();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Advances the match by one tick, applies requests, steps the world, and sends the messages
   * where they belong. The lock is held only for the simulation; log lines and messages go out
   * once it is released.
   *
   * @return true once the match is finished
   */
  public boolean tick() {
    List<Outgoing> out = new ArrayList<>();
    RuntimeException failure = null;
    lock.lock();
    boolean ended;
    List<String> lines;
    try {
      state.observeWallClock(System.nanoTime());
      ended = advance(out);
    } catch (RuntimeException e) {
      failure = e;
      over = true;
      ended = true;
      endReason = "ERROR";
      sendEnd(out, null, "ERROR");
    } finally {
      // This runs even on failure, so milestone lines are never lost or logged twice.
      lines = new ArrayList<>(logLines);
      logLines.clear();
      lock.unlock();
    }
    // Logging and sending happen after unlock, so slow sinks never hold up onReady, leave or
    // rejoin.
    lines.forEach(LOG::info);
    if (failure != null) {
      LOG.log(Level.SEVERE,
          "match " + id + " stopped after an error; both players were told", failure);
    }
    for (Outgoing o : out) {
      sinks.get(o.to()).send(o.message());
    }
    return ended;
  }

  /** Records a milestone line; called under the lock. */
  private void log(String line) {
    logLines.add(line);
  }

  /** One scheduled tick's worth of work. */
  private boolean advance(List<Outgoing> out) {
    if (over) {
      return true;
    }
    // While anyone is away, the gate and the world both stand still.
    if (attendance.anyAway()) {
      waitForReturn(out);
    } else {
      // Returns are handled before the gate check; their minigame restart only happens once the
      // gate is open.
      welcomeBack(out);
      if (gate.isOpen()) {
        runOneTick(out);
      } else {
        // Actions sent before the start are refused every gate tick.
        reject(out, "NOT_STARTED", "the match has not started yet");
        waitAtGate(out);
      }
    }
    return finishIfEnded(out);
  }

  /** One paused tick while a side is away; a side that does not return in time forfeits. */
  private void waitForReturn(List<Outgoing> out) {
    long leftMs = attendance.pause();
    // PAUSED goes out once per second of the wait, not every tick.
    if (attendance.secondJustStarted(tickMs)) {
      broadcast(out, Message.of(MessageType.PAUSED, "DISCONNECT", Long.toString(leftMs)));
    }
    reject(out, "PAUSED", "the match is paused");
    // Null means nobody has run out of reconnect time yet.
    Side loser = attendance.waitOneTick(tickMs);
    if (loser != null) {
      log("match " + id + ": side " + loser + " did not come back in time");
      state.forfeit(loser, EndReason.DISCONNECT);
    }
  }

  /** Resume notice plus the minigame restart for whoever is in the match again. */
  private void welcomeBack(List<Outgoing> out) {
    Set<Side> back = attendance.takeBack();
    boolean resumed = attendance.resume();
    if (resumed) {
      log("match " + id + ": resumed");
      broadcast(out, Message.of(MessageType.RESUMED, "RECONNECTED"));
    }
    if (!gate.isOpen()) {
      return; // the match has not started yet
    }
    for (Side side : Side.values()) {
      if (back.contains(side)) {
        // Resync comes before the minigame restart, so the restart acts on a caught-up state.
        state.resync(side); // catch the returning side up before showing it the world
      }
      // On resume, both sides restart. Otherwise only a side that came back restarts.
      if (resumed || back.contains(side)) {
        state.restartMinigame(side); // same rule whether one or both came back
      }
    }
  }

  /** One tick at the start gate: countdown, opening, or timeout. */
  private void waitAtGate(List<Outgoing> out) {
    switch (gate.tick(tickMs)) {
      case SHOW_SECONDS -> broadcast(out,
          Message.of(MessageType.COUNTDOWN, Long.toString(gate.seconds())));
      case OPENED -> {
        log("match " + id + ": running");
        state.startMinigames();
      }
      case TIMED_OUT -> {
        log("match " + id + ": cancelled, a player was not ready in time");
        // A null side means no winner: the match was never played.
        state.forfeit(null, EndReason.CANCELLED);
      }
      // Gate ticks with nothing to show or change.
      default -> {
      }
    }
  }

  /** Runs one tick of the world: pushed actions, idle enforcement, state changes, snapshots. */
  private void runOneTick(List<Outgoing> out) {
    Submitted request;
    // Requests are applied in arrival order, and before the idle check, so this tick's actions
    // count as activity.
    while ((request = requests.poll()) != null) {
      // Any action counts as activity for the idle check.
      attendance.played(request.side());
      ActionResult result = request.action().applyTo(state, request.side());
      log("match " + id + " " + request.side() + " " + request.action() + " -> " + result + " at "
          + state.elapsedMs() + " ms");
      if (result != ActionResult.OK) {
        out.add(new Outgoing(request.side(),
            Message.of(MessageType.ERROR, result.name(), MatchMessages.describe(result))));
      }
      // Only successful, recorded actions become events; the tick is narrowed to int.
      MatchEvent event = MatchEvent.of((int) state.tick(), request.side(), request.action(), result);
      if (event != null) {
        events.add(event);
      }
    }
    // Everyone past their idle budget at once is a draw, not a win for either side.
    Set<Side> idle = attendance.idleTooLong(tickMs);
    if (!idle.isEmpty()) {
      // One idle side forfeits; with both idle, a null side makes it a draw.
      state.forfeit(idle.size() > 1 ? null : idle.iterator().next(), EndReason.AFK);
    }
    Simulation.step(state, tickMs);
    for (Notice notice : state.drainNotices()) {
      out.add(new Outgoing(notice.to(), notice.message()));
    }
    // Streaks are sampled after the step, and snapshots use the previous tick's positions before
    // they are replaced.
    for (Side side : Side.values()) {
      bestStreak[side.ordinal()] = Math.max(bestStreak[side.ordinal()], state.streak(side));
      out.add(new Outgoing(side, SnapshotCodec.toMessage(SnapshotBuilder.build(state, side, lastX))));
    }
    lastX.clear();
    lastX.putAll(SnapshotBuilder.positions(state));
  }

  /** If the world says the match is over, records the result and sends the end messages. */
  private boolean finishIfEnded(List<Outgoing> out) {
    // Runs after every branch, so a forfeit from a pause, the gate or idleness ends the match on
    // the same tick.
    if (!state.isEnded()) {
      return false;
    }
    over = true;
    winnerSide = state.winner();
    endReason = state.endReason().name();
    log("match " + id + " ended: winner "
        + (winnerSide == null ? "DRAW" : winnerSide.name()) + ", reason " + endReason
        + ", match time " + state.elapsedMs() + " ms, ticks " + state.tick());
    sendEnd(out, winnerSide, endReason);
    return true;
  }

  private void sendEnd(List<Outgoing> out, Side winner, String reason) {
    for (Side side : Side.values()) {
      // Each side gets its own signed rating change; see MatchMessages.end.
      out.add(new Outgoing(side, MatchMessages.end(side, winner, reason, gainFor)));
    }
  }

  private void reject(List<Outgoing> out, String code, String text) {
    Submitted request;
    while ((request = requests.poll()) != null) {
      out.add(new Outgoing(request.side(), Message.of(MessageType.ERROR, code, text)));
    }
  }

  private void broadcast(List<Outgoing> out, Message message) {
    for (Side side : Side.values()) {
      out.add(new Outgoing(side, message));
    }
  }
}
