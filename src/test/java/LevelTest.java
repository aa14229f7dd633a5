/*
 * Each test starts from a board in play and forces a condition by writing board and Game fields
 * directly: the idle timer, cell types, time left, shard counts or lives. It then waits in
 * Person's within/tick loops for the game thread to answer with a message id, a board phase or a
 * menu state. Message ids and state numbers are matched as plain numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * How a level goes on the running board: hints, dead boards, items, time, winning, pause, messages.
 */
@RunWith(InEmulator.class)
public class LevelTest {
    BoardScreen board = Game.instance.board;

    @Before
    public void board() throws Exception {
        Person.toBoard();
    }

    @Test
    public void idleBoardShowsTheHintSparkAndADeadBoardIsDealtAgain() throws Exception {
        // The spark is waited for with play switched on.
        board.playing = true;
        Person.within(3000);
        while (!board.sparkling) {
            // ten seconds without a move, so far as the board counts
            if (board.idleTimer < 9000) {
                // Whenever the idle timer is below 9000 ms it is set to 9950, so the spark comes
                // within the 3000 ms limit instead of after ten real seconds.
                board.idleTimer = 9950;
            }
            Person.tick("the hint spark");
        }
        // no swap makes a run here
        for (int r = 1; r < 9; r++) {
            for (int c = 1; c < 9; c++) {
                // Type 10 + (c + 2r) % 5 differs by 1 (mod 5) along a row and by 2 down a column.
                // Row 1 reads 13, 14, 10, 11 and column 1 reads 13, 10, 12, so no three in a line
                // match.
                board.cells[r][c].init((byte) (10 + (c + 2 * r) % 5), c, r, (byte) 0);
                board.grid[r][c] = board.cells[r][c].type;
            }
        }
        // Once the grid is flagged for checking, the dead board brings message 102 and is dealt
        // again, leaving at least one match candidate.
        board.boardDirty = true;
        Person.waitMessage(102);
        Person.waitIdle(board);
        assertTrue(board.matchCandidates.size() > 0);
    }

    @Test
    public void itemsAndShardsAtTheirColumnsBottomAreCollected() throws Exception {
        int hammers = board.hammerCount;
        int found = board.shardsCollected;
        // one shard more than collected here, so the level goes on
        board.totalShards = (byte) (found + 2);
        // columnStops holds the row where each column ends. Type 3 put there in column 2 is
        // collected as a hammer with message 180.
        Person.put(board, board.columnStops[2], 2, (byte) 3);
        Person.waitMessage(180);
        assertEquals(hammers + 1, board.hammerCount);
        Person.press(Canvas.KEY_STAR);
        // A type 2 tile with shardId 1 at column 3's stop counts as one collected shard.
        board.cells[board.columnStops[3]][3].init((byte) 2, 3, board.columnStops[3], (byte) 0);
        board.cells[board.columnStops[3]][3].shardId = 1;
        board.grid[board.columnStops[3]][3] = 2;
        Person.within(3000);
        while (board.shardsCollected != found + 1) {
            Person.tick("the shard collected");
        }
    }

    @Test
    public void theClockRunsWarnsAndTakesALifeAtZero() throws Exception {
        Game.lives = 3;
        board.livesLeft = 3;
        board.playing = true;
        // 60500 ms left brings message 36. Later, 300 ms left brings message 39 and the loss of a
        // life.
        board.timeLeft = 60500;
        Person.waitMessage(36);
        Person.press(Canvas.KEY_STAR);
        board.timeLeft = 300;
        Person.waitMessage(39);
        Person.press(Canvas.KEY_STAR);
        Person.waitBoard();
        assertEquals(2, Game.lives);
        assertEquals(2, board.livesLeft);
        // After a life is lost, the clock is dealt again with the full level time.
        assertEquals(board.timeTotal, board.levelTimeSeconds[Game.levelIndex] * 1000);
        // the last life: game over, then the main menu
        Person.gameOver();
        assertEquals(0, Game.currentMode);
    }

