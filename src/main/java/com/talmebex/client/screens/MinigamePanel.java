/*
 * Runs one arrow-key sequence at a time. onSequence loads the arrows and sets a deadline. press
 * checks each key against the next expected arrow and returns a SEQ_SUBMIT once the sequence is
 * complete or a key is wrong. onResult records the server's verdict, streak and gold. The waiting,
 * paused and over flags gate input between those calls, and once finish sets over, onSequence
 * ignores any later sequence. draw renders each frame from this state and a Snapshot, using
 * timestamps saved by the other methods to animate the streak bump, the red flash and the
 * countdown.
 */
package com.talmebex.client.screens;

import com.talmebex.client.Catalog;
import com.talmebex.client.audio.Sound;
import com.talmebex.client.render.FloatingText;
import com.talmebex.client.render.Particles;
import com.talmebex.client.render.ScreenLayout;
import com.talmebex.client.render.Theme;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Snapshot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The Sequence Strike play-area: the tiles, the streak display, the shield bar,
 * the Golden Hour bar and a floating "+gold" when a sequence is solved.
 *
 * <p>Key presses are collected and sent as a single SEQ_SUBMIT once the sequence
 * is complete or a key is wrong. Until the result arrives the panel waits.
 */
public final class MinigamePanel {

    private static final Color COIN = new Color(0xFFD23F);
    private static final Color SHIELD = new Color(0x4FA3E0);
    private static final Color HOUR = new Color(0xC47CE8);

    /**
     * Length of the streak-number enlargement after a rise: drawStreak shrinks the font from 30
     * back to 20 over this span.
     */
    private static final long BUMP_MS = 320;

    private final KeyTiles tiles = new KeyTiles();
    private final Particles particles = new Particles();
    private final FloatingText texts = new FloatingText();

    /**
     * -1 means no sequence has arrived yet; press and drawTimer both do nothing while it is
     * negative.
     */
    private long seqId = -1;
    private String arrows = "";
    private final StringBuilder typed = new StringBuilder();
    /**
     * Set when press returns a submit and cleared only by the next onSequence, so keys pressed
     * while the result is pending are ignored.
     */
    private boolean waiting;
    private boolean paused;
    private boolean over;

    private int streak;
    private String result = "Type the arrows in order to earn gold.";
    private Color resultColor = Theme.TEXT_DIM;

    /**
     * Starts at 1 so drawTimer's division by limitMs has a non-zero divisor before the first
     * sequence.
     */
    private long limitMs = 1;
    private long deadlineMs;
    private long streakBumpMs;
    private long flashRedMs;
    private long lastTickMs;
    private long lastDrawMs;

    public void onSequence(long id, String sequence, long windowMs, long nowMs) {
        // A sequence still in flight when the match ended is not played.
        if (over) {
            return;
        }
        paused = false;
        seqId = id;
        arrows = sequence;
        typed.setLength(0);
        waiting = false;
        // Clamping to at least 1 ms keeps the timer fraction finite when the window is zero or
        // negative.
        limitMs = Math.max(1, windowMs);
        deadlineMs = nowMs + limitMs;
        tiles.start(sequence, nowMs);
    }

    /** Stop accepting keys until the next sequence arrives. */
    public void pause() {
        paused = true;
    }

    /** The match is over: stop accepting keys for good. */
    public void finish() { paused = true; over = true; }


    public void onResult(boolean solved, int streakNow, long gold, String reason, long nowMs) {
        // The streak comes from the server as is; comparing it with the old value decides whether
        // the bump animation and sound run.
        boolean streakUp = streakNow > streak;
        streak = streakNow;
        Rectangle box = ScreenLayout.MINIGAME;
        if (solved) {
            result = "+" + gold + " gold";
            resultColor = Theme.GOLD;
            texts.add("+" + gold, box.x + box.width / 2.0, box.y + 96, Theme.GOLD, 30, nowMs);
            particles.burst(box.x + box.width / 2.0, box.y + 96, 18, COIN, 240.0, 0.80, 520.0);
            Sound.play("seq_done");
        } else {
            result = switch (reason) {
                case "TIMEOUT" -> "Too slow! Streak broken.";
                case "FAST" -> "Too fast to be real. Streak broken.";
                // A failed sequence that leaves the streak above zero is reported as held by the
                // Shield; a streak of zero is reported as broken.
                default -> streakNow > 0 ? "Missed, but the Shield held." : "Missed! Streak broken.";
            };
            resultColor = Theme.DANGER;
            flashRedMs = nowMs;
            if (reason.equals("TIMEOUT")) {
                Sound.play("seq_timeout");
            }
        }
        if (streakUp) {
            streakBumpMs = nowMs;
            // Plays only when the new, higher streak is a multiple of five, e.g. a rise from 4 to
            // 5 or from 9 to 10.
            if (streakNow % 5 == 0) {
                Sound.play("streak_up");
            }
        }
    }

