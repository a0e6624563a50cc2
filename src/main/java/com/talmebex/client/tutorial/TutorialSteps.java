/*
 * Builds the ordered list of tutorial steps, either the full course or a shorter basic one, with
 * costs and settings in the text read from the config. full assembles every step through the
 * explain and action helpers. Each action step carries the message types the player may send, a
 * gold amount, an optional power and a predicate over Progress that decides when the step is done.
 * In basic mode, build picks steps out of the full list by id and swaps in shorter texts. The
 * probes at the end measure side A's troops, buildings, upgrade levels and shield use, so the
 * predicates can compare the start snapshot with the current one.
 */
package com.talmebex.client.tutorial;

import com.talmebex.client.tutorial.TutorialStep.Kind;
import com.talmebex.client.tutorial.TutorialStep.Progress;
import com.talmebex.client.tutorial.TutorialStep.Spot;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.TroopType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The tutorial course: explain steps that teach and action steps the player has to do.
 * Costs and settings quoted in the text are read from the {@link GameConfig}.
 */
final class TutorialSteps {

    // Actions allowed in every action step.
    private static final Set<MessageType> BASE =
            EnumSet.of(MessageType.SEQ_SUBMIT, MessageType.CLAIM_ITEM);

    /**
     * Only static factories are used, so no instance is ever made.
     */
    private TutorialSteps() {}

    /** Shorter texts for the basic tutorial, by step id. */
    private static final Map<String, String> BASIC_TEXT = Map.of(
            "welcome", "Welcome to Rival Keeps! Destroy the enemy castle before they destroy yours.",
            "castles", "The blue castle on the left is yours, the red one on the right is the enemy's. "
                    + "The bars at the top show how healthy each castle is; the first to fall loses.",
            "arrows", "Arrows appear in this box. Press the same arrow keys in the same order to earn gold.",
            "streak", "Several right sequences in a row make a streak that pays more gold; a wrong key resets it.",
            "troops", "Troops walk toward the enemy castle and fight by themselves. Gold buys them in the Troops tab.",
            "towers", "Towers defend your half of the road and shoot enemies in range. Pick one in the Towers tab, then click a glowing slot.");

    /**
     * The basic course, in this order. Every id here must also be built by full, or orElseThrow in
     * build fails with NoSuchElementException. Ids with no BASIC_TEXT entry (type, buy-troop,
     * build-tower, loop, free) keep the text of the full step.
     */
    private static final List<String> BASIC_IDS = List.of(
            "welcome", "castles", "arrows", "type", "streak", "troops", "buy-troop",
            "towers", "build-tower", "loop", "free");

    /**
     * Defaults to the advanced course, which is the full list unchanged.
     */
    static List<TutorialStep> build(GameConfig c) {
        return build(c, TutorialMode.ADVANCED);
    }

    /**
     * Any mode other than ADVANCED gets the basic course. It is made by copying the matching full
     * steps with a new spot, text and allowed set, keeping their kind, power, gold and predicate.
     */
    static List<TutorialStep> build(GameConfig c, TutorialMode mode) {
        List<TutorialStep> all = full(c);
        if (mode == TutorialMode.ADVANCED) return all;
        List<TutorialStep> basic = new ArrayList<>();
        for (String id : BASIC_IDS) {
            // Linear search of the full list for each id. If two steps ever shared an id, the
            // first one would win.
            TutorialStep s = all.stream().filter(step -> step.id().equals(id)).findFirst().orElseThrow();
            // Copies into a fresh EnumSet rather than removing from s.allowed() directly. Explain
            // steps hold an immutable Set.of(), and plain action steps hold the shared BASE
            // constant, which the removal would otherwise change for every step. noneOf plus
            // addAll also copes with an empty source set.
            Set<MessageType> allowed = EnumSet.noneOf(MessageType.class);
            allowed.addAll(s.allowed());
            // Among the steps built in full, only build-tower allows SELL_TOWER, so its basic
            // version allows just BASE plus BUILD_TOWER.
            allowed.remove(MessageType.SELL_TOWER); // advanced
            Spot spot = id.equals("castles") ? Spot.CASTLES_HUD : s.spot(); // the basic castles text also covers the HUD bars
            basic.add(new TutorialStep(id, s.kind(), spot,
                    BASIC_TEXT.getOrDefault(id, s.text()), allowed, s.onlyPower(), s.minGold(), s.done()));
        }
        // Returns an immutable list, like full.
        return List.copyOf(basic);
    }

