/*
 * Plays one game through the emulator from its trial battle to its ending, and checks the SMS
 * activation along the way. JUnit runs the tests in name order (a, b, c, d, da, db, e, f), and
 * each test starts on the screen the previous one left, so none can run alone. start() builds the
 * first battle once for the whole class, and the shared static battle field is replaced whenever a
 * new battle begins. The helpers move between menu, shop, battle, boss and briefing with key
 * presses and waitFor polls that each have a timeout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The trial, the activation offer, the operator's refusal and, set by this test, its delivery;
 * then the activated game's later levels, their bosses and the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    /**
     * Each battle is a new GameScreen2, so battleToTheBoss and test d store the current one here;
     * test a reads its panel through the one made in start().
     */
    private static GameScreen2 battle;

    @BeforeClass
    public static void start() {
        Emulator.startToMenu(null);
        Emulator.openMenu();
        Emulator.newGameToShop();
        battle = Emulator.startBattle();
    }

    private static void continueToShop() {
        Emulator.waitFor("the menu", () -> GameCanvas.currentScreen instanceof MainMenuScreen && GameCanvas.inputEnabled, 15000);
        Emulator.sleep(1500);
        Emulator.choose(1);
        Emulator.waitFor("the shop", () -> GameCanvas.currentScreen instanceof ArmSelectMenu && GameCanvas.inputEnabled, 10000);
    }

    private static void startFromShop() {
        // The four DOWN presses count from wherever the shop cursor stands, so callers must leave
        // it on the entry these presses reach.
        for (int i = 0; i < 4; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
    }

    private static void winTheLevel(GameLevel boss) {
        // The damage is dealt straight to the boss instead of by play; the wait then needs
        // GameState.state to reach 3 within 5 s, the state the label calls the victory.
        boss.playfield.takeDamage(100000);
        Emulator.waitFor("the victory", () -> GameState.state == 3, 5000);
    }

    private static GameLevel battleToTheBoss() {
        startFromShop();
        Emulator.waitFor("the battle", () -> GameCanvas.currentScreen instanceof GameScreen2 && GameCanvas.inputEnabled, 10000);
        battle = (GameScreen2) GameCanvas.currentScreen;
        // The new battle screen is stored before jumping, so later defeat checks read the screen
        // that is actually running.
        return Emulator.jumpToBoss(battle);
    }

    private static void briefingToShop() {
        Emulator.waitFor("the next briefing", () -> GameCanvas.currentScreen instanceof NavigationState, 20000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the shop", () -> GameCanvas.currentScreen instanceof ArmSelectMenu, 5000);
    }

    /** The places of the boss's live shots and units. */
    private static String attack(Playfield boss) {
        // Builds a snapshot of every live shot, volley ring shot and alive unit as "x,y " pairs; a
        // shot row {40, 60, 1} adds "40,60 ", and a row whose third value is not 1 is skipped.
        // Null arrays add nothing, so an empty string means nothing is on screen.
        StringBuilder places = new StringBuilder();
        int[][] rows = boss.shotData;
        for (int i = 0; rows != null && i < rows.length; i++) {
            if (rows[i][2] == 1) places.append(rows[i][0]).append(',').append(rows[i][1]).append(' ');
        }
        int[][][] rings = boss.volleyData;
        for (int k = 0; rings != null && k < rings.length; k++) {
            for (int i = 0; i < rings[k].length; i++) {
                if (rings[k][i][2] == 1) places.append(rings[k][i][0]).append(',').append(rings[k][i][1]).append(' ');
            }
        }
        for (int i = 0; boss.units != null && i < boss.units.length; i++) {
            if (boss.units[i].alive) places.append(boss.units[i].posX).append(',').append(boss.units[i].posY).append(' ');
        }
        return places.toString();
    }

    /** The boss of this level comes down, and its shots or units appear and move; then it is won. */
    private static void bossAttacksAndIsWon() {
        GameLevel boss = battleToTheBoss();
        Playfield body = boss.playfield;
        Emulator.waitFor("its shots or units", () -> {
            // hp is refilled on every poll, so the boss's fire cannot end the battle before the
            // check succeeds.
            GameState.hp = 100;
            return !attack(body).isEmpty();
        }, 8000);
        String places = attack(body);
        // A later snapshot that differs from the first, and is still not empty, counts as
        // movement; a shot that appears or vanishes also changes the string.
        Emulator.waitFor("they move", () -> !attack(body).isEmpty() && !attack(body).equals(places), 2000);
        winTheLevel(boss);
        briefingToShop();
    }

    @Test
    public void a_losingTheTrialBattleShowsTheDefeatPanelsAndReturnsToTheMenu() {
        // Zero lives and zero hp force the loss; state 2 is the state awaited as the defeat.
        GameState.lives = 0;
        GameState.hp = 0;
        Emulator.waitFor("the defeat", () -> GameState.state == 2, 5000);
        Sprite2 left = (Sprite2) Emulator.field(battle, "leftPanel");
        int x = left.posX;
        // posX is read twice, 200 ms apart, and must grow, which shows the left panel moving
        // right.
        Emulator.sleep(200);
        assertTrue("the panels slide in", left.posX > x);
        continueToShop();
        // After the lost trial the game counts as started, but stageReady stays false.
        assertTrue(GameState.gameStarted);
        assertFalse(GameState.stageReady);
    }

    @Test
    public void b_theNextBattleOffersTheActivationAndNoReturnsToTheShop() {
        startFromShop();
        // The screen reached from the shop is cast to the offer; SOFT_RIGHT declines it, and the
        // shop must come back at once with input, update and rendering all on.
        EffectScene offer = (EffectScene) GameCanvas.currentScreen;
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(GameCanvas.currentScreen instanceof ArmSelectMenu);
        assertTrue(GameCanvas.inputEnabled && GameCanvas.updateEnabled && GameCanvas.renderEnabled);
        assertEquals("no SMS was sent", 0, Emulator.field(offer, "state"));
    }

    @Test
    public void c_yesSendsTheSmsWhichTheOperatorRefusesAndTheGameStaysLocked() {
        // The cursor is still on the battle entry from test b, so FIRE alone opens the offer
        // again.
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas.currentScreen instanceof EffectScene);
        EffectScene offer = (EffectScene) GameCanvas.currentScreen;
        Emulator.press(Emulator.SOFT_LEFT);
        // With delivering still false, send() throws; the offer's state reaching 2 marks the shown
        // result.
        Emulator.waitFor("the result", () -> (Integer) Emulator.field(offer, "state") == 2, 5000);
        assertFalse(GameState.stageReady);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas.currentScreen instanceof ArmSelectMenu);
        Emulator.press(Emulator.FIRE);
        assertTrue("asked again", GameCanvas.currentScreen instanceof EffectScene);
        // Declining here leaves the shop and offer ready for test d.
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void d_deliveredTheSmsActivatesAndSavesTheGameWhoseBattlesGoOnToTheNextLevel() {
        // The switch is static, so messages stay deliverable in every later test.
        Connection.setDelivering(true);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the activation", () -> GameState.stageReady, 5000);
        // Exactly one message must have gone out, compared as "address: text".
        assertEquals(Collections.singletonList("sms://10660000: PDG01C0115S0100S01"), Connection.delivered());
        // Clearing the flag before load() proves it comes back from saved data and not from
        // memory.
        GameState.stageReady = false;
        GameState.load();
        assertTrue("saved", GameState.stageReady);
        Emulator.waitFor("the result", () -> (Integer) Emulator.field(GameCanvas.currentScreen, "state") == 2, 3000);
        Emulator.press(Emulator.FIRE);
        ArmSelectMenu shop = (ArmSelectMenu) GameCanvas.currentScreen;
        // UP, FIRE and the confirmation buy the repair, which brings hp back to 100 after the
        // battle lost in test a.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.confirm(shop);
        assertEquals("repaired after the lost battle", 100, GameState.hp);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the battle", () -> GameCanvas.currentScreen instanceof GameScreen2 && GameCanvas.inputEnabled, 10000);
        battle = (GameScreen2) GameCanvas.currentScreen;
        winTheLevel(Emulator.jumpToBoss(battle));
        Emulator.waitFor("the next briefing", () -> GameCanvas.currentScreen instanceof NavigationState, 20000);
        assertEquals(2, GameState.level);
        assertEquals(2, NavigationState.pageIndex);
        // 3000 - 200 + 2000 = 4800; the label marks the 2000 as the bonus.
        assertEquals("the bonus", 3000 - 200 + 2000, GameState.money);
        briefingToShop();
    }

    @Test
    public void da_theLevel2BossFiresItsVolleys() {
        // Wins the level 2 boss only after its volleys are seen moving, which moves the game to
        // level 3.
        bossAttacksAndIsWon();
        assertEquals(3, GameState.level);
    }

    @Test
    public void db_theLevel3BossLaunchesItsThreeUnitsAndEndsTheBarrageWhenAllAreDown() {
        GameLevel boss = battleToTheBoss();
        Unit[] units = boss.playfield.units;
        // The third unit can take up to 30 s to appear, and hp is refilled meanwhile.
        Emulator.waitFor("the third unit", () -> {
            GameState.hp = 100;
            return units[2].alive;
        }, 30000);
        Emulator.waitFor("the barrage ends", () -> {
            GameState.hp = 100;
            // unitIndex back at 0 is read as the end of the barrage; every unit must then be gone.
            return boss.playfield.unitIndex == 0;
        }, 20000);
        for (Unit unit : units) assertFalse("every unit left the screen", unit.alive);
        winTheLevel(boss);
        briefingToShop();
        assertEquals(4, GameState.level);
    }

    @Test
    public void e_anActivatedGameThatLosesGoesBackToTheShop() {
        // Unlike the trial in test a, this defeat must lead back to the shop, not the menu.
        startFromShop();
        Emulator.waitFor("the battle", () -> GameCanvas.currentScreen instanceof GameScreen2 && GameCanvas.inputEnabled, 10000);
        GameState.lives = 0;
        GameState.hp = 0;
        Emulator.waitFor("the defeat", () -> GameState.state == 2, 5000);
        Emulator.waitFor("the shop", () -> GameCanvas.currentScreen instanceof ArmSelectMenu && GameCanvas.inputEnabled, 15000);
    }

    @Test
    public void f_clearingLevel4ShowsTheEndingThenTheMenu() {
        GameLevel boss = battleToTheBoss();
        // 10 is the boss type this level must build.
        assertEquals(10, boss.playfield.type);
        Emulator.waitFor("its spiral fire", () -> {
            GameState.hp = 100;
            return boss.playfield.shotData != null && boss.playfield.count > 0;
        }, 6000);
        // The arm part must sit within 3 pixels of the boss's x plus 10.
        assertTrue("an arm part at its side", Math.abs(boss.playfield.posX + 10 - boss.playfield.rightPart.posX) <= 3);
        winTheLevel(boss);
        Emulator.waitFor("the ending", () -> GameCanvas.currentScreen instanceof MainMenuScreen, 20000);
        // screenState 7 is the ending; after its text, SOFT_RIGHT must set the state to -1.
        assertEquals(7, MainMenuScreen.screenState);
        Emulator.waitFor("the whole text", () -> GameCanvas.inputEnabled && com.GameMIDlet.TIMER_PRE_FRAME == 25, 30000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(-1, MainMenuScreen.screenState);
    }

}
