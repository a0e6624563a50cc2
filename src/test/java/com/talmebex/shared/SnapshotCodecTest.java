/*
 * Turns Snapshots into a Message with SnapshotCodec, through MessageCodec's line text, and back
 * again, requiring equality with the original. One snapshot fills every section with several
 * entries, including a negative entity number. The other snapshot has no entities and empty maps.
 */
package com.talmebex.shared;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A full STATE snapshot survives encoding to a protocol line and decoding back. */
class SnapshotCodecTest {

    @Test
    void snapshotSurvivesTheWire() {
        Snapshot sent = new Snapshot(812, 40_600, true, 1_234, 5,
                2_750, 3_000, 3_500, 3_500,
                List.of(new EntityView(12, EntityKind.TROOP, "KNIGHT", Side.A, 340, 80, 420, EntityAction.WALK),
                        new EntityView(7, EntityKind.BUILDING, "WALL", Side.B, 620, 900, 900, EntityAction.IDLE),
                        new EntityView(31, EntityKind.TROOP, "GRIFFIN", Side.B, -5, 1, 200, EntityAction.ATTACK)),
                Map.of(PowerType.VOLLEY, 12_000L, PowerType.RALLY, 3_500L),
                Map.of(UpgradeType.FARMS, 2, UpgradeType.CASTLE_WALLS, 1),
                Map.of(UpgradeType.FLETCHING, 3),
                4, 1,
                Map.of(PowerType.TAR, 6_000L, PowerType.METEOR, 30_000L),
                15_000);
        // Going through a full line also proves that no encoded field holds '|' or a line break,
        // since encode refuses those.
        String line = MessageCodec.encode(SnapshotCodec.toMessage(sent));
        assertEquals(sent, SnapshotCodec.fromMessage(MessageCodec.decode(line)));

        // Empty sections must decode to an empty list and empty maps so that equality with this
        // snapshot holds.
        Snapshot empty = new Snapshot(0, 0, false, 0, 0, 1, 1, 1, 1,
                List.of(), Map.of(), Map.of(), Map.of(), 0, 0, Map.of(), 0);
        assertEquals(empty, SnapshotCodec.fromMessage(MessageCodec.decode(MessageCodec.encode(SnapshotCodec.toMessage(empty)))));
    }
}
