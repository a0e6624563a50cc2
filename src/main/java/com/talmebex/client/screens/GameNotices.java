package com.talmebex.client.screens;

import com.talmebex.client.Catalog;
import com.talmebex.client.ClientMain;
import com.talmebex.client.audio.Sound;
import com.talmebex.client.render.ScreenLayout;
import com.talmebex.client.render.Theme;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** The small messages a player sees over the battle: an action the server refused,
 *  the idle warning, and the "waiting for an opponent" card. */
final class GameNotices {

    private static final long ERROR_SHOW_MS = 2_000;
    private static final long AFK_WARNING_MS = 20_000;

    private String errorText;
    private long errorUntilMs;
    private long lastInputMs;
    private long lastAfkTickMs;

    /** Resets the idle clock. */
    void active(long nowMs) {
        lastInputMs = nowMs;
    }

    /** Shows why the server refused an action, in its own words, with a capital letter. */
    void refuse(String reason, long nowMs) {
        errorText = sentence(reason);
        errorUntilMs = nowMs + ERROR_SHOW_MS;
        Sound.play("deny");
    }

    static String sentence(String message) {
        // "not your turn" becomes "Not your turn.". An empty string is returned unchanged, without
        // a period.
        return message.isEmpty() ? message : Character.toUpperCase(message.charAt(0)) + message.substring(1) + ".";
    }

    /** Milliseconds until the idle limit, or -1 before any input was seen. */
    long afkLeftMs(long nowMs) {
        // lastInputMs 0 means no input yet. For example, afk_ms 60_000 and 45_000 ms idle leaves
        // 15_000.
        return lastInputMs == 0 ? -1 : (long) Catalog.CONFIG.setting("afk_ms") - (nowMs - lastInputMs);
    }

    /** Dims the background and shows the waiting caption, or the start countdown, on a ribbon card. */
    static void drawWaiting(Graphics2D g, BufferedImage background, boolean matched, String countdown) {
        g.drawImage(background, 0, 0, null);
        g.setColor(Theme.SHADE);
        g.fillRect(0, 0, ClientMain.WIDTH, ClientMain.HEIGHT);
        int cx = ClientMain.WIDTH / 2;
        Theme.ribbon(g, Theme.Ribbon.BLUE, cx - 260, 320, 520, 76);
        String text = countdown != null ? countdown
                : matched ? "Loading the battle..." : "Waiting for an opponent...";
        Theme.centered(g, text, cx, 368, Theme.font(26), Theme.TEXT);
    }

    void draw(Graphics2D g, boolean quiet, long nowMs) {
        int cx = ScreenLayout.BATTLE.x + ScreenLayout.BATTLE.width / 2;
        if (errorText != null && nowMs < errorUntilMs) {
            Theme.centered(g, errorText, cx, ScreenLayout.BATTLE.y + ScreenLayout.BATTLE.height - 14,
                    Theme.font(20), Theme.DANGER);
        }
        long left = afkLeftMs(nowMs);
        // The warning shows only in the last 20 s before the limit, and never when quiet or before
        // any input.
        if (quiet || lastInputMs == 0 || left > AFK_WARNING_MS) {
            return;
        }
        // Rounds up: 15_000 shows 15 s and 15_001 shows 16 s. It stays at 0 once the limit has
        // passed.
        long seconds = Math.max(0, (left + 999) / 1000);
        Theme.centered(g, "Still there? Do something, or you forfeit in " + seconds + " s",
                cx, ScreenLayout.BATTLE.y + 96, Theme.font(22), Theme.DANGER);
        // The tick sounds at most once a second while the warning is shown.
        if (nowMs - lastAfkTickMs >= 1_000) {
            lastAfkTickMs = nowMs;
            Sound.play("tick");
        }
    }
}
