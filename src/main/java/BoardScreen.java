/*
 * Runs one match-three board screen on an MIDP canvas. update steps a phase machine from cutscenes
 * (phases 0 to 2) through loading (3) to play (4) and a level-clear animation (5), render draws
 * whichever phase is active, and the pointer and key handlers turn input into tile picks, cursor
 * moves and tool toggles. The board is a 10×10 grid of type codes with a -1 border ring, mirrored
 * by Tile objects in cells that carry animation, shard and bonus state; both are indexed
 * [row][col], and every step that moves tiles must keep them in step. A play frame swaps, marks
 * matched tiles, lets Tile.update run their deaths, then drops tiles and refills holes; the level
 * ends when every shard tile is collected or time runs out. Counters, progress and tip flags are
 * copied from static Game fields when a level starts and back when it ends, and unload drops
 * images and tables before Game takes over again.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BoardScreen {
    /**
     * Board-relative press point. onPointerPressed resets both to -1 and sets them only when the
     * press lands on a board cell, with x already reduced by boardOffsetX; onPointerDragged turns
     * the cell difference between this point and the drag position into one arrow key.
     */
    int touchX = -1;
    int touchY = -1;
    /**
     * Counts update frames on the level-clear screen. A Continue press or any key sets it to 4,
     * each phase 5 frame lowers it, and reaching 0 calls advanceLevel; render also draws the
     * Continue button pressed while it is above 0.
     */
    int transitionTimer = 0;
    /**
     * When set, the next phase 4 render draws hudHighlights[0] once and clears the flag again.
     */
    boolean hintPending = false;
    /**
     * Raised for the whole of unload so that update returns at once instead of touching tables
     * that are being dropped.
     */
    boolean unloading = false;
    /**
     * Set only after loadAssets has read every resource without an exception; unload passes it to
     * Game.closeBoard and then clears it.
     */
    boolean levelLoaded = false;
    /**
     * Tracks the message shown once the level index runs past the last level: update shows it,
     * waits for Game.messageVisible to drop, then starts the next loop.
     */
    boolean endMessageShown = false;
    /**
     * Holds the number of the last loading step reached in loadAssets, "1" to "8"; on an exception
     * the exception text is appended, so the value tells where loading stopped.
     */
    static String loadStatus = "";
    /**
     * Lowered by one each update frame while zero or above; render keeps the wheel logo overlay
     * lit steadily while it is not negative, and loadAssets sets it to -1.
     */
    int flashTimer = -1;
    /**
     * Four full-screen highlight images anchored at the bottom-left corner: [0] is drawn once for
     * hintPending, [1] in rotate mode, [2] in freeze mode and [3] in hammer mode.
     */
    Image[] hudHighlights;
    /**
     * Indexed by Game.levelIndex and passed as the text id of the level title that
     * MenuScreen.drawTextById draws on the level-clear screen.
     */
    int[] levelLabels = {51, 52, 53, -1, 54, 55, 56, 57, -1, 58, 59, 60, 61, -1, 62, 63, 64, 65, -1, 66, 67, 68, 69, -1,
            70, 71, 72, 73, -1, 74, 75, 76, 77, -1, 78, 79, 80, 81, -1, 82, 83, 84, 85, -1, 86, 87, 88, 89, -1, 90, 91,
            92, 93, -1, 94, 95, 96, 97};
    /**
     * True when Game.progressReset was false at load time. startLevel then rebuilds the grid,
     * shard ids, bonuses and time from Game's saved fields instead of the level layout; loadAssets
     * clears it after the first startLevel, so later levels start fresh.
     */
    boolean restoring = false;
    /**
     * Each flag turns true once its tip message has been shown. loadAssets copies them from
     * Game.tipsShown[0] to [8] in declaration order and startLevel writes them back, so a tip
     * shows at most once while Game.tipsShown is kept.
     */
    boolean wheelFullTip = false, wheelChargeTip = false, startTip = false, bonusTip = false, levelTwoTip = false,
            levelElevenTip = false, levelFourTip = false, levelNineTip = false, levelSixTip = false;
    /**
     * The same for Game.tipsShown[9] to [17], again in declaration order; a flag's index in that
     * array must match in both copy blocks.
     */
    boolean threeTip = false, sevenTip = false, fourTip = false, sixTip = false, thirteenthFlag = false,
            levelFiveTip = false, levelFourBTip = false, levelThirtyTip = false, levelTwelveTip = false;
    /**
     * Set by the FIRE handler of the bonus bar when a tool is switched on. While true, render
     * draws the bonus cursor with the tool icon below it, and arrow keys move the cursor instead
     * of picking a swap partner.
     */
    boolean dragging = false;
    /**
     * Column of bonus.png drawn under the bonus cursor while dragging; the tool handlers set 4 for
     * rotate, 5 for hammer and 6 for freeze.
     */
    byte arrowFrame = 0;
    /**
     * Filled when a level is cleared: timeBonusSeconds is the time used, timeBonusPoints the bonus
     * for time left and scoreDelta the score gained in the level including that bonus; startLevel
     * zeroes all three.
     */
    static int timeBonusSeconds = 0, timeBonusPoints = 0, scoreDelta = 0;
    /**
     * Pixel x, y pairs for HUD spots in the board's translated coordinates. Render reads [0], [1],
     * [3], [4] as the rotate, time boost, hammer and freeze icons, [7] to [10] as their counters,
     * [6] as the shard gauge and [11] as lives; [2] and [5] are the two top buttons, and the bar
     * cursor indexes this table by barSlot.
     */
    short[][] hudPositions = {{61, 212}, {38, 209}, {87, 11}, {139, 209}, {115, 212}, {152, 11}, {88, 210}, {66, 215},
            {43, 214}, {144, 214}, {120, 215}, {56, 10}, {242, 51}};
    /**
     * Centre of the first clock glyph; clockDrawX moves right for each glyph while the clock is
     * drawn.
     */
    short clockX = 111, clockY = 10, clockDrawX;
    /**
     * Shuffle reward pool: when a shuffle starts it is split evenly into pointsPerItem over the
     * queued targets, one share is taken off per shot and the pool never goes below 0; startLevel
     * sets it to 0.
     */
    int pointsBudget = 0, pointsPerItem;
    boolean initialized = false;
    /**
     * Screen stage: 0 decides which cutscene to show, 1 and 2 show cutscenes, 3 loads or restarts
     * the level, 4 is play and 5 the level-clear screen.
     */
    byte phase = 0;
    /**
     * Render draws nothing until startLevel sets this; the cutscene phases clear it.
     */
    boolean ready = false;
    /**
     * Top-left corner of the 160×160 board centred on screen. The shift binds after the
     * subtraction, so a 240×320 screen gives boardX 40 and boardY 80.
     */
    int boardX = Game.screenWidth - 160 >> 1, boardY = Game.screenHeight - 160 >> 1;
    /**
     * Row of artefactLevels used for this level's clear animation, read from levelArtefacts.
     */
    byte artefactIndex = 0;
    /**
     * shardFrame is the row of the shard sheet for this level, its position within the stage;
     * totalShards counts shard tiles placed and shardsCollected those removed, and the level is
     * cleared when the two are equal.
     */
    byte shardFrame = 0, totalShards = 0, shardsCollected = 0;
    /**
     * Fill height of the shard gauge in 16.16 pixels, from 0 up to 20.
     */
    int shardProgress = 0;
    /**
     * Tile type codes indexed [row][col]. Rows and columns 0 and 9 are a -1 border, so neighbour
     * lookups from interior cells never leave the array. 0 gets no back tile and the cursor skips
     * it, 1 is a hole for dropTiles to fill, 2 a shard, 3 to 7 grant counters when destroyed, 8
     * and 9 cannot be picked, and 10 to 14 are chips.
     */
    byte[][] grid = new byte[10][10];
    /**
     * Per column, the row at which falling pieces are collected: once the board is still, update
     * marks a shard, a type 3 to 7 tile or a type 9 tile resting there. startLevel computes it,
     * and -1 means the column has none.
     */
    byte[] columnStops = new byte[10];
    /**
     * Tile objects matching grid cell by cell; a swap exchanges these references only after both
     * swap animations finish, and grid is then resynced from Tile.type.
     */
    Tile[][] cells = new Tile[10][10];
    /**
     * Tiles to destroy. findMatches, the hammer, rotate, shuffle and the column stops set entries,
     * and the play loop in update consumes them: it starts the tile's dying animation and clears
     * the flag once the tile reports dead.
     */
    boolean[][] matched = new boolean[10][10];
    /**
     * Type 9 tiles that dropTiles may spawn in this level: none in loop 0, then specialBase +
     * specialStep × (loop − 1) capped at specialLimit, so loops 1, 2 and 3 allow 3, 5 and 7, and
     * loop 6 would give 13, cut to 12.
     */
    byte specialBase = 3, specialStep = 2, specialLimit = 12, specialQuota, specialsPlaced;
    /**
     * Set when the layout has changed; the next still frame runs findMatches(true), which clears
     * it, and dropTiles' result is stored here so every fall is checked again.
     */
    boolean boardDirty = false;
    /**
     * Column and row of the first pick in [0] and [1] and of the second in [2] and [3].
     */
    byte[] selectedCoords = new byte[4];
    /**
     * Swap progress: 1 starts the Tile swap animations, 2 waits for them, 3 checks the result
     * after cells and grid were exchanged, 0 is idle.
     */
    byte swapState = 0;
    /**
     * True while a swap that made no match is being played back; it makes the second pass end the
     * swap and holds off the column-stop check.
     */
    boolean swapBack = false;
    /**
     * Bytes filled in selectedCoords: 0 for none, 2 for one tile, 4 for two.
     */
    int selectionCount = 0;
    Tile tempCell;
    /**
     * animating is rebuilt every play frame and stays true while any Tile, tool shot or match
     * animation runs; most input and board steps wait for it to be false.
     */
    boolean animating = false, pendingHide = false;
    /**
     * For indexes 1 to 8, loadAssets stores minus 20 pixels per index plus a random −10 to +9
     * pixels, in 16.16; index 3 with a random value of 5 gives −65 pixels.
     */
    int[] dropOffsets = new int[10];
    /**
     * 0 normal; 1 when a still board has no swap candidates; 2 while randomizeDelays lets every
     * tile fall off before refillBoard deals new chips.
     */
    byte boardStep = 0;
    /**
     * While one tile is picked, holdTimer collects milliseconds and every full 50 ms adds one to
     * hintLevel, which wraps below 12; a new pick or a swap resets both.
     */
    byte hintLevel = 0;
    /**
     * While the wheel is full, blinkFrame cycles 1 to 7 and back to 1, one step each time
     * blinkTimer collects 100 ms; otherwise it is 0.
     */
    short holdTimer = 0, blinkTimer;
    byte blinkFrame;
    /**
     * sparkling draws the hint trail around a candidate swap; trailEnded freezes its head so the
     * tail can catch up before the trail disappears.
     */
    boolean sparkling = false, trailEnded = false;
    /**
     * trailTimer is how long the current trail has run; idleTimer counts milliseconds without
     * animation after the first move, and 10000 of them start a hint.
     */
    short trailTimer = 0, idleTimer = 0;
    /**
     * trailPoints holds 20 x, y pairs, newest first; trailTarget is the left, top, right and
     * bottom of the rectangle around the two candidate tiles.
     */
    short[] trailPoints = new short[40], trailTarget = new short[4];
    /**
     * Pixels of trail movement owed; each 4 of them shift the trail by one point.
     */
    short trailAccumulator = 0;
    /**
     * [0] is the logo drawn when the wheel is full or in use; [1] to [6] are charge stages drawn
     * on top of each other.
     */
    Image[] wheelOverlays;
    /**
     * Glyph strip of 13 equal cells: 0 to 9 are digits, 10 is drawn between the clock's minutes
     * and seconds and 11 is the prefix drawn by drawNumber.
     */
    Image scoreFont;
    short digitWidth, digitHeight;
    /**
     * Slots filled by loadAssets and startLevel: 0 chips, 1 item and bonus icons, 2 the stage's
     * shard sheet, 3 rotate beam, 4 cell backs, 6 and 7 top and bottom plates, 8 cursor, 9 bar
     * icons, 10 shuffle shot, 11 dying cell backs, 12 bonus cursor.
     */
    Image[] sprites = new Image[13];
    /**
     * One quarter of hud_bonus.png, which holds the four tool icons side by side.
     */
    short bonusIconWidth, bonusIconHeight;
    /**
     * Up to five artefact pieces for the clear animation: [0], [1] position in 16.16, [2], [3]
     * target pixel, [4], [5] last step and [6], [7] velocity.
     */
    int[][] shatterPieces = new int[5][8];
    /**
     * One tenth of the screen height. It scales the 16.16 fixed-point offsets in
     * shatterStarts.
     */
    final int unit = Game.screenHeight / 10;
    /**
     * Milliseconds since the clear screen started; pieces stay at their start points until
     * shatterDelay has passed.
     */
    int shatterTime = 0, shatterDelay = 1000;
    /**
     * Start points for the artefact pieces, one row per piece count: row 0 has 3 pairs, row 1 has
     * 4 and row 2 has 5. Each is the screen centre plus a unit-scaled offset, all in 16.16, since
     * screenWidth << 15 is half the width in 16.16.
     */
    int[][] shatterStarts = {
            {(Game.screenWidth << 15) + unit * 65536, (Game.screenHeight << 15) + unit * 0,
                    (Game.screenWidth << 15) + unit * -32768, (Game.screenHeight << 15) + unit * 56756,
                    (Game.screenWidth << 15) + unit * -32768, (Game.screenHeight << 15) + unit * -56756},
            {(Game.screenWidth << 15) + unit * -46341, (Game.screenHeight << 15) + unit * -46341,
                    (Game.screenWidth << 15) + unit * 46341, (Game.screenHeight << 15) + unit * -46341,
                    (Game.screenWidth << 15) + unit * 46341, (Game.screenHeight << 15) + unit * 46341,
                    (Game.screenWidth << 15) + unit * -46341, (Game.screenHeight << 15) + unit * 46341},
            {(Game.screenWidth << 15) + unit * 65536, (Game.screenHeight << 15) + unit * 0,
                    (Game.screenWidth << 15) + unit * 20252, (Game.screenHeight << 15) + unit * 65328,
                    (Game.screenWidth << 15) + unit * -53020, (Game.screenHeight << 15) + unit * 38521,
                    (Game.screenWidth << 15) + unit * -53020, (Game.screenHeight << 15) + unit * -38521,
                    (Game.screenWidth << 15) + unit * 20252, (Game.screenHeight << 15) + unit * -62238}};
    /**
     * indexOf on this array turns chip types 10 to 14 into 0 to 4, which chipFrames maps to a row
     * of chips.png.
     */
    final byte[] chipTypes = {10, 11, 12, 13, 14};
    /**
     * indexOf on this array gives the column in bonus.png for an item type or a bonus value; for a
     * value not listed it returns 11, one past the last entry.
     */
    final byte[] bonusTypes = {15, 30, 45, 60, 6, 3, 7, 4, 5, 9, 8};
    /**
     * startLevel resets this to 0 to 4, so each chip type draws its own row.
     */
    byte[] chipFrames = {0, 3, 6, 9, 11};
    boolean timeUpShown = false;
    boolean playing = false;
    /**
     * Score shown and awarded during play; startLevel loads it from Game.totalScore and phase 5
     * writes it back.
     */
    static int score = 0;
    /**
     * Grows by the number of scored runs in each matching pass and falls back to 1 after a pass
     * without a match.
     */
    byte comboCount = 1;
    /**
     * Counters copied from Game in startLevel and back in phase 5; destroying tiles of type 3, 4,
     * 5, 6 and 7 raises hammerCount, timeBoostCount, livesLeft, rotateCount and freezeCount.
     */
    int livesLeft = 3, hammerCount = 0;
    boolean hammerMode = false;
    int timeBoostCount = 0, freezeCount = 0;
    boolean freezeMode = false;
    int rotateCount = 0;
    boolean rotateMode = false, rotateStarted = false;
    /**
     * Cells a rotate or shuffle still has to hit, each a Short holding (row << 8) + col; an entry
     * is taken at random and removed when its shot starts.
     */
    Vector targetQueue = new Vector();
    boolean shuffleMode = false;
    /**
     * Wheel charge in 16.16: 65536 is full and is the only value at which tryShuffle works;
     * findMatches adds to it and clamps it.
     */
    int meter = 65536;
    boolean shuffleStarted = false, moving = false;
    /**
     * Packed (row << 8) + col of the cell the current shot is heading for.
     */
    short targetCell = 0;
    /**
     * Shot position in pixels and the same in 16.16; the fixed values carry the fraction between
     * frames.
     */
    int moveX, moveY, moveFixedY, moveFixedX;
    int targetY, targetX;
    /**
     * Per-frame displacement in 16.16; it grows by velocity × frameTime every frame, so shots
     * speed up as they fly.
     */
    int stepFracY, stepFracX;
    int velocityY, velocityX;
    /**
     * Scratch list of type 9 cells found while a shuffle picks its targets; emptied once one is
     * chosen.
     */
    Vector specialsList = new Vector();
    boolean warnedLowTime = false;
    /**
     * Record count from the first byte of levels.bin, stage-break records included.
     */
    byte levelCount;
    /**
     * Milliseconds: timeLeft counts down during play, timeTotal is the budget including boosts,
     * timeLimit the level's base time.
     */
    int timeLeft = 0, timeTotal = 0, timeLimit = 0;
    /**
     * Per level, the row of artefactLevels used by its clear animation.
     */
    byte[] levelArtefacts;
    // per level: 8x8 start layout; -2 in the first byte marks a stage break
    byte[][] levelLayouts;
    /**
     * Base time of each level in seconds; startLevel multiplies it by 1000 and a time boost adds
     * it times 500.
     */
    short[] levelTimeSeconds;
    /**
     * Wheel charge per scored run: tier3Score for runs of 3 and 4, tier5Score for 5 and
     * tierOtherScore for longer runs, indexed by level.
     */
    int[] tier3Score, tier5Score, tierOtherScore;
    byte[] levelGateFlag;
    int[] levelRewardA, levelRewardB, levelRewardC;
    /**
     * Index of the next candidate the hint shows; it cycles through matchCandidates and
     * findMatches resets it.
     */
    byte matchCursor = 0;
    /**
     * Swap candidates from the last findMatches, as packed Integers; an empty list on a still
     * board means no move is left.
     */
    Vector matchCandidates = new Vector();
    /**
     * Three parallel lists for floating score numbers: value, position packed as (x << 16) + y,
     * and remaining milliseconds starting at 2000. An entry must be added to and removed from all
     * three together.
     */
    Vector scorePopupValues = new Vector();
    Vector scorePopupPositions = new Vector();
    Vector scorePopupTimers = new Vector();
    /**
     * Upward shift of the popup being drawn, 40 × elapsed / 2000, so 1000 ms after it appeared it
     * has risen 20 pixels.
     */
    int popupOffset;
    // per artefact: [0] size, [2] piece count, then x/y offsets of each piece
    byte[][] artefactLevels;
    /**
     * cursorMode 0 is the bonus bar, 1 the board and 2 the top buttons; barSlot is the bar slot
     * the cursor rests on, and cursorCol and cursorRow the board cell, 1 to 8.
     */
    byte cursorMode = 1, barSlot = 1, cursorCol = 5, cursorRow = 5;
    /**
     * Where the cursor glides to, in 16.16 pixels; for a board cell this is its centre, boardX +
     * 20 × col − 10, so cell (5, 5) on a board at 40, 80 gives 130, 170.
     */
    int targetPixelX = boardX - 10 + 20 * cursorCol << 16, targetPixelY = boardY - 10 + 20 * cursorRow << 16;
    /**
     * Current cursor position in 16.16; update moves it toward targetPixelX and targetPixelY.
     */
    int cursorX = targetPixelX, cursorY = targetPixelY;
    /**
     * Which top button the cursor uses: true for hudPositions[2], the shuffle, false for
     * hudPositions[5], the pause menu.
     */
    boolean pickLeft = true;
    /**
     * Glide per millisecond in 16.16, one hundredth of the distance to the target.
     */
    int cursorStepX, cursorStepY;
    /**
     * cursorTravelling asks update to glide the cursor; cursorStarted shows that the glide step
     * has been computed.
     */
    boolean cursorStarted = false, cursorTravelling = false;
    /**
     * Horizontal shift that centres a 176-pixel-wide layout; render translates by it and the
     * pointer handlers subtract it, and a 240-pixel screen gives 32.
     */
    static int boardOffsetX = 0;
    /**
     * Keeps the layout shifts in loadAssets to one run per instance, since they add to
     * hudPositions and to the HUD's offset.
     */
    boolean layoutAdjusted = false;
    /**
     * Holds timeBoostCount while placeSpecials runs.
     */
    int savedClockCount;

    /**
     * Linear search that returns the first index of needle, or haystack.length when it is absent;
     * bonusTypes and 45 give 2.
     */
    private static int indexOf(byte[] haystack, byte needle) {
        int idx = 0;
        int len = haystack.length;
        boolean found = false;
        while (idx < len && !found) {
            if (haystack[idx] == needle) {
                found = true;
            } else {
                idx++;
            }
        }
        return idx;
    }

    /**
     * Starts a shuffle only when nothing animates and the wheel is full; it empties the wheel at
     * once and leaves rotate mode, and update runs the shuffle while shuffleMode is set. Returns
     * whether it started.
     */
    private boolean tryShuffle() {
        if (!animating && meter >= 65536) {
            shuffleMode = true;
            rotateMode = false;
            meter = 0;
            return shuffleMode;
        }
        return false;
    }

    /**
     * Tools exclude each other: switching the hammer clears freeze and rotate. The new state is
     * returned so the bonus bar enters dragging only when the hammer was turned on; the hammer is
     * spent in update when the blow lands.
     */
    private boolean toggleHammer() {
        if (!animating && hammerCount >= 1) {
            freezeMode = false;
            rotateMode = false;
            hammerMode = !hammerMode;
            return hammerMode;
        }
        return false;
    }

    /**
     * Same pattern as the hammer; a rotate is spent in update once its beams have hit every queued
     * cell.
     */
    private boolean toggleRotate() {
        if (!animating && rotateCount >= 1) {
            freezeMode = false;
            hammerMode = false;
            rotateMode = !rotateMode;
            return rotateMode;
        }
        return false;
    }

    /**
     * Adds half the level's base time, levelTimeSeconds × 500 ms, to both the time left and the
     * total, so a 120-second level gains 60000 ms. The boost is spent at once and false is
     * returned either way, so the bar never enters dragging for it.
     */
    private boolean useTimeBoost() {
        if (!animating && timeBoostCount >= 1) {
            rotateMode = false;
            hammerMode = false;
            freezeMode = false;
            timeLeft += levelTimeSeconds[Game.levelIndex] * 500;
            timeTotal += levelTimeSeconds[Game.levelIndex] * 500;
            timeBoostCount--;
            return false;
        }
        return false;
    }

    /**
     * A freeze is spent in update when the freeze swap finishes; while it is on, selectTile
     * accepts two non-adjacent chips and a swap without a match is kept.
     */
    private boolean toggleFreeze() {
        if (!animating && freezeCount >= 1) {
            rotateMode = false;
            hammerMode = false;
            freezeMode = !freezeMode;
            return freezeMode;
        }
        return false;
    }

    /**
     * Drops images and tables, clears the lists and sets phase 0, so the next update decides about
     * cutscenes and loads again. unloading is set first and cleared last so update leaves the
     * board alone in between.
     */
    final void unload() {
        unloading = true;
        ready = false;
        initialized = false;
        pendingHide = false;
        scoreFont = null;
        hudHighlights = null;
        sprites[0] = null;
        sprites[1] = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null;
        sprites[5] = null;
        sprites[6] = null;
        sprites[7] = null;
        sprites[8] = null;
        sprites[9] = null;
        sprites[10] = null;
        sprites[11] = null;
        sprites[12] = null;
        levelArtefacts = null;
        levelLayouts = null;
        levelTimeSeconds = null;
        tier3Score = null;
        tier5Score = null;
        tierOtherScore = null;
        levelGateFlag = null;
        levelRewardA = null;
        levelRewardB = null;
        levelRewardC = null;
        wheelOverlays = null;
        specialsList.removeAllElements();
        targetQueue.removeAllElements();
        matchCandidates.removeAllElements();
        // With no lives left, and unless this unload comes from a stage break, the next load
        // restarts the stage from its first level.
        Game.restartStage = livesLeft <= 0 && Game.stageEntryMode != 1;
        if (Game.restartStage) {
            Game.levelIndex = Game.stageStartLevels[Game.stageIndex];
        }
        // closeBoard runs before levelLoaded is cleared, so it learns whether the board had
        // finished loading.
        Game.closeBoard(levelLoaded);
        levelLoaded = false;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                cells[x][y] = null;
            }
        }
        artefactLevels = null;
        // Requests a collection and pauses the calling thread for 500 ms; an exception from either
        // is ignored.
        try {
            System.gc();
            Thread.sleep(500L);
        } catch (Exception idle) {
        }
        phase = 0;
        unloading = false;
    }

    /**
     * Loads every image and table for the board in a fixed order, then calls startLevel, which
     * needs levelLayouts, levelArtefacts and the tip flags. Each step calls Game.advanceProgress,
     * so the number of calls should stay in step with the count update gives Game.startLoading.
     * Any exception ends loading; it is printed and appended to loadStatus, and levelLoaded stays
     * false.
     */
    private void loadAssets() {
        // Bottom HUD spots move down by the screen height minus 220 so they stay on the bottom
        // plate; on a 320-pixel screen they move 100 pixels.
        if (!layoutAdjusted) {
            hudPositions[0][1] += Game.screenHeight - 220;
            hudPositions[1][1] += Game.screenHeight - 220;
            hudPositions[3][1] += Game.screenHeight - 220;
            hudPositions[4][1] += Game.screenHeight - 220;
            hudPositions[6][1] += Game.screenHeight - 220;
            hudPositions[7][1] += Game.screenHeight - 220;
            hudPositions[8][1] += Game.screenHeight - 220;
            hudPositions[9][1] += Game.screenHeight - 220;
            hudPositions[10][1] += Game.screenHeight - 220;
            // The same centring shift is added to the HUD's own offset.
            boardOffsetX = Game.screenWidth - 176 >> 1;
            Game.instance.hud.offsetX += boardOffsetX;
            boardY = Game.screenHeight - 160 >> 1;
            layoutAdjusted = true;
        }
        try {
            endMessageShown = false;
            loadStatus = "1";
            // restoring is taken from Game.progressReset, which is then cleared, so only this load
            // sees a restore request.
            restoring = !Game.progressReset;
            Game.progressReset = false;
            loadStatus = "2";
            Tile.setGrid(boardX, boardY, 20, 20);
            Game.advanceProgress();
            loadStatus = "3";
            Game.loadingTag = "+1";
            sprites[0] = Image.createImage("/chips.png");
            Game.advanceProgress();
            loadStatus = "4";
            Game.loadingTag = "+2";
            sprites[1] = Image.createImage("/bonus.png");
            Game.advanceProgress();
            loadStatus = "5";
            Game.loadingTag = "+3";
            sprites[3] = Image.createImage("/energy.png");
            Game.advanceProgress();
            loadStatus = "6";
            Game.loadingTag = "+4";
            sprites[10] = Image.createImage("/bullet.png");
            Game.advanceProgress();
            loadStatus = "7";
            Game.loadingTag = "+5";
            sprites[11] = Image.createImage("/chips_die.png");
            Game.advanceProgress();
            loadStatus = "8";
            Game.loadingTag = "+6";
            hudHighlights = new Image[4];
            for (int hi = 0; hi < hudHighlights.length; hi++) {
                // Loads hud_highlight1.png to hud_highlight4.png into [0] to [3].
                hudHighlights[hi] = Image.createImage(new StringBuffer().append("/hud_highlight").append(hi + 1)
                        .append(".png").toString());
            }
            Game.loadingTag = "+7";
            sprites[4] = Image.createImage("/chips_back.png");
            Game.advanceProgress();
            Game.loadingTag = "+8";
            Game.advanceProgress();
            Game.loadingTag = "+9";
            sprites[6] = Image.createImage("/plate_top.png");
            Game.advanceProgress();
            Game.loadingTag = "+10";
            sprites[7] = Image.createImage("/plate_bottom.png");
            Game.advanceProgress();
            Game.loadingTag = "+11";
            sprites[8] = Image.createImage("/cursor.png");
            Game.advanceProgress();
            Game.loadingTag = "+12";
            sprites[9] = Image.createImage("/hud_bonus.png");
            Game.advanceProgress();
            // Icon and glyph sizes come from the sheet widths, so hud_bonus.png must be 4 icons
            // wide and score_font.png 13 glyphs wide.
            bonusIconWidth = (short) (sprites[9].getWidth() / 4);
            bonusIconHeight = (short) sprites[9].getHeight();
            Game.loadingTag = "+13";
            scoreFont = Image.createImage("/score_font.png");
            digitWidth = (short) (scoreFont.getWidth() / 13);
            digitHeight = (short) scoreFont.getHeight();
            Game.advanceProgress();
            sprites[12] = Image.createImage("/bonus_cursor.png");
            Game.loadingTag = "+14";
            String[] overlayNames = {"/zodiacwheel_logo_overlay.png", "/zodiacwheel_overlay1.png",
                    "/zodiacwheel_overlay2.png", "/zodiacwheel_overlay3.png", "/zodiacwheel_overlay4.png",
                    "/zodiacwheel_overlay5.png", "/zodiacwheel_overlay6.png"};
            wheelOverlays = new Image[overlayNames.length];
            for (int fr = 0; fr < overlayNames.length; fr++) {
                // Each overlay appends its index to loadingTag, so a failure shows which overlay
                // was reached.
                Game.loadingTag = new StringBuffer().append(Game.loadingTag).append(fr).toString();
                wheelOverlays[fr] = Image.createImage(overlayNames[fr]);
            }
            flashTimer = -1;
            Game.advanceProgress();
            Game.advanceProgress();
            Game.loadingTag = "+15";
            // levels.bin starts with a byte holding the record count and one skipped byte, then
            // one record per level.
            DataInputStream levelData = new DataInputStream(getClass().getResourceAsStream("/levels.bin"));
            levelCount = levelData.readByte();
            levelData.readByte();
            levelArtefacts = new byte[levelCount];
            levelLayouts = new byte[levelCount][64];
            levelTimeSeconds = new short[levelCount];
            tier3Score = new int[levelCount];
            tier5Score = new int[levelCount];
            tierOtherScore = new int[levelCount];
            levelGateFlag = new byte[levelCount];
            levelRewardA = new int[levelCount];
            levelRewardB = new int[levelCount];
            levelRewardC = new int[levelCount];
            Game.advanceProgress();
            Game.loadingTag = "+16";
            // Each record is read in a fixed order: artefact byte, 64 layout bytes, a short time
            // in seconds, three tier ints, a gate byte and three reward ints, 92 bytes in all,
            // big-endian as DataInputStream reads them.
            for (int lv = 0; lv < levelCount; lv++) {
                levelArtefacts[lv] = levelData.readByte();
                levelData.readFully(levelLayouts[lv]);
                levelTimeSeconds[lv] = levelData.readShort();
                tier3Score[lv] = levelData.readInt();
                tier5Score[lv] = levelData.readInt();
                tierOtherScore[lv] = levelData.readInt();
                levelGateFlag[lv] = levelData.readByte();
                levelRewardA[lv] = levelData.readInt();
                levelRewardB[lv] = levelData.readInt();
                levelRewardC[lv] = levelData.readInt();
            }
            Game.advanceProgress();
            // startLevel loads the shard sheet for the current stage into this slot.
            sprites[2] = null;
            Game.advanceProgress();
            // Tip flags come from Game before startLevel, which writes them back.
            wheelFullTip = Game.tipsShown[0];
            wheelChargeTip = Game.tipsShown[1];
            startTip = Game.tipsShown[2];
            bonusTip = Game.tipsShown[3];
            levelTwoTip = Game.tipsShown[4];
            levelElevenTip = Game.tipsShown[5];
            levelFourTip = Game.tipsShown[6];
            levelNineTip = Game.tipsShown[7];
            levelSixTip = Game.tipsShown[8];
            threeTip = Game.tipsShown[9];
            sevenTip = Game.tipsShown[10];
            fourTip = Game.tipsShown[11];
            sixTip = Game.tipsShown[12];
            thirteenthFlag = Game.tipsShown[13];
            levelFiveTip = Game.tipsShown[14];
            levelFourBTip = Game.tipsShown[15];
            levelThirtyTip = Game.tipsShown[16];
            levelTwelveTip = Game.tipsShown[17];
            Game.loadingTag = "+17";
            // startLevel may find a stage break at this index, unload the board and set phase 1;
            // update checks the phase afterwards.
            startLevel();
            Game.advanceProgress();
            // Only indexes 1 to 8 get values; 0 and 9 keep 0.
            for (int fi = 1; fi < 9; fi++) {
                dropOffsets[fi] = -(fi * 20 << 16) + (-10 + Game.random(20) << 16);
            }
            levelData.close();
            Game.loadingTag = "+18";
            // The artefact file holds 47 fixed records of 13 bytes each.
            DataInputStream inStream = new DataInputStream(getClass().getResourceAsStream("/levels_ispy_artefact.bin"));
            artefactLevels = new byte[47][13];
            for (int fi = 0; fi < 47; fi++) {
                for (int ap = 0; ap < 13; ap++) {
                    artefactLevels[fi][ap] = inStream.readByte();
                }
            }
            inStream.close();
            // restartStage and restoring are cleared only after the first startLevel has used
            // them.
            Game.restartStage = false;
            restoring = false;
            levelLoaded = true;
        } catch (Exception ep) {
            ep.printStackTrace();
            loadStatus = new StringBuffer().append(loadStatus).append(ep.toString()).toString();
        }
    }

    /**
     * Breaks up runs already lying on a freshly dealt board. findMatches(false) marks them without
     * scoring; each marked interior tile that is the middle of a vertical or horizontal run gets
     * the lowest chip type from 10 up that differs from it and from both run neighbours. Its mark
     * is cleared at once, so in a row run of five at columns 1 to 5 the scan changes column 2, no
     * longer sees column 3 as a middle, and changes column 4.
     */
    private void placeSpecials() {
        // timeBoostCount is parked in savedClockCount and put back at the end, so the counter is
        // left as it was.
        savedClockCount = timeBoostCount;
        timeBoostCount = 0;
        if (findMatches(false)) {
            byte midType = 0;
            byte leftType = 0;
            byte rightType = 0;
            // 14 means no middle found yet; 10 means one was found and starts the search for a new
            // type.
            byte newSpecial = 14;
            for (int fy = 1; fy < 9; fy++) {
                for (int fx = 1; fx < 9; fx++) {
                    if (matched[fy][fx]) {
                        if (matched[fy - 1][fx] && matched[fy + 1][fx]) {
                            midType = cells[fy][fx].type;
                            leftType = cells[fy][fx - 1].type;
                            rightType = cells[fy][fx + 1].type;
                            newSpecial = 10;
                        } else if (matched[fy][fx - 1] && matched[fy][fx + 1]) {
                            midType = cells[fy][fx].type;
                            leftType = cells[fy - 1][fx].type;
                            rightType = cells[fy + 1][fx].type;
                            newSpecial = 10;
                        }
                        if (newSpecial == 10) {
                            // pick a chip that differs from the tile and both neighbours of the run
                            while (midType == newSpecial || leftType == newSpecial || rightType == newSpecial) {
                                // Example: a middle of type 10 with neighbours 10 and 10 moves on
                                // to 11.
                                newSpecial++;
                            }
                            cells[fy][fx].type = newSpecial;
                            grid[fy][fx] = newSpecial;
                            matched[fy][fx] = false;
                            newSpecial = 14;
                        }
                    }
                }
            }
            // The remaining marks are cleared so the play loop does not destroy them.
            for (int fy = 1; fy < 9; fy++) {
                for (int fx = 1; fx < 9; fx++) {
                    matched[fy][fx] = false;
                }
            }
        }
        timeBoostCount = savedClockCount;
    }

    /**
     * Sends every cell, border included, down 8 rows; the cells of a column share one delay of 200
     * to 249 ms, so each column falls as a block. Used when no move is left.
     */
    private void randomizeDelays() {
        for (int ci = 0; ci < 10; ci++) {
            int colDelay = 200 + Game.random(50);
            for (int ri = 0; ri < 10; ri++) {
                cells[ri][ci].fall(8);
                cells[ri][ci].delay = (short) colDelay;
            }
        }
    }

    /**
     * Deals new chips after randomizeDelays has cleared the view: each chip type 10 to 14 is
     * re-rolled, other types stay, and every Tile is re-initialised 8 rows above its place with
     * its bonus and shard id kept, then falls in with 250 ms of delay per column. placeSpecials
     * then breaks up any runs the deal made.
     */
    private void refillBoard() {
        for (int fy = 0; fy < 10; fy++) {
            for (int fx = 0; fx < 10; fx++) {
                byte prevShardId = cells[fx][fy].shardId;
                byte prevBonus = cells[fx][fy].bonus;
                if (grid[fx][fy] >= 10 && grid[fx][fy] <= 14) {
                    grid[fx][fy] = (byte) (10 + Game.random(5));
                }
                cells[fx][fy].init(grid[fx][fy], fy, fx - 8, prevBonus);
                cells[fx][fy].fall(8);
                cells[fx][fy].delay = (short) (250 * fy);
                cells[fx][fy].shardId = prevShardId;
            }
        }
        placeSpecials();
    }

    /**
     * Counts stage-break records, -2 in the first layout byte, before the current level and
     * subtracts one, giving the level's zero-based stage: breaks at 0 and 5 with levelIndex 7 give
     * 1. Returns -1 before the tables are loaded and after unload.
     */
    final int stageNumber() {
        if (levelLayouts == null) {
            return -1;
        }
        int fi = 0;
        for (int ci = 0; ci < Game.levelIndex; ci++) {
            if (levelLayouts[ci][0] == -2) {
                fi++;
            }
        }
        return fi - 1;
    }

    /**
     * Finds the first level after the last break before levelIndex, then its distance to the next
     * break; breaks at 5 and 10 with levelIndex 7 give 4. Without a later break it returns 3.
     */
    final int levelsInStage() {
        int fi = 0;
        for (int ci = 0; ci < Game.levelIndex; ci++) {
            if (levelLayouts[ci][0] == -2) {
                fi = ci + 1;
            }
        }
        for (int ti = fi; ti < levelLayouts.length; ti++) {
            if (levelLayouts[ti][0] == -2) {
                return ti - fi;
            }
        }
        return 3;
    }

    /**
     * Zero-based position of the current level in its stage; a break at 5 with levelIndex 7 gives
     * 1.
     */
    final int levelInStage() {
        int fi = 0;
        for (int ci = 0; ci < Game.levelIndex; ci++) {
            if (levelLayouts[ci][0] == -2) {
                fi = ci + 1;
            }
        }
        return Game.levelIndex - fi;
    }

    /**
     * Resets the board for Game.levelIndex. When that index is a stage-break record, it switches
     * to the stage screen (nextMode 2) and unloads instead.
     */
    final void startLevel() {
        // playing stays false until the first swap or tool use, so the clock and the idle hint
        // wait for the player.
        playing = false;
        if (levelLayouts[Game.levelIndex][0] == -2) {
            Game.stageEntryMode = 1;
            // Byte 1 of a break record is the stage index.
            Game.stageIndex = levelLayouts[Game.levelIndex][1];
            Game.nextMode = 2;
            unload();
            phase = 1;
            sprites[2] = null;
            return;
        }
        score = Game.totalScore;
        livesLeft = Game.lives;
        hammerCount = Game.hammers;
        // With infinite hammers at least one hammer is always available.
        if (Game.infiniteHammers && hammerCount < 1) {
            hammerCount++;
        }
        hammerMode = false;
        timeBoostCount = Game.timeBoosts;
        freezeCount = Game.freezes;
        freezeMode = false;
        rotateCount = Game.rotates;
        rotateMode = false;
        rotateStarted = false;
        meter = Game.wheelCharge;
        pointsBudget = 0;
        shuffleMode = false;
        shuffleStarted = false;
        // With cheats every tool starts at 3.
        if (Game.cheatsEnabled) {
            timeBoostCount = 3;
            freezeCount = 3;
            rotateCount = 3;
            hammerCount = 3;
        }
        // Tip flags go back to Game here; loadAssets copied them in.
        Game.tipsShown[0] = wheelFullTip;
        Game.tipsShown[1] = wheelChargeTip;
        Game.tipsShown[2] = startTip;
        Game.tipsShown[3] = bonusTip;
        Game.tipsShown[4] = levelTwoTip;
        Game.tipsShown[5] = levelElevenTip;
        Game.tipsShown[6] = levelFourTip;
        Game.tipsShown[7] = levelNineTip;
        Game.tipsShown[8] = levelSixTip;
        Game.tipsShown[9] = threeTip;
        Game.tipsShown[10] = sevenTip;
        Game.tipsShown[11] = fourTip;
        Game.tipsShown[12] = sixTip;
        Game.tipsShown[13] = thirteenthFlag;
        Game.tipsShown[14] = levelFiveTip;
        Game.tipsShown[15] = levelFourBTip;
        Game.tipsShown[16] = levelThirtyTip;
        Game.tipsShown[17] = levelTwelveTip;
        try {
            // The shard sheet is named after ShrineScreen.signNames[stageNumber() + 1]; if it
            // cannot be loaded the exception is ignored and sprites[2] stays as it was.
            int sign = stageNumber() + 1;
            sprites[2] = Image.createImage(new StringBuffer().append("/").append(ShrineScreen.signNames[sign])
                    .append("-shards.png").toString());
        } catch (Exception missing) {
        }
        scorePopupValues.removeAllElements();
        scorePopupPositions.removeAllElements();
        scorePopupTimers.removeAllElements();
        timeBonusSeconds = 0;
        timeBonusPoints = 0;
        scoreDelta = 0;
        blinkTimer = 0;
        blinkFrame = 0;
        timeUpShown = false;
        // A restored level keeps the shard counts from Game; a fresh one counts shards while the
        // grid is built below.
        if (restoring) {
            totalShards = Game.shardTotal;
            shardsCollected = Game.shardsFound;
        } else {
            totalShards = 0;
            shardsCollected = 0;
        }
        shardProgress = 0;
        warnedLowTime = false;
        artefactIndex = levelArtefacts[Game.levelIndex];
        shardFrame = 0;
        // shard frame is the position of this level inside its stage
        for (int fi = 0; fi < Game.levelIndex; fi++) {
            if (levelLayouts[fi][0] == -2) {
                shardFrame = 0;
            } else {
                shardFrame = (byte) (shardFrame + 1);
            }
        }
        specialsPlaced = 0;
        // Example: loopCount 2 gives 3 + 2 × 1 = 5 specials.
        if (Game.loopCount > 0) {
            specialQuota = (byte) (specialBase + specialStep * (Game.loopCount - 1));
            if (specialQuota > specialLimit) {
                specialQuota = specialLimit;
            }
        } else {
            specialQuota = 0;
        }
        // The outer loop is the column and the inner the row, so each column is scanned top to
        // bottom. link turns true after a hole, a bonus cell or, when restoring, any type above 1;
        // the next 0 or -1 clears it and records the row above in columnStops. The top border
        // always records -1 first, so a column without empty cells ends with 8, its bottom row.
        for (int ri = 0; ri < 10; ri++) {
            boolean link = true;
            for (int fi = 0; fi < 10; fi++) {
                if (cells[fi][ri] != null) {
                    cells[fi][ri] = null;
                }
                if (fi != 0 && ri != 0 && fi != 9 && ri != 9) {
                    if (!Game.restartStage && restoring) {
                        grid[fi][ri] = Game.savedGrid[fi * 10 + ri];
                        if (grid[fi][ri] > 1) {
                            link = true;
                        }
                    } else {
                        // Layouts are 8×8 row-major: row 2, column 3 reads byte 2 + 1 × 8 = 10.
                        grid[fi][ri] = levelLayouts[Game.levelIndex][ri - 1 + (fi - 1) * 8];
                    }
                } else {
                    grid[fi][ri] = -1;
                }
                cells[fi][ri] = new Tile();
                // A layout hole becomes a random chip; a restored hole stays type 1 for dropTiles
                // to fill.
                if (grid[fi][ri] == 1) {
                    link = true;
                    if (!Game.restartStage && restoring) {
                        cells[fi][ri].init(grid[fi][ri], ri, fi - 8, (byte) 0);
                    } else {
                        grid[fi][ri] = (byte) (10 + Game.random(5));
                        cells[fi][ri].init(grid[fi][ri], ri, fi - 8, (byte) 0);
                    }
                } else if (grid[fi][ri] >= 15) {
                    link = true;
                    byte bonus = grid[fi][ri];
                    grid[fi][ri] = (byte) (10 + Game.random(5));
                    cells[fi][ri].init(grid[fi][ri], ri, fi - 8, bonus);
                } else {
                    if (grid[fi][ri] == 0 && link) {
                        link = false;
                        columnStops[ri] = (byte) (fi - 1);
                    }
                    if (grid[fi][ri] == -1 && link) {
                        link = false;
                        columnStops[ri] = (byte) (fi - 1);
                    }
                    if (!Game.restartStage && restoring) {
                        cells[fi][ri].init(grid[fi][ri], ri, fi - 8, (byte) 0);
                        if (grid[fi][ri] == 2) {
                            cells[fi][ri].shardId = Game.savedExtras[fi * 10 + ri];
                        } else {
                            cells[fi][ri].bonus = Game.savedExtras[fi * 10 + ri];
                        }
                    } else {
                        // Fresh shards are numbered 1, 2 and so on in scan order; the number picks
                        // the shard sheet column when drawn.
                        cells[fi][ri].init(grid[fi][ri], ri, fi - 8, (byte) 0);
                        if (grid[fi][ri] == 2) {
                            totalShards++;
                            cells[fi][ri].shardId = totalShards;
                        }
                    }
                }
                // Every tile starts 8 rows above its place and falls in, delayed 250 ms per
                // column, so column 4 lands 1000 ms after column 0.
                cells[fi][ri].fall(8);
                cells[fi][ri].delay = (short) (250 * ri);
            }
        }
        // Shard counts go back to Game so a later restore and advanceLevel see them.
        Game.shardTotal = totalShards;
        Game.shardsFound = shardsCollected;
        cursorCol = 5;
        cursorRow = 5;
        targetPixelX = boardX - 10 + 20 * cursorCol << 16;
        targetPixelY = boardY - 10 + 20 * cursorRow << 16;
        cursorX = targetPixelX;
        cursorY = targetPixelY;
        // Runs formed by the random chips are broken up before play.
        placeSpecials();
        timeLimit = levelTimeSeconds[Game.levelIndex] * 1000;
        if (!Game.restartStage && restoring) {
            timeLeft = Game.savedTimeLeft;
            timeTotal = Game.savedTimeTotal;
        } else {
            timeLeft = levelTimeSeconds[Game.levelIndex] * 1000;
            timeTotal = levelTimeSeconds[Game.levelIndex] * 1000;
        }
        chipFrames[0] = 0;
        chipFrames[1] = 1;
        chipFrames[2] = 2;
        chipFrames[3] = 3;
        chipFrames[4] = 4;
        boardDirty = true;
        // animating and boardDirty make the first still frame run findMatches.
        animating = true;
        Game.resetClock();
        trailTimer = 0;
        sparkling = false;
        trailEnded = false;
        ready = true;
    }

    /**
     * Scans the interior for runs of three or more equal chips, marks them in matched and returns
     * whether any exist. The same pass rebuilds matchCandidates, every swap that would make a run,
     * and queues score popups; with award it adds run points to score and charges the wheel,
     * without award it removes the popups again. A run is scored when it ends, so one tile can
     * count in a vertical and a horizontal run.
     */
    private boolean findMatches(boolean award) {
        matchCursor = 0;
        matchCandidates.removeAllElements();
        boolean hasMatch = false;
        for (int fi = 1; fi < 9; fi++) {
            for (int ci = 1; ci < 9; ci++) {
                matched[fi][ci] = false;
            }
        }
        // runsBySize[n] counts ended runs of length n; index 2 collects single tiles and is never
        // scored.
        byte[] runsBySize = new byte[8];
        byte[] columnRun = new byte[8];
        for (int ri = 1; ri < 9; ri++) {
            int rowRun = 0;
            for (int ci = 1; ci < 9; ci++) {
                byte chipId = grid[ri][ci];
                // Only chips, types 10 and up, form runs.
                if (chipId >= 10) {
                    // candidate swaps are packed as col1, row1, col2, row2 (one byte each)
                    if (grid[ri - 1][ci] == chipId && grid[ri + 1][ci] == chipId) {
                        matched[ri][ci] = true;
                        matched[ri - 1][ci] = true;
                        matched[ri + 1][ci] = true;
                        hasMatch = true;
                        // columnRun[col] counts extra tiles in a vertical run, and rowRun does the
                        // same for horizontal runs. The run is scored when the first non-matching
                        // tile is reached. A run of length n scores n × (5n - 10): 3 gives 15, 4
                        // gives 40 and 5 gives 75.
                        columnRun[ci - 1]++;
                    } else {
                        // Two equal chips in a column: the cell that would complete the run, here
                        // the one below, is checked by addNeighborMatch for an equal chip beside
                        // it.
                        if (ri < 8 && grid[ri - 1][ci] == chipId) {
                            addNeighborMatch(chipId, (byte) ci, (byte) ri, (byte) ci, (byte) (ri + 1));
                        }
                        if (ri > 0 && grid[ri + 1][ci] == chipId) {
                            addNeighborMatch(chipId, (byte) ci, (byte) ri, (byte) ci, (byte) (ri - 1));
                        }
                        // Split pattern: equal chips above and below this bonus-free tile, so an
                        // equal chip beside it could swap into the middle.
                        if (ri > 0 && ri < 8 && grid[ri - 1][ci] == grid[ri + 1][ci] && grid[ri + 1][ci] >= 10
                                && cells[ri][ci].bonus == 0) {
                            byte other = grid[ri + 1][ci];
                            if (ci > 0 && grid[ri][ci - 1] == other && cells[ri][ci - 1].bonus == 0
                                    && !matchCandidates.contains(new Integer((ci - 1 << 24) + (ri << 16) + (ci << 8) + ri))) {
                                matchCandidates.addElement(new Integer((ci - 1 << 24) + (ri << 16) + (ci << 8) + ri));
                            }
                            if (ci < 8 && grid[ri][ci + 1] == other && cells[ri][ci + 1].bonus == 0
                                    && !matchCandidates.contains(new Integer((ci << 24) + (ri << 16) + (ci + 1 << 8) + ri))) {
                                matchCandidates.addElement(new Integer((ci << 24) + (ri << 16) + (ci + 1 << 8) + ri));
                            }
                        }
                        if (columnRun[ci - 1] > 0) {
                            // The popup sits at the middle of the run: a vertical run of 4 ending
                            // in row 5 covers rows 2 to 5 and its popup goes to boardY + 100 − 40.
                            int popupY = boardY + 20 * ri - 20 * (columnRun[ci - 1] + 2) / 2;
                            int popupX = boardX + 20 * ci - 20;
                            scorePopupValues.addElement(new Integer((columnRun[ci - 1] + 2) * ((columnRun[ci - 1] + 2) * 5 - 10)));
                            // Position is packed as (x << 16) + y and the timer starts at 2000 ms;
                            // render and update read the three lists by the same index.
                            scorePopupPositions.addElement(new Integer((popupX << 16) + popupY));
                            scorePopupTimers.addElement(new Integer(2000));
                        }
                        runsBySize[columnRun[ci - 1] + 2]++;
                        columnRun[ci - 1] = 0;
                    }
                    if (grid[ri][ci - 1] == chipId && grid[ri][ci + 1] == chipId) {
                        matched[ri][ci] = true;
                        matched[ri][ci - 1] = true;
                        matched[ri][ci + 1] = true;
                        hasMatch = true;
                        rowRun++;
                    } else {
                        // The same checks for horizontal pairs and splits, with rows and columns
                        // exchanged.
                        if (ci < 8 && grid[ri][ci - 1] == chipId) {
                            addNeighborMatch(chipId, (byte) ci, (byte) ri, (byte) (ci + 1), (byte) ri);
                        }
                        if (ci > 0 && grid[ri][ci + 1] == chipId) {
                            addNeighborMatch(chipId, (byte) ci, (byte) ri, (byte) (ci - 1), (byte) ri);
                        }
                        if (ci > 0 && ci < 8 && grid[ri][ci - 1] == grid[ri][ci + 1] && grid[ri][ci + 1] >= 10
                                && cells[ri][ci].bonus == 0) {
                            byte other = grid[ri][ci + 1];
                            if (ri > 0 && grid[ri - 1][ci] == other && cells[ri - 1][ci].bonus == 0
                                    && !matchCandidates.contains(new Integer((ci << 24) + (ri - 1 << 16) + (ci << 8) + ri))) {
                                matchCandidates.addElement(new Integer((ci << 24) + (ri - 1 << 16) + (ci << 8) + ri));
                            }
                            if (ri < 8 && grid[ri + 1][ci] == other && cells[ri + 1][ci].bonus == 0
                                    && !matchCandidates.contains(new Integer((ci << 24) + (ri << 16) + (ci << 8) + (ri + 1)))) {
                                matchCandidates.addElement(new Integer((ci << 24) + (ri << 16) + (ci << 8) + (ri + 1)));
                            }
                        }
                        if (rowRun > 0) {
                            // Horizontal popups sit at the vertical centre of the run's row, with
                            // x centred on the run.
                            int popupY = boardY + 20 * ri - 10;
                            int popupX = boardX + 20 * ci - 20 * (rowRun + 2) / 2;
                            scorePopupValues.addElement(new Integer((rowRun + 2) * ((rowRun + 2) * 5 - 10)));
                            scorePopupPositions.addElement(new Integer((popupX << 16) + popupY));
                            scorePopupTimers.addElement(new Integer(2000));
                        }
                        runsBySize[rowRun + 2]++;
                        rowRun = 0;
                    }
                }
            }
        }
        // Example: two runs of 3 give 30 points, above 15, so the wheel gains 2 × tier3Score of
        // the level; one run of 4 gives 40 points and 1 × tier3Score.
        if (hasMatch && award) {
            for (int ci = 3; ci < 8; ci++) {
                // points totals all runs of length ci. A single three-run gives exactly 15,
                // so the wheel only gains charge from two or more three-runs or from any longer
                // run.
                int points = ci * (ci * 5 - 10) * runsBySize[ci];
                System.out.println(ci);
                score += points;
                comboCount += runsBySize[ci];
                System.out.println(points);
                if (points > 15) {
                    switch (ci) {
                        case 3:
                            meter += tier3Score[Game.levelIndex] * runsBySize[ci];
                            break;
                        case 4:
                            meter += tier3Score[Game.levelIndex] * runsBySize[ci];
                            break;
                        case 5:
                            meter += tier5Score[Game.levelIndex] * runsBySize[ci];
                            break;
                        default:
                            meter += tierOtherScore[Game.levelIndex] * runsBySize[ci];
                            break;
                    }
                }
            }
            // With cheats the wheel is full after every scoring pass.
            if (Game.cheatsEnabled) {
                meter = 65536;
            }
        } else {
            // A check without award, as placeSpecials makes, must leave no popups behind.
            if (!award) {
                scorePopupValues.removeAllElements();
                scorePopupPositions.removeAllElements();
                scorePopupTimers.removeAllElements();
            }
            comboCount = 1;
        }
        // The wheel never holds more than 65536.
        if (meter > 65536) {
            meter = 65536;
        }
        // boardDirty is cleared here, so callers set it again after every change.
        boardDirty = false;
        return hasMatch;
    }

    /**
     * Draws a number with score_font glyphs from x, centred on y. With fixed the prefix glyph
     * comes first, and leadOnly stops after it, which is how the HUD counters show values above 9.
     * Hundreds are drawn above 100 and tens above 10, then the units, so 250 gives 2, 5, 0.
     */
    private void drawNumber(Graphics g, int x, int y, int value, boolean fixed, boolean leadOnly) {
        int dx = x;
        if (fixed) {
            g.drawRegion(scoreFont, digitWidth * 11, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, dx, y, Graphics.VCENTER | Graphics.LEFT);
            dx += digitWidth;
            if (leadOnly) {
                return;
            }
        }
        if (value > 100) {
            g.drawRegion(scoreFont, digitWidth * (value / 100), 0, digitWidth, digitHeight, Sprite.TRANS_NONE, dx, y, Graphics.VCENTER | Graphics.LEFT);
            dx += digitWidth;
            value %= 100;
        }
        if (value > 10) {
            g.drawRegion(scoreFont, digitWidth * (value / 10), 0, digitWidth, digitHeight, Sprite.TRANS_NONE, dx, y, Graphics.VCENTER | Graphics.LEFT);
            dx += digitWidth;
        }
        g.drawRegion(scoreFont, digitWidth * (value % 10), 0, digitWidth, digitHeight, Sprite.TRANS_NONE, dx, y, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * (row2, col2) is the cell that would complete a pair. It must hold a movable tile, type 2 or
     * more with no bonus and not 8 or 9. Each of its other neighbours, leaving out the one on the
     * pair's side, that holds chipId and is movable gives a candidate swap with it, packed as in
     * findMatches and added once.
     */
    private void addNeighborMatch(byte chipId, byte col, byte row, byte col2, byte row2) {
        if (grid[row2][col2] >= 2 && cells[row2][col2].bonus <= 0 && grid[row2][col2] != 9 && grid[row2][col2] != 8) {
            if (col2 > 0 && col2 - 1 != col && grid[row2][col2 - 1] == chipId && cells[row2][col2 - 1].bonus == 0
                    && grid[row2][col2 - 1] != 9 && grid[row2][col2 - 1] != 8
                    && !matchCandidates.contains(new Integer((col2 - 1 << 24) + (row2 << 16) + (col2 << 8) + row2))) {
                matchCandidates.addElement(new Integer((col2 - 1 << 24) + (row2 << 16) + (col2 << 8) + row2));
            }
            if (col2 < 8 && col2 + 1 != col && grid[row2][col2 + 1] == chipId && cells[row2][col2 + 1].bonus == 0
                    && grid[row2][col2 + 1] != 9 && grid[row2][col2 + 1] != 8
                    && !matchCandidates.contains(new Integer((col2 << 24) + (row2 << 16) + (col2 + 1 << 8) + row2))) {
                matchCandidates.addElement(new Integer((col2 << 24) + (row2 << 16) + (col2 + 1 << 8) + row2));
            }
            if (row2 > 0 && row2 - 1 != row && grid[row2 - 1][col2] == chipId && cells[row2 - 1][col2].bonus == 0
                    && grid[row2 - 1][col2] != 9 && grid[row2 - 1][col2] != 8
                    && !matchCandidates.contains(new Integer((col2 << 24) + (row2 - 1 << 16) + (col2 << 8) + row2))) {
                matchCandidates.addElement(new Integer((col2 << 24) + (row2 - 1 << 16) + (col2 << 8) + row2));
            }
            if (row2 < 8 && row2 + 1 != row && grid[row2 + 1][col2] == chipId && cells[row2 + 1][col2].bonus == 0
                    && grid[row2 + 1][col2] != 9 && grid[row2 + 1][col2] != 8
                    && !matchCandidates.contains(new Integer((col2 << 24) + (row2 << 16) + (col2 << 8) + (row2 + 1)))) {
                matchCandidates.addElement(new Integer((col2 << 24) + (row2 << 16) + (col2 << 8) + (row2 + 1)));
            }
        }
    }

    /**
     * Per column, scans upward from the bottom. holes lists hole rows (type 1), and nextHole is
     * the next hole to fill. Each tile found above a hole falls into it, and its old row becomes a
     * new hole. Holes left at the top are refilled with new chips that fall in from above the
     * board. Returns whether anything moved.
     */
    private boolean dropTiles() {
        boolean moved = false;
        for (int ri = 1; ri < 9; ri++) {
            short y = 0;
            // holes lists this column's hole rows bottom-up; nextHole is the lowest one not yet
            // filled, so holeCount − nextHole holes are still open.
            byte[] holes = new byte[8];
            byte nextHole = 0;
            byte holeCount = 0;
            for (int fi = 9; fi > 0; fi--) {
                if (grid[fi][ri] == 1) {
                    holes[holeCount++] = (byte) fi;
                }
                if (grid[fi][ri] > 1 && holeCount - nextHole > 0) {
                    if (cells[fi][ri].bonus >= 45) {
                        // a blocking tile stops the fall: holes below it become empty slots again
                        for (int ci = nextHole; ci < holeCount; ci++) {
                            byte holeRow = holes[ci];
                            cells[holeRow][ri] = null;
                            cells[holeRow][ri] = new Tile();
                            grid[holeRow][ri] = 1;
                            cells[holeRow][ri].init(grid[holeRow][ri], ri, holeRow, (byte) 0);
                        }
                        holeCount = 0;
                        nextHole = 0;
                    } else {
                        // Example: holes at rows 8 and 7 and chips in rows 6 and 5: row 6 falls 2
                        // rows into 8, row 5 falls 2 rows into 7, and rows 6 and 5 become the open
                        // holes.
                        byte holeRow = holes[nextHole];
                        int column = cells[fi][ri].column;
                        cells[holeRow][column] = null;
                        cells[holeRow][column] = cells[fi][ri];
                        cells[holeRow][column].fall(holes[nextHole++] - cells[fi][ri].row);
                        // Tiles moved later in the scan start 20 ms later each.
                        cells[holeRow][column].delay = y;
                        y += 20;
                        moved = true;
                        holes[holeCount++] = (byte) fi;
                    }
                }
            }
            // Open holes at the top get new tiles placed above the board that fall count rows; the
            // lowest hole gets the longest delay, so two moved tiles (y = 40) and two holes give
            // delays of 80 and 60 ms.
            if (holeCount - nextHole > 0) {
                int count = holeCount - nextHole;
                short delay = (short) (y + 20 * count);
                for (int ci = nextHole; ci < holeCount; ci++) {
                    byte holeRow = holes[ci];
                    cells[holeRow][ri] = null;
                    cells[holeRow][ri] = new Tile();
                    // Each new tile has a 1 in 50 chance of being a type 9 tile while the level's
                    // quota is not used up.
                    if (specialQuota > specialsPlaced && Game.random(50) == 0) {
                        cells[holeRow][ri].init((byte) 9, ri, holeRow - count, (byte) 0);
                        specialsPlaced++;
                    } else {
                        cells[holeRow][ri].init((byte) (10 + Game.random(5)), ri, holeRow - count, (byte) 0);
                    }
                    cells[holeRow][ri].fall(count);
                    cells[holeRow][ri].delay = delay;
                    delay -= 20;
                }
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Takes a pick from touch or keys. Outside rotate and hammer mode, only bonus-free tiles other
     * than types 0, 1, 8 and 9 can be picked, and nothing while animating; in rotate or hammer
     * mode any cell can. With skipAdjacency, passed as the freeze mode, only chips can be picked
     * and the two need not be adjacent.
     */
    private void selectTile(byte col, byte row, boolean skipAdjacency) {
        if (!animating && cells[row][col].bonus <= 0 && cells[row][col].type != 9 && cells[row][col].type != 8
                && cells[row][col].type != 0 && cells[row][col].type != 1 || rotateMode || hammerMode) {
            if (skipAdjacency && cells[row][col].type < 10) {
                return;
            }
            if (selectionCount > 3) {
                return;
            }
            // Picking the first tile again cancels the selection.
            if (selectedCoords[0] == col && selectedCoords[1] == row) {
                swapState = 0;
                selectionCount = 0;
                hintLevel = 0;
                holdTimer = 0;
                selectedCoords[0] = -1;
                selectedCoords[1] = -1;
                return;
            }
            selectedCoords[selectionCount++] = col;
            selectedCoords[selectionCount++] = row;
            cursorCol = col;
            cursorRow = row;
            targetPixelX = boardX - 10 + 20 * cursorCol << 16;
            targetPixelY = boardY - 10 + 20 * cursorRow << 16;
            // Example: (3, 4) then (5, 4) are two cells apart, so no swap starts and (5, 4)
            // becomes the only pick; (3, 4) then (4, 4) starts the swap on the next update.
            if (selectionCount == 4) {
                idleTimer = 0;
                if (Math.abs(selectedCoords[0] - selectedCoords[2]) + Math.abs(selectedCoords[1] - selectedCoords[3]) == 1
                        || skipAdjacency) {
                    if (skipAdjacency) {
                        dragging = false;
                    }
                    swapState = 1;
                    hintLevel = 0;
                    holdTimer = 0;
                    // A completed pair starts the clock and the idle counting.
                    playing = true;
                    return;
                }
                selectedCoords[0] = col;
                selectedCoords[1] = row;
                selectionCount = 2;
            }
        }
    }

    /**
     * Runs one frame of the screen; frameTime is the elapsed time in milliseconds. Phases 0 to 3
     * step once per call; phase 4 handles cursor, hints, tools, swaps, tile deaths, falls and the
     * clock in an order the later steps rely on, and phase 5 plays the clear animation.
     */
    final void update(long frameTime) {
        if (unloading) {
            return;
        }
        // Counted in frames, not milliseconds.
        if (flashTimer >= 0) {
            flashTimer--;
        }
        // After the last level a message is shown once; the following frames wait for it to close,
        // then play restarts at level 0 of stage 0 with loopCount one higher, which raises the
        // special quota.
        if (Game.levelIndex > 58) {
            if (!Game.messageVisible && !endMessageShown) {
                Game.showMessage(Game.screenWidth, Game.screenHeight, 50, 60000, (byte) 0);
                endMessageShown = true;
                return;
            }
            if (!endMessageShown || Game.messageVisible) {
                return;
            }
            Game.levelIndex = 0;
            Game.stageIndex = 0;
            Game.loopCount++;
            endMessageShown = false;
        }
        if (phase == 0) {
            // Cutscenes run only when a stage restarts; entering from a stage break,
            // stageEntryMode 1, skips the first one. Otherwise play goes straight to loading.
            if (!Game.skipCutscenes && Game.restartStage) {
                if (Game.stageEntryMode == 1) {
                    phase = 1;
                    Game.stageEntryMode = 0;
                } else {
                    ready = false;
                    Game.showCutscene((byte) 1, (byte) 0, (byte) 0);
                    phase = 1;
                }
            } else {
                phase = 3;
            }
        } else if (phase == 1) {
            if (Game.skipCutscenes) {
                phase = 3;
            } else {
                ready = false;
                Game.showCutscene((byte) 2, (byte) (1 + Game.stageIndex), Game.stageIndex);
                phase = 2;
            }
        } else if (phase == 2) {
            if (Game.skipCutscenes) {
                phase = 3;
            } else {
                ready = false;
                Game.showCutscene((byte) 4, (byte) -1, (byte) 0);
                phase = 3;
            }
        } else if (phase == 3) {
            // The first pass loads everything, ending in startLevel; later passes only call
            // startLevel.
            if (!initialized) {
                Game.startLoading(19);
                loadAssets();
                Game.advanceProgress();
                // A stage-break record unloads the board in startLevel and sets phase 1; that
                // must stand.
                if (phase == 3) {
                    initialized = true;
                    Game.resetClock();
                    phase = 4;
                }
            } else {
                phase = 4;
                startLevel();
            }
        } else if (phase == 4) {
            // The glide step is a hundredth of the distance per millisecond, so the cursor arrives
            // after about 100 ms of frame time and is clamped on the target; a 40-pixel move with
            // a 30 ms frame advances about 12 pixels.
            if (cursorTravelling) {
                if (!cursorStarted) {
                    cursorStepY = (targetPixelY - cursorY) / 100;
                    cursorStepX = (targetPixelX - cursorX) / 100;
                    cursorStarted = true;
                } else {
                    cursorY = (int) (cursorY + cursorStepY * frameTime);
                    cursorX = (int) (cursorX + cursorStepX * frameTime);
                    if (cursorStepX < 0) {
                        cursorX = cursorX < targetPixelX ? targetPixelX : cursorX;
                    } else if (cursorStepX > 0) {
                        cursorX = cursorX > targetPixelX ? targetPixelX : cursorX;
                    }
                    if (cursorStepY < 0) {
                        cursorY = cursorY < targetPixelY ? targetPixelY : cursorY;
                    } else if (cursorStepY > 0) {
                        cursorY = cursorY > targetPixelY ? targetPixelY : cursorY;
                    }
                    if (targetPixelX == cursorX && targetPixelY == cursorY) {
                        cursorStarted = false;
                        cursorTravelling = false;
                    }
                }
            }
            // Each popup timer drops by frameTime, and a popup whose timer falls below 0 is
            // removed from all three lists.
            if (scorePopupValues.size() > 0) {
                for (int ri = 0; ri < scorePopupValues.size(); ri++) {
                    int remaining = (int) (((Integer) scorePopupTimers.elementAt(ri)).intValue() - frameTime);
                    if (remaining < 0) {
                        scorePopupValues.removeElementAt(ri);
                        scorePopupPositions.removeElementAt(ri);
                        scorePopupTimers.removeElementAt(ri);
                    } else {
                        scorePopupTimers.setElementAt(new Integer(remaining), ri);
                    }
                }
            }
            // After 10 s of idle play the next candidate is shown, round robin. trailTarget
            // becomes the outer rectangle of the two cells: candidate (3, 4, 4, 4) on a board at
            // 40, 80 gives 80, 140, 120, 160, and all 20 trail points start at its top-left
            // corner.
            if (matchCandidates.size() > 0 && !sparkling && !animating && idleTimer >= 10000) {
                int candidate = ((Integer) matchCandidates.elementAt(matchCursor)).intValue();
                if (matchCursor + 1 < matchCandidates.size()) {
                    matchCursor = (byte) (matchCursor + 1);
                } else {
                    matchCursor = 0;
                }
                trailTarget[0] = (short) (boardX + 20 * ((candidate >> 24) - 1));
                trailTarget[1] = (short) (boardY + 20 * ((candidate >> 16 & 0xff) - 1));
                trailTarget[2] = (short) (boardX + 20 + 20 * ((candidate >> 8 & 0xff) - 1));
                trailTarget[3] = (short) (boardY + 20 + 20 * ((candidate & 0xff) - 1));
                for (int ri = 0; ri < 20; ri++) {
                    trailPoints[2 * ri] = trailTarget[0];
                    trailPoints[2 * ri + 1] = trailTarget[1];
                }
                trailTimer = 0;
                sparkling = true;
                trailEnded = false;
            } else if (sparkling) {
                // Any animation or reset of idleTimer stops the hint. After 10 s of trail time the
                // head stops and the tail shifts on until the last point equals the first, and
                // then the trail ends.
                if (animating || idleTimer < 10000) {
                    sparkling = false;
                }
                if (trailTimer > 10000) {
                    if (trailPoints[0] == trailPoints[38] && trailPoints[1] == trailPoints[39]) {
                        sparkling = false;
                        trailEnded = false;
                    } else {
                        trailEnded = true;
                    }
                } else if (playing) {
                    trailTimer = (short) (trailTimer + frameTime);
                }
            }
            // Idle time counts only once play has started and nothing animates; any animation
            // resets it.
            if (playing && !animating) {
                idleTimer = (short) (idleTimer + frameTime);
            } else {
                idleTimer = 0;
            }
            if (sparkling) {
                // the hint spark runs clockwise around the two candidate tiles
                trailAccumulator += (int) (frameTime * 120L) / 1000;
                // At 120 pixels per second a 50 ms frame adds 6, giving one 4-pixel step with 2
                // left over. Each step shifts the trail back one point and moves the head along
                // the top, right, bottom and left edges in turn, carrying leftover distance round
                // a corner.
                int step = 4;
                while (trailAccumulator > 4) {
                    trailAccumulator -= 4;
                    for (int fi = 19; fi >= 1; fi--) {
                        trailPoints[2 * fi] = trailPoints[2 * (fi - 1)];
                        trailPoints[2 * fi + 1] = trailPoints[2 * (fi - 1) + 1];
                    }
                    if (trailEnded) {
                        break;
                    }
                    if (trailPoints[1] == trailTarget[1]) {
                        if (trailPoints[0] + step < trailTarget[2]) {
                            trailPoints[0] += step;
                        } else {
                            step -= trailTarget[2] - trailPoints[0];
                            trailPoints[0] = trailTarget[2];
                        }
                    }
                    if (trailPoints[0] == trailTarget[2]) {
                        if (trailPoints[1] + step < trailTarget[3]) {
                            trailPoints[1] += step;
                        } else {
                            step -= trailTarget[3] - trailPoints[1];
                            trailPoints[1] = trailTarget[3];
                        }
                    }
                    if (trailPoints[1] == trailTarget[3]) {
                        if (trailPoints[0] - step > trailTarget[0]) {
                            trailPoints[0] -= step;
                        } else {
                            step -= trailPoints[0] - trailTarget[0];
                            trailPoints[0] = trailTarget[0];
                        }
                    }
                    if (trailPoints[0] == trailTarget[0]) {
                        if (trailPoints[1] - step > trailTarget[1]) {
                            trailPoints[1] -= step;
                            continue;
                        }
                        step -= trailPoints[1] - trailTarget[1];
                        trailPoints[1] = trailTarget[1];
                    }
                }
            }
            // At full charge the logo blinks; the full-wheel tip shows only on levels 0 and 1, and
            // the charge tip only in loop 0 once the wheel holds some charge.
            if (meter >= 65536) {
                if (!Game.messageVisible && !animating && !wheelFullTip && Game.levelIndex < 2) {
                    Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 131, 10000, (byte) 0);
                    wheelFullTip = true;
                }
                if (blinkTimer >= 100) {
                    blinkTimer -= 100;
                    if (blinkFrame < 7) {
                        blinkFrame = (byte) (blinkFrame + 1);
                    } else {
                        blinkFrame = 1;
                    }
                } else {
                    blinkTimer = (short) (blinkTimer + frameTime);
                }
            } else {
                if (!Game.messageVisible && !animating && meter > 0 && !wheelChargeTip && Game.levelIndex >= 0 && Game.loopCount == 0) {
                    Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 132, 10000, (byte) 0);
                    wheelChargeTip = true;
                }
                blinkFrame = 0;
            }
            // The shard gauge fills toward shardsCollected / totalShards of its 20 pixels, taking
            // about 3 s for a full share. A level without shards divides by 1.
            byte divisor = totalShards;
            if (divisor == 0) {
                divisor = 1;
            }
            // Example: 3 of 4 shards give a target of 15 pixels, and each frame adds frameTime ×
            // 15 / 3000 pixels until the gauge reaches it.
            if (shardProgress >> 16 < shardsCollected * 20 / divisor) {
                shardProgress = (int) (shardProgress + frameTime * (shardsCollected * 20 / divisor << 16) / 3000L);
                if (shardProgress >> 16 > shardsCollected * 20 / divisor) {
                    shardProgress = shardsCollected * 20 / divisor << 16;
                }
            }
            // Step 1 comes from a still board without candidates; the selection is dropped and all
            // tiles fall off before refillBoard.
            if (boardStep == 1) {
                selectionCount = 0;
                holdTimer = 0;
                pendingHide = false;
                boardStep = 2;
                randomizeDelays();
            }
            // Example: holdTimer 120 adds 2 to hintLevel and keeps 20.
            if (holdTimer > 50) {
                hintLevel += holdTimer / 50;
                holdTimer %= 50;
                hintLevel = hintLevel < 12 ? hintLevel : (byte) (hintLevel % 12);
            } else if (selectionCount == 2) {
                holdTimer = (short) (holdTimer + frameTime);
            }
            // animating is rebuilt below: each active tool, swap and Tile.update sets it again.
            animating = false;
            // The hammer marks the chips, types 10 to 14, in the 3×3 block centred on the picked
            // cell; border cells hold -1 and are skipped. With infinite hammers the last hammer is
            // kept.
            if (selectionCount == 2 && hammerMode) {
                dragging = false;
                animating = true;
                int ri = selectedCoords[1] - 1;
                for (int dy = 0; dy < 3; dy++) {
                    int fi = selectedCoords[0] - 1;
                    for (int dx = 0; dx < 3; dx++) {
                        if (cells[ri][fi].type >= 10 && cells[ri][fi].type <= 14) {
                            matched[ri][fi] = true;
                        }
                        fi++;
                    }
                    ri++;
                }
                if (!Game.infiniteHammers || hammerCount > 1) {
                    hammerCount--;
                }
                selectionCount = 0;
                hammerMode = false;
            }
            // Rotate first queues every cell holding the picked type, then fires one beam per
            // queued cell in random order, from the board top in the target's column down to its
            // row, and marks the cell when the beam arrives. When the queue is empty one rotate is
            // spent.
            if (selectionCount == 2 && rotateMode) {
                dragging = false;
                animating = true;
                if (!rotateStarted) {
                    byte picked = grid[selectedCoords[1]][selectedCoords[0]];
                    for (int ri = 9; ri > 0; ri--) {
                        for (int fi = 0; fi < 10; fi++) {
                            if (grid[ri][fi] == picked) {
                                targetQueue.addElement(new Short((short) ((ri << 8) + fi)));
                            }
                        }
                    }
                    rotateStarted = true;
                } else if (!moving) {
                    if (targetQueue.size() == 0) {
                        rotateStarted = false;
                        rotateMode = false;
                        selectionCount = 0;
                        rotateCount--;
                    } else {
                        int ci = Game.random(targetQueue.size());
                        targetCell = ((Short) targetQueue.elementAt(ci)).shortValue();
                        targetQueue.removeElementAt(ci);
                        targetY = boardY + ((targetCell >> 8) - 1) * 20;
                        targetX = boardX + ((targetCell & 0xff) - 1) * 20;
                        moveY = boardY;
                        moveX = targetX;
                        moveFixedY = moveY << 16;
                        moveFixedX = moveX << 16;
                        // Velocity is the distance / 10 in 16.16 per millisecond; stepFrac gains
                        // velocity × frameTime each frame, so the beam speeds up.
                        velocityY = (targetY - moveY) * 65536 / 10;
                        velocityX = (targetX - moveX) * 65536 / 10;
                        moving = true;
                    }
                } else if (moveY == targetY && moveX == targetX) {
                    stepFracY = 0;
                    stepFracX = 0;
                    moving = false;
                    matched[targetCell >> 8][targetCell & 0xff] = true;
                } else {
                    moveFixedY += stepFracY;
                    moveFixedX += stepFracX;
                    stepFracY = (int) (stepFracY + velocityY * frameTime);
                    stepFracX = (int) (stepFracX + velocityX * frameTime);
                    moveY = moveFixedY >> 16;
                    moveX = moveFixedX >> 16;
                    if (velocityX < 0) {
                        moveX = moveX < targetX ? targetX : moveX;
                    } else if (velocityX > 0) {
                        moveX = moveX > targetX ? targetX : moveX;
                    }
                    if (velocityY < 0) {
                        moveY = moveY < targetY ? targetY : moveY;
                    } else if (velocityY > 0) {
                        moveY = moveY > targetY ? targetY : moveY;
                    }
                }
            }
            // A shuffle fires shots from the top button at the queued cells, each marking its cell
            // on arrival; when the queue is empty the wheel is emptied and the mode ends.
            if (shuffleMode) {
                dragging = false;
                animating = true;
                if (!shuffleStarted) {
                    // When a type 2 to 7 item is met, the last chip or special cell seen below it
                    // in the same column is queued; then one random type 9 cell; then up to 14
                    // distinct random chips from rows and columns 1 to 7, as many as they hold.
                    for (int col = 0; col < 10; col++) {
                        short lastChip = -1;
                        for (int ri = 9; ri > 0; ri--) {
                            if (grid[ri][col] >= 2 && grid[ri][col] <= 7 && lastChip >= 0
                                    && !targetQueue.contains(new Short(lastChip))) {
                                targetQueue.addElement(new Short(lastChip));
                            } else if (grid[ri][col] >= 9 && grid[ri][col] <= 14) {
                                lastChip = (short) ((ri << 8) + col);
                            }
                            if (grid[ri][col] == 9) {
                                specialsList.addElement(new Short((short) ((ri << 8) + col)));
                            }
                        }
                    }
                    // One random type 9 cell joins the queue.
                    if (specialsList.size() > 0) {
                        int ri = Game.random(specialsList.size());
                        targetQueue.addElement(specialsList.elementAt(ri));
                        specialsList.removeAllElements();
                    }
                    // free counts chips in rows and columns 1 to 7 not yet queued, so the random
                    // picks below always end.
                    int free = 0;
                    for (int fi = 1; fi < 8; fi++) {
                        for (int ri = 1; ri < 8; ri++) {
                            if (grid[fi][ri] >= 10 && grid[fi][ri] <= 14
                                    && !targetQueue.contains(new Short((short) ((fi << 8) + ri)))) {
                                free++;
                            }
                        }
                    }
                    int added = 0;
                    while (added < 14 && added < free) {
                        int ri = 1 + Game.random(7);
                        int fi = 1 + Game.random(7);
                        if (grid[fi][ri] >= 10 && grid[fi][ri] <= 14
                                && !targetQueue.contains(new Short((short) ((fi << 8) + ri)))) {
                            added++;
                            targetQueue.addElement(new Short((short) ((fi << 8) + ri)));
                        }
                    }
                    pointsPerItem = pointsBudget / Math.max(1, targetQueue.size());
                    shuffleStarted = true;
                } else if (!moving) {
                    if (targetQueue.size() == 0) {
                        meter = 0;
                        shuffleStarted = false;
                        shuffleMode = false;
                        selectionCount = 0;
                    } else {
                        int ci = Game.random(targetQueue.size());
                        targetCell = ((Short) targetQueue.elementAt(ci)).shortValue();
                        targetQueue.removeElementAt(ci);
                        moveY = hudPositions[2][1];
                        moveX = hudPositions[2][0];
                        moveFixedY = moveY << 16;
                        moveFixedX = moveX << 16;
                        targetY = boardY + ((targetCell >> 8) - 1) * 20 + 10;
                        targetX = boardX + ((targetCell & 0xff) - 1) * 20 + 10;
                        // Dividing by 500 instead of 10 makes shuffle shots slower than rotate
                        // beams.
                        velocityY = (targetY - moveY) * 65536 / 500;
                        velocityX = (targetX - moveX) * 65536 / 500;
                        moving = true;
                        pointsBudget -= pointsPerItem;
                        pointsBudget = pointsBudget < 0 ? 0 : pointsBudget;
                    }
                } else if (moveY == targetY && moveX == targetX) {
                    stepFracY = 0;
                    stepFracX = 0;
                    moving = false;
                    matched[targetCell >> 8][targetCell & 0xff] = true;
                } else {
                    moveFixedY += stepFracY;
                    moveFixedX += stepFracX;
                    stepFracY = (int) (stepFracY + velocityY * frameTime);
                    stepFracX = (int) (stepFracX + velocityX * frameTime);
                    moveY = moveFixedY >> 16;
                    moveX = moveFixedX >> 16;
                    if (velocityX < 0) {
                        moveX = moveX < targetX ? targetX : moveX;
                    } else if (velocityX > 0) {
                        moveX = moveX > targetX ? targetX : moveX;
                    }
                    if (velocityY < 0) {
                        moveY = moveY < targetY ? targetY : moveY;
                    } else if (velocityY > 0) {
                        moveY = moveY > targetY ? targetY : moveY;
                    }
                }
            }
            // Starts both swap animations; cells keeps the old references until they finish.
            if (swapState == 1) {
                cells[selectedCoords[1]][selectedCoords[0]].swapTo(selectedCoords[2], selectedCoords[3]);
                cells[selectedCoords[3]][selectedCoords[2]].swapTo(selectedCoords[0], selectedCoords[1]);
                swapState = 2;
            }
            // Marked tiles are handled bottom-up. A shielded tile loses its shield instead of
            // dying. A tile that has finished dying grants its counter, becomes a hole and counts
            // a shard if it carries a shard id; any other marked tile is set dying, which can take
            // several frames.
            for (int ri = 9; ri > 0; ri--) {
                for (int col = 0; col < 10; col++) {
                    if (matched[ri][col]) {
                        if (cells[ri][col].shielded) {
                            matched[ri][col] = false;
                            cells[ri][col].shielded = false;
                        } else if (cells[ri][col].dead) {
                            switch (grid[ri][col]) {
                                case 3:
                                    hammerCount++;
                                    if (!Game.messageVisible && !threeTip) {
                                        Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 180, 10000, (byte) 0);
                                        threeTip = true;
                                    }
                                    break;
                                case 4:
                                    timeBoostCount++;
                                    if (!Game.messageVisible && !fourTip) {
                                        Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 182, 10000, (byte) 0);
                                        fourTip = true;
                                    }
                                    break;
                                case 5:
                                    livesLeft++;
                                    break;
                                case 6:
                                    rotateCount++;
                                    if (!Game.messageVisible && !sixTip) {
                                        Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 181, 10000, (byte) 0);
                                        sixTip = true;
                                    }
                                    break;
                                case 7:
                                    freezeCount++;
                                    if (!Game.messageVisible && !sevenTip) {
                                        Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 179, 10000, (byte) 0);
                                        sevenTip = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            grid[ri][col] = 1;
                            cells[ri][col].type = 1;
                            cells[ri][col].dead = false;
                            matched[ri][col] = false;
                            if (cells[ri][col].shardId > 0) {
                                shardsCollected++;
                            }
                        } else {
                            cells[ri][col].dying = true;
                        }
                        // With instant shards any destruction completes the shard count.
                        if (Game.instantShards) {
                            shardsCollected = totalShards;
                        }
                    }
                    // A Tile that changed its own type reports it here so grid follows.
                    if (cells[ri][col].changed) {
                        cells[ri][col].changed = false;
                        grid[ri][col] = cells[ri][col].type;
                    }
                    animating = cells[ri][col].update(frameTime) || animating;
                }
            }
            // Once the tiles have fallen off, a message is shown and new chips are dealt.
            if (!Game.messageVisible && !animating && boardStep == 2) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 102, 10000, (byte) 0);
                refillBoard();
                animating = true;
                boardStep = 0;
            }
            if (pendingHide && (animating || dragging)) {
                pendingHide = false;
            }
            // Once both swap animations have ended, the Tile references and grid types are
            // exchanged and the board is checked.
            if (!animating && swapState == 2) {
                tempCell = cells[selectedCoords[1]][selectedCoords[0]];
                cells[selectedCoords[1]][selectedCoords[0]] = cells[selectedCoords[3]][selectedCoords[2]];
                cells[selectedCoords[3]][selectedCoords[2]] = tempCell;
                cells[selectedCoords[1]][selectedCoords[0]].swapping = false;
                cells[selectedCoords[3]][selectedCoords[2]].swapping = false;
                grid[selectedCoords[1]][selectedCoords[0]] = cells[selectedCoords[1]][selectedCoords[0]].type;
                grid[selectedCoords[3]][selectedCoords[2]] = cells[selectedCoords[3]][selectedCoords[2]].type;
                boardDirty = true;
                swapState = 3;
            }
            // animating follows whether a match was found, so the next frames let the marked tiles
            // die.
            if (!animating && boardDirty) {
                animating = findMatches(true);
            }
            if (swapState == 3) {
                // Without a match, and outside freeze mode, the two picks are exchanged and
                // swapState 1 plays the swap back; swapBack makes that second pass end here
                // whatever its result. In freeze mode the swap stays and a freeze is spent.
                if (!animating && !swapBack && !freezeMode) {
                    // no match: swap the two tiles back
                    cursorCol = selectedCoords[0];
                    cursorRow = selectedCoords[1];
                    cursorStarted = false;
                    cursorTravelling = false;
                    targetPixelX = boardX - 10 + 20 * cursorCol << 16;
                    targetPixelY = boardY - 10 + 20 * cursorRow << 16;
                    cursorTravelling = true;
                    swapState = 1;
                    byte ci = selectedCoords[0];
                    selectedCoords[0] = selectedCoords[2];
                    selectedCoords[2] = ci;
                    byte ri = selectedCoords[1];
                    selectedCoords[1] = selectedCoords[3];
                    selectedCoords[3] = ri;
                    swapBack = true;
                } else {
                    swapState = 0;
                    selectionCount = 0;
                    selectedCoords[0] = selectedCoords[1] = selectedCoords[2] = selectedCoords[3] = 0;
                    swapBack = false;
                    if (freezeMode) {
                        freezeCount--;
                    }
                    freezeMode = false;
                }
            }
            // On a still board, a shard, a type 3 to 7 tile or a type 9 tile resting on its
            // column's stop row is marked, so it is collected and its column refilled.
            if (!animating && !swapBack) {
                for (int fi = 1; fi < 9; fi++) {
                    if (columnStops[fi] != -1) {
                        byte bottom = grid[columnStops[fi]][fi];
                        if (bottom >= 2 && bottom <= 7 || bottom == 9) {
                            matched[columnStops[fi]][fi] = true;
                        }
                    }
                }
            }
            // dropTiles runs only on a still board; its result marks the board for the next match
            // check.
            if (!animating) {
                boardDirty = dropTiles();
            }
            // Clear when every shard is taken and the board is still: 150 points for each started
            // 30 s of time left, so 70 s left gives 3 steps and 450 points. timeBonusSeconds is
            // the time used, not the time left.
            if (!animating && !boardDirty && shardsCollected == totalShards) {
                if (timeLeft > 0) {
                    timeBonusSeconds = (timeTotal - timeLeft) / 1000;
                    timeBonusPoints = 0;
                    while (timeLeft > 0) {
                        timeLeft -= 30000;
                        score += 150;
                        timeBonusPoints += 150;
                        timeLeft = timeLeft < 0 ? 0 : timeLeft;
                    }
                    scoreDelta = score - Game.totalScore;
                    Game.totalScore = score;
                }
                transitionTimer = 0;
                try {
                    // Blocks the frame for one second before the clear screen.
                    Thread.sleep(1000L);
                } catch (Exception initExc) {
                }
                phase = 5;
                // Byte 0 of the artefact record serves as both width and height; byte 2, the piece
                // count, must be 3 to 5 to select a shatterStarts row.
                byte artefactWidth = artefactLevels[artefactIndex][0];
                byte artefactHeight = artefactLevels[artefactIndex][0];
                byte pieceCount = artefactLevels[artefactIndex][2];
                int originX = Game.screenWidth - artefactWidth >> 1;
                int originY = Game.screenHeight - artefactHeight >> 1;
                shatterTime = 0;
                short pattern = (short) (pieceCount - 3);
                for (int ri = 0; ri < pieceCount; ri++) {
                    // Start points are moved 10 pixels, 655360 in 16.16, up and left; targets are
                    // the centred artefact origin plus each piece's offset.
                    shatterPieces[ri][0] = shatterStarts[pattern][2 * ri] - 655360;
                    shatterPieces[ri][1] = shatterStarts[pattern][2 * ri + 1] - 655360;
                    shatterPieces[ri][2] = originX + artefactLevels[artefactIndex][3 + ri * 2];
                    shatterPieces[ri][3] = originY + artefactLevels[artefactIndex][4 + ri * 2];
                    shatterPieces[ri][4] = 0;
                    shatterPieces[ri][5] = 0;
                    shatterPieces[ri][6] = 0;
                    shatterPieces[ri][7] = 0;
                }
                return;
            }
            // A still board without candidates enters the refill path.
            if (!animating && matchCandidates.size() == 0) {
                boardStep = 1;
            }
            if (playing) {
                // The clock runs only after the first move and stops at 0; the low-time warning
                // shows once, at 60 s.
                timeLeft = timeLeft - frameTime < 0L ? 0 : (int) (timeLeft - frameTime);
                if (timeLeft <= 60000 && !warnedLowTime) {
                    Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 36, 10000, (byte) 0);
                    warnedLowTime = true;
                }
            }
            // With more than one life, time up shows a message and, once it has closed, restarts
            // the level at the cost of one Game life. On the last life another message is shown
            // and then the board unloads with nextMode 0.
            if (timeLeft == 0) {
                if (livesLeft > 1) {
                    if (!timeUpShown) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception initExc) {
                        }
                        Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 39, 10000, (byte) 0);
                        timeUpShown = true;
                    } else if (timeUpShown && !Game.messageVisible) {
                        Game.lives--;
                        startLevel();
                        timeUpShown = false;
                    }
                } else {
                    livesLeft = 0;
                    if (!timeUpShown) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception initExc) {
                        }
                        Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 44, 10000, (byte) 0);
                        timeUpShown = true;
                    } else if (timeUpShown && !Game.messageVisible) {
                        Game.nextMode = 0;
                        unload();
                        timeUpShown = false;
                    }
                }
            }
            // Tutorial tips in loop 0: each shows once, only on its level, while no message is
            // visible and nothing animates.
            if (!Game.messageVisible && !animating && !levelTwoTip && Game.levelIndex == 2 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 178, 10000, (byte) 0);
                levelTwoTip = true;
            }
            if (!Game.messageVisible && !animating && !levelElevenTip && Game.levelIndex == 11 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 177, 10000, (byte) 0);
                levelElevenTip = true;
            }
            if (!Game.messageVisible && !animating && !levelFourTip && Game.levelIndex == 4 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 176, 10000, (byte) 0);
                levelFourTip = true;
            }
            if (!Game.messageVisible && !animating && !levelNineTip && Game.levelIndex == 9 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 175, 10000, (byte) 0);
                levelNineTip = true;
            }
            if (!Game.messageVisible && !animating && !levelSixTip && Game.levelIndex == 6 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 174, 10000, (byte) 0);
                levelSixTip = true;
            }
            if (!Game.messageVisible && !animating && !levelFourBTip && Game.levelIndex == 4 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 133, 10000, (byte) 0);
                levelFourBTip = true;
            }
            if (!Game.messageVisible && !animating && !levelFiveTip && Game.levelIndex == 5 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 135, 10000, (byte) 0);
                levelFiveTip = true;
            }
            if (!Game.messageVisible && !animating && !levelTwelveTip && Game.levelIndex == 12 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 134, 10000, (byte) 0);
                levelTwelveTip = true;
            }
            if (!Game.messageVisible && !animating && !levelThirtyTip && Game.levelIndex == 30 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 136, 10000, (byte) 0);
                levelThirtyTip = true;
            }
            if (!Game.messageVisible && !animating && !bonusTip && Game.levelIndex == 0 && Game.loopCount == 0 && score > 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 129, 10000, (byte) 0);
                bonusTip = true;
            }
            if (!Game.messageVisible && !animating && !startTip && Game.levelIndex == 0 && Game.loopCount == 0) {
                Game.showMessage(4 * Game.screenWidth / 5, Game.screenHeight / 3, 128, 10000, (byte) 0);
                startTip = true;
            }
            // Kept in Game so a saved game resumes with this time.
            Game.savedTimeLeft = timeLeft;
            if (Game.queuedEvent != 0) {
                Game.handleQueuedEvent(0);
            }
        }
        if (phase == 5) {
            // Phase 5 writes the level's results back to Game on every frame and empties the
            // wheel.
            Game.messageVisible = false;
            Game.totalScore = score;
            Game.lives = (byte) livesLeft;
            Game.hammers = (byte) hammerCount;
            Game.timeBoosts = (byte) timeBoostCount;
            Game.freezes = (byte) freezeCount;
            Game.rotates = (byte) rotateCount;
            Game.wheelCharge = 0;
            pointsBudget = 0;
            meter = 0;
            shuffleMode = false;
            shuffleStarted = false;
            shatterTime = (int) (shatterTime + frameTime);
            byte pieceCount = artefactLevels[artefactIndex][2];
            for (int ri = 0; ri < pieceCount; ri++) {
                // Until shatterDelay has passed the velocity is 0 and the pieces stay; after it
                // the velocity is the target in 16.16, and the clamps below stop each piece on its
                // target.
                if (shatterTime > shatterDelay) {
                    shatterPieces[ri][6] = shatterPieces[ri][2] << 16;
                    shatterPieces[ri][7] = shatterPieces[ri][3] << 16;
                }
                shatterPieces[ri][0] += shatterPieces[ri][4];
                shatterPieces[ri][1] += shatterPieces[ri][5];
                shatterPieces[ri][4] = (int) frameTime * shatterPieces[ri][6];
                shatterPieces[ri][5] = (int) frameTime * shatterPieces[ri][7];
                if (shatterPieces[ri][6] < 0) {
                    shatterPieces[ri][0] = shatterPieces[ri][0] < shatterPieces[ri][2] << 16 ? shatterPieces[ri][2] << 16 : shatterPieces[ri][0];
                } else if (shatterPieces[ri][6] > 0) {
                    shatterPieces[ri][0] = shatterPieces[ri][0] > shatterPieces[ri][2] << 16 ? shatterPieces[ri][2] << 16 : shatterPieces[ri][0];
                }
                if (shatterPieces[ri][7] < 0) {
                    shatterPieces[ri][1] = shatterPieces[ri][1] < shatterPieces[ri][3] << 16 ? shatterPieces[ri][3] << 16 : shatterPieces[ri][1];
                } else if (shatterPieces[ri][7] > 0) {
                    shatterPieces[ri][1] = shatterPieces[ri][1] > shatterPieces[ri][3] << 16 ? shatterPieces[ri][3] << 16 : shatterPieces[ri][1];
                }
            }
            if (Game.queuedEvent != 0) {
                Game.handleQueuedEvent(0);
            }
            // If the next record is a stage break, the clear screen is skipped and advanceLevel
            // runs at once; render makes the same check.
            if (levelLayouts[Game.levelIndex + 1][0] == -2) {
                advanceLevel();
            }
            // A Continue press sets 4, so advanceLevel runs four frames later.
            if (transitionTimer > 0) {
                transitionTimer--;
                if (transitionTimer <= 0) {
                    advanceLevel();
                }
            }
        }
    }

    /**
     * Draws the play screen in phase 4 and the clear screen in phase 5, and nothing before
     * startLevel sets ready.
     */
    final void render(Graphics g) {
        if (!ready) {
            return;
        }
        if (phase == 4) {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            // Everything below is drawn shifted right by boardOffsetX, undone at the end.
            g.translate(boardOffsetX, 0);
            // Cells are clipped to the 160×160 board so tiles waiting above it stay hidden.
            g.setClip(boardX, boardY, 160, 160);
            int parity = 0;
            for (int ri = 1; ri < 9; ri++) {
                for (int ci = 8; ci > 0; ci--) {
                    // parity flips per cell, and once more per column, to give a checkerboard of
                    // backing tiles.
                    parity = parity == 0 ? 1 : 0;
                    // Shard and type 3 to 7 cells get back frame 2 or 3 once settled and 0 or 1
                    // while moving or changing; other cells use 0 or 1, or the dying strip column
                    // picked by dieFrame.
                    if (grid[ci][ri] >= 2 && grid[ci][ri] <= 7) {
                        int backFrame = 0;
                        if (!cells[ci][ri].dropping && !cells[ci][ri].swapping && !cells[ci][ri].changed) {
                            backFrame = 2;
                        }
                        g.drawRegion(sprites[4], (backFrame + parity) * 20, 0, 20, 20, Sprite.TRANS_NONE, boardX + (ri - 1) * 20, boardY + (ci - 1) * 20, Graphics.TOP | Graphics.LEFT);
                    } else if (grid[ci][ri] > 0) {
                        if (!cells[ci][ri].dying && !cells[ci][ri].dead) {
                            g.drawRegion(sprites[4], parity * 20, 0, 20, 20, Sprite.TRANS_NONE, boardX + (ri - 1) * 20, boardY + (ci - 1) * 20, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawRegion(sprites[11], (parity + 2 * cells[ci][ri].dieFrame) * 20, 0, 20, 20, Sprite.TRANS_NONE,
                                    boardX + (ri - 1) * 20, boardY + (ci - 1) * 20, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                parity = parity == 0 ? 1 : 0;
            }
            // The second pass draws the tiles at their animated Tile positions over the backs.
            for (int ri = 1; ri < 9; ri++) {
                for (int ci = 8; ci > 0; ci--) {
                    int drawX = cells[ci][ri].drawX;
                    int drawY = cells[ci][ri].drawY;
                    byte type = cells[ci][ri].type;
                    byte bonus = cells[ci][ri].bonus;
                    if (type >= 10) {
                        int chip = indexOf(chipTypes, type);
                        int shakeX = 0;
                        int shakeY = 0;
                        // The single picked tile shakes by −1 to 3 pixels each frame.
                        if (selectionCount == 2 && ci == selectedCoords[1] && selectedCoords[0] == ri) {
                            shakeX = -1 + Game.random(5);
                            shakeY = -1 + Game.random(5);
                        }
                        // Dying and dead chips are not drawn; their back strip shows the death.
                        if (!cells[ci][ri].dying && !cells[ci][ri].dead) {
                            g.drawRegion(sprites[0], 0, 20 * chipFrames[chip], 20, 20, Sprite.TRANS_NONE, drawX + shakeX, drawY + shakeY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (type > 2) {
                        int icon = indexOf(bonusTypes, type);
                        g.drawRegion(sprites[1], 20 * icon, 0, 20, 20, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else if (type == 2) {
                        int shakeX = 0;
                        int shakeY = 0;
                        if (selectionCount == 2 && ci == selectedCoords[1] && selectedCoords[0] == ri) {
                            shakeX = -1 + Game.random(5);
                            shakeY = -1 + Game.random(5);
                        }
                        // Shard sheet: the column is the shard id, the row the level's place in
                        // its stage.
                        g.drawRegion(sprites[2], 20 * cells[ci][ri].shardId, 20 * shardFrame, 20, 20, Sprite.TRANS_NONE, drawX + shakeX, drawY + shakeY, Graphics.TOP | Graphics.LEFT);
                    }
                    // A bonus icon is drawn on top of whatever tile carries it.
                    if (bonus > 0) {
                        int icon = indexOf(bonusTypes, bonus);
                        g.drawRegion(sprites[1], 20 * icon, 0, 20, 20, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // The plates are drawn after the tiles so they cover anything outside the board.
            g.drawImage(sprites[6], 0, 0, 0);
            g.drawImage(sprites[7], 0, Game.screenHeight - sprites[7].getHeight(), 0);
            if (moving) {
                if (shuffleMode) {
                    byte frame = (byte) Game.random(2);
                    g.drawRegion(sprites[10], frame * 20, 0, 20, 20, Sprite.TRANS_NONE, moveX, moveY, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (rotateMode) {
                    // The beam is drawn as 20-pixel segments from the board top down to its tip; a
                    // tip 45 pixels below boardY gives 3 segments.
                    int numTiles = 1 + (moveY - boardY) / 20;
                    byte frame = (byte) Game.random(2);
                    for (int i = 0; i < numTiles; i++) {
                        g.drawRegion(sprites[3], 0, frame * 20, 20, 20, Sprite.TRANS_NONE, moveX, boardY + i * 20, Graphics.TOP | Graphics.LEFT);
                        frame = (byte) Game.random(2);
                    }
                }
            }
            // Older trail points get darker: green rises from 128 at the head to 255 at point 10,
            // then falls to 140 at point 19.
            if (sparkling) {
                for (int ri = 0; ri < 20; ri++) {
                    int green;
                    if (ri <= 10) {
                        green = 128 + 127 * ri / 10;
                    } else {
                        green = 255 - 128 * (ri - 10) / 10;
                    }
                    g.setColor(green << 8);
                    g.fillRect(trailPoints[2 * ri] - 1, trailPoints[2 * ri + 1] - 1, 3, 3);
                }
            }
            if (hintPending) {
                g.drawImage(hudHighlights[0], 0, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                hintPending = false;
            }
            if (rotateMode) {
                g.drawImage(hudHighlights[1], 0, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (freezeMode) {
                g.drawImage(hudHighlights[2], 0, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (hammerMode) {
                g.drawImage(hudHighlights[3], 0, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Tool icons come from hud_bonus.png columns 0 to 3: rotate, time boost, hammer,
            // freeze.
            if (rotateCount > 0) {
                g.drawRegion(sprites[9], 0, 0, bonusIconWidth, bonusIconHeight, Sprite.TRANS_NONE,
                        hudPositions[0][0] - (bonusIconWidth >> 1), hudPositions[0][1], Graphics.VCENTER | Graphics.LEFT);
                drawNumber(g, hudPositions[7][0], hudPositions[7][1] - 0, rotateCount, rotateCount > 9, rotateCount > 9);
            }
            if (timeBoostCount > 0) {
                g.drawRegion(sprites[9], bonusIconWidth, 0, bonusIconWidth, bonusIconHeight, Sprite.TRANS_NONE,
                        hudPositions[1][0] - (bonusIconWidth >> 1), hudPositions[1][1], Graphics.VCENTER | Graphics.LEFT);
                drawNumber(g, hudPositions[8][0], hudPositions[8][1] - 0, timeBoostCount, timeBoostCount > 9, timeBoostCount > 9);
            }
            if (hammerCount > 0) {
                g.drawRegion(sprites[9], 2 * bonusIconWidth, 0, bonusIconWidth, bonusIconHeight, Sprite.TRANS_NONE,
                        hudPositions[3][0] - (bonusIconWidth >> 1), hudPositions[3][1], Graphics.VCENTER | Graphics.LEFT);
                drawNumber(g, hudPositions[9][0], hudPositions[9][1] - 0, hammerCount, hammerCount > 9, hammerCount > 9);
            }
            if (freezeCount > 0) {
                g.drawRegion(sprites[9], 3 * bonusIconWidth, 0, bonusIconWidth, bonusIconHeight, Sprite.TRANS_NONE,
                        hudPositions[4][0] - (bonusIconWidth >> 1), hudPositions[4][1], Graphics.VCENTER | Graphics.LEFT);
                drawNumber(g, hudPositions[10][0], hudPositions[10][1] - 0, freezeCount, freezeCount > 9, freezeCount > 9);
            }
            if (livesLeft > 0) {
                drawNumber(g, hudPositions[11][0], hudPositions[11][1], livesLeft, livesLeft > 9, livesLeft > 9);
            }
            // segment = 65536 / 6 = 10922, and overlays 1 to flash + 1 are drawn, so a half-full
            // wheel (32768, flash 3) shows overlays 1 to 4 and a full one all six; overlay 1 is
            // always drawn.
            int segment = 65536 / (wheelOverlays.length - 1);
            int flash = meter % 65536 / segment;
            if (meter >= 65536) {
                flash = wheelOverlays.length;
            }
            for (int i = 0; i < flash + 1; i++) {
                if (i + 1 < wheelOverlays.length) {
                    g.drawImage(wheelOverlays[i + 1], 0, 0, 0);
                }
            }
            // The logo blinks 100 ms on and 100 ms off while the wheel is full or a shuffle runs,
            // and stays lit while flashTimer is not negative.
            if ((meter >= 65536 || flashTimer >= 0 || shuffleMode) && (System.currentTimeMillis() % 200L > 100L || flashTimer >= 0)) {
                g.drawImage(wheelOverlays[0], 0, 0, 0);
            }
            // remaining time as mm:ss
            clockDrawX = clockX;
            // Example: 125000 ms gives 0, 2, separator, 0, 5, shown as 02:05; each glyph is placed
            // digitWidth − 2 right of the one before.
            g.drawRegion(scoreFont, digitWidth * (timeLeft / 600000), 0, digitWidth, digitHeight, Sprite.TRANS_NONE, clockDrawX - (digitWidth >> 1), clockY, Graphics.VCENTER | Graphics.LEFT);
            clockDrawX += digitWidth - 2;
            g.drawRegion(scoreFont, digitWidth * (timeLeft / 60000 % 10), 0, digitWidth, digitHeight, Sprite.TRANS_NONE, clockDrawX - (digitWidth >> 1), clockY, Graphics.VCENTER | Graphics.LEFT);
            clockDrawX += digitWidth - 2;
            g.drawRegion(scoreFont, digitWidth * 10, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, clockDrawX - (digitWidth >> 1), clockY, Graphics.VCENTER | Graphics.LEFT);
            clockDrawX += digitWidth - 2;
            g.drawRegion(scoreFont, digitWidth * (timeLeft % 60000 / 10000), 0, digitWidth, digitHeight, Sprite.TRANS_NONE, clockDrawX - (digitWidth >> 1), clockY, Graphics.VCENTER | Graphics.LEFT);
            clockDrawX += digitWidth - 2;
            g.drawRegion(scoreFont, digitWidth * (timeLeft % 60000 / 1000 % 10), 0, digitWidth, digitHeight, Sprite.TRANS_NONE, clockDrawX - (digitWidth >> 1), clockY, Graphics.VCENTER | Graphics.LEFT);
            // Gauge: the empty frame at x 120 of the sheet first, then the full frame clipped to
            // its bottom shardProgress pixels, so 15 pixels of progress shows the bottom three
            // quarters.
            g.drawRegion(sprites[2], 120, 20 * shardFrame, 20, 20, Sprite.TRANS_NONE, hudPositions[6][0] - 10, hudPositions[6][1] - 10, Graphics.TOP | Graphics.LEFT);
            g.setClip(hudPositions[6][0] - 10, hudPositions[6][1] + 10 - (shardProgress >> 16), 20, shardProgress >> 16);
            g.drawRegion(sprites[2], 0, 20 * shardFrame, 20, 20, Sprite.TRANS_NONE, hudPositions[6][0] - 10, hudPositions[6][1] - 10, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // While a tool is being placed, the bonus cursor with the tool icon below it replaces
            // the plain cursor.
            if (dragging) {
                g.drawImage(sprites[12], cursorX >> 16, cursorY >> 16, 0);
                g.drawRegion(sprites[1], 20 * arrowFrame, 0, 20, 20, Sprite.TRANS_NONE, cursorX >> 16, (cursorY >> 16) + sprites[12].getHeight() / 2, 0);
            } else {
                g.drawImage(sprites[8], cursorX >> 16, cursorY >> 16, 0);
            }
            // Popups rise 40 pixels over their 2000 ms; an exception while reading the lists skips
            // the rest for this frame.
            try {
                for (int i = 0; i < scorePopupValues.size(); i++) {
                    popupOffset = 40 * (2000 - ((Integer) scorePopupTimers.elementAt(i)).intValue()) / 2000;
                    drawNumber(g, ((Integer) scorePopupPositions.elementAt(i)).intValue() >> 16,
                            (((Integer) scorePopupPositions.elementAt(i)).intValue() & 0xffff) - popupOffset,
                            ((Integer) scorePopupValues.elementAt(i)).intValue(), true, false);
                }
            } catch (Exception idle) {
            }
            g.translate(-boardOffsetX, 0);
        }
        // Clear screen, shown unless the next level record is a stage break: a shaking background
        // and shard, the level title and a Continue button.
        if (phase == 5 && levelLayouts[Game.levelIndex + 1][0] != -2) {
            int shakeX = -2 + Game.random(5);
            int shakeY = -2 + Game.random(5);
            for (int x = 0; x < Game.screenWidth; x += Game.backgroundTile.getWidth()) {
                for (int y = 0; y < Game.screenHeight; y += Game.backgroundTile.getHeight()) {
                    g.drawImage(Game.backgroundTile, x + shakeX, y + shakeY, 0);
                }
            }
            // Shard sprite.
            int shardX = -2 + Game.random(5);
            int shardY = -2 + Game.random(5);
            g.drawRegion(sprites[2], 0, 20 * shardFrame, 20, 20, Sprite.TRANS_NONE, shardX + (Game.screenWidth >> 1) - 10,
                    shardY + (Game.screenHeight >> 1) - 10, Graphics.TOP | Graphics.LEFT);
            // Level title.
            MenuScreen.drawTextById(g, Game.screenWidth >> 1, ((Game.screenHeight >> 1) - 10) / 2,
                    levelLabels[Game.levelIndex], 1, 0, true, 4 * Game.screenWidth / 5, FontSet.current.lineHeight(1) >> 1);
            // Continue button.
            String continueLabel = "Continue";
            // Falls back to the built-in label when string 169 cannot be read.
            try {
                continueLabel = ResourceLoader.lookupString(169, Game.strings);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The button is drawn pressed while transitionTimer is counting down.
            MenuScreen.drawButton(g, Game.screenWidth / 6, Game.screenHeight - 48, 2 * Game.screenWidth / 3, 24,
                    transitionTimer > 0, Game.buttonImage, Game.buttonTileWidth, Game.buttonTileHeight, true, continueLabel, true);
        }
    }

    /**
     * Turns a drag into one arrow key relative to the press point, with a horizontal difference
     * taking priority over a vertical one. The key goes through onKeyPressed, so with a tile
     * picked it selects the neighbour and starts a swap. Does nothing once every shard is
     * collected.
     */
    final void onPointerDragged(int px, int py) {
        if (phase == 4) {
            int boardPx = px - boardOffsetX;
            if (shardsCollected == totalShards) {
                return;
            }
            int col = columnOf(touchX);
            int col2 = columnOf(boardPx);
            // Rows use py directly, since only x is shifted by boardOffsetX.
            int row = rowOf(touchY);
            int row2 = rowOf(py);
            if (col > col2) {
                cursorTravelling = false;
                onKeyPressed(0, Canvas.LEFT);
                return;
            }
            if (col2 > col) {
                cursorTravelling = false;
                onKeyPressed(0, Canvas.RIGHT);
                return;
            }
            if (row > row2) {
                cursorTravelling = false;
                onKeyPressed(0, Canvas.UP);
                return;
            }
            if (row2 > row) {
                cursorTravelling = false;
                onKeyPressed(0, Canvas.DOWN);
            }
        }
    }

    /**
     * Board column, 1 to 8, for a board-relative x: boardX + 45 gives 3. Integer division
     * truncates toward zero, so x up to 19 pixels left of the board still gives 1.
     */
    private int columnOf(int px) {
        return 1 + (px - boardX) / 20;
    }

    /**
     * Board row for y, computed the same way as columnOf.
     */
    private int rowOf(int py) {
        return 1 + (py - boardY) / 20;
    }

    /**
     * Moves to the next level record and sets phase 2, so a cutscene can play before phase 3 calls
     * startLevel. If that record is a stage break, it steps past it, marks the stage cleared,
     * unloads and opens the stage map; stageNumber is read before unload, which drops
     * levelLayouts.
     */
    private void advanceLevel() {
        Game.instance.onLevelCleared();
        Game.levelIndex++;
        totalShards = Game.shardTotal;
        shardsCollected = Game.shardsFound;
        phase = 2;
        if (levelLayouts[Game.levelIndex][0] == -2) {
            Game.levelIndex++;
            int stage = stageNumber();
            Game.stageCleared = true;
            unload();
            Game.nextMode = 3;
            Game.instance.stageMap.load(stage);
        }
    }

    final void onPointerPressed(int px, int py) {
        touchX = -1;
        touchY = -1;
        // On the clear screen only the Continue button counts; its rectangle matches the one
        // render gives drawButton.
        if (phase == 5) {
            if (px > Game.screenWidth / 6 && py > Game.screenHeight - 48
                    && px < Game.screenWidth / 6 + 2 * Game.screenWidth / 3 && py < Game.screenHeight - 48 + 24) {
                transitionTimer = 4;
            }
            return;
        }
        if (phase == 4) {
            int boardPx = px - boardOffsetX;
            // usableGameWidth is the 176-pixel layout width: a 240-pixel screen gives 240 − 64 =
            // 176.
            int usableGameWidth = Game.screenWidth - (boardOffsetX << 1);
            if (shardsCollected == totalShards) {
                return;
            }
            if (selectionCount == 2 && rotateMode) {
                return;
            }
            // Bottom bar below the board, split into five equal slots; a press 100 pixels in gives
            // slot 500 / 176 = 2, which does nothing. Touch slots are 0 time boost, 1 rotate, 3
            // freeze and 4 hammer, and any bar press starts play.
            if (py > Game.screenHeight - sprites[7].getHeight() && py > boardY + 160) {
                barSlot = (byte) (5 * boardPx / usableGameWidth);
                switch (barSlot) {
                    case 0:
                        // časové bonusy
                        useTimeBoost();
                        break;
                    case 1:
                        toggleRotate();
                        arrowFrame = 4;
                        break;
                    case 3:
                        toggleFreeze();
                        arrowFrame = 6;
                        break;
                    case 4:
                        toggleHammer();
                        arrowFrame = 5;
                        break;
                    default:
                        break;
                }
                playing = true;
            }
            // On the top plate the middle third starts a shuffle and the right third opens the
            // pause menu.
            if (py < sprites[6].getHeight() && boardPx > usableGameWidth / 3 && boardPx < usableGameWidth * 2 / 3) {
                tryShuffle();
            }
            if (py < sprites[6].getHeight() && boardPx > usableGameWidth * 2 / 3) {
                Game.instance.openPauseMenu();
            }
            // A press on a board cell with grid above 0 becomes a pick, with freeze mode lifting
            // the adjacency rule.
            if (boardPx > boardX && boardPx < boardX + 160 && py > boardY && py < boardY + 160
                    && grid[rowOf(py)][columnOf(boardPx)] > 0) {
                touchX = boardPx;
                touchY = py;
                selectTile((byte) (1 + (boardPx - boardX) / 20), (byte) (1 + (py - boardY) / 20), freezeMode);
            }
        }
    }

    /**
     * Moves the board cursor: 0 left, 1 up, 2 right, 3 down. Sideways moves skip cells below 1 and
     * wrap round the row until a usable cell is found; up and down skip such cells and, on
     * reaching the top or bottom border, send the cursor to the top buttons or to the bonus bar
     * instead.
     */
    private void moveCursor(int direction) {
        short col = cursorCol;
        short row = cursorRow;
        if (direction == 0) {
            col--;
            while (grid[row][col] < 1) {
                col = col > 0 ? (short) (col - 1) : (short) 9;
            }
            cursorCol = (byte) col;
            cursorRow = (byte) row;
        }
        if (direction == 1) {
            row--;
            while (grid[row][col] < 1) {
                if (row > 0) {
                    row--;
                    continue;
                }
                // left the top of the board: jump to the upper HUD buttons
                cursorMode = 2;
                cursorStarted = false;
                cursorTravelling = false;
                targetPixelX = hudPositions[pickLeft ? 2 : 5][0] << 16;
                targetPixelY = hudPositions[pickLeft ? 2 : 5][1] << 16;
                cursorTravelling = true;
                return;
            }
            cursorCol = (byte) col;
            cursorRow = (byte) row;
        }
        if (direction == 2) {
            col++;
            while (grid[row][col] < 1) {
                col = col < 9 ? (short) (col + 1) : (short) 0;
            }
            cursorCol = (byte) col;
            cursorRow = (byte) row;
        }
        if (direction == 3) {
            short below = (short) (row + 1);
            while (grid[below][col] < 1) {
                if (below < 9) {
                    below++;
                    continue;
                }
                // left the bottom of the board: jump to the bonus bar
                cursorMode = 0;
                cursorStarted = false;
                cursorTravelling = false;
                // The cursor returns to the bar slot used last.
                targetPixelX = hudPositions[barSlot][0] << 16;
                targetPixelY = hudPositions[barSlot][1] << 16;
                cursorTravelling = true;
                return;
            }
            cursorCol = (byte) col;
            cursorRow = (byte) below;
        }
    }

    /**
     * Handles keys, including the arrow actions onPointerDragged sends with key 0. On the clear
     * screen any key starts the countdown to the next level.
     */
    final void onKeyPressed(int key, int action) {
        if (phase == 5) {
            transitionTimer = 4;
            return;
        }
        if (phase == 4) {
            // The left soft key switches to bar mode; unless a guard below returns first, the bar
            // branch then glides the cursor to barSlot.
            if (key == Game.leftSoftKey) {
                cursorMode = 0;
            }
            if (key == Game.rightSoftKey) {
                if (cursorTravelling) {
                    return;
                }
                Game.instance.openPauseMenu();
            }
            // Shuffle works from every cursor mode and before the guards below.
            if (key == Canvas.KEY_NUM0 || key == Game.shuffleKey) {
                tryShuffle();
            }
            // After the last shard, while the cursor glides, or during a rotate, no other key is
            // handled.
            if (shardsCollected == totalShards) {
                return;
            }
            if (cursorTravelling) {
                return;
            }
            if (selectionCount == 2 && rotateMode) {
                return;
            }
            // cursorMode 0 is the bonus bar, 1 the board and 2 the top buttons. In the bar, left
            // steps through slots 0 → 1 → 3 → 4 → 0 and right goes the reverse way. Up, shown as
            // the UP action or key 2, returns to the board.
            if (cursorMode == 0) {
                if (Canvas.UP != action && Canvas.KEY_NUM2 != key) {
                    if (Canvas.LEFT == action || Canvas.KEY_NUM4 == key) {
                        switch (barSlot) {
                            case 0:
                                barSlot = 1;
                                break;
                            case 1:
                                barSlot = 3;
                                break;
                            case 2:
                                barSlot = 0;
                                break;
                            case 3:
                                barSlot = 4;
                                break;
                            case 4:
                                barSlot = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    if (Canvas.RIGHT == action || Canvas.KEY_NUM6 == key) {
                        switch (barSlot) {
                            case 0:
                                barSlot = 4;
                                break;
                            case 1:
                                barSlot = 0;
                                break;
                            case 2:
                                barSlot = 4;
                                break;
                            case 3:
                                barSlot = 1;
                                break;
                            case 4:
                                barSlot = 3;
                                break;
                            default:
                                break;
                        }
                    }
                    // z is true only when a tool was switched on; the cursor then jumps to the
                    // board centre in dragging mode, otherwise it glides to the bar slot. FIRE
                    // slots in the bar are 0 rotate, 1 time boost, 3 hammer and 4 freeze.
                    boolean z = false;
                    if (Canvas.FIRE == action || Canvas.KEY_NUM5 == key) {
                        if (cursorTravelling) {
                            return;
                        }
                        switch (barSlot) {
                            case 0:
                                z = toggleRotate();
                                arrowFrame = 4;
                                break;
                            case 1:
                                z = useTimeBoost();
                                break;
                            case 3:
                                z = toggleHammer();
                                arrowFrame = 5;
                                break;
                            case 4:
                                z = toggleFreeze();
                                arrowFrame = 6;
                                break;
                            default:
                                break;
                        }
                        dragging = z;
                        if (z) {
                            cursorMode = 1;
                            cursorCol = 5;
                            cursorRow = 5;
                            playing = true;
                        }
                    }
                    cursorStarted = false;
                    cursorTravelling = false;
                    if (!z) {
                        targetPixelX = hudPositions[barSlot][0] << 16;
                        targetPixelY = hudPositions[barSlot][1] << 16;
                    } else {
                        targetPixelX = boardX - 10 + 20 * cursorCol << 16;
                        targetPixelY = boardY - 10 + 20 * cursorRow << 16;
                    }
                    cursorTravelling = true;
                    return;
                }
                // Up leaves the bar for the board cell the cursor last stood on.
                cursorMode = 1;
                cursorStarted = false;
                cursorTravelling = false;
                targetPixelX = boardX - 10 + 20 * cursorCol << 16;
                targetPixelY = boardY - 10 + 20 * cursorRow << 16;
                cursorTravelling = true;
                return;
            }
            if (cursorMode == 1) {
                // With one tile picked and no tool being placed, an arrow picks the neighbour,
                // which starts a swap; otherwise the cursor moves.
                if (Canvas.UP == action || Canvas.KEY_NUM2 == key) {
                    if (selectionCount == 2 && cursorRow > 1 && !dragging) {
                        selectTile(cursorCol, (byte) (cursorRow - 1), freezeMode);
                    } else {
                        moveCursor(1);
                    }
                }
                if (Canvas.DOWN == action || Canvas.KEY_NUM8 == key) {
                    if (selectionCount == 2 && cursorRow < 8 && !dragging) {
                        selectTile(cursorCol, (byte) (cursorRow + 1), freezeMode);
                    } else {
                        moveCursor(3);
                    }
                }
                if (Canvas.LEFT == action || Canvas.KEY_NUM4 == key) {
                    if (selectionCount == 2 && cursorCol > 1 && !dragging) {
                        selectTile((byte) (cursorCol - 1), cursorRow, freezeMode);
                    } else {
                        moveCursor(0);
                    }
                }
                if (Canvas.RIGHT == action || Canvas.KEY_NUM6 == key) {
                    if (selectionCount == 2 && cursorCol < 8 && !dragging) {
                        selectTile((byte) (cursorCol + 1), cursorRow, freezeMode);
                    } else {
                        moveCursor(2);
                    }
                }
                if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    if (cursorTravelling) {
                        return;
                    }
                    selectTile(cursorCol, cursorRow, freezeMode);
                }
                // moveCursor may have switched mode and set its own target, so only board mode
                // glides to the cell here.
                if (cursorMode == 1) {
                    cursorStarted = false;
                    cursorTravelling = false;
                    targetPixelX = boardX - 10 + 20 * cursorCol << 16;
                    targetPixelY = boardY - 10 + 20 * cursorRow << 16;
                    cursorTravelling = true;
                    return;
                }
            } else if (cursorMode == 2) {
                // Down returns to the board cell the cursor last stood on.
                if (Canvas.DOWN == action || Canvas.KEY_NUM8 == key) {
                    cursorMode = 1;
                    cursorStarted = false;
                    cursorTravelling = false;
                    targetPixelX = boardX - 10 + 20 * cursorCol << 16;
                    targetPixelY = boardY - 10 + 20 * cursorRow << 16;
                    cursorTravelling = true;
                    return;
                }
                // Left and right switch between the two top buttons.
                if (Canvas.LEFT == action || Canvas.KEY_NUM4 == key || Canvas.RIGHT == action || Canvas.KEY_NUM6 == key) {
                    pickLeft = !pickLeft;
                    cursorStarted = false;
                    cursorTravelling = false;
                    targetPixelX = hudPositions[pickLeft ? 2 : 5][0] << 16;
                    targetPixelY = hudPositions[pickLeft ? 2 : 5][1] << 16;
                    cursorTravelling = true;
                    return;
                }
                // FIRE on the left button starts a shuffle and on the right one opens the pause
                // menu.
                if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    if (cursorTravelling) {
                        return;
                    }
                    if (pickLeft) {
                        tryShuffle();
                        return;
                    }
                    Game.instance.openPauseMenu();
                }
            }
        }
    }
}
