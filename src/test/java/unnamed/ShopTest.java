/*
 * Follows one new game from the menu through the typed story, the falling loading bar and the
 * briefing into the shop, where weapons, armour, aux items and repair are bought, and then leaves
 * before any battle. The six tests run in name order and share the static shop; each starts with
 * the cursor where the previous one left it, so changing one test's key presses shifts the rows
 * that later tests act on. The shop's private texts and dialog state are read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, its shop, and leaving the shop before the first battle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Null until test a reaches the shop; every later test reads it.
     */
    private static ArmSelectMenu shop;

    @BeforeClass
    public static void start() {
        Emulator.startToMenu(null);
        Emulator.openMenu();
    }

    /**
     * A misspelled field name fails the test with an AssertionError from Emulator.field.
     */
    private static Object shop(String field) {
        return Emulator.field(shop, field);
    }

    @Test
    public void a_aNewGameTypesTheStoryAndSkipsThroughTheLoadingScreenToTheBriefingAndTheShop() {
        Emulator.choose(0);
        assertEquals("no save: the story at once", 1, MainMenuScreen.screenState);
        // Lit pixels in the top 60 rows at 0.8 s and again 2 s later must grow as the story types
        // out.
        Emulator.sleep(800);
        int early = Emulator.count(c -> c != 0, 0, 0, 240, 60);
        Emulator.sleep(2000);
        assertTrue("typed out", Emulator.count(c -> c != 0, 0, 0, 240, 60) > early);
        // The rightmost 10 columns stay black, so lines wrap before x 230.
        assertEquals("a 10 px margin at the right", 0, Emulator.count(c -> c != 0, 230, 0, 10, 60));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the loading screen", () -> GameCanvas.currentScreen instanceof WelcomeScreen, 2000);
        WelcomeScreen loading = (WelcomeScreen) GameCanvas.currentScreen;
        // Sampled once and again after 300 ms to show the bar moving down.
        int barY = (Integer) Emulator.field(loading, "planBarY");
        Emulator.sleep(300);
        assertTrue("the bar falls", (Integer) Emulator.field(loading, "planBarY") > barY);
        Emulator.waitFor("the briefing", () -> GameCanvas.currentScreen instanceof NavigationState, 10000);
        // Below y 300 is near the bottom of the 320 px screen.
        assertTrue("the bar reached the bottom", (Integer) Emulator.field(loading, "planBarY") > 300);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the shop", () -> GameCanvas.currentScreen instanceof ArmSelectMenu, 5000);
        shop = (ArmSelectMenu) GameCanvas.currentScreen;
        assertEquals("金额：3000", shop("moneyText"));
        assertEquals("已装备", shop("infoText"));
    }

    @Test
    public void b_weaponsAreBoughtWithTheMoneyShownOrRefusedAndAnOwnedOneIsEquipped() {
        Emulator.press(Emulator.RIGHT);
        assertEquals("价格：1500", shop("infoText"));
        // FIRE asks first; confirm's FIRE accepts and waits for the result popup to close.
        Emulator.press(Emulator.FIRE);
        assertEquals("是否购买？", ((String[]) shop("dialogMessages"))[(Integer) shop("dialogIndex")]);
        Emulator.confirm(shop);
        assertEquals("金额：1500", shop("moneyText"));
        assertEquals(2, GameState.weaponType);
        // equipped marks index weaponType - 1 for the weapon and auxItem - 1 for the aux item.
        assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0}, GameState.equipped);
        assertEquals("已装备", shop("infoText"));

        // The third weapon costs more than the 1500 left: the second FIRE confirms and brings the
        // refusal.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("金额不足！", ((String[]) shop("dialogMessages"))[(Integer) shop("dialogIndex")]);
        Emulator.waitFor("the shop menu", () -> !(Boolean) shop("popupActive"), 3000);
        assertEquals(1500, GameState.money);
        assertEquals(0, GameState.owned[2]);

        // Back on the owned starting weapon, FIRE offers to equip it, and nothing is charged.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("已拥有", shop("infoText"));
        Emulator.press(Emulator.FIRE);
        assertEquals("是否装备！", ((String[]) shop("dialogMessages"))[(Integer) shop("dialogIndex")]);
        Emulator.confirm(shop);
        assertEquals(1, GameState.weaponType);
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0}, GameState.equipped);
        assertEquals(1500, GameState.money);
    }

    @Test
    public void c_armourUpgradesFromIToIIIAndThenIsAtTheTop() {
        // Enough for all three levels: 1000 for level 1, then 5000 for levels 2 and 3 together.
        GameState.money = 10000;
        Emulator.press(Emulator.DOWN);
        assertEquals("价格：1000", shop("infoText"));
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        assertEquals(1, GameState.armorLevel);
        // Level 1 gives 50 armour and level 3 gives 100.
        assertEquals(50, GameState.armor);
        assertEquals(9000, GameState.money);
        for (int level = 2; level <= 3; level++) {
            Emulator.press(Emulator.FIRE);
            assertEquals("是否升级？", ((String[]) shop("dialogMessages"))[(Integer) shop("dialogIndex")]);
            Emulator.confirm(shop);
            assertEquals(level, GameState.armorLevel);
        }
        assertEquals(100, GameState.armor);
        assertEquals(4000, GameState.money);
        // At level 3 FIRE only reports the top level, and the popup closes by itself.
        Emulator.press(Emulator.FIRE);
        assertEquals("已最高级！", ((String[]) shop("dialogMessages"))[(Integer) shop("dialogIndex")]);
        Emulator.waitFor("the shop menu", () -> !(Boolean) shop("popupActive"), 3000);
        assertEquals(3, GameState.armorLevel);
    }

    @Test
    public void d_auxItemsAreBoughtAndSwapped() {
        // The next row is the aux items, starting on item 5.
        Emulator.press(Emulator.DOWN);
        assertEquals(5, shop("selectedItem"));
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        assertEquals(5, GameState.auxItem);
        assertEquals(2000, GameState.money);
        // RIGHT moves to the shield, item 6, which the 2000 left cannot pay for.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        assertEquals("the shield costs 2500", 5, GameState.auxItem);
        // With exactly 2500 the shield is bought, leaving 0 and replacing item 5 in equipped.
        GameState.money = 2500;
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        assertEquals(6, GameState.auxItem);
        assertEquals(0, GameState.money);
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 1}, GameState.equipped);
        // Item 5 is still owned, so going back equips it again at no cost.
        Emulator.press(Emulator.LEFT);
        assertEquals("已拥有", shop("infoText"));
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        assertEquals(5, GameState.auxItem);
        assertArrayEquals(new int[] {1, 0, 0, 0, 1, 0}, GameState.equipped);
    }

    @Test
    public void e_repairRestoresLifeAndArmourForTheShortfallTwiceOver() {
        // The repair row; with hp and armour full it only reports that repair is done.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("nothing to repair", "已修复！", ((String[]) shop("dialogMessages"))[(Integer) shop("dialogIndex")]);
        Emulator.waitFor("the shop menu", () -> !(Boolean) shop("popupActive"), 3000);
        // hp 60 and armour 30 fall 110 short of 200; at 2 per point the repair costs 220, leaving
        // 780.
        GameState.hp = 60;
        GameState.armor = 30;
        GameState.money = 1000;
        Emulator.press(Emulator.FIRE);
        assertEquals("是否修复?", ((String[]) shop("dialogMessages"))[(Integer) shop("dialogIndex")]);
        Emulator.confirm(shop);
        assertEquals(1000 - (100 + 100 - (30 + 60)) * 2, GameState.money);
        assertEquals(100, GameState.hp);
        assertEquals(100, GameState.armor);
    }

    @Test
    public void f_leavingBeforeTheFirstBattleDiscardsWhatWasBought() {
        // Leaving before any battle undoes every purchase, returning to 3000 money, no armour
        // level and no aux item.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> GameCanvas.currentScreen instanceof MainMenuScreen && GameCanvas.inputEnabled, 10000);
        assertEquals(3000, GameState.money);
        assertEquals(0, GameState.armorLevel);
        assertEquals(0, GameState.auxItem);
        Emulator.sleep(1500);
        // Continue without a save shows a notice instead of loading, and the notice closes without
        // a key.
        Emulator.choose(1);
        assertEquals("未开启游戏\n请选新战斗", Emulator.field(GameCanvas.currentScreen, "dialogText"));
        assertTrue((Boolean) Emulator.field(GameCanvas.currentScreen, "dialogPending"));
        Emulator.waitFor("the notice closes by itself", () -> MainMenuScreen.screenState == -1, 3000);
        assertFalse(GameState.hasSaveData);
    }
}
