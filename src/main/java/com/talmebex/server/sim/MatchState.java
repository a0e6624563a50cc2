/*
 * Holds all mutable state for one match and routes player actions into it. Most action methods
 * hand this object to Actions; sequence submissions go to the side's own SequenceService.
 * Collaborators use the package methods to read config, draw from the one seeded generator, place
 * or remove entities and post notices to the outbox. A driver calls beginTick once per step, feeds
 * wall-clock time through observeWallClock, and drains notices afterwards. Per-side arrays are
 * indexed by Side ordinal, and once endMatch runs, the winner and reason stay fixed.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

/**
 * The whole Rival Keeps world: both sides' resources, troops, towers, items, castles and clocks.
 */
public final class MatchState {

    private final GameConfig config;
    private final long seed;
    /**
     * Seeded once from seed and shared by kill-reward rolls, drop rolls and lightning targets, so
     * the same seed and the same order of calls give the same outcomes.
     */
    private final SplittableRandom rng;

    /** Indexed by {@link Side#ordinal()}. */
    private final SideState[] sides = new SideState[Side.values().length];
    /**
     * One minigame per side, indexed by ordinal like sides; it holds the streak that streak()
     * reports.
     */
    private final SequenceService[] minigames = new SequenceService[Side.values().length];
    private final Castle[] castles = new Castle[Side.values().length];
    /**
     * Dead troops stay in this list until removeDead runs, which is why the counting methods
     * filter on isDead.
     */
    private final List<Troop> troops = new ArrayList<>();
    private final List<Tower> towers = new ArrayList<>();
    private final ClaimableItems items = new ClaimableItems();
    private final Outbox outbox = new Outbox();

    /**
     * One id counter is shared by castles, troops and towers, so ids never repeat across kinds;
     * castles take the first ones in the constructor.
     */
    private long nextId = 1;
    private long tick;
    /**
     * The sum of every dtMs passed to beginTick.
     */
    private long elapsedMs;
    /** Wall-clock nanoseconds, fed in from outside. */
    private long wallNanos;
    /**
     * Recomputed at the start of each tick from elapsedMs before the tick's own time is added.
     */
    private boolean overtime;
    /**
     * Null whenever no meteor is in flight; meteorInFlight and resync test for that.
     */
    private MeteorFall meteor;
    private boolean ended;
    private Side winner;
    private EndReason endReason;

    /** Starts the match with both sides at {@code startGold} and full castles. */
    public MatchState(GameConfig config, long seed, long startGold) {
        this.config = config;
        this.seed = seed;
        this.rng = new SplittableRandom(seed);
        for (Side side : Side.values()) {
            sides[side.ordinal()] = new SideState(startGold);
            minigames[side.ordinal()] = new SequenceService(side);
            // The castle_hp setting is cast to int, which drops any fraction.
            castles[side.ordinal()] = new Castle(nextId++, side, (int) config.setting("castle_hp"));
        }
    }

    // --- reads ------------------------------------------------------------------------------

    public GameConfig config() { return config; }
    public long seed() { return seed; }
    public long tick() { return tick; }
    public long elapsedMs() { return elapsedMs; }
    public boolean isOvertime() { return overtime; }
    public boolean isEnded() { return ended; }
    public Side winner() { return winner; }
    public EndReason endReason() { return endReason; }

    public long gold(Side side) { return sides[side.ordinal()].gold(); }
    public int streak(Side side) { return minigames[side.ordinal()].streak(); }
    public int queueSize(Side side) { return sides[side.ordinal()].queue().size(); }
    public int upgradeLevel(Side side, UpgradeType type) { return sides[side.ordinal()].upgradeLevel(type); }
    public long cooldownLeftMs(Side side, PowerType type) { return sides[side.ordinal()].cooldownLeftMs(type); }
    public boolean isPowerActive(Side side, PowerType type) { return sides[side.ordinal()].isActive(type); }
    public Map<PowerType, Long> activePowers(Side side) { return sides[side.ordinal()].activePowers(); }
    public long goldenHourLeftMs(Side side) { return sides[side.ordinal()].goldenHourLeftMs(); }
    public boolean meteorInFlight() { return meteor != null; }
    public Castle castle(Side side) { return castles[side.ordinal()]; }

