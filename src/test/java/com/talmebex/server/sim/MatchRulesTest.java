/*
 * Builds a MatchState over a GameConfig whose troops, towers, upgrades and powers carry round
 * numbers set below. It uses the seed settings, with the ones these tests rely on overridden, and
 * drives the state through its action methods and Simulation.step in 50 ms ticks. Each test checks
 * result codes and gold after actions, or hp, position and stats after a counted number of ticks,
 * so every expected value can be worked out by hand from these defs. Messages the state queues are
 * read through newest, which gathers side A's messages into a list the test keeps.
 */
package com.talmebex.server.sim;

import com.talmebex.server.db.SeedConfig;
import com.talmebex.shared.DropEntry;
import com.talmebex.shared.DropKind;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.MovementType;
import com.talmebex.shared.PowerDef;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.StatusEffectType;
import com.talmebex.shared.TargetKind;
import com.talmebex.shared.TowerDef;
import com.talmebex.shared.TowerEffect;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeDef;
import com.talmebex.shared.UpgradeType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.talmebex.server.sim.ActionResult.*;
import static com.talmebex.shared.MovementType.*;
import static com.talmebex.shared.TowerType.*;
import static com.talmebex.shared.TroopType.*;
import static com.talmebex.shared.UpgradeType.*;
import static org.junit.jupiter.api.Assertions.*;

/** The economy and combat rules of the simulation, on a configuration whose numbers the test chooses. */
class MatchRulesTest {

    private static final Side A = Side.A;
    private static final Side B = Side.B;

    /** A match on the seed configuration with every def and setting these tests lean on replaced. */
    private static MatchState match(long gold, Map<String, Double> overrides) {
        return match(gold, overrides, SeedConfig.get().drops());
    }

