/*
 * Chooses one advice line for the player from a snapshot and the config, or returns null when no
 * check matches. The checks run in a fixed priority: own castle in danger, not enough gold for any
 * troop, enemy troops on side A's half, an affordable first tower, and then, in advanced mode
 * only, an affordable first upgrade. The first check that matches decides the text.
 */
package com.talmebex.client.tutorial;

import com.talmebex.shared.Arena;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.EntityView;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;

/**
 * Picks a short piece of advice from the current snapshot.
 * Returns null when nothing is worth saying.
 */
final class TutorialTips {
    private TutorialTips() {}

    /** Below this fraction of castle HP the danger tip is shown. */
    private static final double CASTLE_DANGER = 0.4;

    static String pick(Snapshot s, GameConfig config) { return pick(s, config, TutorialMode.ADVANCED); }

    static String pick(Snapshot s, GameConfig config, TutorialMode mode) {
        if (s == null) return null;
        // An empty troop or tower map gives a minimum of 0. With no troops configured, the
        // low-gold tip therefore never fires.
        long cheapestTroop = config.troops().values().stream().mapToLong(t -> t.cost()).min().orElse(0);
        long cheapestTower = config.towers().values().stream().mapToLong(t -> t.cost()).min().orElse(0);
        boolean enemyOnMyHalf = s.entities().stream().anyMatch(e -> e.kind() == EntityKind.TROOP
                && e.side() == Side.B && Arena.onHalf(Side.A, e.x()));
        boolean hasTower = s.entities().stream().anyMatch(TutorialTips::mine);
        // For example, with a maximum of 1000 the tip shows at 399 HP but not at 400. It is
        // checked first, so it wins over every other tip.
        if (s.castleAHp() < s.castleAMax() * CASTLE_DANGER) {
            return "Your castle is in danger! Buy troops or build a tower now.";
        }
        if (s.myGold() < cheapestTroop) {
            return "No gold to spend? Type the arrows in the box to earn some.";
        }
        if (enemyOnMyHalf) {
            return hasTower ? "Enemy troops are on your side. Buy troops to meet them."
                    : "Enemy troops are on your side. Build a tower or buy troops.";
        }
        // Reached only when the player has gold for a troop and no enemy troop is on side A's
        // half.
        if (!hasTower && s.myGold() >= cheapestTower) {
            return "You can afford a tower. Open the Towers tab and click a glowing slot.";
        }
        // An empty upgrade map gives Long.MAX_VALUE, so this tip never fires. It also fires only
        // while side A owns no upgrades at all.
        if (mode == TutorialMode.ADVANCED && s.upgradesA().isEmpty()
                && s.myGold() >= config.upgrades().values().stream()
                .mapToLong(u -> u.costs().get(0)).min().orElse(Long.MAX_VALUE)) {
            return "An upgrade lasts the whole match. Try one in the Upgrades tab.";
        }
        return null;
    }

    /**
     * Counts any side-A building as a tower.
     */
    private static boolean mine(EntityView e) {
        return e.kind() == EntityKind.BUILDING && e.side() == Side.A;
    }
}
