import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the full-screen Game canvas and the thread that runs it.
 */
public final class SimpleMidlet extends MIDlet {
    static boolean resourcesLoaded = false;
    // entries of the sound pack: 0 game music, 1 menu music
    static int[] soundFiles = {0, 1};
    static int soundCount = soundFiles.length;

    protected void startApp() {
        // startApp can run again after a pause. Only the first call builds the canvas and its
        // thread.
        if (Game.instance == null) {
            Display.getDisplay(this).setCurrent(new Game(this));
            new Thread(Game.instance).start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * The first call asked by the game shows the publisher splash (menu state 17); its update calls
     * again after 3 s, and then settings are saved and the program ends.
     */
    protected void destroyApp(boolean unconditional) {
        // A conditional request first shows the splash. A second request, or an unconditional one,
        // ends the program.
        if (!unconditional && Game.instance.menu.state != 17) {
            Game.instance.menu.state = 17;
            Game.instance.menu.startTime = System.currentTimeMillis();
            Game.instance.menu.active = true;
            return;
        }
        // Settings are saved before the loop is stopped.
        Game.saveSettings();
        Game.running = false;
        notifyDestroyed();
    }

    // makes the running program follow the settings
    void applySettings() {
        // Mode type 0 is silent. Any other type turns sound on, but nothing is played here.
        Game.soundEnabled = Game.soundModeTypes[Game.soundMode] != 0;
        if (!Game.soundEnabled) {
            Game.stopSound();
        }
    }

    // the menu's pending request: hand the extras address to the platform
    void runPendingRequest() {
        try {
            platformRequest(getAppProperty(Game.extrasAttribute));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
