package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared parts of the menu screens. An instance loads the description panel of the shop; the
 * drawing methods need none and are used by the main menu and the battle too.
 */
public final class SceneLoader {
    /** Height of the title bar: screen content starts below it. */
    public static int contentTop = 24;
    public static BaseScreen panel;

    public SceneLoader() {
        panel = new BaseScreen("/res/selectEco/panel.samlee", "/res/selectEco/panel.png");
    }

    /** The title bar image at the top, centred or at the left edge. */
    public static void drawTitle(Graphics g, Image title, boolean centred) {
        g.drawImage(title, centred ? (GameCanvas.screenWidth - title.getWidth()) >> 1 : 0,
                (contentTop - title.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /** A tile of the panel's half see-through dark fill. */
    private static Image fill;

    /**
     * A see-through dark box with a light border: what lies under it shows at half strength, so a
     * highlight leaves its entry readable, and a box drawn each frame over the last one fades
     * what it covered within a few frames.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        if (fill == null) {
            int[] argb = new int[16 * 16];
            for (int i = 0; i < argb.length; i++) argb[i] = 0x80102040;
            fill = Image.createRGBImage(argb, 16, 16, true);
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int i = x; i < x + w; i += 16) {
            for (int k = y; k < y + h; k += 16) g.drawImage(fill, i, k, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(0x80A0E0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A message box: the box and the text (lines split at '\n') when asked for, and the 是 and 否
     * choices at its bottom corners, the one chosen by yes in yellow.
     */
    public static void drawDialog(Graphics g, String text, int x, int y, int w, int h, boolean box,
            boolean message, boolean showYes, boolean showNo, boolean yes) {
        if (box) drawPanel(g, x, y, w, h);
        g.setFont(GameMIDlet.font);
        int lineHeight = GameMIDlet.font.getHeight();
        if (message && text != null) {
            int lineY = y + 4;
            for (int start = 0; start <= text.length(); lineY += lineHeight) {
                int end = text.indexOf('\n', start);
                if (end < 0) end = text.length();
                g.setColor(0xFFFFFF);
                g.drawString(text.substring(start, end), x + (w >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
                start = end + 1;
            }
        }
        if (showYes) {
            g.setColor(yes ? 0xFFFF00 : 0x808080);
            g.drawString("是", x + 6, y + h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (showNo) {
            g.setColor(yes ? 0x808080 : 0xFFFF00);
            g.drawString("否", x + w - 6, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Drops the panel; the next shop builds a new SceneLoader. */
    public static void clear() {
        panel = null;
        GameCanvas.loader = null;
    }
}
