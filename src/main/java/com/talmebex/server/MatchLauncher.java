/*
 * Sets up a match between two players, or between a player and the AI, seats each human session on
 * its side, sends MATCH_START, and hands the match to the MatchManager for ticking. The end
 * callback given to the manager stops any AI, saves the result through MatchResults, and then
 * passes each human session to the afterMatch handler. Human and AI matches draw their ids from
 * one shared counter, so no two matches started by one launcher share an id.
 */
package com.talmebex.server;

import com.talmebex.server.ai.AiLord;
import com.talmebex.shared.AiLevel;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;

import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;

final class MatchLauncher implements MatchStarter {

  private static final Logger LOG = Logger.getLogger(MatchLauncher.class.getName());

  private final GameConfig config;
  private final MatchManager matches;
  private final SessionRegistry sessions;
  private final MatchResults results;
  /**
   * Volatile because it may be replaced on one thread while a tick thread runs finish; the default
   * does nothing.
   */
  private volatile Consumer<Session> afterMatch = player -> {};

  private final AtomicLong matchIds = new AtomicLong(1);

  MatchLauncher(GameConfig config, MatchManager matches, SessionRegistry sessions,
      MatchResults results) {
    this.config = config;
    this.matches = matches;
    this.sessions = sessions;
    this.results = results;
  }

  /** Sets what happens to each player once a match has ended. */
  void afterMatch(Consumer<Session> handler) {
    afterMatch = handler;
  }

  @Override
  public void startPlayers(Session first, Session second) {
    long id = matchIds.getAndIncrement();
    // Mixing in the id keeps two matches created in the same nanosecond from sharing a seed; the
    // seed is also saved with the match record.
    long seed = System.nanoTime() ^ id;
    int k = (int) config.setting("elo_k");
    // Ratings are read once here, so the gain each side would win stays fixed for the whole match
    // even if a session's rating changes meanwhile.
    int ratingA = first.rating();
    int ratingB = second.rating();
    Match match = new Match(id, config, seed, first, second,
        side -> side == Side.A ? Elo.winnerGain(ratingA, ratingB, k) : Elo.winnerGain(ratingB, ratingA, k));
    Instant startedAt = Instant.now();

    // Both seats are in place before either start message goes out, so no early action can find a
    // player with no match to answer to.
    first.seat(new Seat(match, Side.A, second.name()));
    second.seat(new Seat(match, Side.B, first.name()));
    first.send(startMessage(first.seat()));
    second.send(startMessage(second.seat()));

    matches.start(match, () -> finish(match, seed, startedAt, first, second, null));
    LOG.info("match " + id + " started: " + first.name() + " vs " + second.name());
    sessions.announce(first);
    sessions.announce(second);
  }

  @Override
  public void startAgainstAi(Session human, AiLevel level) {
    long id = matchIds.getAndIncrement();
    long seed = System.nanoTime() ^ id;
    AiLord ai = new AiLord(config, level, matches.scheduler(), new Random(seed));
    // No gain function is passed, so the Match uses a gain of 0 and MATCH_END reports a rating
    // change of 0.
    Match match = new Match(id, config, seed, human, ai);
    ai.bind(match);
    Instant startedAt = Instant.now();

    // The human is seated and told about the match before the AI starts playing.
    human.seat(new Seat(match, Side.A, AiLord.NAME));
    human.send(startMessage(human.seat()));
    ai.start();

    matches.start(match, () -> finish(match, seed, startedAt, human, null, ai));
    LOG.info("match " + id + " started: " + human.name() + " vs the AI (" + level + ")");
    sessions.announce(human);
  }

  static Message startMessage(Seat seat) {
    return Message.of(MessageType.MATCH_START, Long.toString(seat.match().id()),
        seat.side().name(), seat.opponent());
  }

  private void finish(Match match, long seed, Instant startedAt,
      Session a, Session b, AiLord ai) {
    if (ai != null) {
      ai.stop();
    }
    results.save(match, seed, startedAt, a, b);
    // b is null only for AI matches, so there the handler runs for the human alone.
    for (Session player : b == null ? List.of(a) : List.of(a, b)) {
      afterMatch.accept(player);
    }
  }
}
