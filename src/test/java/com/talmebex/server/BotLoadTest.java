/*
 * Runs the load-test bot for one match against a live server and checks its printed report and its
 * returned error count. The server starts through ServerHarness with a short countdown. The bot
 * prints into an in-memory buffer so the assertions can search the text and show it when they
 * fail. Once the report is checked, the test polls the harness storage until the match row is
 * written, so closing the harness cannot cut the save short.
 */
package com.talmebex.server;

import com.talmebex.bot.BotMain;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The load-test bot plays a whole match against a real server and reports no errors. */
class BotLoadTest {

    /**
     * JUnit gives each run a fresh directory, so the storage the harness opens there starts with
     * no matches and the count below can only come from this run.
     */
    @TempDir
    Path dir;

    @Test
    void botsFinishTheirMatchWithoutErrors() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The option map overrides countdown_ms to 200, so the match begins quickly; the harness
        // is closed by the try block only after the wait below.
        try (ServerHarness h = new ServerHarness(dir, Map.of("countdown_ms", 200.0))) {
            // The stream flushes on every println and writes UTF-8, the same charset used to
            // decode the buffer on the next line.
            int errors = BotMain.run("localhost", h.server.port(), 1, 1,
                    new PrintStream(buffer, true, StandardCharsets.UTF_8));
            String report = buffer.toString(StandardCharsets.UTF_8);
            // Every assertion passes the whole report as its message, so a failure shows what the
            // bot printed.
            assertEquals(0, errors, report);
            assertTrue(report.contains("matches finished: 1 of 1"), report);
            assertTrue(report.contains("ended by SURRENDER: 1"), report);
            assertTrue(report.contains("errors: 0"), report);
            // The result is written after MATCH_END; wait for it so closing the storage cannot cut in.
            long deadline = System.nanoTime() + 15_000_000_000L;
            // The loop polls every 50 ms for up to 15 s. If the row never appears, the loop ends
            // at the deadline and the assertion below fails with a count of 0.
            while (storedMatches(h) < 1 && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(1, storedMatches(h));
        }
    }

    /**
     * Counts the rows in the matches table inside one storage read, using the connection the
     * storage hands to the lambda.
     */
    private static int storedMatches(ServerHarness h) throws Exception {
        return h.storage.read(c -> {
            try (var q = c.createStatement(); var r = q.executeQuery("SELECT COUNT(*) FROM matches")) {
                return r.getInt(1);
            }
        });
    }
}
