/*
 * Checks BoardScreen's rules inside the running program. The game loop is stopped once, and then
 * the tests call the board's update directly with fixed 20 ms frames. Before each test the board
 * is filled with two chip types in a checkerboard, so nothing matches until a test places its own
 * tiles with put. Game.running is set to false only once, so later tests find the loop already
 * stopped and share the same board and the static score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The board's rules, step by step: the game loop is stopped and the test runs the board's frames.
 */
@RunWith(InEmulator.class)
public class BoardRulesTest {
    /**
     * Game.instance must already exist when the test class is instantiated.
     */
    BoardScreen board = Game.instance.board;

    @Before
    public void stoppedBoard() throws Exception {
        // Only the first test drives the game into a level. The 200 ms wait lets the loop finish
        // its current 30 ms pass, so it no longer touches the board.
        if (Game.running) {
            Person.toMainMenu();
            Person.play();
            Game.running = false;
            Thread.sleep(200);
        }
        // Clearing the selection keeps a half-made swap from an earlier test from carrying over.
        board.swapState = 0;
        board.selectionCount = 0;
        checkerboard();
    }

    // chips of two kinds in a checkerboard: no run anywhere
    void checkerboard() {
        // Only rows and columns 1 to 8 are filled. (r + c) % 2 alternates types 11 and 12, so
        // every two neighbours differ.
        for (int r = 1; r < 9; r++) {
            for (int c = 1; c < 9; c++) {
                put(r, c, (byte) (11 + (r + c) % 2));
            }
        }
        frames();
    }

    void put(int row, int column, byte type) {
        board.cells[row][column] = new Tile();
        // init places drawX and drawY on the tile's own cell, so the new tile starts at rest.
        board.cells[row][column].init(type, column, row, (byte) 0);
        board.grid[row][column] = type;
        // a fresh tile: a mark left by the last run would break it and drop random chips in
        board.matched[row][column] = false;
    }

    // frames of 20 ms until the board is at rest
    void frames() {
        board.boardDirty = true;
        // The loop runs at least 2 and at most 500 frames (10 s of game time), and stops once the
        // board neither animates nor is dirty.
        for (int i = 0; i < 500 && (board.animating || board.boardDirty || i < 2); i++) {
            board.update(20);
        }
    }

    /**
     * Type 10 differs from both checkerboard types, so only the placed run matches. Just one frame
     * runs, so the returned gain is the run's own score, before any cascade.
     */
    int runScore(int length) {
        checkerboard();
        for (int c = 1; c <= length; c++) {
            put(8, c, (byte) 10);
        }
        int score = BoardScreen.score;
        board.boardDirty = true;
        board.update(20);
        return BoardScreen.score - score;
    }

    @Test
    public void runsScoreByTheirLengthAndOnlyLongerOnesChargeTheWheel() {
        board.meter = 0;
        assertEquals(15, runScore(3));
        assertEquals(0, board.meter);
        assertEquals(40, runScore(4));
        assertEquals(board.tier3Score[Game.levelIndex], board.meter);
        // the run's score pops up over it
        assertEquals(new Integer(40), board.scorePopupValues.lastElement());
        board.meter = 0;
        assertEquals(75, runScore(5));
        assertEquals(board.tier5Score[Game.levelIndex], board.meter);
        // Starting from 65000, another five-run must leave the meter at exactly 65536.
        board.meter = 65000;
        runScore(5);
        assertEquals(65536, board.meter);
    }

    @Test
    public void aRunFallsAwayTheTilesAboveDropAndNewOnesFillTheTop() {
        runScore(3);
        Tile above = board.cells[7][2];
        frames();
        // The tile above the middle of the run falls one row, from row 7 to row 8. Its drawY is
        // gridY + (8 - 1) * 20, which matches 20-pixel cells.
        assertSame(above, board.cells[8][2]);
        assertEquals(above.type, board.grid[8][2]);
        assertEquals(Tile.gridY + 7 * 20, above.drawY);
        for (int c = 1; c <= 3; c++) {
            assertTrue(board.grid[1][c] >= 9 && board.grid[1][c] <= 14);
            assertEquals(board.grid[1][c], board.cells[1][c].type);
        }
    }

    @Test
    public void onlyNeighboursSwapUnlessFrozen() {
        // The point is 10 px inside cell (1, 1), and each step of 20 px moves one cell. Cells two
        // columns apart do not swap; neighbours do, and settling the board then scores. With
        // freezeMode on and one freeze in stock, the far-apart cells (1, 1) and (2, 8) swap, and
        // settling uses the freeze up.
        int x = BoardScreen.boardOffsetX + board.boardX + 10;
        int y = board.boardY + 10;
        board.onPointerPressed(x + 20, y + 20);
        board.onPointerPressed(x + 60, y + 20);
        assertEquals(0, board.swapState);
        board.onPointerPressed(x + 40, y + 20);
        assertEquals(1, board.swapState);
        int score = BoardScreen.score;
        frames();
        assertTrue(BoardScreen.score > score);
        board.freezeCount = 1;
        board.freezeMode = true;
        board.onPointerPressed(x, y);
        board.onPointerPressed(x + 140, y + 20);
        assertEquals(1, board.swapState);
        frames();
        assertEquals(0, board.freezeCount);
    }

    @Test(timeout = 30000)
    public void aShuffleQueuesTheChipsThereAreAndEnds() {
        // rows and columns 1 to 7 hold ten chips, the rest are holes
        for (int r = 1; r < 8; r++) {
            for (int c = 1; c < 8; c++) {
                if (r > 2 || c > 5) {
                    put(r, c, (byte) 0);
                }
            }
        }
        // A single frame with shuffleMode set fills targetQueue, one entry for each of the 10
        // chips. Up to 2000 frames, 40 s of game time, are then allowed for the shuffle to finish.
        board.shuffleMode = true;
        board.update(20);
        assertEquals(10, board.targetQueue.size());
        for (int i = 0; i < 2000 && board.shuffleMode; i++) {
            board.update(20);
        }
        assertFalse(board.shuffleMode);
    }

    @Test
    public void stagesAreCountedFromTheirBreakRecords() {
        // Each column is one case: levelIndex and the expected stageNumber, levelsInStage and
        // levelInStage. For example, level 9 is the first of 4 levels in stage 1, and levels 0 and
        // 2 belong to a 3-level stage -1.
        int[] levels = {0, 2, 4, 7, 9, 54, 57};
        int[] stages = {-1, -1, 0, 0, 1, 10, 10};
        int[] lengths = {3, 3, 4, 4, 4, 4, 4};
        int[] places = {0, 2, 0, 3, 0, 0, 3};
        int level = Game.levelIndex;
        for (int i = 0; i < levels.length; i++) {
            Game.levelIndex = levels[i];
            assertEquals(stages[i], board.stageNumber());
            assertEquals(lengths[i], board.levelsInStage());
            assertEquals(places[i], board.levelInStage());
        }
        // levelIndex is a shared static that the scoring test uses to index the tier tables, so it
        // is put back.
        Game.levelIndex = level;
    }
}
