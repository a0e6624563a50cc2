package com.talmebex.shared;

import java.util.Locale;

/**
 * The AI difficulties. A difficulty selects which setting namespace the AI
 * reads, so each level can be tuned from settings alone.
 */
public enum AiLevel {
    EASY,
    MEDIUM,
    HARD,
    VERY_HARD;

    /**
     * The settings key of this level for the given name:
     * {@code ai_<level>_<name>}.
     */
    public String setting(String name) {
        // Locale.ROOT keeps the key identical on every machine, since a default-locale lowercase
        // can change letters; VERY_HARD gives "ai_very_hard_" plus the name.
        return "ai_" + name().toLowerCase(Locale.ROOT) + "_" + name;
    }

    /** The display name: "Easy", "Medium", "Hard", "Very hard". */
    public String label() {
        // No default branch: adding a level stops this compiling until the new level gets a label.
        return switch (this) {
            case EASY -> "Easy";
            case MEDIUM -> "Medium";
            case HARD -> "Hard";
            case VERY_HARD -> "Very hard";
        };
    }
}
