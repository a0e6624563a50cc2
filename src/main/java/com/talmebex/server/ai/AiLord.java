/*
 * Plays side B with no socket. bind must come before start, because start signals ready on the
 * match and then runs decide on the shared timer at a fixed rate. Messages from the match arrive
 * through send: each STATE replaces the latest snapshot, and each SEQ_NEW schedules an answer that
 * is delayed in proportion to the sequence length. decide and answer run on timer threads and read
 * the snapshot and the stop flag, which is why those fields are volatile. stop sets the flag and
 * cancels future decisions, and answers that are already scheduled see the flag and do nothing.
 */
package com.talmebex.server.ai;

import com.talmebex.server.Match;
import com.talmebex.server.MessageSink;
import com.talmebex.server.PlayerAction;
import com.talmebex.shared.AiLevel;
import com.talmebex.shared.Arena;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.EntityView;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.SnapshotCodec;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;

import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An opponent that is not attached to a socket. It reads the match's messages
 * as a {@link MessageSink}, signals ready, answers every {@code SEQ_NEW}, and
 * spends its gold through the same {@link Match#submit} calls a player's
 * actions go through.
 *
 * <p>Its difficulty comes from the {@link AiLevel} settings: how often it
 * decides, how likely it is to act, how fast it types a sequence and how
 * often it mistypes one.
 */
public final class AiLord implements MessageSink {

    public static final String NAME = "Lord Varek (AI)";

    private static final Side SIDE = Side.B;

    /**
     * A mistyped key is always drawn from these four letters.
     */
    private static final char[] ARROWS = {'U', 'D', 'L', 'R'};

    private final GameConfig config;
    private final AiLevel level;
    private final ScheduledExecutorService timers;
    private final Random rng;

    private volatile Match match;
    private volatile Snapshot latest;
    private volatile ScheduledFuture<?> decisions;
    private volatile boolean stopped;

    public AiLord(GameConfig config, AiLevel level, ScheduledExecutorService timers, Random rng) {
        this.config = config;
        this.level = level;
        this.timers = timers;
        this.rng = rng;
    }

    public static String displayName(AiLevel level) {
        return "Lord Varek (" + level.label() + ")";
    }

    /** Attaches the match this lord plays in; call before {@link #start()}. */
    public void bind(Match match) {
        this.match = match;
    }

    public void start() {
        match.onReady(SIDE);
        // The interval comes from the level's decision_ms setting, and the first decision runs one
        // full interval after start.
        long everyMs = (long) config.setting(level.setting("decision_ms"));
        decisions = timers.scheduleAtFixedRate(this::decide, everyMs, everyMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        stopped = true;
        // The volatile field is read once, so the null check and the cancel act on the same
        // future.
        ScheduledFuture<?> running = decisions;
        if (running != null) {
            // Passing false lets a decide call that is already running finish, and the stopped
            // flag keeps it from acting on a later tick.
            running.cancel(false);
        }
    }

    // --- the lord's eyes ---

    @Override
    public void send(Message message) {
        if (message.type() == MessageType.STATE) {
            latest = SnapshotCodec.fromMessage(message);
        } else if (message.type() == MessageType.SEQ_NEW) {
            // A SEQ_NEW message carries the sequence id first and the key string second.
            long id = Long.parseLong(message.fields().get(0));
            String keys = message.fields().get(1);
            // The delay is keys × key_delay_ms, so 6 keys at 150 ms each are answered after 900
            // ms.
            long delayMs = Math.round(keys.length()
                    * config.setting(level.setting("key_delay_ms")));
            try {
                timers.schedule(() -> answer(id, keys), delayMs, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
                // the timer no longer accepts tasks; the answer is dropped
            }
        }
    }

    // --- fingers ---

    private void answer(long id, String keys) {
        // Answers scheduled before stop are still run by the timer, so this check keeps them from
        // being submitted.
        if (stopped) {
            return;
        }
        // With mistake_percent at 10, about one answer in ten has one wrong key.
        String typed = roll(level.setting("mistake_percent")) ? mistake(keys) : keys;
        match.submit(SIDE, new PlayerAction.SubmitSequence(id, typed, System.nanoTime()));
    }

    private void decide() {
        // The snapshot is read once, so all three rolls below judge the same gold and cooldowns.
        Snapshot s = latest;
        // Before the first STATE arrives there is nothing to judge, so the tick is skipped.
        if (stopped || s == null) {
            return;
        }
        if (roll(level.setting("troop_percent"))) {
            TroopType type = TroopType.values()[rng.nextInt(TroopType.values().length)];
            // Gold is checked against the snapshot, which can be one state update old.
            if (config.troops().get(type).cost() <= s.myGold()) {
                match.submit(SIDE, new PlayerAction.BuyTroop(type));
            }
        }
        if (roll(level.setting("tower_percent"))) {
            tryBuildTower(s);
        }
        if (roll(level.setting("power_percent"))) {
            tryUsePower(s);
        }
    }

    private void tryBuildTower(Snapshot s) {
        int slot = randomFreeSlot(s);
        if (slot < 0) {
            return;
        }
        TowerType type = TowerType.values()[rng.nextInt(TowerType.values().length)];
        if (config.towers().get(type).cost() <= s.myGold()) {
            match.submit(SIDE, new PlayerAction.BuildTower(slot, type));
        }
    }

    private void tryUsePower(Snapshot s) {
        PowerType type = PowerType.values()[rng.nextInt(PowerType.values().length)];
        // The AI never uses the meteor.
        if (type == PowerType.METEOR) {
            return;
        }
        // A power is ready when its cooldown is 0 or missing and it is not already active.
        boolean ready = s.cooldowns().getOrDefault(type, 0L) == 0
                && !s.activePowers().containsKey(type);
        if (ready && config.powers().get(type).cost() <= s.myGold()) {
            match.submit(SIDE, new PlayerAction.UsePower(type));
        }
    }

    private int randomFreeSlot(Snapshot s) {
        // A slot is marked taken when one of side B's buildings stands at the x that Arena.slotAt
        // maps to it.
        boolean[] taken = new boolean[Arena.slotCount()];
        for (EntityView e : s.entities()) {
            if (e.kind() == EntityKind.BUILDING && e.side() == SIDE) {
                taken[Arena.slotAt(SIDE, e.x())] = true;
            }
        }
        int free = 0;
        for (boolean t : taken) {
            if (!t) {
                free++;
            }
        }
        if (free == 0) {
            return -1;
        }
        // This picks the pick-th free slot. With taken = [true, false, true, false], free is 2,
        // and pick 1 skips slot 1 (pick drops to 0) and returns slot 3.
        int pick = rng.nextInt(free);
        for (int slot = 0; slot < taken.length; slot++) {
            if (!taken[slot] && pick-- == 0) {
                return slot;
            }
        }
        return -1;
    }

    private boolean roll(String setting) {
        // This is true for the values 0 to 99 that are below the setting. A setting of 25 succeeds
        // 25 times in 100, 100 or more always succeeds, and 0 or less never does.
        return rng.nextInt(100) < config.setting(setting);
    }

    /** Replaces one arrow with a different one, keeping the length. */
    private String mistake(String keys) {
        char[] wrong = keys.toCharArray();
        // keys must not be empty, because nextInt(0) throws IllegalArgumentException.
        int at = rng.nextInt(wrong.length);
        char replacement;
        // The draw repeats until the new key differs from the old one, so the result always
        // differs from keys at exactly one position.
        do {
            replacement = ARROWS[rng.nextInt(ARROWS.length)];
        } while (replacement == wrong[at]);
        wrong[at] = replacement;
        return new String(wrong);
    }
}
