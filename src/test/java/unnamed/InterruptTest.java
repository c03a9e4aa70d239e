/*
 * Checks that pausing the MIDlet halts the game and its music, and that hiding the canvas raises
 * an overlay which records key bits until FIRE dismisses it; the two tests run in name order on
 * one MIDlet started with sound on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest {
    @BeforeClass
    public static void startWithSound() {
        Emulator.start(null);
        Emulator.waitFor("the sound prompt", () -> GameCanvas.currentScreen instanceof SoundPromptScreen
                && GameCanvas.inputEnabled, 10000);
        // SOFT_LEFT accepts sound at the prompt, so GameCanvas.midi exists for the pause test.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the menu", () -> GameCanvas.currentScreen instanceof MainMenuScreen, 5000);
        Emulator.openMenu();
    }

    @Test
    public void a_pausingTheMidletHaltsTheGameAndResumingGoesOn() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.midlet);
        access.pauseApp();
        assertTrue(GameState.halted);
        assertTrue(GameCanvas.paused);
        // A paused player stays PREFETCHED, so startApp restarts the same player.
        assertEquals(Player.PREFETCHED, GameCanvas.midi.player.getState());
        access.startApp();
        assertFalse(GameState.halted);
        assertFalse(GameCanvas.paused);
        assertEquals(Player.STARTED, GameCanvas.midi.player.getState());
    }

    @Test
    public void b_hidingTheCanvasRaisesTheOverlayWhereKeysMapToTheirBits() {
        Display display = Display.getDisplay(Emulator.midlet);
        display.setCurrent(new Form("call"));
        Emulator.waitFor("hidden", () -> GameCanvas.interrupted, 3000);
        display.setCurrent(GameMIDlet.CurGameScreen);
        // The overlay draws in the middle band while the lower part, where the menu shows again
        // later, stays black.
        Emulator.waitFor("the overlay", () -> Emulator.count(c -> c != 0, 60, 130, 120, 40) > 0
                && Emulator.count(c -> c != 0, 0, 200, 240, 120) == 0, 3000);
        // Each pair is a key code and the single bit frameHeld must show while it is down: '0' and
        // '9' give bits 0 and 9, '#' and '*' bits 10 and 11, the arrows 12 to 15 and the soft keys
        // 16 and 17.
        int[][] keys = {{Emulator.UP, 4096}, {Emulator.DOWN, 8192}, {Emulator.LEFT, 16384}, {Emulator.RIGHT, 32768},
            {Emulator.SOFT_LEFT, 65536}, {Emulator.SOFT_RIGHT, 131072}, {'#', 1024}, {'*', 2048}, {'0', 1}, {'9', 512}};
        for (int[] key : keys) {
            GameMIDlet.CurGameScreen.keyPressed(key[0]);
            Emulator.waitFor("the bits of key " + key[0], () -> GameCanvas.frameHeld == key[1], 1000);
            GameMIDlet.CurGameScreen.keyReleased(key[0]);
        }
        assertTrue("no other key resumes", GameCanvas.interrupted);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameCanvas.interrupted);
        Emulator.waitFor("the menu again", () -> Emulator.count(c -> c != 0, 0, 200, 240, 120) > 0, 3000);
    }
}
