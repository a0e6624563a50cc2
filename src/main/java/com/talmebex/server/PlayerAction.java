package com.talmebex.server;

import com.talmebex.server.sim.ActionResult;
import com.talmebex.server.sim.MatchState;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

/** A gameplay action a player takes in a running match — game logic, not lobby logic. */
public sealed interface PlayerAction {

    record BuyTroop(TroopType type) implements PlayerAction { }
    record BuildTower(int slot, TowerType type) implements PlayerAction { }
    record SellTower(int slot) implements PlayerAction { }
    record BuyUpgrade(UpgradeType type) implements PlayerAction { }
    record UsePower(PowerType type) implements PlayerAction { }
    /** A sequence submission: the sequence id, the keys typed, and when it arrived. */
    record SubmitSequence(long seqId, String typedKeys, long receivedNanos)
            implements PlayerAction { }
    record ClaimItem(long itemId) implements PlayerAction { }
    record Surrender() implements PlayerAction { }

    /** Applies this action to the match on {@code side} and returns the engine's outcome. */
    default ActionResult applyTo(MatchState state, Side side) {
        // The interface is sealed, so this switch needs no default. Adding a new action record
        // fails to compile until it gets a case here.
        return switch (this) {
            case BuyTroop buy -> state.buyTroop(side, buy.type());
            case BuildTower build -> state.buildTower(side, build.slot(), build.type());
            case SellTower sell -> state.sellTower(side, sell.slot());
            case BuyUpgrade upgrade -> state.buyUpgrade(side, upgrade.type());
            case UsePower power -> state.usePower(side, power.type());
            // receivedNanos is the arrival time stamped by the server when it read the line, not
            // the time the match applies the action.
            case SubmitSequence submit -> state.submitSequence(side, submit.seqId(), submit.typedKeys(),
                    submit.receivedNanos());
            case ClaimItem claim -> state.claimItem(side, claim.itemId());
            case Surrender surrender -> state.surrender(side);
        };
    }
}