    /**
     * Unmodifiable views: callers see later changes but cannot add or remove entities themselves.
     */
    public List<Troop> troops() { return Collections.unmodifiableList(troops); }
    public List<Tower> towers() { return Collections.unmodifiableList(towers); }

    // --- the action seams: one delegating line each, the bodies live in Actions ---------------

    public ActionResult buyTroop(Side side, TroopType type) {
        return Actions.buyTroop(this, side, type);
    }

    public ActionResult buildTower(Side side, int slot, TowerType type) {
        return Actions.buildTower(this, side, slot, type);
    }

    public ActionResult sellTower(Side side, int slot) {
        return Actions.sellTower(this, side, slot);
    }

    public ActionResult buyUpgrade(Side side, UpgradeType type) {
        return Actions.buyUpgrade(this, side, type);
    }

    public ActionResult usePower(Side side, PowerType type) {
        return Actions.usePower(this, side, type);
    }

    public ActionResult submitSequence(Side side, long sequenceId, String input, long receivedAtNanos) {
        // Goes to the side's SequenceService rather than Actions and passes this state along with
        // the arrival time.
        return minigames[side.ordinal()].submit(this, sequenceId, input, receivedAtNanos);
    }

    /** Lets each side's minigame expire its sequence if it is due. */
    public void expireSequences() {
        for (SequenceService service : minigames) service.expireIfDue(this);
    }

    public ActionResult claimItem(Side side, long itemId) {
        return Actions.claimItem(this, side, itemId);
    }

    public ActionResult surrender(Side side) {
        return Actions.surrender(this, side);
    }

    /** Ends the match because {@code loser} stopped playing, unless already over. */
    public void forfeit(Side loser, EndReason reason) {
        // A null loser gives a null winner; because endMatch ignores later calls, a result already
        // set is kept.
        endMatch(loser == null ? null : loser.opponent(), reason);
    }

    /** Arms the next sequence for one side. */
    public void restartMinigame(Side side) {
        minigames[side.ordinal()].begin(this);
    }

    /** Re-sends standing items and an in-flight meteor to one side so its HUD can redraw. */
    public void resync(Side side) {
        items.resend(this, side);
        // Sends the remaining milliseconds rather than the full fall time, in the same form
        // MeteorPower uses, so a reconnecting HUD picks up the countdown where it stands.
        if (meteor != null) tell(side, Message.of(MessageType.EVENT,
                "METEOR_START", meteor.buyer().opponent().name(), Long.toString(meteor.remainingMs())));
    }

    // --- driving ------------------------------------------------------------------------------

    /** Feeds the wall-clock reference used by the sequence service. */
    public void observeWallClock(long wallNanos) {
        // Only stored here; beginTick never advances it, so it stays at the last value fed in.
        this.wallNanos = wallNanos;
    }

    /** Arms both minigames. */
    public void startMinigames() {
        for (SequenceService service : minigames) service.begin(this);
    }

    /** Notifications produced since the last drain, in emission order. */
    public List<Notice> drainNotices() {
        // Each call returns only what was posted since the previous call, so no notice is
        // delivered twice.
        return outbox.drain();
    }

    // --- package internals --------------------------------------------------------------------

    SideState side(Side side) { return sides[side.ordinal()]; }
    SplittableRandom rng() { return rng; }
    /**
     * Post-increment: hands out the current value, then advances the counter.
     */
    long nextId() { return nextId++; }
    long wallNanos() { return wallNanos; }
    void tell(Side to, Message message) { outbox.tell(to, message); }
    void tellBoth(Message message) { outbox.tellBoth(message); }

