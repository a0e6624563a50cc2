package com.talmebex.client.tutorial;

import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Snapshot;

import java.util.HashMap;
import java.util.Map;

/** Derives the tutorial profiles from the shared game config. The free-play profile feeds the
 * tutorial AI numbers into the easy-AI settings. */
final class TutorialConfig {
    private TutorialConfig() {}

    /**
     * Each name is read as "tutorial_ai_<name>" and written over "ai_easy_<name>" in the free-play
     * profile.
     */
    private static final String[] AI_NUMBERS =
            {"decision_ms", "key_delay_ms", "mistake_percent",
             "troop_percent", "tower_percent", "power_percent"};

    /** The guided match: tutorial gold, castle health and overtime start. */
    static GameConfig lesson(GameConfig base) {
        // common() builds a fresh map on every call, so lesson-only swaps never reach the
        // free-play profile.
        Map<String, String> swaps = common();
        swaps.put("start_gold", "tutorial_start_gold");
        swaps.put("castle_hp", "tutorial_lesson_castle_hp");
        swaps.put("overtime_start_ms", "tutorial_lesson_overtime_ms");
        return derive(base, swaps);
    }

    /** The free-play match: tutorial start gold and the tutorial numbers for the easy bot. */
    static GameConfig freePlay(GameConfig base) {
        Map<String, String> swaps = common();
        swaps.put("start_gold", "tutorial_free_start_gold");
        for (String name : AI_NUMBERS) {
            swaps.put("ai_easy_" + name, "tutorial_ai_" + name);
        }
        return derive(base, swaps);
    }

    /** Settings both profiles share: idle time and key-sequence pacing. */
    private static Map<String, String> common() {
        Map<String, String> swaps = new HashMap<>();
        swaps.put("afk_ms", "tutorial_afk_ms");
        swaps.put("sequence_ms_per_key", "tutorial_sequence_ms_per_key");
        swaps.put("sequence_min_ms", "tutorial_sequence_min_ms");
        return swaps;
    }

    /** Scales castle health in a snapshot copy by the given factor; a living castle never
     * drops below 1. */
    static Snapshot scaleCastles(Snapshot s, double factor) {
        return new Snapshot(s.tick(), s.elapsedMs(), s.overtime(), s.myGold(), s.myStreak(),
                scaled(s.castleAHp(), factor), scaled(s.castleAMax(), factor),
                scaled(s.castleBHp(), factor), scaled(s.castleBMax(), factor),
                s.entities(), s.cooldowns(), s.upgradesA(), s.upgradesB(),
                s.queueA(), s.queueB(), s.activePowers(), s.goldenHourLeftMs());
    }

    /**
     * Zero or negative health stays 0. For example, hp 3 with factor 0.1 rounds to 0 and is raised
     * to 1, so a living castle never looks destroyed.
     */
    private static int scaled(int hp, double factor) {
        return hp > 0 ? Math.max(1, (int) Math.round(hp * factor)) : 0;
    }

    /**
     * Keys are the settings to overwrite; values are the setting names whose base values are
     * copied into them.
     */
    private static GameConfig derive(GameConfig base, Map<String, String> swaps) {
        Map<String, Double> settings = new HashMap<>(base.settings());
        // Sources are read from base, not from the copy, so one swap never sees another's result.
        swaps.forEach((target, source) -> settings.put(target, base.setting(source)));
        return new GameConfig(base.troops(), base.towers(), base.upgrades(),
                base.powers(), settings, base.drops());
    }
}
