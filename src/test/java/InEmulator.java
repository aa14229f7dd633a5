import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the game is started headless from game.jad, as the
 * README starts it, and the test class is loaded by the MIDlet's class loader, so that it uses the
 * game's classes (and resources) as the running program does. Each test class gets its own JVM
 * (surefire reuseForks=false), so each starts the program afresh, on a RecordingDevice.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    /**
     * These classes are kept out of the MIDlet loader's class preprocessing. JUnit and the
     * emulator then see the same runner, annotations, asserts and RecordingDevice statics as the
     * test does.
     */
    static final String[] shared = {"org.junit.Test", "org.junit.Assert", "org.junit.Before",
            "org.junit.runner.RunWith", "InEmulator", "RecordingDevice"};

    public InEmulator(Class testClass) throws Exception {
        super(start(testClass));
    }

    static Class start(Class testClass) throws Exception {
        // Polls every 50 ms, for at most 20 seconds, until the current MIDlet is SimpleMidlet.
        Headless.main(new String[] {"--device", "RecordingDevice", "--propertiesjad", "game.jad", "SimpleMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SimpleMidlet")) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not start");
            }
            Thread.sleep(50);
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (int i = 0; i < shared.length; i++) {
            loader.disableClassPreporcessing(shared[i]);
        }
        // Loaded through the MIDlet's loader, the test's references to Game and the other game
        // classes resolve to the running program's classes and statics.
        return loader.loadClass(testClass.getName());
    }
}
