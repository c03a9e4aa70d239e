package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by GameCanvas: update runs first in every frame, then render.
 */
public interface GameScreen {
    void update();

    void render(Graphics g);
}
