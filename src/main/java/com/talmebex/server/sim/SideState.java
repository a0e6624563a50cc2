/*
 * Holds one side's mutable match state: gold, the queue of troops waiting to be released, upgrade
 * levels, power cooldowns, running power timers, once-only power use and the golden hour
 * countdown. Other code drives it: the spawner ticks and resets the spawn cooldown, income code
 * pulls whole seconds through takeWholeSeconds, and tickTimers has to be called each tick for
 * cooldowns, power timers and the golden hour to wear down.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.PowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/** Everything a single side owns: gold, train queue, upgrade levels, power state. */
final class SideState {
    private static final long MS_PER_SECOND = 1000;

    private long gold;

    private final Deque<TroopType> queue = new ArrayDeque<>();
    private long spawnCooldownMs;   // the gap between troops released from the queue
    private long incomeProgressMs;  // to accrue passive income per whole second

    private final Map<UpgradeType, Integer> upgrades = new EnumMap<>(UpgradeType.class);

    private final Map<PowerType, Long> cooldownsMs = new EnumMap<>(PowerType.class);
    private final Map<PowerType, Long> activeMs = new EnumMap<>(PowerType.class);
    private final EnumSet<PowerType> usedOnce = EnumSet.noneOf(PowerType.class);

    private long goldenHourMs;

    SideState(long startGold) {
        this.gold = startGold;
    }

    long gold() {
        return gold;
    }

    void addGold(long amount) {
        gold += amount;
    }

    /**
     * Refuses without any change when gold is short; an equal cost is allowed and leaves exactly
     * zero.
     */
    boolean spend(long cost) {
        if (cost > gold) return false;
        gold -= cost;
        return true;
    }

    /**
     * Returns the live deque rather than a copy, so callers enqueue and poll directly on this
     * side's queue.
     */
    Deque<TroopType> queue() {
        return queue;
    }

    long spawnCooldownMs() {
        return spawnCooldownMs;
    }

    void setSpawnCooldownMs(long ms) {
        this.spawnCooldownMs = ms;
    }

    void tickSpawnCooldown(long dt) {
        spawnCooldownMs -= dt;
    }

    /** Accrues the elapsed time and returns the number of whole income seconds. */
    long takeWholeSeconds(long dt) {
        // The remainder carries over between calls: with 50 ms ticks the twentieth call reaches
        // 1000, returns 1 and leaves 0; a single 1250 ms step returns 1 and keeps 250 for the next
        // call.
        incomeProgressMs += dt;
        long seconds = incomeProgressMs / MS_PER_SECOND;
        incomeProgressMs %= MS_PER_SECOND;
        return seconds;
    }

    int upgradeLevel(UpgradeType type) {
        return upgrades.getOrDefault(type, 0);
    }

    void setUpgradeLevel(UpgradeType type, int level) {
        upgrades.put(type, level);
    }

    /** The power's remaining cooldown; 0 means it's ready. */
    long cooldownLeftMs(PowerType type) {
        // A power with no entry has never had a cooldown or has had it removed by tickTimers, so
        // both cases read as 0.
        return cooldownsMs.getOrDefault(type, 0L);
    }

    void startCooldown(PowerType type, long ms) {
        cooldownsMs.put(type, ms);
    }

    /**
     * A power counts as active only while it has an entry; tickTimers removes the entry once its
     * time reaches zero or below.
     */
    boolean isActive(PowerType type) {
        return activeMs.containsKey(type);
    }

    void startTimer(PowerType type, long ms) {
        activeMs.put(type, ms);
    }

    boolean usedOnce(PowerType type) {
        return usedOnce.contains(type);
    }

    void markUsedOnce(PowerType type) {
        usedOnce.add(type);
    }

    /**
     * Map.copyOf gives an unmodifiable snapshot, so callers can't change the running timers
     * through it.
     */
    Map<PowerType, Long> activePowers() {
        return Map.copyOf(activeMs);
    }

    void startGoldenHour(long ms) {
        this.goldenHourMs = ms;
    }

    boolean isGoldenHour() {
        return goldenHourMs > 0;
    }

    long goldenHourLeftMs() {
        return goldenHourMs;
    }

    /** Wears down timers: cooldowns, power durations and the golden hour. */
    void tickTimers(long dt) {
        // Entries are dropped right after the decrement, so a 30 ms cooldown hit by a 50 ms tick
        // is removed instead of staying at -20; the golden hour is clamped at zero instead.
        cooldownsMs.replaceAll((k, v) -> v - dt);
        cooldownsMs.values().removeIf(v -> v <= 0);
        activeMs.replaceAll((k, v) -> v - dt);
        activeMs.values().removeIf(v -> v <= 0);
        goldenHourMs = Math.max(0, goldenHourMs - dt);
    }
}
