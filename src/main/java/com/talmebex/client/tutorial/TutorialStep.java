package com.talmebex.client.tutorial;

import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

import java.util.Set;
import java.util.function.Predicate;

/**
 * One step of the scripted tutorial.
 *
 * <p>There are three kinds of step:
 * <ul>
 *   <li>An EXPLAIN step has text to read. The game is paused under it.
 *   <li>A DO step has an instruction. The game runs, and the step ends once its goal is met.
 *   <li>The FREE step is the practice match that ends the lesson.
 * </ul>
 */
record TutorialStep(
        String id, Kind kind, Spot spot, String text, Set<MessageType> allowed, PowerType onlyPower,
        long minGold, Predicate<Progress> done) {

    /**
     * A step is an explanation to read, an action to wait for, or the practice match that ends the lesson.
     */
    enum Kind { EXPLAIN, DO, FREE }

    /**
     * Where the step points, as named things rather than pixels. {@code TutorialSpots} turns this into
     * rectangles on the screen.
     */
    enum Spot {
        NONE, CASTLES, CASTLES_HUD, HUD, CLOCK, GOLD, MINIGAME, SHOP, SHOP_TABS, SHOP_ITEMS,
        MY_SLOTS, TAB_TROOPS, TAB_TOWERS, TAB_TOWERS_SLOTS, TAB_UPGRADES, TAB_POWERS, MY_HALF
    }

    /** The measurements a step can complete on, taken since the step became active. */
    record Progress(Snapshot now, Snapshot start, int sequences) { }

    /** Whether an outgoing message belongs to this step and stays within the tutorial cost cap. */
    boolean permits(Message message, GameConfig config) {
        // The practice match lets everything through, with no cost cap.
        if (kind == Kind.FREE) return true;
        // Only message types listed for the step pass.
        if (!allowed.contains(message.type())) return false;
        try {
            // A null onlyPower lets any power through.
            if (message.type() == MessageType.USE_POWER && onlyPower != null
                    && !message.fields().get(0).equals(onlyPower.name())) {
                return false;
            }
            // Nothing the lesson lets through may cost more than the configured cap.
            return costOf(message, config) <= config.setting("tutorial_cost_cap");
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return false; // a malformed message belongs to no lesson
        }
    }

    /** Cost of an outgoing game message, or 0 for messages that spend nothing. */
    private static long costOf(Message m, GameConfig config) {
        return switch (m.type()) {
            case BUY_TROOP -> config.troops().get(TroopType.valueOf(m.fields().get(0))).cost();
            // The tower type is read from the second field, not the first.
            case BUILD_TOWER -> config.towers().get(TowerType.valueOf(m.fields().get(1))).cost();
            // Only the first level's cost of an upgrade is checked against the cap.
            case BUY_UPGRADE -> config.upgrades().get(UpgradeType.valueOf(m.fields().get(0))).costs().get(0);
            case USE_POWER -> config.powers().get(PowerType.valueOf(m.fields().get(0))).cost();
            default -> 0;
        };
    }
}
