import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The message box drawn over the screen: a panel with a text, closed by a key, a tap or its time.
 * offsetX shifts it with the board.
 */
final class Hud {
    int offsetX = 0;
    int width, height, textId, timeLeft;

    void show(int width, int height, int textId, int time) {
        this.width = width;
        this.height = height;
        this.textId = textId;
        timeLeft = time;
    }

    void update(long frameTime) {
        // A time of 0 or less closes the message on the first update.
        timeLeft -= frameTime;
        if (timeLeft <= 0) {
            Game.messageVisible = false;
        }
    }

    void paint(Graphics g) {
        g.translate(offsetX, 0);
        Game.drawPanel(g, width, height);
        int lineHeight = FontSet.current.lineHeight(0);
        try {
            // The text wraps inside the panel less an inset on each side, e.g. 200 - 16 = 184.
            Vector lines = FontSet.current.wrap(0, ResourceLoader.lookupString(textId, Game.strings), width - 2 * Game.textInsets[0]);
            // The block is centred, and y is the first line's bottom. Three 14-pixel lines on a
            // 320 screen give (320 - 42) / 2 + 14 = 153.
            MenuScreen.drawTextById(g, Game.screenWidth >> 1, (Game.screenHeight - lines.size() * lineHeight >> 1) + lineHeight, textId, 0, 0,
                    true, width - 2 * Game.textInsets[0], 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Undoes the shift so later drawing is not offset.
        g.translate(-offsetX, 0);
    }
}
