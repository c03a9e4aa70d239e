package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs com.GameMIDlet in MicroEmulator, headless, inside the test's JVM (each test class gets a
 * JVM of its own), and drives it with the phone's keys.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** URLs the MIDlet asked the platform to open. */
    static final List<String> requests = new Vector<>();
    static volatile boolean destroyed;
    static MIDlet midlet;
    private static DisplayAccess display;

    /** Starts the MIDlet; with a saves folder, RecordStores are kept in files there. */
    static void start(String saves) {
        if (saves != null) System.setProperty("user.home", saves);
        Headless.main(saves == null
                ? new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "com.GameMIDlet"}
                : new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "file",
                    "com.GameMIDlet"});
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) requests.add((String) args[0]);
                    if (method.getName().equals("notifyDestroyed")) destroyed = true;
                    return method.invoke(host, args);
                }));
    }

    /** From the start to the menu intro, without sound. */
    static void startToMenu(String saves) {
        start(saves);
        waitFor("the sound prompt", () -> GameCanvas.currentScreen instanceof SoundPromptScreen
                && GameCanvas.inputEnabled, 10000);
        press(SOFT_RIGHT);
        waitFor("the menu", () -> GameCanvas.currentScreen instanceof MainMenuScreen, 5000);
    }

    /** From the menu intro to the open menu. */
    static void openMenu() {
        press(FIRE);
        waitFor("the menu opens", () -> MainMenuScreen.screenState == -1, 3000);
        sleep(1500);
    }

    /** Chooses menu entry index (0 new game .. 5 extra entry) of the open menu. */
    static void choose(int index) {
        waitFor("menu entry " + index, () -> {
            if (MainMenuScreen.menuIndex == index) return true;
            press(DOWN);
            return false;
        }, 5000);
        press(FIRE);
    }

    /** From the open menu through a new game (clearing any save) to the shop. */
    static ArmSelectMenu newGameToShop() {
        choose(0);
        if (MainMenuScreen.screenState == 6) press(FIRE);
        waitFor("the story", () -> MainMenuScreen.screenState == 1, 3000);
        press(SOFT_RIGHT);
        waitFor("the briefing", () -> GameCanvas.currentScreen instanceof NavigationState && GameCanvas.inputEnabled, 10000);
        press(SOFT_RIGHT);
        waitFor("the shop", () -> GameCanvas.currentScreen instanceof ArmSelectMenu, 5000);
        return (ArmSelectMenu) GameCanvas.currentScreen;
    }

    /** Confirms a shop choice and waits for the result's message to close. */
    static void confirm(ArmSelectMenu shop) {
        press(FIRE);
        waitFor("the shop menu", () -> !(Boolean) field(shop, "popupActive") && GameCanvas.inputEnabled, 3000);
    }

    /** From the shop's first row to the battle. */
    static GameScreen2 startBattle() {
        for (int i = 0; i < 4; i++) press(DOWN);
        press(FIRE);
        waitFor("the battle", () -> GameCanvas.currentScreen instanceof GameScreen2 && GameCanvas.inputEnabled, 10000);
        return (GameScreen2) GameCanvas.currentScreen;
    }

    /** Sends the level thread past its waves, to the boss, and waits for the boss to come down. */
    static GameLevel jumpToBoss(GameScreen2 battle) {
        LevelManager level = battle.levelManager;
        try {
            java.lang.reflect.Field index = LevelManager.class.getDeclaredField("sequenceIndex");
            index.setAccessible(true);
            index.set(level, ((int[]) field(level, "stageSequence")).length + 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        waitFor("the boss", () -> level.boss.playfield.posY > 30, 10000);
        return level.boss;
    }

    /** Presses and releases a key, and returns once a frame has taken it (or input dropped it). */
    static void press(int key) {
        display.keyPressed(key);
        display.keyReleased(key);
        sleep(60);
        waitFor("the key is taken", () -> (Integer) staticField(GameCanvas.class, "pressedKeys") == 0, 3000);
        sleep(40);
    }

    static Object staticField(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void hold(int key, long ms) {
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
        sleep(100);
    }

    static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** The colour (0xRRGGBB) of a point of the phone's screen; -1 before the first frame. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Reads a private field of one of the game's objects. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Counts the points of a rectangle of the screen whose colour passes the test. */
    static int count(IntPredicate colour, int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int k = y; k < y + h; k++) {
                if (colour.test(pixel(i, k))) n++;
            }
        }
        return n;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
