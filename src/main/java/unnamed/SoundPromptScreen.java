package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States 0 and 1 show logo frames and state 2 shows the sound prompt. update and paint both switch
 * on the same state.
 */
public final class SoundPromptScreen implements GameScreen {
    // OVERVIEW: Shows the logo frames, then
    // asks whether sound should be turned on.
    private Image[] frames = null; // logo frames
    private short[] frameDelays; // frame delays
    private int state; // scene state
    private long stateStartTime; // time of state update
    private boolean twoLogos; // true: two logo frames.

    // Constructor ------------------------------------------------------------
    // Params: none
    // Desc: initializes prompt screen
    public SoundPromptScreen() {
        super();
        GameCanvas.renderEnabled = true;
        // With no logo list, a blank first logo name or no logo times, the screen goes straight to
        // the prompt.
        if (GameConfig.logoFiles == null
                || GameConfig.logoFiles[0].trim().equals("")
                || GameConfig.logoTimes == null) {
            state = 2; // no splash screen..show prompt directly.
        } else { // load splash screen frames..
            frames = new Image[GameConfig.logoFiles.length];
            // frameDelays is filled once per frame, so logoTimes needs at least as many entries as
            // logoFiles.
            frameDelays = new short[GameConfig.logoTimes.length];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = ResourceLoader.loadImage(GameConfig.logoFiles[i]);
                frameDelays[i] = GameConfig.logoTimes[i];
            }
            // Two logos start at state 0 and show frame 0, then frame 1. Any other count starts at
            // state 1 and shows only frame 0.
            if (GameConfig.logoFiles.length == 2) {
                state = 0;
                twoLogos = true;
            } else {
                state = 1;
            }
        }
        stateStartTime = System.currentTimeMillis();
    }

    // Public Methods ---------------------------------------------------------

    // Params: none
    // Returns: none
    // Desc: updates the prompt screen.
    public final void update() {
        switch (state) {
        case 0:// fall through. (main splash)
        case 1:// fall through. (main splash)
            GameCanvas.inputEnabled = false;
            // With two frames, state is the frame index. With one frame, state 1 maps to index 0,
            // so its delay is frameDelays[0]. Once the delay passes, the state goes on, ending at
            // the prompt (2).
            if ((System.currentTimeMillis() - stateStartTime) > frameDelays[!twoLogos
                    && state == 1 ? 0 : state]) {
                state++;
                stateStartTime = System.currentTimeMillis();
            }
            break;
        case 2:
            GameCanvas.inputEnabled = true;
            if (GameCanvas.inputEnabled
                    && GameCanvas.isPressed(65536)) {//SOFT LEFT
                GameCanvas.inputEnabled = false;
                GameCanvas.renderEnabled = false;
                GameCanvas.updateEnabled = false;
                GameCanvas.midi = new MidiPlayer("/com/mid/menu.mid",
                        "audio/midi", -1);
                GameCanvas.midi.play();
                GameMIDlet.audio = true;
                closePrompt();
            } else if (GameCanvas.inputEnabled
                    && GameCanvas.isPressed(131072)) {//SOFT RIGHT
                GameCanvas.inputEnabled = false;
                GameCanvas.renderEnabled = false;
                GameCanvas.updateEnabled = false;
                GameMIDlet.audio = false;//music off..
                closePrompt();
            }
            break;
        }

    }

    // Params: g- used to draw prompt.
    // Returns: none
    // Desc: renders prompt screen.
    public final void render(Graphics g) {
        // Black is the prompt's clear colour; the logo states override it.
        GameCanvas.clearScreen(0);
        switch (state) {
        case 0:// fall through. (main splash)
        case 1:// fall through. (main splash)
            GameCanvas.clearScreen(0xFF9000);
            g.drawImage(frames[!twoLogos && state == 1 ? 0 : state],
                    GameCanvas.halfWidth, GameCanvas.halfHeight, Graphics.VCENTER
                            | Graphics.HCENTER);
            break;
        case 2: // paint prompt screen.
            g.setFont(GameMIDlet.font);
            g.setColor(0xffffff);
            g.drawString("是否开启声音?", GameCanvas.halfWidth, 20,
                    Graphics.TOP | Graphics.HCENTER);
             g.drawString("是", 10,
                    (GameCanvas.screenHeight - 10), Graphics.BOTTOM
                            | Graphics.LEFT);
             g.drawString("否", (GameCanvas.screenWidth - 10),
                    (GameCanvas.screenHeight - 10), Graphics.BOTTOM
                            | Graphics.RIGHT);
            break;
        }
    }

    // Private Methods --------------------------------------------------------

    // Params: none
    // Returns: none
    // Desc: closes prompt screen.
    private static void closePrompt() {
        // The saved menu is shown first, and render and update are left on.
        GameCanvas.restoreScreen();
        System.gc();
        GameCanvas.renderEnabled = true;
        GameCanvas.updateEnabled = true;
    }
}
