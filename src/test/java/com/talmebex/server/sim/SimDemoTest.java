/*
 * Runs SimDemo's main with standard output captured in a buffer, then checks that the first
 * printed line is the one-second tick and the last line reports either a finished match or no
 * winner.
 */
package com.talmebex.server.sim;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** SimDemo prints a line a simulated second and ends on its outcome. */
class SimDemoTest {

    @Test
    void printsItsSecondsAndAnOutcome() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Autoflush and UTF-8 on both ends let the buffer be decoded exactly; restoring in finally
        // keeps a throwing main from leaving System.out captured.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            SimDemo.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String[] lines = buffer.toString(StandardCharsets.UTF_8).strip().split("\n");
        assertTrue(lines[0].startsWith("t=  1s"), lines[0]);
        String last = lines[lines.length - 1];
        assertTrue(last.startsWith("match over at") || last.startsWith("no winner after"), last);
    }
}
