/*
 * Runs a zodiac reveal sequence: load builds the scene, update advances a timed state machine, and
 * paint draws the frame for the current state. load gets the map art through Game and draws the
 * overlays of every sign before the chosen one onto a mutable copy of the wheel. It keeps the
 * chosen sign's overlay for flashing, then enters state 2. The sign then falls and bounces, the
 * overlay flashes for 1200 ms, and the name shows for 5000 ms. After that, finish frees the images
 * and sets Game.nextMode. update and paint read the loaded images, and any exception they hit is
 * caught and printed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Zodiac sign reveal screen.
 *
 * Scrollable zodiac wheel with sign overlay.
 * States: 0 init, 1 release, 2 drop sign onto wheel, 3 highlight animation, 4 name display
 */

final class ShrineScreen {
    /**
     * One less than load's argument, the zero-based index into signNames that its callers pass;
     * paint uses it to pick the text id 189 + sign + 1.
     */
    public int sign;

    /**
     * Milliseconds spent in the current state. setState resets it, and the state 3 flash windows
     * and the 1200 and 5000 ms limits read it.
     */
    long elapsed = 0;
    /**
     * The y of the sign image's bottom edge, since paint anchors the sign at BOTTOM.
     */
    int scrollY = 0;
    /**
     * Landings left before the drop ends. load sets it to 3, so the sign lands three times.
     */
    int dropsLeft = 1;
    /**
     * Change in fallProgress per 50 ms step; it is negative just after a bounce.
     */
    long speed = 0;
    /**
     * Fall position from 0 to 4096, set back to 4096 at each landing.
     */
    long fallProgress = 0;

    Image baseImage;
    Image wheelImage;
    Image signImage;
    Image overlayImage;
    Image mapTopImage;

    /**
     * Milliseconds not yet used by the fixed 50 ms physics steps, so the fall keeps the same pace
     * at any frame rate.
     */
    long accumulator = 0;

    static {
        // Quarter sine table (0..1023), unused
        int[] sineTable = {
                0, 6, 12, 18, 25, 31, 37, 43, 50, 56, 62, 69, 75, 81, 87, 94, 100,
                106, 112, 119, 125, 131, 137, 144, 150, 156, 162, 168, 175, 181,
                187, 193, 199, 205, 212, 218, 224, 230, 236, 242, 248, 254, 260,
                267, 273, 279, 285, 291, 297, 303, 309, 315, 321, 327, 333, 339,
                344, 350, 356, 362, 368, 374, 380, 386, 391, 397, 403, 409, 414,
                420, 426, 432, 437, 443, 449, 454, 460, 466, 471, 477, 482, 488,
                493, 499, 504, 510, 515, 521, 526, 531, 537, 542, 547, 553, 558,
                563, 568, 574, 579, 584, 589, 594, 599, 604, 609, 615, 620, 625,
                629, 634, 639, 644, 649, 654, 659, 664, 668, 673, 678, 683, 687,
                692, 696, 701, 706, 710, 715, 719, 724, 728, 732, 737, 741, 745,
                750, 754, 758, 762, 767, 771, 775, 779, 783, 787, 791, 795, 799,
                803, 807, 811, 814, 818, 822, 826, 829, 833, 837, 840, 844, 847,
                851, 854, 858, 861, 865, 868, 871, 875, 878, 881, 884, 887, 890,
                894, 897, 900, 903, 906, 908, 911, 914, 917, 920, 922, 925, 928,
                930, 933, 936, 938, 941, 943, 946, 948, 950, 953, 955, 957, 959,
                962, 964, 966, 968, 970, 972, 974, 976, 978, 979, 981, 983, 985,
                986, 988, 990, 991, 993, 994, 996, 997, 999, 1000, 1001, 1003,
                1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014,
                1015, 1016, 1017, 1017, 1018, 1019, 1019, 1020, 1020, 1021, 1021,
                1022, 1022, 1022, 1023, 1023, 1023, 1023, 1023, 1023, 1023
        };
    }

    /**
     * load's argument indexes this array for the stat and overlay file names, so valid arguments
     * run from 0 to 11.
     */
    static final String[] signNames = {
            "capricorn", "aquarius", "pisces", "aries", "taurus", "gemini",
            "cancer", "leo", "virgo", "libra", "scorpio", "sagittarius"
    };

