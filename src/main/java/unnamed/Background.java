/*
 * Fills the screen with one tile image repeated in a grid. Each update moves the grid down one
 * pixel, and render draws it from the current offset; after release, update and render do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battlefield: a tile image repeated down the screen and scrolled down 1 px per frame.
 */
public final class Background {
    private Image tile;
    private int offset;

    public Background() {
        tile = ResourceLoader.loadImage("/res/game/background.png");
    }

    public void update() {
        if (tile != null) offset = (offset + 1) % tile.getHeight();
    }

    public void render(Graphics g) {
        if (tile == null) return;
        // Starts one tile above the offset so the top strip stays filled: with a tile height of 32
        // and offset 5, the first row is at -27 and covers rows 0 to 4.
        for (int y = offset - tile.getHeight(); y < GameCanvas.screenHeight; y += tile.getHeight()) {
            for (int x = 0; x < GameCanvas.screenWidth; x += tile.getWidth()) {
                g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void release() {
        tile = null;
    }
}
