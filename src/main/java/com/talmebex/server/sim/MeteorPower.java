/*
 * Starts the meteor for the activating side, using the power's configured duration as fall time,
 * then tells both sides the target (the buyer's opponent) and the fall milliseconds.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;

/** {@code METEOR} - calls the meteor; it lands after the power's duration. */
final class MeteorPower implements Power {
    @Override
    public void activate(MatchState s, Side side) {
        long fallMs = s.config().powers().get(PowerType.METEOR).durationMs();
        s.startMeteor(side, fallMs);
        s.tellBoth(Message.of(MessageType.EVENT, "METEOR_START",
                side.opponent().name(), Long.toString(fallMs)));
    }
}
