/*
 * Walks one MIDlet run through the main menu in name order, each test starting where the previous
 * one left it: the declined sound prompt and blinking intro, cursor moves and wrapping, the sound
 * toggle and its picture, the about page, and the exit entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.GameMIDlet;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run of the MIDlet through the main menu, ending with its exit entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /** Points of the sound entry's picture: blue with sound on, grey with it off. */
    private static final int SOUND_X = 120, SOUND_Y = 262, SOUND_ON = 0x325ADC, SOUND_OFF = 0x808080;

    @BeforeClass
    public static void start() {
        Emulator.startToMenu(null);
    }

    @Test
    public void a_noLeavesTheMusicOffAndTheIntroBlinks() {
        // startToMenu declined sound with SOFT_RIGHT, so no music player was made.
        assertFalse(GameMIDlet.audio);
        assertNull(GameCanvas.midi);
        assertEquals(0, MainMenuScreen.screenState);
        boolean shown = false, hidden = false;
        // Samples the bottom 30 rows every 100 ms for up to 4 s, stopping once the prompt has been
        // seen both drawn and blank.
        for (int i = 0; i < 40 && !(shown && hidden); i++) {
            if (Emulator.count(c -> c != 0, 0, 290, 240, 30) > 0) shown = true;
            else hidden = true;
            Emulator.sleep(100);
        }
        assertTrue("请按任意键继续游戏 shows", shown);
        assertTrue("and blinks", hidden);
    }

    @Test
    public void b_anyKeyOpensTheMenuWhereUpAndDownMoveAndWrap() {
        Emulator.press('#');
        Emulator.waitFor("the menu", () -> MainMenuScreen.screenState == -1, 3000);
        // Waits 1.5 s after screenState turns -1, as openMenu does, before keys move the cursor.
        Emulator.sleep(1500);
        // The menu opens on entry 1, not 0.
        assertEquals(1, MainMenuScreen.menuIndex);
        Emulator.press(Emulator.UP);
        assertEquals(0, MainMenuScreen.menuIndex);
        Emulator.press(Emulator.UP);
        assertEquals("wraps to the extra entry", 5, MainMenuScreen.menuIndex);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, MainMenuScreen.menuIndex);
        // The menu's masks join left and 4 to up, right and 6 to down.
        Emulator.press('6');
        assertEquals(1, MainMenuScreen.menuIndex);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, MainMenuScreen.menuIndex);
    }

    @Test
    public void c_theSoundEntryTogglesTheMusicAndItsPicture() {
        // Sound has been off since test a, so the entry's sample point starts grey.
        assertEquals(SOUND_OFF, Emulator.pixel(SOUND_X, SOUND_Y));
        Emulator.choose(2);
        assertTrue(GameMIDlet.audio);
        Emulator.waitFor("the music", () -> GameCanvas.midi != null && GameCanvas.midi.player.getState() == Player.STARTED, 3000);
        Emulator.waitFor("the sound-on picture", () -> Emulator.pixel(SOUND_X, SOUND_Y) == SOUND_ON, 2000);
        Emulator.choose(2);
        assertFalse(GameMIDlet.audio);
        // Turning sound off pauses the player without dropping it, so midi is still set.
        assertEquals("the same player, paused", Player.PREFETCHED, GameCanvas.midi.player.getState());
        Emulator.waitFor("the sound-off picture", () -> Emulator.pixel(SOUND_X, SOUND_Y) == SOUND_OFF, 2000);
    }

    @Test
    public void d_aboutTypesOutItsTextAndBackReturns() {
        Emulator.choose(3);
        assertEquals(4, MainMenuScreen.screenState);
        Emulator.sleep(500);
        // Lit pixels in the top 80 rows half a second in, to compare with the count once
        // TIMER_PRE_FRAME reaches 25, which the test takes as the end of the typing.
        int early = Emulator.count(c -> c != 0, 0, 0, 240, 80);
        Emulator.waitFor("the whole text", () -> GameMIDlet.TIMER_PRE_FRAME == 25, 15000);
        assertTrue("the text grows as it is typed", Emulator.count(c -> c != 0, 0, 0, 240, 80) > early);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(-1, MainMenuScreen.screenState);
    }

    @Test
    public void e_theExitEntryEndsTheMidlet() {
        Emulator.choose(4);
        Emulator.waitFor("the MIDlet is destroyed", () -> Emulator.destroyed, 3000);
        // Unlike the extra entry, exit makes no platform request.
        assertTrue(Emulator.requests.isEmpty());
    }
}
