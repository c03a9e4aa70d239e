package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped into a box and typed out one character per draw.
 */
public final class TextPanel {
    private String[] lines;
    private Font font;
    private int x, y, bottom;
    private int shown;
    private int length;

    /**
     * Breaks the text at '\n' and wherever the next character would pass the right edge; lines
     * below the bottom edge are not drawn.
     */
    public void setText(String text, Font font, int x, int y, int right, int bottom) {
        Vector wrapped = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                wrapped.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && x + font.substringWidth(text, start, i - start + 1) > right) {
                wrapped.addElement(text.substring(start, i));
                start = i;
            }
        }
        // Built in locals first: draw() may run on another thread while the text changes.
        String[] newLines = new String[wrapped.size()];
        wrapped.copyInto(newLines);
        int newLength = 0;
        for (int i = 0; i < newLines.length; i++) newLength += newLines[i].length();
        this.font = font;
        this.x = x;
        this.y = y;
        this.bottom = bottom;
        shown = 0;
        length = newLength;
        lines = newLines;
    }

    /** Draws the text typed so far, one character more each call; true once all of it shows. */
    public boolean draw(Graphics g, int color) {
        if (lines == null) return true;
        if (shown < length) shown++;
        g.setFont(font);
        g.setColor(color);
        int left = shown;
        for (int i = 0; i < lines.length && left > 0 && y + (i + 1) * font.getHeight() <= bottom; i++) {
            String line = lines[i].length() > left ? lines[i].substring(0, left) : lines[i];
            g.drawString(line, x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            left -= line.length();
        }
        return shown >= length;
    }

    public void clear() {
        lines = null;
        shown = 0;
        length = 0;
    }
}
