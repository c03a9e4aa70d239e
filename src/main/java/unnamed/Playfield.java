package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy of a wave (types 1 to 6, moved by its AI through Wave) or the body of a level's boss
 * (types 7 to 10, moved and armed by GameLevel). Its render also settles the hits: the player's
 * shots against it, and its shots and body against the player.
 */
public final class Playfield extends ActorSprite implements GameConstants {
    /** What one shot, unit or contact takes from the player. */
    static final int DAMAGE = 5;
    /** Enemy shot velocity per tick for the direction codes 0 to 7 of LevelManager.chooseDirection. */
    private static final int[][] SHOT_STEPS = {{4, 4}, {0, 6}, {-4, 4}, {-6, 0}, {4, -4}, {0, -6}, {-4, -4}, {6, 0}};
    /** Set while a boss attack runs. */
    public static boolean busy;
    public GameScreen2 screen;
    /** The type: 1 to 6 an enemy, 7 to 10 the boss of levels 1 to 4. */
    public int type;
    /** The entity's sprite data, dropped once the entity has finished, so its plan is not reused. */
    public Object spriteData;
    /** An enemy: in play. A boss: an attack runs. */
    public boolean active;
    /** Moves by its velocity each tick. */
    public boolean moving;
    public boolean showing;
    /** Its attack action runs; cleared when the action ends. */
    public boolean announced;
    /** A boss: alive, until its death explosions have ended. */
    public boolean ready;
    public Sprite2 mainSprite;
    public Sprite2[] bullets;
    public Unit[] units;
    /** Shot rows: x, y, live, frame, x and y velocity, stopped, hit the player, burst seen. */
    public int[][] shotData;
    public int[][][] volleyData;
    public int count, doneCount, unitIndex, targetX, targetY;
    public AimCalculator aimer = new AimCalculator();
    public ActorSprite rightPart, leftPart;
    private int velocityX, velocityY, hp;
    /** Takes damage; a boss only from its phase's first tick (clear), while it still comes down. */
    private boolean armed;
    private long lastShotTime, announceTime, lastContactTime;
    private Sprite2 explosion;
    private Sprite2[] blasts;
    private SpriteSequencer blastSequence;

    public Playfield(byte[] data, Image image, int type, GameScreen2 game) {
        super(data, image);
        spriteData = data;
        this.type = type;
        screen = game;
        if (type < 7) {
            hp = type == 6 ? 60 : 20;
            armed = true;
            explosion = new Sprite2(game.explosionImage, 4, 0, 1);
            explosion.frameDelay = 60;
            mainSprite = new Sprite2(type == 6 ? game.airShipBulletImage : game.bulletImage);
            shotData = new int[4][9];
        } else {
            hp = 1000 + 500 * (type - 7);
        }
    }

    /** Shot sprite column for a shot at slope index slot (0 to 89) in an aimer quadrant. */
    public static int frameFor(int slot, int quadrant) {
        if (slot < 23) return 0;
        if (slot > 67) return 2;
        return quadrant == 1 || quadrant == 2 ? 1 : 3;
    }

    public void setVelocity(int x, int y) {
        velocityX = x;
        velocityY = y;
    }

    /** Faces direction code dir and fires in it, at most every 1.5 s. */
    public void setShot(int dir) {
        direction = dir;
        if (System.currentTimeMillis() - lastShotTime > 1500) fire();
    }

    /** Plays the attack action and fires at the player. */
    public void announce() {
        announceTime = System.currentTimeMillis();
        setAction(2);
        direction = screen.levelManager.chooseDirection(2, this);
        fire();
    }

    /** Placed in play. */
    public void refresh() {
        enabled = true;
    }

    /** Finished: it stops and is no longer drawn, though a running explosion plays out. */
    public void reset() {
        active = false;
        moving = false;
        enabled = false;
        spriteData = null;
    }

    /**
     * The boss phase's first tick, while the boss is still above the screen: its attacks start
     * afresh and it can be hit from now on.
     */
    public void clear() {
        shotData = null;
        volleyData = null;
        count = 0;
        doneCount = 0;
        active = false;
        busy = false;
        armed = true;
    }

    public synchronized void takeDamage(int damage) {
        if (!armed || hp <= 0) return;
        hp -= damage;
        if (hp > 0) return;
        if (type < 7) {
            active = false;
            explosion.setPosition(posX - (explosion.getFrameWidth() >> 1), posY - (explosion.getFrameHeight() >> 1));
            explosion.start();
            return;
        }
        blasts = new Sprite2[6];
        for (int i = 0; i < blasts.length; i++) {
            blasts[i] = new Sprite2(screen.bossBlowImage, 7, 0, 1);
            blasts[i].frameDelay = 60;
        }
        blastSequence = new SpriteSequencer(blasts);
        blastSequence.setRegion(left, top, left + getWidth(), top + getHeight());
        blastSequence.setInterval(150);
        blastSequence.start();
    }

    /** An enemy's tick on the level thread: it moves, ends its attack action and moves its shots. */
    void tick() {
        if (moving) move(velocityX, velocityY);
        if (announced && System.currentTimeMillis() - announceTime > 600) {
            announced = false;
            setAction(1);
        }
        for (int i = 0; i < shotData.length; i++) {
            int[] row = shotData[i];
            if (row[2] != 1) continue;
            row[0] += row[4];
            row[1] += row[5];
            if (row[0] < 0 || row[0] > GameCanvas.screenWidth || row[1] < 0 || row[1] > GameCanvas.screenHeight) {
                row[2] = 0;
            }
        }
    }

