/*
 * Fights the trial battle's boss with weapon 3 in three ordered tests that share the battle and
 * boss from start(). The boss first attacks, then the player's shots wear it down through its
 * explosions to victory, and finally the result screen leads back to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial battle's boss, fought with weapon 3, and the victory. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    private static GameScreen2 battle;
    private static GameLevel boss;

    @BeforeClass
    public static void start() {
        Emulator.startToMenu(null);
        Emulator.openMenu();
        ArmSelectMenu shop = Emulator.newGameToShop();
        // Two steps right and FIRE select weapon 3, which the assertion below confirms.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        assertEquals(3, GameState.weaponType);
        battle = Emulator.startBattle();
        boss = Emulator.jumpToBoss(battle);
    }

    @Test
    public void a_theBossComesDownAndAttacks() {
        Emulator.waitFor("an attack", () -> Playfield.busy || boss.playfield.active, 6000);
        Emulator.waitFor("its shots or units", () -> boss.playfield.shotData != null || boss.playfield.volleyData != null
                || boss.playfield.units[0].alive, 3000);
    }

    @Test
    public void b_playerShotsWearItDownUntilItDiesInExplosionsAndTheLevelIsWon() {
        long end = System.currentTimeMillis() + 40000;
        // Life is refilled every 50 ms so the player survives while its shots, for up to 40 s,
        // bring the boss's hp down to 0.
        while ((Integer) Emulator.field(boss.playfield, "hp") > 0 && System.currentTimeMillis() < end) {
            GameState.hp = 100;
            Emulator.sleep(50);
        }
        assertTrue("the player's shots hit it", (Integer) Emulator.field(boss.playfield, "hp") <= 0);
        Emulator.waitFor("explosions", () -> Emulator.field(boss.playfield, "blastSequence") != null, 1000);
        // ready stays true while the blasts play, and is false by the time GameState.state reaches
        // 3.
        assertTrue("still there while they play", boss.playfield.ready);
        Emulator.waitFor("the victory", () -> GameState.state == 3, 5000);
        assertFalse(boss.playfield.ready);
        Sprite2 last = ((Sprite2[]) Emulator.field(boss.playfield, "blasts"))[5];
        // A blast left at (0, 0) is taken as never placed.
        assertTrue("the sixth blast played too", last.posX != 0 || last.posY != 0);
    }

    @Test
    public void c_thePanelsSlideInThePlayerFliesOffUnhurtAndTheTrialReturnsToTheMenu() {
        GameState.hp = 100;
        // A boss shot is laid on the player every 30 ms for about 300 ms, and life must stay at
        // 100 throughout.
        int[] shot = {0, 0, 1, 0, 0, 0, 0, 0, 0};
        boss.playfield.shotData = new int[][] {shot};
        for (int i = 0; i < 10; i++) {
            shot[0] = battle.player.posX;
            shot[1] = battle.player.posY;
            Emulator.sleep(30);
        }
        assertEquals("a boss shot does not hurt in the victory", 100, GameState.hp);
        Sprite2 left = (Sprite2) Emulator.field(battle, "leftResultPanel");
        int x = left.posX;
        Emulator.sleep(200);
        assertTrue(left.posX > x);
        Emulator.waitFor("the player flies off", () -> battle.player == null || battle.player.posY < 0, 10000);
        Emulator.waitFor("the menu", () -> GameCanvas.currentScreen instanceof MainMenuScreen, 10000);
        // Level and money must both be unchanged after the trial.
        assertEquals("no bonus and no next level in the trial", 1, GameState.level);
        assertEquals(0, GameState.money);
    }
}
