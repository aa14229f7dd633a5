/*
 * Runs the game as one MIDP canvas. Key and pointer callbacks on the event thread only queue small
 * int arrays into events. The run loop on the game thread drains them, applies a pending screen
 * switch, updates the current screen and then repaints and waits for the paint to finish, every 30
 * ms. Screens coordinate mainly through the static fields here: nextMode plus screenChanged
 * request a switch, gameInProgress keeps the menu in front of a frozen board, and cutsceneEnd and
 * messageVisible lay over everything else. Progress and options live in the same statics;
 * saveSettings and loadSettings write and read them as one record, in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. It holds the state the screens share, runs the frame loop and hands input and
 * drawing to the current screen: 0 menu, 1 board, 2 stage screen, 3 stage map. The menu also runs
 * over a game in progress (pause, results).
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Only whether this application property exists turns extrasEnabled on; runPendingRequest in
     * the midlet passes its value to platformRequest.
     */
    static final String extrasAttribute = "Extras-URL";
    static final String settingsRecord = "settings";

    /**
     * Set by the constructor. Static helpers such as advanceProgress, showMessage and closeBoard
     * reach the canvas through it, so they must not run before a Game has been built.
     */
    static Game instance;
    static SimpleMidlet midlet;
    static boolean running = true;

    BoardScreen board;
    MenuScreen menu;
    ShrineScreen stageMap;
    Hud hud;

    // full-screen canvas size, set before the screens are built
    static int screenWidth, screenHeight;
    static final int leftSoftKey = -6, rightSoftKey = -7, shuffleKey = KEY_POUND;

    /**
     * currentMode is the screen that is updated and painted. nextMode is copied into it only by
     * switchScreen, on the frame after screenChanged is set, so a screen can set both fields from
     * inside its own update.
     */
    static byte currentMode = 0, nextMode = 0;
    static boolean screenChanged = false, gameInProgress = false, messageVisible = false;
    /**
     * hideNotify sets this to 1 when the canvas leaves the display; handleQueuedEvent opens the
     * pause menu and sets it back to 0.
     */
    static int queuedEvent = 0;
    static String loadingTag = "";

    // settings
    static final String[] localeCodes = {"en", "cs"};
    static String[][] strings;
    /**
     * Stays -1 until a stored record supplies a value.
     */
    static byte language = -1;
    // sound mode types: 0 silent, 1 music that is started again once it ends, 2 endless music
    static final byte[] soundModeTypes = {0, 1, 2};
    /**
     * Index into soundModeTypes, so it must stay within 0 to 2; playMusic and the midlet's
     * applySettings look it up without a range check.
     */
    static byte soundMode = 0;
    static boolean soundEnabled = false, vibrationEnabled = true;

    // progress
    static boolean progressReset = true, restartStage = false, stageCleared = false, hintsUsed = false;
    static int levelIndex = 0, totalScore = 0, completedLevels = 0, loopCount = 0, wheelCharge = 0;
    static byte stageIndex = 0, stageEntryMode = 0;
    static final int[] stageStartLevels = {0, 3, 8, 13, 18, 23, 28, 33, 38, 43, 48, 53};
    static byte lives = 3, hammers = 0, timeBoosts = 0, freezes = 0, rotates = 0;
    static boolean[] tipsShown = new boolean[20];
    // the board kept when it is left: cells as row * 10 + column
    static byte[] savedGrid = new byte[100], savedExtras = new byte[100];
    static int savedTimeLeft = 0, savedTimeTotal = 0;
    /**
     * closeBoard copies these from the board when it keeps a level, and zeroes them otherwise.
     */
    static byte shardTotal = 0, shardsFound = 0;
    // statistics
    static int comboCount, bonusCount, moveCount, chainCount, elapsedTime, bonusTime, bonusPoints, stars;
    static boolean cheatsEnabled = false, infiniteHammers = false, instantShards = false, skipCutscenes = false;
    static boolean onlineMode = false, extrasEnabled = false, sessionValid = false;
    static String session = null;
    static String appName, appVersion;

    // fonts: font 0 is the device font, font 1 comes from the font pack (image, metrics)
    static final int fontCount = 2;
    static final int[] fontFiles = {0, 0, 0, 1};
    static final int[] fontTracking = {0, 0}, fontLeading = {0, 2};

    // images
    static Image backgroundTile, buttonImage, arrowImage, mapImage;
    static final int buttonTileWidth = 12, buttonTileHeight = 24;
    static short arrowWidth, arrowHeight;
    /**
     * Horizontal margin on each side of the message text: Hud wraps its text to the panel width
     * minus twice this value.
     */
    static final int[] textInsets = {8};

    static Random generator = new Random();
    /**
     * Start of the previous frame. run calls resetClock first, because otherwise the first
     * frameTime would be measured from 0 and would span the whole clock value.
     */
    static long lastFrame;
    /**
     * loadingSteps starts at 1 so that paint's division by it cannot be by zero before
     * startLoading has run.
     */
    static int loadingSteps = 1, loadingStep = 0;
    /**
     * advanceProgress sets this, and the run loop clears it after each frame's update. The bar is
     * therefore painted only by the repaints that loading steps force, and the next normal frame
     * paints the screen again.
     */
    static boolean loadingShown = false;
    /**
     * 0 means no cutscene. Any other value is the time in ms at which the still ends; until then
     * update does nothing else and paint shows only the still.
     */
    static long cutsceneEnd = 0;
    static byte cutsceneMap = -1;
    // input gathered on the event thread, handled on the game thread
    Vector events = new Vector();

    /**
     * Screen size is read only after setFullScreenMode(true). Settings and the two shared images
     * are loaded before the four screens are built. If an image fails to load, the error is
     * printed and its field stays null.
     */
    Game(SimpleMidlet owner) {
        instance = this;
        midlet = owner;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        appName = owner.getAppProperty("MIDlet-Name");
        appVersion = owner.getAppProperty("MIDlet-Version");
        // extrasEnabled is true for any value of the attribute. onlineMode is true only for the
        // exact, case-sensitive string "true".
        extrasEnabled = owner.getAppProperty(extrasAttribute) != null;
        onlineMode = "true".equals(owner.getAppProperty("Online-Mode"));
        loadSettings();
        try {
            backgroundTile = Image.createImage("/background.png");
            buttonImage = Image.createImage("/buttons.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hud = new Hud();
        board = new BoardScreen();
        menu = new MenuScreen();
        stageMap = new ShrineScreen();
    }

    /**
     * Each pass handles input first, then a pending switch, then the update. A switch requested
     * while input is handled therefore takes effect before the same frame updates. An exception in
     * a frame is printed and the loop goes on. An interrupt during the sleep ends the thread;
     * setting running to false ends the loop after the current pass.
     */
    public void run() {
        resetClock();
        while (running) {
            long now = System.currentTimeMillis();
            // The measured time covers the 30 ms sleep plus the frame's own work. For example, a
            // pass that takes 12 ms gives a frameTime of about 42.
            long frameTime = now - lastFrame;
            lastFrame = now;
            try {
                handleInput();
                if (screenChanged) {
                    switchScreen();
                }
                update(frameTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            loadingShown = false;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Once a cutscene's time has passed, cutsceneEnd is zeroed and the same frame carries on
     * normally. The message timer runs next to whichever screen is current. While a game is in
     * progress the menu is updated instead of the board, so the board under the pause or results
     * menu does not move.
     */
    private void update(long frameTime) {
        if (cutsceneEnd != 0) {
            if (System.currentTimeMillis() < cutsceneEnd) {
                return;
            }
            cutsceneEnd = 0;
        }
        if (messageVisible) {
            hud.update(frameTime);
        }
        if (currentMode == 0 || gameInProgress) {
            // the menu hands over once it goes inactive to reload (13) or to start the board (12)
            if (!menu.active && (menu.state == 12 || menu.state == 13)) {
                // Dropping gameInProgress and flagging a switch lets switchScreen move on to
                // whatever nextMode holds.
                gameInProgress = false;
                screenChanged = true;
            } else {
                menu.update(frameTime);
            }
        } else if (currentMode == 1) {
            board.update(frameTime);
        } else {
            stageMap.update(frameTime);
        }
    }

    /**
     * Music 0 starts only when the board is entered from another screen, not on a switch from the
     * board to the board. Entering mode 0 resets the menu to state 13 with its first item
     * selected.
     */
    private void switchScreen() {
        screenChanged = false;
        if (nextMode == 1 && currentMode != 1) {
            playMusic(0);
        }
        currentMode = nextMode;
        if (currentMode == 0) {
            // a message left by the board stays behind
            messageVisible = false;
            menu.state = 13;
            menu.selectedIndex = 0;
            menu.active = true;
        }
        if (currentMode == 2) {
            // entered from a stage-break record: step past it, that level is dealt fresh
            if (stageEntryMode == 1) {
                levelIndex++;
                restartStage = true;
                stageEntryMode = 0;
            }
            // The bar gets stageIndex + 4 steps, for example 6 for stage 2, and is shown before
            // the stage map loads.
            startLoading(stageIndex + 4);
            stageMap.load(stageIndex);
        }
    }

    private void handleInput() {
        // Vector's methods are synchronized, so the event thread can append while this loop takes
        // from the front. Each event is removed before it is handled, so one that throws is
        // printed and not handled again.
        while (events.size() > 0) {
            // An event is {kind, a, b}: kind 0 is a key with its code and game action, kind 1 is a
            // press at x, y, and kind 2 is a drag at x, y.
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            try {
                // Each event goes to the first layer showing: message, then cutscene, then menu,
                // board, stage map. During a cutscene only a key ends it and pointer events are
                // dropped. Drags reach only the board, and the stage map takes keys to skip its
                // intro and presses to finish.
                if (messageVisible) {
                    // a key or a tap closes the message
                    messageVisible = event[0] == 2;
                } else if (cutsceneEnd != 0) {
                    if (event[0] == 0) {
                        cutsceneEnd = 0;
                    }
                } else if (currentMode == 0 || gameInProgress) {
                    if (event[0] == 0) {
                        menu.onKeyPressed(event[1], event[2]);
                    } else if (event[0] == 1) {
                        menu.onPointerPressed(event[1], event[2]);
                    }
                } else if (currentMode == 1) {
                    if (event[0] == 0) {
                        board.onKeyPressed(event[1], event[2]);
                    } else if (event[0] == 1) {
                        board.onPointerPressed(event[1], event[2]);
                    } else {
                        board.onPointerDragged(event[1], event[2]);
                    }
                } else if (event[0] == 0) {
                    stageMap.skipIntro();
                } else if (event[0] == 1) {
                    stageMap.finishIfDone();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // The game action is resolved here, on the event thread, so screens receive both the raw
        // key code and the action.
        events.addElement(new int[]{0, keyCode, getGameAction(keyCode)});
    }

    protected void pointerPressed(int x, int y) {
        events.addElement(new int[]{1, x, y});
    }

    protected void pointerDragged(int x, int y) {
        events.addElement(new int[]{2, x, y});
    }

    protected void hideNotify() {
        // Only records that the canvas was hidden; the pause menu opens later, through
        // handleQueuedEvent.
        queuedEvent = 1;
    }

    /**
     * The loading bar hides everything else, then a cutscene still; otherwise the current layer is
     * painted, with the message panel on top of it.
     */
    protected void paint(Graphics g) {
        if (loadingShown) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.drawRect(20, screenHeight >> 1, screenWidth - 41, 8);
            // The fill width is (screenWidth - 44) * step / steps; for example, a 240-pixel screen
            // at step 3 of 6 gives 196 * 3 / 6 = 98 px. Math.min keeps the fill inside the outline
            // if more steps are advanced than announced.
            g.fillRect(22, (screenHeight >> 1) + 2, (screenWidth - 44) * Math.min(loadingStep, loadingSteps) / loadingSteps, 5);
            return;
        }
        if (cutsceneEnd != 0) {
            MenuScreen.drawBackground(g);
            if (cutsceneMap >= 0 && mapImage != null) {
                g.drawImage(mapImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
        if (currentMode == 0 || gameInProgress) {
            menu.paint(g);
        } else if (currentMode == 1) {
            board.render(g);
        } else {
            stageMap.paint(g);
        }
        if (messageVisible) {
            hud.paint(g);
        }
    }

    // loading bar of steps parts, painted at once while a screen loads
    static void startLoading(int steps) {
        // The first step is counted at once, so a bar of n steps is full after n - 1 more calls to
        // advanceProgress.
        loadingSteps = steps;
        loadingStep = 0;
        advanceProgress();
    }

    /**
     * Repaints and waits for the paint on the calling thread, so the bar appears even while that
     * thread is busy loading.
     */
    static void advanceProgress() {
        loadingStep++;
        loadingShown = true;
        instance.repaint();
        instance.serviceRepaints();
    }

    static void resetClock() {
        lastFrame = System.currentTimeMillis();
    }

    static int random(int n) {
        return generator.nextInt(n);
    }

    // a still for 3 s or until a key: map picture map when it is 0 or more, else the background
    static void showCutscene(byte type, byte map, byte stage) {
        cutsceneMap = map;
        if (map >= 0) {
            loadMap(map);
        }
        // The map is loaded before the end time is set, so loading it does not use up part of the
        // 3 s.
        cutsceneEnd = System.currentTimeMillis() + 3000;
    }

    /**
     * Map n is read from /map_n.png, for example /map_3.png for map 3. If loading fails, mapImage
     * becomes null and paint shows the background alone.
     */
    static void loadMap(int map) {
        try {
            mapImage = Image.createImage("/map_" + map + ".png");
        } catch (Exception ex) {
            ex.printStackTrace();
            mapImage = null;
        }
    }

    /**
     * Hud counts the time down by each frameTime. Showing a message also sets hintsUsed, which is
     * saved with progress, and vibrates for 300 ms when vibration is on.
     */
    static void showMessage(int width, int height, int textId, int time, byte type) {
        instance.hud.show(width, height, textId, time);
        messageVisible = true;
        hintsUsed = true;
        if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(300);
        }
    }

    // a panel of width x height in the middle of the screen
    static void drawPanel(Graphics g, int width, int height) {
        // The panel is centred; for example, a 200-pixel panel on a 240-pixel screen starts at x =
        // 20. The outline uses width - 1 and height - 1, so it lies on the filled area's last
        // pixels.
        int x = (screenWidth - width) >> 1;
        int y = (screenHeight - height) >> 1;
        g.setColor(0x202050);
        g.fillRect(x, y, width, height);
        g.setColor(0xC0C0FF);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * gameInProgress routes update, input and paint to the menu while the board keeps its state
     * underneath.
     */
    void openPauseMenu() {
        menu.state = 9;
        menu.selectedIndex = 0;
        menu.active = true;
        gameInProgress = true;
    }

    static void handleQueuedEvent(int event) {
        // Any queued event opens the pause menu, and the queue is then cleared.
        instance.openPauseMenu();
        queuedEvent = 0;
    }

    // results panel over the cleared level
    void onLevelCleared() {
        // Menu state 10 shows the results, with the board kept underneath through gameInProgress.
        completedLevels++;
        menu.state = 10;
        menu.selectedIndex = 0;
        menu.active = true;
        gameInProgress = true;
    }

    /**
     * Called when the board unloads. A loaded level is kept to be continued; after a cleared stage
     * the next stage opens instead, with its cutscene and its first level dealt fresh.
     */
    static void closeBoard(boolean levelLoaded) {
        // After a cleared stage, restartStage keeps the level from being saved, and stageEntryMode
        // 1 makes switchScreen step levelIndex past the break record on entering the stage map.
        // Progress is saved before the switch is flagged. nextMode is set only when a game is in
        // progress; otherwise it keeps whatever value it already holds.
        BoardScreen board = instance.board;
        if (stageCleared) {
            stageCleared = false;
            stageIndex++;
            restartStage = true;
            stageEntryMode = 1;
        }
        if (levelLoaded && !restartStage) {
            for (int i = 0; i < 100; i++) {
                // Cell i is row i / 10, column i % 10; for example, i = 47 is row 4, column 7. For
                // shard tiles (type 2) the shard id is stored in savedExtras, for all other tiles
                // the bonus.
                Tile cell = board.cells[i / 10][i % 10];
                savedGrid[i] = cell.type;
                savedExtras[i] = cell.type == 2 ? cell.shardId : cell.bonus;
            }
            savedTimeTotal = board.timeTotal;
            shardTotal = board.totalShards;
            shardsFound = board.shardsCollected;
            hammers = (byte) board.hammerCount;
            timeBoosts = (byte) board.timeBoostCount;
            freezes = (byte) board.freezeCount;
            rotates = (byte) board.rotateCount;
            wheelCharge = board.meter;
        } else {
            shardTotal = 0;
            shardsFound = 0;
        }
        if (gameInProgress) {
            nextMode = 0;
        }
        saveSettings();
        screenChanged = true;
    }

    static void playMusic(int music) {
        // A mode of type 2 passes -1 to play, so the music loops without end; type 1 passes 1, a
        // single play.
        if (soundEnabled && soundModeTypes[soundMode] != 0 && SoundManager.current != null) {
            SoundManager.current.play(music, soundModeTypes[soundMode] == 2 ? -1 : 1);
        }
    }

    static void stopSound() {
        if (SoundManager.current != null) {
            SoundManager.current.stop();
        }
    }

    /**
     * The field order is the record format and must match loadSettings exactly. With 20 tips and
     * two 100-byte grids the record is 262 bytes. A failure is printed and nothing is stored.
     */
    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(language);
            out.writeByte(soundMode);
            out.writeBoolean(vibrationEnabled);
            out.writeBoolean(progressReset);
            out.writeBoolean(restartStage);
            out.writeInt(levelIndex);
            out.writeByte(stageIndex);
            out.writeInt(totalScore);
            out.writeInt(completedLevels);
            out.writeInt(loopCount);
            out.writeByte(lives);
            out.writeByte(hammers);
            out.writeByte(timeBoosts);
            out.writeByte(freezes);
            out.writeByte(rotates);
            out.writeInt(wheelCharge);
            out.writeBoolean(hintsUsed);
            for (int i = 0; i < tipsShown.length; i++) {
                out.writeBoolean(tipsShown[i]);
            }
            out.write(savedGrid);
            out.write(savedExtras);
            out.writeInt(savedTimeLeft);
            out.writeInt(savedTimeTotal);
            out.writeByte(shardTotal);
            out.writeByte(shardsFound);
            ResourceLoader.saveRecord(settingsRecord, bytes.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Without a record every field keeps its default. A record shorter than expected throws an
     * EOFException partway through: the fields read before that point keep their new values and
     * the rest keep what they had.
     */
    static void loadSettings() {
        try {
            byte[] record = ResourceLoader.loadRecord(settingsRecord);
            if (record == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            language = in.readByte();
            soundMode = in.readByte();
            vibrationEnabled = in.readBoolean();
            progressReset = in.readBoolean();
            restartStage = in.readBoolean();
            levelIndex = in.readInt();
            stageIndex = in.readByte();
            totalScore = in.readInt();
            completedLevels = in.readInt();
            loopCount = in.readInt();
            lives = in.readByte();
            hammers = in.readByte();
            timeBoosts = in.readByte();
            freezes = in.readByte();
            rotates = in.readByte();
            wheelCharge = in.readInt();
            hintsUsed = in.readBoolean();
            for (int i = 0; i < tipsShown.length; i++) {
                tipsShown[i] = in.readBoolean();
            }
            in.readFully(savedGrid);
            in.readFully(savedExtras);
            savedTimeLeft = in.readInt();
            savedTimeTotal = in.readInt();
            shardTotal = in.readByte();
            shardsFound = in.readByte();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
