package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animated from sprite data (.jdoe, .samlee, .andyliu). The data, all shorts read with
 * DataInputStream, is: the frame count, then per frame its rectangle in the image (x, y, w, h) and
 * the offset of its top-left corner from the position point; the action count, then per action
 * its step count and per step a frame index and a duration in ms; last the collision box (x, y,
 * w, h) relative to the position point.
 */
public class ActorSprite extends Actor {
    protected Image image;
    private short[][] frames;
    private short[][] actions;
    private short[] box;
    protected int action;
    private int step;
    private long stepTime;
    /** Top-left corner of the current frame on the screen. */
    public int left;
    public int top;
    /** Collisions count only while enabled. */
    public boolean enabled = true;

    public ActorSprite() {
    }

    public ActorSprite(byte[] data, Image image) {
        load(data, image);
    }

    final void load(byte[] data, Image image) {
        this.image = image;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            frames = new short[in.readShort()][6];
            for (int i = 0; i < frames.length; i++) {
                for (int k = 0; k < 6; k++) frames[i][k] = in.readShort();
            }
            actions = new short[in.readShort()][];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = new short[in.readShort() * 2];
                for (int k = 0; k < actions[i].length; k++) actions[i][k] = in.readShort();
            }
            box = new short[4];
            for (int k = 0; k < 4; k++) box[k] = in.readShort();
        } catch (IOException e) {
            throw new IllegalArgumentException("bad sprite data: " + e);
        }
        setAction(0);
    }

    /** Starts action n from its first step; the running action is left as it is. */
    public void setAction(int n) {
        if (n != action || stepTime == 0) {
            action = n;
            step = 0;
            stepTime = System.currentTimeMillis();
        }
        place();
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        place();
    }

    public void move(int dx, int dy) {
        setPosition(posX + dx, posY + dy);
    }

    /** Goes on to the next step of the action once the current one has lasted its time. */
    public void update() {
        short[] steps = actions[action];
        if (System.currentTimeMillis() - stepTime >= steps[step % (steps.length / 2) * 2 + 1]) {
            step = (step + 1) % (steps.length / 2);
            stepTime = System.currentTimeMillis();
            place();
        }
    }

    public void draw(Graphics g) {
        short[] frame = frame();
        ResourceLoader.drawClipped(g, image, left, top, frame[2], frame[3], frame[0], frame[1],
                GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public int getWidth() {
        return frame()[2];
    }

    public int getHeight() {
        return frame()[3];
    }

    /** Right edge of the collision box, relative to the position point. */
    public int getRightEdge() {
        return box[0] + box[2];
    }

    /** Bottom edge of the collision box, relative to the position point. */
    public int getBottomEdge() {
        return box[1] + box[3];
    }

    /** Whether the collision box overlaps the w x h rectangle at (x, y) on the screen. */
    public boolean hitBy(int x, int y, int w, int h) {
        int boxX = posX + box[0];
        int boxY = posY + box[1];
        return enabled && x < boxX + box[2] && boxX < x + w && y < boxY + box[3] && boxY < y + h;
    }

    public boolean collidesWith(ActorSprite other) {
        return other != null && other.enabled
                && hitBy(other.posX + other.box[0], other.posY + other.box[1], other.box[2], other.box[3]);
    }

    /** The step is taken modulo the action's length: another thread may have just changed it. */
    private short[] frame() {
        short[] steps = actions[action];
        return frames[steps[step % (steps.length / 2) * 2]];
    }

    private void place() {
        short[] frame = frame();
        left = posX + frame[4];
        top = posY + frame[5];
    }
}
