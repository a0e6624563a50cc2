package com.talmebex.server;

import com.talmebex.shared.Side;

/** Which side a player controls in which running match. */
public record Seat(Match match, Side side, String opponent) { }
