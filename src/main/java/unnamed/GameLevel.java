/*
 * Runs the boss fight of one stage, ids 7 to 10, on a Playfield that holds the enemy sprite, the
 * shot tables and the units. The constructor sets up the playfield for the stage, update sends
 * each frame to that stage's routine, and render draws the playfield. For stages 7 to 9 the
 * routine lowers the enemy onto the screen and follows the player. Once the enemy has been idle
 * for three seconds, the routine picks one of three attack patterns and starts it as a pair of
 * java.util.Timer tasks: a spawner that writes shot rows or launches units, and a mover that moves
 * them. The mover ends the attack when its shots or units have left the screen, and clears
 * playfield.active, the static Playfield.busy and trackingLocked so the next pick can happen. The
 * frame thread and the timer threads share playfield.count, doneCount, the shot arrays and the
 * static enemiesDown and paused.
 */
package unnamed;

import com.GameMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The timer tasks read the attack fields below (volleySize, spacing, attackPeriod, moveInterval,
 * timedShots, rapidFire) when they run, so each pattern must write them before it calls its start
 * method.
 */
public final class GameLevel {

    /* Units of the current barrage that have left the screen. */
    public static int enemiesDown;

    /**
     * Set when any attack starts. The tracking code in updateTargeting and updateTanks reads it,
     * so the enemy holds its place while shots leave from the fixed origin. The volley spawner
     * clears it once all rows are written, and the ring and barrage movers clear it when their
     * attack ends.
     */
    private boolean trackingLocked;

    /**
     * Time of the last pattern pick. A new pick needs more than 3000 ms to have passed since this
     * value, with the playfield inactive and Playfield.busy clear.
     */
    public long lastSpawnTime;

    /**
     * Reset at each pick and again when the attack fires. The chosen pattern waits 1000 ms from it
     * before firing, or 1500 ms for pattern 2.
     */
    public long lastAttackTime;

    /**
     * When true, the volley spawner skips aiming and gives each shot the velocity 0, 7, so the
     * shots fall straight down. Every stage 8 pick sets it. For tanks, pattern 1 sets it and
     * pattern 0 clears it.
     */
    private boolean rapidFire;

    /**
     * When true, shotTimes records the time each volley shot is emitted, so the mover can stop
     * that shot two seconds later.
     */
    private boolean timedShots;

    /**
     * Static, so its value carries over from one level to the next. While it is true, update skips
     * the stage routine.
     */
    public static boolean paused;

    /**
     * Timestamps in milliseconds. A timed volley indexes them by shot row and a barrage by unit.
     * The 2000 ms stop and the 3000 ms turn-back are both measured from them.
     */
    private long[] shotTimes;

    /**
     * Milliseconds between spawner ticks of a volley or barrage.
     */
    private int attackPeriod;

    /**
     * Milliseconds between mover ticks. Each tick moves every live shot or unit by one step.
     */
    private int moveInterval;

    /**
     * Horizontal gap in pixels between the two shots of one volley tick. In a barrage it is the
     * gap between units, since unit n is placed at x + n * spacing.
     */
    private int spacing;

    /**
     * Number of rows in a volley's shotData, and the number of retired shots that ends the volley.
     */
    private int volleySize;

    /**
     * Number of units a barrage launches and must count down before it ends. It comes from the
     * unit array for stages 7 and 9, and turret pattern 2 sets it to 2.
     */
    private int waveSize;

    /**
     * When true, the volley spawner writes a frame index for each shot into column 3, chosen from
     * the aimer's quadrant. Only updateTargeting sets it, and the stage 8 and 9 picks clear it.
     */
    private boolean attackPending;

    /**
     * Chooses both the constructor setup and the routine that update runs. Only 7 to 10 have
     * either.
     */
    private int stageId;

    /**
     * One flag per pattern. A flag becomes 1 once its pattern has fired in the current cycle, and
     * all three go back to 0 when the used count reaches 3.
     */
    private int[] patternUsed = new int[] { 0, 0, 0 };

    /**
     * A pattern pick arms it and the attack clears it when it fires, so each pick fires at most
     * one attack. While it is false, updateTanks also turns the tank to face the player.
     */
    private boolean canAct;

    /**
     * Gives the directions for the ring and spawn-timer attacks. Its computeAimRaw results become
     * the velocity of each shot.
     */
    private AimCalculator primaryAim;

    private AimCalculator secondaryAim;

    /**
     * Created only for stage 10, which updateAnimator drives. For other stages it is null.
     */
    private Animator animator;

    /**
     * Index 0 to 2 of the attack chosen at the last pick. The stage routine switches on it every
     * frame.
     */
    private int pattern;

    /**
     * One flag per barrage unit. It becomes 1 once the unit is 3000 ms past launch, and from then
     * on the unit steers toward x = -10 instead of toward the player.
     */
    private int[] returning;

    /**
     * dispose sets it, but render overwrites it with playfield.ready after each draw.
     */
    public boolean finished;

    public Playfield playfield;