    private static MatchState match(long gold, Map<String, Double> overrides, List<DropEntry> drops) {
        GameConfig seed = SeedConfig.get();
        Map<TroopType, TroopDef> troops = new EnumMap<>(TroopType.class);
        // After the type come cost, hp, damage, range, armored and movement, as the troop helper
        // passes them on.
        troop(troops, MILITIA, 20, 100, 10, 20, false, GROUND);
        troop(troops, FOOTMAN, 40, 100, 10, 20, false, GROUND);
        troop(troops, ARCHER, 40, 100, 10, 100, false, GROUND);
        troop(troops, KNIGHT, 60, 300, 10, 20, true, GROUND);
        troop(troops, GRIFFIN, 50, 100, 10, 20, false, AIR);
        troop(troops, RAM, 80, 300, 50, 20, false, SIEGE);   // not armored: the siege rule stands alone
        troop(troops, SAPPER, 30, 100, 200, 20, false, GROUND);
        Map<TowerType, TowerDef> towers = new EnumMap<>(TowerType.class);
        // After the type come cost, fire interval in ms, splash radius, what the tower targets and
        // its effect. The cauldron's 100 000 ms means it fires only once in the two seconds its
        // test runs, and barracks and wall never attack.
        tower(towers, ARROW_TOWER, 75, 1000, 0, TargetKind.BOTH, TowerEffect.NONE);
        tower(towers, BALLISTA, 100, 1000, 0, TargetKind.GROUND, TowerEffect.NONE);
        tower(towers, FIRE_POT, 100, 1000, 30, TargetKind.GROUND, TowerEffect.NONE);
        tower(towers, BOLAS, 100, 1000, 0, TargetKind.GROUND, TowerEffect.SLOW);
        tower(towers, WINDLASS, 100, 1000, 0, TargetKind.BOTH, TowerEffect.NONE);
        tower(towers, CAULDRON, 100, 100_000, 0, TargetKind.GROUND, TowerEffect.POISON);
        tower(towers, BARRACKS, 100, 0, 0, TargetKind.NONE, TowerEffect.SPAWN_MILITIA);
        tower(towers, WALL, 100, 0, 0, TargetKind.NONE, TowerEffect.BLOCK);
        Map<UpgradeType, UpgradeDef> upgrades = new EnumMap<>(UpgradeType.class);
        // Each upgrade has two levels, costing 10 and then 20. Its value is the scale the tests
        // check: 0.5 adds half, DRILL_YARD's -0.5 halves the spawn gap and CASTLE_WALLS adds 100
        // castle hp. FARMS takes its income from the farms_income settings instead.
        Map.of(FARMS, 0.0, MASONRY, 0.5, BLACKSMITH, 0.5, ARMORY, 0.5, FLETCHING, 0.5, DRILL_YARD, -0.5,
                CASTLE_WALLS, 100.0).forEach((id, value) ->
                upgrades.put(id, new UpgradeDef(id, id.name(), 2, List.of(10, 20), value, "")));
        Map<PowerType, PowerDef> powers = new EnumMap<>(PowerType.class);
        power(powers, PowerType.RALLY, 1000, 0.5);
        power(powers, PowerType.VOLLEY, 0, 25);
        power(powers, PowerType.REPAIR, 0, 0.5);
        power(powers, PowerType.TAR, 1000, 0.5);
        power(powers, PowerType.STREAK_SHIELD, 5000, 0);
        // The meteor is built directly: cost 10, no cooldown, a 1000 ms fall and the true flag.
        // The test shows a second use refused as ALREADY_USED.
        powers.put(PowerType.METEOR, new PowerDef(PowerType.METEOR, "METEOR", 10, 0, 1000, true, 0, ""));
        Map<String, Double> settings = new HashMap<>(seed.settings());
        // Drop chances of 0 keep kills from paying unless a test raises them. An overtime start of
        // 1e9 ms keeps overtime out of reach unless overridden.
        settings.putAll(Map.ofEntries(Map.entry("castle_hp", 1000.0), Map.entry("troop_cap", 3.0),
                Map.entry("queue_max", 4.0), Map.entry("sell_refund_percent", 50.0),
                Map.entry("slow_percent", 50.0), Map.entry("slow_duration_ms", 2000.0),
                Map.entry("poison_duration_ms", 4000.0), Map.entry("poison_damage_per_second", 7.0),
                Map.entry("troop_kill_drop_chance", 0.0), Map.entry("tower_kill_drop_chance", 0.0),
                Map.entry("troop_kill_drop_percent", 50.0), Map.entry("tower_kill_drop_percent", 20.0),
                Map.entry("overtime_start_ms", 1e9), Map.entry("overtime_multiplier", 3.0),
                Map.entry("farms_income_l1", 7.0), Map.entry("farms_income_l2", 11.0)));
        // Per-test overrides go last, so they win over both the seed and the values above.
        settings.putAll(overrides);
        return new MatchState(new GameConfig(troops, towers, upgrades, powers, settings, drops), 7, gold);
    }

    /** Speed 100, attack every 1000 ms (a sapper: 0), spawn gap 1000 ms; the sapper explodes. */
    private static void troop(Map<TroopType, TroopDef> into, TroopType id, int cost, int hp, int damage,
            int range, boolean armored, MovementType movement) {
        boolean explodes = id == SAPPER;
        // A speed of 100 per second is 5 units per 50 ms tick, the step every position check below
        // counts in.
        into.put(id, new TroopDef(id, id.name(), cost, hp, damage, range, 100, explodes ? 0 : 1000, 1000,
                armored, movement, explodes, ""));
    }

    /** 500 hp; an attacking tower deals 10 within 100 units, a barracks spawns every 1000 ms. */
    private static void tower(Map<TowerType, TowerDef> into, TowerType id, int cost, int fireMs, int splash,
            TargetKind targets, TowerEffect effect) {
        boolean attacks = targets != TargetKind.NONE;
        into.put(id, new TowerDef(id, id.name(), cost, 500, attacks ? 10 : 0, attacks ? 100 : 0, fireMs, splash,
                targets, effect, effect == TowerEffect.SPAWN_MILITIA ? 1000 : 0, ""));
    }

