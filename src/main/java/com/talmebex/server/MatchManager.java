package com.talmebex.server;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Drives live matches: one scheduled task per match keeps its tick pace. */
public final class MatchManager {

  private static final Logger LOG = Logger.getLogger(MatchManager.class.getName());

  private final ScheduledExecutorService scheduler;
  private final ServerStats stats;
  private final AtomicInteger active = new AtomicInteger();

  /** @param threads scheduler pool size (tick jobs share the pool) */
  public MatchManager(int threads, ServerStats stats) {
    AtomicInteger names = new AtomicInteger();
    // Daemon threads, so live matches never keep the JVM running.
    this.scheduler = Executors.newScheduledThreadPool(threads, task -> {
      Thread thread = new Thread(task, "tick-" + names.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
    this.stats = stats;
  }

  /**
   * Starts ticking the match.
   *
   * @param onEnd called once, when the match has ended or its tick failed
   */
  public void start(Match match, Runnable onEnd) {
    active.incrementAndGet();
    // The handle is set after scheduling; finish tolerates it still being empty.
    AtomicReference<ScheduledFuture<?>> handle = new AtomicReference<>();
    AtomicBoolean ended = new AtomicBoolean();
    Runnable finish = () -> {
      ScheduledFuture<?> self = handle.get();
      if (self != null) {
        // No interrupt: the running tick is usually the caller itself.
        self.cancel(false);
      }
      // onEnd and the counter decrement run exactly once, even if finish is reached twice.
      if (ended.compareAndSet(false, true)) {
        active.decrementAndGet();
        onEnd.run();
      }
    };
    // At a fixed rate, an overrunning tick makes the next one start late, never in parallel.
    ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(() -> {
      try {
        long began = System.nanoTime();
        boolean over = match.tick();
        stats.recordTick(System.nanoTime() - began);
        if (over) {
          finish.run();
        }
      } catch (RuntimeException | Error e) {
        // A throw here would silently cancel the scheduled task; stop the match through the
        // normal end path instead.
        LOG.log(Level.SEVERE, "match " + match.id() + " tick failed; stopping it", e);
        finish.run();
      }
    }, match.tickMs(), match.tickMs(), TimeUnit.MILLISECONDS);
    handle.set(future);
  }

  /** The tick pool, for other scheduled jobs. */
  public ScheduledExecutorService scheduler() {
    return scheduler;
  }

  public int activeMatches() {
    return active.get();
  }

  public void shutdown() {
    // Stops ticking at once; onEnd is not run for matches still live.
    scheduler.shutdownNow();
  }
}
