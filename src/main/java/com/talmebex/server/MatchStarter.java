package com.talmebex.server;

import com.talmebex.shared.AiLevel;

/** Starts matches. */
public interface MatchStarter {

  /** Starts a match between two human sessions. */
  void startPlayers(Session first, Session second);

  /** Starts a match between one session and the AI at the given level. */
  void startAgainstAi(Session human, AiLevel level);
}
