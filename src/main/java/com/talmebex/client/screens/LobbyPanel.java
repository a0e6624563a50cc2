/*
 * Runs the lobby shown after login. A header holds the player's name, rating and a log-out button.
 * The left side holds the friends pane, and the right side holds card-layout tabs for play,
 * leaderboard and stats. A status line sits at the bottom. Outgoing requests go through the send
 * consumer. onMessage dispatches incoming messages by type to the panes, and any type not matched
 * goes to the play pane. myName, set by showLoggedIn, decides whether a STATS reply is the
 * player's own or a friend's head-to-head record, and gates leaderboard and stats requests.
 */
package com.talmebex.client.screens;

import com.talmebex.client.audio.Sound;
import com.talmebex.client.render.Theme;
import com.talmebex.client.ui.MenuBackdrop;
import com.talmebex.client.ui.Ui;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Logged-in hub: friends, play options, leaderboard and stats. */
public final class LobbyPanel extends MenuBackdrop {

    private static final long serialVersionUID = 1L;

    private static final String PLAY = "Play";
    private static final String RANKS = "Leaderboard";
    private static final String STATS = "My stats";

    /**
     * Marked transient, so the consumer is left out when the panel is serialized.
     */
    private final transient Consumer<Message> send;
    private final JLabel who = Ui.title(" ");
    private final JLabel status = Ui.label(" ");
    private final FriendsPane friends;
    private final PlayPane play;
    private final RankPane ranks = new RankPane();
    private final StatsPane stats = new StatsPane();
    private final CardLayout tabs = new CardLayout();
    private final JPanel tabBody = Ui.panel(tabs);

    /**
     * Empty until showLoggedIn; while empty, refresh and showTab send no requests.
     */
    private String myName = "";

    /** Lobby whose tutorial and advanced actions do nothing. */
    public LobbyPanel(Consumer<Message> send) {
        // Chains to the two-argument constructor with a no-op tutorial action.
        this(send, () -> { });
    }

    public LobbyPanel(Consumer<Message> send, Runnable onTutorial) {
        // Chains to the full constructor with a no-op advanced action.
        this(send, onTutorial, () -> { });
    }

    /** @param onTutorial run when the tutorial is chosen.
     *  @param onAdvanced run when the advanced match is chosen. */
    public LobbyPanel(Consumer<Message> send, Runnable onTutorial, Runnable onAdvanced) {
        super(new BorderLayout(12, 10), "RIVAL KEEPS");
        this.send = send;
        // Leave room at the top for the backdrop's title.
        setBorder(BorderFactory.createEmptyBorder(104, 40, 18, 40));
        who.setForeground(Theme.TEXT);
        status.setForeground(Theme.GOLD);
        status.setFont(Theme.font(17));

        play = new PlayPane(send, this::showStatus, onTutorial, onAdvanced);
        // Friends-pane messages pass through this wrapper. For a CHALLENGE, the play pane first
        // learns the challenged name (field 0), and then the message is forwarded.
        friends = new FriendsPane(message -> {
            if (message.type() == MessageType.CHALLENGE) {
                play.challenging(message.fields().get(0));
            }
            send.accept(message);
        }, this::showStatus);

        JPanel top = Ui.panel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        top.add(who);
        top.add(Ui.button("Log out", () -> send.accept(Message.of(MessageType.LOGOUT))));

        JPanel tabRow = Ui.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        tabRow.add(Ui.button(PLAY, () -> showTab(PLAY)));
        tabRow.add(Ui.button(RANKS, () -> showTab(RANKS)));
        tabRow.add(Ui.button(STATS, () -> showTab(STATS)));
        tabBody.add(play, PLAY);
        tabBody.add(ranks, RANKS);
        tabBody.add(stats, STATS);
        JPanel right = Ui.paper(new BorderLayout(8, 12));
        right.add(tabRow, BorderLayout.NORTH);
        right.add(tabBody, BorderLayout.CENTER);

        JPanel middle = Ui.panel(new GridLayout(1, 2, 16, 0));
        JPanel left = Ui.paper(new BorderLayout());
        left.add(friends, BorderLayout.CENTER);
        middle.add(left);
        middle.add(right);
        add(top, BorderLayout.NORTH);
        add(middle, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
    }

    public void showLoggedIn(String name, int rating) {
        // myName must be set before showRating, which builds the header from it.
        myName = name;
        ranks.myName(name);
        showRating(rating);
        play.reset();
        showTab(PLAY);
        showStatus(" ");
    }

    /** Refresh volatile data (stats) from the server. */
    public void refresh() {
        if (!myName.isEmpty()) send.accept(Message.of(MessageType.GET_STATS, myName));
    }

    public void onMessage(Message message) {
        List<String> f = message.fields();
        switch (message.type()) {
            case FRIENDS -> friends.setFriends(f.get(0));
            case FRIEND_REQUESTS -> {
                // setRequests returns true to signal a new request, which plays a sound and shows
                // a status line.
                if (friends.setRequests(f.get(0))) {
                    Sound.play("friend");
                    showStatus("You have a new friend request.");
                }
            }
            // The third field is parsed as an int; non-numeric text throws NumberFormatException.
            case PRESENCE -> friends.presence(f.get(0), f.get(1), Integer.parseInt(f.get(2)));
            case LEADERBOARD -> ranks.setRows(f.get(0));
            case STATS -> onStats(f);
            // A found match clears the status line before the sound plays.
            case MATCH_START -> { play.onMessage(message); showStatus(" "); Sound.play("match_found"); }
            // An incoming challenge switches to the Play tab so the player sees it.
            case CHALLENGE_IN -> { play.onMessage(message); showTab(PLAY); Sound.play("challenge"); }
            // As in the match screen, the second field is preferred as the shown text when
            // present.
            case ERROR -> showStatus(f.size() > 1 ? f.get(1) : f.get(0));
            default -> play.onMessage(message);
        }
    }

    private void onStats(List<String> f) {
        // For the player's own stats, field 1 is the rating. For anyone else, fields 7 and 8 are
        // parsed as ints for the friends pane's head-to-head.
        if (f.get(0).equals(myName)) {
            stats.setStats(f);
            showRating(Integer.parseInt(f.get(1)));
        } else {
            friends.headToHead(f.get(0), Integer.parseInt(f.get(7)),
                    Integer.parseInt(f.get(8)));
        }
    }

    private void showTab(String tab) {
        // The card is switched first, so the tab shows even before login; requests follow only
        // once a name is known, and the Play tab sends none.
        tabs.show(tabBody, tab);
        if (myName.isEmpty()) return;
        if (tab.equals(RANKS)) send.accept(Message.of(MessageType.GET_LEADERBOARD));
        else if (tab.equals(STATS)) send.accept(Message.of(MessageType.GET_STATS, myName));
    }

    private void showRating(int rating) {
        // For name "p1" and rating 1200 this shows "p1  (rating 1200)".
        who.setText(myName + "  (rating " + rating + ")");
    }

    private void showStatus(String text) {
        // Callers pass a single space to blank the line.
        status.setText(text);
    }
}
