import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** The menu music (track 0) and the game music (track 1), each looping while it plays. */
public final class SoundManager {

    public static boolean enabled = false;
    /** The last track played, -1 until one has played; stop keeps it so that it can be resumed. */
    public static int currentTrack = -1;

    private static Player[] tracks;

    public SoundManager() {
        tracks = new Player[2];
        for (int i = 0; i < tracks.length; i++) {
            try {
                tracks[i] = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + i + ".mid"), "audio/midi");
                tracks[i].realize();
                tracks[i].prefetch();
                tracks[i].setLoopCount(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void play(int track) {
        if (!enabled) return;
        stop();
        currentTrack = track;
        try {
            tracks[track].start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        if (currentTrack == -1) return;
        try {
            tracks[currentTrack].stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