    /**
     * @param arrow the arrow pressed
     * @return a full SEQ_SUBMIT to send now, or null while the sequence is incomplete
     */
    public Message press(char arrow, long nowMs) {
        // Input is dropped before any sequence, after a submit, and while paused or finished.
        if (seqId < 0 || waiting || paused) {
            return null;
        }
        int next = typed.length();
        // next is the number of correct keys so far, so it indexes the arrow expected now.
        if (arrow != arrows.charAt(next)) {
            // A wrong key ends the sequence: submit what was typed right away.
            waiting = true;
            tiles.wrong(next, nowMs);
            Sound.play("key_wrong");
            // The wrong key is appended to the correct prefix: after two correct keys the
            // submitted string has three characters, the last one being the wrong key.
            return submit(typed + String.valueOf(arrow));
        }

        typed.append(arrow);
        tiles.right(next, nowMs);
        particles.burst(tiles.centreX(next), tiles.centreY(), 6, COIN, 150.0, 0.40, 500.0);
        // Sound names run key_1 to key_8 by position, and every key from the ninth on uses key_8.
        Sound.play("key_" + Math.min(8, next + 1));
        if (typed.length() == arrows.length()) {
            waiting = true;
            tiles.complete(nowMs);
            return submit(typed.toString());
        }
        return null;
    }

    private Message submit(String presses) {
        return Message.of(MessageType.SEQ_SUBMIT, Long.toString(seqId), presses);
    }

    public int streak() {
        return streak;
    }

    /** gold multiplier for a streak (display next to the streak number) */
    static double multiplier(int streak) {
        // The multiplier grows linearly and is capped. If the step were 0.1 and the cap 2.0,
        // streak 4 would give 1.4 and streak 15 would give 2.0.
        return Math.min(1.0 + Catalog.CONFIG.setting("streak_multiplier_step") * streak,
                Catalog.CONFIG.setting("streak_multiplier_cap"));
    }

    public void draw(Graphics2D g, Snapshot snap, long nowMs) {
        Rectangle box = ScreenLayout.MINIGAME;
        Theme.panel(g, Theme.Panel.WOOD, box.x - 6, box.y - 4, box.width + 10, box.height + 14, 0.50);

        // Golden Hour glow first, so the timer and streak sit on top of it.
        if (snap != null && snap.goldenHourLeftMs() > 0) {
            // Alpha swings between 15 and 65, with a period of about 1.26 s (2π × 200 ms).
            int a = 40 + (int) (25 * Math.sin(nowMs / 200.0));
            g.setColor(new Color(0xFF, 0xD2, 0x3F, a));
            g.fillRect(box.x + 14, box.y + 12, box.width - 28, box.height - 24);
        }

        drawStreak(g, box, nowMs);
        tiles.draw(g, typed.length(), waiting || paused, nowMs);
        drawTimer(g, box, nowMs);

        // The over text wins over the paused text, which wins over the last result. The color is
        // TEXT_DIM whenever paused, which includes after finish.
        Theme.text(g, over ? "The match is over."
                        : paused ? "Paused. A new sequence comes when the match resumes."
                                 : result,
                box.x + 34, box.y + 190, Theme.font(16),
                paused ? Theme.TEXT_DIM : resultColor);

        // Timed powers: one bar each.
        if (snap != null) {
            // The shield bar's full length is the configured power duration. A missing entry
            // counts as 0 remaining, so bar draws nothing.
            long shieldMax = Catalog.CONFIG.powers().get(PowerType.STREAK_SHIELD).durationMs();
            bar(g, box, 200, "Streak Shield",
                    snap.activePowers().getOrDefault(PowerType.STREAK_SHIELD, 0L), shieldMax, SHIELD);
            bar(g, box, 222, "Golden Hour x2", snap.goldenHourLeftMs(),
                    (long) Catalog.CONFIG.setting("golden_hour_ms"), HOUR);
        }

        // red wash over the panel when a sequence failed
        long sinceRed = nowMs - flashRedMs;
        // The wash fades linearly from alpha 90 to 0 over 300 ms; at 150 ms its alpha is 45.
        if (sinceRed < 300) {
            g.setColor(new Color(0xF0, 0x3C, 0x3C, (int) (90 * (1 - sinceRed / 300.0))));
            g.fillRect(box.x + 14, box.y + 12, box.width - 28, box.height - 24);
        }

        // The first frame passes zero elapsed time. Later frames pass the seconds since the last
        // draw, capped at 0.1, so a long gap advances particles by at most 100 ms.
        particles.update(lastDrawMs == 0 ? 0 : Math.min(0.1, (nowMs - lastDrawMs) / 1000.0));
        lastDrawMs = nowMs;
        particles.draw(g);
        texts.draw(g, nowMs);
    }

