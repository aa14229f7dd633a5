/*
 * Play from the main menu starts level 0. After quitting, Play leads to state 7, Continue or New
 * game. New game opens the reset prompt, state 8: Fire on its first choice returns to 7, while
 * Left and Fire confirm and deal level 0 with three lives.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PlayTest {
    @Test
    public void playStartsTheBoardThenOffersContinueOrNewGame() throws Exception {
        Person.toMainMenu();
        Person.choose(0);
        Person.waitBoard();
        assertEquals(0, Game.levelIndex);
        Person.quitToMenu();
        Person.choose(0);
        Person.waitMenu(7);
        // New game asks to confirm the progress reset
        Person.act(Canvas.RIGHT);
        Person.act(Canvas.FIRE);
        Person.waitMenu(8);
        Person.act(Canvas.FIRE);
        Person.waitMenu(7);
        Person.act(Canvas.FIRE);
        Person.waitMenu(8);
        Person.act(Canvas.LEFT);
        Person.act(Canvas.FIRE);
        Person.waitBoard();
        assertEquals(0, Game.levelIndex);
        assertEquals(3, Game.instance.board.livesLeft);
    }
}
