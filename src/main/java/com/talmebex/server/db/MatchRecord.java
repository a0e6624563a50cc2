package com.talmebex.server.db;

import java.util.List;

/**
 * Everything a finished match leaves behind, ready to be written out whole.
 *
 * @param playerA the id of player A
 * @param playerB the id of player B
 * @param winner the id of the winner, or {@code null} when there is none
 * @param endReason why the match ended
 * @param seed the simulation seed
 * @param durationMs how long the match ran
 * @param startedAt when the match began
 * @param endedAt when the match ended
 * @param rated whether the match moves ratings
 * @param bestStreakA player A's best streak this match
 * @param bestStreakB player B's best streak this match
 * @param events the match's event history
 */
public record MatchRecord(
        long playerA, long playerB, Long winner, String endReason, long seed,
        long durationMs, String startedAt, String endedAt, boolean rated,
        int bestStreakA, int bestStreakB, List<EventRow> events) {

    /**
     * One entry in the match history.
     *
     * @param tick the tick the event happened on
     * @param userId who it happened to
     * @param type the kind of event
     * @param detail a short payload describing the event
     */
    public record EventRow(int tick, long userId, String type, String detail) { }

    public MatchRecord {
        // List.copyOf takes an unmodifiable copy, so later changes to the caller's list cannot
        // reach the record. A null list or a null event throws.
        events = List.copyOf(events);
    }
}