    /** Cost 10 and a 1000 ms cooldown. */
    private static void power(Map<PowerType, PowerDef> into, PowerType id, long durationMs, double value) {
        into.put(id, new PowerDef(id, id.name(), 10, 1000, durationMs, false, value, ""));
    }

    private static void run(MatchState s, int ticks) {
        // Twenty 50 ms steps make one second, which is how the tests count timers.
        for (int i = 0; i < ticks; i++) Simulation.step(s, 50);
    }

    private static Tower towerAt(MatchState s, Side side, int slot) {
        return s.towers().stream().filter(t -> t.side() == side && t.slot() == slot).findFirst().orElseThrow();
    }

    @Test
    void actionsChargeAndRefuseByTheRules() {
        MatchState s = match(1000, Map.of());
        // From 1000, the arrow tower costs 75 and leaves 925; B's ballista comes out of B's own
        // gold.
        assertEquals(OK, s.buildTower(A, 0, ARROW_TOWER));
        assertEquals(SLOT_TAKEN, s.buildTower(A, 0, BALLISTA));
        // Slot 4 is refused, while slot 3 is used in another test, so each side builds in slots 0
        // to 3.
        assertEquals(INVALID_SLOT, s.buildTower(A, 4, BALLISTA));
        assertEquals(OK, s.buildTower(B, 0, BALLISTA), "slots are per side");
        assertEquals(925, s.gold(A));
        assertEquals(OK, s.sellTower(A, 0));
        // The refund of 37.5 is rounded down.
        assertEquals(925 + 37, s.gold(A), "75 at 50 percent refunds 37");
        assertEquals(NO_TOWER, s.sellTower(A, 0));

        // Upgrades pay costs[level] and stop at maxLevel.
        assertEquals(OK, s.buyUpgrade(A, ARMORY));
        assertEquals(OK, s.buyUpgrade(A, ARMORY));
        assertEquals(MAX_LEVEL, s.buyUpgrade(A, ARMORY));
        // Levels 1 and 2 cost 10 + 20, taking 962 to 932, and the refused third buy charges
        // nothing.
        assertEquals(962 - 30, s.gold(A));

        // A power refuses while cooling down and is ready again once its cooldown has run out.
        assertEquals(OK, s.usePower(A, PowerType.RALLY));
        assertEquals(ON_COOLDOWN, s.usePower(A, PowerType.RALLY));
        // The 1000 ms cooldown runs out over these 20 ticks.
        run(s, 20);
        assertEquals(OK, s.usePower(A, PowerType.RALLY));
        assertEquals(OK, s.usePower(A, PowerType.METEOR));
        assertEquals(ALREADY_USED, s.usePower(A, PowerType.METEOR));
        // Two rallies and one meteor cost 10 each; the refused uses charged nothing.
        assertEquals(932 - 30, s.gold(A));

        assertEquals(OK, s.surrender(B));
        // Surrender ends the match at once, without a tick, so the very next action already finds
        // it over.
        assertEquals(MATCH_OVER, s.buyTroop(A, FOOTMAN));

        // Spending exactly all gold is allowed; a refusal changes nothing.
        MatchState poor = match(40, Map.of());
        assertEquals(OK, poor.buyTroop(A, FOOTMAN));
        assertEquals(NOT_ENOUGH_GOLD, poor.buyTroop(A, FOOTMAN));
        // The wall costs 100. With 0 gold left, both refusals keep gold at 0 and the queue at the
        // one footman bought.
        assertEquals(NOT_ENOUGH_GOLD, poor.buildTower(A, 0, WALL));
        assertEquals(0, poor.gold(A));
        assertEquals(1, poor.queueSize(A));
    }

