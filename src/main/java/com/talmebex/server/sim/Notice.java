package com.talmebex.server.sim;

import com.talmebex.shared.Message;
import com.talmebex.shared.Side;

/** One notification the simulation produced, addressed to one side. */
public record Notice(Side to, Message message) {}
