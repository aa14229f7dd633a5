import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The program's fonts. Font 0 is the device font; fonts from 1 are bitmap fonts cut from a glyph
 * image by their metrics: the glyph height, then per glyph its char (2 bytes), x (2 bytes) and
 * width (1 byte). Text is drawn with y at the line's bottom; anchor 0 centre, 1 left, 2 right.
 */
final class FontSet {
    static FontSet current;

    Font deviceFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Image[] images;
    byte[][] metrics;
    int[] tracking, leading;

    private FontSet(int count) {
        images = new Image[count];
        metrics = new byte[count][];
        tracking = new int[count];
        leading = new int[count];
    }

    static FontSet getInstance(int count) {
        if (current == null) {
            current = new FontSet(count);
        }
        return current;
    }

    void load(int font, Image image, byte[] glyphMetrics, int glyphTracking, int lineLeading) {
        images[font] = image;
        metrics[font] = glyphMetrics;
        tracking[font] = glyphTracking;
        leading[font] = lineLeading;
    }

    // offset of the glyph's record in the metrics, or -1 when the font has no such glyph
    private int glyph(int font, char c) {
        byte[] m = metrics[font];
        // Byte 0 is the glyph height, so records start at offset 1 and take 5 bytes each. The
        // bound skips a trailing partial record.
        for (int i = 1; i + 4 < m.length; i += 5) {
            // The char is stored high byte first. The & 0xFF masks stop a negative byte from
            // sign-extending into the other half.
            if ((char) ((m[i] & 0xFF) << 8 | m[i + 1] & 0xFF) == c) {
                return i;
            }
        }
        return -1;
    }

    int lineHeight(int font) {
        // For a bitmap font this is glyph height plus leading, e.g. 12 + 2 = 14.
        return font == 0 ? deviceFont.getHeight() : metrics[font][0] + leading[font];
    }

    int stringWidth(String text, int font) {
        if (font == 0) {
            return deviceFont.stringWidth(text);
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int k = glyph(font, text.charAt(i));
            // A char the font lacks adds no width, and draw skips it in the same way, so the two
            // always agree.
            if (k >= 0) {
                width += metrics[font][k + 4] + tracking[font];
            }
        }
        return width;
    }

    void draw(Graphics g, int font, String text, int x, int y, int anchor) {
        if (anchor == 0) {
            x -= stringWidth(text, font) >> 1;
        } else if (anchor == 2) {
            x -= stringWidth(text, font);
        }
        if (font == 0) {
            g.setFont(deviceFont);
            g.setColor(0xFFFFFF);
            g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        byte[] m = metrics[font];
        for (int i = 0; i < text.length(); i++) {
            int k = glyph(font, text.charAt(i));
            if (k >= 0) {
                // The glyph is cut at its 2-byte x in the image and drawn from its top, which is y
                // minus the glyph height, because y is the line's bottom.
                g.drawRegion(images[font], (m[k + 2] & 0xFF) << 8 | m[k + 3] & 0xFF, 0, m[k + 4], m[0], Sprite.TRANS_NONE, x,
                        y - m[0], Graphics.LEFT | Graphics.TOP);
                x += m[k + 4] + tracking[font];
            }
        }
    }

    // the text broken at spaces into lines no wider than width
    Vector wrap(int font, String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // The <= takes the word after the last space. A trailing space adds an empty word, and
        // empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // Only a non-empty line is broken, so a single word wider than width stays whole on
            // its own line.
            if (line.length() > 0 && stringWidth(joined, font) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        return lines;
    }
}
