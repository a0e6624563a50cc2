/*
 * Holds pickup items, each owned by one side. spawn places an item on the owner's half and tells
 * that owner, expire drops items whose time has run out, resend repeats the live ones, and claim
 * removes one and grants its reward. An item counts as gone once the match's elapsed time reaches
 * its expiry.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.DropKind;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;

import java.util.ArrayList;
import java.util.List;

/** Items a player can claim on their own half of the arena. */
final class ClaimableItems {

    private static final double EDGE_MARGIN = 60.0;
    private static final double HALF_SPAN = 380.0;

    private record Item(long id, Side owner, DropKind kind, double x,
            long expiresAtMs) {
    }

    private final List<Item> items = new ArrayList<>();

    void spawn(MatchState state, Side owner, DropKind kind) {
        // Offsets fall in [60, 440): with nextDouble 0.5 the offset is 60 + 190 = 250, so side A
        // gets x = 250 and side B gets Arena.LENGTH - 250.
        double offset = EDGE_MARGIN + state.rng().nextDouble() * HALF_SPAN;
        double x = owner == Side.A ? offset : Arena.LENGTH - offset;
        // Clients receive a duration, while the item stores an absolute expiry in match time.
        long lifetime = (long) state.config().setting("item_lifetime_ms");
        Item item = new Item(state.nextId(), owner, kind, x,
                state.elapsedMs() + lifetime);
        items.add(item);
        state.tell(owner, Message.of(MessageType.ITEM_SPAWN,
                Long.toString(item.id()), kind.name(),
                Long.toString(Math.round(x)), Long.toString(lifetime)));
    }

    /** Sends the owner's unexpired items again with their remaining lifetime. */
    void resend(MatchState state, Side owner) {
        for (Item item : items) {
            if (item.owner() == owner
                    && state.elapsedMs() < item.expiresAtMs()) {
                state.tell(owner, Message.of(MessageType.ITEM_SPAWN,
                        Long.toString(item.id()), item.kind().name(),
                        Long.toString(Math.round(item.x())),
                        Long.toString(item.expiresAtMs()
                                - state.elapsedMs())));
            }
        }
    }

    void expire(MatchState state) {
        items.removeIf(item -> {
            // Items not yet at expiry stay; the rest are removed and each owner is sent EXPIRED.
            if (state.elapsedMs() < item.expiresAtMs()) {
                return false;
            }
            state.tell(item.owner(), Message.of(MessageType.ITEM_GONE,
                    Long.toString(item.id()), "EXPIRED"));
            return true;
        });
    }

    ActionResult claim(MatchState state, Side side, long itemId) {
        // The lookup matches both id and owner, so a claim on the other side's item gets
        // NO_SUCH_ITEM.
        Item item = find(side, itemId);
        if (item == null) {
            return ActionResult.NO_SUCH_ITEM;
        }
        // The item is removed before the expiry check, so a late claim also consumes it and expire
        // never announces it again.
        items.remove(item);
        if (state.elapsedMs() >= item.expiresAtMs()) {
            // Racing the expiry tick: never grant what was meant to vanish.
            state.tell(side, Message.of(MessageType.ITEM_GONE,
                    Long.toString(itemId), "EXPIRED"));
            return ActionResult.ITEM_EXPIRED;
        }
        state.tell(side, Message.of(MessageType.ITEM_GONE,
                Long.toString(itemId), "CLAIMED"));
        switch (item.kind()) {
            case CHEST -> Economy.addGold(state, side,
                    (long) state.config().setting("chest_gold"));
            case RELIC -> state.side(side).startGoldenHour(
                    (long) state.config().setting("golden_hour_ms"));
            case CRATE -> sabotage(state, side);
            // Any other kind throws, after the item was removed and CLAIMED sent.
            default -> throw new IllegalStateException(
                    "not a claimable kind: " + item.kind());
        }
        return ActionResult.OK;
    }

    private static void sabotage(MatchState state, Side side) {
        List<Tower> enemyTowers = new ArrayList<>();
        for (Tower tower : state.towers()) {
            if (tower.side() != side && !tower.isDead()) {
                enemyTowers.add(tower);
            }
        }
        // With no living enemy tower, the crate has no effect.
        if (enemyTowers.isEmpty()) {
            return;
        }
        Tower target = enemyTowers.get(
                state.rng().nextInt(enemyTowers.size()));
        state.show("SABOTAGE", target.x());
        // A truncated share of max HP: 400 HP at 25 percent deals 100, credited to the claiming
        // side if it kills.
        Combat.hit(state, target, (int) (target.maxHp()
                * state.config().setting("sabotage_percent") / 100.0), side);
    }

    private Item find(Side side, long itemId) {
        for (Item item : items) {
            if (item.id() == itemId && item.owner() == side) {
                return item;
            }
        }
        return null;
    }
}
