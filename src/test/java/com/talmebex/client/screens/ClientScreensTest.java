/*
 * Runs the Swing client end to end against an in-process server, without a display. Each test gets
 * a fresh ServerHarness in a temporary directory, a ServerConnection that has already sent HELLO,
 * and a ScreenRouter built and started on the event thread. The tests press the screens' own
 * buttons, mouse and key actions. Every read of Swing state goes through onEdt. await polls a
 * condition on the event thread until it holds, because server replies arrive asynchronously.
 * Private fields such as the stats lines or the battle state are read by reflection through field.
 */
package com.talmebex.client.screens;

import com.talmebex.client.ScreenRouter;
import com.talmebex.client.net.ServerConnection;
import com.talmebex.server.ServerHarness;
import com.talmebex.server.ai.AiLord;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The client as ClientMain joins it, headless: a ScreenRouter over a real ServerConnection to a
 * real server, driven through its own buttons, mouse and key bindings.
 */
class ClientScreensTest {

    /**
     * Every account in these tests shares this password.
     */
    private static final String PASSWORD = "secret-pw";

    /**
     * JUnit supplies a new directory per test, so each server starts from an empty store.
     */
    @TempDir
    Path dir;

    private ServerHarness harness;
    private ServerConnection connection;
    private ScreenRouter router;

    @BeforeEach
    void openClient() throws Exception {
        // The start countdown is overridden to 1000 ms, which keeps match starts short and makes
        // the countdown show "1".
        harness = new ServerHarness(dir, Map.of("countdown_ms", 1000.0));
        connection = connect();
        // Swing components are built on the event thread, and the router is wired to the
        // connection the test also inspects.
        router = onEdt(() -> new ScreenRouter(connection));
        onEdt(() -> { router.start(); return null; });
    }

    @AfterEach
    void closeServer() throws Exception {
        // Only the harness is closed; the client connection goes down with the server.
        harness.close();
    }

    /** Job 15: login card, lobby lists (friends, leaderboard, stats), and the match start. */
    @Test
    void loginLobbyListsAndMatchStart() throws Exception {
        // A second, raw connection registers "bob" directly, so the same name then fails through
        // the login card.
        ServerConnection bob = connect();
        bob.send(Message.of(MessageType.REGISTER, "bob", MessageCodec.encodeText(PASSWORD)));
        awaitEvent(bob, MessageType.AUTH_OK);

        // A refusal stays on the card, says why, and lets the player try again.
        LoginPanel login = submitLoginCard("bob");
        await("the refusal", () -> all(login, JLabel.class).stream()
                .anyMatch(l -> l.getText().equals("That name is taken. Log in, or pick another.")));
        onEdt(() -> { assertTrue(button(login, "Register").isEnabled()); return null; });

        LobbyPanel lobby = registerThroughLoginCard("alice");
        FriendsPane friends = all(lobby, FriendsPane.class).get(0);
        // all returns raw JList, so the element type is asserted by cast.
        @SuppressWarnings("unchecked")
        JList<Friend> friendList = all(friends, JList.class).get(0);
        // The friends list and the request list are told apart by their order in the component
        // tree; all walks it depth-first.
        JList<?> requestList = all(friends, JList.class).get(1);

        bob.send(Message.of(MessageType.FRIEND_REQUEST, "alice"));
        await("the friend request", () -> requestList.getModel().getSize() == 1);
        // Accepting happens on the event thread; the server's updated lists then arrive and are
        // awaited.
        onEdt(() -> { button(friends, "Accept").doClick(); return null; });
        await("the friends list", () -> friendList.getModel().getSize() == 1);
        onEdt(() -> {
            // Asks the renderer directly for row 0 to check what the list would paint, without any
            // screen.
            Component row = friendList.getCellRenderer().getListCellRendererComponent(
                    friendList, friendList.getModel().getElementAt(0), 0, false, false);
            assertTrue(row instanceof FriendRow);
            List<String> texts = all((Container) row, JLabel.class).stream().map(JLabel::getText).toList();
            // A new account shows a 1200 rating and, being connected, "online".
            assertEquals(List.of("bob", "online  ·  1200"), texts);
            assertEquals(0, requestList.getModel().getSize());
            return null;
        });

        RankPane ranks = all(lobby, RankPane.class).get(0);
        onEdt(() -> { button(lobby, "Leaderboard").doClick(); return null; });
        // alice and bob; the AI lord's account is left out.
        await("the leaderboard", () -> ranks.rowCount() == 2);

        StatsPane stats = all(lobby, StatsPane.class).get(0);
        onEdt(() -> { button(lobby, "My stats").doClick(); return null; });
        // StatsPane keeps its rows in a private field "lines", read by reflection once the
        // server's answer has filled it.
        await("the stats", () -> !this.<List<String[]>>field(stats, "lines").isEmpty());
        onEdt(() -> {
            List<String[]> lines = field(stats, "lines");
            assertArrayEquals(new String[] {"Rating", "1200"}, lines.get(0));
            assertArrayEquals(new String[] {"Rated matches", "0 won, 0 lost"}, lines.get(1));
            assertArrayEquals(new String[] {"Win rate", "no rated matches yet"}, lines.get(2));
            // Row 3 is not checked; only the rows with fixed values for a fresh account are.
            assertArrayEquals(new String[] {"Favorite troop", "none yet"}, lines.get(4));
            return null;
        });

        GamePanel game = startAiMatch(lobby);
        // The server counts down and sends snapshots only once the game screen has sent READY.
        await("the first snapshot after READY", () -> connection.latest() != null);
        // Only one screen of the two is visible once the match starts.
        onEdt(() -> { assertFalse(lobby.isVisible()); assertTrue(game.isVisible()); return null; });
    }

