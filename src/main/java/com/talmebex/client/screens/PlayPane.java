/*
 * Builds the play menu as a vertical stack of rows and turns button presses into messages for the
 * send consumer, with user-facing text going to the status consumer. Server traffic arrives
 * through onMessage. It updates the queue button, the incoming-challenge banner, and the ids of
 * the current incoming and outgoing challenges. A MATCH_START returns all of this to idle through
 * reset. The queue button sends a join or a leave depending on queued, and queued changes only on
 * a WAITING or CANCELLED status or a reset, never on the press itself.
 */
package com.talmebex.client.screens;

import com.talmebex.client.render.Theme;
import com.talmebex.client.ui.Ui;
import com.talmebex.shared.AiLevel;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Play" pane: the tutorials, a random match, a match against the computer,
 * and challenges by name.
 */
final class PlayPane extends JPanel {

    private final Consumer<Message> send;
    private final Consumer<String> status;

    private final JButton queue = Ui.button("Random match", this::toggleQueue);
    private final JComboBox<String> difficulty = new JComboBox<>(levelLabels());
    private final JButton playAi = Ui.button("Play vs AI", this::playAi);
    private final JTextField challengeName = Ui.field(12);
    private final JPanel banner = Ui.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final JLabel bannerText = Ui.label("");

    /**
     * Mirrors the queue status reported by the server, not the button press.
     */
    private boolean queued;
    /**
     * -1 means none. These ids let challengeUpdated match an update to the banner, to our own
     * challenge, or to neither.
     */
    private long incomingId = -1;
    private long outgoingId = -1;
    /**
     * Named in the status messages. It is set by challenging before the CHALLENGE message goes
     * out, so the PENDING reply can name the player.
     */
    private String outgoingTo = "";
    /**
     * The next free GridBag row. row advances it, and the constructor places a filler below the
     * last row.
     */
    private int rows;

    PlayPane(Consumer<Message> send, Consumer<String> status) {
        // The shorter constructors pass do-nothing runnables, so the tutorial buttons then have no
        // effect.
        this(send, status, () -> {});
    }

    PlayPane(Consumer<Message> send, Consumer<String> status, Runnable showTutorial) {
        this(send, status, showTutorial, () -> {});
    }

    PlayPane(Consumer<Message> send, Consumer<String> status,
             Runnable showTutorial, Runnable showAdvancedTutorial) {
        this.send = send;
        this.status = status;
        setOpaque(false);
        setLayout(new GridBagLayout());

        var queueRow = Ui.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        queueRow.add(queue);

        var aiRow = Ui.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        aiRow.add(playAi);
        aiRow.add(difficulty);

        var byName = Ui.panel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        byName.add(challengeName);
        byName.add(Ui.button("Challenge by name", this::challengeByName));
        challengeName.addActionListener(e -> challengeByName());

        banner.add(bannerText);
        banner.add(Ui.button("Accept", () -> answer(MessageType.CHALLENGE_ACCEPT)));
        banner.add(Ui.button("Decline", () -> answer(MessageType.CHALLENGE_DECLINE)));
        banner.setVisible(false);

        // Two tutorials, side by side.
        var tutorial = Ui.button("Tutorial: learn to play", showTutorial);
        tutorial.setFont(Theme.font(20));
        tutorial.setPreferredSize(new Dimension(260, 52));
        var tutorialRow = Ui.panel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        tutorialRow.add(tutorial);
        tutorialRow.add(Ui.button("Advanced tutorial", showAdvancedTutorial));

        row(Ui.title("Play"));
        row(tutorialRow);
        row(queueRow);
        row(Ui.label("Or play the computer, at the level you choose:"));
        row(aiRow);
        row(Ui.label("Or challenge any online player:"));
        row(byName);
        row(banner);

        // The filler takes all spare vertical space (weighty 1), which keeps the rows packed at
        // the top.
        var pad = new GridBagConstraints();
        pad.gridy = rows;
        pad.weighty = 1;
        add(new JPanel(), pad);
    }

