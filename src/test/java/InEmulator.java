import java.util.Vector;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the game is started headless from game.jad, as the
 * README starts it, and the test class is loaded by the MIDlet's class loader, so that it uses the
 * game's classes (and resources) as the running program does. Each test class gets its own JVM
 * (surefire reuseForks=false), so each starts the program afresh. A class may name a device class
 * with @Device.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    static final String[] SHARED = {"org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After",
            "org.junit.runner.RunWith", "InEmulator", "InEmulator$Device", "RecordingDevice"};

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface Device {
        String value();
    }

    public InEmulator(Class<?> testClass) throws Exception {
        super(start(testClass));
    }

    static Class<?> start(Class<?> testClass) throws Exception {
        Vector<String> args = new Vector<String>();
        Device device = testClass.getAnnotation(Device.class);
        if (device != null) {
            args.add("--device");
            args.add(device.value());
        }
        args.add("--propertiesjad");
        args.add("game.jad");
        args.add("SimpleMidlet");
        Headless.main(args.toArray(new String[0]));
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SimpleMidlet")) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not start");
            }
            Thread.sleep(50);
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (int i = 0; i < SHARED.length; i++) {
            loader.disableClassPreporcessing(SHARED[i]);
        }
        return loader.loadClass(testClass.getName());
    }
}
