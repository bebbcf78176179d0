/*
 * Plays the single MIDI resource listed in soundFiles on a loop at a stored volume, through the
 * MIDP media API. loadPlayers() records the host whose class loads the resources and creates a
 * player for each entry. playSound() stops the current player, creates one if it is missing,
 * prefetches it, sets the level and starts it. stopSound() stops whichever player currentIndex
 * points at.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one looping sound; playSound() ignores soundId and its flag and always uses entry 0.
 */
public final class SoundPlayer {
    /**
     * Each row holds a resource path, a MIME type and a third field that is not read in this
     * class.
     */
    private static String[][] soundFiles;
    private static Player[] players;
    /**
     * Stays at -1 until the first playSound(), which makes stopSound() return at once before then.
     */
    private static int currentIndex = -1;
    /**
     * A volume of 0 or less makes playSound() return without stopping or starting anything.
     */
    private static int volume;
    private static boolean playing;
    private static MainCanvas host;

    static {
        soundFiles = new String[][]{{"/res/snd/ending.mid", "audio/midi", "0"}};
        players = new Player[soundFiles.length];
        volume = 0;
        playing = false;
    }

    public static void loadPlayers(MainCanvas host) {
        int i = 0;
        SoundPlayer.host = host;
        try {
            for (i = 0; i < soundFiles.length; ++i) {
                // One failure ends the loop. The message names the path at the index that failed,
                // and later entries stay null until playSound() creates them.
                players[i] = Manager.createPlayer(SoundPlayer.host.getClass().getResourceAsStream(soundFiles[i][0]), soundFiles[i][1]);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("Create  sound  filenames[i][0] === ").append(soundFiles[i][0]).toString());
            e.printStackTrace();
        }
    }

    public static void playSound(int soundId, boolean should) {
        try {
            if (volume <= 0) {
                return;
            }
            SoundPlayer.stopSound();
            currentIndex = 0;
            if (players[currentIndex] == null) {
                players[currentIndex] = Manager.createPlayer(host.getClass().getResourceAsStream(soundFiles[currentIndex][0]), soundFiles[currentIndex][1]);
            }
            players[currentIndex].prefetch();
            // VolumeControl levels run from 0 to 100 in this API. The level is set after prefetch,
            // before start.
            VolumeControl volumeControl = (VolumeControl) players[currentIndex].getControl("VolumeControl");
            volumeControl.setLevel(volume);
            playing = true;
            // playing was set just above, so the loop count is always -1, which the media API
            // treats as looping without end.
            players[currentIndex].setLoopCount(playing ? -1 : 1);
            players[currentIndex].start();
            Core.flush();
            playing = true;
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer("playSound error!   Nowsound ==================== ").append(currentIndex).toString());
            e.printStackTrace();
            return;
        }
    }

    public static void stopSound() {
        try {
            if (currentIndex < 0) {
                return;
            }
            if (players[currentIndex] != null) {
                players[currentIndex].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setVolume(int volume) {
        SoundPlayer.volume = volume;
    }
}
