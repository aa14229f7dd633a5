/*
 * Chooses Exit (main picker value 5) and answers the prompt with Left and Fire. The test then
 * checks that the menu enters state 17, stays up for more than 2.5 seconds and that Game.running
 * falls within six seconds, leaving the menu inactive.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ExitTest {
    @Test
    public void exitConfirmsThenShowsThePublisherSplashThenEnds() throws Exception {
        Person.toMainMenu();
        Person.choose(5);
        Person.waitMenu(6);
        Person.act(Canvas.LEFT);
        Person.act(Canvas.FIRE);
        assertTrue(Game.instance.menu.state == 17 && Game.instance.menu.active);
        long shown = System.currentTimeMillis();
        Person.within(6000);
        while (Game.running) {
            Person.tick("the program to end");
        }
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertFalse(Game.instance.menu.active);
    }
}
