package com.talmebex.bot;

import com.talmebex.server.db.SeedConfig;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Protocol;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Load-tests a running server by playing matches as bots over the real socket
 * protocol.
 *
 * Bots aim for variety, not skill: they build random towers on random lanes,
 * buy random troops and upgrades, answer the anti-bot test (sometimes with a
 * typo, so both outcomes show up), and use powers now and then. Bots come in
 * pairs: one waits, the other challenges it, so each match is bot against bot.
 *
 * The server must already be running; by default BotMain connects to
 * localhost:5555. Pass --host/--port to point it elsewhere and --matches to set
 * how many matches are played side by side.
 *
 * Pass --seconds to end matches early: the challenging bot in each pair
 * surrenders that far in. --seconds 0 disables the surrenders.
 */
public final class BotMain {

    /** Extra time, beyond --seconds, that matches get to end before the run gives up. */
    private static final long GRACE_SECONDS = 60;
    /** How long to wait for matches to end when no surrenders are sent. */
    private static final long NO_LIMIT_SECONDS = 1800;

    private BotMain() {}

    public static void main(String[] args) {
        String host = Protocol.DEFAULT_HOST;
        int port = Protocol.DEFAULT_PORT;
        int matches = 10;
        int seconds = 60;
        // Each flag takes the next argument as its value, so a flag given last with no value is
        // ignored. Unknown words are skipped, and a non-numeric count throws NumberFormatException
        // before any bot starts.
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "--host" -> host = args[i + 1];
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--matches" -> matches = Integer.parseInt(args[i + 1]);
                case "--seconds" -> seconds = Integer.parseInt(args[i + 1]);
                default -> { }
            }
        }
        int errors = run(host, port, matches, seconds, System.out);
        // Exit status 1 means at least one bot failed or never finished.
        System.exit(errors == 0 ? 0 : 1);
    }

    /**
     * Plays the whole test and returns how many bots hit an error. Unlike main(),
     * it does not exit the JVM.
     */
    public static int run(String host, int port, int matches, int seconds, PrintStream out) {
        GameConfig config = SeedConfig.get();
        // The four timer threads are shared by every bot. They are daemons, so a stuck timer
        // cannot keep the JVM alive.
        ScheduledExecutorService timers = Executors.newScheduledThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "bot-timers");
            thread.setDaemon(true);
            return thread;
        });

        List<BotPlayer> bots = new ArrayList<>();
        for (int m = 0; m < matches; m++) {
            // Match m gets bot_001/bot_002 for m = 0 and bot_003/bot_004 for m = 1. Seeds follow
            // the same numbering, so each bot makes the same random choices on every run.
            String follower = String.format("bot_%03d", 2 * m + 1);
            String leader = String.format("bot_%03d", 2 * m + 2);
            // follower waits, leader seeks out follower and surrenders partway in
            bots.add(new BotPlayer(follower, null, 0, config, timers, new Random(2L * m + 1)));
            // The 1000L keeps the multiplication in long. With seconds = 0 the delay is 0, which
            // turns the surrender off.
            bots.add(new BotPlayer(leader, follower, seconds * 1000L, config, timers, new Random(2L * m + 2)));
        }

        out.println("starting " + bots.size() + " bots for " + matches + " matches on " + host + ":" + port);
        long began = System.nanoTime();
        bots.forEach(bot -> bot.start(host, port));

        // --seconds 60 waits up to 120 s; --seconds 0 waits up to 1800 s.
        long limitSeconds = seconds > 0 ? seconds + GRACE_SECONDS : NO_LIMIT_SECONDS;
        CompletableFuture<Void> all = CompletableFuture.allOf(bots.stream()
                .map(BotPlayer::result).toArray(CompletableFuture[]::new));
        try {
            all.get(limitSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            out.println("ERROR: not every match ended within " + limitSeconds + " s");
        } catch (ExecutionException e) {
            // every failure is printed by report() below, with who to blame
        } catch (InterruptedException e) {
            // Restores the interrupt flag; report() still runs with whatever has finished.
            Thread.currentThread().interrupt();
        }
        // Stops pings, buys and retries that would otherwise keep sending after the wait.
        timers.shutdownNow();

        return report(bots, matches, (System.nanoTime() - began) / 1e9, out);
    }

    private static int report(List<BotPlayer> bots, int matches, double tookSeconds, PrintStream out) {
        int errors = 0;
        int finishedBots = 0;
        Map<String, Integer> reasons = new TreeMap<>();
        for (BotPlayer bot : bots) {
            CompletableFuture<String> result = bot.result();
            // Still running after the time limit, so it counts as an error.
            if (!result.isDone()) {
                errors++;
                out.println("ERROR: a bot never finished its match");
            } else if (result.isCompletedExceptionally()) {
                errors++;
                out.println("ERROR: " + result.handle((ok, failure) -> failure.getMessage()).join());
            } else {
                finishedBots++;
                reasons.merge(result.join(), 1, Integer::sum);
            }
        }
        // Both bots of a match complete, so the bot count is halved: 20 finished bots means 10
        // matches.
        out.println("matches finished: " + (finishedBots / 2) + " of " + matches);
        // Both bots normally receive the same end reason, so each pair adds 2 here and the halved
        // count is per match.
        reasons.forEach((reason, count) -> out.println("  ended by " + reason + ": " + count / 2));
        out.println("errors: " + errors);
        out.printf("took %.1f s%n", tookSeconds);
        out.println("server tick times: see the \"stats:\" lines in the server window or logs\\server-*.log");
        return errors;
    }
}
