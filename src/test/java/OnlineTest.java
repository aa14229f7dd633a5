import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Online mode, off in the shipped jad; this test turns it on itself.
 */
@RunWith(InEmulator.class)
public class OnlineTest {
    @Test
    public void fromLevelTwoResultsAndContinueAskForASessionAndWithoutOneTheGameEnds() throws Exception {
        assertFalse(Game.onlineMode);
        Person.toBoard();
        Game.onlineMode = true;
        // Set after the board is up, so the level now being played counts as level 1.
        Game.levelIndex = 1;
        // only the test's own call makes a session valid
        Game.session = "test";
        Game.sessionValid = true;
        Person.clearLevel();
        // the results of level 1 lead on to level 2: the session prompt
        Person.act(Canvas.FIRE);
        // State 15 is the session prompt. FIRE there hands an address to the platform.
        Person.waitMenu(15);
        Person.act(Canvas.FIRE);
        Person.within(2000);
        while (!RecordingDevice.requests.contains("http://localhost:8080/extras")) {
            Person.tick("the address at the platform");
        }
        // no session: Continue leads to the no-session prompt, whose button ends the game
        Game.session = null;
        Game.sessionValid = false;
        // State 7 is the Continue or New game prompt, and index 0 is Continue.
        Game.instance.menu.state = 7;
        Game.instance.menu.selectedIndex = 0;
        Person.act(Canvas.FIRE);
        Person.waitMenu(16);
        // The no-session prompt's button is on the right soft key, and it ends the program.
        Person.press(Game.rightSoftKey);
        Person.within(6000);
        while (Game.running) {
            Person.tick("the program to end");
        }
    }
}
