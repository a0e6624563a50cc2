/*
 * Checks Elo.winnerGain on fixed rating pairs with k = 32, then checks that MatchDao.save applies
 * one gain to both players. It uses an in-memory database with two users, rated 1500 and 1300. A
 * rated upset by the lower-rated user is saved, and the test reads back both the returned ratings
 * and the stored sum.
 */
package com.talmebex.server;

import com.talmebex.server.db.Database;
import com.talmebex.server.db.MatchDao;
import com.talmebex.server.db.MatchRecord;
import com.talmebex.server.db.UserDao;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rating rule, and the zero-sum way a rated result applies it. */
class EloTest {

    @Test
    void evenMatchesMoveHalfOfKUpsetsMostAndTheLoserPaysTheGain() throws Exception {
        // Equal ratings give half of k: 32 × 0.5 = 16.
        assertEquals(16, Elo.winnerGain(1200, 1200, 32));
        assertEquals(3, Elo.winnerGain(1400, 1000, 32));   // the favourite wins: little moves
        assertEquals(29, Elo.winnerGain(1000, 1400, 32));  // the upset: close to all of k
        // These expected values fit the usual Elo expectation. For 1300 against 1500 it is 1/(1 +
        // 10^(200/400)) ≈ 0.24, and 32 × 0.76 ≈ 24.3 rounds to 24. That same gain is what the
        // saved match below must move.
        assertEquals(24, Elo.winnerGain(1300, 1500, 32));

        // The in-memory connection lives only inside the try, so every run starts with no users.
        try (Connection c = Database.openMemory()) {
            UserDao users = new UserDao(c);
            long strong = users.insert("strong", "h", "s", 1500);
            long weak = users.insert("weak", "h", "s", 1300);
            // strong is the first player, and weak fills both the second and third ids. The
            // expected ratings show that weak is treated as the winner: 1300 + 24 = 1324 and 1500
            // − 24 = 1476.
            MatchRecord upset = new MatchRecord(strong, weak, weak, "CASTLE", 1, 60_000,
                    "2026-01-01T00:00:00Z", "2026-01-01T00:01:00Z", true, 0, 0, List.of());
            // Player A (strong) lost: both move by the same 24 points, the sum stays 2800.
            assertEquals(new MatchDao.NewRatings(1476, 1324), new MatchDao(c, 32).save(upset));
            // Reading the sum back from the table shows that save wrote both new ratings, and did
            // not only return them.
            try (var q = c.createStatement(); var r = q.executeQuery("SELECT SUM(rating) FROM users"
                    + " WHERE username IN ('strong', 'weak')")) {
                assertEquals(2800, r.getInt(1));
            }
        }
    }
}
