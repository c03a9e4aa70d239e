/*
 * Keeps a static list of position snapshots, moves them each frame in GameState.direction by the
 * shared step sizes, and draws them with one Sprite2. The shape of an entry depends on
 * GameState.weaponType: types 1 and 2 store one int[3] of {flag, x, y}, while types 3 and 4 store
 * an int[3][3] of three such rows. record appends snapshots, advanceAll moves entries and drops
 * those off screen, and render draws every row whose flag is not 1. setPosition or setOffsets and
 * setSteps must have been called before record and advanceAll rely on them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollLayer {
    /**
     * A single sprite draws every entry by being moved to each stored position in turn.
     */
    private Sprite2 sprite;
    /**
     * Shared by all instances and overwritten by each constructor; the move methods use it as the
     * off-screen margin.
     */
    public static int spriteWidth;
    public static int spriteHeight;
    /**
     * Pixels moved per advanceAll step, set by setSteps.
     */
    private static int stepX;
    private static int stepY;
    /**
     * Shared by all instances; each element is an int[3] or an int[3][3] whose rows hold a hidden
     * flag at index 0 and x, y at indexes 1 and 2.
     */
    public static Vector entries;
    private int posX;
    private int posY;
    /**
     * Three x and three y values, one for each row that record copies for weapon types 3 and 4.
     */
    private int[] offsetsX;
    private int[] offsetsY;

    public ScrollLayer() {}

    /**
     * Directions 1 to 4 select frame columns 0 to 3. The list is created only if absent, so later
     * instances share the existing one.
     */
    public ScrollLayer(Image image, int frames) {
        sprite = new Sprite2(image, frames, 0, 0);
        sprite.frameX = GameState.direction - 1;
        if (entries == null) {
            entries = new Vector(7);
        }
        spriteWidth = sprite.getFrameWidth();
        spriteHeight = sprite.getFrameHeight();
    }

    public ScrollLayer(Image frameImage, Image altImage, int frames) {
        sprite = new Sprite2(frameImage, altImage, frames, 0, 0);
        sprite.frameX = GameState.direction - 1;
        if (entries == null) {
            entries = new Vector(6);
        }
        spriteWidth = sprite.getFrameWidth();
        spriteHeight = sprite.getFrameHeight();
    }

    public final void resetFrame() {
        // Re-selects the frame column after GameState.direction changes.
        if (sprite != null) sprite.frameX = GameState.direction - 1;
    }

    /**
     * With firing off, the whole list is emptied instead of appended to. Values are copied, so
     * later setPosition or setOffsets calls do not move entries already recorded; weapon types
     * other than 1 to 4 add nothing.
     */
    public final synchronized void record() {
        if (!GameState.fireEnabled) {
            entries.removeAllElements();
            return;
        }
        switch (GameState.weaponType) {
            case 1:
            case 2:
                int[] data = new int[3];
                data[0] = 0;
                data[1] = posX;
                data[2] = posY;
                entries.addElement(data);
                break;
            case 3:
            case 4:
                int[][] groupData = new int[3][3];
                for (int i = 0; i < 3; i++) {
                    groupData[i][0] = 0;
                    groupData[i][1] = offsetsX[i];
                    groupData[i][2] = offsetsY[i];
                }
                entries.addElement(groupData);
                break;
        }
    }

    public static void clearEntries() {
        if (entries != null) entries.removeAllElements();
    }

    /**
     * Because entries is static, this empties and drops the list for every instance; the next
     * constructor recreates it.
     */
    public final void dispose() {
        if (entries != null) entries.removeAllElements();
        entries = null;
        if (sprite != null) sprite.visible = false;
        sprite = null;
        offsetsX = null;
        offsetsY = null;
    }

    /**
     * Steps every entry one frame in the current scroll direction, dropping entries that have left
     * the screen. It walks from the end, so a removal does not skip the next entry.
     */
    public final void advanceAll() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            switch (GameState.weaponType) {
                case 1:
                case 2:
                    moveSingle(i);
                    break;
                case 3:
                case 4:
                    moveGroup(i);
                    break;
            }
        }
    }

    /**
     * Direction 1 moves down, 2 up, 3 left and 4 right, and an entry is removed once it is a full
     * sprite size past the edge. With stepY 6, screen height 320 and sprite height 10, y 326
     * becomes 332, which is over 330, so the entry is removed.
     */
    private static void moveSingle(int index) {
        int[] data = (int[]) entries.elementAt(index);
        switch (GameState.direction) {
            case 1:
                data[2] = data[2] + stepY;
                if (data[2] > GameCanvas.screenHeight + spriteHeight) entries.removeElementAt(index);
                break;
            case 2:
                data[2] = data[2] - stepY;
                if (data[2] < -spriteHeight) entries.removeElementAt(index);
                break;
            case 3:
                data[1] = data[1] - stepX;
                if (data[1] < -spriteWidth) entries.removeElementAt(index);
                break;
            case 4:
                data[1] = data[1] + stepX;
                if (data[1] > GameCanvas.screenWidth + spriteWidth) entries.removeElementAt(index);
                break;
        }
    }

    /**
     * Uses the same directions and margins as moveSingle, applied to all three rows.
     */
    private static void moveGroup(int index) {
        int[][] group = (int[][]) entries.elementAt(index);
        switch (GameState.direction) {
            case 1:
                group[1][2] = group[1][2] + stepY;
                if (group[1][2] > GameCanvas.screenHeight + spriteHeight) group[1][0] = 1;
                group[0][2] = group[0][2] + stepY;
                if (group[0][2] > GameCanvas.screenHeight + spriteHeight) group[0][0] = 1;
                group[2][2] = group[2][2] + stepY;
                // Rows 0 and 1 are only flagged, so drawEntries skips them; row 2 decides when the
                // whole group entry leaves the list.
                if (group[2][2] > GameCanvas.screenHeight + spriteHeight) entries.removeElementAt(index);
                break;
            case 2:
                group[1][2] = group[1][2] - stepY;
                if (group[1][2] < -spriteHeight) group[1][0] = 1;
                group[0][2] = group[0][2] - stepY;
                if (group[0][2] < -spriteHeight) group[0][0] = 1;
                group[2][2] = group[2][2] - stepY;
                if (group[2][2] < -spriteHeight) entries.removeElementAt(index);
                break;
            case 3:
                group[0][1] = group[0][1] - stepX;
                if (group[0][1] < -spriteWidth) group[0][0] = 1;
                group[1][1] = group[1][1] - stepX;
                if (group[1][1] < -spriteWidth) group[1][0] = 1;
                group[2][1] = group[2][1] - stepX;
                if (group[2][1] < -spriteWidth) entries.removeElementAt(index);
                break;
            case 4:
                group[0][1] = group[0][1] + stepX;
                if (group[0][1] > GameCanvas.screenWidth + spriteWidth) group[0][0] = 1;
                group[1][1] = group[1][1] + stepX;
                if (group[1][1] > GameCanvas.screenWidth + spriteWidth) group[1][0] = 1;
                group[2][1] = group[2][1] + stepX;
                if (group[2][1] > GameCanvas.screenWidth + spriteWidth) entries.removeElementAt(index);
                break;
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * The arrays are kept by reference, and each needs at least three values for record.
     */
    public final synchronized void setOffsets(int[] x, int[] y) {
        offsetsX = x;
        offsetsY = y;
    }

    public static void setSteps(int xStep, int yStep) {
        stepX = xStep;
        stepY = yStep;
    }

    public final void render(Graphics g) {
        drawEntries(g);
    }

    /**
     * Any row flagged 1 is skipped. Type 3 draws all three rows alike; type 4 draws the outer rows
     * with drawSelected(g, 2) and the middle row with drawSelected(g, 1).
     */
    private void drawEntries(Graphics g) {
        int index;
        switch (GameState.weaponType) {
            case 1:
            case 2:
                for (index = 0; index < entries.size(); index++) {
                    int[] data = (int[]) entries.elementAt(index);
                    if (data[0] != 1) {
                        sprite.setPosition(data[1], data[2]);
                        sprite.draw(g);
                    }
                }
                return;
            case 3:
                for (index = 0; index < entries.size(); index++) {
                    int[][] group = (int[][]) entries.elementAt(index);
                    if (group[0][0] != 1) {
                        sprite.setPosition(group[0][1], group[0][2]);
                        sprite.draw(g);
                    }
                    if (group[1][0] != 1) {
                        sprite.setPosition(group[1][1], group[1][2]);
                        sprite.draw(g);
                    }
                    if (group[2][0] != 1) {
                        sprite.setPosition(group[2][1], group[2][2]);
                        sprite.draw(g);
                    }
                }
                return;
            case 4:
                for (index = 0; index < entries.size(); index++) {
                    int[][] group = (int[][]) entries.elementAt(index);
                    if (group[0][0] != 1) {
                        sprite.setPosition(group[0][1], group[0][2]);
                        sprite.drawSelected(g, 2);
                    }
                    if (group[1][0] != 1) {
                        sprite.setPosition(group[1][1], group[1][2]);
                        sprite.drawSelected(g, 1);
                    }
                    if (group[2][0] != 1) {
                        sprite.setPosition(group[2][1], group[2][2]);
                        sprite.drawSelected(g, 2);
                    }
                }
                break;
        }
    }
}
