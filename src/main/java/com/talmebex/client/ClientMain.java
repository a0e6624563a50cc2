/*
 * Starts the game client: reads an optional host and port from the command line, starts logging
 * and lobby music, and connects to the game server before any window exists. If the connection
 * fails, it shows an error dialog and exits with status 1. Otherwise it sends a HELLO carrying the
 * protocol version, then builds the window on the Swing event thread. The window's content is a
 * ScreenRouter, whose message polling starts only once the frame is visible.
 */
package com.talmebex.client;

import com.talmebex.client.audio.Sound;
import com.talmebex.client.net.ServerConnection;
import com.talmebex.shared.GameLog;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Protocol;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Game client entry point: plain Java {@link JFrame}. */
public final class ClientMain {

    private static final Logger LOG = Logger.getLogger(ClientMain.class.getName());

    public static final String TITLE = "Rival Keeps";
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    private ClientMain() {}

    public static void main(String[] args) {
        String host = Protocol.DEFAULT_HOST;
        int port = Protocol.DEFAULT_PORT;
        // The loop stops at the second-to-last argument, so args[i + 1] always exists and a
        // trailing flag with no value is ignored. A later flag overrides an earlier one. A
        // non-numeric port makes Integer.parseInt throw, which ends main before any connection is
        // tried.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--host"))      host = args[i + 1];
            else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }

        GameLog.init("client");
        Sound.enable();
        Sound.music("lobby");

        // Connect before any UI is built; without a server there is nothing to show.
        ServerConnection server = new ServerConnection();
        try {
            server.connect(host, port);
        } catch (IOException e) {
            System.err.println("Could not connect to " + host + ":" + port + " (" + e.getMessage() + ")");
            LOG.severe("could not connect to " + host + ":" + port + ": " + e.getMessage());
            showUnreachable(host, port);
            System.exit(1);
            return;
        }
        LOG.info("connected to " + host + ":" + port);
        // The version goes out as a decimal string, before the window exists, so it is the first
        // message the server gets on this connection.
        server.send(Message.of(MessageType.HELLO, Integer.toString(Protocol.VERSION)));

        // Swing components must be built on the event thread, so main hands window creation over
        // and returns.
        SwingUtilities.invokeLater(() -> openWindow(server));
    }

    /** Tells the player, in a dialog, that the game server cannot be reached. */
    private static void showUnreachable(String host, int port) {
        try {
            // invokeAndWait blocks the main thread until the player closes the dialog, so
            // System.exit runs only after the message has been seen.
            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(null,
                    "Could not reach the game server at " + host + ":" + port + ".\n"
                    + "Check your internet connection, then try again. The server may be restarting.",
                    TITLE, JOptionPane.ERROR_MESSAGE));
        } catch (InterruptedException e) {
            // Restores the interrupt flag; main then exits anyway.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            LOG.warning("could not show the error dialog: " + e.getMessage());
        }
    }

    /** Swing work, EDT only. */
    private static void openWindow(ServerConnection server) {
        JFrame frame = new JFrame(TITLE);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ScreenRouter screens = new ScreenRouter(server);
        frame.setContentPane(screens);
        // The content pane's preferred size is 1280x720, set by ScreenRouter, so the frame fits
        // that size and is then locked against resizing.
        frame.pack(); // fit the screens to their preferred size
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Polling starts only after the frame is visible, so no message is routed to a screen that
        // is not shown yet.
        screens.start();
        LOG.info("window opened");
        System.out.println("started");
    }
}
