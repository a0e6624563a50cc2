/*
 * Converts a Snapshot to and from a single STATE Message with exactly 15 fields, so a whole
 * snapshot can travel as one MessageCodec line. toMessage flattens nested data into small formats
 * inside fields, and fromMessage reverses them by fixed field index, so both methods must list the
 * fields in the same order. Bad numbers, enum names, counts and duplicate keys all surface as
 * ProtocolException rather than as JDK exceptions. Map entries are written in enum declaration
 * order, so equal snapshots encode to identical text.
 */
package com.talmebex.shared;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Codec for the STATE snapshot: one 15-field protocol line. Entities are
 * {@code ;}-separated, each a {@code ,}-separated list of eight values; power
 * and upgrade maps are {@code ,}-separated {@code NAME:value} pairs; castle
 * hit points are {@code hp,max}.
 */
public final class SnapshotCodec {

    /** Exact STATE field count. */
    private static final int STATE_FIELD_COUNT = 15;

    private SnapshotCodec() {}

    /**
     * Field order here is the wire contract: index 0 is the tick, 5 and 6 are the castle hp pairs,
     * 7 the entities, 8 the cooldowns, 9 and 10 the upgrade levels of A then B, 13 the active
     * powers and 14 the golden-hour time; fromMessage reads the same indexes.
     */
    public static Message toMessage(Snapshot s) {
        return new Message(MessageType.STATE, List.of(
                Long.toString(s.tick()),
                Long.toString(s.elapsedMs()),
                s.overtime() ? "1" : "0",
                Long.toString(s.myGold()),
                Integer.toString(s.myStreak()),
                s.castleAHp() + "," + s.castleAMax(),
                s.castleBHp() + "," + s.castleBMax(),
                encodeEntities(s.entities()),
                encodeCooldowns(s.cooldowns()),
                encodeUpgrades(s.upgradesA()),
                encodeUpgrades(s.upgradesB()),
                Integer.toString(s.queueA()),
                Integer.toString(s.queueB()),
                encodeCooldowns(s.activePowers()),
                Long.toString(s.goldenHourLeftMs())));
    }

    public static Snapshot fromMessage(Message m) {
        List<String> f = m.fields();
        // Both the type and the exact count are checked before any index is read, so a short line
        // fails here rather than with an IndexOutOfBoundsException.
        if (m.type() != MessageType.STATE || f.size() != STATE_FIELD_COUNT) {
            throw new ProtocolException("expected a STATE message with " + STATE_FIELD_COUNT + " fields");
        }
        // Castle fields are "hp,max": for example, "800,1000" gives {800, 1000}, which is spread
        // into the four castle components below.
        int[] castleA = pair(f.get(5));
        int[] castleB = pair(f.get(6));
        return new Snapshot(
                parseLong(f.get(0)),
                parseLong(f.get(1)),
                parseFlag(f.get(2)),
                parseLong(f.get(3)),
                parseInt(f.get(4)),
                castleA[0], castleA[1], castleB[0], castleB[1],
                decodeEntities(f.get(7)),
                decodeCooldowns(f.get(8)),
                decodeUpgrades(f.get(9)),
                decodeUpgrades(f.get(10)),
                parseInt(f.get(11)),
                parseInt(f.get(12)),
                decodeCooldowns(f.get(13)),
                parseLong(f.get(14)));
    }

    private static String encodeEntities(List<EntityView> entities) {
        List<String> items = new ArrayList<>();
        for (EntityView e : entities) {
            // Each entity becomes eight comma-separated values: id 7, a troop of type FOOTMAN on
            // side A at x 120 with 30 of 40 hp, walking, gives "7,T,FOOTMAN,A,120,30,40,WALK";
            // buildings use the code W.
            items.add(String.join(",",
                    Long.toString(e.id()),
                    e.kind() == EntityKind.TROOP ? "T" : "W",
                    safe(e.type()),
                    e.side().name(),
                    Integer.toString(e.x()),
                    Integer.toString(e.hp()),
                    Integer.toString(e.maxHp()),
                    e.action().name()));
        }
        // An empty list joins to an empty string, which decodeEntities maps back to an empty list.
        return String.join(";", items);
    }

