/*
 * Runs the match screen. A Swing timer calls onFrame every 16 ms. It takes the newest received
 * snapshot from the GameLink and passes it once to the SnapshotInterpolator and BattleState. It
 * then asks the interpolator for the frame at the current nanoTime and repaints. paintComponent
 * draws that frame in two layers: a clipped battlefield shifted by screen shake, then unshaken
 * overlays. Clicks and key bindings become Messages that go through send. Server messages arrive
 * through onMessage, where MATCH_START sets mySide, which gates shop updates and battlefield
 * clicks. Nothing animates until start is called.
 */
package com.talmebex.client.screens;

import com.talmebex.client.Catalog;
import com.talmebex.client.ClientMain;
import com.talmebex.client.audio.Sound;
import com.talmebex.client.net.GameLink;
import com.talmebex.client.net.ServerConnection;
import com.talmebex.client.render.Background;
import com.talmebex.client.render.BuildingPainter;
import com.talmebex.client.render.Camera;
import com.talmebex.client.render.Frame;
import com.talmebex.client.render.Hud;
import com.talmebex.client.render.ScreenLayout;
import com.talmebex.client.render.SnapshotInterpolator;
import com.talmebex.client.render.Sprites;
import com.talmebex.client.render.Theme;
import com.talmebex.client.render.TroopPainter;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.TroopType;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Match screen: draws the battle from interpolated snapshots and routes input
 * and server messages.
 */
