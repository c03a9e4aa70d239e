package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text with a one-pixel shadow in the system font.
 */
public final class TextRenderer {
    private static Font font = Font.getDefaultFont();
    public static int lineHeight = font.getHeight();

    /** size is Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE. */
    public static void setFont(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        lineHeight = font.getHeight();
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /** An anchor with no horizontal part is taken as LEFT, as drawString requires one. */
    public static void drawString(Graphics g, String text, int x, int y, int color, int shadow, int anchor) {
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) anchor |= Graphics.LEFT;
        g.setFont(font);
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
