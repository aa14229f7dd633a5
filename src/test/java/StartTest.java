/*
 * Drives a first start through the emulator. It checks that the intro cutscene ran, picks the
 * second language from the first menu and accepts the sound prompt with the left soft key. It then
 * clears the language field and reloads the settings to show the choice was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {
    // intro cutscene, loading, language choice, sound prompt, main menu
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsMainMenu() throws Exception {
        assertTrue("intro cutscene", Game.cutsceneEnd != 0);
        Person.waitMenu(1);
        assertEquals("English", Game.strings[0][0]);
        Person.act(Canvas.RIGHT);
        Person.act(Canvas.FIRE);
        Person.waitMenu(2);
        assertEquals(1, Game.language);
        assertEquals("Hrát", Game.strings[0][163]);
        Person.press(Game.leftSoftKey);
        Person.waitMenu(3);
        assertEquals(1, Game.soundMode);
        assertTrue(Game.soundEnabled);
        // the chosen language is kept in the settings record
        Game.language = 0;
        Game.loadSettings();
        assertEquals(1, Game.language);
    }
}
