package unnamed;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class SpriteSequencer {
    // OVERVIEW: manages a collection of sprites.
    // and cycles through them.

    private int regionLeft; // drawing boundary for all sprites.
    private int regionTop; // drawing boundary for all sprites.
    private int regionRight; // drawing boundary for all sprites.
    private int regionBottom; // drawing boundary for all sprites.
    private int count; // number of sprites used.
    private int posX; // used to position a sprite.
    private int posY; // used to position a sprite.
    private int index; // current index.
    private int interval = 100; // time interval.
    private Sprite2[] sprites; // collection of sprites used.
    public boolean finished; // is animation finished?
    private Random random; // random number generator.
    private Timer timer; // manages time accumulation.

    // Constructor(s) ---------------------------------------------------------
    public SpriteSequencer() {
        super();
    }

    // Params: sprites - collection of sprites used.
    // Desc: initializes sprites to use.
    public SpriteSequencer(Sprite2[] sprites) {
        super();
        random = new Random();
        timer = new Timer();
        if (sprites != null) {
            count = sprites.length;
            this.sprites = sprites;
        }
    }

    // Public Methods ---------------------------------------------------------

    // Params: left- left most pixel of allowed region.
    // top- top most pixel of allowed region.
    // right- right most pixel of allowed region.
    // bottom- bottom most pixel of allowed region.
    // Desc: initializes walking region.
    public final void setRegion(int left, int top, int right, int bottom) {
        regionLeft = left;
        regionTop = top;
        regionRight = right;
        regionBottom = bottom;
    }

    // Params: none
    // Returns: none
    // Desc: starts playback of
    // sprite sequences.
    public final void start() {
        // Runs on the Timer thread, not the game tick thread. While paused, each run returns
        // early, but the schedule keeps going.
        TimerTask tt = new TimerTask() {
            public final void run() {
                if (GameCanvas.paused) {
                    return;
                }
                pickPosition();
                sprites[index].setPosition(posX, posY);
                sprites[index].start();
                index++;
                // drop out of arrays.
                if (index >= count) {
                    finished = true;
                    timer.cancel(); // stop timer.
                }
            }
        };
        // first run after count msecs, then every interval msecs.
        timer.schedule(tt, count, interval);
    }

    // Params: i- time interval for
    // playback, in msecs between simultaneous
    // sprite playback.
    // Returns: none
    // Desc: sets playback interval
    // between sprites being played..
    public final void setInterval(int i) {
        // Takes effect only on a later start. Zero or negative keeps the previous value.
        if (i > 0) {
            interval = i;
        }
    }

    // Params: none
    // Returns: none
    // Desc: chooses x and y position for
    // the next sprite to play.
    private final void pickPosition() {
        // x position computation.
        posX = (regionLeft + Math.abs((random.nextInt() % (regionRight - regionLeft - sprites[0]
                .getFrameWidth()))));
        // Each coordinate is the region start plus |random mod (region size - frame size)|, using
        // sprite 0's frame size. With left 10, right 100 and width 20, x falls in 10..79. The region
        // size must not equal the frame size, or the mod divides by zero.
        posY = (regionTop + Math.abs((random.nextInt() % (regionBottom - regionTop - sprites[0]
                .getFrameHeight()))));
    }

    // Params: g- graphics context for drawing
    // Returns: none
    // Desc: draws all active sprite sequences.
    public final void paint(Graphics g) {
        // Draws only the sprites whose playing flag is set.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].playing) {
                sprites[i].draw(g);
            }
        }
    }
}