    /**
     * Builds the playfield from the blob and the tile image, places it above the top edge, and
     * gives it the sprite, aim targets and units the stage needs. Stages 7 and 9 need units for
     * their barrage, stage 8 needs ten bullets for its timed volley, and stage 10 needs an
     * Animator. Any other stageId gets only the playfield.
     */
    public GameLevel(byte[] blob, Image tiles, int stageId, GameScreen2 field) {
        playfield = new Playfield(blob, tiles, stageId, field);

        this.stageId = stageId;

        // Starts above the top edge by the height plus 20. With a height of 60 the start is -80.
        // The stage routine then moves the enemy down 3 px per frame, so it passes y = 40 after 41
        // frames (-80 + 3 * 41 = 43).
        playfield.setPosition(100, -playfield.getHeight() - 20);
        // Starting the spawn clock here makes the first attack wait at least three seconds.
        lastSpawnTime = System.currentTimeMillis();

        switch (stageId) {

            case 7:
                playfield.mainSprite = new Sprite2(field.boss1BulletImage, 4, 0, 0);
                primaryAim = new AimCalculator();
                primaryAim.setTarget(10, 10);
                // Two units, so the turret barrage launches two, and waveSize takes this length
                // below.
                playfield.units = new Unit[] { new Unit(field), new Unit(field)

                };

                waveSize = playfield.units.length;
                break;

            case 8:
                playfield.setAction(1);
                playfield.mainSprite = new Sprite2(field.boss1BulletImage, 0, 0, 0);
                // There are ten bullets, one per volley shot, because the volley mover starts
                // bullets[i] for every index below volleySize (10).
                playfield.bullets = new Sprite2[] {

                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1),
                        new Sprite2(field.blowBulletImage, 4, 0, 1)

                };

                for (int i = 0; i < playfield.bullets.length; ++i) {
                    playfield.bullets[i].frameDelay = 60;
                }

                primaryAim = new AimCalculator();
                primaryAim.setTarget(10, 10);
                break;

            case 9:
                playfield.mainSprite = new Sprite2(field.boss3BulletImage, 0, 0, 0);
                primaryAim = new AimCalculator();
                primaryAim.setTarget(10, 10);
                // Three units, so the tank barrage launches three, and waveSize becomes 3.
                playfield.units = new Unit[] {

                        new Unit(field),
                        new Unit(field),
                        new Unit(field)

                };

                waveSize = playfield.units.length;
                break;

            case 10:
                playfield.mainSprite = new Sprite2(field.boss3BulletImage, 0, 0, 0);
                animator = new Animator(field, this);
                primaryAim = new AimCalculator();
                primaryAim.setTarget(5, 5);
                animator.state = 1;
                // Stage 10 starts near the centre, halfWidth minus 20 across, and sits above the
                // top edge by its height plus 10. From here on only the Animator moves it.
                playfield.setPosition(GameCanvas.halfWidth - 20, -playfield.getHeight() - 10);
                secondaryAim = new AimCalculator();
                secondaryAim.setTarget(4, 4);
                break;
        }

