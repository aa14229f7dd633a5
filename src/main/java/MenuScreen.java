/*
 * Runs the game's menu screens as a state machine keyed by the byte state, which picks the text
 * paint() draws, the rows of layouts and stringIds that are shown and hit-tested, and what
 * activateItem() does. update() runs once per frame: it drives the two-pass startup, reloads
 * resources, starts menu music and runs any request queued from input. Key and pointer handlers
 * move selectedIndex or change a row's selected value in layouts, and activateItem() switches
 * state and writes Game settings and progress. layouts and stringIds are indexed the same way
 * (state, entry, selected value), so an entry added to one must be matched in the other. Most
 * values are shared through static fields of Game, so this screen reads and resets game progress
 * directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen {
    /**
     * Grows by each frame's delta in update() and is set to 0 only by a soft key press; paint()
     * waits until it passes 500 before replaying that soft key as FIRE.
     */
    int idleTime = 0; // Time in ms since the last soft key press

    // Buttons
    static boolean retryPending = false;
    /**
     * Both flags are set by pause entry 1 in mode 1 when fewer than half the shards are collected;
     * canRetry is true when livesLeft is below 2, and state 6 then either fully resets progress
     * (canRetry) or only sets lives to livesLeft - 1.
     */
    static boolean canRetry = false;

    // result panel
    final short panelLeft = (short) ((Game.screenWidth - 160) >> 1);
    /**
     * Right edge of the label column in state 10. Labels wrap to panelRight - panelLeft -
     * textInsets[0], and values centre at panelRight + ((screenWidth - panelRight - panelLeft) >>
     * 1), which is 110 + (90 >> 1) = 155 for a 240-wide screen.
     */
    short panelRight = 110;

    /**
     * These three values are snapshotted whenever options (state 4) is opened from the main menu
     * or the pause menu, before any picker is moved.
     */
    byte savedSoundMode; // for back action in options panel
    byte savedLanguage; // for back action in options panel
    boolean savedVibration; // for back action in options panel

    /**
     * Only read in update() state 17, where the app is destroyed once more than 3000 ms have
     * passed since this time.
     */
    long startTime;
    /**
     * Acts as a latch for menu music: update() plays track 1 only while it is false and then sets
     * it true. It is cleared at the end of loadResources(), by resetAndCollect(), when
     * onKeyPressed finds the music stopped and when the options revert restores a different sound
     * mode, so any of these lets update() start the music again.
     */
    static boolean loading = false;

    /**
     * Index into layouts[state]; every state change in this class also sets it, because
     * onKeyPressed and activateItem index layouts[state][selectedIndex] directly.
     */
    byte selectedIndex = 0;

    /**
     * Cleared at the start of every onKeyPressed call, so the replay that paint() triggers with
     * onKeyPressed(0, FIRE) resets it and fires only once per soft key press.
     */
    boolean keyPressed = false; // flag if a soft key has been pressed
    /**
     * Set only for states in which the pressed soft key maps to an entry; without it the deferred
     * FIRE replay in paint() is skipped.
     */
    boolean keyActive = false; // flag if an option for the pressed soft key exists

    /**
     * Reloaded on every loadResources() call, drawn centred in state 3 and set to null by
     * resetAndCollect() so the image can be collected while a game runs.
     */
    Image logoImage = null;
    /**
     * Screen number from 0 to 17, also briefly -1 on the quit path of state 6. It picks the row
     * set of layouts and stringIds, the text paint() draws, the work update() does and the
     * transitions in activateItem(). States 12 and 13 have no entries.
     */
    byte state = 0;
    /**
     * Splits state 0 into two update() passes: the first shows the opening cutscene and sets this
     * flag, the second loads resources.
     */
    boolean initialized = false;
    /**
     * While false, paint() returns at once and draws nothing; it is cleared before every hand-off
     * to the cutscene, the game or app shutdown.
     */
    boolean active = false; // Screen is in foreground and drawn
    /**
     * Set by activateItem() in states 14 and 15 and consumed at the end of the next update(),
     * which calls runPendingRequest and clears it.
     */
    boolean pendingAction = false;
    /**
     * Loaded lazily by paint() the first time state 17 is drawn; a failed load leaves it null, so
     * the load is tried again each frame.
     */
    Image splashImage;

    /**
     * Loads, in order: settings, the string table if none is loaded, the menu logo, the arrow
     * sheet once, then fonts and sounds once per app run. It syncs the options pickers to the
     * loaded settings and advances the progress bar between steps. An exception in the first block
     * skips the rest of that block only; one in the font/sound block is swallowed and leaves
     * resourcesLoaded false, so the next call retries. It always ends by clearing loading.
     */
    private void loadResources() {
        Game.advanceProgress();
        try {
            Game.midlet.applySettings();
            Game.loadingTag = "load lang";
            Game.advanceProgress();
            // Game.language is always a valid index here when reached from state 0, because
            // update() replaces -1 with 0 before calling this method.
            if (Game.strings == null) // when changing language, you must set the strings to
            // null for loading of new language entries
            {
                // The file name is the fixed prefix plus the locale code for the current language,
                // and its contents are decoded as UTF-8.
                Game.strings = ResourceLoader.loadStrings("CoA_MTF_"
                        + Game.localeCodes[Game.language], "UTF-8");
            }

            Game.loadingTag = "load main menu logo";
            Game.advanceProgress();
            Game.advanceProgress();

            // Loaded on every call because resetAndCollect() drops the reference before each
            // reload through state 13.
            logoImage = Image.createImage("/main_menu_logo.png");

            Game.loadingTag = "load arrows";
            Game.advanceProgress();
            // load arrows
            if (Game.arrowImage == null) {
                // The sheet is a 2 by 2 grid: the halved width separates left and right arrows and
                // the halved height separates normal and highlighted rows, so a 40x30 sheet gives
                // 20x15 cells for drawSelectableButton.
                Game.arrowImage = Image
                        .createImage("/arrows.png");
                Game.arrowWidth = (short) (Game.arrowImage.getWidth() >> 1);
                Game.arrowHeight = (short) (Game.arrowImage.getHeight() >> 1);
            }
            Game.advanceProgress();
            Game.advanceProgress();
            Game.advanceProgress();
            Game.advanceProgress();

            Game.advanceProgress();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The options pickers are synced to the loaded settings even when the try block above failed
        // partway.
        layouts[4][0][1] = Game.soundMode; // adjust sound picker
        layouts[4][1][1] = Game.language;
        // Vibration picker value 0 means on and 1 means off; adjustValue and activateItem decode
        // it the same way.
        layouts[4][2][1] = Game.vibrationEnabled ? 0 : 1;
        Game.loadingTag = "load fonts";
        Game.advanceProgress();
        try {
            // resourcesLoaded lives on the midlet, so returning to the menu through state 13
            // reloads strings and logo but not fonts or sounds.
            if (!SimpleMidlet.resourcesLoaded) {
                // font loading
                // first set font path
                ResourceLoader
                        .setPrefix("font");
                // Font index 0 is skipped. The font at index i takes its glyph image from
                // fontFiles[2*i] and its metrics from fontFiles[2*i+1].
                for (int i = 1; i < Game.fontCount; i++) {
                    // Every font gets fontTracking[1] and fontLeading[1] whatever its index, and
                    // getInstance is called with fontCount on each pass.
                    FontSet
                            .getInstance(Game.fontCount)
                            .load(
                                    i,
                                    ResourceLoader
                                            .loadImage(Game.fontFiles[2 * i]),
                                    ResourceLoader
                                            .loadBytes(Game.fontFiles[2 * i + 1]),
                                    Game.fontTracking[1], Game.fontLeading[1]);
                }

                // sound loading
                Game.loadingTag = "load sounds";
                Game.advanceProgress();
                ResourceLoader.setPrefix("sound");
                // The progress bar moves about once per stepLimit+2 sounds; with 9 sounds stepLimit
                // is 4, so it advances after the 6th sound. i never equals soundCount inside the
                // loop, so that condition never fires.
                byte stepLimit = (byte) (SimpleMidlet.soundCount / 3 + 1);
                byte soundsSinceStep = 0;
                for (int i = 0; i < SimpleMidlet.soundCount; i++) {
                    // Each sound is read from the sound prefix set just above, in soundFiles
                    // order.
                    SoundManager.create(null, 0, 0).load(
                            ResourceLoader.loadBytes(SimpleMidlet.soundFiles[i]), 1);

                    // advance the progress bar about every third sound
                    if (soundsSinceStep > stepLimit || i == SimpleMidlet.soundCount) {
                        soundsSinceStep = 0;
                        Game.advanceProgress();
                    } else {
                        soundsSinceStep++;
                    }
                }
                // Set only after every font and sound loaded without an exception; a failure jumps
                // to the empty catch and leaves it false, so the whole block runs again on the
                // next call.
                SimpleMidlet.resourcesLoaded = true;
                Game.advanceProgress();
                Game.advanceProgress();
                Game.advanceProgress();
            } else {

                Game.advanceProgress();
                Game.advanceProgress();
                Game.advanceProgress();
                Game.advanceProgress();

            }
        } catch (Exception e) {
        }

        // Clearing the latch lets update() start the menu music on the next frame in states 3, 4,
        // 5, 7 and 8.
        loading = false;
    }

    /**
     * Tiles the background image across the screen starting at 0,0, so the last row and column may
     * extend past the edges; with a 64x64 tile on 240x320 that is x = 0..192 and y = 0..256, 20
     * draws. Without a tile it fills the screen black.
     */
    static void drawBackground(Graphics g) {
        // erase background
        if (Game.backgroundTile != null) {
            // Anchor 0 is treated by MIDP as top left, so each tile's corner sits at x, y.
            for (int x = 0; x < Game.screenWidth; x = x
                    + Game.backgroundTile.getWidth()) {
                for (int y = 0; y < Game.screenHeight; y = y
                        + Game.backgroundTile.getHeight()) {
                    g.drawImage(Game.backgroundTile, x, y, 0);
                }
            }
        } else {
            g.setColor(0x000000);
            g
                    .fillRect(0, 0, Game.screenWidth,
                            Game.screenHeight);
        }
    }

    /**
     * Hides the screen, clears the music latch, drops the logo and sets state 13 so the next
     * update() reloads resources and shows the main menu. The gc and 500 ms sleep run on the
     * calling thread, which is the input thread when called from activateItem().
     */
    private void resetAndCollect() {
        active = false;
        loading = false;
        logoImage = null;
        state = 13;
        try {
            System.gc();
            Thread.sleep(500);
        } catch (Exception ex) {

        }
    }

    /**
     * Accumulates idle time, does the per-state frame work, then runs at most one queued request
     * after the state handling.
     */
    final void update(long lastFrameMs) {
        idleTime += lastFrameMs;

        switch (state) {

            case 0:
                // First pass: the screen stays hidden while the cutscene plays; state remains 0,
                // so the next update() takes the else branch.
                if (!initialized) {
                    active = false;
                    Game.showCutscene((byte) 0, (byte) -1, (byte) 0);
                    initialized = true;
                } else {
                    // Starts the loading display before loadResources() blocks this thread; the
                    // advanceProgress call after it moves the bar one more step.
                    Game.startLoading((byte) 15);
                    state = 2;
                    // no language chosen yet: show the language selection first
                    if (Game.language == -1) {
                        // Index 0 is stored so loadResources() can load a string table before the
                        // player picks a language in state 1, whose picker starts at value 0.
                        Game.language = 0;
                        state = 1;
                    }
                    loadResources();
                    Game.advanceProgress();
                    active = true;
                }
                break;
            // States that show menu music; the latch in loading makes playMusic(1) run once until
            // something clears it, and never while a game is in progress.
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                if (!loading && !Game.gameInProgress) {
                    Game.playMusic(1);
                    loading = true;
                }
                break;
            case 9:
                // While the pause menu (state 9) is shown, sound is stopped again every frame.
                Game.stopSound();
                break;
            case 13:
                // Reached from resetAndCollect() and from the in-game paths of activateItem(); it
                // reloads menu resources and always lands in the main menu, state 3.
                Game.startLoading((byte) 15);
                loadResources();
                Game.advanceProgress();
                state = 3;
                active = true;
                break;
            case 17:
                // Keeps the splash screen of state 17 for just over three seconds before shutting
                // the app down.
                if (System.currentTimeMillis() - startTime > 3000) {
                    active = false;
                    try {
                        Game.midlet.destroyApp(false);
                    } catch (Exception ex) {

                    }
                }
                break;
            default:
                break;
        }
        // run the action requested from the UI thread in the current thread
        if (pendingAction) {
            // Runs here rather than in the input handler, so the request executes on the thread
            // that calls update().
            Game.midlet.runPendingRequest();
            pendingAction = false;
        }
    }

    /**
     * Draws in a fixed order: an early exit while inactive, the splash for state 17, the
     * background, the per-state text, every entry of layouts[state], the online hint, and finally
     * the deferred soft-key replay.
     */
    final void paint(Graphics g) {

        if (!active) {
            return;
        }

        // State 17 draws only the white splash screen and skips the menu background and entries.
        if (state == 17) {
            g.setColor(0xFFFFFF);
            g
                    .fillRect(0, 0, Game.screenWidth,
                            Game.screenHeight);
            // On the frame that loads the image only white is drawn; the image appears from the
            // next frame on.
            if (splashImage == null) {
                try {
                    splashImage = Image.createImage("/publisher_logo.png");
                } catch (Exception ex) {

                }
                return;
            }
            g.drawImage(splashImage, Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        // Every other state starts from a fully covered background, so nothing from the previous
        // frame remains.
        drawBackground(g);

        switch (state) {
            case 2:
                // Sound prompt text: centred, wrapped to four fifths of the screen (192 pixels on
                // a 240-wide screen), with half a line of font 1 between lines.
                drawTextById(
                        g,
                        (Game.screenWidth) / 2,
                        100,
                        140,
                        1,
                        0,
                        true,
                        4 * Game.screenWidth / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                break;
            case 3:
                // logoImage is set by loadResources(), which runs before every path that reaches
                // state 3 through states 0 or 13.
                g.drawImage(logoImage, Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 4:
                // Options labels sit at 60, 140 and 220 of a 320-high reference scale, raised by
                // half a line; on a 320-high screen with 20-pixel lines the first is at 50. These
                // match the y values of the three pickers in layouts[4].
                drawTextById(g,
                        (Game.screenWidth) / 2,
                        (60 * Game.screenHeight / 320)
                                - (FontSet.current
                                        .lineHeight(1) >> 1),
                        144,
                        1,
                        0,
                        true,
                        4 * Game.screenWidth / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                drawTextById(g,
                        (Game.screenWidth) / 2,
                        (140 * Game.screenHeight / 320)
                                - (FontSet.current
                                        .lineHeight(1) >> 1),
                        143,
                        1,
                        0,
                        true,
                        4 * Game.screenWidth / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                drawTextById(g,
                        (Game.screenWidth) / 2,
                        (220 * Game.screenHeight / 320)
                                - (FontSet.current
                                        .lineHeight(1) >> 1),
                        101,
                        1,
                        0,
                        true,
                        4 * Game.screenWidth / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);

                break;
            // The high score picker has 5 values, so values 0 to 4 select five title strings;
            // values outside that draw no title.
            case 5:
                // title of the selected high score table
                switch (layouts[state][0][1]) {
                    case 0:
                        drawTextById(g, Game.screenWidth >> 1, 24 + FontSet.current.lineHeight(0), 154, 0, 0, true,
                                Game.screenWidth, FontSet.current.lineHeight(0) / 4);
                        break;
                    case 1:
                        drawTextById(g, Game.screenWidth >> 1, 24 + FontSet.current.lineHeight(0), 156, 0, 0, true,
                                Game.screenWidth, FontSet.current.lineHeight(0) / 4);
                        break;
                    case 2:
                        drawTextById(g, Game.screenWidth >> 1, 24 + FontSet.current.lineHeight(0), 157, 0, 0, true,
                                Game.screenWidth, FontSet.current.lineHeight(0) / 4);
                        break;
                    case 3:
                        drawTextById(g, Game.screenWidth >> 1, 24 + FontSet.current.lineHeight(0), 158, 0, 0, true,
                                Game.screenWidth, FontSet.current.lineHeight(0) / 4);
                        break;
                    case 4:
                        drawTextById(g, Game.screenWidth >> 1, 24 + FontSet.current.lineHeight(0), 159, 0, 0, true,
                                Game.screenWidth, FontSet.current.lineHeight(0) / 4);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // The text depends on why state 6 was entered: a retry offer when retryPending is
                // set, the leave-game prompt while a game runs, otherwise the quit prompt.
                drawTextById(
                        g,
                        (Game.screenWidth) / 2,
                        100,
                        !retryPending ? (Game.gameInProgress ? 183
                                : 40)
                                : 124,
                        1,
                        0,
                        true,
                        4 * (Game.screenWidth) / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                break;
            case 7:
                // New game (state 7) text is drawn higher, at y 70, above the picker placed at 143
                // of the 320 reference.
                drawTextById(
                        g,
                        (Game.screenWidth) / 2,
                        70,
                        173,
                        1,
                        0,
                        true,
                        4 * Game.screenWidth / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                break;
            case 8:
                // Same layout as state 7, with the progress reset confirmation text.
                drawTextById(
                        g,
                        (Game.screenWidth) / 2,
                        70,
                        121,
                        1,
                        0,
                        true,
                        4 * Game.screenWidth / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                break;
            case 10: {
                // level result panel: time, time bonus, score gain, total score
                Game.drawPanel(g, (short) 160, (short) 140);
                // Must match the 140 passed to drawPanel just above, or the rows drift out of the
                // panel.
                int panelTop = (Game.screenHeight - 140) >> 1;
                int lineHeight = FontSet.current.lineHeight(1);

                try {
                    Vector tmp;
                    int yTime = panelTop + 17;
                    // The label is wrapped here only to count its lines: a one-line label is
                    // pushed down half a line so it sits level with the value drawn at row top
                    // plus half a line, while a wrapped label starts at the row top.
                    tmp = FontSet.current.wrap(1,
                            ResourceLoader
                                    .lookupString(
                                            116,
                                            Game.strings),
                            (panelRight - panelLeft) - Game.textInsets[0]);
                    // Labels use anchor 1 and start at the panel's left edge plus the text inset.
                    drawTextById(g, panelLeft
                            + Game.textInsets[0],
                            tmp.size() > 1 ? yTime : yTime + (lineHeight >> 1),
                            116,
                            1,
                            1,
                            true,
                            (panelRight - panelLeft)
                                    - Game.textInsets[0],
                            FontSet.current
                                    .lineHeight(1) >> 2);
                    // Formats seconds as m:ss; 125 gives 2 and 5, and 5 is not above 9 so it is
                    // padded to 2:05, while 130 gives 2:10.
                    drawWrappedText(
                            g,
                            panelRight
                                    + (((Game.screenWidth - panelRight) - panelLeft) >> 1),
                            yTime + (lineHeight >> 1),
                            ("" + (BoardScreen.timeBonusSeconds / 60) + ":" + ((BoardScreen.timeBonusSeconds % 60) > 9 ? ("" + (BoardScreen.timeBonusSeconds % 60))
                                    : ("0" + (BoardScreen.timeBonusSeconds % 60)))),
                            1,
                            0,
                            true,
                            4 * Game.screenWidth / 5,
                            FontSet.current
                                    .lineHeight(1) >> 2);

                    // Each row is 35 pixels below the previous one, independent of the font's line
                    // height.
                    int yBonus = yTime + 35;
                    tmp = FontSet.current.wrap(1,
                            ResourceLoader
                                    .lookupString(
                                            117,
                                            Game.strings),
                            (panelRight - panelLeft) - Game.textInsets[0]);
                    drawTextById(g, panelLeft + Game.textInsets[0], tmp.size() > 1 ? yBonus : yBonus + (lineHeight >> 1),
                            117,
                            1,
                            1,
                            true,
                            (panelRight - panelLeft) - Game.textInsets[0],
                            FontSet.current
                                    .lineHeight(1) >> 2);
                    // Time bonus points, centred in the value column like the other rows.
                    drawWrappedText(
                            g,
                            panelRight
                                    + (((Game.screenWidth - panelRight) - panelLeft) >> 1),
                            (yBonus + (lineHeight >> 1)),
                            ("" + BoardScreen.timeBonusPoints),
                            1,
                            0,
                            true,
                            4 * Game.screenWidth / 5,
                            FontSet.current
                                    .lineHeight(1) >> 2);

                    // The same label and value steps repeat for the score gained this level.
                    int yDelta = yBonus + 35;
                    tmp = FontSet.current.wrap(1,
                            ResourceLoader
                                    .lookupString(
                                            118,
                                            Game.strings),
                            (panelRight - panelLeft) - Game.textInsets[0]);
                    drawTextById(g, panelLeft + Game.textInsets[0], tmp.size() > 1 ? yDelta : yDelta + (lineHeight >> 1),
                            118,
                            1,
                            1,
                            true,
                            (panelRight - panelLeft) - Game.textInsets[0],
                            FontSet.current
                                    .lineHeight(1) >> 2);
                    // Score delta from the board, drawn as a plain number.
                    drawWrappedText(
                            g,
                            panelRight
                                    + (((Game.screenWidth - panelRight) - panelLeft) >> 1),
                            (yDelta + (lineHeight >> 1)),
                            ("" + BoardScreen.scoreDelta),
                            1,
                            0,
                            true,
                            4 * Game.screenWidth / 5,
                            FontSet.current
                                    .lineHeight(1) >> 2);

                    // Last row shows the running total score.
                    int yScore = yDelta + 35;
                    tmp = FontSet.current.wrap(1,
                            ResourceLoader.lookupString(
                                    119,
                                    Game.strings), (panelRight - panelLeft)
                                    - Game.textInsets[0]);
                    drawTextById(g, panelLeft
                            + Game.textInsets[0],
                            tmp.size() > 1 ? yScore : yScore + (lineHeight >> 1),
                            119,
                            1,
                            1,
                            true,
                            (panelRight - panelLeft)
                                    - Game.textInsets[0],
                            FontSet.current
                                    .lineHeight(1) >> 2);
                    // Any exception in the panel rows is caught just below, so a failed lookup
                    // stops the remaining rows only for this frame.
                    drawWrappedText(
                            g,
                            panelRight
                                    + (((Game.screenWidth - panelRight) - panelLeft) >> 1),
                            (yScore + (lineHeight >> 1)),
                            ("" + Game.totalScore),
                            1,
                            0,
                            true,
                            4 * Game.screenWidth / 5,
                            FontSet.current
                                    .lineHeight(1) >> 2);
                } catch (Exception _e) {
                }

                break;
            }
            case 11:
                // About screen: name and version on the first line of the small font, then a
                // wrapped text block starting at 9/4 line heights.
                drawWrappedText(
                        g,
                        (Game.screenWidth) >> 1,
                        (FontSet.current
                                .lineHeight(0)),
                        Game.appName + " v" + Game.appVersion,
                        0, 0, true, Game.screenWidth,
                        FontSet.current
                                .lineHeight(0) / 3);
                // The gap between lines of this block is a quarter of a small-font line.
                drawTextById(g, Game.screenWidth >> 1,
                        (FontSet.current
                                .lineHeight(0) * 9) / 4,
                        188,
                        0, 0, true, Game.screenWidth,
                        FontSet.current
                                .lineHeight(0) / 4);

                break;
            case 14:
                // States 14, 15 and 16 each show one prompt text at y 100 above their buttons.
                drawTextById(
                        g,
                        (Game.screenWidth) / 2,
                        100,
                        204,
                        1,
                        0,
                        true,
                        4 * (Game.screenWidth) / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                break;
            case 15:
                // Prompt for state 15, reached when a session exists and is valid.
                drawTextById(
                        g,
                        (Game.screenWidth) / 2,
                        100,
                        202,
                        1,
                        0,
                        true,
                        4 * (Game.screenWidth) / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                break;
            case 16:
                // Prompt for state 16, reached when there is no valid session.
                drawTextById(
                        g,
                        (Game.screenWidth) / 2,
                        100,
                        201,
                        1,
                        0,
                        true,
                        4 * (Game.screenWidth) / 5,
                        FontSet.current
                                .lineHeight(1) >> 1);
                break;
            default:
                break;
        }

        // Every entry of the current state is drawn with the string stringIds[state][i][value],
        // where value is layouts[state][i][1]; states 12 and 13 have no entries, so nothing is
        // drawn for them.
        int len = layouts[state].length;
        try {
            for (int i = 0; i < len; i++) {
                String stringToPrint;
                // In online mode, string id 170 is replaced by 206 on screen; the entry and its
                // value stay the same.
                if (Game.onlineMode && stringIds[state][i][layouts[state][i][1]] == 170) {
                    stringToPrint = ResourceLoader.lookupString(206, Game.strings);
                } else {
                    stringToPrint = ResourceLoader.lookupString(stringIds[state][i][layouts[state][i][1]], Game.strings);
                }
                // Type 0 entries are drawn as plain buttons; types 1 to 3 get arrows, with type 3
                // drawing only the arrows.
                if (layouts[state][i][0] == 0) {
                    drawButton(g, layouts[state][i][3],
                            layouts[state][i][4], layouts[state][i][5],
                            layouts[state][i][6],
                            selectedIndex == i, Game.buttonImage,
                            Game.buttonTileWidth, Game.buttonTileHeight, true,
                            stringToPrint, false);
                } else {
                    // The type is passed on so drawSelectableButton can skip the button body for
                    // type 3.
                    drawSelectableButton(g, layouts[state][i][3],
                            layouts[state][i][4], layouts[state][i][5],
                            layouts[state][i][6],
                            selectedIndex == i, stringToPrint,
                            layouts[state][i][0]);
                }
            }
        } catch (Exception e) {
            // One exception stops the loop, so entries after the failing one are missing for this
            // frame.
            System.out.println("layouts " + e);
        }
        // blinking hint in the upper right corner
        if (Game.onlineMode && System.currentTimeMillis() % 1000 > 500) {
            // Drawn only during the 501st to 999th millisecond of each second, unwrapped, at the
            // right screen edge with anchor 2.
            drawTextById(g, Game.screenWidth, FontSet.current.lineHeight(0), 203, 0, 2, false, Game.screenWidth, FontSet.current.lineHeight(0));
        }
        // process accumulated soft key presses here to avoid incorrect states
        if (keyActive && keyPressed && idleTime > 500) {
            // keyCode 0 and FIRE make onKeyPressed activate the entry the soft key already
            // selected, provided that entry's type is 0 or 1; waiting for 500 ms of idle time
            // keeps a quick second press from being acted on first.
            onKeyPressed(0, Canvas.FIRE);
        }
    }

    /**
     * Splits payload into lines no wider than lineWidth when wrapped is set, then draws each line
     * lineHeight(font) + lineSeparation below the previous one; with 16-pixel lines and a
     * separation of 8 the lines land at y, y + 24 and y + 48.
     */
    static void drawWrappedText(Graphics g, int x, int y,
            String payload, int font, int anchor,
            boolean wrapped, int lineWidth, int lineSeparation) {
        // Starts empty, so if wrapping throws nothing is drawn rather than failing the frame.
        Vector tmp = new Vector();
        try {
            if (wrapped) {
                tmp = FontSet.current.wrap(font, payload, lineWidth);
            } else {
                tmp.addElement(payload);
            }
        } catch (Exception e) {
        }
        // Offset from y for the next line, grown after each draw.
        int lineOffset = 0;
        for (int i = 0; i < tmp.size(); i++) {
            FontSet.current.draw(g, font, (String) tmp
                    .elementAt(i), x, y + lineOffset, anchor);
            lineOffset += FontSet.current.lineHeight(font)
                    + lineSeparation;
        }
    }

    /**
     * Same line layout as drawWrappedText, with the text looked up by id in Game.strings; a failed
     * lookup leaves the line list empty and draws nothing.
     */
    static void drawTextById(Graphics g, int x, int y,
            int sid, int font, int anchor, boolean wrapped,
            int lineWidth, int lineSeparation) {
        // Empty by default, so a failed lookup or wrap draws nothing.
        Vector tmp = new Vector();
        try {
            if (wrapped) {
                tmp = FontSet.current.wrap(font, ResourceLoader.lookupString(sid, Game.strings), lineWidth);
            } else {
                tmp.addElement(ResourceLoader.lookupString(sid, Game.strings));
            }
        } catch (Exception e) {
        }
        // Lines are spaced by the chosen font's height plus lineSeparation.
        int lineOffset = 0;
        for (int i = 0; i < tmp.size(); i++) {
            FontSet.current.draw(g, font, (String) tmp.elementAt(i),
                    x, y + lineOffset, anchor);
            lineOffset += FontSet.current.lineHeight(font) + lineSeparation;
        }
    }

    /**
     * Draws a button from a sheet three cells wide, each width2 by height2: cell 0 is the left
     * cap, cell 1 the repeated middle, cell 2 the right cap. Row 0 is the normal look, and row
     * height2 is used when isActive and sideButton are both set. All cells are drawn 12 pixels
     * above the vertical centre, which lines them up with the 24-pixel rows of layouts. The text
     * is centred and uses the larger font 1 only when active, focused and narrow enough.
     */
    static void drawButton(Graphics g, int x, int y, int width,
            int height, boolean isActive, Image img,
            int width2, int height2, boolean sideButton, String text,
            boolean focus) {
        // Enough middle tiles to cover the space between the caps: width 220 with width2 20 gives
        // 1 + 180 / 20 = 10 tiles, and the clip set below trims the last one.
        int numOfRepeats = 1 + ((width - (width2 << 1)) / width2);

        // middle part of the button, repeated between the two caps
        g.setClip(x + width2, y, width
                - (width2 << 1), height);
        // Row offset into the sheet: 0 for normal, height2 for the highlighted row.
        int srcY = (isActive && sideButton ? height2 : 0);
        // Tile i is placed at x + (i + 1) * width2, so the first tile starts right after the left
        // cap.
        for (int i = 0; i < numOfRepeats; i++) {
            g.drawRegion(img, width2, srcY,
                    width2, height2, Sprite.TRANS_NONE,
                    x + ((i + 1) * width2),
                    y + (height >> 1) - 12,
                    Graphics.LEFT | Graphics.TOP);
        }
        // The clip is reset to the full screen, not to what the caller had set, before the caps
        // are drawn outside the middle area.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Left cap at the button's left edge.
        g
                .drawRegion(img, 0, srcY, width2,
                        height2, Sprite.TRANS_NONE,
                        x,
                        y + (height >> 1)
                                - 12,
                        Graphics.LEFT | Graphics.TOP);
        // Right cap flush with the right edge at x + width - width2, using the third cell of the
        // sheet.
        g.drawRegion(img, width2 << 1, srcY, width2,
                height2, Sprite.TRANS_NONE, x + width
                        - width2, y
                        + (height >> 1)
                        - 12,
                Graphics.LEFT | Graphics.TOP);
        // text too wide for the highlighted font: fall back to the small font
        if (FontSet.current.stringWidth(text, 1) > (width - 2 * 12)) {
            // Overflowing text is drawn in font 0 regardless of focus; the fit test allows width
            // minus 12 pixels on each side.
            FontSet.current.draw(g, 0, text, x + width / 2, y
                    + height / 2 + (FontSet.current.lineHeight(0) >> 1), 0);
        } else {
            // Font 1 is used when active on a side button or when focus is set; the vertical
            // offset is half the line height of the font chosen by the active flag.
            FontSet.current.draw(
                    g,
                    (isActive && sideButton || focus ? 1
                            : 0), text, x + width / 2, y
                            + height / 2
                            + ((isActive && sideButton ? FontSet.current.lineHeight(1)
                                    : FontSet.current.lineHeight(0)) >> 1),
                    0);
        }
    }

    /**
     * Draws a picker row: unless the type is 3, a button inset by one arrow width on each side,
     * then a left arrow at x and a right arrow at x + width - arrowWidth, both vertically centred.
     * With x 10, width 220 and 12-pixel arrows, the button spans 22 to 218 and the right arrow
     * starts at 218.
     */
    private static void drawSelectableButton(Graphics g, int x, int y,
            int width, int height, boolean isActive, String text,
            int type) {
        // Type 3 rows show only the arrows around text drawn elsewhere, such as the high score
        // title in paint().
        if (type != 3) {
            drawButton(g, x + Game.arrowWidth, y, width
                    - (Game.arrowWidth << 1), height, isActive,
                    Game.buttonImage, Game.buttonTileWidth, Game.buttonTileHeight, true, text,
                    false);
        }

        // draw left arrow
        int srcY = (isActive ? Game.arrowHeight : 0);
        // Left arrow from the sheet's first column, in the highlighted row when active.
        g
                .drawRegion(Game.arrowImage, 0, srcY, Game.arrowWidth,
                        Game.arrowHeight, Sprite.TRANS_NONE, x, y
                                + (height >> 1)
                                - (Game.arrowHeight >> 1),
                        Graphics.LEFT | Graphics.TOP);
        // draw right arrow
        g.drawRegion(Game.arrowImage, Game.arrowWidth, srcY, Game.arrowWidth, Game.arrowHeight,
                Sprite.TRANS_NONE, x + width
                        - Game.arrowWidth, y + (height >> 1)
                        - (Game.arrowHeight >> 1),
                Graphics.LEFT | Graphics.TOP);
    }

    // per state: {type, selected value, value count, x, y, width, height}
    // type 0 = button, 1 = value picker that can be activated,
    // 2 = value picker, 3 = arrows only
    int[][][] layouts = {
        // 0: loading
        {
            new int[]{0, 0, 0, 0, 0, Game.screenWidth, Game.screenHeight}
        },
        // 1: language selection
        {
            new int[]{1, 0, (short) Game.localeCodes.length, 10 * Game.screenWidth / 240, 140 * Game.screenHeight / 320, Game.screenWidth - ((20 * Game.screenWidth) / 240), 24}
        },
        // 2: sound prompt
        {
            new int[]{0, 0, 1, 10 * Game.screenWidth / 240,
                (Game.screenHeight - 24) - (7 * Game.screenHeight / 320),
                110 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240,
                (Game.screenHeight - 24) - (7 * Game.screenHeight / 320),
                110 * Game.screenWidth / 240, 24}
        },
        // 3: main menu
        {
            new int[]{1, 0, 6, 10 * Game.screenWidth / 240, Game.screenHeight - 24 - (10 * Game.screenHeight / 320), Game.screenWidth - ((20 * Game.screenWidth) / 240), 24}
        },
        // 4: options
        {
            new int[]{2, 0, (short) Game.soundModeTypes.length,
                10 * Game.screenWidth / 240,
                60 * Game.screenHeight / 320,
                Game.screenWidth - ((20 * Game.screenWidth) / 240), 24},
            new int[]{2, 0, (short) Game.localeCodes.length,
                10 * Game.screenWidth / 240,
                140 * Game.screenHeight / 320,
                Game.screenWidth - ((20 * Game.screenWidth / 240)), 24},
            new int[]{2, 0, 2, 10 * Game.screenWidth / 240,
                220 * Game.screenHeight / 320,
                Game.screenWidth - ((20 * Game.screenWidth) / 240), 24},
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240,
                (Game.screenHeight - 24) - (7 * Game.screenHeight / 320),
                110 * Game.screenWidth / 240, 24}
        },
        // 5: high scores
        {
            new int[]{3, 0, 5, 20 * Game.screenWidth / 240,
                0,
                Game.screenWidth - ((40 * Game.screenWidth) / 240), 24},
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240,
                (Game.screenHeight - 24) - (7 * Game.screenHeight / 320),
                110 * Game.screenWidth / 240, 24}
        },
        // 6: exit or retry confirmation
        {
            new int[]{0, 0, 1, 10 * Game.screenWidth / 240, Game.screenHeight - 24 - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240, Game.screenHeight - 24 - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24}
        },
        // 7: new game
        {
            new int[]{1, 0, 2, 10 * Game.screenWidth / 240,
                143 * Game.screenHeight / 320,
                Game.screenWidth - ((20 * Game.screenWidth) / 240), 24},
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240,
                (Game.screenHeight - 24) - (7 * Game.screenHeight / 320),
                110 * Game.screenWidth / 240, 24}
        },
        // 8: progress reset confirmation
        {
            new int[]{0, 0, 1, 10 * Game.screenWidth / 240, Game.screenHeight - 24 - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240, (Game.screenHeight - 24) - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24}
        },
        // 9: pause menu
        {
            new int[]{0, 0, 0, 25 * Game.screenWidth / 240,
                50 * Game.screenHeight / 320,
                190 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 0, 25 * Game.screenWidth / 240,
                100 * Game.screenHeight / 320,
                190 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 0, 25 * Game.screenWidth / 240,
                150 * Game.screenHeight / 320,
                190 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 0, 25 * Game.screenWidth / 240,
                200 * Game.screenHeight / 320,
                190 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 0, 25 * Game.screenWidth / 240,
                250 * Game.screenHeight / 320,
                190 * Game.screenWidth / 240, 24}
        },
        // 10: level results
        {
            new int[]{0, 0, 1, 10 * Game.screenWidth / 240, Game.screenHeight - 24 - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24}
        },
        // 11: about
        {
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240,
                (Game.screenHeight - 24) - (7 * Game.screenHeight / 320),
                110 * Game.screenWidth / 240, 24}
        },
        // 12, 13: no buttons
        new int[0][],
        new int[0][],
        // 14 - 16: prompts
        {
            new int[]{0, 0, 1, 10 * Game.screenWidth / 240, Game.screenHeight - 24 - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240, Game.screenHeight - 24 - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24}
        },
        {
            new int[]{0, 0, 1, 10 * Game.screenWidth / 240, Game.screenHeight - 24 - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24},
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240, Game.screenHeight - 24 - (7 * Game.screenHeight / 320), 110 * Game.screenWidth / 240, 24}
        },
        {
            new int[]{0, 0, 2, 120 * Game.screenWidth / 240,
                (Game.screenHeight - 24) - (7 * Game.screenHeight / 320),
                110 * Game.screenWidth / 240, 24}
        },};

    // string ids per state, entry and value
    int[][][] stringIds = {
        {new int[0]},
        {new int[]{0, 1, 2, 3, 4, 5}, new int[]{162}},
        {new int[]{141}, new int[]{142}},
        {new int[]{163, 166, 151, 187, 170, 167}},
        {new int[]{148, 145, 146}, new int[]{0, 1, 2, 3, 4, 5}, new int[]{147, 148}, new int[]{161}},
        {new int[]{152, 153, 153, 153, 153}, new int[]{161}},
        {new int[]{141}, new int[]{142}},
        {new int[]{169, 168}, new int[]{161}},
        {new int[]{162}, new int[]{161}},
        {new int[]{164}, new int[]{165}, new int[]{151}, new int[]{166}, new int[]{172}},
        {new int[]{162}},
        {new int[]{161}},
        new int[0][], new int[0][],
        {new int[]{141}, new int[]{142}},
        {new int[]{205}, new int[]{167}},
        {new int[]{167}}
    };

    /**
     * Moves to the next entry of the current state and wraps from the last back to 0; with 4
     * entries, 3 goes to 0.
     */
    private void selectNext() {
        int startMax = layouts[state].length;
        selectedIndex = selectedIndex + 1 < startMax ? (byte) (selectedIndex + 1) : (byte) (0);
    }

    /**
     * Moves to the previous entry and wraps from 0 to the last, length - 1.
     */
    private void selectPrevious() {
        int startMax = layouts[state].length;
        selectedIndex = selectedIndex - 1 >= 0 ? (byte) (selectedIndex - 1) : (byte) (startMax - 1);
    }

    /**
     * Steps the selected picker's value within 0 to count - 1 with wraparound, count being
     * layouts[state][selectedIndex][2]. If the landed value shows string id 170 while extras are
     * off, it steps once more in the same direction, so on the main menu (count 6) going up from 3
     * skips 4 and lands on 5. After any change it copies the options sound and vibration pickers
     * into Game, whatever the current state is.
     */
    private void adjustValue(boolean decrement) {
        if (decrement) {
            // Decrement with wrap: value 0 becomes count - 1.
            layouts[state][selectedIndex][1] = layouts[state][selectedIndex][1]
                    - 1 >= 0 ? (short) (layouts[state][selectedIndex][1] - 1)
                            : (short) (layouts[state][selectedIndex][2] - 1);
            // The skip is applied once, so it relies on id 170 never appearing in two adjacent
            // values of the same picker.
            if (!Game.extrasEnabled && stringIds[state][selectedIndex][layouts[state][selectedIndex][1]] == 170) {
                // skip the unavailable entry
                layouts[state][selectedIndex][1] = layouts[state][selectedIndex][1]
                        - 1 >= 0 ? (short) (layouts[state][selectedIndex][1] - 1)
                                : (short) (layouts[state][selectedIndex][2] - 1);
            }
        } else {
            // Increment with wrap: value count - 1 becomes 0.
            layouts[state][selectedIndex][1] = layouts[state][selectedIndex][1]
                    + 1 < layouts[state][selectedIndex][2] ? (short) (layouts[state][selectedIndex][1] + 1)
                            : (short) (0);
            if (!Game.extrasEnabled && stringIds[state][selectedIndex][layouts[state][selectedIndex][1]] == 170) {
                // skip the unavailable entry
                layouts[state][selectedIndex][1] = layouts[state][selectedIndex][1]
                        + 1 < layouts[state][selectedIndex][2] ? (short) (layouts[state][selectedIndex][1] + 1)
                                : (short) (0);
            }
        }
        // A changed sound picker stops the current sound and stores the new mode at once, so the
        // change is heard before the options are confirmed.
        if (Game.soundMode != layouts[4][0][1]) {
            Game.stopSound();
            // force reload
            Game.soundMode = (byte) layouts[4][0][1];
            // Outside a game this clears the music latch so update() restarts menu music with the
            // new mode; during a game it stays set.
            loading = Game.gameInProgress;
            Game.soundEnabled = true;
        }
        // Picker value 1 turns vibration off; 0 turns it on.
        Game.vibrationEnabled = layouts[4][2][1] != 1;
    }

    /**
     * Acts on the selected entry of the current state: changes state, sets selectedIndex to a
     * valid entry of the target state and applies settings or resets progress. States without a
     * case, and entries without a branch in their state, are ignored.
     */
    private void activateItem() {
        switch (state) {
            case 1:
                // Only entry 0, the language picker, applies a choice; the other entry of state 1
                // has no action here.
                if (selectedIndex == 0) {
                    Game.language = (byte) layouts[state][0][1];
                    layouts[4][1][1] = Game.language;
                    try {
                        // The old table is dropped and gc runs before loading the new one, so both
                        // tables need not be in memory together.
                        Game.strings = null; // when changing language, you must set
                        // the strings to null for loading of new
                        // language entries
                        System.gc();
                        // Uses the language just picked, so the sound prompt that follows is
                        // already in that language.
                        Game.strings = ResourceLoader
                                .loadStrings(
                                        "CoA_MTF_"
                                                + Game.localeCodes[Game.language],
                                        "UTF-8");
                        // The language is saved as soon as it is chosen, before the sound prompt
                        // is answered.
                        Game.saveSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Moves to the sound prompt with its second button, index 1, preselected.
                    state = 2;
                    selectedIndex = 1;
                }
                break;
            case 2:
                // Entry 0 enables sound and keeps a previous non-zero mode, or uses mode 1; entry
                // 1 turns sound off with mode 0.
                if (selectedIndex == 0) {
                    Game.soundEnabled = true;
                    Game.soundMode = (Game.soundMode > 0 ? Game.soundMode
                            : 1);
                }
                if (selectedIndex == 1) {
                    Game.soundEnabled = false;
                    Game.soundMode = 0;
                }
                // Keeps the options sound picker in step with the answer given here.
                layouts[4][0][1] = Game.soundMode;
                state = 3;
                selectedIndex = 0;
                break;
            case 3:
                // The main menu is one picker whose value picks the action: 0 new game, 1 options,
                // 2 high scores, 3 about, 4 prompt state 14, 5 exit confirmation.
                switch (layouts[state][selectedIndex][1]) {
                    case 0:
                        // new game selected
                        if (!Game.progressReset) {
                            // Without progressReset set, new game first goes to the new game
                            // choice, state 7.
                            state = 7;
                            selectedIndex = 0;
                        } else {
                            // start game board
                            Game.progressReset = true;
                            // Full progress reset: score, lives back to 3, counters, times, level,
                            // stars and stage.
                            Game.totalScore = 0;
                            Game.lives = 3;

                            Game.comboCount = 0;
                            Game.bonusCount = 0;
                            Game.moveCount = 0;
                            Game.chainCount = 0;

                            Game.elapsedTime = 0;
                            Game.bonusTime = 0;
                            Game.bonusPoints = 0;
                            Game.completedLevels = 0;

                            Game.levelIndex = 0;
                            Game.stars = 0;
                            Game.stageIndex = 0;
                            // Tips are cleared only when hints had been used, and the flag is
                            // cleared with them.
                            if (Game.hintsUsed) {
                                Game.hintsUsed = false;
                                for (int i = 0; i < Game.tipsShown.length; i++) {
                                    Game.tipsShown[i] = false;
                                }
                            }
                            // completedLevels was zeroed just above, so nextMode is always 1 here.
                            Game.nextMode = Game.completedLevels == 0 ? (byte) 1 : (byte) 2;

                            // Hands over through state 13, which reloads resources on the next
                            // update().
                            resetAndCollect();
                        }
                        break;
                    case 1:
                        // Options opened from the main menu; the snapshot is taken before any
                        // picker can change, and index 3 preselects the bottom button.
                        state = 4;
                        savedLanguage = Game.language;
                        savedSoundMode = Game.soundMode;
                        savedVibration = Game.vibrationEnabled;
                        selectedIndex = 3;
                        break;
                    case 2:
                        // High scores open on table 0 with the back button, entry 1, selected.
                        state = 5;
                        selectedIndex = 1;
                        // The first table is shown each time high scores are opened.
                        layouts[state][0][1] = 0; // highlight first
                        break;
                    case 3:
                        // About screen, with its only button selected.
                        state = 11;
                        selectedIndex = 0;
                        break;
                    case 4:
                        // selectedIndex is left as it was; the main menu has a single entry, so it
                        // is 0 and valid for state 14.
                        state = 14;
                        break;
                    case 5:
                        // exit game selected
                        state = 6;
                        // Exit confirmation opens with entry 1 selected, which returns to the main
                        // menu if activated.
                        selectedIndex = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Options confirm (entry 3): returns to the pause menu during a game, otherwise to
                // the main menu, then applies and saves the pickers.
                if (selectedIndex == 3) {
                    // Pause menu entry 3 is options, so the same row is selected on return.
                    if (Game.gameInProgress) {
                        state = 9;
                        selectedIndex = 3;
                    } else {
                        state = 3;
                        selectedIndex = 0;
                    }
                    // apply language
                    if (Game.language != (byte) layouts[4][1][1]) {
                        // Strings are reloaded only when the picked language differs from the
                        // current one.
                        Game.language = (byte) layouts[4][1][1];
                        try {
                            Game.strings = ResourceLoader
                                    .loadStrings(
                                            "CoA_MTF_"
                                                    + Game.localeCodes[Game.language],
                                            "UTF-8");
                            System.gc();
                        } catch (Exception _e) {
                        }
                    }
                    // Sound mode is taken from the picker again even though adjustValue may
                    // already have set it.
                    Game.soundMode = (byte) layouts[4][0][1];
                    // Equal to 0 means on, the same decoding adjustValue uses with != 1 for the
                    // two values 0 and 1.
                    Game.vibrationEnabled = layouts[4][2][1] == 0;
                    // Settings are applied and then saved, so a failure in applySettings prevents
                    // the save.
                    Game.midlet.applySettings();
                    Game.saveSettings();
                }
                if (selectedIndex == 4) {
                    // revert to saved values
                    Game.language = savedLanguage;
                    Game.vibrationEnabled = savedVibration;
                    layouts[4][1][1] = Game.language;
                    if (Game.soundMode != savedSoundMode) {
                        Game.stopSound();
                        loading = false; // force load if still loading
                        Game.soundMode = savedSoundMode;
                    }
                    layouts[4][0][1] = Game.soundMode;
                    layouts[4][2][1] = Game.vibrationEnabled ? 0 : 1;
                    layouts[4][1][1] = Game.language;
                    if (Game.gameInProgress) {
                        state = 9;
                        selectedIndex = 3;
                    } else {
                        state = 3;
                        selectedIndex = 0;
                    }
                    break;
                }
                break;
            case 5:
                // The high scores back button returns to pause entry 2 during a game, otherwise to
                // the main menu.
                if (selectedIndex == 1) {
                    if (Game.gameInProgress) {
                        state = 9;
                        selectedIndex = 2;
                    } else {
                        state = 3;
                        selectedIndex = 0;
                    }
                }
                break;
            case 6:
                // State 6 serves three cases: a retry offer during a game, leaving the game during
                // a game, and quitting the app outside a game.
                if (Game.gameInProgress) {
                    // Retry offer: entry 0 accepts and restarts, entry 1 goes back to the pause
                    // menu.
                    if (retryPending) {
                        if (selectedIndex == 0) {
                            // With canRetry (fewer than 2 lives left) progress is fully reset and
                            // play restarts at the current stage's start level, or one past it for
                            // stage above 0.
                            if (canRetry) {
                                // retry board
                                Game.progressReset = true;
                                // Same progress reset as new game, without clearing stars, stage
                                // or tips.
                                Game.totalScore = 0;
                                Game.lives = 3;

                                Game.comboCount = 0;
                                Game.bonusCount = 0;
                                Game.moveCount = 0;
                                Game.chainCount = 0;

                                Game.elapsedTime = 0;
                                Game.bonusTime = 0;
                                Game.bonusPoints = 0;
                                Game.completedLevels = 0;

                                // For stage 0 this keeps stageStartLevels[0]; for later stages one
                                // level past the stored start is used.
                                Game.levelIndex = Game.stageStartLevels[Game.stageIndex];
                                if (Game.stageIndex > 0) {
                                    Game.levelIndex++;

                                    // if last level has been completed, reset
                                    // level to 0
                                    if (Game.levelIndex > 53) {
                                        // Past the last level both level and stage wrap to 0.
                                        Game.levelIndex = 0;
                                        Game.stageIndex = 0;
                                    }
                                }
                            } else {
                                // reset to the principal lives count
                                Game.lives = (byte) (Game.instance.board.livesLeft - 1);
                            }

                            // In mode 1 the board's level is restarted so its score display starts
                            // over.
                            if (Game.currentMode == 1) {
                                // reset score presentation
                                Game.instance.board.startLevel();
                            }
                            // The same mode is rerun through state 13, with the game marked as not
                            // in progress and track 0 playing.
                            Game.nextMode = Game.currentMode;
                            state = 13;
                            active = false;
                            Game.gameInProgress = false;
                            Game.playMusic(0);

                            selectedIndex = 0;
                            canRetry = false;
                        } else {
                            // Declining the retry returns to pause with entry 1 selected.
                            state = 9;
                            selectedIndex = 1;
                        }
                        // Cleared on both answers, so the next visit to state 6 is not taken as a
                        // retry offer.
                        retryPending = false;
                    } else {
                        // Leaving the game: entry 1 returns to the pause menu, entry 0 unloads the
                        // board and goes to state 13.
                        state = selectedIndex == 1 ? (byte) 9 : (byte) 13;
                        if (13 == state) {
                            // The board is unloaded before gameInProgress is cleared, and update()
                            // then reloads the menu in state 13.
                            Game.instance.board.unload();
                            Game.gameInProgress = false;
                            selectedIndex = 0;
                        } else {
                            // Back in the pause menu with entry 4 selected.
                            selectedIndex = 4;
                        }
                        break;
                    }
                } else {
                    // Outside a game, entry 1 returns to the main menu and entry 0 sets -1, which
                    // shuts the app down below.
                    state = selectedIndex == 1 ? (byte) 3 : (byte) -1;
                    selectedIndex = 0;
                }
                // Only the quit answer just above sets state to -1.
                if (state == -1) {
                    active = false;
                    try {
                        Game.midlet.destroyApp(false);
                    } catch (Exception e) {
                    }
                }
                break;
            case 7:
                // Entry 0 is the new game picker: value 0 starts a game or, online past level 1,
                // goes to the session prompts; value 1 asks for progress reset confirmation in
                // state 8.
                if (selectedIndex == 0) {
                    if (layouts[state][0][1] == 0) {
                        // Online with levelIndex of 2 or more, the choice depends on whether a
                        // valid session exists: state 15 if it does, 16 if not.
                        if (Game.onlineMode && Game.levelIndex >= 2) {
                            if (Game.session != null && Game.sessionValid) {
                                state = 15;
                            } else {
                                state = 16;
                            }
                        } else {
                            // Unlike the reset paths, completedLevels keeps its value here, so
                            // nextMode is 1 when none are completed and 2 otherwise.
                            Game.nextMode = Game.completedLevels == 0 ? (byte) 1 : (byte) 2;
                            resetAndCollect();
                        }
                    } else {
                        // Value 1 asks for confirmation before erasing progress.
                        state = 8;
                    }
                    selectedIndex = 1;
                } else if (selectedIndex == 1) {
                    // Entry 1 is the back button to the main menu.
                    state = 3;
                    selectedIndex = 0;
                }
                break;
            case 8:
                if (selectedIndex == 0) {
                    // resetAndCollect sets state 13, but the assignment at the end of this branch
                    // replaces it with 12, so this path does not take update()'s reload for state
                    // 13.
                    resetAndCollect();
                    Game.progressReset = true;
                    Game.totalScore = 0;
                    Game.lives = 3;

                    Game.comboCount = 0;
                    Game.bonusCount = 0;
                    Game.moveCount = 0;
                    Game.chainCount = 0;

                    Game.elapsedTime = 0;
                    Game.bonusTime = 0;
                    Game.bonusPoints = 0;
                    Game.completedLevels = 0;

                    Game.levelIndex = 0;
                    Game.stars = 0;
                    Game.stageIndex = 0;
                    if (Game.hintsUsed) {
                        Game.hintsUsed = false;
                        for (int i = 0; i < Game.tipsShown.length; i++) {
                            Game.tipsShown[i] = false;
                        }
                    }
                    // A fully reset game always starts in mode 1.
                    Game.nextMode = 1;
                    state = 12;
                }
                if (selectedIndex == 1) {
                    state = 7;
                    selectedIndex = 0;
                }
                break;
            case 9:
                // Pause entry 1 restarts the level; in mode 1 it first checks how many shards were
                // collected.
                if (selectedIndex == 1) {
                    if (Game.currentMode == 1) {
                        // less than half of the target reached: offer a retry
                        if (Game.instance.board.totalShards >> 1 > Game.instance.board.shardsCollected) {
                            // Fewer than half the shards collected: with 20 shards, 20 >> 1 = 10,
                            // so 9 collected offers a retry while 10 restarts directly below.
                            retryPending = true;
                            canRetry = Game.instance.board.livesLeft < 2;
                            state = 6;
                        } else {
                            // Enough shards: the level restarts directly with elapsed time cleared
                            // and no retry flags.
                            canRetry = false;
                            retryPending = false;
                            Game.elapsedTime = 0;
                            Game.instance.board.startLevel();
                            Game.nextMode = Game.currentMode;
                            state = 13;
                            active = false;
                            Game.gameInProgress = false;
                            Game.playMusic(0);
                            selectedIndex = 0;
                        }
                    }
                    // Mode 2 restarts directly; in mode 1 this check is false, so only one of the
                    // two branches runs.
                    if (Game.currentMode == 2) {
                        Game.nextMode = Game.currentMode;
                        state = 13;
                        active = false;
                        Game.gameInProgress = false;
                        Game.playMusic(0);
                        selectedIndex = 0;
                    }
                } else if (selectedIndex == 3) {
                    // Options opened from the pause menu take the same snapshot as from the main
                    // menu.
                    state = 4;
                    savedLanguage = Game.language;
                    savedSoundMode = Game.soundMode;
                    savedVibration = Game.vibrationEnabled;
                    selectedIndex = 3;
                } else if (selectedIndex == 2) {
                    // High scores from pause; its back button returns to pause entry 2.
                    state = 5;
                    selectedIndex = 1;
                    layouts[state][0][1] = 0;
                } else if (selectedIndex == 0) {
                    // Entry 0 reruns the current mode through state 13.
                    Game.nextMode = Game.currentMode;
                    state = 13;
                    active = false;
                    Game.gameInProgress = false;
                    Game.playMusic(0);
                    selectedIndex = 0;
                } else if (selectedIndex == 4) {
                    // Entry 4 asks whether to leave the game, with entry 1 (back to pause)
                    // preselected.
                    state = 6;
                    selectedIndex = 1;
                }
                break;
            case 10:
                // Level results: online past level 1, progress is saved and the session prompts
                // follow; otherwise the same mode continues through state 13.
                if (Game.onlineMode && Game.levelIndex >= 2) {
                    Game.saveSettings();
                    if (Game.session != null && Game.sessionValid) {
                        state = 15;
                    } else {
                        state = 16;
                    }
                } else {
                    // Continuing after results keeps the current mode; gameInProgress is not
                    // changed here.
                    Game.nextMode = Game.currentMode;
                    state = 13;
                    selectedIndex = 0;
                    active = false;
                }
                break;
            case 11:
                // The about screen's only button returns to the main menu.
                if (selectedIndex == 0) {
                    state = 3;
                    selectedIndex = 0;
                }
                break;
            case 14:
                if (selectedIndex == 0) {
                    // Entry 0 queues the request for the next update(); entry 1 returns to the
                    // main menu.
                    pendingAction = true;
                } else {
                    state = 3;
                    selectedIndex = 0;
                }
                break;
            case 15:
                if (selectedIndex == 0) {
                    // Entry 0 queues the request; the other entry closes the app.
                    pendingAction = true;
                } else {
                    active = false;
                    try {
                        Game.midlet.destroyApp(false);
                    } catch (Exception ex) {

                    }
                }
                break;
            case 16: {
                // State 16's only button closes the app.
                if (selectedIndex == 0) {
                    active = false;
                    try {
                        Game.midlet.destroyApp(false);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles one key event: restarts stopped music, records soft key presses for the deferred
     * replay in paint(), then moves the selection or changes values with the direction keys and
     * activates on FIRE or 5. Soft keys only select an entry here, and activation follows later
     * through paint().
     */
    final void onKeyPressed(int keyCode, int gameAction) {
        // In sound mode type 1, once channel 0 has stopped playing, any key stops the sound and
        // clears the music latch so update() starts the music again.
        if (Game.soundEnabled && Game.soundModeTypes[Game.soundMode] == 1 && !SoundManager.current.isPlaying(0)) {
            Game.stopSound();
            loading = false;
        }
        // Both flags are cleared first, so the replay call from paint() clears them and cannot
        // repeat itself.
        keyPressed = false;
        keyActive = false;

        // Left soft key: in the states listed it selects entry 0 and marks the press for replay;
        // in other states it does nothing beyond resetting idle time.
        if (keyCode == Game.leftSoftKey) {
            idleTime = 0;
            keyPressed = true;
            // left soft key pressed
            switch (state) {
                // Entry 0 is the left-hand button or picker in each of these states.
                case 2:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 3:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 6:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 7:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 8:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 10:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 14:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 15:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                default:
                    break;
            }
        }
        // Right soft key: selects each state's back or second button, or the one entry of states
        // 9, 11 and 16.
        if (keyCode == Game.rightSoftKey) {
            idleTime = 0;
            keyPressed = true;
            // right soft key pressed
            switch (state) {
                case 2:
                    selectedIndex = 1;
                    keyActive = true;
                    break;
                // The main menu has only one entry, so the right soft key sets its value to the
                // last one, count - 1 = 5, which activateItem maps to the exit confirmation.
                case 3:
                    selectedIndex = 0;
                    // jump to the last main menu entry
                    layouts[3][selectedIndex][1] = (short) (layouts[3][selectedIndex][2] - 1);
                    keyActive = true;
                    break;
                case 4:
                    // In options the right soft key picks the confirm button, entry 3.
                    selectedIndex = 3;
                    keyActive = true;
                    break;
                case 5:
                    selectedIndex = 1;
                    keyActive = true;
                    break;
                case 6:
                    selectedIndex = 1;
                    keyActive = true;
                    break;
                case 7:
                    selectedIndex = 1;
                    keyActive = true;
                    break;
                case 8:
                    selectedIndex = 1;
                    keyActive = true;
                    break;
                case 9:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 11:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                case 14:
                    selectedIndex = 1;
                    keyActive = true;
                    break;
                case 15:
                    selectedIndex = 1;
                    keyActive = true;
                    break;
                case 16:
                    selectedIndex = 0;
                    keyActive = true;
                    break;
                default:
                    break;
            }
        }
        // Down or 8 moves to the next entry and wraps at the end.
        if (Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == keyCode) {
            selectNext();
        }
        // Left or 4 changes the value on a picker (type above 0) and moves the selection on a
        // button.
        if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
            // The type is read before adjustValue or selectPrevious runs, so a picker row always
            // gets its value changed.
            if (layouts[state][selectedIndex][0] > 0) {
                adjustValue(true);
            } else {
                selectPrevious();
            }
        }
        // Right or 6 mirrors the left key: value up on a picker, next entry on a button.
        if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
            if (layouts[state][selectedIndex][0] > 0) {
                adjustValue(false);
            } else {
                selectNext();
            }
        }
        // Up or 2 moves to the previous entry and wraps to the last.
        if (Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) {
            selectPrevious();
        }
        // FIRE or 5 activates only buttons (type 0) and activatable pickers (type 1); types 2 and
        // 3 change only with left and right.
        if ((Canvas.FIRE == gameAction || Canvas.KEY_NUM5 == keyCode)) {
            if (layouts[state][selectedIndex][0] == 0 || layouts[state][selectedIndex][0] == 1) {
                activateItem();
            }
        }
    }

    /**
     * Tests the touch point against each entry rectangle of the current state, edges included, and
     * handles the first hit only. A button activates; on a picker the left quarter steps the value
     * down and the right quarter steps it up; the middle activates a type 1 picker and does
     * nothing on types 2 and 3.
     */
    final void onPointerPressed(int x, int y) {
        // detect menu item pressed
        int len = layouts[state].length;
        // Entries are tested in table order, so if rectangles overlap the earlier entry wins.
        for (int i = 0; i < len; i++) {
            // The rectangle is x, y, width, height from columns 3 to 6 of the entry, with both
            // edges inclusive.
            if (x >= layouts[state][i][3] && y >= layouts[state][i][4]
                    && x <= layouts[state][i][3] + layouts[state][i][5]
                    && y <= layouts[state][i][4] + layouts[state][i][6]) {
                // Selection follows the touch before acting, so activateItem sees the touched
                // entry.
                selectedIndex = (byte) i;
                // Buttons activate on the first touch, with no separate selection step.
                if (layouts[state][selectedIndex][0] == 0) {
                    activateItem();
                } else if (layouts[state][selectedIndex][0] == 1) {
                    // For x 10 and width 220 the quarter is 55, so touches with offset below 55 (x
                    // under 65) step down and offsets above 165 (x over 175) step up.
                    if ((x - layouts[state][i][3]) < (layouts[state][i][5] >> 2)) {
                        adjustValue(true);
                    } else if ((x - layouts[state][i][3]) > (3 * (layouts[state][i][5] >> 2))) {
                        // The right quarter steps the value up, with the same wrap and skip rules
                        // as the right key.
                        adjustValue(false);
                    } else {
                        // reclick for selected one
                        activateItem();
                    }
                } else {
                    // arrows
                    if ((x - layouts[state][i][3]) < (layouts[state][i][5] >> 2)) {
                        // Arrow-only and plain pickers react only to their outer quarters.
                        adjustValue(true);
                    } else if ((x - layouts[state][i][3]) > (3 * (layouts[state][i][5] >> 2))) {
                        adjustValue(false);
                    }
                }
                // Stops after the first matching entry, so a touch never acts on two entries.
                break;
            }
        }
    }
}
