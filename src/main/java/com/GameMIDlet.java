/*
 * Starts the game and runs its fixed-rate loop. The constructor loads state and configuration,
 * builds the canvas with its effect and saved menu screens, shows the canvas, and starts a thread
 * on run. The thread calls tick on the canvas each frame until Exit becomes true, then destroys
 * the app. The platform's start and pause calls go to the canvas only while not exiting.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.EffectScene;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.GameState;
import unnamed.MainMenuScreen;

public final class GameMIDlet extends MIDlet implements Runnable {
    public static GameMIDlet    CurGameMIDlet = null;
    public static boolean       Exit          = false;
    public static GameCanvas    CurGameScreen;
    public static Display        display;
    /**
     * Frame period in milliseconds, so 40 gives at most 25 ticks a second.
     */
    public static int            TIMER_PRE_FRAME = 40;
    public static final Font font            = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static  boolean audio=false;
    public GameMIDlet() {
        System.out.println("Total Memory = " + Runtime.getRuntime().totalMemory()
        / 1024 + "(K byte)");
        GameState.init();
        GameConfig.loadExtra("/bin/subChannels.txt");
        GameConfig.load("/bin/sms.txt");
        display = Display.getDisplay(this);
        CurGameScreen = new GameCanvas();
        GameCanvas.effectScreen=new EffectScene();
        GameCanvas.savedScreen=new MainMenuScreen();
        Display.getDisplay(this).setCurrent(CurGameScreen);
        (new Thread(this)).start();
        CurGameMIDlet = this;
    }

    public final void startApp() {
        if(!Exit)
        GameCanvas.resume();
    }

    public final void pauseApp() {
        if(!Exit) {
            GameCanvas.pause();
            // Timer tasks such as the sprite sequencer read this flag and skip their work while
            // paused.
            GameCanvas.paused=true;
        }
    }

    public final void destroyApp(boolean unconditional) {
        System.out.println("App End Free Memory = "
                        + Runtime.getRuntime().freeMemory() / 1024 + "(K byte)");
        this.notifyDestroyed();
    }

    public final void run() {
        try {
            long startTime = 0;
            while (!Exit) {
                startTime = System.currentTimeMillis();
                if (null != CurGameScreen) {
                    CurGameScreen.tick();
                }
                // startTime is reused to hold the tick's elapsed time; a 15 ms tick sleeps 25 ms,
                // and a tick of 40 ms or more does not sleep.
                if ((startTime = System.currentTimeMillis() - startTime)<TIMER_PRE_FRAME) {
                     Thread.sleep(TIMER_PRE_FRAME - startTime);
          }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        destroyApp(true);
    }
}
