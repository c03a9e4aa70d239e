/*
 * Boots the game fresh and follows its splash screens by sampling the colour of the pixel at (120,
 * 160). It checks that the first logo lasts long enough and that the sound prompt takes input,
 * then answers yes. The test passes when audio is on, the MIDI player is started and the menu
 * begins at state 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GameMIDlet;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartWithSoundTest {
    @Test
    public void logosThenPromptThenYesStartsTheMusicAndShowsTheMenu() {
        Emulator.start(null);
        Emulator.waitFor("logo 1", () -> Emulator.pixel(120, 160) == 0x325ADC, 10000);
        // The clock starts when logo 1 is first seen, after up to one polling step, so the check
        // allows 1200 ms, not the full 1500.
        long firstLogo = System.currentTimeMillis();
        Emulator.waitFor("logo 2", () -> Emulator.pixel(120, 160) == 0x28C83C, 5000);
        assertTrue("logo 1 shows for its 1500 ms", System.currentTimeMillis() - firstLogo > 1200);
        Emulator.waitFor("the prompt", () -> Emulator.pixel(120, 160) == 0 && GameCanvas.inputEnabled, 5000);
        assertTrue(GameCanvas.currentScreen instanceof SoundPromptScreen);

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the menu", () -> GameCanvas.currentScreen instanceof MainMenuScreen, 5000);
        assertTrue(GameMIDlet.audio);
        assertEquals(Player.STARTED, GameCanvas.midi.player.getState());
        assertEquals("the intro of the menu built at start", 0, MainMenuScreen.screenState);
    }
}
