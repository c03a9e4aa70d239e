/*
 * Checks progress kept in a file-backed RecordStore through three tests run in name order on one
 * MIDlet: quitting the first battle from the pause menu saves, Continue reloads the save after
 * memory is wiped, and a new game over the save asks whether to clear it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress kept in a RecordStore file: the first battle, the pause menu's quit, Continue, New game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static File saves;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary folder, so no earlier save exists; start points user.home at it and
        // keeps RecordStores in files.
        saves = Files.createTempDirectory("saves").toFile();
        Emulator.startToMenu(saves.getPath());
        Emulator.openMenu();
    }

    /** Forgets everything in memory, as a new start of the emulator would, and opens Continue. */
    private static ArmSelectMenu forgetAndContinue() {
        // Resets the in-memory state, so whatever Continue then shows must come from the store.
        GameState.init();
        Emulator.choose(1);
        Emulator.waitFor("the shop", () -> GameCanvas.currentScreen instanceof ArmSelectMenu && GameCanvas.inputEnabled, 10000);
        return (ArmSelectMenu) GameCanvas.currentScreen;
    }

    private static void backToMenu() {
        Emulator.waitFor("the menu", () -> GameCanvas.currentScreen instanceof MainMenuScreen && GameCanvas.inputEnabled, 10000);
        // The same 1.5 s settle as openMenu before menu keys are sent.
        Emulator.sleep(1500);
    }

    @Test
    public void a_theFirstBattleSavesAndThePauseMenuQuitRestoresAndSaves() {
        ArmSelectMenu shop = Emulator.newGameToShop();
        // RIGHT and FIRE buy the 1500 weapon, leaving 1500 of the new game's 3000.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        Emulator.startBattle();
        assertTrue(GameState.gameStarted);
        GameState.hp = 40;
        // SOFT_RIGHT opens the pause menu; its second entry quits to the menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("the pause menu", 4, GameState.state);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        backToMenu();
        // hp was 40 before quitting, so the quit restored it.
        assertEquals(100, GameState.hp);
        String[] stored = new File(saves, ".microemulator").list();
        assertTrue("a RecordStore file under " + saves, stored != null && stored.length > 0);
    }

    @Test
    public void b_continueLoadsTheSavedGameAndTheShopKeepsItsPurchasesAfterTheFirstBattle() {
        ArmSelectMenu shop = forgetAndContinue();
        assertEquals("金额：1500", Emulator.field(shop, "moneyText"));
        assertEquals(2, GameState.weaponType);
        assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0, 0}, GameState.owned);
        assertEquals(1, GameState.level);
        assertEquals(100, GameState.hp);
        // DOWN and FIRE buy armour level 1 for 1000, leaving 500.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        assertEquals(1, GameState.armorLevel);
        Emulator.press(Emulator.SOFT_RIGHT);
        backToMenu();
        // A second wipe and reload proves that the armour and the lower money were stored.
        forgetAndContinue();
        assertEquals(1, GameState.armorLevel);
        assertEquals(500, GameState.money);
        Emulator.press(Emulator.SOFT_RIGHT);
        backToMenu();
    }

    @Test
    public void c_aNewGameOverASaveAsksWhetherToClearIt() {
        Emulator.choose(0);
        assertEquals(6, MainMenuScreen.screenState);
        assertEquals("是否清空数据？", Emulator.field(GameCanvas.currentScreen, "dialogText"));
        // LEFT sets dialogChoice to false, the answer that keeps the save.
        Emulator.press(Emulator.LEFT);
        assertFalse((Boolean) Emulator.field(GameCanvas.currentScreen, "dialogChoice"));
        Emulator.press(Emulator.FIRE);
        assertEquals("否 returns to the menu", -1, MainMenuScreen.screenState);
        // readProgress reads the store, so hasSaveData reflects what was written rather than what
        // is in memory.
        GameState.readProgress();
        assertTrue(GameState.hasSaveData);

        Emulator.choose(0);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertTrue((Boolean) Emulator.field(GameCanvas.currentScreen, "dialogChoice"));
        Emulator.press(Emulator.FIRE);
        assertEquals("是 starts the story", 1, MainMenuScreen.screenState);
        // After clearing, the store holds no save, and the game is back to a new game's 3000 money
        // and no armour.
        GameState.readProgress();
        assertFalse(GameState.hasSaveData);
        assertEquals(3000, GameState.money);
        assertEquals(0, GameState.armorLevel);
    }
}
