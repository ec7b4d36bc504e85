/*
 * Plays one MIDI track at a time through the media API, loaded either from an entry of a packed
 * resource or from a named resource stream. A load call sets the player and registers this object
 * as its listener; play starts it and then applies a volume level. When playback ends,
 * playerUpdate restarts it according to loopsRemaining. stop pauses the loaded player, and close
 * releases it, after which play and stop do nothing until another load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Negative means loop forever, 0 means play no more repeats; for example, 2 gives three plays
     * in all: 2 becomes 1, then 0, then playback stays stopped.
     */
    public int loopsRemaining;
    public int volume = 50;
    public int currentTrack;

    /**
     * Starts in endless-loop mode.
     */
    public MidiPlayer() {
        this.loopsRemaining = -1;
        this.volume = 50;
        this.currentTrack = -1;
    }

    /**
     * volume is not read. Failures are only printed, so player keeps its previous value, possibly
     * null.
     */
    public final void loadFromResource(int track, int volume) {
        // Reads the whole track entry into memory first, so the player is built from a byte stream
        // rather than the resource itself.
        byte[] midi = ImageUtil.readResource("/media/m_d_bgm", track);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(midi));
        try {
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.addPlayerListener(this);
            System.out.println("创建声音！");
            // Reached only when creation succeeds; a failure skips closing the stream.
            in.close();
        } catch (MediaException e) {
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Same as loadFromResource, but streams the named resource directly; volume is not read.
     */
    public final void loadFromPath(String path, int volume) {
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            this.player.addPlayerListener(this);
            System.out.println("创建声音！");
        } catch (MediaException e) {
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * level is the volume level, set just after start; does nothing while no player is loaded.
     */
    public final void play(int level) {
        // The level can only be applied once a player exists, so with no player loaded neither
        // start nor volume happens.
        try {
            if (this.player != null) {
                this.player.start();
                setVolume(this.player, level);

            }

        } catch (MediaException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Each end of playback restarts the same player unless the remaining loop count has reached 0;
     * a failed restart is silently dropped.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA && this.loopsRemaining != 0) {
            if (this.loopsRemaining > 0)
                this.loopsRemaining--;
            try {
                player.start();
            } catch (MediaException e) {
            }
        }
    }

    public final void stop() {
        try {
            if (this.player != null)
                this.player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the reference makes later play and stop calls no-ops instead of acting on a closed
     * player.
     */
    public final void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    /**
     * Looks the control up again on every call and keeps the latest one in volumeControl.
     */
    private void setVolume(Player player, int level) {
        this.volumeControl = (VolumeControl) player.getControl("VolumeControl");
        this.volumeControl.setLevel(level);
    }
}
