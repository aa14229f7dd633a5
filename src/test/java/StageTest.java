import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Stages on the running game: the zodiac wheel after a cleared stage, the next stage, a stage
 * started again after game over, and the next loop after the last level.
 */
@RunWith(InEmulator.class)
public class StageTest {
    BoardScreen board = Game.instance.board;
    ShrineScreen stageMap = Game.instance.stageMap;

    @Before
    public void board() throws Exception {
        Person.toBoard();
    }

    // clears the level as if it were level: all shards in, then the results panel
    void clear(int level) throws Exception {
        Game.levelIndex = level;
        // Collected equal to total ends the level. Menu 10 must show before FIRE dismisses it.
        board.shardsCollected = board.totalShards;
        Person.waitMenu(10);
        Person.act(Canvas.FIRE);
    }

    @Test
    public void aClearedStageEarnsItsSignThenTheNextStageStartsFresh() throws Exception {
        Game.stageIndex = 0;
        clear(2);
        Person.within(5000);
        while (Game.currentMode != 3 || stageMap.state < 2) {
            Person.tick("the stage map");
        }
        assertEquals(0, stageMap.sign + 1);
        Person.within(10000);
        while (stageMap.state != 4) {
            // the sign drops and bounces, its overlay flashes, then its name shows
            Person.tick("the sign's name");
        }
        // A tap once the sign's name shows leaves the map, and the stage cutscene follows.
        Person.tap(88, 110);
        Person.within(5000);
        while (Game.cutsceneEnd == 0) {
            Person.tick("the stage cutscene");
        }
        assertEquals(2, Game.cutsceneMap);
        Person.waitBoard();
        // Level indexes count level-file records. Record 3 is the first stage break, so after
        // level 2 comes 4.
        assertEquals(4, Game.levelIndex);
        assertEquals(1, Game.stageIndex);
        assertEquals(0, board.stageNumber());
        assertEquals(0, board.shardsCollected);
        assertEquals(board.timeTotal, board.timeLeft);
    }

    @Test
    public void gameOverInALaterStageStartsThatStageAgain() throws Exception {
        // Needs the game in stage 1. Run alone, it first clears stage 0 through the test above.
        if (Game.stageIndex == 0) {
            aClearedStageEarnsItsSignThenTheNextStageStartsFresh();
        }
        // Record 6 is a level of stage 1 (records 4 to 7). Game over goes back to 3, that stage's
        // break, and play then deals 4.
        Game.levelIndex = 6;
        Person.gameOver();
        assertEquals(3, Game.levelIndex);
        Person.play();
        assertEquals(4, Game.levelIndex);
        assertEquals(1, Game.stageIndex);
        // dealt fresh: the shards of the level's layout, none in
        int shards = 0;
        // 64 layout cells; the value 2 marks a shard.
        for (int i = 0; i < 64; i++) {
            shards += board.levelLayouts[4][i] == 2 ? 1 : 0;
        }
        assertEquals(shards, board.totalShards);
        assertEquals(0, board.shardsCollected);
    }

    @Test
    public void afterTheLastLevelTheClosingMessageThenTheNextLoop() throws Exception {
        // The twelfth stage and record 57, its last level. Record 58 is the final break.
        Game.stageIndex = 11;
        clear(57);
        Person.within(20000);
        while (!Game.messageVisible || Game.instance.hud.textId != 50) {
            // KEY_STAR is pressed while the stage map shows, to get past it to the closing
            // message, text 50.
            if (Game.currentMode == 3 && stageMap.state >= 2) {
                Person.press(Canvas.KEY_STAR);
            }
            Person.tick("the closing message");
        }
        Person.press(Canvas.KEY_STAR);
        Person.waitBoard();
        // The next loop starts over at record 0.
        assertEquals(0, Game.levelIndex);
        assertEquals(1, Game.loopCount);
        assertEquals(3, board.specialQuota);
    }
}
