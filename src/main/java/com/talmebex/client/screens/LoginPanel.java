package com.talmebex.client.screens;

import com.talmebex.client.ui.MenuBackdrop;
import com.talmebex.client.ui.Ui;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The sign-in card.
 *
 * <p>Two buttons, one card: the person chooses whether to sign in or register, and
 * may switch by pressing the other button. Name and password are checked here
 * first so the common mistakes never cost a round trip.
 */
public final class LoginPanel extends MenuBackdrop {

    private static final long serialVersionUID = 1L;

    /** What the card asks of whoever is listening. */
    public interface Actions {
        void logIn(String userName, String password);

        void register(String userName, String password);
    }

    private static final int MIN_PASSWORD = 6;

    /**
     * JPanel is Serializable, so the listener is marked transient and is left out of any
     * serialized form.
     */
    private final transient Actions actions;
    private final JTextField name = Ui.field(16);
    private final JPasswordField password = Ui.passwordField(16);
    private final JButton logIn = Ui.button("Log in", () -> submit(false));
    private final JButton register = Ui.button("Register", () -> submit(true));
    private final JLabel status = Ui.label(" ");

    public LoginPanel(Actions actions) {
        super(new GridBagLayout(), "RIVAL KEEPS");
        this.actions = actions;

        var card = Ui.paper(new GridLayout(0, 1, 0, 8));

        var buttonRow = Ui.panel(new FlowLayout(FlowLayout.CENTER, 12, 0));
        buttonRow.add(logIn);
        buttonRow.add(register);

        card.add(Ui.title("Enter your keep"));
        card.add(Ui.label("User name"));
        card.add(name);
        card.add(Ui.label("Password"));
        card.add(password);
        card.add(buttonRow);
        card.add(status);

        add(card);

        // Enter in the name field only moves focus to the password. Enter in the password field
        // always logs in and never registers.
        name.addActionListener(e -> password.requestFocusInWindow());
        password.addActionListener(e -> submit(false));
    }

    private void submit(boolean registering) {
        String typedName = name.getText().trim();
        String typedPassword = new String(password.getPassword());

        // This is the same name rule PlayPane uses for challenges. It is checked after trimming,
        // so surrounding spaces are dropped, but the password is sent exactly as typed.
        if (!typedName.matches("[A-Za-z0-9_]{3,16}")) {
            status.setText("Use 3 to 16 letters, digits or _ for the name.");
            return;
        }
        // Only the lower bound is checked here, so a password of any greater length reaches the
        // listener.
        if (typedPassword.length() < MIN_PASSWORD) {
            status.setText("The password needs at least " + MIN_PASSWORD + " characters.");
            return;
        }

        // Both buttons stay disabled until showRefusal, showMessage or reset re-enables them.
        setBusy(true);
        status.setText(registering ? "Creating the account..." : "Logging in...");
        if (registering) {
            actions.register(typedName, typedPassword);
        } else {
            actions.logIn(typedName, typedPassword);
        }
    }

    /** The server refused us: tidy the message and let them try again. */
    public void showRefusal(String errorCode) {
        setBusy(false);
        status.setText(switch (errorCode) {
            case "BAD_NAME" -> "Use 3 to 16 letters, digits or _ for the name.";
            case "BAD_PASSWORD" -> "The password needs 6 to 72 characters.";
            case "NAME_TAKEN" -> "That name is taken. Log in, or pick another.";
            case "BAD_CREDENTIALS" -> "Wrong name or password.";
            case "ALREADY_ONLINE" -> "That account is logged in somewhere else.";
            case "SESSION_EXPIRED" -> "Your session ended while you were away. Log in again.";
            case "SERVER_ERROR" -> "The server could not check the account. Try again.";
            // An unknown code is shown to the person exactly as received.
            default -> errorCode;
        });
    }

    /** Shows a message and lets them try again. */
    public void showMessage(String message) {
        setBusy(false);
        status.setText(message);
    }

    /** Clears the password and the status line, and enables the buttons. */
    public void reset() {
        password.setText("");
        setBusy(false);
        status.setText(" ");
    }

    private void setBusy(boolean busy) {
        logIn.setEnabled(!busy);
        register.setEnabled(!busy);
    }
}
