/*
 * Exercises MatchDao on a real database file in three cases: one save whose first attempt is
 * disturbed, one save disturbed on every attempt, and Storage closing while twenty saves are still
 * queued on its writer. MatchDao calls the given hook with a step name at points of a save. The
 * tests use it to bump a user's version between the read and the update, as another writer would,
 * and then check the stored rows through the row helper.
 */
package com.talmebex.server.db;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** A finished match written to a database file: result, ratings and the rating version guard. */
class MatchDaoTest {

    @TempDir
    Path dir;

    @Test
    void ratedMatchSavesAndTheVersionGuardRetriesThenGivesUp() throws SQLException {
        try (Connection c = Database.open(Database.fileUrl(dir.resolve("game.db")))) {
            // Creates the schema on the fresh file before any DAO inserts into it.
            Database.initialize(c);
            long alice = new UserDao(c).insert("alice", "h", "s", 1200);
            long bob = new UserDao(c).insert("bob", "h", "s", 1200);
            // Bob wins a rated match. The 3 and 5 come back below as alice's and bob's
            // best_streak, and the single event row as the one row in match_events.
            MatchRecord match = new MatchRecord(alice, bob, bob, "CASTLE", 42, 90_000,
                    "2026-01-01T10:00:00Z", "2026-01-01T10:01:30Z", true, 3, 5,
                    List.of(new MatchRecord.EventRow(12, alice, "BUY", "KNIGHT")));

            // The first attempt finds alice's row moved between its read and its update, and retries.
            List<String> steps = new ArrayList<>();
            // The ratings move 16 each way from 1200, half of the 32 passed here, as two equal
            // ratings give each side an even expectation: 1200 − 16 = 1184 and 1200 + 16 = 1216.
            MatchDao.NewRatings ratings = new MatchDao(c, 32, step -> {
                steps.add(step);
                // The second recorded step is the first attempt's before-update, so alice's
                // version is bumped only once and the second attempt goes through.
                if (step.equals("before-update") && steps.size() == 2) bumpVersion(c, alice);
            }).save(match);
            assertEquals(new MatchDao.NewRatings(1184, 1216), ratings);
            // The retry repeats the events step too, so the whole attempt starts over, and only
            // the attempt that succeeds reaches before-commit.
            assertEquals(List.of("after-events", "before-update", "after-events", "before-update",
                    "before-commit"), steps);
            assertEquals("1 " + bob + " CASTLE 1", row(c, "SELECT COUNT(*), MAX(winner), MAX(end_reason),"
                    + " (SELECT COUNT(*) FROM match_events) FROM matches"));
            // Both users end at version 1. The bump made inside the failed attempt was rolled back
            // with it, and only the successful update counted.
            assertEquals("1184 0 1 1 3", row(c, "SELECT rating, wins, losses, version, best_streak FROM users"
                    + " WHERE id = ?", alice));
            assertEquals("1216 1 0 1 5", row(c, "SELECT rating, wins, losses, version, best_streak FROM users"
                    + " WHERE id = ?", bob));

            // A row that moves on every attempt fails the save after three, leaving nothing behind.
            List<String> updates = new ArrayList<>();
            MatchDao moving = new MatchDao(c, 32, step -> {
                if (step.equals("before-update")) {
                    updates.add(step);
                    bumpVersion(c, bob);
                }
            });
            // Every attempt's update finds bob's version moved, and after the third attempt the
            // save throws.
            assertThrows(SQLException.class, () -> moving.save(match));
            assertEquals(3, updates.size());
            // There is still one match, and bob's row is as the first save left it, so the failed
            // save committed neither a match nor its bumps.
            assertEquals("1", row(c, "SELECT COUNT(*) FROM matches"));
            assertEquals("1216 1 1", row(c, "SELECT rating, wins, version FROM users WHERE id = ?", bob));
        }
    }

    /** Issue 10: matches still queued on the writer when the storage closes are saved, not lost. */
    @Test
    void savesQueuedWhenTheStorageClosesAreWritten() throws SQLException {
        Path file = dir.resolve("data").resolve("game.db");
        Storage storage = Storage.open(file);
        // Storage.write hands back the lambda's result, here each new user's id.
        long alice = storage.write(c -> new UserDao(c).insert("alice", "h", "s", 1200));
        long bob = storage.write(c -> new UserDao(c).insert("bob", "h", "s", 1200));
        List<CompletableFuture<MatchDao.NewRatings>> saves = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            saves.add(storage.saveMatch(new MatchRecord(alice, bob, alice, "CASTLE", i, 90_000,
                    "2026-01-01T10:00:00Z", "2026-01-01T10:01:30Z", true, 1, 1, List.of())));
        }
        // Storage closes straight after the twenty saves are queued, and their futures are joined
        // only afterwards. Reopening the file with a fresh connection must then find all twenty
        // matches.
        storage.close();
        saves.forEach(CompletableFuture::join);
        try (Connection c = Database.open(Database.fileUrl(file))) {
            assertEquals("20", row(c, "SELECT COUNT(*) FROM matches"));
        }
    }

    /** Moves a user's row, as another writer would, inside the transaction being tested. */
    private static void bumpVersion(Connection c, long userId) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("UPDATE users SET version = version + 1 WHERE id = ?")) {
            q.setLong(1, userId);
            q.executeUpdate();
        }
    }

    /** The first row of a query, its columns joined by spaces. */
    private static String row(Connection c, String sql, long... params) throws SQLException {
        try (PreparedStatement q = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) q.setLong(i + 1, params[i]);
            try (ResultSet r = q.executeQuery()) {
                r.next();
                List<String> cells = new ArrayList<>();
                // JDBC columns count from 1, and getString renders numbers as text, so a whole row
                // compares as one string.
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) cells.add(r.getString(i));
                return String.join(" ", cells);
            }
        }
    }
}
