/*
 * Overlay thrown over a running match, with two modes that share one button list: the menu with
 * volume rows, back and surrender, and a yes/no question card. Opening either mode rebuilds the
 * buttons and sets the card's height and top, so draw and click use the same rectangles. click
 * runs the first button that holds the point. Surrender replaces the menu with a question card
 * whose Yes runs the action given to onSurrender.
 */
package com.talmebex.client.screens;

import com.talmebex.client.ClientMain;
import com.talmebex.client.audio.Sound;
import com.talmebex.client.render.Theme;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/** The small menu thrown over a running match: sound levels on top, a way back to the
 *  battle below them, and a surrender that asks for confirmation. Also shows yes/no
 *  questions, drawn centred over the screen. */
final class GameMenu {

    /**
     * Card width in pixels.
     */
    private static final int W = 440;
    /**
     * Horizontal centre of the window, which every rectangle is placed from.
     */
    private static final int CX = ClientMain.WIDTH / 2;

    private record Button(Rectangle bounds, String label, boolean red, Runnable action) { }

    private final List<Button> buttons = new ArrayList<>();
    private boolean open;
    private String title = "";
    private String question;          // non-null while this is the yes/no question card
    private Runnable onYes;
    /**
     * A no-op, so confirming surrender before any action is registered does nothing.
     */
    private Runnable onSurrender = () -> { };
    /**
     * Set by ask and showMenu, and read by draw.
     */
    private int top;
    private int height;

    void onSurrender(Runnable action) {
        onSurrender = action;
    }

    boolean isOpen() {
        return open;
    }

    void toggle() {
        if (open) {
            close();
        } else {
            showMenu();
        }
    }

    void close() {
        open = false;
        Sound.play("click");
    }

    /** A yes/no question card. */
    void ask(String heading, String text, Runnable yes) {
        open = true;
        title = heading;
        question = text;
        onYes = yes;
        height = 190;
        top = (ClientMain.HEIGHT - height) / 2;
        buttons.clear();
        // Two 150-wide buttons at 50 and 240 from the card's left edge leave 50 px margins on both
        // sides: 50+150+40+150+50 = 440.
        buttons.add(new Button(new Rectangle(CX - W / 2 + 50, top + 118, 150, 46),
                "Yes", true, this::answerYes));
        buttons.add(new Button(new Rectangle(CX - W / 2 + 240, top + 118, 150, 46),
                "No", false, this::close));
        Sound.play("challenge");
    }

    private void showMenu() {
        open = true;
        title = "Menu";
        question = null;
        height = 330;
        top = (ClientMain.HEIGHT - height) / 2;
        buttons.clear();
        // CX - 170, with buttons W - 100 = 340 wide, keeps 50 px margins inside the 440 card.
        int x = CX - W / 2 + 50;
        volumeRow(top + 70, false);
        volumeRow(top + 130, true);
        buttons.add(new Button(new Rectangle(x, top + 200, W - 100, 46),
                "Back to the battle", false, this::close));
        buttons.add(new Button(new Rectangle(x, top + 256, W - 100, 46),
                "Surrender", true, () -> ask("Surrender",
                        "Give up this match? The other lord wins.", onSurrender)));
        Sound.play("click");
    }

    /** The [-] and [+] buttons of one volume row. */
    private void volumeRow(int y, boolean music) {
        // The minus sits at CX+10 to CX+56 and the plus at CX+140; drawVolume centres the level at
        // CX+98, midway between them.
        buttons.add(new Button(new Rectangle(CX + 10, y, 46, 42), "-", false,
                () -> changeVolume(music, -1)));
        buttons.add(new Button(new Rectangle(CX + 140, y, 46, 42), "+", false,
                () -> changeVolume(music, 1)));
    }

    private static void changeVolume(boolean music, int by) {
        if (music) {
            Sound.musicLevel(Sound.musicLevel() + by);
        } else {
            Sound.effectsLevel(Sound.effectsLevel() + by);
            // Only effects changes play a sample sound.
            Sound.play("coin");
        }
    }

    private void answerYes() {
        // The action is kept and the card closed before it runs, so an action that opens another
        // card is not closed straight after.
        Runnable action = onYes;
        open = false;
        if (action != null) {
            action.run();
        }
    }

    void click(int mouseX, int mouseY) {
        // Iterates over a copy because an action such as Surrender calls ask, which clears and
        // refills the list during the loop.
        for (Button button : List.copyOf(buttons)) {
            if (button.bounds().contains(mouseX, mouseY)) {
                button.action().run();
                return;
            }
        }
    }

    void enter() {
        // Enter does nothing on the plain menu.
        if (open && question != null) {
            answerYes();                    // Enter on the question means Yes
        }
    }

    void draw(Graphics2D g) {
        if (!open) {
            return;
        }
        g.setColor(Theme.SHADE);
        g.fillRect(0, 0, ClientMain.WIDTH, ClientMain.HEIGHT);
        Theme.panel(g, Theme.Panel.PAPER, CX - W / 2, top, W, height, 0.6);
        Theme.ribbon(g, Theme.Ribbon.BLUE, CX - W / 2 - 24, top - 26, W + 48, 70);
        Theme.centered(g, title, CX, top + 20, Theme.font(28), Theme.TEXT);

        if (question != null) {
            g.setFont(Theme.font(17));
            g.setColor(Theme.INK);
            // Centred by measuring the text in the font just set.
            g.drawString(question, CX - g.getFontMetrics().stringWidth(question) / 2, top + 88);
        } else {
            drawVolume(g, "Sound", Sound.effectsLevel(), top + 70);
            drawVolume(g, "Music", Sound.musicLevel(), top + 130);
        }

        for (Button button : buttons) {
            Rectangle r = button.bounds();
            Theme.panel(g, button.red() ? Theme.Panel.BUTTON_RED : Theme.Panel.BUTTON,
                    r.x, r.y, r.width, r.height, 0.35);
            Theme.centered(g, button.label(), r.x + r.width / 2, r.y + r.height / 2 + 4,
                    Theme.font(20), Theme.TEXT);
        }
    }

    private static void drawVolume(Graphics2D g, String label, int level, int y) {
        g.setFont(Theme.font(20));
        g.setColor(Theme.INK);
        g.drawString(label, CX - W / 2 + 40, y + 29);
        // A level of 0 reads "off".
        Theme.centered(g, level == 0 ? "off" : Integer.toString(level), CX + 98, y + 29,
                Theme.font(22), Theme.GOLD);
    }
}
