/*
 * Drives one shield-equipped battle through three tests run in name order that share the static
 * battle: a shielded hit and its recharge, a death that spends the continue and respawns, and a
 * second death that returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A battle with the shield: a hit on the shield, a death and respawn, and the death that ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
    private static GameScreen2 battle;

    @BeforeClass
    public static void start() {
        Emulator.startToMenu(null);
        Emulator.openMenu();
        ArmSelectMenu shop = Emulator.newGameToShop();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        // Aux item 6 is the shield on the aux row, and its price fits in a new game's 3000.
        assertEquals(6, GameState.auxItem);
        // Two ups return to the weapon row, where startBattle's four downs begin.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        battle = Emulator.startBattle();
    }

    @Test
    public void a_theShieldShowsTakesAHitAndRechargesIn4Seconds() {
        int x = battle.player.posX - 40, y = battle.player.posY - 50;
        // Cyan here means red under 60 with green and blue over 100; c >> 16 is red alone because
        // pixel masks off alpha.
        Emulator.waitFor("the shield (cyan) on screen", () -> Emulator.count(c -> (c >> 16) < 60 && (c >> 8 & 255) > 100
                && (c & 255) > 100, x, y, 80, 80) > 0, 3000);
        // With the shield up the hit is absorbed, so hp stays at 100.
        battle.player.takeDamage(5);
        assertFalse(battle.player.shieldActive);
        assertEquals(100, GameState.hp);
        long hit = System.currentTimeMillis();
        Emulator.waitFor("the recharge", () -> battle.player.shieldActive, 6000);
        // The recharge must take over 3.8 s yet finish within the 6 s wait.
        assertTrue(System.currentTimeMillis() - hit > 3800);
    }

    @Test
    public void b_aDeathExplodesAndTheContinueRespawnsAfterASecond() {
        assertEquals(1, GameState.lives);
        // This first hit strips the recharged shield, so the 100 lands on hp.
        battle.player.takeDamage(5);
        battle.player.takeDamage(100);
        Emulator.waitFor("the death", () -> GameState.phase == 1, 2000);
        assertTrue(battle.player.dead);
        Emulator.waitFor("waiting to respawn", () -> GameState.phase == 4, 5000);
        long dead = System.currentTimeMillis();
        Emulator.waitFor("the respawn", () -> GameState.phase == 3, 3000);
        assertTrue(System.currentTimeMillis() - dead > 800);
        // The continue refills hp, spends the last life and the continue, and puts the player back
        // at x 120.
        assertEquals(100, GameState.hp);
        assertEquals(0, GameState.lives);
        assertFalse(GameState.hasContinues);
        assertEquals(120, battle.player.posX);
    }

    @Test
    public void c_aDeathAfterTheContinueEndsTheBattleAndReturnsToTheMenu() {
        GameState.hp = 0;
        Emulator.waitFor("the menu", () -> GameCanvas.currentScreen instanceof MainMenuScreen, 10000);
        assertNull("the battle is released", battle.levelManager);
        assertNull(battle.player);
    }
}