    /**
     * Reads every config value once, at the top. Troop names and costs go into the text, and the
     * minimum costs become the minGold of the matching action steps.
     */
    private static List<TutorialStep> full(GameConfig c) {
        List<TutorialStep> steps = new ArrayList<>();
        long goal = (long) c.setting("tutorial_sequences_goal");
        long watchMs = (long) c.setting("tutorial_watch_ms");
        String militia = c.troops().get(TroopType.MILITIA).name();
        long militiaCost = c.troops().get(TroopType.MILITIA).cost();
        String knight = c.troops().get(TroopType.KNIGHT).name();
        long knightCost = c.troops().get(TroopType.KNIGHT).cost();
        // Takes the minimum over all troop types, so any troop the player buys satisfies the gold
        // amount. An empty troop map gives 0.
        long cheapestTroop = c.troops().values().stream().mapToLong(t -> t.cost()).min().orElse(0);
        long cheapestTower = c.towers().values().stream().mapToLong(t -> t.cost()).min().orElse(0);
        // Uses the first entry of each upgrade's cost list, the price of its first level. An
        // upgrade with an empty list would throw IndexOutOfBoundsException here.
        long cheapestUpgrade = c.upgrades().values().stream()
                .mapToLong(u -> u.costs().get(0)).min().orElse(0);
        long shieldCost = c.powers().get(PowerType.STREAK_SHIELD).cost();

        // ── how to win + the match layout ──
        explain(steps, "welcome", Spot.NONE,
                "Welcome to Rival Keeps! Destroy the enemy castle before they destroy yours. "
                        + "This short lesson shows you how.");
        explain(steps, "castles", Spot.CASTLES,
                "The blue castle on the left is yours. The red castle on the right belongs to "
                        + "the enemy lord. The first castle to fall loses the match.");
        explain(steps, "hud", Spot.HUD,
                "The bars at the top show how healthy each castle is. The clock in the middle "
                        + "shows how long the match has run. Your gold is in the shop box, bottom right.");

        // ── gold + the typing minigame ──
        explain(steps, "gold", Spot.GOLD,
                "Gold buys troops, towers, upgrades and powers. You earn gold by typing arrows. "
                        + "In this lesson you start with " + (long) c.setting("tutorial_start_gold") + " gold.");
        explain(steps, "arrows", Spot.MINIGAME,
                "Arrows appear in this box. Press the same arrow keys on your keyboard, in the "
                        + "same order. Each finished sequence pays gold.");
        // Done once the count of finished sequences reaches the goal. With a goal of 5, the fifth
        // sequence completes the step.
        action(steps, "type", Spot.MINIGAME,
                "Your turn! Type the arrows and finish " + goal + " sequences.",
                BASE, 0, null, p -> p.sequences() >= goal);
        explain(steps, "streak", Spot.MINIGAME,
                "Each right sequence grows your streak, and a longer streak pays more gold, up to "
                        + "x" + (long) c.setting("streak_multiplier_cap") + ". A wrong key, or running "
                        + "out of time, sets the streak back to zero. Accuracy matters more than speed.");

        // ── the shop + troops ──
        explain(steps, "shop", Spot.SHOP_TABS,
                "This is the shop. Its four tabs are Troops, Towers, Upgrades and Powers. "
                        + "Click a tab to open it.");
        explain(steps, "troops", Spot.TAB_TROOPS,
                "Troops walk toward the enemy castle and fight by themselves. The " + militia
                        + " costs only " + militiaCost + " gold. The " + knight + " costs "
                        + knightCost + " but is far stronger.");
        // Compares side-A troop counts in the current snapshot and in the snapshot taken when the
        // step began. Going from 0 to 1 completes it. A troop that dies before the next snapshot
        // can hide the purchase.
        action(steps, "buy-troop", Spot.TAB_TROOPS,
                "Buy a troop. 1. Click Troops. 2. Click any troop card, or press its number key.",
                with(BASE, MessageType.BUY_TROOP), cheapestTroop, null,
                p -> troops(p.now()) > troops(p.start()));
        // Purely time-based. With watchMs 5000 and the step starting at elapsedMs 12000, it
        // completes once the match clock reaches 17000.
        action(steps, "watch", Spot.MY_HALF,
                "Watch your troop leave the gate and march toward the enemy castle. "
                        + "Keep typing arrows while you wait.",
                BASE, 0, null,
                p -> p.now().elapsedMs() - p.start().elapsedMs() >= watchMs);
        explain(steps, "hotkeys", Spot.SHOP_ITEMS,
                "Troops fight on their own, so you never steer them. Keys 1 to 8 buy the troops "
                        + "in this row, so you can keep your eyes on the arrows.");

        // ── towers ──
        explain(steps, "towers", Spot.TAB_TOWERS_SLOTS,
                "Towers defend your half of the road. Most shoot enemies in range, and a few "
                        + "spawn troops or block the way. Pick one in the Towers tab, then click a "
                        + "glowing slot.");
        // SELL_TOWER is allowed here too, but only a rise in the side-A building count completes
        // the step. Building one tower and selling another leaves the count unchanged.
        action(steps, "build-tower", Spot.TAB_TOWERS_SLOTS,
                "Build a tower. 1. Click Towers. 2. Click any tower card. 3. Click a glowing slot.",
                with(BASE, MessageType.BUILD_TOWER, MessageType.SELL_TOWER), cheapestTower, null,
                p -> buildings(p.now()) > buildings(p.start()));
        explain(steps, "sell", Spot.MY_SLOTS,
                "To sell a tower, click it and answer yes. You get " + (long) c.setting("sell_refund_percent")
                        + " percent of its price back. That frees the slot for something better.");

        // ── upgrades + powers ──
        explain(steps, "upgrades", Spot.TAB_UPGRADES,
                "Upgrades make you stronger for the rest of the match. Farms give passive gold, "
                        + "and the Blacksmith makes your troops hit harder. Open the Upgrades tab "
                        + "to see them all.");
        // Sums all side-A upgrade levels, so raising any one upgrade by a level completes the
        // step.
        action(steps, "buy-upgrade", Spot.TAB_UPGRADES,
                "Buy an upgrade. 1. Click Upgrades. 2. Click any upgrade card.",
                with(BASE, MessageType.BUY_UPGRADE), cheapestUpgrade, null,
                p -> levels(p.now()) > levels(p.start()));
        explain(steps, "powers", Spot.TAB_POWERS,
                "Powers are special moves you can use again once their cooldown ends. Press Z, X, C, "
                        + "V or B, or click them in the Powers tab. Streak Shield (B) keeps your "
                        + "streak after a wrong key.");
        // The only step that names a power. Its gold amount is the shield's own cost rather than a
        // minimum over all powers.
        action(steps, "use-power", Spot.TAB_POWERS,
                "Use the Streak Shield. 1. Click Powers. 2. Click Streak Shield, or press B.",
                with(BASE, MessageType.USE_POWER), shieldCost, PowerType.STREAK_SHIELD,
                p -> shieldUsed(p.now()));
        explain(steps, "meteor", Spot.SHOP,
                "The Meteor costs " + c.powers().get(PowerType.METEOR).cost() + " gold and can be used "
                        + "once per match. Press M and confirm, and after a short fall it destroys "
                        + "the enemy castle. You will not need it today.");

        // ── drops, overtime, menu, free play ──
        explain(steps, "drops", Spot.MY_HALF,
                "A right sequence can drop an item on your half of the road. Click it within "
                        + (long) c.setting("item_lifetime_ms") / 1000 + " seconds. A chest gives "
                        + (long) c.setting("chest_gold") + " gold, a relic multiplies the gold your "
                        + "arrows pay by " + (long) c.setting("golden_hour_multiplier") + " for "
                        + (long) c.setting("golden_hour_ms") / 1000 + " seconds, and a crate damages "
                        + "one enemy tower.");
        // Integer division truncates the minutes. For example, an overtime start of 150000 ms is
        // shown as 2 minutes. The seconds in the drops text above are cut down the same way.
        explain(steps, "overtime", Spot.CLOCK,
                "After " + (long) c.setting("overtime_start_ms") / 60000
                        + " minutes the match goes into overtime. From then on all gold you earn is "
                        + "multiplied by " + (long) c.setting("overtime_multiplier") + ".");
        explain(steps, "menu", Spot.NONE,
                "Press Esc to open the menu. It has the sound controls and Surrender, which gives "
                        + "up the match after you confirm. In this lesson you can also use Skip "
                        + "tutorial at any time.");
        explain(steps, "loop", Spot.NONE,
                "The whole game in one line: type arrows, earn gold, buy troops and towers, destroy "
                        + "the enemy castle. Now play a real match against a gentle computer lord.");
        // The final step. It has kind FREE, allows no actions and its predicate is always false,
        // so nothing in this class ever moves past it.
        steps.add(new TutorialStep("free", Kind.FREE, Spot.NONE, "", Set.of(), null, 0, p -> false));
        return List.copyOf(steps);
    }

