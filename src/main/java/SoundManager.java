import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The program's one sound manager: the loaded sounds and channel 0 that plays them. A player that
 * fails (no sound device) is dropped and the game goes on.
 */
final class SoundManager {
    static SoundManager current;

    Vector sounds = new Vector();
    Vector types = new Vector();
    /**
     * Only channel 0 is ever used.
     */
    Player[] channels = new Player[1];

    // the arguments are not used: there is one manager with one channel
    static SoundManager create(Object owner, int channel, int volume) {
        if (current == null) {
            current = new SoundManager();
        }
        return current;
    }

    // adds a sound; type 1 is MIDI
    void load(byte[] data, int type) {
        sounds.addElement(data);
        // types runs parallel to sounds: the same index is the same sound.
        types.addElement(new Integer(type));
    }

    boolean isPlaying(int channel) {
        // A channel with no player counts as not playing.
        return channels[channel] != null && channels[channel].getState() == Player.STARTED;
    }

    // plays a sound loops times on channel 0 (-1: endless)
    void play(int sound, int loops) {
        // Closing the last player first keeps one player at a time.
        stop();
        try {
            // Any type but 1 is played as WAV.
            String type = ((Integer) types.elementAt(sound)).intValue() == 1 ? "audio/midi" : "audio/x-wav";
            channels[0] = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(sound)), type);
            // A loop count of -1 plays without end.
            channels[0].setLoopCount(loops);
            channels[0].start();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed player is dropped, so isPlaying reports false.
            channels[0] = null;
        }
    }

    void stop() {
        if (channels[0] != null) {
            channels[0].close();
            channels[0] = null;
        }
    }
}
