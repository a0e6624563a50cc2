/*
 * Holds the client's view of one match and is fed from two sources: server messages through
 * handle, and battle pictures through onSnapshot. Both update the minigame panel, the item icons,
 * the meteor overlay and the effects object, which all share the one camera. A screen calls update
 * each frame, reads the shake offsets and the banner, and draws the layers through the draw
 * methods. Figures gathered during play (best streak, minigame gold, elapsed time, earlier wins)
 * wait until the MATCH_END message turns them into the end card's lines. Once endHeadline is set
 * the match counts as ended, and banners and heartbeats stop.
 */
package com.talmebex.client.screens;

import com.talmebex.client.audio.Sound;
import com.talmebex.client.render.BattleFx;
import com.talmebex.client.render.Camera;
import com.talmebex.client.render.EndCard;
import com.talmebex.client.render.Hud;
import com.talmebex.client.render.ItemIcons;
import com.talmebex.client.render.MeteorOverlay;
import com.talmebex.client.render.ScreenLayout;
import com.talmebex.client.render.Theme;
import com.talmebex.shared.DropKind;
import com.talmebex.shared.Message;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/** All of the ongoing match, separate from where it is shown: the minigame, the item drops,
 *  the effects, the screen shake, the meteor and the end card. */
public final class BattleState {

    /**
     * The OVERTIME banner stays up this long after the first snapshot that reports overtime.
     */
    private static final long OVERTIME_FLASH_MS = 3_000;
    /**
     * Smallest gap between two heartbeat sounds while the screen is in danger.
     */
    private static final long HEARTBEAT_MS = 850;

    private final Camera cam;
    private final MinigamePanel minigame = new MinigamePanel();
    private final ItemIcons items;
    private final MeteorOverlay meteor = new MeteorOverlay();
    private final BattleFx fx;

    private String opponent = "";
    /**
     * Set by COUNTDOWN and cleared by every snapshot, so it lasts only until the battle's first
     * picture.
     */
    private String countdownText;
    /**
     * Null until MATCH_END; isEnded, banner, update and drawEnd all test it.
     */
    private String endHeadline;
    private Theme.Ribbon endRibbon = Theme.Ribbon.BLACK;
    private List<String> endLines = List.of();
    /**
     * Used by drawEnd to pass the card's age to EndCard.
     */
    private long endedAtMs;
    /**
     * Stays 0 until overtime begins, so the overtime banner check fails before then.
     */
    private long overtimeUntilMs;
    /**
     * The previous snapshot's overtime flag, so the horn sounds only on the change from false to
     * true.
     */
    private boolean wasOvertime;
    private boolean started;

    private int bestStreak;
    private long minigameGold;
    private long elapsedMs;
    /**
     * -1 means no STATS message about the opponent has arrived, and endMatch then leaves out the
     * head-to-head line.
     */
    private int myWinsBefore = -1;
    private int theirWinsBefore;
    private boolean reconnecting;
    /**
     * 0 means not paused by the server; otherwise the time the server's pause ends.
     */
    private long pausedUntilMs;
    /**
     * Starts at 0, so the first danger frame plays a heartbeat at once.
     */
    private long lastHeartbeatMs;

    public BattleState(Camera cam) {
        this.cam = cam;
        items = new ItemIcons(cam);
        fx = new BattleFx(Theme.art(), cam);
    }

    public void opponent(String name) {
        opponent = name;
    }

    public String opponent() {
        return opponent;
    }

    /** The second the start countdown shows, or null outside it. */
    public String countdownText() {
        return countdownText;
    }

    /** Updates the match with one server message. */
    public void handle(Message m, Side mySide, long nowMs) {
        // Fields are read by position in each case; a malformed number makes the parse throw out
        // of handle.
        List<String> f = m.fields();
        switch (m.type()) {
            case COUNTDOWN -> {
                countdownText = f.get(0);
                Sound.play("countdown");
            }
            case SEQ_NEW -> minigame.onSequence(Long.parseLong(f.get(0)),
                    f.get(1), Long.parseLong(f.get(2)), nowMs);
            case SEQ_RESULT -> {
                // Field 2 is this sequence's gold, also added to the running total shown on the
                // end card.
                long gold = Long.parseLong(f.get(2));
                // Only the exact text "1" in field 0 counts as success.
                minigame.onResult("1".equals(f.get(0)), Integer.parseInt(f.get(1)),
                        gold, f.get(3), nowMs);
                minigameGold += gold;
            }
            case ITEM_SPAWN -> items.spawn(Long.parseLong(f.get(0)),
                    DropKind.valueOf(f.get(1)), Double.parseDouble(f.get(2)),
                    Long.parseLong(f.get(3)), nowMs);
            case ITEM_GONE -> itemGone(Long.parseLong(f.get(0)), f.get(1), mySide, nowMs);
            case EVENT -> event(f, mySide, nowMs);
            case MATCH_END -> endMatch(f, mySide, nowMs);
            case PAUSED -> {
                if (f.get(0).equals("LESSON")) {
                    minigame.pause();           // a lesson pause only halts the minigame
                } else {
                    // The sound plays only when a pause begins, not when a later PAUSED message
                    // moves the deadline.
                    if (pausedUntilMs == 0) {
                        Sound.play("pause");
                    }
                    // Field 1 is the pause length in ms, counted from now. For example, at nowMs
                    // 10 000 with "30000" the deadline becomes 40 000, and each new PAUSED
                    // replaces it.
                    pausedUntilMs = nowMs + Long.parseLong(f.get(1));
                    minigame.pause();
                }
            }
            case RESUMED -> {
                // Clears both pause sources at once, the server pause and the local reconnect.
                pausedUntilMs = 0;
                reconnecting = false;
                Sound.play("resume");
            }
            case STATS -> {
                // Kept only when field 0 names the current opponent; fields 7 and 8 become the win
                // counts that endMatch adds this match's result to.
                if (f.get(0).equals(opponent)) {
                    myWinsBefore = Integer.parseInt(f.get(7));
                    theirWinsBefore = Integer.parseInt(f.get(8));
                }
            }
            default -> { }
        }
    }

