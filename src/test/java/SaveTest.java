/*
 * Checks saved progress through the running game. A board with a bonus, hammers and meter set is
 * quit, the in-memory saved state is wiped, and Game.loadSettings reads it back. Continue must
 * then deal the same cells, shard total, hammers, meter and nearly the same time. The second test
 * fakes a game under way and confirms a progress reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A game left and continued, and a new game after a progress reset.
 */
@RunWith(InEmulator.class)
public class SaveTest {
    BoardScreen board = Game.instance.board;

    /**
     * what picks the byte per cell: 0 the type, 1 the bonus, anything else the shardId. i walks
     * the 64 playable cells row by row, so i = 9 is row 2, column 2.
     */
    byte[] cells(int what) {
        byte[] values = new byte[64];
        for (int i = 0; i < 64; i++) {
            Tile cell = board.cells[1 + i / 8][1 + i % 8];
            values[i] = what == 0 ? cell.type : what == 1 ? cell.bonus : cell.shardId;
        }
        return values;
    }

    @Test
    public void quitThenContinueBringsTheSameBoardBackAlsoAfterARestart() throws Exception {
        Person.toMainMenu();
        Person.play();
        board.cells[3][3].bonus = 30;
        board.hammerCount = 2;
        board.meter = 30000;
        // The snapshot is taken only once the board is at rest again.
        Person.waitBoard();
        byte[] types = cells(0);
        byte[] bonuses = cells(1);
        byte[] shards = cells(2);
        int total = board.totalShards;
        Person.quitToMenu();
        // savedTimeLeft is read after quitting, once the game has stored it.
        int time = Game.savedTimeLeft;
        // what the next start of the program reads
        Game.savedGrid = new byte[100];
        Game.savedExtras = new byte[100];
        Game.hammers = 0;
        Game.loadSettings();
        Person.play();
        assertArrayEquals(types, cells(0));
        assertArrayEquals(bonuses, cells(1));
        assertArrayEquals(shards, cells(2));
        assertEquals(total, board.totalShards);
        assertEquals(2, board.hammerCount);
        assertEquals(30000, board.meter);
        // The time may differ by up to 1000 ms.
        assertEquals(time, board.timeLeft, 1000);
        // with a cleared level, Continue shows the stage screen first
        Person.clearLevel();
        Person.act(Canvas.FIRE);
        Person.waitBoard();
        Person.quitToMenu();
        Person.choose(0);
        Person.waitMenu(7);
        Person.act(Canvas.FIRE);
        Person.within(5000);
        // currentMode 2 is the stage screen shown before the next level.
        while (Game.currentMode != 2) {
            Person.tick("the stage screen");
        }
        Person.waitBoard();
        assertEquals(1, Game.levelIndex);
    }

    @Test
    public void newGameAfterAConfirmedResetStartsAtLevelZeroWithThreeLivesAndCleanTips() throws Exception {
        Person.toMainMenu();
        // Level 5, one life and used hints and tips stand for a game under way. The confirmed
        // reset must bring level 0, three lives and the first tip, message 128, again.
        Game.levelIndex = 5;
        Game.lives = 1;
        Game.progressReset = false;
        Game.hintsUsed = true;
        Game.tipsShown[2] = true;
        Person.choose(0);
        Person.waitMenu(7);
        Person.act(Canvas.RIGHT);
        Person.act(Canvas.FIRE);
        Person.waitMenu(8);
        Person.act(Canvas.LEFT);
        Person.act(Canvas.FIRE);
        Person.within(10000);
        while (Game.currentMode != 1 || Game.instance.board.phase != 4) {
            Person.tick("the board");
        }
        assertEquals(0, Game.levelIndex);
        assertEquals(3, board.livesLeft);
        // the first tip shows again
        Person.waitMessage(128);
        assertFalse(Game.progressReset);
    }
}
