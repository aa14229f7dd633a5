import java.util.Vector;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's device, recording what the emulator only logs: vibrations and the addresses the
 * program hands to the platform.
 */
public class RecordingDevice extends J2SEDevice {
    public static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    public static Vector<Integer> vibrations = new Vector<Integer>();
    public static Vector<String> requests = new Vector<String>();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.startsWith(REQUEST)) {
                    requests.add(text.substring(REQUEST.length()));
                }
            }
        });
    }

    public boolean vibrate(int duration) {
        vibrations.add(duration);
        return true;
    }
}