    public void onSnapshot(Snapshot s, Side mySide, long nowMs) {
        elapsedMs = s.elapsedMs();
        // Keeps the highest streak any snapshot showed, for the end card.
        bestStreak = Math.max(bestStreak, s.myStreak());
        if (!started) {                         // the first picture of the battle: GO
            started = true;
            Sound.play("countdown_go");
            // If the first picture is already in overtime, overtime music starts here. The check
            // below then still fires, since wasOvertime is false, and plays the horn.
            Sound.music(s.overtime() ? "overtime" : "battle");
        }
        if (s.overtime() && !wasOvertime) {
            overtimeUntilMs = nowMs + OVERTIME_FLASH_MS;
            Sound.play("horn_overtime");
            Sound.music("overtime");
        }
        wasOvertime = s.overtime();
        // Any snapshot ends the start countdown.
        countdownText = null;
        // Effects need to know which side is ours; without a side they get no snapshots.
        if (mySide != null) {
            fx.onSnapshot(s, mySide, nowMs);
        }
    }

    public void reconnecting() {
        reconnecting = true;
        // Stays paused until a RESUMED message clears the flag.
        minigame.pause();
    }

    /**
     * Hands the key to the minigame and returns whatever message it produces for the press.
     */
    public Message arrow(char dir, long nowMs) {
        return minigame.press(dir, nowMs);
    }

    public long claimAt(int mouseX, int mouseY, long nowMs) {
        return items.claimAt(mouseX, mouseY, nowMs);
    }

    public boolean isEnded() {
        return endHeadline != null;
    }

    public boolean isPaused() {
        return reconnecting || pausedUntilMs > 0;
    }

    /**
     * Order of priority: nothing after the end, then reconnecting, then the server pause, then the
     * start countdown, then the overtime flash.
     */
    public Hud.Banner banner(long nowMs) {
        if (endHeadline != null) {
            return null;
        }
        if (reconnecting) {
            return new Hud.Banner("Reconnecting...", true);
        }
        if (pausedUntilMs > 0) {
            // Rounds up to whole seconds: 1 ms left shows 1, 1000 shows 1, and 1001 shows 2. Past
            // the deadline the max keeps it at 0.
            long sec = Math.max(0, (pausedUntilMs - nowMs + 999) / 1000);
            return new Hud.Banner("Paused: a player dropped (" + sec + " s)", true);
        }
        if (countdownText != null) {
            return new Hud.Banner(countdownText, false);
        }
        return nowMs < overtimeUntilMs ? new Hud.Banner("OVERTIME", false) : null;
    }

    public void update(long nowMs) {
        fx.update(nowMs);
        // The heartbeat needs danger, an unfinished match and more than HEARTBEAT_MS since the
        // last beat.
        if (fx.screen().inDanger() && endHeadline == null && nowMs - lastHeartbeatMs > HEARTBEAT_MS) {
            lastHeartbeatMs = nowMs;
            Sound.play("heartbeat");
        }
    }

    public int shakeX(long nowMs) {
        return fx.screen().offsetX(nowMs);
    }

    public int shakeY(long nowMs) {
        return fx.screen().offsetY(nowMs);
    }

    public void drawUnder(Graphics2D g, long nowMs) {
        fx.drawUnder(g, nowMs);
    }

    public void drawOver(Graphics2D g, long nowMs) {
        // Layer order matters: effects, then item icons above them, then the meteor on top.
        fx.drawOver(g, nowMs);
        items.draw(g, nowMs);
        meteor.draw(g, cam, nowMs);
    }

    public void drawScreen(Graphics2D g, long nowMs) {
        fx.screen().draw(g, nowMs);
    }