        // render copies ready into finished, so finished reads true from the first draw on.
        playfield.ready = true;
        // paused is static, so this clears any pause left over from an earlier level.
        paused = false;
    }

    /**
     * Clears the playfield and marks the level finished. The next render call sets finished from
     * playfield.ready again.
     */
    public final void dispose() {
        playfield.clear();
        finished = true;
    }

    /**
     * Called once per frame. When GameMIDlet.Exit is set, nothing runs. GameState.state 2 and 3
     * only clear playfield.active, state 4 does nothing, and any other state runs the stage
     * routine unless the level is paused.
     */
    public final void update() {
        if (GameMIDlet.Exit) {
            return;
        }

        switch (GameState.state) {

            default:
                if (!paused) {
                    // A stageId outside 7 to 10 makes this a no-op.
                    switch (stageId) {

                        case 7:
                            updateTurrets();
                            break;

                        case 8:
                            updateBoss();
                            break;

                        case 9:
                            updateTanks();
                            break;

                        case 10:
                            updateAnimator();
                            break;

                    }
                }
                break;

            case 2:
            case 3:
                // The volley spawner and mover act only while active is true, so these states halt
                // a running volley.
                playfield.active = false;
                break;

            case 4:
                break;
        }
    }

    /**
     * Until the enemy is below y = 40 it only moves down 3 px per frame. After that,
     * updateTargeting follows the player and makes the pick, and the switch fires the chosen
     * pattern once its delay has passed and canAct is still armed.
     */
    private final void updateTurrets() {
        if (playfield.posY > 40) {

            updateTargeting();

            switch (pattern) {

                case 0:
                    // Pattern 0 is an aimed volley of ten shots, two per 150 ms tick, 85 px apart,
                    // starting from posX - 45 and moved every 20 ms. The spawner ticks at 10, 160,
                    // 310, 460 and 610 ms and writes rows 0 to 9. The tick at 760 ms unlocks
                    // tracking.
                    if (System.currentTimeMillis() - lastAttackTime > 1000 &&
                        canAct) {

                        lastAttackTime = System.currentTimeMillis();
                        canAct = false;

                        timedShots = false;
                        volleySize = 10;
                        spacing = 85;
                        attackPeriod = 150;
                        moveInterval = 20;
                        patternUsed[0] = 1;
                        startVolleyTimers(playfield.posX - 45, playfield.posY + 20);

                    }
                    break;

                case 1:
                    if (System.currentTimeMillis() - lastAttackTime > 1000 &&
                        canAct) {

                        lastAttackTime = System.currentTimeMillis();
                        canAct = false;
                        patternUsed[1] = 1;
                        // Pattern 1 is the ring attack: up to five rings of 18 shots each.
                        startShotTimers();

                    }
                    break;

                case 2:
                    if (System.currentTimeMillis() - lastAttackTime > 1500 &&
                        canAct) {

                        lastAttackTime = System.currentTimeMillis();
                        // updateTargeting's pick has already set busy. The barrage mover acts only
                        // while it stays true.
                        Playfield.busy = true;
                        canAct = false;
                        waveSize = 2;
                        spacing = 85;
                        attackPeriod = 500;
                        moveInterval = 50;
                        patternUsed[2] = 1;
                        // Pattern 2 sends out two units 500 ms apart, the second 85 px to the
                        // right of the first, and steers each one every 50 ms.
                        startBarrageTimers(playfield.posX - 45, playfield.posY + 20);

                    }
                    break;
            }

        } else {
            playfield.move(0, 3);
        }
    }

    /**
     * Works like updateTurrets, but the tank tracks the player and picks its pattern itself
     * instead of calling updateTargeting, and it turns to face the player through directionOf.
     */
    private final void updateTanks() {
        if (playfield.posY > 40) {
            // The tank follows the player horizontally with a 20 px dead zone. posX stays between
            // half the playfield width and screenWidth minus that half. Tracking pauses while an
            // attack holds trackingLocked.
            if (!trackingLocked) {
                if (playfield.posX - playfield.screen.player.posX > 20 &&
                    playfield.posX > playfield.getWidth() >> 1) {

                    playfield.move(-3, 0);

                }

                if (playfield.posX - playfield.screen.player.posX < -20 &&
                    playfield.posX < GameCanvas.screenWidth - (playfield.getWidth() >> 1)) {

                    playfield.move(3, 0);
                }
            }

            if (!canAct) {
                // The player is the first point and the tank the second, so the frame points from
                // the tank toward the player. This runs from creation until the first pick, and
                // again after each attack fires.
                playfield.setAction(directionOf(playfield.screen.player.posX, playfield.screen.player.posY, playfield.posX, playfield.posY));
            }

            // This pick works like the one in updateTargeting but leaves attackPending false, so
            // the tank's volleys write no frame into column 3.
            if (System.currentTimeMillis() - lastSpawnTime > 3000 &&
                !playfield.active &&
                !Playfield.busy) {

                lastSpawnTime = System.currentTimeMillis();
                lastAttackTime = System.currentTimeMillis();

                playfield.active = true;
                Playfield.busy = true;

                playfield.targetX = playfield.posX - 60;
                playfield.targetY = playfield.posY + 26;

                canAct = true;
                attackPending = false;

                // Same pattern selection as in updateTargeting: unused indices go into
                // unusedPatterns, and used ones are counted.
                int[] unusedPatterns = new int[patternUsed.length];
                for (int i = 0; i < patternUsed.length; ) {
                    if (patternUsed[i] == 1) ++playfield.count;
                    else unusedPatterns[i] = i;
                    ++i;
                }

                for (int i = 0; i < unusedPatterns.length; ++i) {
                    pattern = unusedPatterns[playfield.screen.levelManager.randomInRange(0, unusedPatterns.length - 1)];
                    if (pattern != 0) break;
                }

                if (playfield.count == 3) {
                    patternUsed = null;
                    patternUsed = new int[] { 0, 0, 0 };
                    playfield.count = 0;
                }
            }

            switch (pattern) {

                case 0:
                    // The sprite image is set on every frame while pattern 0 is current, not only
                    // when the pattern fires.
                    playfield.mainSprite.setImage(playfield.screen.boss3BulletImage);
                    if (System.currentTimeMillis() - lastAttackTime > 1000 &&
                        canAct) {

                        lastAttackTime = System.currentTimeMillis();
                        canAct = false;
                        rapidFire = false;
                        timedShots = false;
                        volleySize = 10;
                        spacing = 35;
                        attackPeriod = 150;
                        moveInterval = 20;
                        patternUsed[0] = 1;
                        // An aimed volley from posX - 20: ten shots, two per 150 ms tick, 35 px
                        // apart.
                        startVolleyTimers(playfield.posX - 20, playfield.posY + 20);

                    }
                    break;

                case 1:
                    playfield.mainSprite.setImage(playfield.screen.boss2BulletImage);
                    if (System.currentTimeMillis() - lastAttackTime > 1000 &&
                        canAct) {

                        lastAttackTime = System.currentTimeMillis();
                        canAct = false;
                        // rapidFire makes this volley fall straight down. With a 50 ms period the
                        // five ticks come at 10, 60, 110, 160 and 210 ms.
                        rapidFire = true;
                        playfield.setAction(1);
                        timedShots = false;
                        volleySize = 10;
                        spacing = 35;
                        attackPeriod = 50;
                        moveInterval = 20;
                        patternUsed[1] = 1;
                        startVolleyTimers(playfield.posX - 20, playfield.posY + 22);

                    }
                    break;

                case 2:
                    if (System.currentTimeMillis() - lastAttackTime > 1500 &&
                        canAct) {

                        lastAttackTime = System.currentTimeMillis();
                        Playfield.busy = true;
                        canAct = false;
                        // waveSize keeps the 3 set by the constructor, so three units go out 200
                        // ms apart and 20 px apart.
                        spacing = 20;
                        attackPeriod = 200;
                        moveInterval = 50;
                        patternUsed[2] = 1;
                        startBarrageTimers(playfield.posX - 20, playfield.posY + 20);

                    }
                    break;
            }

        } else {
            playfield.move(0, 3);
        }
    }

    /**
     * Stage 10's frame step. The Animator updates and then draws itself, and both calls come from
     * update rather than render.
     */
    private void updateAnimator() {
        animator.update();
        animator.draw();
    }

    /**
     * The ring attack, run on frameTimer. The spawner task adds a ring of 18 rows to volleyData
     * every 500 ms, up to five rings. The mover task moves every row every 35 ms and retires rows
     * that leave the screen. Once every row of the rings added so far is retired, the mover ends
     * the attack and unlocks tracking.
     */
    private synchronized void startShotTimers() {
        trackingLocked = true;

        if (playfield.screen != null) {
            if (playfield.screen.frameTimer != null) {
                // Cancelling the old frameTimer stops its tasks from touching count and doneCount,
                // which this attack resets next.
                playfield.screen.frameTimer.cancel();
            }
            playfield.screen.frameTimer = null;
            playfield.screen.frameTimer = new Timer();
            playfield.shotData = null;
            playfield.doneCount = 0;
            playfield.volleyData = null;
            playfield.count = 0;

            // This holds five rings of 18 shots with 8 values each. A ring is added every 500 ms
            // and count selects its row, so no ring is added after the fifth.
            playfield.volleyData = new int[5][18][8];

            TimerTask t = new TimerTask() {

                public final void run() {

                    if (GameMIDlet.Exit) {
                        return;
                    }
                    if (GameState.halted) {
                        return;
                    }

                    switch (GameState.state) {

                        default:
                            // After the fifth ring the spawner just returns on each tick until the
                            // mover cancels the timer.
                            if (playfield.count >= 5) return;
                            synchronized (playfield.volleyData) {
                                for (int i = 0; i < 18; ) {
                                    // Slots 1, 16, 31 and so on up to 256 (1 + 17 * 15) give the
                                    // 18 directions of the ring. computeAimRaw turns each slot
                                    // into aimX and aimY, which become the row's velocity.
                                    primaryAim.computeAimRaw(1 + i * 15);
                                    // Row layout: column 0 is x, 1 is y, 2 is the live flag (1
                                    // live, 0 retired), and 3 and 4 are the velocity. Each ring
                                    // starts from the enemy's position at the moment it is added.
                                    playfield.volleyData[playfield.count][i][0] = playfield.posX;
                                    playfield.volleyData[playfield.count][i][1] = playfield.posY;
                                    playfield.volleyData[playfield.count][i][2] = 1;
                                    playfield.volleyData[playfield.count][i][3] = primaryAim.aimX;
                                    playfield.volleyData[playfield.count][i][4] = primaryAim.aimY;
                                    ++i;
                                }
                                // count is the number of rings written, and the mover loops over
                                // exactly that many.
                                playfield.count += 1;
                            }
                            return;

                        case 2:
                        case 3:
                            playfield.active = false;
                            break;

                        case 4:
                            break;
                    }
                }

            };

            // The first ring comes at once and then one every 500 ms, so the fifth arrives at 2000
            // ms.
            playfield.screen.frameTimer.schedule(t, 0, 500);

            TimerTask t2 = new TimerTask() {

                public final void run() {
                    if (GameMIDlet.Exit) {
                        return;
                    }
                    if (GameState.halted) {
                        return;
                    }

                    switch (GameState.state) {

                        default:
                            for (int i = 0; i < playfield.count; ++i) {

                                for (int j = 0; j < 18; ) {
                                    // x moves by minus column 3 and y by plus column 4, so a
                                    // positive aimX sends the shot left.
                                    playfield.volleyData[i][j][0] -= playfield.volleyData[i][j][3];
                                    playfield.volleyData[i][j][1] += playfield.volleyData[i][j][4];

                                    if (playfield.volleyData[i][j][2] == 1) {
                                        // Clearing the live flag in the same step retires each row
                                        // only once, so doneCount counts distinct rows.
                                        if (playfield.volleyData[i][j][0] < 0 ||
                                            playfield.volleyData[i][j][0] > GameCanvas.screenWidth ||
                                            playfield.volleyData[i][j][1] < 0 ||
                                            playfield.volleyData[i][j][1] > GameCanvas.screenHeight) {

                                            playfield.volleyData[i][j][2] = 0;
                                            playfield.doneCount += 1;
                                        }
                                    }
                                    ++j;
                                }

                                // The test compares against the rings added so far. With three
                                // rings it needs 54 retired rows, and it can end the attack before
                                // all five rings exist if the earlier rings have all left. Setting
                                // count to 0 ends the outer loop before the nulled volleyData is
                                // read.
                                if (playfield.doneCount >= 18 * playfield.count) {

                                    playfield.active = false;
                                    Playfield.busy = false;
                                    playfield.screen.frameTimer.cancel();
                                    trackingLocked = false;
                                    playfield.screen.frameTimer = null;
                                    playfield.volleyData = null;
                                    playfield.doneCount = 0;
                                    playfield.count = 0;
                                    Runtime.getRuntime().gc();
                                }

                            }
                            return;

                        case 2:
                        case 3:
                            playfield.active = false;
                            break;

                        case 4:
                            break;
                    }
                }

            };

            // The mover starts at once and runs every 35 ms.
            playfield.screen.frameTimer.schedule(t2, 0, 35);
        }
    }

    /**
     * A stream of up to 40 shots on frameTimer. The spawner writes one row per 100 ms tick,
     * starting at 40 ms, and aims each one with primaryAim.computeAimRaw. The mover moves the rows
     * every 30 ms and frees the table and timer once all 40 are retired. Unlike the other attacks,
     * it does not set trackingLocked. An exception during setup is printed and not thrown further.
     */
    public final void startSpawnTimers() {
        try {
            if (playfield.screen == null) {
                return;
            }

            playfield.screen.frameTimer = null;
            playfield.screen.frameTimer = new Timer();
            playfield.shotData = null;
            playfield.doneCount = 0;
            playfield.count = 0;

            playfield.shotData = new int[40][9];

            synchronized (playfield.shotData) {
                TimerTask t = new TimerTask() {

                    public final void run() {

                        if (GameMIDlet.Exit) {
                            return;
                        }
                        if (GameState.halted) {
                            return;
                        }

                        switch (GameState.state) {

                            default:
                                if (playfield.count >= 40) return;

                                // The slot for shot n is 20 + n * 15: 20 for the first, 35 for the
                                // second, up to 605 for the fortieth.
                                int slot = 20 + playfield.count * 15;
                                // The target is set again on every tick, before the direction is
                                // computed.
                                primaryAim.setTarget(10, 10);
                                primaryAim.computeAimRaw(slot);

                                // The row layout matches the ring: x, y, the live flag, then the
                                // velocity in columns 3 and 4.
                                playfield.shotData[playfield.count][0] = playfield.posX;
                                playfield.shotData[playfield.count][1] = playfield.posY;
                                playfield.shotData[playfield.count][2] = 1;

                                playfield.shotData[playfield.count][3] = primaryAim.aimX;
                                playfield.shotData[playfield.count][4] = primaryAim.aimY;

                                playfield.count += 1;
                                return;

                            case 2:
                            case 3:
                                playfield.active = false;
                                break;

                            case 4:
                                break;
                        }
                    }

                };

                // The first shot comes at 40 ms and the fortieth at 40 + 39 * 100 = 3940 ms.
                playfield.screen.frameTimer.schedule(t, 40, 100);

                TimerTask t2 = new TimerTask() {

                    public final void run() {

                        if (GameMIDlet.Exit) {
                            return;
                        }
                        if (GameState.halted) {
                            return;
                        }

                        switch (GameState.state) {
                            default:
                                for (int i = 0; i < playfield.count; ++i) {

                                    // x moves by minus column 3 and y by plus column 4, as in the
                                    // ring.
                                    playfield.shotData[i][0] -= playfield.shotData[i][3];
                                    playfield.shotData[i][1] += playfield.shotData[i][4];

                                    if (playfield.shotData[i][2] == 1) {
                                        if (playfield.shotData[i][0] < 0 ||
                                            playfield.shotData[i][0] > GameCanvas.screenWidth ||
                                            playfield.shotData[i][1] < 0 ||
                                            playfield.shotData[i][1] > GameCanvas.screenHeight) {

                                            playfield.shotData[i][2] = 0;
                                            playfield.doneCount += 1;
                                        }
                                    }

                                    // The attack ends only after all 40 rows exist and have left
                                    // the screen. Setting count to 0 ends the loop before the
                                    // nulled shotData is read.
                                    if (playfield.doneCount >= 40) {

                                        playfield.active = false;
                                        Playfield.busy = false;
                                        playfield.screen.frameTimer.cancel();
                                        playfield.screen.frameTimer = null;
                                        playfield.shotData = null;
                                        playfield.doneCount = 0;
                                        playfield.count = 0;
                                        Runtime.getRuntime().gc();
                                    }
                                }
                                return;

                            case 2:
                            case 3:
                                playfield.active = false;
                                break;

                            case 4:
                                break;
                        }
                    }

                };

                playfield.screen.frameTimer.schedule(t2, 0, 30);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stage 8's frame step. Once below y = 30, the boss closes on the player 4 px at a time, makes
     * its own pick, calls updateTargeting for more tracking, and fires the chosen pattern. An
     * exception in this code is printed and the frame goes on.
     */
    private final void updateBoss() {
        if (playfield.posY > 30) {

            // These 4 px moves ignore trackingLocked and use a 10 px dead zone. updateTargeting adds
            // its own 3 px step while tracking is unlocked.
            if (playfield.posX - playfield.screen.player.posX > 10 &&
                playfield.posX > playfield.getWidth() >> 1) {

                playfield.move(-4, 0);
            }

            if (playfield.posX - playfield.screen.player.posX < -10 &&
                playfield.posX < GameCanvas.screenWidth - (playfield.getWidth() >> 1)) {

                playfield.move(4, 0);
            }

            try {
                // Unlike the pick in updateTargeting, this one does not set Playfield.busy.
                // Setting active is enough to block the next pick until the attack's mover clears
                // it.
                if (System.currentTimeMillis() - lastSpawnTime > 3000 &&
                    !playfield.active && !Playfield.busy) {

                    lastSpawnTime = System.currentTimeMillis();
                    lastAttackTime = System.currentTimeMillis();

                    playfield.active = true;
                    playfield.targetX = playfield.posX - 25;
                    playfield.targetY = playfield.posY - 10;
                    canAct = true;
                    attackPending = false;
                    // Every pick sets rapidFire, so the boss's volleys skip aiming and move at 0,
                    // 7.
                    rapidFire = true;

                    // Same pattern selection as in updateTargeting: unused indices go into
                    // unusedPatterns, and used ones are counted.
                    int[] unusedPatterns = new int[patternUsed.length];

                    for (int i = 0; i < patternUsed.length; ) {
                        if (patternUsed[i] == 1) {
                            ++playfield.count;
                        } else {
                            unusedPatterns[i] = i;
                        }
                        ++i;
                    }

                    for (int i = 0; i < unusedPatterns.length; ++i) {
                        pattern = unusedPatterns[playfield.screen.levelManager.randomInRange(0, unusedPatterns.length - 1)];
                        if (pattern != 0) {
                            break;
                        }
                    }

                    if (playfield.count == 3) {
                        patternUsed = null;
                        patternUsed = new int[] { 0, 0, 0 };
                        playfield.count = 0;
                    }
                }

                // The pick above has just set active and lastSpawnTime, so this call only tracks
                // the player and cannot pick a second time in the same frame.
                updateTargeting();

                switch (pattern) {

                    case 0:
                        // The sprite image for pattern 0 is set on every frame while the pattern
                        // is current.
                        playfield.mainSprite.setImage(playfield.screen.boss2BulletImage);
                        if (System.currentTimeMillis() - lastAttackTime > 1000 &&
                            canAct) {

                            lastAttackTime = System.currentTimeMillis();
                            canAct = false;
                            playfield.setAction(1);
                            timedShots = false;
                            volleySize = 10;
                            spacing = 50;
                            attackPeriod = 50;
                            moveInterval = 20;
                            patternUsed[0] = 1;
                            // A volley from posX - 30, posY - 10: ten straight-down shots, two
                            // every 50 ms and 50 px apart.
                            startVolleyTimers(playfield.posX - 30, playfield.posY - 10);

                        }
                        break;

                    case 1:
                        if (System.currentTimeMillis() - lastAttackTime > 1000 &&
                            canAct) {

                            lastAttackTime = System.currentTimeMillis();
                            canAct = false;
                            playfield.setAction(1);

                            // The ring attack, using the target 10, 10 that the constructor gave
                            // primaryAim.
                            startShotTimers();
                            patternUsed[1] = 1;

                        }
                        break;

                    case 2:
                        playfield.mainSprite.setImage(playfield.screen.blowZidanImage);
                        if (System.currentTimeMillis() - lastAttackTime > 1500 &&
                            canAct) {

                            lastAttackTime = System.currentTimeMillis();
                            canAct = false;
                            playfield.setAction(1);
                            canAct = false;
                            // A timed volley: ten shots, two per 500 ms tick, 25 px apart, moved
                            // every 80 ms. Two seconds after it is emitted, each shot stops and
                            // starts its bullet animation.
                            timedShots = true;
                            volleySize = 10;
                            spacing = 25;
                            attackPeriod = 500;
                            moveInterval = 80;
                            patternUsed[2] = 1;
                            startVolleyTimers(playfield.posX - 10, playfield.posY - 10);

                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            playfield.move(0, 3);
        }
    }

    /* Follows the player horizontally and, when idle long enough, picks the next attack pattern. */
    private void updateTargeting() {
        // Moves 3 px toward the player with a 10 px dead zone, staying within half the width of
        // each edge. It runs only while no attack holds the lock.
        if (!trackingLocked) {
            if (playfield.posX - playfield.screen.player.posX > 10 &&
                playfield.posX > playfield.getWidth() >> 1) {

                playfield.move(-3, 0);
            }

            if (playfield.posX - playfield.screen.player.posX < -10 &&
                playfield.posX < GameCanvas.screenWidth - (playfield.getWidth() >> 1)) {

                playfield.move(3, 0);
            }
        }

        // Setting active and busy here keeps this branch from running again until the attack's
        // mover clears them.
        if (System.currentTimeMillis() - lastSpawnTime > 3000 && !playfield.active && !Playfield.busy) {
            pattern = 0;
            lastSpawnTime = System.currentTimeMillis();
            lastAttackTime = System.currentTimeMillis();
            playfield.active = true;
            Playfield.busy = true;

            playfield.targetX = playfield.posX - 60;
            playfield.targetY = playfield.posY + 26;

            canAct = true;

            // unusedPatterns holds the index of each pattern not yet used and 0 elsewhere, so a used
            // pattern looks the same as pattern 0. playfield.count counts the used patterns, and the
            // attack timers reset it to 0. For example, patternUsed {1, 0, 1} gives unusedPatterns
            // {0, 1, 0} and count 2.
            int[] unusedPatterns = new int[patternUsed.length];
            for (int i = 0; i < patternUsed.length; ) {
                if (patternUsed[i] == 1) {
                    ++playfield.count;
                } else {
                    unusedPatterns[i] = i;
                }
                ++i;
            }

            // There are up to unusedPatterns.length draws and the first nonzero pick wins. If every
            // draw lands on a zero entry, pattern stays 0.
            for (int i = 0; i < unusedPatterns.length; ++i) {
                pattern = unusedPatterns[playfield.screen.levelManager.randomInRange(0, unusedPatterns.length - 1)];
                if (pattern != 0) {
                    break;
                }
            }

            if (playfield.count == 3) {
                patternUsed = null;
                patternUsed = new int[] { 0, 0, 0 };
                playfield.count = 0;
            }

            // Only picks made here set attackPending, so the stage 7 volleys carry a frame index
            // in column 3.
            attackPending = true;
        }
    }

    /**
     * A volley on frameTimer from the origin x, y, using the parameters the caller has just set.
     * While the playfield is active, the spawner writes two rows every attackPeriod ms. The mover
     * adds columns 4 and 5 to x and y every moveInterval ms and retires rows that leave the
     * screen.
     */
    private synchronized void startVolleyTimers(final int x, final int y) {
        trackingLocked = true;

        if (playfield.screen != null) {
            // The volley, ring and spawn attacks all share frameTimer, so starting one cancels
            // whichever is running. The barrage uses spawnTimer instead.
            if (playfield.screen.frameTimer != null) {
                playfield.screen.frameTimer.cancel();
            }
            playfield.screen.frameTimer = null;
            playfield.screen.frameTimer = new Timer();
            playfield.shotData = null;
            playfield.doneCount = 0;
            playfield.count = 0;

            if (timedShots) {
                shotTimes = new long[volleySize];
            }

            // Each shot takes one row. The spawner writes two rows per tick and stops once count
            // reaches volleySize. So volleySize must be even, or the second write of the last
            // tick runs past the end. With volleySize = 10 that is five ticks of two shots each.
            playfield.shotData = new int[volleySize][9];

            TimerTask t = new TimerTask() {

                public final void run() {

                    if (GameMIDlet.Exit) {
                        return;
                    }
                    if (GameState.halted) {
                        return;
                    }

                    switch (GameState.state) {

                        default:
                            if (playfield.active) {
                                // Once all volleySize rows exist, each later tick only clears
                                // trackingLocked, so the enemy holds still until the last pair is
                                // written.
                                if (playfield.count > volleySize - 1) {
                                    trackingLocked = false;
                                } else {
                                    int i = 0;
                                    while (i < 2) {

                                        // Aiming uses the line from the shot's origin to the
                                        // player's current position. With rapidFire on,
                                        // aiming is skipped, slot stays 0 and the row gets the
                                        // fixed velocity 0, 7.
                                        if (!rapidFire) {
                                            // The second shot of a tick starts spacing px to the
                                            // right of the first. With x = 55 and spacing = 85,
                                            // the two shots start at 55 and 140.
                                            playfield.aimer.setStart(x + i * spacing, y);
                                            playfield.aimer.setEnd(playfield.screen.player.posX, playfield.screen.player.posY);
                                            playfield.aimer.setTarget(7, 7);
                                        }

                                        // Row layout: column 0 is x, 1 is y, 2 is the live flag, 3
                                        // is the frame index (only with attackPending), 4 and 5
                                        // are the velocity, and 6 is 1 once a timed shot has
                                        // stopped.
                                        playfield.shotData[playfield.count][0] = x + i * spacing;

                                        if (timedShots) {
                                            shotTimes[playfield.count] = System.currentTimeMillis();
                                        }

                                        synchronized (playfield.shotData) {
                                            playfield.shotData[playfield.count][1] = y;
                                            playfield.shotData[playfield.count][2] = 1;

                                            int slot = 0;

                                            if (!rapidFire) {
                                                // slopeIndex picks a direction slot from the
                                                // start-to-end line, and computeAim turns that slot
                                                // into the velocity.
                                                slot = playfield.aimer.slopeIndex();
                                                playfield.aimer.computeAim(slot);
                                                playfield.shotData[playfield.count][4] = playfield.aimer.aimX;
                                                playfield.shotData[playfield.count][5] = playfield.aimer.aimY;
                                            } else {
                                                playfield.shotData[playfield.count][4] = 0;
                                                playfield.shotData[playfield.count][5] = 7;
                                            }

                                            if (attackPending) {
                                                // Quadrants 0 to 3 each give a frame through
                                                // Playfield.frameFor. Any other result leaves column
                                                // 3 at 0.
                                                switch (playfield.aimer.quadrant()) {
                                                    case 0:
                                                        playfield.shotData[playfield.count][3] = Playfield.frameFor(slot, 0);
                                                        break;
                                                    case 1:
                                                        playfield.shotData[playfield.count][3] = Playfield.frameFor(slot, 1);
                                                        break;
                                                    case 2:
                                                        playfield.shotData[playfield.count][3] = Playfield.frameFor(slot, 2);
                                                        break;
                                                    case 3:
                                                        playfield.shotData[playfield.count][3] = Playfield.frameFor(slot, 3);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            // i and count rise together, so each tick writes rows
                                            // count and count + 1.
                                            playfield.count += 1;
                                            ++i;
                                        }
                                    }
                                }
                            }
                            return;

                        case 2:
                        case 3:
                            playfield.active = false;
                            break;

                        case 4:
                            break;
                    }
                }

            };

            // The start delay is volleySize taken as milliseconds. This is the same field that
            // sizes shotData.
            playfield.screen.frameTimer.schedule(t, volleySize, attackPeriod);

            TimerTask t2 = new TimerTask() {

                public final void run() {
                    if (GameMIDlet.Exit) {
                        return;
                    }
                    if (GameState.halted) {
                        return;
                    }

                    switch (GameState.state) {

                        default:
                            // The mover acts only while active is true, so GameState.state 2 and
                            // 3, which clear it, stop the shots where they are.
                            if (playfield.active) {
                                for (int i = 0; i < playfield.count; ++i) {

                                    if (playfield.shotData[i][2] != 0) {

                                        // Only the stage 8 boss sets timedShots. Two seconds after
                                        // a shot is emitted, it stops moving and starts
                                        // bullets[i]. The constructor gives stage 8 ten bullets,
                                        // which matches volleySize = 10. bullets must hold at
                                        // least volleySize entries.
                                        if (timedShots &&
                                            System.currentTimeMillis() - shotTimes[i] > 2000 &&
                                            playfield.shotData[i][6] != 1) {

                                            shotTimes[i] = System.currentTimeMillis();
                                            playfield.shotData[i][6] = 1;
                                            playfield.bullets[i].start();
                                        }

                                        // A stopped timed shot keeps its place, and its bullets[i]
                                        // animation plays there.
                                        if (playfield.shotData[i][6] != 1) {
                                            playfield.shotData[i][0] += playfield.shotData[i][4];
                                            playfield.shotData[i][1] += playfield.shotData[i][5];
                                        }

                                        // Clearing the live flag retires a row the first time it
                                        // passes an edge, and doneCount counts those rows.
                                        if (playfield.shotData[i][2] == 1 &&
                                            playfield.shotData[i][0] < 0 ||
                                            playfield.shotData[i][0] > GameCanvas.screenWidth ||
                                            playfield.shotData[i][1] < 0 ||
                                            playfield.shotData[i][1] > GameCanvas.screenHeight) {

                                            playfield.shotData[i][2] = 0;
                                            playfield.doneCount += 1;
                                        }
                                    }

                                    // The volley ends only when all volleySize shots have left
                                    // the screen. Setting count to 0 also ends the surrounding
                                    // loop, so the nulled shotData is not read again.
                                    if (playfield.doneCount >= volleySize) {

                                        playfield.screen.frameTimer.cancel();
                                        playfield.screen.frameTimer = null;
                                        playfield.active = false;
                                        Playfield.busy = false;
                                        playfield.shotData = null;

                                        // When playfield.type is 8, the action goes back to 2 once
                                        // the volley is over.
                                        if (playfield.type == 8) {
                                            playfield.setAction(2);
                                        }

                                        playfield.count = 0;
                                        playfield.doneCount = 0;
                                        Runtime.getRuntime().gc();
                                    }
                                }
                            }
                            return;

                        case 2:
                        case 3:
                            playfield.active = false;
                            break;

                        case 4:
                            break;
                    }
                }

            };

            // The mover starts at once and runs every moveInterval ms.
            playfield.screen.frameTimer.schedule(t2, 0, moveInterval);
        }
    }

    /**
     * Draws the playfield if there is one and copies playfield.ready into finished. A true value
     * set by dispose lasts only until a draw finds ready false.
     */
    public final void render(Graphics g) {
        if (playfield != null) {
            playfield.render(g);
            finished = playfield.ready;
        }
    }

    /**
     * Launches waveSize units on spawnTimer, which the frameTimer attacks do not cancel. The
     * spawner places unit n at x + n * spacing and fires it, one unit per attackPeriod ms. Every
     * moveInterval ms, the mover steers and ticks each launched unit, and counts one down once it
     * has turned back and gone more than 10 px past an edge. The barrage ends when enemiesDown
     * reaches waveSize.
     */
    private synchronized void startBarrageTimers(final int x, final int y) {
        trackingLocked = true;

        if (playfield.screen.spawnTimer != null) {
            playfield.screen.spawnTimer.cancel();
        }

        playfield.screen.spawnTimer = null;
        playfield.screen.spawnTimer = new Timer();
        // Both arrays have one slot per unit and are indexed by unitIndex.
        shotTimes = new long[waveSize];
        returning = new int[waveSize];

        TimerTask t = new TimerTask() {

            public final void run() {

                if (GameMIDlet.Exit) {
                    return;
                }
                if (GameState.halted) {
                    return;
                }

                switch (GameState.state) {

                    default:
                        // Every unit of the wave has already been launched.
                        if (playfield.unitIndex >= waveSize) {
                            return;
                        }
                        // For the turrets, x is posX - 45 and spacing is 85, so unit 0 starts at
                        // posX - 45 and unit 1 at posX + 40.
                        playfield.units[playfield.unitIndex].setPosition(x + playfield.unitIndex * spacing, y);
                        playfield.units[playfield.unitIndex].fire();
                        shotTimes[playfield.unitIndex] = System.currentTimeMillis();
                        playfield.unitIndex += 1;
                        return;

                    case 2:
                    case 3:
                        // These states clear busy, and the mover needs busy to move units, so the
                        // units stop being moved.
                        Playfield.busy = false;
                        break;

                    case 4:
                        break;
                }
            }

        };

        // The first unit goes out after waveSize ms and the rest every attackPeriod ms. For the
        // tank wave that is 3, 203 and 403 ms.
        playfield.screen.spawnTimer.schedule(t, waveSize, attackPeriod);

        TimerTask t2 = new TimerTask() {

            public final synchronized void run() {

                if (GameMIDlet.Exit) {
                    return;
                }
                if (GameState.halted) {
                    return;
                }

                switch (GameState.state) {

                    default:
                        if (Playfield.busy) {
                            for (int i = 0; i < playfield.unitIndex; ++i) {

                                // Only launched units (index below unitIndex) are steered. Until
                                // its turn-back, each unit's action comes from directionTo toward
                                // the player.
                                if (returning[i] != 1) {
                                    playfield.units[i].setAction(
                                            playfield.units[i].directionTo(playfield.screen.player.posX,
                                                    playfield.screen.player.posY,
                                                    playfield.units[i].posX,
                                                    playfield.units[i].posY));
                                } else {
                                    playfield.units[i].setAction(
                                            playfield.units[i].directionTo(-10,
                                                    playfield.screen.player.posY,
                                                    playfield.units[i].posX,
                                                    playfield.units[i].posY));
                                }

                                playfield.units[i].tick();

                                // The flag is set after this tick's steering, so the turn-back
                                // takes effect on the next mover tick.
                                if (System.currentTimeMillis() - shotTimes[i] >= 3000) returning[i] = 1;
                                // Checking alive counts each unit only once. The margin is 10 px
                                // beyond each edge of the screen.
                                if (returning[i] == 1 && playfield.units[i].alive) {
                                    if (playfield.units[i].posX < -10 ||
                                        playfield.units[i].posX > GameCanvas.screenWidth + 10 ||
                                        playfield.units[i].posY < -10 ||
                                        playfield.units[i].posY > GameCanvas.screenHeight + 10) {

                                        playfield.units[i].alive = false;
                                        // enemiesDown is static, so every GameLevel shares it, and
                                        // only the end of a barrage resets it.
                                        enemiesDown += 1;
                                    }
                                }

                                // The barrage ends when every unit of the wave is down: two, or
                                // three for stage 9, whose constructor sets waveSize to 3.
                                // Resetting unitIndex to 0 ends the loop before the nulled arrays
                                // are read.
                                if (enemiesDown >= waveSize) {
                                    Playfield.busy = false;
                                    enemiesDown = 0;
                                    playfield.active = false;
                                    shotTimes = null;
                                    returning = null;
                                    trackingLocked = false;

                                    if (playfield.type == 8) {
                                        playfield.setAction(2);
                                    }

                                    playfield.unitIndex = 0;
                                    playfield.screen.spawnTimer.cancel();
                                    playfield.screen.spawnTimer = null;
                                    Runtime.getRuntime().gc();
                                }
                            }
                        }
                        return;

                    case 2:
                    case 3:
                        Playfield.busy = false;
                        break;

                    case 4:
                        break;
                }
            }

        };

        // The mover starts at once and runs every moveInterval ms.
        playfield.screen.spawnTimer.schedule(t2, 0, moveInterval);
    }

    /* Maps the offset from (x2, y2) to (x1, y1) to one of sixteen direction frames. */
    static int directionOf(int x1, int y1, int x2, int y2) {
        // dx and dy point from (x2, y2) to (x1, y1). updateTanks passes the player as the first
        // point and the tank as the second.
        int dx = x1 - x2;
        int dy = y1 - y2;

        // Offsets along an axis map straight to a frame: up or down gives 3, right gives 15, left
        // gives 7. No offset at all also gives 3.
        if (dx == 0 && dy > 0) return 3;
        if (dx == 0 && dy < 0) return 3;

        if (dy == 0 && dx > 0) return 15;
        if (dy == 0 && dx < 0) return 7;

        if (dx == 0 && dy == 0) return 3;

        // angleScaled is the slope |dy / dx| times 1000, using integer division. For example, dx =
        // 10 and dy = 5 give 500.
        int angleScaled = Math.abs(1000 * dy / dx);

        // The bands are tested in order, so where two overlap (649 to 674, 1483 to 1540, 4705 to
        // 5671) the earlier band wins: 660 gives 0, 1500 gives 1 and 5000 gives 2. In this
        // quadrant, dx = 10 and dy = 10 give 1000 and frame 1.
        if (dy > 0 && dx > 0) {
            if (angleScaled >= 0 && angleScaled < 194) return 15;
            if (angleScaled >= 194 && angleScaled <= 674) return 0;
            if (angleScaled > 649 && angleScaled <= 1540) return 1;
            if (angleScaled > 1483 && angleScaled <= 5671) return 2;
            if (angleScaled > 4705) return 3;
        }

        // This mirrors the case above for dx < 0, running from 7 when flat to 3 when steep. For
        // example, dx = -10 and dy = 5 give 500 and frame 6.
        if (dy > 0 && dx < 0) {
            if (angleScaled >= 0 && angleScaled < 194) return 7;
            if (angleScaled >= 194 && angleScaled <= 674) return 6;
            if (angleScaled > 649 && angleScaled <= 1540) return 5;
            if (angleScaled > 1483 && angleScaled <= 5671) return 4;
            if (angleScaled > 4705) return 3;
        }

        // With dy < 0 and dx > 0, the frames run from 15 when flat down to 11 when steep.
        if (dy < 0 && dx > 0) {
            if (angleScaled >= 0 && angleScaled < 194) return 15;
            if (angleScaled >= 194 && angleScaled <= 674) return 14;
            if (angleScaled > 649 && angleScaled <= 1540) return 13;
            if (angleScaled > 1483 && angleScaled <= 5671) return 12;
            if (angleScaled > 4705) return 11;
        }

        // With dy < 0 and dx < 0, the frames run from 7 when flat up to 11 when steep.
        if (dy < 0 && dx < 0) {
            if (angleScaled >= 0 && angleScaled < 194) return 7;
            if (angleScaled >= 194 && angleScaled <= 674) return 8;
            if (angleScaled > 649 && angleScaled <= 1540) return 9;
            if (angleScaled > 1483 && angleScaled <= 5671) return 10;
            if (angleScaled > 4705) return 11;
        }

        return 0;
    }

}
