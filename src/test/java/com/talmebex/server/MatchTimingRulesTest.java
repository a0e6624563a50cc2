/*
 * Drives StartGate and Attendance by hand with fixed tick lengths and checks what each tick
 * reports: the whole seconds of the countdown and when the gate opens, then how long a pause lasts
 * and which side is blamed when players leave.
 */
package com.talmebex.server;

import com.talmebex.shared.Side;
import org.junit.jupiter.api.Test;

import static com.talmebex.server.StartGate.Step.OPENED;
import static com.talmebex.server.StartGate.Step.SHOW_SECONDS;
import static com.talmebex.server.StartGate.Step.WAITING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The timing rules under a match that the socket tests do not reach: countdown seconds, two absentees. */
class MatchTimingRulesTest {

    @Test
    void theCountdownShowsEachWholeSecondOnceThenOpens() {
        StartGate gate = new StartGate(2500, 1000);
        gate.ready(Side.A);
        gate.ready(Side.B);
        // With both sides ready, six 500 ms ticks report 3, 2, WAITING, 1, WAITING, OPENED. Each
        // seconds value is reported on one tick only, and a tick that brings no new second reports
        // WAITING.
        assertEquals(SHOW_SECONDS, gate.tick(500));
        assertEquals(3, gate.seconds(), "the first ready tick shows the full starting second");
        assertEquals(SHOW_SECONDS, gate.tick(500));
        assertEquals(2, gate.seconds());
        assertEquals(WAITING, gate.tick(500));
        assertEquals(SHOW_SECONDS, gate.tick(500));
        assertEquals(1, gate.seconds());
        assertEquals(WAITING, gate.tick(500));
        assertFalse(gate.isOpen());
        assertEquals(OPENED, gate.tick(500));
        assertTrue(gate.isOpen());
    }

    @Test
    void aSecondAbsenteeNeitherExtendsTheWindowNorTakesTheBlame() {
        Attendance attendance = new Attendance(1000, 60_000);
        attendance.leave(Side.B);
        assertEquals(1000, attendance.pause());
        assertTrue(attendance.secondJustStarted(50), "the first paused tick announces the wait");
        assertNull(attendance.waitOneTick(500));
        assertFalse(attendance.secondJustStarted(50));
        // With 500 ms of the window already spent on B, A leaving and B leaving again keep the
        // remaining 500 instead of restarting it. When that runs out, the blame still goes to B,
        // the first absentee.
        attendance.leave(Side.A);
        attendance.leave(Side.B);
        assertEquals(500, attendance.pause());
        assertEquals(Side.B, attendance.waitOneTick(500));
    }
}