    /** Job 16: the battle screen takes snapshots, buys from the shop, ends and goes home. */
    @Test
    void battleScreenShopEndCardAndBackToLobby() throws Exception {
        LobbyPanel lobby = registerThroughLoginCard("carol");
        GamePanel game = startAiMatch(lobby);
        // The battle state and shop bar are private fields of GamePanel, reached by reflection.
        BattleState battle = field(game, "battle");
        ShopBar shop = field(game, "shop");

        // Issue 4: the waiting screen shows the countdown's second, and the first STATE clears it.
        // Frames are held back until a snapshot is there, so the second is seen before that.
        onEdt(() -> { game.stop(); return null; });
        await("the countdown", () -> battle.countdownText() != null);
        // With countdown_ms at 1000 the only whole second shown is "1".
        assertEquals("1", onEdt(battle::countdownText));
        await("the first snapshot", () -> connection.latest() != null);
        // Restarting the game loop lets frames run now that a snapshot exists.
        onEdt(() -> { game.start(); return null; });
        // Gold above zero marks the first frame that has copied the snapshot into the shop.
        await("the first frame", () -> shop.gold() > 0);
        onEdt(() -> {
            assertNull(battle.countdownText());
            assertEquals(AiLord.NAME, battle.opponent());
            assertEquals(200, shop.gold());
            // A click on the first troop card of the shop recruits it.
            Rectangle card = ShopBar.itemBounds(0);
            // Only a press event is sent, at the centre of shop card 0 as ShopBar lays it out.
            press(game, card.x + card.width / 2, card.y + card.height / 2);
            // Issue 9: the match's RESUMED after a reconnect ends the reconnecting pause.
            game.onMessage(Message.of(MessageType.ERROR, "RECONNECTING", "Reconnecting..."));
            assertTrue(battle.isPaused());
            game.onMessage(Message.of(MessageType.RESUMED, "RECONNECTED"));
            assertFalse(battle.isPaused());
            return null;
        });
        // The recruit has landed once side A has a queue or a troop on the field.
        await("the recruit on the server", () -> {
            Snapshot s = connection.latest().snapshot();
            return s.queueA() > 0 || s.entities().stream()
                    .anyMatch(e -> e.kind() == EntityKind.TROOP && e.side() == Side.A);
        });

        // Surrender as a player does: Escape, the Surrender button, then Enter on the question.
        onEdt(() -> {
            // Key bindings are invoked through the action map with a null event; the panel's
            // actions must accept that.
            game.getActionMap().get("ESCAPE").actionPerformed(null);
            // A press at this fixed point hits the Surrender button in the menu that Escape
            // opened.
            press(game, 640, 474);
            game.getActionMap().get("ENTER").actionPerformed(null);
            return null;
        });
        await("the end card", battle::isEnded);
        onEdt(() -> {
            // The panel is given a size and painted into an offscreen image, which exercises the
            // end card's drawing without a display.
            game.setSize(1280, 720);
            BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB);
            var g = image.createGraphics();
            game.paint(g);
            g.dispose();
            return null;
        });
        // The lobby must be showing and every GamePanel must be gone from the router's tree.
        await("the lobby again", () -> lobby.isVisible() && all(router, GamePanel.class).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private ServerConnection connect() throws Exception {
        // Each connection sends HELLO right after connecting, before any other message.
        ServerConnection c = new ServerConnection();
        c.connect("localhost", harness.server.port());
        c.send(Message.of(MessageType.HELLO, "1"));
        return c;
    }

    /**
     * Returns only after the lobby is visible and the login card is hidden.
     */
    private LobbyPanel registerThroughLoginCard(String name) throws Exception {
        LoginPanel login = submitLoginCard(name);
        LobbyPanel lobby = all(router, LobbyPanel.class).get(0);
        await("the lobby", lobby::isVisible);
        onEdt(() -> { assertFalse(login.isVisible()); return null; });
        return lobby;
    }

    /**
     * Fills the card and clicks Register but waits for nothing, so both success and refusal can be
     * checked by the caller.
     */
    private LoginPanel submitLoginCard(String name) throws Exception {
        LoginPanel login = all(router, LoginPanel.class).get(0);
        onEdt(() -> {
            // The password field is itself a JTextField, so it is filtered out to find the name
            // field.
            all(login, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField))
                    .findFirst().orElseThrow().setText(name);
            all(login, JPasswordField.class).get(0).setText(PASSWORD);
            button(login, "Register").doClick();
            return null;
        });
        return login;
    }

