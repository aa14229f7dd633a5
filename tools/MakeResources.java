/*
 * Generates every binary resource the game loads and writes each file under one resources folder.
 * main creates the shrine subfolder first, then runs each generator in turn, and each generator
 * saves its output through write. The string, font and sound files share pack's layout of a count
 * followed by length-prefixed entries, levels and artefacts are fixed-size records, and the images
 * are flat-colour PNGs made by frames and block. The only randomness is a seeded Random, so
 * repeated runs give the same level layouts.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Makes the game's binary resources in src/main/resources: the string packs from
 * tools/strings_*.txt, the levels and artefacts, the font pack (glyphs drawn from DejaVu Sans),
 * the sound pack (MIDI) and the placeholder images (flat colours, one per frame).
 * Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * Every path given to write is relative to this folder, so the program has to run from the
     * project folder.
     */
    static final String folder = "src/main/resources/";
    static final String[] signs = {"capricorn", "aquarius", "pisces", "aries", "taurus", "gemini",
            "cancer", "leo", "virgo", "libra", "scorpio", "sagittarius"};
    /**
     * The order of this string sets the order and x offset of each glyph in the font strip and its
     * metrics, and every character added widens the strip.
     */
    static final String glyphs = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`"
            + "abcdefghijklmnopqrstuvwxyz{|}~áčďéěíňóřšťúůýžÁČĎÉĚÍŇÓŘŠŤÚŮÝŽçñàèùâêîôûäöüßÄÖÜ";

    public static void main(String[] args) throws Exception {
        // This has to come before any write, because FileOutputStream does not create missing
        // folders; making the shrine child also creates the resources folder itself.
        new File(folder + "shrine").mkdirs();
        strings("en");
        strings("cs");
        levels();
        artefacts();
        font();
        sounds();
        images();
    }

    /**
     * Replaces any existing file of that name inside folder.
     */
    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(folder + name);
        out.write(data);
        out.close();
    }

    // a pack: an entry count, then each entry as its length and its bytes
    static byte[] pack(Vector entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count and lengths are big-endian ints from DataOutputStream, so an empty vector
        // gives just four zero bytes.
        out.writeInt(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            byte[] entry = (byte[]) entries.elementAt(i);
            out.writeInt(entry.length);
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    static void strings(String code) throws Exception {
        // Fills 207 empty slots, for ids 0 to 206, so ids missing from the text file still exist
        // as zero-length entries and every string pack has 207 entries.
        Vector texts = new Vector();
        for (int i = 0; i <= 206; i++) {
            texts.addElement(new byte[0]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("tools/strings_" + code + ".txt"), "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            int tab = line.indexOf('\t');
            // Each line is an id, a tab and the text. Lines starting with # and lines without a
            // tab after the first character are skipped, and a later line with the same id
            // replaces the earlier one. An id above 206 makes setElementAt throw, and a
            // non-numeric id throws NumberFormatException.
            if (!line.startsWith("#") && tab > 0) {
                texts.setElementAt(line.substring(tab + 1).getBytes("UTF-8"), Integer.parseInt(line.substring(0, tab)));
            }
        }
        in.close();
        write("CoA_MTF_" + code + "_0", pack(texts));
    }

    // 59 records: 47 levels and stage breaks at 3, 8, ..., 53 and 58 (layout byte 0 is -2, byte 1 the stage)
    static void levels() throws Exception {
        // With a fixed seed the layouts repeat on every run, but any added or removed draw shifts
        // every later level's layout.
        Random random = new Random(7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is the record count, then a zero byte.
        out.writeByte(59);
        out.writeByte(0);
        int level = 0;
        for (int record = 0; record < 59; record++) {
            byte[] layout = new byte[64];
            /**
             * record % 5 == 3 selects records 3, 8, …, 58, which are twelve breaks. Record 8 gets
             * stage byte 8 / 5 + 1 = 2, and record 58 gets 12.
             */
            boolean stageBreak = record % 5 == 3;
            if (stageBreak) {
                layout[0] = -2;
                layout[1] = (byte) (record / 5 + 1);
            } else {
                // Every cell starts as 1, the value place treats as free.
                java.util.Arrays.fill(layout, (byte) 1);
                // bottom corners cut away on every third level
                if (level % 3 == 2) {
                    layout[56] = layout[63] = 0;
                }
                // Level 22 gives 1 + 22 % 3 + 1 = 3 shards, all in rows 0 to 3.
                int shards = 1 + level % 3 + (level > 20 ? 1 : 0);
                for (int s = 0; s < shards; s++) {
                    layout[place(random, layout, 0, 3)] = 2;
                }
                for (int i = 0; i < 1 + level % 2; i++) {
                    // Odd levels get two items and even levels one, each valued 3 to 7, in rows 0
                    // to 4.
                    layout[place(random, layout, 0, 4)] = (byte) (3 + random.nextInt(5));
                }
                for (int i = 0; i < level % 4; i++) {
                    // Levels above 10 take the 45 branch for the first item without calling
                    // nextInt. Level 11, for example, gets three items in rows 2 to 7, the first
                    // worth 45 and the others 15 or 30.
                    layout[place(random, layout, 2, 7)] = (byte) (level > 10 && i == 0 ? 45 : 15 * (1 + random.nextInt(2)));
                }
            }
            /**
             * Each record is 92 bytes: a level byte, 64 layout bytes, a short, three ints, a byte
             * and three ints. Breaks zero everything but the layout. The short is 180 minus the
             * level, so level 0 gets 180 and level 46 gets 134.
             */
            out.writeByte(stageBreak ? 0 : level);
            out.write(layout);
            out.writeShort(stageBreak ? 0 : 180 - level);
            out.writeInt(stageBreak ? 0 : 8192);
            out.writeInt(stageBreak ? 0 : 16384);
            out.writeInt(stageBreak ? 0 : 24576);
            out.writeByte(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            /**
             * Only real levels advance the count, so breaks use no number: record 4, which follows
             * the break at 3, is level 3.
             */
            if (!stageBreak) {
                level++;
            }
        }
        write("levels.bin", bytes.toByteArray());
    }

    // a free cell (still a random chip) in rows first..last
    static int place(Random random, byte[] layout, int first, int last) {
        int cell;
        do {
            // The row is picked from first to last and the column from 0 to 7, giving the index
            // row * 8 + column. The loop retries until the cell still holds 1, so an earlier shard
            // or item, or a cut corner at 56 or 63, is never overwritten.
            cell = (first + random.nextInt(last - first + 1)) * 8 + random.nextInt(8);
        } while (layout[cell] != 1);
        return cell;
    }

    // 47 artefacts of 13 bytes: size, 0, piece count, then x/y of up to 5 pieces
    static void artefacts() throws Exception {
        byte[] data = new byte[47 * 13];
        for (int a = 0; a < 47; a++) {
            // Artefacts have 3, 4, 5 pieces in turn. Byte 1 and unused piece slots stay zero.
            int pieces = 3 + a % 3;
            data[a * 13] = 40;
            data[a * 13 + 2] = (byte) pieces;
            for (int p = 0; p < pieces; p++) {
                // Piece p sits at x = 8p, with y alternating 0 and 20, so artefact 2's fifth piece
                // is at 32, 0.
                data[a * 13 + 3 + 2 * p] = (byte) (p * 8);
                data[a * 13 + 4 + 2 * p] = (byte) (p % 2 * 20);
            }
        }
        write("levels_ispy_artefact.bin", data);
    }

    // font 1: a glyph strip and its metrics (height, then char, x and width of each glyph)
    static void font() throws Exception {
        Font font = new Font("DejaVu Sans", Font.BOLD, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.getGraphics().getFontMetrics(font);
        // The strip is ascent plus descent high. Each glyph cell is its advance plus 2, leaving a
        // pixel on each side for the outline.
        int height = fm.getAscent() + fm.getDescent();
        int width = 0;
        for (int i = 0; i < glyphs.length(); i++) {
            width += fm.charWidth(glyphs.charAt(i)) + 2;
        }
        BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        // With antialiasing off, every pixel is either outline, fill or transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        ByteArrayOutputStream metrics = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(metrics);
        out.writeByte(height);
        int x = 0;
        for (int i = 0; i < glyphs.length(); i++) {
            char c = glyphs.charAt(i);
            int w = fm.charWidth(c) + 2;
            // a dark outline, then the glyph
            g.setColor(Color.BLACK);
            // The values of d shift the dark copy one pixel left, right, up and down. The fill
            // drawn afterwards at x + 1 covers the centre and leaves a one-pixel outline.
            for (int d = 0; d < 4; d++) {
                g.drawString(String.valueOf(c), x + 1 + (d == 0 ? -1 : d == 1 ? 1 : 0), fm.getAscent() + (d == 2 ? -1 : d == 3 ? 1 : 0));
            }
            g.setColor(new Color(0xFFE060));
            g.drawString(String.valueOf(c), x + 1, fm.getAscent());
            // For each glyph the metrics store the char as two bytes, the x offset as a short and
            // the width as a byte.
            out.writeChar(c);
            out.writeShort(x);
            out.writeByte(w);
            x += w;
        }
        // Entry 0 of the font pack is the PNG strip and entry 1 the metrics.
        Vector entries = new Vector();
        entries.addElement(png(sheet));
        entries.addElement(metrics.toByteArray());
        write("font_0", pack(entries));
    }

    // sound 0 game music, sound 1 menu music
    static void sounds() throws Exception {
        Vector entries = new Vector();
        // Each array is a list of MIDI note numbers, and midi plays it through twice.
        entries.addElement(midi(new int[]{60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65}));
        entries.addElement(midi(new int[]{57, 60, 64, 60, 55, 59, 62, 59, 53, 57, 60, 57}));
        write("sound_0", pack(entries));
    }

    static byte[] midi(int[] notes) throws Exception {
        // At 4 ticks per quarter note, note i runs from tick 2i to 2i + 2. Twelve notes played
        // twice end at tick 48, which is twelve quarter notes.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length * 2; i++) {
            int note = notes[i % notes.length];
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), i * 2));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), i * 2 + 2));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written as a type 0 MIDI file holding the single track.
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int colour(int i) {
        // The hue steps by 0.17 per index and wraps at 1, so index 6 gives hue 0.02, near index 0.
        return Color.HSBtoRGB((i * 0.17f) % 1f, 0.75f, 0.9f);
    }

    // frames of w x h in a grid of columns x rows, each frame one flat colour
    static void frames(String name, int w, int h, int columns, int rows, int seed) throws Exception {
        // An inset of 1 leaves a one-pixel transparent border round each frame.
        frames(name, w, h, columns, rows, seed, 1);
    }

    static void frames(String name, int w, int h, int columns, int rows, int seed, int inset) throws Exception {
        BufferedImage image = new BufferedImage(w * columns, h * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // With inset 0, a whole row shares colour seed + r and the frames fill completely;
                // otherwise each frame gets seed + r * columns + c.
                g.setColor(new Color(colour(seed + (inset == 0 ? r : r * columns + c))));
                g.fillRect(c * w + inset, r * h + inset, w - 2 * inset, h - 2 * inset);
            }
        }
        write(name, png(image));
    }

    // a transparent w x h image with one flat block
    static void block(String name, int w, int h, int x, int y, int bw, int bh, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(x, y, bw, bh);
        write(name, png(image));
    }

    static void images() throws Exception {
        // The seeds are spaced by each image's frame count, so no two of these images share an
        // index: chips uses 0–4, bonus 5–15, energy 16–17 and so on up to bonus_cursor at 50.
        frames("chips.png", 20, 20, 1, 5, 0);
        // An inset of 5 leaves a 10×10 block centred in each 20×20 frame.
        frames("bonus.png", 20, 20, 11, 1, 5, 5);
        frames("energy.png", 20, 20, 1, 2, 16);
        frames("bullet.png", 20, 20, 2, 1, 18);
        frames("chips_die.png", 20, 20, 8, 1, 20);
        frames("chips_back.png", 20, 20, 4, 1, 28);
        frames("hud_bonus.png", 20, 20, 4, 1, 32);
        frames("score_font.png", 8, 12, 13, 1, 36);
        frames("cursor.png", 8, 8, 1, 1, 49);
        frames("bonus_cursor.png", 14, 14, 1, 1, 50);
        block("plate_top.png", 176, 30, 0, 0, 176, 30, 0x303048);
        block("plate_bottom.png", 176, 30, 0, 0, 176, 30, 0x303048);
        int[] slots = {0, 61, 115, 139};
        for (int i = 0; i < 4; i++) {
            // Each highlight is a 24-wide block centred on its slot's x, so slot 0 starts at −12
            // with half of it outside the image.
            block("hud_highlight" + (i + 1) + ".png", 176, 30, slots[i] - 12, 2, 24, 26, colour(52 + i));
        }
        block("zodiacwheel_logo_overlay.png", 176, 30, 79, 3, 16, 16, 0xFFFFFF);
        for (int i = 1; i <= 6; i++) {
            block("zodiacwheel_overlay" + i + ".png", 176, 30, 66 + i * 6, 22, 5, 6, colour(56 + i));
        }
        for (int s = 0; s < 12; s++) {
            frames(signs[s] + "-shards.png", 20, 20, 7, 5, 70 + s * 3, 5);
            frames("shrine/stat_" + signs[s] + ".png", 40, 40, 1, 1, 110 + s);
            // The sign overlays are 12×50 columns at x = 8 + 13s, side by side from x 8 to 163.
            block("shrine/" + signs[s] + "_overlay.png", 176, 100, 8 + s * 13, 40, 12, 50, colour(130 + s));
        }
        block("shrine/zodiac_wheel.png", 176, 100, 0, 0, 176, 100, 0x404060);
        block("map_top.png", 176, 20, 0, 0, 176, 20, 0x203020);
        // Fourteen map images, map_0 to map_13.
        for (int m = 0; m <= 13; m++) {
            frames("map_" + m + ".png", 176, 100, 1, 1, 150 + m);
        }
        frames("main_menu_logo.png", 120, 60, 1, 1, 170);
        frames("arrows.png", 16, 24, 2, 2, 171);
        frames("buttons.png", 12, 24, 3, 2, 175, 0);
        block("background.png", 16, 16, 0, 0, 16, 16, 0x102030);
        frames("publisher_logo.png", 100, 50, 1, 1, 181);
    }
}
