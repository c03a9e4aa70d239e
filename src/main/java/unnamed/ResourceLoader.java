package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and data from resources and from .pak archives. A .pak holds named entries: an int count,
 * then per entry its name (writeUTF), an int length and the bytes. The last archive opened stays
 * cached until clear().
 */
public final class ResourceLoader {
    private static String pakPath;
    private static Hashtable pakEntries;

    /**
     * Returns null, after printing the error, when the image cannot be read. The bytes are read
     * by GameConfig.readResourceBytes, which works even while the MIDlet is still being
     * constructed.
     */
    public static Image loadImage(String path) {
        try {
            byte[] data = GameConfig.readResourceBytes(path);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image loadImage(String pak, String name) throws IOException {
        byte[] data = loadBytes(pak, name);
        return Image.createImage(data, 0, data.length);
    }

    /** loadImage(pak, name) for callers that take no exception: null when it fails. */
    public static Image loadPakImage(String pak, String name) {
        try {
            return loadImage(pak, name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] loadBytes(String pak, String name) throws IOException {
        if (!pak.equals(pakPath)) {
            byte[] archive = GameConfig.readResourceBytes(pak);
            if (archive == null) throw new IOException(pak + " not found");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(archive));
            Hashtable entries = new Hashtable();
            for (int count = in.readInt(); count > 0; count--) {
                String entryName = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                entries.put(entryName, data);
            }
            pakEntries = entries;
            pakPath = pak;
        }
        byte[] data = (byte[]) pakEntries.get(name);
        if (data == null) throw new IOException(pak + " has no " + name);
        return data;
    }

    /** Drops the cached archive. */
    public static void clear() {
        pakPath = null;
        pakEntries = null;
    }

    /**
     * Draws the w x h region at (srcX, srcY) of the image at (x, y), then sets the clip to
     * (0, 0, clipW, clipH).
     */
    public static void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY,
            int clipW, int clipH) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, clipW, clipH);
    }
}
