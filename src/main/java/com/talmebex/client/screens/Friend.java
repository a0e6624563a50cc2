package com.talmebex.client.screens;

import java.util.ArrayList;
import java.util.List;

/** One line of the friends list. The server sends the whole list as
 *  {@code name,STATUS,rating} entries separated by semicolons. */
public record Friend(String name, String status, int rating) {

    /**
     * An empty string gives an empty list. Each entry needs exactly three comma fields, else
     * IllegalArgumentException. A non-numeric rating throws NumberFormatException. Example:
     * "ann,LOBBY,1200;bo,OFFLINE,980".
     */
    public static List<Friend> parse(String flat) {
        List<Friend> result = new ArrayList<>();
        if (flat.isEmpty()) {
            return result;
        }
        for (String entry : flat.split(";")) {
            String[] bits = entry.split(",");
            if (bits.length != 3) {
                throw new IllegalArgumentException("bad friend entry: " + entry);
            }
            result.add(new Friend(bits[0], bits[1], Integer.parseInt(bits[2])));
        }
        return result;
    }

    /** Only someone in the lobby can be challenged right now. */
    public boolean canChallenge() {
        return status.equals("LOBBY");
    }

    /**
     * Any status other than these two counts as online, even one that statusText shows as
     * "offline".
     */
    public boolean online() {
        return !status.equals("OFFLINE") && !status.equals("DISCONNECTED");
    }

    public String statusText() {
        return switch (status) {
            case "LOBBY" -> "online";
            case "IN_MATCH" -> "in a match";
            case "QUEUED" -> "searching";
            case "CHALLENGING" -> "challenging";
            case "DISCONNECTED" -> "reconnecting";
            default -> "offline";
        };
    }
}