    private void row(JComponent component) {
        var c = new GridBagConstraints();
        c.gridy = rows++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 8, 0);
        add(component, c);
    }

    private static String[] levelLabels() {
        var levels = AiLevel.values();
        var labels = new String[levels.length];
        for (int i = 0; i < levels.length; i++) {
            // The labels keep the order of AiLevel.values(), and playAi relies on that order to
            // map the selected index back to a level.
            labels[i] = levels[i].label();
        }
        return labels;
    }

    /** @param challengedName the player we are challenging, named in the status messages */
    void challenging(String challengedName) {
        outgoingTo = challengedName;
    }

    /** Challenge and queue traffic for the panel to act on. */
    void onMessage(Message message) {
        switch (message.type()) {
            case CHALLENGE_IN -> {
                // Field 0 is the challenge id and field 1 the challenger's name. Only one banner
                // exists, so a new challenge replaces the id and text of the previous one.
                incomingId = Long.parseLong(message.fields().get(0));
                bannerText.setText(message.fields().get(1) + " challenges you!");
                banner.setVisible(true);
            }
            case CHALLENGE_UPDATE -> challengeUpdated(
                    Long.parseLong(message.fields().get(0)), message.fields().get(1));
            case QUEUE_STATUS -> queueUpdated(message.fields().get(0), message.fields().get(1));
            case MATCH_START -> reset();
            default -> { }
        }
    }

    void reset() {
        queued = false;
        queue.setText("Random match");
        playAi.setEnabled(true);
        incomingId = -1;
        outgoingId = -1;
        banner.setVisible(false);
    }

    private void toggleQueue() {
        // queued is left unchanged here. The button text and flag only change when the
        // QUEUE_STATUS reply arrives.
        send.accept(Message.of(queued ? MessageType.QUEUE_LEAVE : MessageType.QUEUE_JOIN));
    }

    private void playAi() {
        var level = AiLevel.values()[difficulty.getSelectedIndex()];
        send.accept(Message.of(MessageType.PLAY_AI, level.name()));
        status.accept("Starting a " + level.label().toLowerCase() + " match against the computer...");
    }

    private void challengeByName() {
        String name = challengeName.getText().trim();
        // A name outside 3 to 16 letters, digits or _ is reported locally and nothing is sent.
        if (!name.matches("[A-Za-z0-9_]{3,16}")) {
            status.accept("Type the player's user name first.");
            return;
        }
        challenging(name);
        send.accept(Message.of(MessageType.CHALLENGE, name));
        status.accept("Challenging " + name + "...");
    }

    private void answer(MessageType type) {
        // The reply is sent only while an incoming id is known. The banner is hidden either way.
        if (incomingId >= 0) {
            send.accept(Message.of(type, Long.toString(incomingId)));
        }
        incomingId = -1;
        banner.setVisible(false);
    }

    private void challengeUpdated(long id, String update) {
        // PENDING is the only place the id of our own challenge is learned. Later updates are
        // matched against it.
        if (update.equals("PENDING")) {
            outgoingId = id;
            status.accept("Waiting for " + outgoingTo + " to answer...");
            return;
        }

        // Any outcome kills the incoming banner too: the offer no longer exists.
        if (id == incomingId) {
            incomingId = -1;
            banner.setVisible(false);
            status.accept("That challenge is over.");
        }
        // This check is independent of the incoming one above. An update matching neither id
        // changes nothing.
        if (id == outgoingId) {
            outgoingId = -1;
            status.accept(switch (update) {
                case "ACCEPTED" -> "Accepted. Starting the match...";
                case "DECLINED" -> outgoingTo + " declined.";
                case "EXPIRED" -> outgoingTo + " did not answer in time.";
                // Any outcome other than ACCEPTED, DECLINED or EXPIRED is shown as a cancellation.
                default -> "The challenge was cancelled.";
            });
        }
    }

    private void queueUpdated(String update, String waitingSeconds) {
        switch (update) {
            case "WAITING" -> {
                queued = true;
                queue.setText("Leave queue");
                playAi.setEnabled(false);
                // Each WAITING update repeats this, refreshing the seconds shown from the
                // message's second field.
                status.accept("Searching for another player... " + waitingSeconds + " s");
            }
            case "CANCELLED" -> {
                queued = false;
                queue.setText("Random match");
                playAi.setEnabled(true);
                status.accept("Left the queue.");
            }
            // Other queue updates are ignored.
            default -> { }
        }
    }
}
