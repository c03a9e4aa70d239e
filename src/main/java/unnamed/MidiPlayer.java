package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music from a resource. Errors are printed and leave the player silent.
 */
public final class MidiPlayer {
    Player player;

    /** loops: how often to play, -1 for ever. */
    public MidiPlayer(String path, String type, int loops) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        try {
            if (player != null) player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stops playing; play() goes on from there. */
    public void pause() {
        try {
            if (player != null) player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (player != null) player.close();
        player = null;
    }
}
