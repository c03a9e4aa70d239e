/*
 * Runs the game loop on a full-screen canvas and holds all screen, input and transition state in
 * static fields, so screens reach it without a reference. Each tick() first applies any queued
 * screen switch in updateTransitions and then repaints. paint() latches the keys gathered by
 * keyPressed and keyReleased, updates and renders currentScreen, and draws the fade overlay on
 * top. Switches queued by requestSwitch or requestScene take effect on the next tick, either
 * behind the WelcomeScreen or after a fade. The show and restore methods swap currentScreen with
 * savedScreen or savedEffectScreen. While hideNotify has set interrupted, paint draws only a
 * resume message.
 */
package unnamed;

import com.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameScreen {
    /**
     * Played by resume only when GameMIDlet.audio is set; pause and resume skip it while it is
     * null.
     */
    public static MidiPlayer midi;
    public static SceneLoader loader;
    /**
     * Bit sets built from keyMask values: heldKeys has a bit for each key currently down, while
     * pressedKeys and releasedKeys collect events since the last latchKeys.
     */
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    /**
     * Snapshots taken by latchKeys once per painted frame; isHeld and isPressed read these rather
     * than the live sets, so a screen sees the same input for a whole frame.
     */
    public static int frameHeld = 0;
    private static int framePressed = 0;
    /**
     * The screen that paint updates and renders; while it is null, paint skips both the screen and
     * the fade overlay.
     */
    public static GameScreen currentScreen = null;
    public static GameScreen welcomeScreen = null;
    public static GameScreen savedScreen = null;
    public static GameScreen armSelectScreen = null;
    public static GameScreen effectScreen = null;
    public static GameScreen gameScreen = null;
    public static GameScreen savedEffectScreen = null;
    public static GameScreen popup = null;
    public static boolean paused = false;
    /**
     * Set by requestSwitch and consumed by the next updateTransitions; switchKind picks the screen
     * built on the fade path.
     */
    public static boolean switchPending = false;
    public static int switchKind = 0;
    public static Graphics currentGraphics = null;
    /**
     * These three flags gate the input, update and render phases of paint; switches and fades
     * clear them, and the show and restore methods set them again.
     */
    public static boolean inputEnabled = true;
    public static boolean updateEnabled = true;
    public static boolean renderEnabled = true;
    public static boolean fadeEnabled = true;
    public static boolean canPaint = true;
    /**
     * Sends the pending switch through the WelcomeScreen instead of a fade.
     */
    public static boolean loadRequested = false;
    public static boolean fading = false;
    public static boolean transitionsEnabled = true;
    /**
     * fadeType picks the overlay paint draws while fading; fadeStep counts the frames since
     * startFade.
     */
    public static int fadeType = 0;
    public static int fadeStep = 0;
    public static String[] interruptMessages = null;
    public static int frameCount = 0;
    public static boolean interrupted = false;
    /** The overlay turned input on, so resuming turns it off again; kept across overlay frames. */
    private static boolean inputRestored = false;
    /**
     * Set in the constructor so that a view of at most 240x320 is centred on the physical screen.
     */
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static int viewWidth;
    public static int viewHeight;
    private static DeviceConfig config;

    /**
     * Device key codes read from the config; keyMask maps them to bits 4096 through 262144.
     */
    private static final int keyA;
    private static final int keyB;
    private static final int keyC;
    private static final int keyD;
    private static final int keyE;
    private static final int keyF;
    private static final int keyG;

    static {
        // halfWidth and halfHeight are the halves rounded down, so a width of 175 gives 87.
        try {
            config = DeviceConfig.load("/config/nokia.ini", 1);
            screenWidth = config.width;
            screenHeight = config.height;
            halfWidth = screenWidth >> 1;
            halfHeight = screenHeight >> 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        keyA = config.keyA;
        keyB = config.keyB;
        keyC = config.keyC;
        keyD = config.keyD;
        keyE = config.keyE;
        keyF = config.keyF;
        keyG = config.keyG;
    }

    /**
     * At most one branch runs per call, because the first branch clears switchPending.
     */
    private static final void updateTransitions() {
        if (!fadeEnabled) {
            fading = false;
        }
        // Load path: the current screen is parked in savedScreen and the WelcomeScreen becomes
        // current with every phase off; restoreScreen or returnToSaved brings the parked screen
        // back later.
        if (loadRequested && switchPending) {
            inputEnabled = false;
            updateEnabled = false;
            renderEnabled = false;
            savedScreen = currentScreen;
            welcomeScreen = null;
            welcomeScreen = new WelcomeScreen();
            clearKeys();
            switchPending = false;
            currentScreen = welcomeScreen;
            loadRequested = false;
        }
        // The fade path waits while a fade is running, so a switch queued mid-fade is applied on
        // the first tick after the fade ends. The old screen is cleared before the new one is
        // constructed.
        if (!loadRequested && switchPending && !fading) {
            inputEnabled = false;
            updateEnabled = false;
            renderEnabled = false;
            clearKeys();
            switchPending = false;
            currentScreen = null;
            if (transitionsEnabled) startFade(4);
            frameCount = 0;
            // Only kind 1 builds a screen; any other kind leaves currentScreen null.
            switch (switchKind) {
                case 1:
                    currentScreen = new SoundPromptScreen();
                    break;
                default:
                    currentScreen = null;
                    break;
            }
            System.gc();
        }
    }

    /**
     * Re-enables all three phases. Because savedScreen is cleared here, a second call sets
     * currentScreen to null.
     */
    public static void restoreScreen() {
        currentScreen = null;
        currentScreen = savedScreen;
        savedScreen = null;
        inputEnabled = true;
        updateEnabled = true;
        renderEnabled = true;
    }

    /**
     * armSelectScreen must hold an ArmSelectMenu for the cast to succeed. It is refreshed before
     * it becomes current, and any parked screen is discarded.
     */
    public static void showArmSelect() {
        currentScreen = null;
        savedScreen = null;
        ((ArmSelectMenu) armSelectScreen).refresh();
        currentScreen = armSelectScreen;
        System.gc();
        inputEnabled = true;
        updateEnabled = true;
        renderEnabled = true;
    }

    /**
     * Parks the current screen in savedScreen before switching, so restoreScreen or returnToSaved
     * can return to it.
     */
    public static void showGameScreen() {
        savedScreen = null;
        savedScreen = currentScreen;
        currentScreen = null;
        currentScreen = gameScreen;
        System.gc();
        inputEnabled = true;
        updateEnabled = true;
        renderEnabled = true;
    }

    /**
     * The caller is parked in savedEffectScreen, which is separate from savedScreen, so showing an
     * effect leaves any screen parked there untouched. effectScreen must hold an EffectScene.
     */
    public static void showEffect(int effectId) {
        savedEffectScreen = null;
        savedEffectScreen = currentScreen;
        ((EffectScene) effectScreen).setEffect(effectId);
        currentScreen = effectScreen;
        inputEnabled = true;
        renderEnabled = true;
        updateEnabled = true;
    }

    /**
     * The current screen is written back into effectScreen before control returns to the parked
     * caller.
     */
    public static void restoreEffectScreen() {
        effectScreen = currentScreen;
        currentScreen = savedEffectScreen;
        savedEffectScreen = null;
        System.gc();
        inputEnabled = true;
        renderEnabled = true;
        updateEnabled = true;
    }

    /**
     * For a 360x640 screen, the view is 240x320 and the offsets are (360-240)>>1 = 60 and
     * (640-320)>>1 = 160. The constructor ends by queuing kind 1, which the first tick turns into
     * a SoundPromptScreen after a fade.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        config = null;
        viewWidth = screenWidth >= 240 ? 240 : screenWidth;
        viewHeight = screenHeight >= 320 ? 320 : screenHeight;
        offsetX = screenWidth >= viewWidth ? screenWidth - viewWidth >> 1 : screenWidth - viewWidth;
        offsetY = screenHeight >= viewHeight ? screenHeight - viewHeight >> 1 : screenHeight - viewHeight;
        System.gc();
        requestSwitch(1);
    }

    /**
     * Digits 0 to 9 map to 1 through 512, pound to 1024, star to 2048 and any other code to 0,
     * which changes no set. Configured codes are tested first, so a configured code equal to a
     * standard one takes the configured bit.
     */
    private static final int keyMask(int keyCode) {
        if (keyCode == keyA) return 4096;
        if (keyCode == keyB) return 8192;
        if (keyCode == keyC) return 16384;
        if (keyCode == keyD) return 32768;
        if (keyCode == keyF) return 65536;
        if (keyCode == keyG) return 131072;
        if (keyCode == keyE) return 262144;
        switch (keyCode) {
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * While input is off, every set is wiped, including keys still held, so a key held across a
     * switch must be pressed again.
     */
    public final void keyPressed(int key) {
        if (!inputEnabled) {
            clearKeys();
            return;
        }
        int mask = keyMask(key);
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    public final void keyReleased(int key) {
        if (!inputEnabled) {
            clearKeys();
            return;
        }
        int mask = keyMask(key);
        releasedKeys |= mask;
        heldKeys &= ~mask;
    }

    public static final void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * pressedKeys is cleared here, so a press is reported for one frame only; heldKeys stays set
     * until keyReleased.
     */
    private static void latchKeys() {
        framePressed = pressedKeys;
        frameHeld = heldKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public static final void resetLatched() {
        framePressed = 0;
        frameHeld = 0;
    }

    /**
     * Returns true if any bit of the mask was pressed in the latched frame; for example, 32 | 1
     * matches key 5 or key 0.
     */
    public static final boolean isPressed(int bits) {
        if ((framePressed & bits) != 0) return true;
        return false;
    }

    public static final boolean isHeld(int bits) {
        if ((frameHeld & bits) != 0) return true;
        return false;
    }

    /**
     * Input is cut at once, and the switch itself runs on the next tick.
     */
    public static final void requestSwitch(int kind) {
        inputEnabled = false;
        clearKeys();
        switchPending = true;
        switchKind = kind;
    }

    /**
     * Every scene but the sound prompt is built behind the loading screen, so the load flag is set
     * before the switch is queued.
     */
    public static final void requestScene(int id) {
        loadRequested = true;
        requestSwitch(id);
    }

    /** The MIDlet is paused: timer tasks idle and the menu music stops. */
    public static final void pause() {
        GameState.halted = true;
        if (midi != null) midi.pause();
    }

    /** Also runs at launch, before anything is loaded. */
    public static final void resume() {
        paused = false;
        GameState.halted = false;
        if (midi != null && GameMIDlet.audio) midi.play();
    }

    /**
     * Types 1 and 0 are replaced by a random pick: abs(nextInt() % 3) is 0 to 2, so type 1 becomes
     * 3, 5 or 7 and type 0 becomes 2, 4 or 6. For nextInt() = -7 the pick is 1, which gives 5 or
     * 4.
     */
    private static void startFade(int type) {
        fading = true;
        fadeType = type;
        fadeStep = 0;
        interruptMessages = null;
        if (fadeType == 1) {
            fadeType = Math.abs(new Random().nextInt() % 3) * 2 + 3;
        } else if (fadeType == 0) {
            fadeType = Math.abs(new Random().nextInt() % 3) * 2 + 2;
        }
        if (fading) {
            inputEnabled = false;
            updateEnabled = false;
            renderEnabled = false;
        }
    }

    public final void update() {
    }

    public final void render(Graphics g) {
    }

    /**
     * Unlike restoreScreen, it keeps savedScreen, also drops welcomeScreen, and leaves
     * renderEnabled unchanged.
     */
    public static final void returnToSaved() {
        currentScreen = null;
        currentScreen = savedScreen;
        welcomeScreen = null;
        inputEnabled = true;
        updateEnabled = true;
    }

    public final void paint(Graphics g) {
        try {
            // Exceptions are printed and swallowed, so a failing frame is only skipped.
            if (!canPaint) return;
            currentGraphics = g;
            // Input is forced on long enough to read the resume key; inputRestored records that it
            // must be turned off again afterwards.
            if (interrupted) {
                latchKeys();
                TextRenderer.setFont(Font.SIZE_SMALL);
                boolean wasDisabled = false;
                if (!updateEnabled) {
                    wasDisabled = true;
                    updateEnabled = false;
                }
                if (!inputEnabled) {
                    inputEnabled = true;
                    inputRestored = true;
                }
                // center key or key 5 resumes
                if (isPressed(262176)) {
                    // The mask 262176 is keyE's bit 262144 plus key 5's bit 32.
                    interrupted = false;
                    if (inputRestored) inputEnabled = false;
                    inputRestored = false;
                    if (wasDisabled) updateEnabled = false;
                    else updateEnabled = true;
                }
                clearScreen(0);
                drawMessages(g, new String[]{"游戏被中断", "按中键/5键继续"});
                return;
            }

            if (currentScreen != null) {
                // Keys are latched only when input is enabled, so screens see no keys during
                // switches and fades.
                if (inputEnabled) latchKeys();
                else clearKeys();
                if (updateEnabled) currentScreen.update();
                // update can release the screen (ArmSelectMenu does), so it is checked again.
                if (renderEnabled && currentScreen != null) currentScreen.render(g);
                frameCount++;

                // The fade is drawn over the rendered screen with the clip reset, and it holds
                // input and update off on every frame until it finishes.
                if (fading) {
                    int symbolSize = 0;
                    resetClip();
                    g.setColor(0);
                    inputEnabled = false;
                    updateEnabled = false;
                    switch (fadeType) {
                        case 4:
                            // Two black bars retreat from the middle by 8 pixels per step. On a
                            // 320-high screen the top bar is 160 - 8*step high and the bottom bar
                            // starts at 160 + 8*step, so at step 20 both are empty and the fade
                            // ends.
                            currentGraphics.fillRect(0, 0, screenWidth, (screenHeight >> 1) - (fadeStep << 3));
                            currentGraphics.fillRect(0, (screenHeight >> 1) + (fadeStep << 3), screenWidth, (screenHeight >> 1) - (fadeStep << 3));
                            if (fadeStep << 3 >= screenHeight >> 1) {
                                fading = false;
                                inputEnabled = true;
                                updateEnabled = true;
                            }
                            break;
                    }
                    fadeStep++;
                }
            }
            if (System.currentTimeMillis() < 5000L) System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void tick() {
        // The switch is applied before the repaint is requested, so the next paint already sees
        // the new screen.
        updateTransitions();
        repaint(0, 0, screenWidth, screenHeight);
    }

    public static final void drawMessages(Graphics g, String[] lines) {
        // The block takes lineHeight+1 per line plus one spare line and is centred vertically. For
        // height 320, lineHeight 12 and two lines, (320 - 13*3)>>1 = 140, so the lines sit at y
        // 140 and 153, each centred horizontally and drawn in white.
        int baseY = screenHeight - (TextRenderer.lineHeight + 1) * (lines.length + 1) >> 1;
        for (int index = 0; index < lines.length; index++) {
            TextRenderer.drawString(g, lines[index], screenWidth - TextRenderer.stringWidth(lines[index]) >> 1, baseY + (TextRenderer.lineHeight + 1) * index, 16777215, 0, Graphics.TOP);
        }
    }

    public static final void resetClip() {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void fillScreen(int color) {
        currentGraphics.setColor(color);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final void clearScreen(int color) {
        // Unlike fillScreen, this resets the clip first, so a clip left by a screen does not limit
        // the fill.
        resetClip();
        currentGraphics.setColor(color);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void hideNotify() {
        // Only when GameState.gameRunning is false does hiding the canvas mark the game
        // interrupted.
        if (!GameState.gameRunning) {
            clearKeys();
            interrupted = true;
        }
    }

    public final void showNotify() {
        // Clears the latched keys so that a key latched before hiding cannot resume the game at
        // once.
        if (!GameState.gameRunning) resetLatched();
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }
}
