/*
 * Plays the first battle of a new game as one ordered run. NAME_ASCENDING runs the tests by method
 * name (a, b, c, d, e, e2, f, f2, g), and all of them share the GameScreen2 that start() builds
 * once. Each test inherits the positions, waves and flags the one before left behind, which is why
 * several end with heal() or put back what they changed. Private state is read through
 * Emulator.field, and the screen through Emulator.pixel and Emulator.count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first battle of a new game, with armour I and the homing missiles bought. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static GameScreen2 battle;

    @BeforeClass
    public static void start() {
        Emulator.startToMenu(null);
        Emulator.openMenu();
        ArmSelectMenu shop = Emulator.newGameToShop();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        // Both purchases together use up the whole starting money, so a price change fails the
        // setup here, before any test runs.
        assertEquals(0, GameState.money);
        battle = Emulator.startBattle();
        // The missiles stay in their racks until their own test, so that they take no enemy early.
        GameState.missilesOn = false;
    }

    /** Keeps the player alive while a test looks at something else. */
    private static void heal() {
        GameState.hp = 100;
        GameState.armor = 50;
    }

    /**
     * Returns the first enemy of the current wave that is active with x strictly between 0 and
     * 240. It returns null when there is no wave or none qualifies, and d_ uses it to pick a
     * target it can move.
     */
    private static Playfield activeEnemy() {
        Wave wave = battle.levelManager.stage;
        for (int i = 0; wave != null && i < wave.items.length; i++) {
            if (wave.items[i].active && wave.items[i].posX > 0 && wave.items[i].posX < 240) return wave.items[i];
        }
        return null;
    }

    @Test
    public void a_theBattleShowsTheScrollingBackgroundThePlayerAtTheBottomAndTheHud() {
        assertEquals(1, GameState.state);
        assertEquals(120, battle.player.posX);
        assertEquals(290, battle.player.posY);
        Object background = Emulator.field(battle, "background");
        int offset = (Integer) Emulator.field(background, "offset");
        Emulator.sleep(200);
        assertTrue("it scrolls", (Integer) Emulator.field(background, "offset") != offset);
        // The bars are found by exact colour, needing more than 100 matching pixels in each area,
        // so a change to a HUD colour or position breaks these two checks.
        assertTrue("the armour bar", Emulator.count(c -> c == 0x28C83C, 30, 6, 60, 4) > 100);
        assertTrue("the life bar", Emulator.count(c -> c == 0xDC2828, 30, 20, 60, 4) > 100);
    }

    /**
     * Runs after b_ despite its place in the file, since the order is by name.
     */
    @Test
    public void c_thePlayerMovesWithinTheEdgesAndFacesAndFiresItsWay() {
        Emulator.hold(Emulator.LEFT, 100);
        assertEquals(3, GameState.direction);
        assertEquals("the left frame", 2, battle.player.action);
        Emulator.waitFor("a shot", () -> ScrollLayer.entries.size() > 0, 2000);
        // Index 1 of a shot array is read as its x: 120 ms later the newest shot must sit further
        // left.
        int[] shot = (int[]) ScrollLayer.entries.lastElement();
        int x = shot[1];
        Emulator.sleep(120);
        assertTrue("shots fly left", shot[1] < x);
        // Holding a key long enough pins the player at that edge: x 18 and screenWidth - 18, y 28
        // and screenHeight - 18. The direction reads 3 for left, 4 for right, 2 for up and 1 for
        // down.
        Emulator.hold(Emulator.LEFT, 1500);
        assertEquals(18, battle.player.posX);
        Emulator.hold('6', 2000);
        assertEquals(GameCanvas.screenWidth - 18, battle.player.posX);
        assertEquals(4, GameState.direction);
        Emulator.hold(Emulator.UP, 2000);
        assertEquals(28, battle.player.posY);
        assertEquals(2, GameState.direction);
        Emulator.hold('8', 2000);
        assertEquals(GameCanvas.screenHeight - 18, battle.player.posY);
        assertEquals(1, GameState.direction);
        Emulator.hold('2', 300);
        heal();
    }

    @Test
    public void b_theFirstWaveIsAFormationThatTheNextWaveOfFlyInEnemiesFollows() {
        Emulator.waitFor("wave 1", () -> battle.levelManager.stage != null, 5000);
        Wave wave = battle.levelManager.stage;
        assertEquals("level 1 starts with plan 0", 0, LevelManager.stageIndex);
        for (int i = 0; i < wave.items.length; i++) assertEquals(4, wave.items[i].type);
        // The leader is let reach x 20 before the wave is destroyed; shot down earlier, its
        // followers would keep flying right past the edge until Wave's 40 s limit.
        Playfield leader = wave.items[0];
        Emulator.waitFor("the leader flies in to x 20 and holds", () -> leader.posX >= 20 && !leader.moving, 5000);
        Emulator.waitFor("it fires", () -> leader.shotData[0][2] == 1, 3000);
        for (Playfield enemy : wave.items) enemy.takeDamage(1000);
        Emulator.waitFor("the next wave", () -> battle.levelManager.stage != null && battle.levelManager.stage != wave, 5000);
        assertEquals("then plan 2", 2, LevelManager.stageIndex);
        Wave next = battle.levelManager.stage;
        assertEquals(1, next.items[0].type);
        assertEquals(3, next.items[3].type);
        // Wave spawns fly-in enemy i at i * 700 ms, so item 1 is due at 700 ms, well inside the 3
        // s wait.
        Emulator.waitFor("the fly-ins enter", () -> next.items[0].active && next.items[1].active, 3000);
        heal();
    }

    @Test
    public void d_playerShotsDestroyAnEnemyAndEnemyHitsTakeArmourBeforeLife() {
        heal();
        Emulator.waitFor("an enemy in play", () -> activeEnemy() != null, 20000);
        Playfield enemy = activeEnemy();
        long end = System.currentTimeMillis() + 5000;
        // The enemy is put back at (player x - 18, player y - 120) every 10 ms, until it is no
        // longer active or 5 s pass.
        while (enemy.active && System.currentTimeMillis() < end) {
            enemy.setPosition(battle.player.posX - 18, battle.player.posY - 120);
            Emulator.sleep(10);
        }
        assertFalse("destroyed by the player's shots", enemy.active);
        assertTrue("it explodes", ((Sprite2) Emulator.field(enemy, "explosion")).playing);

        heal();
        GameState.armor = 10;
        // One of the enemy's shot arrays is rewritten in place: index 7 cleared, 4 and 5 zeroed, 0
        // and 1 set to the player's position and 2 set to 1. The hit is seen when index 7 turns to
        // 1.
        int[] shot = enemy.shotData[0];
        shot[7] = 0;
        shot[4] = shot[5] = 0;
        shot[0] = battle.player.posX;
        shot[1] = battle.player.posY;
        shot[2] = 1;
        Emulator.waitFor("the hit", () -> shot[7] == 1, 2000);
        // With armour 10, the hit leaves armour 5 and life 100. Two more 5-point hits then take
        // armour from 5 to 0 and life from 100 to 95, so damage comes off armour first and only
        // what is left off life.
        assertEquals(5, GameState.armor);
        assertEquals(100, GameState.hp);
        battle.player.takeDamage(5);
        battle.player.takeDamage(5);
        assertEquals("armour spent, life is hit", 95, GameState.hp);
        heal();
    }

    @Test
    public void e_theMissilesHomeOnEnemies() {
        heal();
        GameState.missilesOn = true;
        MissileWeapon[] missiles = (MissileWeapon[]) Emulator.field(battle.player, "missiles");
        Emulator.waitFor("a missile with a target", () -> missiles[0].active
                && Emulator.field(missiles[0], "target") != null
                && ((Playfield) Emulator.field(missiles[0], "target")).active, 10000);
        Playfield target = (Playfield) Emulator.field(missiles[0], "target");
        // The target's hp is taken while the missile is still in flight; once the missile ends, hp
        // must be at least 40 lower or the target gone.
        int hp = (Integer) Emulator.field(target, "hp");
        Emulator.waitFor("it strikes", () -> !missiles[0].active, 10000);
        assertTrue("40 damage or a kill", (Integer) Emulator.field(target, "hp") <= hp - 40 || !target.active);
        heal();
    }

    @Test
    public void e2_aMissileFindsTheOneLiveEnemyOfItsWaveAndEndsItsSearchWhenNoneIsLive() {
        Emulator.waitFor("a wave", () -> battle.levelManager.stage != null, 10000);
        // SOFT_RIGHT opens the pause menu, as f_ checks, and the FIRE at the end resumes from it
        // with the first option chosen.
        Emulator.press(Emulator.SOFT_RIGHT);
        Playfield[] items = battle.levelManager.stage.items;
        Playfield live = items[items.length - 1];
        boolean[] active = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            active[i] = items[i].active;
            // Only the last item stays active; the original flags are saved first and restored at
            // the end.
            items[i].active = items[i] == live;
        }
        MissileWeapon missile = new MissileWeapon(battle);
        for (int i = 0; i < 20; i++) {
            missile.launch(120, 300);
            assertSame(live, Emulator.field(missile, "target"));
        }
        live.active = false;
        missile.launch(120, 300);
        assertFalse(((Playfield) Emulator.field(missile, "target")).active);
        for (int i = 0; i < items.length; i++) items[i].active = active[i];
        Emulator.press(Emulator.FIRE);
    }

    /** Whether each channel of the colour c is within 2 of rgb's. */
    private static boolean near(int c, int rgb) {
        // Shifts 0, 8 and 16 compare blue, green and red; the alpha byte is ignored. For example,
        // 0x112242 is near 0x102040, since its channels differ by 1, 2 and 2.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((c >> shift & 255) - (rgb >> shift & 255)) > 2) return false;
        }
        return true;
    }

    @Test
    public void f_thePauseMenuResumesOrQuits() {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, GameState.state);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.field(battle, "selectedIndex"));
        // The wait lets the highlight that was on option 0 fade: drawPanel's half see-through box,
        // drawn again each frame, leaves the spot beside it at the fill's own colour 0x102040.
        Emulator.sleep(500);
        // The box at (80, 135) holds the options of 60 x 15 at (90, 143) and (90, 163).
        int chosen = Emulator.pixel(120, 170);
        // The chosen option must match neither the bare fill colour nor the highlight colour,
        // because the highlight lets the option show through.
        assertFalse("the chosen option shows under its highlight", near(chosen, 0x102040) || near(chosen, 0x28C8D2));
        assertTrue("the other one plain", near(Emulator.pixel(120, 150), 0x1F9BA2));
        assertTrue("no old highlight left beside it", near(Emulator.pixel(85, 150), 0x102040));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.field(battle, "selectedIndex"));
        Emulator.press(Emulator.FIRE);
        assertEquals("resumed", 1, GameState.state);
        assertNotNull(battle.levelManager);
    }

    @Test
    public void f2_enemiesAimAtThePlayerInEightDirections() {
        Playfield enemy = battle.levelManager.boss.playfield;
        int x = battle.player.posX, y = battle.player.posY;
        // Each case gives offsets of 50 around the player and the direction expected back: 0
        // up-left, 1 up, 2 up-right, 3 right, 4 down-left, 5 down, 6 down-right, 7 left.
        int[][] cases = {{-50, -50, 0}, {0, -50, 1}, {50, -50, 2}, {50, 0, 3}, {-50, 50, 4}, {0, 50, 5}, {50, 50, 6}, {-50, 0, 7}};
        for (int[] c : cases) {
            enemy.setPosition(x + c[0], y + c[1]);
            assertEquals("from " + c[0] + "," + c[1], c[2], battle.levelManager.chooseDirection(2, enemy));
        }
        enemy.setPosition(100, -100);
    }

    @Test
    public void g_eachWeaponFiresItsOwnShots() {
        battle.player.stop();
        for (int weapon = 1; weapon <= 4; weapon++) {
            GameState.weaponType = weapon;
            WeaponController gun = new WeaponController(battle.player);
            gun.startFiring();
            Emulator.waitFor("shots of weapon " + weapon, () -> ScrollLayer.entries.size() > 0, 2000);
            Object shot = ScrollLayer.entries.firstElement();
            assertEquals("one shot for weapons 1 and 2, three for 3 and 4", weapon <= 2, shot instanceof int[]);
            if (weapon > 2) assertEquals(3, ((int[][]) shot).length);
            gun.release();
        }
    }
}