    @Test
    void upgradesScaleTheirStats() {
        MatchState s = match(10_000, Map.of());
        assertEquals(OK, s.buildTower(A, 0, ARROW_TOWER));
        Tower standing = towerAt(s, A, 0);
        standing.damage(100);
        // Every upgrade is bought once at 10. The arrow tower had already lost 100, so masonry's
        // +50 percent raises its max from 500 to 750 and its hp by the same 250, from 400 to 650.
        for (UpgradeType u : UpgradeType.values()) assertEquals(OK, s.buyUpgrade(A, u));

        // Masonry raises standing buildings by the difference and builds new ones tougher.
        assertEquals(750, standing.maxHp());
        assertEquals(650, standing.hp());
        assertEquals(OK, s.buildTower(A, 1, WALL));
        assertEquals(750, towerAt(s, A, 1).maxHp());
        // CASTLE_WALLS adds its 100 to both the max and current hp of A's castle; B bought
        // nothing, so its castle stays at 1000.
        assertEquals(1100, s.castle(A).maxHp());
        assertEquals(1100, s.castle(A).hp());
        assertEquals(1000, s.castle(B).maxHp());

        // Fletching: archers and the arrow tower, ballista and windlass only.
        GameConfig c = s.config();
        // Fletching's 0.5 turns the archer's range of 100 into 150, for A only.
        assertEquals(150, Modifiers.troopRange(s, A, c.troops().get(ARCHER)));
        assertEquals(20, Modifiers.troopRange(s, A, c.troops().get(KNIGHT)));
        assertEquals(100, Modifiers.troopRange(s, B, c.troops().get(ARCHER)));
        for (TowerType t : TowerType.values()) {
            double base = c.towers().get(t).rangeUnits();
            boolean ranged = t == ARROW_TOWER || t == BALLISTA || t == WINDLASS;
            assertEquals(ranged ? base * 1.5 : base, Modifiers.towerRange(s, A, c.towers().get(t)), t.name());
        }

        // Armory hp and Blacksmith damage for A's troops; the Drill Yard halves the spawn gap.
        assertEquals(OK, s.buyTroop(A, FOOTMAN));
        assertEquals(OK, s.buyTroop(A, FOOTMAN));
        // Armory makes A's footman 100 × 1.5 = 150 hp. Placed at 945, it is close enough to B's
        // castle to strike on the first tick, for 10 × 1.5 = 15.
        Troop striker = s.placeTroop(A, FOOTMAN, 945, false);
        assertEquals(150, striker.maxHp());
        assertEquals(100, s.placeTroop(B, FOOTMAN, 700, false).maxHp());
        // Gold is read before any tick, so the farm income below counts from the start of the
        // match.
        long gold = s.gold(A);
        run(s, 1);
        assertEquals(1000 - 15, s.castle(B).hp());
        run(s, 9);
        // The two queued footmen leave 10 ticks (500 ms) apart: one is still queued after 10 ticks
        // and none after 11. This fits the first one leaving on tick 1, with the spawn gap halved.
        assertEquals(1, s.queueSize(A));
        run(s, 1);
        assertEquals(0, s.queueSize(A));

        // Farms pay farms_income_l<level> per whole second.
        run(s, 9);
        // Twenty ticks have now run, one whole second, paying level 1's income of 7.
        assertEquals(gold + 7, s.gold(A));
        assertEquals(OK, s.buyUpgrade(A, FARMS));
        run(s, 20);
        // Level 2 costs 20, and the next second pays farms_income_l2, which is 11.
        assertEquals(gold + 7 - 20 + 11, s.gold(A));
    }