    private GamePanel startAiMatch(LobbyPanel lobby) throws Exception {
        // The battle screen is added to the router asynchronously, after the server answers.
        onEdt(() -> { button(lobby, "Play vs AI").doClick(); return null; });
        await("the battle screen", () -> !all(router, GamePanel.class).isEmpty());
        return onEdt(() -> all(router, GamePanel.class).get(0));
    }

    /**
     * Sends MOUSE_PRESSED alone with button 1 and a click count of 1; handlers that wait for
     * release or click never fire.
     */
    private static void press(Component c, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static void awaitEvent(ServerConnection c, MessageType type) throws InterruptedException {
        // Polls the connection's event queue for up to 15 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < deadline) {
            // Drains everything queued each pass; events of other types are consumed and lost.
            for (Message m = c.nextEvent(); m != null; m = c.nextEvent()) {
                if (m.type() == type) return;
            }
            // Short sleep between drains so the loop does not spin.
            Thread.sleep(10);
        }
        fail("no " + type + " arrived");
    }

    /** Waits, checking on the event thread, until the condition holds; fails after 15 s. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        // The condition is evaluated on the event thread every 20 ms, so Swing state is read
        // safely.
        while (!onEdt(condition)) {
            // The deadline is checked only after a failed check, so a condition that holds late
            // still passes.
            if (System.nanoTime() > deadline) fail("never saw " + what);
            Thread.sleep(20);
        }
    }

    private static <T> T onEdt(Callable<T> work) throws Exception {
        // A list holds the result because the lambda cannot assign a local, and unlike a bare
        // field it also accepts a null result.
        List<T> result = new ArrayList<>(1);
        Throwable[] failure = new Throwable[1];
        // invokeAndWait blocks until the work has run, so the result and any failure are visible
        // afterwards.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(work.call());
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        // Errors, including failed assertions, are rethrown unwrapped so JUnit reports them
        // directly; other failures are rethrown as Exception.
        if (failure[0] instanceof Error e) throw e;
        if (failure[0] != null) throw (Exception) failure[0];
        return result.get(0);
    }

    private static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, with a parent listed before its children. The get(0) and get(1) picks in
        // the tests rely on this order.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container inner) found.addAll(all(inner, type));
        }
        return found;
    }

    private static JButton button(Container root, String text) {
        // Matches the exact button text and takes the first in tree order; a missing button throws
        // NoSuchElementException.
        Predicate<JButton> named = b -> b.getText().equals(text);
        return all(root, JButton.class).stream().filter(named).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