    private void fire() {
        lastShotTime = System.currentTimeMillis();
        for (int i = 0; i < shotData.length; i++) {
            int[] row = shotData[i];
            if (row[2] == 1) continue;
            row[0] = posX;
            // The airship's gun sits 30 px below its position point.
            row[1] = type == 6 ? posY + 30 : posY;
            row[2] = 1;
            row[4] = SHOT_STEPS[direction & 7][0];
            row[5] = SHOT_STEPS[direction & 7][1];
            row[7] = 0;
            return;
        }
    }

    public void render(Graphics g) {
        ArcherPlayer player = screen.player;
        if (type >= 7) {
            renderBoss(g, player);
            return;
        }
        if (active) {
            update();
            draw(g);
            checkShots(player);
            // Ramming destroys the enemy.
            if (hp > 0 && canHurt(player) && player.collidesWith(this)) {
                player.takeDamage(DAMAGE * 2);
                takeDamage(hp);
            }
        }
        if (explosion.playing) explosion.draw(g);
        drawShots(g, shotData, false, player);
    }

    private void renderBoss(Graphics g, ArcherPlayer player) {
        if (ready) {
            update();
            draw(g);
            if (rightPart != null) {
                rightPart.update();
                rightPart.draw(g);
                leftPart.update();
                leftPart.draw(g);
            }
        }
        int[][] rows = shotData;
        drawShots(g, rows, mainSprite != null && mainSprite.columns > 1, player);
        int[][][] rings = volleyData;
        for (int i = 0; rings != null && i < rings.length; i++) drawShots(g, rings[i], false, player);
        for (int i = 0; bullets != null && i < bullets.length; i++) drawBurst(g, bullets[i], rows, i, player);
        for (int i = 0; units != null && i < units.length; i++) units[i].draw(g);
        if (hp > 0) {
            checkShots(player);
            if (canHurt(player) && player.collidesWith(this)
                    && System.currentTimeMillis() - lastContactTime > 1000) {
                lastContactTime = System.currentTimeMillis();
                player.takeDamage(DAMAGE);
            }
        }
        if (blastSequence != null) {
            blastSequence.paint(g);
            boolean playing = false;
            for (int i = 0; i < blasts.length; i++) playing |= blasts[i].playing;
            if (blastSequence.finished && !playing) ready = false;
        }
    }

    /**
     * A timed shot (level 2 boss) bursts where it stopped. Its row is retired, and counted for the
     * end of the volley, once the burst has played.
     */
    private void drawBurst(Graphics g, Sprite2 burst, int[][] rows, int i, ArcherPlayer player) {
        if (rows != null && i < rows.length && rows[i][6] == 1) {
            int[] row = rows[i];
            int w = burst.getFrameWidth();
            int h = burst.getFrameHeight();
            burst.setPosition(row[0] - (w >> 1), row[1] - (h >> 1));
            if (burst.playing) {
                row[8] = 1;
                if (row[7] == 0 && canHurt(player) && player.hitBy(burst.posX, burst.posY, w, h)) {
                    row[7] = 1;
                    player.takeDamage(DAMAGE);
                }
            } else if (row[8] == 1 && row[2] == 1) {
                row[2] = 0;
                doneCount++;
            }
        }
        if (burst.playing) burst.draw(g);
    }

    private void drawShots(Graphics g, int[][] rows, boolean framed, ArcherPlayer player) {
        if (rows == null || mainSprite == null) return;
        int w = mainSprite.getFrameWidth();
        int h = mainSprite.getFrameHeight();
        for (int i = 0; i < rows.length; i++) {
            int[] row = rows[i];
            if (row[2] != 1 || row[7] == 1) continue;
            int x = row[0] - (w >> 1);
            int y = row[1] - (h >> 1);
            if (canHurt(player) && player.hitBy(x, y, w, h)) {
                // A spent shot is hidden but keeps flying, so the boss still counts it off screen.
                row[7] = 1;
                player.takeDamage(DAMAGE);
                continue;
            }
            mainSprite.frameX = framed ? row[3] : 0;
            mainSprite.setPosition(x, y);
            mainSprite.draw(g);
        }
    }

    /** The player's shots that hit it are spent: each takes its weapon's damage and shows a spark. */
    private void checkShots(ArcherPlayer player) {
        Vector entries = ScrollLayer.entries;
        if (entries == null || player == null || !armed) return;
        synchronized (entries) {
            for (int i = 0; i < entries.size() && hp > 0; i++) {
                Object entry = entries.elementAt(i);
                if (entry instanceof int[]) {
                    strike((int[]) entry, player);
                } else {
                    int[][] group = (int[][]) entry;
                    for (int k = 0; k < group.length; k++) strike(group[k], player);
                }
            }
        }
    }

    private void strike(int[] shot, ArcherPlayer player) {
        if (shot[0] != 1 && hp > 0 && hitBy(shot[1], shot[2], ScrollLayer.spriteWidth, ScrollLayer.spriteHeight)) {
            shot[0] = 1;
            player.fireBullet(shot[1], shot[2]);
            takeDamage(WEAPON_TABLE[GameState.weaponType - 1][2]);
        }
    }

    /** The player is hit only while the battle is being played (not in the victory or defeat). */
    private static boolean canHurt(ArcherPlayer player) {
        return player != null && GameState.state == 1 && GameState.phase == 3 && player.enabled;
    }
}