    /** Wraps an event as a Message: {@code [type, fields...]}, doubles rounded to whole numbers. */
    void show(String type, Object... fields) {
        // tellBoth posts one notice for each side.
        outbox.tellBoth(event(type, fields));
    }

    void show(Side to, String type, Object... fields) {
        outbox.tell(to, event(type, fields));
    }

    private static Message event(String type, Object... fields) {
        String[] strings = new String[fields.length + 1];
        strings[0] = type;
        for (int i = 0; i < fields.length; i++) {
            // Only boxed Double fields are rounded, so 12.6 becomes "13"; every other field uses
            // toString, so a null field throws.
            strings[i + 1] = fields[i] instanceof Double d ? Long.toString(Math.round(d)) : fields[i].toString();
        }
        return Message.of(MessageType.EVENT, strings);
    }
    ClaimableItems items() { return items; }

    Troop placeTroop(Side side, TroopType type, double x, boolean fromBarracks) {
        TroopDef def = config.troops().get(type);
        // Max HP is fixed at placement from the side's current ARMORY level; buying armory later
        // leaves troops already on the field unchanged.
        int maxHp = Modifiers.troopMaxHp(this, side, def);
        Troop troop = new Troop(nextId(), side, x, def, maxHp, fromBarracks);
        troops.add(troop);
        return troop;
    }

    int aliveTroops(Side side) {
        // Counts only living troops, because dead ones linger until removeDead.
        return (int) troops.stream().filter(t -> t.side() == side && !t.isDead()).count();
    }

    int aliveFromBarracks(Side side) {
        return (int) troops.stream()
                .filter(t -> t.side() == side && !t.isDead() && t.fromBarracks()).count();
    }

    boolean canSpawnTroop(Side side) {
        // troop_cap is cast to int and the check is strict: with a cap of 20 and 20 living troops,
        // no more can spawn.
        return aliveTroops(side) < (int) config.setting("troop_cap");
    }

    /** Sweeps dead troops and towers off the field. */
    void removeDead() {
        troops.removeIf(Troop::isDead);
        towers.removeIf(Tower::isDead);
    }

    void beginTick(long dtMs) {
        // Uses elapsedMs before adding dtMs, so overtime starts one tick late: with
        // overtime_start_ms 180000, elapsed 179950 and dt 100, this tick is normal, elapsed
        // becomes 180050, and the next tick is overtime.
        overtime = elapsedMs >= (long) config.setting("overtime_start_ms");
        elapsedMs += dtMs;
        tick++;
        for (Side side : Side.values()) sides[side.ordinal()].tickTimers(dtMs);
    }

    /**
     * Returns 1 outside overtime; the configured multiplier is cast to long, dropping any
     * fraction.
     */
    long overtimeMultiplier() { return overtime ? (long) config.setting("overtime_multiplier") : 1; }

    void startTimer(Side side, PowerType type) {
        // The timer length comes from the power's durationMs in config.
        sides[side.ordinal()].startTimer(type, config.powers().get(type).durationMs());
    }

    void startMeteor(Side buyer, long fallMs) {
        // Replaces any meteor already in flight.
        meteor = new MeteorFall(buyer, fallMs);
    }

    MeteorFall meteorFall() { return meteor; }
    void clearMeteor() { meteor = null; }

    void endMatch(Side winningSide, EndReason reason) {
        // The first call wins; later calls leave winner and reason untouched.
        if (ended) return;
        ended = true;
        winner = winningSide;
        endReason = reason;
    }

    /**
     * Removes by list lookup, so a tower not in the list is ignored.
     */
    void removeTower(Tower tower) { towers.remove(tower); }

    Tower placeTower(Side side, int slot, TowerType type, int maxHp) {
        // Unlike placeTroop, the caller supplies maxHp, and it is used as given.
        Tower tower = new Tower(nextId(), side, slot, config.towers().get(type), maxHp);
        towers.add(tower);
        return tower;
    }
}