    private void drawStreak(Graphics2D g, Rectangle box, long nowMs) {
        // The ribbon turns red from a streak of 5 upward.
        Theme.ribbon(g, streak >= 5 ? Theme.Ribbon.RED : Theme.Ribbon.BLUE, box.x + 20, box.y + 10, 230, 46);
        long sinceBump = nowMs - streakBumpMs;
        // Example: 160 ms after a bump the size is 20 + (int)(10 × 0.5) = 25.
        int size = sinceBump < BUMP_MS ? 20 + (int) (10 * (1 - sinceBump / (double) BUMP_MS)) : 20;
        Theme.centered(g, "STREAK " + streak, box.x + 135, box.y + 39, Theme.font(size), Theme.TEXT);
        Theme.text(g, "gold x%.1f".formatted(multiplier(streak)), box.x + 262, box.y + 40,
                Theme.font(18), streak > 0 ? Theme.GOLD : Theme.TEXT_DIM);
        Theme.rightAligned(g, "Arrow keys", box.x + box.width - 30, box.y + 40, Theme.font(14), Theme.TEXT_DIM);
    }

    private void drawTimer(Graphics2D g, Rectangle box, long nowMs) {
        if (seqId < 0 || waiting || paused) {
            return;
        }
        long remaining = Math.max(0, deadlineMs - nowMs);
        // The fraction falls from 1 at the start to 0 at the deadline; the min keeps it at 1 if
        // nowMs is earlier than the start.
        double fraction = Math.min(1.0, remaining / (double) limitMs);
        // The bar turns red and jitters in the last third of the window.
        boolean urgent = fraction < 1.0 / 3;
        int x = box.x + 34;
        int y = box.y + 150;
        int jitter = urgent ? (int) (2 * Math.sin(nowMs / 25.0)) : 0;
        Theme.bar(g, x + jitter, y, box.width - 68, 12, fraction, urgent ? Theme.DANGER : Theme.GOLD);
        // While urgent it ticks every 340 ms, and every 170 ms once less than 15% of the time
        // remains.
        if (urgent && nowMs - lastTickMs > (fraction < 0.15 ? 170 : 340)) {
            lastTickMs = nowMs;
            Sound.play("tick");
        }
    }

    private static void bar(Graphics2D g, Rectangle box, int y, String label, long remainingMs, long totalMs, Color fill) {
        // A bar is skipped when nothing remains or the total is not positive, which also keeps the
        // division below from using a zero total.
        if (remainingMs <= 0 || totalMs <= 0) {
            return;
        }
        int width = 190;
        int x = box.x + box.width - width - 34;
        Theme.bar(g, x, box.y + y, width, 9, remainingMs / (double) totalMs, fill);
        // Seconds are rounded up: 1 ms and 1000 ms both show "1 s", and 1001 ms shows "2 s".
        Theme.rightAligned(g, label + " " + (remainingMs + 999) / 1000 + " s", x - 10, box.y + y + 10,
                Theme.font(13), Theme.TEXT);
    }
}