    // ── step factories ──

    private static void explain(List<TutorialStep> steps, String id, Spot spot, String text) {
        // Explain steps allow no actions and their predicate is always false, so no state change
        // in a snapshot can complete them.
        steps.add(new TutorialStep(id, Kind.EXPLAIN, spot, text, Set.of(), null, 0, p -> false));
    }

    private static void action(List<TutorialStep> steps, String id, Spot spot, String text,
            Set<MessageType> allowed, long minGold, PowerType onlyPower, Predicate<Progress> done) {
        steps.add(new TutorialStep(id, Kind.DO, spot, text, allowed, onlyPower, minGold, done));
    }

    /**
     * Copies base before adding, so BASE itself is never changed. EnumSet.copyOf on a non-EnumSet
     * needs at least one element, which BASE always has.
     */
    private static Set<MessageType> with(Set<MessageType> base, MessageType... more) {
        Set<MessageType> all = EnumSet.copyOf(base);
        all.addAll(List.of(more));
        return all;
    }

    // ── state probes (always just one side: "mine") ──

    private static long troops(Snapshot s) {
        // Counts only side A, since every probe treats side A as the player's own. A null snapshot
        // counts as 0, so a missing start snapshot makes any troop count as new.
        return s == null ? 0 : s.entities().stream()
                .filter(e -> e.kind() == EntityKind.TROOP && e.side() == Side.A).count();
    }

    private static long buildings(Snapshot s) {
        return s == null ? 0 : s.entities().stream()
                .filter(e -> e.kind() == EntityKind.BUILDING && e.side() == Side.A).count();
    }

    /**
     * Adds up the levels of all side-A upgrades. For example, levels 2 and 1 give 3, and buying a
     * third upgrade raises the sum to 4.
     */
    private static long levels(Snapshot s) {
        return s == null ? 0 : s.upgradesA().values().stream().mapToLong(Integer::longValue).sum();
    }

    /**
     * True while the shield is active or while its cooldown is above zero, so the step still
     * registers after the effect ends. A power with no cooldown entry reads as 0.
     */
    private static boolean shieldUsed(Snapshot s) {
        return s != null && (s.activePowers().containsKey(PowerType.STREAK_SHIELD)
                || s.cooldowns().getOrDefault(PowerType.STREAK_SHIELD, 0L) > 0);
    }
}
