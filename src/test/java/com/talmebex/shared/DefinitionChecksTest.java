/*
 * Loads the seed GameConfig and checks that it defines every constant of each definition enum and
 * looks settings up by name. It then builds definitions and drop tables that each break one rule
 * and expects each constructor to throw IllegalArgumentException. Drop tables are checked through
 * GameConfig's constructor: together the entries must cover 1 to 100 exactly once, in any list
 * order.
 */
package com.talmebex.shared;

import com.talmebex.server.db.SeedConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.EnumSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The seed balance loads whole, and each kind of definition refuses a bad value at load. */
class DefinitionChecksTest {

    @Test
    void seedLoadsAndBadDefinitionsOrDropTablesAreRefused() {
        GameConfig seed = SeedConfig.get();
        // Comparing against allOf fails on a missing type, and an empty map would make
        // EnumSet.copyOf throw instead of returning a set.
        assertEquals(EnumSet.allOf(TroopType.class), EnumSet.copyOf(seed.troops().keySet()));
        assertEquals(EnumSet.allOf(TowerType.class), EnumSet.copyOf(seed.towers().keySet()));
        assertEquals(EnumSet.allOf(UpgradeType.class), EnumSet.copyOf(seed.upgrades().keySet()));
        assertEquals(EnumSet.allOf(PowerType.class), EnumSet.copyOf(seed.powers().keySet()));
        assertEquals(50, seed.setting("tick_ms"));
        // An unknown setting name throws rather than falling back to a default.
        assertThrows(IllegalArgumentException.class, () -> seed.setting("no_such_setting"));

        // Each definition is a valid seed row with one value broken.
        refused(() -> new TroopDef(TroopType.FOOTMAN, "Footman", 60, 220, 16, 20, 38,
                0, 1000, false, MovementType.GROUND, false, ""));       // attacks but has no attack time
        refused(() -> new TroopDef(TroopType.SAPPER, "Sapper", 110, 100, 300, 15, 55,
                500, 1200, false, MovementType.GROUND, true, ""));     // explodes once yet has an attack time
        refused(() -> new TowerDef(TowerType.WALL, "Wall", 60, 900, 0, 100, 0,
                0, TargetKind.NONE, TowerEffect.BLOCK, 0, ""));         // does not attack yet has a range
        refused(() -> new TowerDef(TowerType.BARRACKS, "Barracks", 160, 700, 0, 0, 0,
                0, TargetKind.NONE, TowerEffect.SPAWN_MILITIA, 0, "")); // spawns militia with no period
        refused(() -> new TowerDef(TowerType.BOLAS, "Bolas", 120, 450, 8, 140, 1200,
                0, TargetKind.GROUND, TowerEffect.SLOW, 8000, ""));     // a spawn period on a non-spawner
        refused(() -> new UpgradeDef(UpgradeType.FARMS, "Gold Farms", 3, List.of(120, 220), 0, ""));
        refused(() -> new PowerDef(PowerType.METEOR, "Meteor", 3000, 5000, 30000, true, 0, ""));
        refused(() -> new PowerDef(PowerType.RALLY, "Rally", 120, 0, 8000, false, 0.3, ""));
        // The four entries below are refused for a low bound of 0, a high bound of 101, a reversed
        // range 60..41 and an amount of -1.
        refused(() -> new DropEntry(0, 40, DropKind.NOTHING, 0));
        refused(() -> new DropEntry(41, 101, DropKind.GOLD, 30));
        refused(() -> new DropEntry(60, 41, DropKind.GOLD, 30));
        refused(() -> new DropEntry(41, 60, DropKind.GOLD, -1));

        // This one entry is reused, so each table below differs from the accepted one only in its
        // second entry.
        DropEntry low = new DropEntry(1, 40, DropKind.NOTHING, 0);
        // Accepted even though the higher range comes first, so coverage is checked independently
        // of list order.
        assertDoesNotThrow(() -> withDrops(seed, List.of(new DropEntry(41, 100, DropKind.GOLD, 30), low)));
        refused(() -> withDrops(seed, List.of(low, new DropEntry(42, 100, DropKind.GOLD, 30)))); // gap at 41
        refused(() -> withDrops(seed, List.of(low, new DropEntry(40, 100, DropKind.GOLD, 30)))); // 40 twice
        refused(() -> withDrops(seed, List.of(low, new DropEntry(41, 99, DropKind.GOLD, 30))));  // 100 missing
        // An empty table covers no value in 1 to 100, so it is refused like a table with a gap.
        refused(() -> withDrops(seed, List.of()));
    }

    /**
     * Only IllegalArgumentException passes; a different exception, or none, fails the test.
     */
    private static void refused(Executable load) {
        assertThrows(IllegalArgumentException.class, load);
    }

    /**
     * Keeps every seed part except the drop table, so only the drops can cause a refusal.
     */
    private static GameConfig withDrops(GameConfig base, List<DropEntry> drops) {
        return new GameConfig(base.troops(), base.towers(), base.upgrades(), base.powers(), base.settings(), drops);
    }
}