    @Test
    void powersTakeEffect() {
        MatchState s = match(1000, Map.of());
        // The runner at 100 belongs to A and moves right, and the B footmen at 400, 800 and 600
        // move left. The A footman at 945 is there to show rally's effect on damage to B's castle.
        Troop runner = s.placeTroop(A, FOOTMAN, 100, false);
        s.placeTroop(A, FOOTMAN, 945, false);
        Troop inTar = s.placeTroop(B, FOOTMAN, 400, false);
        Troop outOfTar = s.placeTroop(B, FOOTMAN, 800, false);
        Troop farSide = s.placeTroop(B, FOOTMAN, 600, false);
        assertEquals(OK, s.usePower(A, PowerType.RALLY));
        assertEquals(OK, s.usePower(A, PowerType.TAR));
        assertEquals(OK, s.usePower(A, PowerType.VOLLEY));
        // Volley's 25 takes the footman at 400 from 100 to 75 but leaves the one at 600 alone, so
        // A's half ends somewhere between them.
        assertEquals(75, inTar.hp(), "volley hits enemies on the buyer's half");
        assertEquals(100, farSide.hp());
        run(s, 1);
        assertEquals(107.5, runner.x(), 1e-9, "rally: 5 units a tick times 1.5");
        assertEquals(1000 - 15, s.castle(B).hp(), "rally: damage 10 times 1.5");
        // Tar's 0.5 halves the step from 5 to 2.5 at 400, while the footman at 800, beyond A's
        // half, keeps its full 5.
        assertEquals(397.5, inTar.x(), 1e-9, "tar halves enemies on the caster's half");
        assertEquals(795, outOfTar.x(), 1e-9);

        // Repair heals each tower by half its own max hp, capped at max.
        assertEquals(OK, s.buildTower(A, 0, WALL));
        assertEquals(OK, s.buildTower(A, 1, WALL));
        towerAt(s, A, 0).damage(100);
        towerAt(s, A, 1).damage(400);
        assertEquals(OK, s.usePower(A, PowerType.REPAIR));
        // Each wall gains 250, half of its 500. The one at 400 is capped at 500, and the one at
        // 100 rises to 350.
        assertEquals(500, towerAt(s, A, 0).hp());
        assertEquals(350, towerAt(s, A, 1).hp());

        // The streak shield saves the streak from a wrong answer, but not from a too-fast one.
        List<Message> seen = new ArrayList<>();
        s.startMinigames();
        List<String> seq = newest(s, seen, MessageType.SEQ_NEW);
        // The second field of SEQ_NEW is submitted as the right answer, with a time in nanoseconds
        // like SECOND.
        assertEquals(OK, s.submitSequence(A, id(seq), seq.get(1), SECOND));
        assertEquals(1, s.streak(A));
        assertEquals(OK, s.usePower(A, PowerType.STREAK_SHIELD));
        assertEquals(OK, s.submitSequence(A, id(newest(s, seen, MessageType.SEQ_NEW)), "wrong", SECOND));
        assertEquals(1, s.streak(A));
        seq = newest(s, seen, MessageType.SEQ_NEW);
        // An answer timed at 1 ns counts as too fast and resets the streak, even though the 5000
        // ms shield is still running.
        assertEquals(OK, s.submitSequence(A, id(seq), seq.get(1), 1L));
        assertEquals(0, s.streak(A));

        // The meteor ends the match for its buyer once its fall time has passed.
        assertEquals(OK, s.usePower(B, PowerType.METEOR));
        // The meteor's 1000 ms fall is 20 ticks, so the 19th tick leaves the match running and the
        // 20th ends it.
        run(s, 19);
        assertFalse(s.isEnded());
        run(s, 1);
        assertEquals(B, s.winner());
        assertEquals(EndReason.METEOR, s.endReason());
        assertTrue(s.castle(A).isDead());
    }

    @Test
    void troopCapAndQueueLimitHoldTroopsBack() {
        MatchState s = match(1000, Map.of());
        for (int i = 0; i < 4; i++) assertEquals(OK, s.buyTroop(A, FOOTMAN));
        assertEquals(QUEUE_FULL, s.buyTroop(A, FOOTMAN));
        assertEquals(1000 - 4 * 40, s.gold(A), "a full queue costs nothing");
        // Eighty ticks allow four 1000 ms spawns, but troop_cap stops the field at three, so the
        // fourth footman stays queued.
        run(s, 80);
        assertEquals(3, s.troops().size(), "troop_cap");
        assertEquals(1, s.queueSize(A));
        s.troops().get(0).damage(Integer.MAX_VALUE);
        // Once a place is free, the queued footman spawns on the very next tick, since its gap has
        // long passed.
        run(s, 1);
        assertEquals(3, s.troops().size());
        assertEquals(0, s.queueSize(A));
    }

