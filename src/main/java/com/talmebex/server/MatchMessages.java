package com.talmebex.server;

import com.talmebex.server.sim.ActionResult;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;

import java.util.function.ToIntFunction;

/** Message helpers for matches. */
final class MatchMessages {

  private MatchMessages() {}

  /** Builds {@code MATCH_END} for {@code me}: the rating change signed by who won. */
  static Message end(Side me, Side winner, String reason, ToIntFunction<Side> gainFor) {
    String winnerText = winner == null ? "DRAW" : winner.name();
    int gain = winner == null ? 0 : gainFor.applyAsInt(winner);
    // With A winning and a gain of 16, A sees 16 and B sees -16; a draw gives 0 to both.
    int change = winner == null ? 0 : me == winner ? gain : -gain;
    return Message.of(MessageType.MATCH_END, winnerText, reason, Integer.toString(change));
  }

  /** "insufficient gold" instead of "INSUFFICIENT_GOLD": the wire stays machine-friendly. */
  static String describe(ActionResult result) {
    // For example, NOT_ENOUGH_SLOTS becomes "not enough slots".
    return result.name().toLowerCase().replace('_', ' ');
  }
}
