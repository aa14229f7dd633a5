/*
 * Drives one level on the live board through the Person helpers. The @Before step brings the game
 * to a settled board in play. The tests check the dealt grid against its Tile objects, that swaps
 * made by two taps, a drag or the cursor keys score, that a swap making no run is undone, and that
 * a shielded bonus chip survives one match. They read and write the board's fields directly, so
 * the one BoardScreen instance is both the input target and the state being asserted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A level played on the running board, by taps, drags and keys.
 */
@RunWith(InEmulator.class)
public class BoardTest {
    /**
     * This is the running game's board, so its state carries over from earlier tests in the class.
     */
    BoardScreen board = Game.instance.board;

    @Before
    public void board() throws Exception {
        Person.toBoard();
    }

    @Test
    public void playDealsTheLevelFromTheLevelTable() throws Exception {
        assertEquals(0, Game.levelIndex);
        // The clock total is the first level's table entry in seconds times 1000; an entry of 90
        // gives 90000 ms.
        assertEquals(board.levelTimeSeconds[0] * 1000, board.timeTotal);
        assertEquals(3, board.livesLeft);
        assertTrue(board.totalShards > 0);
        // Rows and columns 1 to 8 are the playable 8x8 cells, while indices 0 and 9 frame them
        // (Person.hasRun reads c - 1 and c + 1 there).
        for (int r = 1; r < 9; r++) {
            for (int c = 1; c < 9; c++) {
                Tile cell = board.cells[r][c];
                assertEquals(board.grid[r][c], cell.type);
                // Each row is drawn 20 pixels below the one above it, so row 3 sits at gridY + 40.
                assertEquals(Tile.gridY + (r - 1) * 20, cell.drawY);
                // Only types 2, 3 to 7 and 10 to 14 may be dealt.
                assertTrue(cell.type == 2 || cell.type > 2 && cell.type < 8 || cell.type >= 10 && cell.type <= 14);
            }
        }
    }

    @Test
    public void tappingTwoNeighboursThatMakeARunScores() throws Exception {
        int before = BoardScreen.score;
        // candidate returns column, row, column, row, and tapCell takes column then row, so the
        // two taps select the pair in order.
        int[] swap = Person.candidate(board);
        Person.tapCell(board, swap[0], swap[1]);
        Person.tapCell(board, swap[2], swap[3]);
        Person.waitIdle(board);
        assertTrue(BoardScreen.score > before);
    }

    @Test
    public void aSwapThatMakesNoRunSwapsBack() throws Exception {
        int[] swap = Person.noRunSwap(board);
        // cells is indexed [row][column], hence swap[1] before swap[0].
        Tile first = board.cells[swap[1]][swap[0]];
        Person.tapCell(board, swap[0], swap[1]);
        Person.tapCell(board, swap[2], swap[3]);
        Person.waitIdle(board);
        // assertSame requires the very same Tile object back in its place after the swap-back.
        assertSame(first, board.cells[swap[1]][swap[0]]);
    }

    @Test
    public void dragAndCursorKeysSwapToo() throws Exception {
        int before = BoardScreen.score;
        int[] swap = Person.candidate(board);
        Tile first = board.cells[swap[1]][swap[0]];
        // Settling after the press lets the game thread take it before the drag onto the neighbour
        // arrives.
        Game.instance.pointerPressed(Person.cellX(board, swap[0]), Person.cellY(board, swap[1]));
        Person.settle();
        Game.instance.pointerDragged(Person.cellX(board, swap[2]), Person.cellY(board, swap[3]));
        Person.waitIdle(board);
        assertTrue(BoardScreen.score > before);
        assertNotSame(first, board.cells[swap[1]][swap[0]]);
        before = BoardScreen.score;
        swap = Person.candidate(board);
        // Moves the cursor one cell per key, columns first, and waits for each move to end before
        // picking the next key.
        while (board.cursorCol != swap[0] || board.cursorRow != swap[1]) {
            Person.act(board.cursorCol < swap[0] ? Canvas.RIGHT : board.cursorCol > swap[0] ? Canvas.LEFT
                    : board.cursorRow < swap[1] ? Canvas.DOWN : Canvas.UP);
            Person.waitCursor(board);
        }
        Person.act(Canvas.FIRE);
        // Fire selects the cursor's cell, then the direction key toward swap[2], swap[3] performs
        // the swap.
        Person.act(swap[2] > swap[0] ? Canvas.RIGHT : swap[3] > swap[1] ? Canvas.DOWN : swap[2] < swap[0] ? Canvas.LEFT : Canvas.UP);
        Person.waitIdle(board);
        assertTrue(BoardScreen.score > before);
    }

    @Test
    public void bonusChipsCannotBePickedAndKeepTheirShieldForOneHit() throws Exception {
        Tile cell = board.cells[4][4];
        cell.bonus = 15;
        cell.shielded = true;
        // With a bonus set, the tap leaves the selection empty.
        Person.tapCell(board, 4, 4);
        assertEquals(0, board.selectionCount);
        // The cell is marked matched by hand: the first hit only clears the shield and keeps the
        // Tile, and the second replaces it.
        board.matched[4][4] = true;
        Person.waitIdle(board);
        assertSame(cell, board.cells[4][4]);
        assertFalse(cell.shielded);
        board.matched[4][4] = true;
        Person.waitIdle(board);
        assertNotSame(cell, board.cells[4][4]);
    }
}