    @Test
    void troopCombatRules() {
        // The knight's first blow counts double.
        MatchState s = match(0, Map.of());
        s.placeTroop(A, KNIGHT, 945, false);
        run(s, 1);
        // The first blow from 945 deals 2 × 10. Twenty ticks later, after the 1000 ms attack
        // interval, a normal 10 follows.
        assertEquals(1000 - 20, s.castle(B).hp());
        run(s, 20);
        assertEquals(1000 - 30, s.castle(B).hp());

        // A siege troop neither hits an enemy troop in range nor walks past it.
        s = match(0, Map.of());
        Troop ram = s.placeTroop(A, RAM, 600, false);
        Troop footman = s.placeTroop(B, FOOTMAN, 610, false);
        run(s, 1);
        // The B footman 10 units away is within the ram's range of 20, yet the ram neither moves
        // nor strikes. Meanwhile the footman's 10 damage takes the ram to 290.
        assertEquals(600, ram.x());
        assertEquals(100, footman.hp());
        assertEquals(290, ram.hp());

        // A sapper skips troops, hits the castle once and dies, and its own death pays nobody.
        s = match(0, Map.of("troop_kill_drop_chance", 100.0));
        Troop sapper = s.placeTroop(A, SAPPER, 945, false);
        footman = s.placeTroop(B, FOOTMAN, 950, false);
        run(s, 1);
        // The sapper's 200 damage lands on B's castle in one tick, and the footman at 950 is left
        // untouched. Even with a drop chance of 100, B gains no gold from the sapper's death.
        assertEquals(1000 - 200, s.castle(B).hp());
        assertFalse(s.troops().contains(sapper));
        assertEquals(100, footman.hp());
        assertEquals(0, s.gold(B));
    }

    @Test
    void towerCombatRules() {
        // The ballista doubles against armored and siege troops only; ground towers never hit a flyer.
        MatchState s = match(1000, Map.of());
        s.buildTower(A, 0, BALLISTA);
        s.buildTower(B, 0, BALLISTA);
        s.buildTower(B, 1, BALLISTA);
        Troop griffin = s.placeTroop(B, GRIFFIN, 150, false);
        Troop knight = s.placeTroop(B, KNIGHT, 240, false);
        Troop ram = s.placeTroop(A, RAM, 900, false);
        Troop footman = s.placeTroop(A, FOOTMAN, 700, false);
        // A's ballista leaves the griffin alone and doubles on the armored knight, 300 − 20 = 280.
        // B's two ballistas double on the siege ram, also reaching 280, and deal a plain 10 to the
        // footman.
        run(s, 1);
        assertEquals(100, griffin.hp(), "deepest, but it flies");
        assertEquals(280, knight.hp());
        assertEquals(280, ram.hp());
        assertEquals(90, footman.hp());
        s.buildTower(A, 1, ARROW_TOWER);
        run(s, 1);
        // The arrow tower targets both kinds, so its first shot takes the griffin to 90.
        assertEquals(90, griffin.hp());

        // Splash hits ground troops within its radius of the target; not flyers, not farther ones.
        s = match(1000, Map.of());
        s.buildTower(A, 0, FIRE_POT);
        Troop target = s.placeTroop(B, FOOTMAN, 100, false);
        Troop near = s.placeTroop(B, FOOTMAN, 130, false);
        Troop far = s.placeTroop(B, FOOTMAN, 135, false);
        griffin = s.placeTroop(B, GRIFFIN, 110, false);
        run(s, 1);
        // A splash of 30 around the target at 100 reaches 130 but not 135, and it skips the
        // griffin at 110.
        assertEquals(List.of(90, 90, 100, 100), List.of(target.hp(), near.hp(), far.hp(), griffin.hp()));

        // Slow halves the speed; poison deals its damage per whole second.
        s = match(1000, Map.of());
        s.buildTower(A, 0, BOLAS);
        s.buildTower(A, 3, CAULDRON);
        Troop slowed = s.placeTroop(B, FOOTMAN, 200, false);
        Troop poisoned = s.placeTroop(B, FOOTMAN, 400, false);
        run(s, 1);
        assertTrue(slowed.hasEffect(StatusEffectType.SLOW));
        // The bolas hit slows the footman before it moves, so the first tick's step is already
        // 2.5; the poisoned footman still makes its full 5.
        assertEquals(197.5, slowed.x(), 1e-9);
        assertEquals(395, poisoned.x(), 1e-9);
        run(s, 19);
        // The cauldron's hit deals 10, and poison then deals 7 per whole second: hp is 83 after
        // one second and 76 after two. Its long fire interval means no second hit.
        assertEquals(100 - 10 - 7, poisoned.hp());
        run(s, 20);
        assertEquals(100 - 10 - 14, poisoned.hp());
    }

