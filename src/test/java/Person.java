import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

/**
 * Uses the running game as a person would: keys and taps go through the canvas's own input
 * methods, and each waits for the game thread to handle it.
 */
public class Person {
    /**
     * Shared by within and tick, so only one wait can be running at a time.
     */
    static long deadline;

    static void press(int keyCode) throws Exception {
        // Called from the test thread; the game queues the key in events, which settle waits on.
        Game.instance.keyPressed(keyCode);
        settle();
    }

    static void act(int gameAction) throws Exception {
        // Maps the game action to this device's key code, so tests do not depend on the key
        // layout.
        press(Game.instance.getKeyCode(gameAction));
    }

    static void tap(int x, int y) throws Exception {
        Game.instance.pointerPressed(x, y);
        settle();
    }

    // waits until the game thread has taken the input and drawn two more frames
    static void settle() throws Exception {
        while (Game.instance.events.size() > 0) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    static void within(int ms) {
        deadline = System.currentTimeMillis() + ms;
    }

    // one wait step for what; fails once the time given to within has passed
    static void tick(String what) throws Exception {
        if (System.currentTimeMillis() > deadline) {
            fail("waited in vain for " + what + " (mode " + Game.currentMode + ", menu " + Game.instance.menu.state
                    + ", phase " + Game.instance.board.phase + ", level " + Game.levelIndex + ")");
        }
        Thread.sleep(20);
    }

    static void waitMenu(int state) throws Exception {
        within(10000);
        // Reaching the state is not enough: the menu also has to be active, with no cutscene
        // showing and no screen change pending.
        while (Game.instance.menu.state != state || !Game.instance.menu.active || Game.cutsceneEnd != 0 || Game.screenChanged) {
            tick("menu state " + state);
        }
        Thread.sleep(100);
    }

    // the main menu: off the board, or at the first start past the intro, English and no sound
    static void toMainMenu() throws Exception {
        // On the board with no game start pending, leave through the pause menu first.
        if (Game.currentMode == 1 && !Game.gameInProgress) {
            quitToMenu();
        }
        MenuScreen menu = Game.instance.menu;
        within(10000);
        while (!menu.active || menu.state != 1 && menu.state != 3 || Game.cutsceneEnd != 0) {
            tick("the language choice or the main menu");
        }
        // State 1 is the language choice and state 2 the sound choice; FIRE takes the first option
        // in each.
        if (menu.state == 1) {
            act(Canvas.FIRE);
            waitMenu(2);
            act(Canvas.FIRE);
        }
        waitMenu(3);
    }

    // the main menu's picker to value, then fire
    static void choose(int value) throws Exception {
        while (Game.instance.menu.layouts[3][0][1] != value) {
            act(Canvas.RIGHT);
        }
        act(Canvas.FIRE);
    }

    // the board in play, from wherever the game is
    static void toBoard() throws Exception {
        if (Game.currentMode != 1 || Game.gameInProgress) {
            toMainMenu();
            play();
        }
        waitBoard();
        // the first level's tips and the wheel's are not to come up between two steps of a test
        BoardScreen board = Game.instance.board;
        board.wheelFullTip = true;
        board.wheelChargeTip = true;
        board.startTip = true;
        board.bonusTip = true;
    }

    // all shards in: the level-cleared screen, a key, the results panel
    static void clearLevel() throws Exception {
        BoardScreen board = Game.instance.board;
        board.shardsCollected = board.totalShards;
        within(5000);
        while (board.phase != 5) {
            tick("the level cleared");
        }
        press(Canvas.KEY_STAR);
        waitMenu(10);
    }

    // time runs out on the last life: the game-over message, then the main menu
    static void gameOver() throws Exception {
        BoardScreen board = Game.instance.board;
        board.livesLeft = 1;
        board.playing = true;
        board.timeLeft = 300;
        waitMessage(44);
        press(Canvas.KEY_STAR);
        waitMenu(3);
    }

    // Play from the main menu, and Continue where a game is begun
    static void play() throws Exception {
        choose(0);
        // State 7, Continue or New game, comes up only when a game has been begun; FIRE takes
        // Continue.
        if (Game.instance.menu.state == 7) {
            act(Canvas.FIRE);
        }
        waitBoard();
    }

    // the board in play: loaded, dealt and settled for a few frames, no message up
    static void waitBoard() throws Exception {
        within(20000);
        BoardScreen board = Game.instance.board;
        int settled = 0;
        // The board has to be at rest for four wait steps in a row (about 80 ms); any step not at
        // rest starts the count again.
        while (settled < 4) {
            boolean atRest = Game.currentMode == 1 && !Game.gameInProgress && board.phase == 4 && !board.animating
                    && !board.boardDirty && board.swapState == 0 && !board.cursorTravelling;
            settled = atRest && Game.cutsceneEnd == 0 && !Game.messageVisible ? settled + 1 : 0;
            // a key ends a cutscene, closes a message or skips the stage map
            if (Game.cutsceneEnd != 0 || Game.messageVisible || Game.currentMode > 1 && Game.instance.stageMap.state >= 2) {
                press(Canvas.KEY_STAR);
            }
            tick("the board");
        }
    }

    // pause menu, Quit, Yes
    static void quitToMenu() throws Exception {
        waitBoard();
        press(Game.rightSoftKey);
        waitMenu(9);
        // Entry 4 of the pause menu is Quit.
        while (Game.instance.menu.selectedIndex != 4) {
            act(Canvas.DOWN);
        }
        act(Canvas.FIRE);
        waitMenu(6);
        act(Canvas.LEFT);
        act(Canvas.FIRE);
        waitMenu(3);
    }

    static int cellX(BoardScreen board, int column) {
        // The centre of a cell 20 pixels wide: column 1 is at boardOffsetX + boardX + 10, and
        // column 3 is 40 pixels further on.
        return BoardScreen.boardOffsetX + board.boardX + (column - 1) * 20 + 10;
    }

    static int cellY(BoardScreen board, int row) {
        return board.boardY + (row - 1) * 20 + 10;
    }

    static void tapCell(BoardScreen board, int column, int row) throws Exception {
        tap(cellX(board, column), cellY(board, row));
    }

    // a swap the board lists as making a run: column, row, column, row
    static int[] candidate(BoardScreen board) {
        // Takes the first listed swap, so the board must list at least one.
        int packed = ((Integer) board.matchCandidates.elementAt(0)).intValue();
        // One byte each, highest first: 0x03040305 is column 3, row 4 and column 3, row 5.
        return new int[] {packed >> 24, packed >> 16 & 0xFF, packed >> 8 & 0xFF, packed & 0xFF};
    }

    // two neighbouring chips whose swap makes no run
    static int[] noRunSwap(BoardScreen board) {
        for (int r = 1; r < 9; r++) {
            for (int c = 1; c < 8; c++) {
                // Each row is copied, so a trial swap never changes the board's grid.
                byte[][] g = new byte[10][];
                for (int i = 0; i < 10; i++) {
                    g[i] = (byte[]) board.grid[i].clone();
                }
                byte t = g[r][c];
                g[r][c] = g[r][c + 1];
                g[r][c + 1] = t;
                // Only chips of type 10 and up, with no bonus, are tried, since hasRun counts only
                // those and bonus chips cannot be picked. Only side-by-side pairs are tried, so c
                // stops at 7.
                if (t >= 10 && g[r][c] >= 10 && board.cells[r][c].bonus == 0 && board.cells[r][c + 1].bonus == 0 && !hasRun(g)) {
                    return new int[] {c, r, c + 1, r};
                }
            }
        }
        throw new IllegalStateException("no such swap");
    }

    static boolean hasRun(byte[][] g) {
        for (int r = 1; r < 9; r++) {
            for (int c = 1; c < 9; c++) {
                // A run is three equal chips across or down, centred on r and c. The neighbours in
                // rows and columns 0 and 9 come from the border.
                if (g[r][c] >= 10 && (g[r][c - 1] == g[r][c] && g[r][c + 1] == g[r][c] || g[r - 1][c] == g[r][c] && g[r + 1][c] == g[r][c])) {
                    return true;
                }
            }
        }
        return false;
    }

    // the board at rest after a move
    static void waitIdle(BoardScreen board) throws Exception {
        settle();
        within(10000);
        while (board.animating || board.swapState != 0 || board.boardDirty) {
            tick("the board at rest");
        }
        Thread.sleep(100);
    }

    static void waitCursor(BoardScreen board) throws Exception {
        within(2000);
        while (board.cursorTravelling) {
            tick("the cursor");
        }
    }

    static void waitMessage(int textId) throws Exception {
        within(10000);
        // Another message being up does not end the wait; it must be this text id.
        while (!Game.messageVisible || Game.instance.hud.textId != textId) {
            tick("message " + textId);
        }
    }

    // a tile of type at a cell of the board at rest
    static void put(BoardScreen board, int row, int column, byte type) {
        // The cell and the grid get the same type, as the board keeps them.
        board.cells[row][column].init(type, column, row, (byte) 0);
        board.grid[row][column] = type;
    }

    // pause menu entry
    static void pause(int entry) throws Exception {
        press(Game.rightSoftKey);
        waitMenu(9);
        while (Game.instance.menu.selectedIndex != entry) {
            act(Canvas.DOWN);
        }
        act(Canvas.FIRE);
    }
}
