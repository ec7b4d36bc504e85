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
    public int loopsRemaining;
    public int volume = 50;
    public int currentTrack;

    public MidiPlayer() {
        // -1 means loop forever: playerUpdate stops restarting only at zero.
        this.loopsRemaining = -1;
        this.volume = 50;
        // -1 means no track; nothing in this class assigns it again.
        this.currentTrack = -1;
    }

    /**
     * paramInt2 is unused. Failures are only printed, so player keeps its previous value, possibly
     * null.
     */
    public final void loadFromResource(int paramInt1, int paramInt2) {
        String str = "audio/midi";

        byte[] arrayOfByte = ImageUtil.readResource("/media/m_d_bgm", paramInt1);
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        try {
            this.player = Manager.createPlayer(localDataInputStream, str);
            this.player.addPlayerListener(this);
            System.out.println("创建声音！");
            localDataInputStream.close();
        } catch (MediaException localMediaException) {
            System.out.println(localMediaException.toString());
        } catch (IOException localIOException) {
            System.out.println(localIOException.toString());
        }
    }

    /**
     * Same as loadFromResource, but streams the named resource directly; paramInt is unused.
     */
    public final void loadFromPath(String paramString, int paramInt) {
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(paramString), "audio/midi");
            this.player.addPlayerListener(this);
            System.out.println("创建声音！");
        } catch (MediaException localMediaException) {
            System.out.println(localMediaException.toString());
        } catch (IOException localIOException) {
            System.out.println(localIOException.toString());
        }
    }

    /**
     * paramInt is the volume level, set just after start; does nothing while no player is loaded.
     */
    public final void play(int paramInt) {
        try {
            if (this.player != null) {
                this.player.start();
                setVolume(this.player, paramInt);

            }

        } catch (MediaException localMediaException) {
            System.out.println(localMediaException.toString());
        }
    }

    public final void playerUpdate(Player paramPlayer, String paramString, Object paramObject) {
        // Restarts at end of media while loops remain; a positive count drops by one, and -1 never
        // changes.
        if ((paramString == "endOfMedia") && (this.loopsRemaining != 0)) {
            if (this.loopsRemaining > 0)
                this.loopsRemaining -= 1;
            try {
                // A failed restart is ignored, so looping simply ends.
                paramPlayer.start();
            } catch (MediaException localMediaException) {
            }
        }
    }

    public final void stop() {
        try {
            if (this.player != null)
                this.player.stop();
        } catch (MediaException localMediaException) {
            localMediaException.printStackTrace();
        }
    }

    /**
     * Nulling player turns later play and stop calls into no-ops until a reload.
     */
    public final void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    private void setVolume(Player paramPlayer, int paramInt) {
        // The control is looked up on every call; VolumeControl clamps levels to 0 to 100.
        this.volumeControl = ((VolumeControl) paramPlayer.getControl("VolumeControl"));
        this.volumeControl.setLevel(paramInt);
    }
}