    public void drawMinigame(Graphics2D g, Snapshot s, long nowMs) {
        minigame.draw(g, s, nowMs);
    }

    public void drawEnd(Graphics2D g, long nowMs) {
        if (endHeadline != null) {
            EndCard.draw(g, endLines, endRibbon, nowMs - endedAtMs);
        }
    }

    private void itemGone(long id, String reason, Side mySide, long nowMs) {
        // The kind is read first, because the item is removed on the next line.
        DropKind kind = items.kindOf(id);
        items.gone(id);
        // Only claimed items of a known kind get a popup, and only when our side is known; any
        // other reason just removes the icon.
        if (kind == null || !reason.equals("CLAIMED") || mySide == null) {
            return;
        }
        // Side A uses 250 and any other side uses 750, passed through the camera to get a screen
        // x.
        double x = cam.screenX(mySide == Side.A ? 250.0 : 750.0);
        String word = switch (kind) {
            case RELIC -> "GOLDEN HOUR!";
            case CRATE -> "SABOTAGE!";
            // Any kind other than RELIC or CRATE shows "CHEST!".
            default -> "CHEST!";
        };
        fx.texts().add(word, x, ScreenLayout.LANE_Y - 80, Theme.GOLD, 28, nowMs);
        // Only RELIC has its own sound; CRATE shares the chest sound.
        Sound.play(kind == DropKind.RELIC ? "golden_hour" : "chest");
    }

    private void event(List<String> f, Side mySide, long nowMs) {
        switch (f.get(0)) {
            case "METEOR_START" -> {
                // Field 1 names the struck side and field 2 is a number handed to the meteor as it
                // stands.
                meteor.start(Side.valueOf(f.get(1)), Long.parseLong(f.get(2)), nowMs);
                Sound.play("meteor_warning");
            }
            case "METEOR_IMPACT" -> {
                if (meteor.isFalling()) {
                    // an explosion on the struck side while the meteor is still shown falling
                    fx.onEvent(List.of("EXPLODE", f.get(1).equals("A") ? "20" : "980"), mySide, nowMs);
                }
                meteor.impact();
                // The impact always shakes and flashes, even when the meteor was no longer
                // falling.
                fx.screen().shake(24.0, nowMs);
                fx.screen().flash(new Color(255, 240, 200, 230), 900L, nowMs);
                Sound.play("meteor_impact");
            }
            // Every other event goes to the effects unchanged.
            default -> fx.onEvent(f, mySide, nowMs);
        }
    }

    private void endMatch(List<String> f, Side mySide, long nowMs) {
        String winner = f.get(0);
        boolean won = winner.equals(mySide.name());
        boolean draw = winner.equals("DRAW");
        // For example, winner "B" with mySide A is neither a draw nor a win, so it gives "Defeat"
        // and the black ribbon.
        endHeadline = draw ? "Draw" : won ? "Victory!" : "Defeat";
        endRibbon = draw ? Theme.Ribbon.PURPLE : won ? Theme.Ribbon.YELLOW : Theme.Ribbon.BLACK;
        endedAtMs = nowMs;
        meteor.impact();
        minigame.finish();
        fx.screen().danger(false);
        // A draw leaves won false, so it plays the defeat music.
        Sound.musicOnce(won ? "victory" : "defeat");

        List<String> lines = new ArrayList<>(List.of(
                endHeadline,
                "Ended by: " + endReasonText(f.get(1)),
                "Rating: " + ratingChangeText(f.get(2)),
                "Match time: " + Hud.formatClock(elapsedMs),
                "Best streak: " + bestStreak,
                "Minigame gold: " + minigameGold));
        // The line appears only if a STATS message for this opponent arrived.
        if (myWinsBefore >= 0) {
            int mine = myWinsBefore + (won ? 1 : 0);
            // For example, a 3-2 record before the match becomes 4-2 on a win, 3-3 on a loss and
            // stays 3-2 on a draw.
            int theirs = theirWinsBefore + (!won && !draw ? 1 : 0);
            lines.add("Head-to-head: You " + mine + " - " + theirs + " " + opponent);
        }
        endLines = lines;
    }

    static String endReasonText(String reason) {
        return switch (reason) {
            case "CASTLE" -> "a castle fell";
            case "METEOR" -> "meteor strike";
            case "SURRENDER" -> "surrender";
            case "DISCONNECT" -> "a player left";
            case "AFK" -> "a player stopped playing";
            case "CANCELLED" -> "the match never started";
            // Unknown reasons are shown lowercased with underscores as spaces: "TIME_UP" becomes
            // "time up".
            default -> reason.toLowerCase().replace('_', ' ');
        };
    }

    private static String ratingChangeText(String change) {
        // "0" reads "unchanged", "-12" is kept as it is, and "15" becomes "+15".
        if (change.equals("0")) {
            return "unchanged";
        }
        return change.startsWith("-") ? change : "+" + change;
    }
}
