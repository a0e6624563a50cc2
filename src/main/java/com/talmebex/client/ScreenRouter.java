/*
 * Runs the client's screen navigation as a CardLayout panel. The login and lobby cards live for
 * the whole session; the game and tutorial cards are created on demand and removed afterwards. A
 * Swing Timer drains every queued server message about once every 16 ms and routes each one. Login
 * results switch between the login and lobby cards, lobby messages go to the lobby, and match
 * messages go to the game panel. A message meant for the game panel is dropped when no match is
 * open. The nullable game, tutorial and return-timer fields, together with the logged-in flag,
 * hold all the navigation state.
 */
package com.talmebex.client;

import com.talmebex.client.audio.Sound;
import com.talmebex.client.net.ServerConnection;
import com.talmebex.client.screens.GamePanel;
import com.talmebex.client.screens.LobbyPanel;
import com.talmebex.client.screens.LoginPanel;
import com.talmebex.client.tutorial.TutorialMode;
import com.talmebex.client.tutorial.TutorialPanel;
import com.talmebex.shared.AiLevel;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Routes server messages to screens: one place sees every message first, decides what it means
 * for navigation, and otherwise hands it to the screen that is showing.
 */
public final class ScreenRouter extends JPanel {

    /**
     * Card names used by CardLayout.show; each must match the name passed to add.
     */
    private static final String LOGIN = "login";
    private static final String LOBBY = "lobby";
    private static final String GAME = "game";
    private static final String TUTORIAL = "tutorial";

    /** About 60 fps: drain-and-render loop. */
    private static final int POLL_MS = 16;

    /** How long the match result stays on screen before returning to the lobby. */
    private static final int RETURN_TO_LOBBY_MS = 6000;

    private final ServerConnection server;
    private final CardLayout cards = new CardLayout();
    private final LoginPanel login;
    private final LobbyPanel lobby;
    private final Timer poller;

    /**
     * Null whenever no match screen exists; the router checks it before forwarding match messages.
     */
    private GamePanel game;
    private TutorialPanel tutorial;
    /**
     * Non-null only while a return to the lobby is pending.
     */
    private Timer returnTimer;
    /**
     * Set by AUTH_OK and cleared by toLogin. routeError uses it to pick the login or lobby screen
     * for errors.
     */
    private boolean loggedIn;

    public ScreenRouter(ServerConnection server) {
        this.server = server;
        setLayout(cards);
        setPreferredSize(new Dimension(ClientMain.WIDTH, ClientMain.HEIGHT));
        // Both actions take the same path and differ only in the message type sent.
        login = new LoginPanel(new LoginPanel.Actions() {
            @Override
            public void logIn(String username, String password) {
                sendCredentials(MessageType.LOGIN, username, password);
            }

            @Override
            public void register(String username, String password) {
                sendCredentials(MessageType.REGISTER, username, password);
            }
        });
        lobby = new LobbyPanel(server::send,
                () -> startTutorial(TutorialMode.BASIC),
                () -> startTutorial(TutorialMode.ADVANCED));
        add(login, LOGIN);
        add(lobby, LOBBY);
        cards.show(this, LOGIN);

        // A Swing Timer fires on the event thread, so routing and card changes need no extra
        // synchronization. It does not run until start is called.
        poller = new Timer(POLL_MS, e -> drainMessages());
    }

    /** Call after the window is shown. Starts message polling. */
    public void start() {
        poller.start();
    }

    private void drainMessages() {
        // Reads until nextEvent returns null, so a burst of messages is fully handled within a
        // single tick rather than one per tick.
        for (Message m = server.nextEvent(); m != null; m = server.nextEvent()) {
            route(m);
        }
    }

    private void route(Message m) {
        switch (m.type()) {
            // Fields: 0 is stored as the session token, 1 is passed to the lobby, and 2 is parsed
            // as an int, which throws if it is not numeric. Any leftover match, tutorial or
            // pending return is cleared before the lobby is shown.
            case AUTH_OK -> {
                server.token(m.fields().get(0));
                cancelReturnToLobby();
                removeGame();
                removeTutorial();
                loggedIn = true;
                Sound.music("lobby");
                lobby.showLoggedIn(m.fields().get(1), Integer.parseInt(m.fields().get(2)));
                cards.show(this, LOBBY);
            }
            case AUTH_FAIL -> {
                toLogin();
                // toLogin runs first, so the refusal appears on a freshly shown login card.
                login.showRefusal(m.fields().get(0));
            }
            case LOGGED_OUT -> {
                toLogin();
                login.reset();
            }

            // --- Lobby.
            case FRIENDS, FRIEND_REQUESTS, PRESENCE, CHALLENGE_IN, CHALLENGE_UPDATE,
                    QUEUE_STATUS, LEADERBOARD -> lobby.onMessage(m);
            case STATS -> {
                lobby.onMessage(m);
                if (game != null) game.onMessage(m); // the game screen shows stats too
            }

            // --- Game.
            case MATCH_START -> startMatch(m);
            case MATCH_END -> {
                if (game != null) game.onMessage(m);
                // The game screen gets the result first. The switch back to the lobby happens 6000
                // ms later.
                scheduleReturnToLobby();
            }

            case ERROR -> routeError(m);

            // Everything else describes the current match and belongs to the game screen alone.
            default -> {
                // Dropped when no match is open.
                if (game != null) game.onMessage(m);
            }
        }
    }

