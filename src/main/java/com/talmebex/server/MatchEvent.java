package com.talmebex.server;

import com.talmebex.server.sim.ActionResult;
import com.talmebex.shared.Side;

/**
 * One accepted action in a match.
 *
 * @param tick which simulation tick it happened on
 * @param type what happened: BUY_TROOP, BUILD_TOWER, UPGRADE, POWER or SEQ_OK
 * @param detail what was bought, built or used (a tower also names its slot, as TYPE@slot)
 */
public record MatchEvent(int tick, Side side, String type, String detail) {

  /** The event for a successful action, or null if the action failed or is not recorded. */
  public static MatchEvent of(int tick, Side side, PlayerAction action, ActionResult result) {
    // Only OK results are recorded.
    if (result != ActionResult.OK) {
      return null;
    }
    return switch (action) {
      case PlayerAction.BuyTroop buy -> new MatchEvent(tick, side, "BUY_TROOP", buy.type().name());
      case PlayerAction.BuildTower build -> new MatchEvent(tick, side, "BUILD_TOWER",
          build.type().name() + "@" + build.slot());
      case PlayerAction.BuyUpgrade upgrade -> new MatchEvent(tick, side, "UPGRADE",
          upgrade.type().name());
      case PlayerAction.UsePower power -> new MatchEvent(tick, side, "POWER", power.type().name());
      // A sequence carries no detail.
      case PlayerAction.SubmitSequence ignored -> new MatchEvent(tick, side, "SEQ_OK", "");
      // Any other action kind is not recorded and gives null.
      default -> null;
    };
  }
}
