package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A homing unit launched by the level 1 and level 3 bosses. Its 16 actions are directions: action k
 * flies at (k + 1) * 22.5 degrees, clockwise from the right, so 3 is down and 11 is up.
 */
public final class Unit extends BaseScreen {
    private static final int SPEED = 4;
    private GameScreen2 screen;
    /** Launched and not yet counted down by the boss. */
    public boolean alive;
    /** Has struck the player: it is no longer drawn, but flies on until it leaves the screen. */
    private boolean spent;

    public Unit(GameScreen2 screen) {
        super("/res/game/missile/tailMissile.andyliu", "/res/game/missile/tailMissile.png");
        this.screen = screen;
    }

    public void fire() {
        alive = true;
        spent = false;
        setAction(3);
    }

    /** The direction action from (x2, y2) towards (x1, y1). */
    public int directionTo(int x1, int y1, int x2, int y2) {
        return GameLevel.directionOf(x1, y1, x2, y2);
    }

    /** One step along the current direction; a first contact with the player hurts it. */
    public void tick() {
        if (!alive) return;
        int degrees = MathUtil.toFixed((action + 1) * 45) / 2;
        move(MathUtil.fromFixed(MathUtil.cos(degrees) * SPEED), MathUtil.fromFixed(MathUtil.sin(degrees) * SPEED));
        ArcherPlayer player = screen.player;
        if (!spent && player != null && GameState.phase == 3 && player.collidesWith(this)) {
            spent = true;
            player.takeDamage(Playfield.DAMAGE);
        }
    }

    public void draw(Graphics g) {
        if (alive && !spent) {
            update();
            super.draw(g);
        }
    }
}