    @Test
    void goldFlowsFollowTheRules() {
        // Drops always pay here, and overtime starts at 1000 ms, 20 ticks in.
        MatchState s = match(1000, Map.of("troop_kill_drop_chance", 100.0, "tower_kill_drop_chance", 100.0,
                "overtime_start_ms", 1000.0));
        assertEquals(OK, s.buyUpgrade(A, FARMS));
        assertEquals(OK, s.buildTower(A, 0, ARROW_TOWER));
        assertEquals(OK, s.buildTower(B, 0, WALL));
        long gold = s.gold(A);
        // The militia at 160 is left at 5 hp and the wall at 10, so the arrow tower's first shot
        // and the footman at 860 each finish one off. That pays 20 × 50% = 10 and 100 × 20% = 20.
        s.placeTroop(B, MILITIA, 160, false).damage(95);
        towerAt(s, B, 0).damage(490);
        s.placeTroop(A, FOOTMAN, 860, false);
        run(s, 1);
        assertEquals(gold + 10 + 20, s.gold(A), "half the militia's cost, a fifth of the wall's");
        run(s, 19);
        // At exactly 1000 ms the match is not yet in overtime; it turns to overtime only once that
        // time is passed.
        assertFalse(s.isOvertime());
        assertEquals(gold + 30 + 7, s.gold(A), "one second of farm income");

        // In overtime every gold source is multiplied.
        s.placeTroop(B, MILITIA, 160, false).damage(95);
        run(s, 1);
        assertTrue(s.isOvertime());
        // The second militia kill pays 10 × 3.
        assertEquals(gold + 37 + 3 * 10, s.gold(A));
        run(s, 19);
        // The second farm second pays 7 × 3 = 21, bringing the total to gold + 88.
        assertEquals(gold + 67 + 3 * 7, s.gold(A));
        assertEquals(900, s.gold(B), "B only paid for its wall");
    }