    @Test
    public void allShardsInPayTheTimeThenResultsThenTheNextLevel() throws Exception {
        int level = Game.levelIndex;
        int score = BoardScreen.score;
        // With 61000 ms left, the time bonus must be exactly 450, added to the level's score in
        // the total.
        board.timeLeft = 61000;
        board.shardsCollected = board.totalShards;
        Person.within(5000);
        // Phase 5 is the level-cleared phase, the same one clearLevel waits for.
        while (board.phase != 5) {
            Person.tick("the level cleared");
        }
        assertEquals(450, BoardScreen.timeBonusPoints);
        assertEquals(score + 450, Game.totalScore);
        Person.press(Canvas.KEY_STAR);
        // State 10 is the results panel, and Fire on it goes on to the next level.
        Person.waitMenu(10);
        Person.act(Canvas.FIRE);
        // the next level opens with the level cutscene
        Person.within(5000);
        while (Game.cutsceneEnd == 0) {
            Person.tick("the level cutscene");
        }
        Person.waitBoard();
        assertEquals(level + 1, Game.levelIndex);
        // a level without shards is cleared at once
        board.totalShards = 0;
        Person.clearLevel();
        Person.act(Canvas.FIRE);
        Person.waitBoard();
    }

    @Test
    public void pauseResumesRestartsVisitsAndQuits() throws Exception {
        Tile cell = board.cells[5][5];
        // The right soft key opens the pause menu (state 9). Fire on its first entry resumes with
        // the same Tile objects in place.
        Person.press(Game.rightSoftKey);
        Person.waitMenu(9);
        Person.act(Canvas.FIRE);
        Person.waitBoard();
        assertTrue(cell == board.cells[5][5]);
        // restart with less than half of the shards in: the retry prompt, then a life less
        int lives = board.livesLeft;
        // One of four shards is under half, so the restart goes through prompt state 6 and costs a
        // life.
        board.totalShards = 4;
        board.shardsCollected = 1;
        Person.pause(1);
        Person.waitMenu(6);
        Person.act(Canvas.LEFT);
        Person.act(Canvas.FIRE);
        Person.waitBoard();
        assertEquals(lives - 1, board.livesLeft);
        // Entry 2 opens state 5, whose Fire returns to the pause menu. Down and Fire there open
        // state 4, and two right soft keys lead back to the pause menu and then to the board.
        Person.pause(2);
        Person.waitMenu(5);
        Person.act(Canvas.FIRE);
        Person.waitMenu(9);
        Person.act(Canvas.DOWN);
        Person.act(Canvas.FIRE);
        Person.waitMenu(4);
        Person.press(Game.rightSoftKey);
        Person.waitMenu(9);
        Person.press(Game.rightSoftKey);
        Person.waitBoard();
        Person.quitToMenu();
    }

    @Test
    public void messagesCloseOnAKeyATapOrTheirTime() throws Exception {
        // The message is given 10000 ms, so only the key closes it here.
        Game.showMessage(140, 70, 128, 10000, (byte) 0);
        Person.press(Canvas.KEY_STAR);
        assertTrue(!Game.messageVisible);
        Game.showMessage(140, 70, 128, 10000, (byte) 0);
        // A tap anywhere also closes it, leaving no queued event and no game in progress.
        Person.tap(10, 10);
        assertTrue(!Game.messageVisible);
        assertEquals(0, Game.queuedEvent);
        assertTrue(!Game.gameInProgress);
        // With a 200 ms time and a 400 ms sleep, the message closes by itself.
        Game.showMessage(140, 70, 128, 200, (byte) 0);
        Thread.sleep(400);
        assertTrue(!Game.messageVisible);
    }

    @Test
    public void restartOnTheLastLifeStartsTheStageAgainWithThreeLives() throws Exception {
        // One life left and no shards in: the retry prompt must offer a retry.
        board.livesLeft = 1;
        board.totalShards = 4;
        board.shardsCollected = 0;
        Person.pause(1);
        Person.waitMenu(6);
        assertTrue(MenuScreen.canRetry);
        Person.act(Canvas.LEFT);
        Person.act(Canvas.FIRE);
        Person.waitBoard();
        // On the last life, retry starts the current stage over with three lives, its first level
        // and a total score of 0.
        assertEquals(3, board.livesLeft);
        assertEquals(Game.stageStartLevels[Game.stageIndex], Game.levelIndex);
        assertEquals(0, Game.totalScore);
    }
}
