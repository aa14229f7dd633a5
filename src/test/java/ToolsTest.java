import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The tools of the bottom bar and the shuffle at the top, on the running board.
 */
@RunWith(InEmulator.class)
public class ToolsTest {
    BoardScreen board = Game.instance.board;

    @Before
    public void board() throws Exception {
        Person.toBoard();
        // more shards than the board holds: the level goes on
        board.totalShards = 100;
        // One use of each tool, which the tests spend.
        board.timeBoostCount = 1;
        board.rotateCount = 1;
        board.freezeCount = 1;
        board.hammerCount = 1;
    }

    // slot 0 to 4 of the bottom bar
    void bar(int slot) throws Exception {
        Person.waitBoard();
        // 35 pixels per slot, tapped at its centre: slot 0 at x 17, slot 4 at x 157.
        Person.tap(slot * 35 + 17, 205);
    }

    @Test
    public void barToolsBoostRotateFreezeAndHammer() throws Exception {
        int total = board.timeTotal;
        bar(0);
        // The boost adds 500 per level second to timeTotal. For example, 180 seconds adds 90000.
        assertEquals(total + board.levelTimeSeconds[Game.levelIndex] * 500, board.timeTotal);
        assertEquals(0, board.timeBoostCount);
        // the hammer breaks the block around the cell
        bar(4);
        assertTrue(board.hammerMode);
        // cells[3][3] is in the block around (4, 4), so the hammer must put a new tile object
        // there.
        Tile corner = board.cells[3][3];
        Person.tapCell(board, 4, 4);
        Person.waitIdle(board);
        assertNotSame(corner, board.cells[3][3]);
        assertFalse(board.hammerMode);
        // freeze swaps two chips far apart
        bar(3);
        assertTrue(board.freezeMode);
        Tile first = board.cells[1][1];
        Person.tapCell(board, 1, 1);
        Person.tapCell(board, 8, 8);
        Person.waitIdle(board);
        // The tile tapped at (1, 1) now sits in column 8.
        assertEquals(8, first.column);
        assertFalse(board.freezeMode);
        // rotate strikes every tile of the picked kind
        bar(1);
        assertTrue(board.rotateMode);
        Person.tapCell(board, 5, 5);
        // The rotate runs longer than the other tools, so the wait is 20 seconds.
        Person.within(20000);
        while (board.rotateMode) {
            Person.tick("the rotate to end");
        }
    }

    @Test
    public void toolsExcludeEachOtherAndTheCursorReachesTheBar() throws Exception {
        // Picking a tool turns the one before off, and picking the active one again turns it off.
        bar(4);
        bar(1);
        assertTrue(board.rotateMode);
        assertFalse(board.hammerMode);
        bar(3);
        assertTrue(board.freezeMode);
        assertFalse(board.rotateMode);
        bar(3);
        assertFalse(board.freezeMode);
        // down past the board's bottom, then along the bar to the hammer and fire
        while (board.cursorMode != 0) {
            Person.act(Canvas.DOWN);
            Person.waitCursor(board);
        }
        while (board.barSlot != 3) {
            Person.act(Canvas.LEFT);
            Person.waitCursor(board);
        }
        // FIRE on barSlot 3 picks the hammer and sets dragging.
        Person.act(Canvas.FIRE);
        assertTrue(board.hammerMode);
        assertTrue(board.dragging);
    }

    @Test
    public void aFullWheelShufflesFromTheTopOrByKeyZeroOrPound() throws Exception {
        // -1 stands for a tap on the top of the screen instead of a key.
        int[] keys = {-1, Canvas.KEY_NUM0, Canvas.KEY_POUND};
        for (int i = 0; i < keys.length; i++) {
            // 65536 is a full wheel, and starting the shuffle empties it to 0.
            board.meter = 65536;
            Person.waitBoard();
            if (keys[i] < 0) {
                Person.tap(88, 10);
            } else {
                Person.press(keys[i]);
            }
            assertTrue(board.shuffleMode);
            assertEquals(0, board.meter);
            Person.within(30000);
            while (board.shuffleMode) {
                Person.tick("the shuffle to end");
            }
        }
        // an empty wheel does not shuffle
        Person.press(Canvas.KEY_NUM0);
        assertFalse(board.shuffleMode);
    }
}