    /**
     * update and paint switch on this value; in states 0 and 1 paint draws only the black
     * background.
     */
    int state = 0;

    /**
     * Moving to state 1 first makes paint draw only black while the images are dropped. The
     * half-second pause follows the collection request, and an interrupt is ignored.
     */
    private void releaseImages() {
        setState(1);
        baseImage = null;
        wheelImage = null;
        signImage = null;
        overlayImage = null;
        mapTopImage = null;
        try {
            System.gc();
            Thread.sleep(500);
        } catch (Exception ex) {
        }
    }

    private void setState(int state) {
        this.state = state;
        // Every transition restarts the elapsed clock that the timed states measure.
        elapsed = 0;
    }

    /**
     * Blocks through all image loads. Game.advanceProgress is called after the map, the sign art
     * and the wheel copy, and once per overlay, so an argument of n gives n + 4 progress steps.
     */
    final void load(int zodiacSign) {
        setState(0);
        sign = zodiacSign - 1;
        String overlaySuffix = "_overlay";
        String statPrefix = "stat_";
        String wheelName = "zodiac_wheel";

        // Map background
        Game.loadMap(zodiacSign + 2);
        // A failed load leaves null here, and drawImage skips null images.
        mapTopImage = loadImage("/map_top.png");
        // Takes whatever image Game.loadMap left in Game.mapImage.
        baseImage = Game.mapImage;
        Game.advanceProgress();

        signImage = loadImage("/shrine/" + statPrefix + signNames[zodiacSign] + ".png");

        Game.advanceProgress();

        wheelImage = loadImage("/shrine/" + wheelName + ".png");
        {
            // Mutable copy so the overlays can be drawn onto it
            Image mutableCopy = Image.createImage(wheelImage.getWidth(), wheelImage.getHeight());
            mutableCopy.getGraphics().drawImage(wheelImage, 0, 0, 0);
            // The decoded original is no longer referenced after this swap, so the System.gc below
            // can reclaim it.
            wheelImage = mutableCopy;
        }
        System.gc();

        Game.advanceProgress();

        Game.loadingTag = "aa11";
        // Overlays 0 through zodiacSign load in order. Each is drawn into the wheel except the
        // last, which stays in overlayImage for states 3 and 4. For zodiacSign 2, overlays 0 and 1
        // are drawn in and overlay 2 is kept.
        for (int i = 0; i <= zodiacSign; i++) {
            // Before each step, loadingTag records that step and the loop index, which shows the
            // last step reached.
            Game.loadingTag = "aa11 " + i;
            // The previous overlay is released before the next decode, so only one overlay is held
            // at a time.
            overlayImage = null;
            System.gc();

            Game.loadingTag = "aa12 " + i;
            overlayImage = loadImage("/shrine/" + signNames[i] + overlaySuffix + ".png");

            Game.loadingTag = "aa13 " + i;
            // The null checks let a missing wheel or overlay be skipped without stopping the loop.
            if (wheelImage != null && overlayImage != null && i != zodiacSign) {
                wheelImage.getGraphics().drawImage(overlayImage, 0, 0, 0);
            }

            Game.loadingTag = "aa14 " + i;
            Game.advanceProgress();
        }

        Game.loadingTag = "aa15 ";

        // Init animation
        scrollY = 0;
        fallProgress = 0;
        dropsLeft = 3;
        accumulator = 0;
        speed = 0;

        setState(2);
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    final void update(long deltaTime) {
        try {
            // elapsed grows in every state, but only states 2 to 4 act on it.
            elapsed += deltaTime;
            switch (state) {
                case 2: // Drop sign with bounces
                    // The landing point is two thirds of the wheel height above the screen bottom;
                    // a screen 320 high and a wheel 180 high give 320 - 120 = 200.
                    int scrollTarget = Game.screenHeight - wheelImage.getHeight() * 2 / 3;
                    accumulator += deltaTime;
                    // Time is used in whole 50 ms steps, and what is left over carries into the
                    // next frame. Each step moves fallProgress by speed, then adds 8 to speed.
                    while (accumulator > 50L) {
                        accumulator -= 50L;
                        long speedIncrement = 8L;
                        fallProgress += speed;
                        speed += speedIncrement;
                        // 4096 stands for reaching the landing point. Each landing sends the sign
                        // back up at -8 * dropsLeft * 6, so -96 after the first landing and -48
                        // after the second.
                        if (fallProgress >= 4096L) {
                            dropsLeft--;
                            if (dropsLeft > 0) {
                                // The first bounce rises 96 + 88 + ... + 8 = 624 units, about 15%
                                // of the fall. The second rises 48 + 40 + ... + 8 = 168.
                                speed = -speedIncrement * dropsLeft * 6L;
                            } else {
                                dropsLeft = 0;
                                setState(3);
                            }
                            // Resetting to 4096 starts each bounce from the landing point and,
                            // after the last landing, holds the sign there.
                            fallProgress = 4096L;
                        }
                    }
                    // Maps fallProgress 0..4096 linearly onto 0..scrollTarget. With a target of
                    // 300, a fallProgress of 2048 gives 150.
                    scrollY = (int) ((fallProgress * scrollTarget) / 4096L);
                    if (scrollY > scrollTarget) {
                        scrollY = scrollTarget;
                        break;
                    } else {
                        return;
                    }
                case 3: // Alternate flash
                    // All of paint's flash windows fall inside these 1200 ms.
                    if (elapsed > 1200L) {
                        setState(4);
                        break;
                    } else {
                        return;
                    }
                case 4: // Show name
                    // The name display ends on its own after 5000 ms.
                    if (elapsed > 5000L) {
                        finish();
                    }
                    return;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void paint(Graphics g) {
        int wheelX;
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        try {
            // Centers the wheel horizontally. With bottom anchors, the wheel sits on the screen
            // bottom, the base map directly above it and the top map above that.
            wheelX = (Game.screenWidth - wheelImage.getWidth()) >> 1;
            switch (state) {
                case 2:
                    drawImage(g, mapTopImage, wheelX, Game.screenHeight - wheelImage.getHeight() - baseImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(g, baseImage, wheelX, Game.screenHeight - wheelImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(g, wheelImage, wheelX, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    // Centered horizontally, with the sign's bottom edge at scrollY.
                    drawImage(g, signImage, Game.screenWidth >> 1, scrollY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 3:
                    drawImage(g, mapTopImage, wheelX, Game.screenHeight - wheelImage.getHeight() - baseImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(g, baseImage, wheelX, Game.screenHeight - wheelImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(g, wheelImage, wheelX, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    // The kept overlay shows only inside the 200–300, 600–700 and 800–900 ms
                    // windows, with the ends excluded, which gives three flashes.
                    if ((elapsed > 200L && elapsed < 300L) || (elapsed > 600L && elapsed < 700L) || (elapsed > 800L && elapsed < 900L)) {
                        drawImage(g, overlayImage, wheelX, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    drawImage(g, signImage, Game.screenWidth >> 1, scrollY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 4:
                    drawImage(g, mapTopImage, wheelX, Game.screenHeight - wheelImage.getHeight() - baseImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(g, baseImage, wheelX, Game.screenHeight - wheelImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(g, wheelImage, wheelX, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    // From state 4 on, the chosen sign's overlay stays drawn over the wheel.
                    drawImage(g, overlayImage, wheelX, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    drawImage(g, signImage, Game.screenWidth >> 1, scrollY, Graphics.BOTTOM | Graphics.HCENTER);
                    // The text id 189 + sign + 1 equals 189 plus load's argument, so an argument
                    // of 3 gives 192. It is placed at half the screen width and a third of the
                    // base map height.
                    MenuScreen.drawTextById(g, Game.screenWidth >> 1, baseImage.getHeight() / 3, 189 + sign + 1, 1, 0, true, 4 * Game.screenWidth / 5, FontSet.current.lineHeight(1) >> 1);
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frees the images and sets state 1, then sets Game.nextMode to 1 and raises
     * Game.screenChanged.
     */
    private void finish() {
        releaseImages();
        Game.nextMode = 1;
        Game.screenChanged = true;
    }

    /**
     * Ends the sequence early once the drop has started; in states 0 and 1 it does nothing.
     */
    final void skipIntro() {
        if (state >= 2) {
            finish();
        }
    }

    /**
     * Ends the sequence only once the name is showing; earlier states ignore the call.
     */
    final void finishIfDone() {
        if (state >= 4) {
            finish();
        }
    }
}