    /** Reopens the connection if it is closed, then sends the name and the encoded password. */
    private void sendCredentials(MessageType type, String username, String password) {
        // Reopens only a closed connection. If reopening fails, the player sees a message and
        // nothing is sent.
        if (!server.isOpen()) {
            try {
                server.reopen();
            } catch (IOException e) {
                login.showMessage("The server cannot be reached. Try again in a moment.");
                return;
            }
        }
        server.send(Message.of(type, username, MessageCodec.encodeText(password)));
    }

    private void toLogin() {
        // Drops the session token so later sends carry none.
        server.token(null);
        loggedIn = false;
        cancelReturnToLobby();
        removeGame();
        removeTutorial();
        cards.show(this, LOGIN);
    }

    private void routeError(Message m) {
        String code = m.fields().get(0);
        // With only one field, the code itself is shown as the text.
        String text = m.fields().size() > 1 ? m.fields().get(1) : code;
        // DISCONNECTED is checked first, so it wins even during a match. Other errors go to the
        // game, then to login if logged out, and otherwise to the lobby.
        if (code.equals("DISCONNECTED")) {
            // The connection is gone: back to the login screen.
            toLogin();
            login.showMessage("Lost the connection to the server. Log in again to continue.");
        } else if (game != null) {
            game.onMessage(m);
        } else if (!loggedIn) {
            login.showMessage(text);
        } else {
            lobby.onMessage(m);
        }
    }

    private void startMatch(Message m) {
        cancelReturnToLobby();
        removeGame();
        removeTutorial();
        // Forgets the previous match's snapshot before the new GamePanel reads from the
        // connection.
        server.forgetSnapshot();
        game = new GamePanel(server);
        add(game, GAME);
        cards.show(this, GAME);
        // The panel is started before it gets MATCH_START. The lobby is told too, so it can update
        // its own state.
        game.start();
        game.onMessage(m);
        lobby.onMessage(m);
    }

    /** Gives the victory/defeat screen time to read, then returns home. */
    private void scheduleReturnToLobby() {
        // Cancelling first keeps at most one timer pending; a repeated MATCH_END restarts the
        // 6-second wait.
        cancelReturnToLobby();
        returnTimer = new Timer(RETURN_TO_LOBBY_MS, e -> backToLobby());
        returnTimer.setRepeats(false);
        returnTimer.start();
    }

    private void cancelReturnToLobby() {
        if (returnTimer != null) {
            returnTimer.stop();
            returnTimer = null;
        }
    }

    private void backToLobby() {
        // The timer has already fired and does not repeat, so dropping the reference is enough.
        returnTimer = null;
        removeGame();
        lobby.refresh();
        Sound.music("lobby");
        cards.show(this, LOBBY);
    }

    /** Starts a tutorial lesson, unless one is already running. */
    private void startTutorial(TutorialMode mode) {
        // While a lesson runs, further start requests are ignored.
        if (tutorial == null) {
            tutorial = new TutorialPanel(mode,
                    this::endTutorial, () -> {
                        // Moves on to the advanced lesson.
                        removeTutorial();
                        startTutorial(TutorialMode.ADVANCED);
                    });
            add(tutorial, TUTORIAL);
            cards.show(this, TUTORIAL);
            tutorial.start();
        }
    }

    /** Returns to the lobby after a lesson and, if asked, starts an easy match against the AI. */
    private void endTutorial(boolean playAi) {
        removeTutorial();
        lobby.refresh();
        Sound.music("lobby");
        cards.show(this, LOBBY);
        if (playAi) {
            // Sent only after the lobby is showing. The server's MATCH_START then opens the match
            // through startMatch.
            server.send(Message.of(MessageType.PLAY_AI, AiLevel.EASY.name()));
        }
    }

    private void removeTutorial() {
        if (tutorial != null) {
            // Stops the panel before removing it, so it does no more work once detached; the same
            // applies to removeGame.
            tutorial.stop();
            remove(tutorial);
            tutorial = null;
        }
    }

    private void removeGame() {
        if (game != null) {
            game.stop();
            remove(game);
            game = null;
        }
    }
}