public final class GamePanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(GamePanel.class.getName());

    /**
     * Timer period in milliseconds, about 60 frames per second; it is cast to int where the Timer
     * is built.
     */
    private static final long FRAME_MS = 16;
    /**
     * Each pair maps a KeyStroke name to the one-letter direction code passed to battle.arrow.
     */
    private static final String[][] ARROW_KEYS = {
            {"UP", "U"}, {"DOWN", "D"}, {"LEFT", "L"}, {"RIGHT", "R"}};
    /**
     * Each character is bound as a key and also passed to shop.powerHotkey.
     */
    private static final String POWER_KEYS = "ZXCVB";

    private final GameLink server;
    /**
     * The interpolator is given the server tick length read from the shared config.
     */
    private final SnapshotInterpolator interpolator =
            new SnapshotInterpolator((long) Catalog.CONFIG.setting("tick_ms"));

    private final Sprites sprites = Theme.art();
    private final BufferedImage background;
    private final BuildingPainter buildings = new BuildingPainter(sprites);
    private final TroopPainter troops = new TroopPainter(sprites);
    private final Hud hud = new Hud();
    private final ShopBar shop = new ShopBar();
    /**
     * This one camera is shared with BattleState and with BuildingPainter.slotUnder in
     * battleClick, so clicks map through the same view that is drawn.
     */
    private final Camera camera = new Camera(ScreenLayout.BATTLE.x, ScreenLayout.BATTLE.width);
    private final BattleState battle = new BattleState(camera);
    private final GameMenu menu = new GameMenu();
    private final GameNotices notices = new GameNotices();

    private final Timer frameTimer;

    /**
     * Compared by reference in onFrame, so a snapshot object returned repeatedly by latest() is
     * processed only once.
     */
    private ServerConnection.Received lastSeen;
    /**
     * Null until the interpolator yields a frame; while null the waiting screen is drawn and
     * clicks and bound keys do nothing.
     */
    private Frame frame;
    /**
     * Null until MATCH_START arrives.
     */
    private Side mySide;

    public GamePanel(GameLink server) {
        this.server = server;
        this.background = Background.build(ClientMain.WIDTH, ClientMain.HEIGHT, sprites);

        setPreferredSize(new Dimension(ClientMain.WIDTH, ClientMain.HEIGHT));
        setFocusable(true);

        // One adapter serves both the press listener and the motion listener; motion only updates
        // shop hover.
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                onClick(e.getX(), e.getY());
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                shop.hover(e.getX(), e.getY());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);

        menu.onSurrender(() -> send(Message.of(MessageType.SURRENDER)));

        bindKeys();

        // Created here but not started until start(), so the constructor does no frame work.
        frameTimer = new Timer((int) FRAME_MS, e -> onFrame());
    }

    public void start() {
        frameTimer.start();
        requestFocusInWindow();
    }

    /** The shop's current tab, as its ordinal. */
    public int shopTab() {
        return shop.tab().ordinal();
    }

    public void stop() {
        frameTimer.stop();
    }

    // ----------------------------------------------------------------- frames

    private void onFrame() {
        // Wall-clock milliseconds drive battle effects and notices, while the interpolator is
        // sampled with System.nanoTime below.
        long now = System.currentTimeMillis();

        ServerConnection.Received received = server.latest();
        if (received != null && received != lastSeen) {
            // A null lastSeen means this is the first snapshot, so the notices are marked active
            // once.
            if (lastSeen == null) notices.active(now); // first snapshot received
            lastSeen = received;
            interpolator.accept(received);
            battle.onSnapshot(received.snapshot(), mySide, now);
        }

        // frameAt may return null, which keeps the waiting screen up.
        frame = interpolator.frameAt(System.nanoTime());
        // The shop needs both a frame and a known side, so it is not updated before MATCH_START.
        if (frame != null && mySide != null) shop.update(frame.snapshot(), mySide);

        battle.update(now);
        repaint();
    }

    // --------------------------------------------------------------- messages

    /** Routes a server message to the part of the screen that shows it. */
    public void onMessage(Message message) {
        long now = System.currentTimeMillis();

        switch (message.type()) {
            case MATCH_START -> {
                // Fields: 0 is echoed back in READY, 1 is a Side constant name (valueOf throws
                // IllegalArgumentException on any other text), 2 is the opponent's name.
                mySide = Side.valueOf(message.fields().get(1));
                battle.opponent(message.fields().get(2));
                server.send(Message.of(MessageType.READY, message.fields().get(0)));
                server.send(Message.of(MessageType.GET_STATS, message.fields().get(2)));
            }
            case ERROR -> showError(message);
            case MATCH_END -> {
                LOG.info("match over: " + String.join(" ", message.fields()));
                // An open menu is closed so it does not cover the end of the match.
                if (menu.isOpen()) menu.close();
                battle.handle(message, mySide, now);
            }
            case RESUMED -> {
                notices.active(now);
                battle.handle(message, mySide, now);
            }
            default -> battle.handle(message, mySide, now);
        }
    }

    private void showError(Message message) {
        LOG.warning("server error: " + String.join(" ", message.fields()));
        // A first field of "RECONNECTING" is handled as a connection state, not as a refusal.
        if (message.fields().get(0).equals("RECONNECTING")) {
            battle.reconnecting();
            return;
        }
        // The second field is preferred as the reason text, so ["CODE", "Not enough gold"] shows
        // "Not enough gold"; a lone field is shown as is.
        String reason = message.fields().size() > 1
                ? message.fields().get(1)
                : message.fields().get(0);
        notices.refuse(reason, System.currentTimeMillis());
    }

    // ------------------------------------------------------------------- draw

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // A copy is used so the clip, translation and quality hints do not leak into Swing's
        // graphics; it is disposed on both return paths.
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.quality(g);
        long now = System.currentTimeMillis();

        if (frame == null) {
            // mySide being set tells the waiting screen whether the match has already been
            // started.
            GameNotices.drawWaiting(g, background, mySide != null, battle.countdownText());
            g.dispose();
            return;
        }

        // The offsets are read once so the translate below and its undo use the same values.
        int shakeX = battle.shakeX(now);
        int shakeY = battle.shakeY(now);

        g.setColor(Theme.INK);
        g.fillRect(0, 0, getWidth(), getHeight());

        // --- battlefield (clipped, shakeable) ---
        g.setClip(ScreenLayout.BATTLE);
        g.translate(shakeX, shakeY);
        g.drawImage(background, 0, 0, null);
        // The side is passed only while a tower is selected in the shop; otherwise null is passed.
        buildings.draw(g, frame, shop.selectedTower() == null ? null : mySide, now);
        battle.drawUnder(g, now);
        troops.draw(g, frame, now);
        battle.drawOver(g, now);
        // The translation is undone before the clip is cleared, so the layers below are drawn
        // unshaken and over the full panel.
        g.translate(-shakeX, -shakeY);
        g.setClip(null);

        // --- everything the shake must not touch ---
        battle.drawScreen(g, now);
        hud.draw(g, frame, mySide, battle.opponent(), battle.banner(now), now);
        battle.drawMinigame(g, frame.snapshot(), now);
        shop.draw(g, now);
        notices.draw(g, battle.isEnded() || battle.isPaused(), now);
        battle.drawEnd(g, now);
        menu.draw(g);

        g.dispose();
    }

    // ------------------------------------------------------------------ input

    private void onClick(int x, int y) {
        // An open menu takes every click, even before the first frame or after the end.
        if (menu.isOpen()) {
            menu.click(x, y);
            repaint();
            return;
        }
        if (frame == null || battle.isEnded()) return;

        long now = System.currentTimeMillis();

        // Item claims are checked first, so an item over the shop or battlefield wins; a negative
        // id means none was hit.
        long itemId = battle.claimAt(x, y, now);
        if (itemId >= 0) {
            send(Message.of(MessageType.CLAIM_ITEM, Long.toString(itemId)));
        } else if (ScreenLayout.SHOP.contains(x, y)) {
            ShopBar.Click click = shop.click(x, y);
            // Only a non-null message flagged for confirmation opens the meteor prompt; otherwise
            // the message is sent, and send skips a null one.
            if (click.message() != null && click.confirm()) askMeteor();
            else send(click.message());
        } else if (ScreenLayout.BATTLE.contains(x, y) && mySide != null) {
            battleClick(x, y);
        }
        repaint();
    }

    private void battleClick(int x, int y) {
        // A negative slot means the click missed every building slot on this player's side.
        int slot = BuildingPainter.slotUnder(camera, mySide, x, y);
        if (slot < 0) return;

        // Clicking an occupied slot offers a sale. Clicking an empty slot builds the selected
        // tower and clears the selection. With no tower selected, nothing happens.
        boolean builtHere = BuildingPainter.occupiedSlots(frame.snapshot(), mySide).contains(slot);
        if (builtHere) {
            menu.ask("Sell", "Sell this building for half its cost?",
                    () -> {
                        send(ShopBar.sellMessage(slot));
                        Sound.play("sell");
                    });
        } else if (shop.selectedTower() != null) {
            send(ShopBar.buildMessage(slot, shop.selectedTower()));
            shop.clearSelection();
        }
    }

    private void askMeteor() {
        // %,d adds grouping separators for the default locale, so 12000 reads as "12,000".
        menu.ask("Meteor",
                "Spend " + String.format("%,d", ShopBar.meteorCost())
                        + " gold to end the match?",
                () -> send(ShopBar.usePower(PowerType.METEOR)));
    }

    /**
     * A null message is skipped, but the panel still repaints; sending also marks the notices
     * active.
     */
    private void send(Message message) {
        if (message != null) {
            server.send(message);
            notices.active(System.currentTimeMillis());
        }
        repaint();
    }

    // ---------------------------------------------------------------- keyboard

    private void bindKeys() {
        for (String[] arrow : ARROW_KEYS) {
            char key = arrow[1].charAt(0);
            // The direction letter is captured per iteration; battle.arrow's result goes through
            // send, which ignores null.
            bind(arrow[0], () -> send(battle.arrow(key, System.currentTimeMillis())));
        }
        // Binds digits 1 to N, where N is the number of TroopType constants; slot is an
        // effectively final copy for the lambda.
        for (int i = 1; i <= TroopType.values().length; i++) {
            int slot = i;
            bind(Integer.toString(i), () -> send(shop.troopHotkey(slot)));
        }
        for (char key : POWER_KEYS.toCharArray()) {
            bind(Character.toString(key), () -> send(shop.powerHotkey(key)));
        }
        // M opens the meteor prompt only when it can be afforded, otherwise the deny sound plays.
        bind("M", () -> {
            if (shop.canAffordMeteor()) askMeteor();
            else Sound.play("deny");
        });

        // Escape and Enter bypass the menu-open check so they can drive the menu itself; they are
        // still gated by bindAlways.
        bindAlways("ESCAPE", menu::toggle);
        bindAlways("ENTER", menu::enter);
    }

    /** Binds a key for play while the menu is closed. */
    private void bind(String key, Runnable action) {
        // Wraps the action so play keys are ignored while the menu is open.
        bindAlways(key, () -> {
            if (!menu.isOpen()) action.run();
        });
    }

    private void bindAlways(String key, Runnable action) {
        // WHEN_IN_FOCUSED_WINDOW fires while any component in the window has focus; the key name
        // is used as both the KeyStroke text and the action-map key.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), key);
        getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Every binding waits for the first frame and stops once the battle has ended.
                if (frame != null && !battle.isEnded()) {
                    action.run();
                    repaint();
                }
            }
        });
    }

}
