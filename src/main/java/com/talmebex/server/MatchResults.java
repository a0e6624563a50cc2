/*
 * Turns a finished Match's outcome into a MatchRecord, mapping sides A and B to user ids, and
 * saves it asynchronously through Storage. When the save completes with new ratings, both sessions
 * take them and are announced to the registry; a failed save is only logged.
 */
package com.talmebex.server;

import com.talmebex.server.db.MatchRecord;
import com.talmebex.server.db.Storage;
import com.talmebex.shared.Side;

import java.time.Instant;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Saves finished matches and passes the new ratings on to the players. */
final class MatchResults {

  private static final Logger LOG = Logger.getLogger(MatchResults.class.getName());

  private final Storage storage;
  private final SessionRegistry sessions;

  MatchResults(Storage storage, SessionRegistry sessions) {
    this.storage = storage;
    this.sessions = sessions;
  }

  /** Saves the match; {@code b} is null for AI matches, which are saved against the bot account. */
  void save(Match match, long seed, Instant startedAt, Session a, Session b) {
    Match.Outcome outcome = match.outcome();
    // Matches cancelled at the start gate leave no record.
    if (outcome.endReason().equals("CANCELLED")) {
      return;
    }
    long userA = a.userId();
    // AI matches have no second session, so side B is stored as the bot account.
    long userB = b == null ? storage.botUserId() : b.userId();
    Long winner = outcome.winner() == null ? null
        : Long.valueOf(outcome.winner() == Side.A ? userA : userB);
    // Rated only when two humans played and one side won; draws and AI matches are unrated.
    boolean rated = b != null && outcome.winner() != null;
    List<MatchRecord.EventRow> rows = outcome.events().stream()
        .map(e -> new MatchRecord.EventRow(e.tick(),
            e.side() == Side.A ? userA : userB, e.type(), e.detail()))
        .toList();
    MatchRecord record = new MatchRecord(userA, userB, winner,
        outcome.endReason(), seed, outcome.durationMs(), startedAt.toString(),
        Instant.now().toString(), rated,
        outcome.bestStreak(Side.A), outcome.bestStreak(Side.B), rows);
    storage.saveMatch(record).whenComplete((ratings, failure) -> {
      if (failure != null) {
        LOG.log(Level.SEVERE, "match " + match.id() + " could not be saved", failure);
        return;
      }
      if (ratings != null) {
        a.rating(ratings.playerA());
        b.rating(ratings.playerB());
        sessions.announce(a);
        sessions.announce(b);
      }
    });
  }
}
