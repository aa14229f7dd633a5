import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Music and vibration. There is no sound device here: the emulator's players fail to open their
 * sequencer but report that they play, which is what the game follows.
 */
@RunWith(InEmulator.class)
public class SoundTest {
    /**
     * Ticks until channel 0 reports playing, then returns the player on that channel. Without a
     * sound device the players still report playing, as the class comment says.
     */
    static Player waitMusic() throws Exception {
        Person.within(5000);
        while (!SoundManager.current.isPlaying(0)) {
            Person.tick("music");
        }
        return SoundManager.current.channels[0];
    }

    @Test
    public void musicFollowsTheScreenAndTheSoundMode() throws Exception {
        Person.waitMenu(1);
        Person.act(Canvas.FIRE);
        Person.waitMenu(2);
        Person.press(Game.leftSoftKey);
        Person.waitMenu(3);
        Player menuMusic = waitMusic();
        Person.play();
        Player gameMusic = waitMusic();
        // Each screen's music is a different player object, so the game screen must not reuse the
        // menu's.
        assertNotSame(menuMusic, gameMusic);
        Person.quitToMenu();
        menuMusic = waitMusic();
        assertNotSame(gameMusic, menuMusic);
        // options: sound off stops the music at once
        Person.choose(1);
        Person.waitMenu(4);
        // Sound mode sits on row 0. LEFT there sets it to 0 and empties channel 0 at once, without
        // waiting for a tick.
        while (Game.instance.menu.selectedIndex != 0) {
            Person.act(Canvas.UP);
        }
        Person.act(Canvas.LEFT);
        assertEquals(0, Game.soundMode);
        assertNull(SoundManager.current.channels[0]);
        // back to the mode of type 1: music that ended starts again on the next key
        Person.act(Canvas.RIGHT);
        Person.press(Game.rightSoftKey);
        Person.waitMenu(3);
        menuMusic = waitMusic();
        // Closing the player ends the menu music, so the RIGHT key press after it must start a new
        // player.
        menuMusic.close();
        Person.act(Canvas.RIGHT);
        assertNotSame(menuMusic, waitMusic());
    }

    @Test
    public void aMessageVibratesOnlyWithVibrationOn() throws Exception {
        // The vibration list is shared between tests, so counts are taken against its size before
        // this test.
        int before = RecordingDevice.vibrations.size();
        Game.vibrationEnabled = true;
        Game.showMessage(140, 70, 128, 100, (byte) 0);
        assertEquals(before + 1, RecordingDevice.vibrations.size());
        Game.vibrationEnabled = false;
        // With vibration off the message still shows but adds no vibration.
        Game.showMessage(140, 70, 128, 100, (byte) 0);
        assertEquals(before + 1, RecordingDevice.vibrations.size());
        assertTrue(Game.messageVisible);
    }
}
