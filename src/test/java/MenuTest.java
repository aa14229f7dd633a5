/*
 * Exercises the menu screen from the main menu (state 3), reached in @Before. The tests cover the
 * main picker at layouts[3][0][1] stepped by keys, soft keys and taps, and the Extras entry
 * skipped when disabled. They also cover the options screen and its saved settings, the high-score
 * and about screens, and the Extras prompt whose address reaches RecordingDevice.requests. Menu
 * states are waited on by number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MenuTest {
    MenuScreen menu = Game.instance.menu;

    @Before
    public void mainMenu() throws Exception {
        // States 0 and 1 come before the main menu at a first start, so only then is the way
        // through the language choice taken.
        if (menu.state == 1 || menu.state == 0) {
            Person.toMainMenu();
        }
        Person.waitMenu(3);
    }

    @Test
    public void pickerStepsThroughTheEntriesByKeysSoftKeysAndTaps() throws Exception {
        // Index 1 of a layout row holds the picker's current value, set here to 0, Play.
        menu.layouts[3][0][1] = 0;
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            Person.act(Canvas.RIGHT);
            seen[i] = menu.layouts[3][0][1];
        }
        // Play, Options, High scores, About, Extras (the jad names an address), Exit, Play
        assertEquals("[1, 2, 3, 4, 5, 0]", java.util.Arrays.toString(seen));
        Person.act(Canvas.LEFT);
        assertEquals(5, menu.layouts[3][0][1]);
        // the picker: a tap on its right quarter steps on, in its middle it opens the entry
        int[] row = menu.layouts[3][0];
        Person.tap(row[3] + row[5] - 2, row[4] + 10);
        assertEquals(0, menu.layouts[3][0][1]);
        Person.tap(row[3] + 2, row[4] + 10);
        assertEquals(5, menu.layouts[3][0][1]);
        Person.tap(row[3] + row[5] / 2, row[4] + 10);
        // The middle tap opens the current value 5, Exit, whose prompt is state 6.
        assertEquals(6, menu.state);
        // right soft key on the exit prompt: No
        Person.press(Game.rightSoftKey);
        Person.waitMenu(3);
        // right soft key in the main menu: the last entry, Exit, then its prompt
        menu.layouts[3][0][1] = 0;
        Person.press(Game.rightSoftKey);
        Person.waitMenu(6);
        assertEquals(5, menu.layouts[3][0][1]);
        Person.press(Game.rightSoftKey);
        Person.waitMenu(3);
    }

    @Test
    public void unavailableExtrasEntryIsSkippedBothWays() throws Exception {
        // With Extras off, value 4 is skipped: Right from 3 gives 5 and Left from 5 gives 3. The
        // finally block turns it back on for later tests.
        Game.extrasEnabled = false;
        try {
            menu.layouts[3][0][1] = 3;
            Person.act(Canvas.RIGHT);
            assertEquals(5, menu.layouts[3][0][1]);
            Person.act(Canvas.LEFT);
            assertEquals(3, menu.layouts[3][0][1]);
        } finally {
            Game.extrasEnabled = true;
        }
    }

    @Test
    public void optionsApplyAndAreSaved() throws Exception {
        Person.choose(1);
        Person.waitMenu(4);
        // Three Up/Right pairs and one extra Right change the pickers and end on index 0. Three
        // Downs then reach index 3, where Fire confirms.
        Person.act(Canvas.UP);
        Person.act(Canvas.RIGHT);
        Person.act(Canvas.UP);
        Person.act(Canvas.RIGHT);
        Person.act(Canvas.UP);
        Person.act(Canvas.RIGHT);
        Person.act(Canvas.RIGHT);
        assertEquals(0, menu.selectedIndex);
        // the pickers do nothing to the language until confirmed
        assertEquals(0, Game.language);
        Person.act(Canvas.DOWN);
        Person.act(Canvas.DOWN);
        Person.act(Canvas.DOWN);
        Person.act(Canvas.FIRE);
        Person.waitMenu(3);
        assertEquals(2, Game.soundMode);
        assertEquals(1, Game.language);
        // Language 1 reloads the string table, changing entry 166.
        assertEquals("Nastavení", Game.strings[0][166]);
        assertFalse(Game.vibrationEnabled);
        // what the program reads at its next start
        Game.soundMode = 0;
        Game.language = 0;
        Game.vibrationEnabled = true;
        Game.loadSettings();
        assertEquals(2, Game.soundMode);
        assertEquals(1, Game.language);
        assertFalse(Game.vibrationEnabled);
        // the options screen shows what is set
        Person.choose(1);
        Person.waitMenu(4);
        // The options pickers reopen showing sound 2, language 1 and 1 on the third picker with
        // vibration off.
        assertEquals(2, menu.layouts[4][0][1]);
        assertEquals(1, menu.layouts[4][1][1]);
        assertEquals(1, menu.layouts[4][2][1]);
        Person.press(Game.rightSoftKey);
        Person.waitMenu(3);
    }

    @Test
    public void highScoresAndAboutOpenAndGoBack() throws Exception {
        Person.choose(2);
        Person.waitMenu(5);
        Person.act(Canvas.FIRE);
        Person.waitMenu(3);
        Person.choose(3);
        Person.waitMenu(11);
        assertEquals("Zodiac Match", Game.appName);
        assertEquals("1.0", Game.appVersion);
        Person.act(Canvas.FIRE);
        Person.waitMenu(3);
    }

    @Test
    public void extrasPromptHandsTheAddressToThePlatformOnYes() throws Exception {
        Person.choose(4);
        Person.waitMenu(14);
        // Right then Fire answers the Extras prompt (state 14) without opening the address. Plain
        // Fire hands the address to the platform, where RecordingDevice records it.
        Person.act(Canvas.RIGHT);
        Person.act(Canvas.FIRE);
        Person.waitMenu(3);
        Person.choose(4);
        Person.waitMenu(14);
        Person.act(Canvas.FIRE);
        Person.within(2000);
        while (!RecordingDevice.requests.contains("http://localhost:8080/extras")) {
            Person.tick("the extras address at the platform");
        }
        Person.press(Game.rightSoftKey);
        Person.waitMenu(3);
    }
}
