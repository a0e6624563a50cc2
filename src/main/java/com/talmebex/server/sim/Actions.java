/*
 * Static handlers, one per player command, each returning an ActionResult. Each first refuses the
 * command once the match has ended, then checks its own preconditions. Commands that cost gold
 * spend it only after every other check has passed, so a refused command leaves gold and the world
 * unchanged.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.PowerDef;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.TowerDef;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeDef;
import com.talmebex.shared.UpgradeType;

/** The player commands, validated and applied to the world. */
final class Actions {

    private Actions() {
    }

    static ActionResult buyTroop(MatchState state, Side side,
            TroopType type) {
        if (state.isEnded()) {
            return ActionResult.MATCH_OVER;
        }
        SideState sideState = state.side(side);
        // The cap is read from config on each call; a queue already holding queue_max entries is
        // refused before any gold is taken.
        if (sideState.queue().size()
                >= (int) state.config().setting("queue_max")) {
            return ActionResult.QUEUE_FULL;
        }
        TroopDef def = state.config().troops().get(type);
        if (!sideState.spend(def.cost())) {
            return ActionResult.NOT_ENOUGH_GOLD;
        }
        sideState.queue().add(type);
        return ActionResult.OK;
    }

    static ActionResult buildTower(MatchState state, Side side,
            int slot, TowerType type) {
        if (state.isEnded()) {
            return ActionResult.MATCH_OVER;
        }
        // Valid slots are 0 to slotCount() - 1, and occupancy is checked only among this side's
        // towers.
        if (slot < 0 || slot >= Arena.slotCount()) {
            return ActionResult.INVALID_SLOT;
        }
        if (towerAt(state, side, slot) != null) {
            return ActionResult.SLOT_TAKEN;
        }
        TowerDef def = state.config().towers().get(type);
        if (!state.side(side).spend(def.cost())) {
            return ActionResult.NOT_ENOUGH_GOLD;
        }
        // Max HP comes from Modifiers.buildingMaxHp rather than def.hp(), the same function used
        // when Masonry raises existing towers.
        state.placeTower(side, slot, type,
                Modifiers.buildingMaxHp(state, side, def.hp()));
        return ActionResult.OK;
    }

    static ActionResult sellTower(MatchState state, Side side, int slot) {
        if (state.isEnded()) {
            return ActionResult.MATCH_OVER;
        }
        // No range check is needed: an out-of-range slot finds no tower and yields NO_TOWER.
        Tower tower = towerAt(state, side, slot);
        if (tower == null) {
            return ActionResult.NO_TOWER;
        }
        // Base cost times the percentage, truncated by the cast: cost 75 at 50 gives 37.5, so 37
        // is paid.
        long refund = (long) (tower.def().cost()
                * state.config().setting("sell_refund_percent") / 100.0);
        state.side(side).addGold(refund);
        state.removeTower(tower);
        return ActionResult.OK;
    }

    static ActionResult buyUpgrade(MatchState state, Side side,
            UpgradeType id) {
        if (state.isEnded()) {
            return ActionResult.MATCH_OVER;
        }
        UpgradeDef def = state.config().upgrades().get(id);
        // The current level is also the index into costs, so level 0 pays costs[0] and level 1
        // pays costs[1].
        int level = state.upgradeLevel(side, id);
        if (level >= def.maxLevel()) {
            return ActionResult.MAX_LEVEL;
        }
        if (!state.side(side).spend(def.costs().get(level))) {
            return ActionResult.NOT_ENOUGH_GOLD;
        }
        state.side(side).setUpgradeLevel(id, level + 1);
        // Masonry and Castle Walls also apply to what is already standing.
        applyUpgradeToExisting(state, side, id, def);
        return ActionResult.OK;
    }

    private static void applyUpgradeToExisting(MatchState state, Side side,
            UpgradeType id, UpgradeDef def) {
        if (id == UpgradeType.MASONRY) {
            for (Tower tower : state.towers()) {
                if (tower.side() == side) {
                    // Adds the gap between the recomputed max HP and the current one, so a later
                    // purchase adds only the newly gained amount.
                    tower.raiseMaxHp(Modifiers.buildingMaxHp(
                            state, side, tower.def().hp()) - tower.maxHp());
                }
            }
        } else if (id == UpgradeType.CASTLE_WALLS) {
            // The castle gains valuePerLevel, cast to int, per purchase.
            state.castle(side).raiseMaxHp((int) def.valuePerLevel());
        }
    }

    static ActionResult usePower(MatchState state, Side side,
            PowerType id) {
        if (state.isEnded()) {
            return ActionResult.MATCH_OVER;
        }
        PowerDef def = state.config().powers().get(id);
        SideState sideState = state.side(side);
        // A power is checked either as once per match or by its cooldown, not both; the matching
        // mark is set only after gold is spent.
        if (def.oncePerMatch() && sideState.usedOnce(id)) {
            return ActionResult.ALREADY_USED;
        }
        if (!def.oncePerMatch() && sideState.cooldownLeftMs(id) > 0) {
            return ActionResult.ON_COOLDOWN;
        }
        if (!sideState.spend(def.cost())) {
            return ActionResult.NOT_ENOUGH_GOLD;
        }
        if (def.oncePerMatch()) {
            sideState.markUsedOnce(id);
        } else {
            sideState.startCooldown(id, def.cooldownMs());
        }
        // The effect runs after the gold and cooldown bookkeeping, and the POWER_USED event
        // follows it.
        Power.of(id).activate(state, side);
        state.show("POWER_USED", side, id);
        return ActionResult.OK;
    }

    static ActionResult claimItem(MatchState state, Side side, long itemId) {
        if (state.isEnded()) {
            return ActionResult.MATCH_OVER;
        }
        return state.items().claim(state, side, itemId);
    }

    /** The opponent wins immediately. */
    static ActionResult surrender(MatchState state, Side side) {
        if (state.isEnded()) {
            return ActionResult.MATCH_OVER;
        }
        state.endMatch(side.opponent(), EndReason.SURRENDER);
        return ActionResult.OK;
    }

    /**
     * Linear scan returning the first tower of this side on the slot, or null; dead towers are not
     * skipped.
     */
    private static Tower towerAt(MatchState state, Side side, int slot) {
        for (Tower tower : state.towers()) {
            if (tower.side() == side && tower.slot() == slot) {
                return tower;
            }
        }
        return null;
    }
}