    private static List<EntityView> decodeEntities(String field) {
        // Needed because splitting an empty string yields one empty item, which would fail the
        // eight-value check.
        if (field.isEmpty()) return List.of();
        List<EntityView> out = new ArrayList<>();
        // The -1 limit keeps trailing empty items, so a stray trailing separator is reported as a
        // bad entity instead of being silently dropped.
        for (String item : field.split(";", -1)) {
            String[] p = item.split(",", -1);
            if (p.length != 8) throw new ProtocolException("bad entity: " + item);
            out.add(new EntityView(
                    parseLong(p[0]),
                    parseKind(p[1]),
                    p[2],
                    parseEnum(Side.class, p[3]),
                    parseInt(p[4]),
                    parseInt(p[5]),
                    parseInt(p[6]),
                    parseEnum(EntityAction.class, p[7])));
        }
        return out;
    }

    private static String encodeCooldowns(Map<PowerType, Long> cooldowns) {
        List<String> items = new ArrayList<>();
        // Enum keys sort by declaration order, so {VOLLEY:3000, RALLY:1500} encodes as
        // "RALLY:1500,VOLLEY:3000"; the same method also encodes the active-power map.
        cooldowns.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> items.add(e.getKey().name() + ":" + e.getValue()));
        return String.join(",", items);
    }

    private static Map<PowerType, Long> decodeCooldowns(String field) {
        if (field.isEmpty()) return Map.of();
        Map<PowerType, Long> out = new EnumMap<>(PowerType.class);
        for (String item : field.split(",", -1)) {
            String[] p = item.split(":", -1);
            if (p.length != 2) throw new ProtocolException("bad cooldown: " + item);
            // Map.put returns the previous value, so a non-null result means the key appeared
            // twice and the line is rejected.
            if (out.put(parseEnum(PowerType.class, p[0]), parseLong(p[1])) != null) {
                throw new ProtocolException("duplicate cooldown: " + p[0]);
            }
        }
        return out;
    }

    /**
     * Uses the same NAME:value format and declaration-order sorting as encodeCooldowns, with
     * integer levels as values.
     */
    private static String encodeUpgrades(Map<UpgradeType, Integer> levels) {
        List<String> items = new ArrayList<>();
        levels.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> items.add(e.getKey().name() + ":" + e.getValue()));
        return String.join(",", items);
    }

    private static Map<UpgradeType, Integer> decodeUpgrades(String field) {
        if (field.isEmpty()) return Map.of();
        Map<UpgradeType, Integer> out = new EnumMap<>(UpgradeType.class);
        for (String item : field.split(",", -1)) {
            String[] p = item.split(":", -1);
            if (p.length != 2) throw new ProtocolException("bad upgrade level: " + item);
            if (out.put(parseEnum(UpgradeType.class, p[0]), parseInt(p[1])) != null) {
                throw new ProtocolException("duplicate upgrade level: " + p[0]);
            }
        }
        return out;
    }

    private static int[] pair(String field) {
        String[] p = field.split(",", -1);
        if (p.length != 2) throw new ProtocolException("expected two numbers: " + field);
        return new int[] {parseInt(p[0]), parseInt(p[1])};
    }

    private static EntityKind parseKind(String code) {
        return switch (code) {
            case "T" -> EntityKind.TROOP;
            case "W" -> EntityKind.BUILDING;
            default -> throw new ProtocolException("bad entity kind: " + code);
        };
    }

    /**
     * Only the exact strings "0" and "1" are accepted; "true" or an empty field is an error.
     */
    private static boolean parseFlag(String value) {
        return switch (value) {
            case "0" -> false;
            case "1" -> true;
            default -> throw new ProtocolException("expected 0 or 1: " + value);
        };
    }

    /**
     * Enum.valueOf is case-sensitive, so "walk" fails; its IllegalArgumentException is rethrown as
     * a ProtocolException that names the enum.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            throw new ProtocolException("bad " + type.getSimpleName() + ": " + name);
        }
    }

    /**
     * Integer.parseInt rejects empty text, spaces and values outside int range, and all of these
     * are reported as ProtocolException.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProtocolException("expected an integer: " + value);
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ProtocolException("expected a number: " + value);
        }
    }

    /** Type names are not escaped: a separator character in one would break the fields. */
    private static String safe(String text) {
        // String.matches must match the whole text, so the surrounding .* make this a contains
        // test; '|' is listed because the entity field is later framed by MessageCodec's
        // separator.
        if (text.matches(".*[,;:|].*")) {
            throw new ProtocolException("text holds a reserved character: " + text);
        }
        return text;
    }
}
