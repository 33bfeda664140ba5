/*
 * Wraps one MMAPI Player built from a bundled resource and prepared in the constructor, so play,
 * stop and close act on it directly; if creation throws, player stays null and those three calls
 * return at once.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private Player player = null;
    private int volume = 100;

    /**
     * path is a resource path, type selects the type (0 MIDI, 1 WAV), and loopCount is the loop
     * count, where -1 loops forever.
     */
    public SoundPlayer(String path, int type, int loopCount) {
        // type indexes this array, so only 0 and 1 are valid; any other value throws inside the
        // try before createPlayer is reached, leaving player null.
        String mimeTypes[] = {
                "audio/midi", "audio/x-wav"};
        try {
            player = Manager.createPlayer(MainCanvas.openResource(getClass(), path), mimeTypes[type]);
            // realize and prefetch come before setVolume because MMAPI controls are only available
            // once a player is realized; prefetch also readies the media so start can begin
            // sooner.
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            setVolume(volume);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void play() {
        if (player == null)
            return;
        try {
            player.start();
        } catch (MediaException mediaexception) {
            mediaexception.printStackTrace();
        }
    }

    public final void stop() {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (MediaException mediaexception) {
            mediaexception.printStackTrace();
        }
    }

    public final void close() {
        if (player == null)
            return;
        // deallocate releases the prefetched resources before close ends the player.
        player.deallocate();
        player.close();
    }

    private void setVolume(int v) {
        // getControl returns null when the device offers no volume control; the resulting
        // exception is caught and the level stays unchanged.
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(v);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
