package com.talmebex.server;

import com.talmebex.shared.Message;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

/**
 * Turns the actions a player can send in-game into {@link PlayerAction}
 * values, and nothing else.
 *
 * <p>Every wire string is checked against the named constants here, so a
 * client sending garbage gets an {@link IllegalArgumentException} at the
 * boundary instead of an undefined value deep in the simulation.
 */
public final class ActionMessages {

    private ActionMessages() {
    }

    /**
     * Reads one wire message as a player action.
     *
     * @param message    the message as it came off the socket
     * @param receivedAt when it was read, in nanoseconds; only sequence
     *                   submissions use it
     * @return the action it carries, or {@code null} when the type is not
     *         one a player can send
     * @throws IllegalArgumentException when the message is one but its
     *                                  fields do not read
     */
    public static PlayerAction parse(Message message, long receivedAt) {
        // Enum valueOf rejects unknown names with IllegalArgumentException. A number that does not
        // parse throws NumberFormatException, which is a subclass of it, so every bad field fails
        // the same way.
        return switch (message.type()) {
            case BUY_TROOP -> new PlayerAction.BuyTroop(TroopType.valueOf(field(message, 0)));
            case BUILD_TOWER -> new PlayerAction.BuildTower(intField(message, 0),
                    TowerType.valueOf(field(message, 1)));
            case SELL_TOWER -> new PlayerAction.SellTower(intField(message, 0));
            case BUY_UPGRADE -> new PlayerAction.BuyUpgrade(UpgradeType.valueOf(field(message, 0)));
            case USE_POWER -> new PlayerAction.UsePower(PowerType.valueOf(field(message, 0)));
            // Only sequence submissions carry the read time; every other action ignores
            // receivedAt.
            case SEQ_SUBMIT -> new PlayerAction.SubmitSequence(longField(message, 0),
                    field(message, 1), receivedAt);
            case CLAIM_ITEM -> new PlayerAction.ClaimItem(longField(message, 0));
            case SURRENDER -> new PlayerAction.Surrender();
            // Any other message type is not a player action. Callers must expect null here rather
            // than an exception.
            default -> null;
        };
    }

    /**
     * Pulls one wire field, failing with a message naming the field
     * rather than an index error when the message is too short.
     */
    static String field(Message message, int index) {
        // Only a short message is caught here. Fields past the ones an action reads are ignored.
        if (index >= message.fields().size()) {
            throw new IllegalArgumentException("missing field " + index + " in " + message.type());
        }
        return message.fields().get(index);
    }

    static int intField(Message message, int index) {
        return Integer.parseInt(field(message, index));
    }

    static long longField(Message message, int index) {
        return Long.parseLong(field(message, index));
    }
}