    @Test
    void minigameAndItemsPayByTheRules() {
        Map<String, Double> settings = Map.of("chest_gold", 50.0, "item_lifetime_ms", 1000.0,
                "golden_hour_multiplier", 2.0, "sabotage_percent", 30.0);
        // Each right answer pays 5 a key times (1 + 0.1 × streak), here with a chest after every one.
        MatchState s = match(0, settings, List.of(new DropEntry(1, 100, DropKind.CHEST, 0)));
        List<Message> seen = new ArrayList<>();
        s.startMinigames();
        List<String> first = newest(s, seen, MessageType.SEQ_NEW);
        assertEquals(OK, s.submitSequence(A, id(first), first.get(1), SECOND));
        // The first answer is paid at streak 0: 20 means four keys at 5 each.
        assertEquals(20, s.gold(A));
        long chest = id(newest(s, seen, MessageType.ITEM_SPAWN));
        assertEquals(NO_SUCH_ITEM, s.claimItem(B, chest));
        // Only A, who answered, may claim the chest, and only once; it pays chest_gold, which is
        // 50.
        assertEquals(OK, s.claimItem(A, chest));
        assertEquals(NO_SUCH_ITEM, s.claimItem(A, chest));
        assertEquals(70, s.gold(A));
        List<String> seq = newest(s, seen, MessageType.SEQ_NEW);
        assertEquals(OK, s.submitSequence(A, id(seq), seq.get(1), SECOND));
        // The second answer comes at streak 1 and pays 20 × 1.1 = 22.
        assertEquals(70 + 22, s.gold(A));
        assertEquals(STALE_SEQUENCE, s.submitSequence(A, id(first), first.get(1), SECOND));
        long unclaimed = id(newest(s, seen, MessageType.ITEM_SPAWN));
        // Twenty ticks use up the item's 1000 ms lifetime.
        run(s, 20);
        assertEquals(List.of(Long.toString(unclaimed), "EXPIRED"), newest(s, seen, MessageType.ITEM_GONE));
        assertEquals(NO_SUCH_ITEM, s.claimItem(A, unclaimed));
        // A sequence left past its deadline times out and breaks the streak.
        assertEquals(2, s.streak(A));
        // Moving the wall clock 100 seconds on lets the next tick find the open sequence past its
        // deadline.
        s.observeWallClock(100 * SECOND);
        run(s, 1);
        assertEquals(List.of("0", "0", "0", "TIMEOUT"), newest(s, seen, MessageType.SEQ_RESULT));
        assertEquals(0, s.streak(A));

        // A relic doubles the minigame gold for the golden hour.
        s = match(0, settings, List.of(new DropEntry(1, 100, DropKind.RELIC, 0)));
        s.startMinigames();
        seq = newest(s, seen, MessageType.SEQ_NEW);
        s.submitSequence(A, id(seq), seq.get(1), SECOND);
        assertEquals(OK, s.claimItem(A, id(newest(s, seen, MessageType.ITEM_SPAWN))));
        seq = newest(s, seen, MessageType.SEQ_NEW);
        s.submitSequence(A, id(seq), seq.get(1), SECOND);
        // The first answer pays 20 before the relic is claimed; the second, at streak 1, pays 22
        // doubled.
        assertEquals(20 + 2 * 22, s.gold(A));

        // A crate knocks 30 percent of its max hp off an enemy tower.
        s = match(1000, settings, List.of(new DropEntry(1, 100, DropKind.CRATE, 0)));
        s.buildTower(B, 2, WALL);
        s.startMinigames();
        seq = newest(s, seen, MessageType.SEQ_NEW);
        s.submitSequence(A, id(seq), seq.get(1), SECOND);
        assertEquals(OK, s.claimItem(A, id(newest(s, seen, MessageType.ITEM_SPAWN))));
        // B's wall has 500 max hp, so the crate removes 150.
        assertEquals(350, towerAt(s, B, 2).hp());
    }

    /**
     * Nanoseconds in a second, the unit of the answer times and the wall clock.
     */
    private static final long SECOND = 1_000_000_000L;

    private static long id(List<String> fields) {
        return Long.parseLong(fields.get(0));
    }

    /** The fields of the newest message of a type sent to side A so far, kept in {@code seen}. */
    private static List<String> newest(MatchState s, List<Message> seen, MessageType type) {
        // Only notices addressed to A are kept, appended to seen in order. The last message of the
        // type wins, and null comes back if none has arrived.
        for (Notice n : s.drainNotices()) {
            if (n.to() == A) seen.add(n.message());
        }
        List<String> last = null;
        for (Message m : seen) {
            if (m.type() == type) last = m.fields();
        }
        return last;
    }
}
