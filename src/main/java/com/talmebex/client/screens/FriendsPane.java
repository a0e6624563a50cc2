/*
 * Lobby side panel that turns server strings into two list models, and user actions into messages
 * passed to the send consumer. Short feedback goes to the status consumer. setFriends replaces the
 * friends list and presence patches it. Selecting a friend enables the buttons and asks the server
 * once for the head-to-head record; the reply comes back through headToHead and is shown only if
 * that friend is still selected. setRequests replaces the request list and tells the caller
 * whether it grew. Accept and Decline send the chosen requester's name.
 */
package com.talmebex.client.screens;

import com.talmebex.client.ui.Ui;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** The friends panel of the lobby: the list, the challenge button, the
 *  add-a-friend row, and the pending requests. */
final class FriendsPane extends JPanel {

    /**
     * Every outgoing server message goes through this.
     */
    private final Consumer<Message> send;
    /**
     * Receives the short feedback lines shown to the user.
     */
    private final Consumer<String> status;

    private final DefaultListModel<Friend> friendModel = new DefaultListModel<>();
    private final JList<Friend> friends = Ui.list(friendModel);
    private final DefaultListModel<String> requestModel = new DefaultListModel<>();
    private final JList<String> requests = Ui.list(requestModel);

    private final JTextField addName = Ui.field(12);
    private final JButton challenge = Ui.button("Challenge", this::challengeSelected);
    private final JButton remove = Ui.button("Remove", this::removeSelected);
    private final JLabel record = Ui.label(" ");

    /** Whose head-to-head was last asked of the server. */
    private String askedAbout;

    FriendsPane(Consumer<Message> send, Consumer<String> status) {
        this.send = send;
        this.status = status;
        setOpaque(false);
        setLayout(new BorderLayout(6, 6));

        friends.setCellRenderer(new FriendRow());
        // Buttons follow every selection event, but the stats request waits until the selection
        // settles, so dragging across rows sends nothing.
        friends.addListSelectionListener(e -> {
            updateButtons();
            if (!e.getValueIsAdjusting()) {
                askHeadToHead();
            }
        });

        JPanel friendButtons = Ui.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        friendButtons.add(challenge);
        friendButtons.add(remove);
        JPanel addRow = Ui.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        addRow.add(addName);
        addRow.add(Ui.button("Add friend", this::addFriend));
        // Pressing Enter in the name field does the same as the Add friend button.
        addName.addActionListener(e -> addFriend());

        // Three rows of equal height: the record line, the friend buttons and the add row.
        JPanel underFriends = Ui.panel(new GridLayout(3, 1, 0, 6));
        underFriends.add(record);
        underFriends.add(friendButtons);
        underFriends.add(addRow);

        JPanel top = Ui.panel(new BorderLayout(6, 6));
        top.add(Ui.title("Friends"), BorderLayout.NORTH);
        top.add(Ui.scroll(friends), BorderLayout.CENTER);
        top.add(underFriends, BorderLayout.SOUTH);

        JPanel requestButtons = Ui.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        requestButtons.add(Ui.button("Accept", () -> answer(MessageType.FRIEND_ACCEPT)));
        requestButtons.add(Ui.button("Decline", () -> answer(MessageType.FRIEND_DECLINE)));

        JPanel bottom = Ui.panel(new BorderLayout(6, 6));
        bottom.add(Ui.title("Friend requests"), BorderLayout.NORTH);
        bottom.add(Ui.scroll(requests), BorderLayout.CENTER);
        bottom.add(requestButtons, BorderLayout.SOUTH);
        requests.setVisibleRowCount(3);

        add(top, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        // Nothing is selected yet, so Challenge and Remove start disabled.
        updateButtons();
    }

    /** Replaces the list, keeping the selection if that friend is still there. */
    void setFriends(String flat) {
        // Read before clearing, because clearing the model drops the selection.
        Friend selected = friends.getSelectedValue();
        friendModel.clear();
        for (Friend friend : Friend.parse(flat)) {
            friendModel.addElement(friend);
            // Matched by name, since a refreshed entry may have a new status or rating and so not
            // equal the old record.
            if (selected != null && selected.name().equals(friend.name())) {
                friends.setSelectedValue(friend, true);
            }
        }
        updateButtons();
    }

    void presence(String friend, String newStatus, int rating) {
        // Every entry with that name is replaced with a new record; a name not in the list changes
        // nothing.
        for (int i = 0; i < friendModel.size(); i++) {
            if (friendModel.get(i).name().equals(friend)) {
                friendModel.set(i, new Friend(friend, newStatus, rating));
            }
        }
        updateButtons();
    }

    /** The little record under the list. */
    void headToHead(String friend, int myWins, int theirWins) {
        // A reply that arrives after the user picked someone else is dropped.
        Friend selected = friends.getSelectedValue();
        if (selected != null && selected.name().equals(friend)) {
            record.setText(recordText(friend, myWins, theirWins));
        }
    }

    static String recordText(String friend, int myWins, int theirWins) {
        return "Head-to-head:  You " + myWins + " - " + theirWins + " " + friend;
    }

    private void askHeadToHead() {
        Friend selected = friends.getSelectedValue();
        // The old record is blanked on every selection change until the reply refills it.
        record.setText(" ");
        // askedAbout stops a repeat GET_STATS while the same friend stays chosen. Clearing it when
        // nothing is selected lets the next pick of that friend ask again.
        if (selected != null && !selected.name().equals(askedAbout)) {
            askedAbout = selected.name();
            send.accept(Message.of(MessageType.GET_STATS, selected.name()));
        } else if (selected == null) {
            askedAbout = null;
        }
    }

    /** Returns true when the request list grew. */
    boolean setRequests(String flat) {
        // Only a higher count returns true: two requests becoming three does, but two becoming a
        // different two does not.
        int before = requestModel.size();
        requestModel.clear();
        if (!flat.isEmpty()) {
            for (String name : flat.split(";")) {
                requestModel.addElement(name);
            }
        }
        return requestModel.size() > before;
    }

    private void challengeSelected() {
        Friend target = friends.getSelectedValue();
        // Repeats the enabled check, so nothing is sent for someone outside the lobby.
        if (target != null && target.canChallenge()) {
            send.accept(Message.of(MessageType.CHALLENGE, target.name()));
            status.accept("Challenging " + target.name() + "...");
        }
    }

    private void removeSelected() {
        Friend target = friends.getSelectedValue();
        if (target != null) {
            send.accept(Message.of(MessageType.FRIEND_REMOVE, target.name()));
        }
    }

    private void addFriend() {
        String name = addName.getText().trim();
        // Needs 3 to 16 letters, digits or underscores; otherwise nothing is sent and the typed
        // text stays.
        if (!name.matches("[A-Za-z0-9_]{3,16}")) {
            status.accept("Type the friend's user name first.");
            return;
        }
        send.accept(Message.of(MessageType.FRIEND_REQUEST, name));
        status.accept("Friend request sent to " + name + ".");
        addName.setText("");
    }

    private void answer(MessageType type) {
        String from = requests.getSelectedValue();
        // With exactly one pending request, it is answered even if unselected.
        if (from == null && requestModel.size() == 1) {
            from = requestModel.get(0);
        }
        if (from == null) {
            status.accept("Pick a request first.");
            return;
        }
        send.accept(Message.of(type, from));
    }

    private void updateButtons() {
        Friend selected = friends.getSelectedValue();
        challenge.setEnabled(selected != null && selected.canChallenge());
        remove.setEnabled(selected != null);
    }
}
