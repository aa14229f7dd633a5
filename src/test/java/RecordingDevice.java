/*
 * Adds every duration passed to vibrate to one static Vector. Every emulator message text starting
 * with the URL-request prefix goes, with the prefix stripped, to another, where tests poll for an
 * address.
 */
import java.util.Vector;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's device, recording what the emulator only logs: vibrations and the addresses the
 * program hands to the platform.
 */
public class RecordingDevice extends J2SEDevice {
    public static final String requestPrefix = "MIDlet requests that the device handle the following URL: ";
    public static Vector vibrations = new Vector();
    public static Vector requests = new Vector();

    static {
        // The listener is registered once, when the class is loaded. Vector's methods are
        // synchronized, so tests can read while the emulator adds.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.startsWith(requestPrefix)) {
                    requests.addElement(text.substring(requestPrefix.length()));
                }
            }
        });
    }

    public boolean vibrate(int duration) {
        // The duration is only recorded, and true is returned.
        vibrations.addElement(new Integer(duration));
        return true;
    }
}
