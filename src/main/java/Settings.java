import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The music setting and the music tracks: 0 the menu, 1 success, 2 failure and 5 the game.
 */
public class Settings {
    static final int trackCount = 6;
    static boolean musicOn = false;
    static Player[] players = new Player[trackCount];
    static String[] paths = new String[trackCount];

    /**
     * Turning the music off stops every track.
     */
    public static void setMusic(boolean on) {
        musicOn = on;
        if (!on) {
            for (int i = 0; i < trackCount; i++) {
                stop(i);
            }
        }
    }

    /**
     * A stream that cannot be played leaves the track without a player.
     */
    public static void load(InputStream stream, int track) {
        try {
            players[track] = Manager.createPlayer(stream, "audio/midi");
            players[track].prefetch();
        } catch (Exception e) {
            players[track] = null;
            e.printStackTrace();
        }
    }

    public static void loadPath(String path, int track) {
        paths[track] = path;
    }

    /**
     * Starts the track when music is on, once or looping. A track without a player
     * is made again from its path first.
     */
    public static void play(int track, boolean loop) {
        if (!musicOn) {
            return;
        }
        if (players[track] == null && paths[track] != null) {
            load(Settings.class.getResourceAsStream(paths[track]), track);
        }
        if (players[track] == null) {
            return;
        }
        try {
            players[track].stop();
            players[track].setLoopCount(loop ? -1 : 1);
            players[track].start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public static void stop(int track) {
        if (players[track] != null) {
            try {
                players[track].stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
}
