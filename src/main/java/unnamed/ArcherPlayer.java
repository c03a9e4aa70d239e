/*
 * Runs the player character in a battle: it loads the player's sprites, moves the player by held
 * keys, applies damage through the shield, armor and hp, and draws the player with bullets,
 * missiles, shield and two HUD bars. Much of its state lives in the static GameState.
 * GameState.phase picks what render does: 1 plays the death animation, 2 and 3 are normal play,
 * and 4 waits before a respawn. The constructor and respawn set phase 3, checkDeath sets 1, and
 * render moves from 1 to 4. GameState.direction (1 down, 2 up, 3 left, 4 right) is set by
 * handleInput and read when moving, placing the shield and choosing its frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArcherPlayer extends BaseScreen implements GameConstants {

    /**
     * Four action ids indexed 0 down, 1 up, 2 left, 3 right, as handleInput uses them; 4 to 7 with
     * the shield item, 0 to 3 otherwise.
     */
    private int[] animFrames;
    public boolean shieldActive;
    public boolean dead;
    /**
     * When the shield last absorbed a hit; renderShield restores the shield once AUX_TABLE[1][3]
     * milliseconds have passed since then.
     */
    private long lastHitTime;
    /**
     * Pixel widths used as clip widths in renderHud, so shrinking them hides part of the bar
     * image.
     */
    private int armorBarWidth;
    private int hpBarWidth;
    /**
     * Each becomes 1 on the first frame its direction is held and is reset only when another
     * direction is held, so the action change and controller update run once per change of
     * direction, not every frame.
     */
    private int rightHeld;
    private int leftHeld;
    private int upHeld;
    private int downHeld;
    private Image shieldImage;
    private Image barFrameImage;
    private Image barImage;
    private int shieldFrameWidth;
    private int shieldFrameHeight;
    private int shieldOffsetX;
    private int shieldOffsetY;
    private int armOffsetX;
    private int armOffsetY;
    /**
     * fireBullet uses it as the next slot in the five bullet sprites; renderShield also counts it
     * from 0 to 5 to blink the shield.
     */
    private int nextBullet = 0;
    private boolean[] bulletActive;
    private MissileWeapon[] missiles;
    private WeaponController controller;
    private Sprite2 armCircleSprite;
    private Sprite2 deathSprite;
    private Sprite2[] bulletSprites;
    private Sprite2 hudSprite;
    private GameScreen2 gameEngine;
    /**
     * Set when the death animation ends; phase 4 waits 1000 ms past this before respawning.
     */
    private long deathTime;

    public ArcherPlayer(final GameScreen2 gameEngine) {
        this.gameEngine = gameEngine;
        // Must run before the bar widths and bulletActive, which read barImage and bulletSprites,
        // and after gameEngine is set, since the death sprite takes its image.
        this.loadResources();
        if (GameState.armor > 0) {

            this.armorBarWidth = this.barImage.getWidth();
            // The visible width is the full bar minus one divide(width, max) slice per point
            // missing from the armour level's maximum. armor > 0 here requires armorLevel >= 1 for
            // the table index.
            this.armorBarWidth -= MathUtil.multiply(MathUtil.divide(this.barImage.getWidth(), GameConstants.ARMOR_TABLE[GameState.armorLevel - 1][0]), GameConstants.ARMOR_TABLE[GameState.armorLevel - 1][0] - GameState.armor);
        } else {
            this.armorBarWidth = 0;
        }
        this.hpBarWidth = this.barImage.getWidth();
        // Subtracts the same per-point slice that takeDamage subtracts for each hp point lost, so
        // the bar starts at the width that matches the current hp.
        this.hpBarWidth -= MathUtil.multiply(MathUtil.divide(this.barImage.getWidth(), 100), 100 - GameState.hp);
        // Facing up matches the animFrames[1] action set in loadResources.
        GameState.direction = 2;
        this.bulletActive = new boolean[this.bulletSprites.length];
        this.controller = new WeaponController(this);
        // Centred horizontally, 30 px above the bottom; respawn returns the player to the same
        // point.
        this.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30);
        GameState.phase = 3;
    }

    private synchronized void loadResources() {

        // Aux item 6 is the shield. Its image holds four frames side by side, one per direction,
        // so a frame is a quarter of the width.
        if (GameState.auxItem == 6) {
            this.shieldImage = ResourceLoader.loadImage("/res/game/player/dun.png");
            this.shieldFrameWidth = this.shieldImage.getWidth() >> 2;
            this.shieldFrameHeight = this.shieldImage.getHeight();
            // These starting offsets, -12 and -15, equal the ones updateShieldPosition sets for
            // facing up.
            this.shieldOffsetX = this.shieldOffsetY = -15;
            this.shieldOffsetX = -12;
            this.shieldActive = true;
        }
        this.armCircleSprite = new Sprite2(ResourceLoader.loadImage("/res/game/player/armCircle.png"), 4, 0, -1);
        this.armOffsetX = -10;
        this.armOffsetY = -32;
        this.armCircleSprite.frameDelay = 50;
        this.armCircleSprite.start();

        // Five bullet sprites; fireBullet cycles through them.
        this.bulletSprites = new Sprite2[]{

                    new Sprite2(ResourceLoader.loadImage("/res/game/player/bulletBow.png"), 6, 0, 1),
                    new Sprite2(ResourceLoader.loadImage("/res/game/player/bulletBow.png"), 6, 0, 1),
                    new Sprite2(ResourceLoader.loadImage("/res/game/player/bulletBow.png"), 6, 0, 1),
                    new Sprite2(ResourceLoader.loadImage("/res/game/player/bulletBow.png"), 6, 0, 1),
                    new Sprite2(ResourceLoader.loadImage("/res/game/player/bulletBow.png"), 6, 0, 1)
                };
        for (int i = 0; i < this.bulletSprites.length; ++i) {
            this.bulletSprites[i].frameDelay = 20;
        }

        this.hudSprite = new Sprite2(ResourceLoader.loadImage("/res/game/player/tiaoStr.png"), 0, 2, 0);
        this.barImage = ResourceLoader.loadImage("/res/game/player/tiao.png");
        this.barFrameImage = ResourceLoader.loadImage("/res/game/player/frameTiao.png");
        this.deathSprite = new Sprite2(this.gameEngine.bossBlowImage, 7, 0, 1);
        this.deathSprite.frameDelay = 150;
        // The sprite set file and image both use characterIndex + 1 in their names.
        super.setSpriteSet("/res/game/player/palyer" + (GameState.characterIndex + 1) + ".samlee", ResourceLoader.loadImage("/res/game/player/palyer" + (GameState.characterIndex + 1) + ".png"));
        if (GameState.auxItem == 6) {
            this.animFrames = new int[]{4, 5, 6, 7};
        } else {
            // Missiles are created only for aux item 5, and renderMissiles and respawn touch them
            // only under the same check.
            if (GameState.auxItem == 5) {
                (this.missiles = new MissileWeapon[]{
                    new MissileWeapon(this.gameEngine),
                    new MissileWeapon(this.gameEngine)
                })[0].setPosition((GameCanvas.screenWidth >> 1) - 5, GameCanvas.screenHeight - 30);
                this.missiles[1].setPosition((GameCanvas.screenWidth >> 1) + 5, GameCanvas.screenHeight - 30);
                GameState.missilesOn = true;
                this.missiles[0].setStep(6);
                this.missiles[1].setStep(6);
            }
            this.animFrames = new int[]{0, 1, 2, 3};
        }
        super.setAction(this.animFrames[1]);
    }

    private final void tickController() {
        if (this.controller != null) {
            this.controller.refresh();
        }
    }

    public final void resetAnimation() {
        super.setAction(this.animFrames[1]);
    }

    public final synchronized void startFiring() {
        if (this.controller != null) {
            this.controller.startFiring();
        }
    }

    /**
     * The constructor always sets controller, so this call needs no null check.
     */
    public final void stop() {
        this.controller.release();
        GameState.missilesOn = false;
        this.shieldActive = false;
    }

    /**
     * The offsets are added to posX and posY when the shield is drawn. Down and right are derived
     * from the sprite's edges, while up and left use fixed values.
     */
    private final void updateShieldPosition() {

        switch (GameState.direction) {
            case 1: {
                this.shieldOffsetX = this.getRightEdge() - this.shieldFrameWidth - 10;
                this.shieldOffsetY = this.getBottomEdge() - this.shieldFrameHeight - 17;
                break;
            }
            case 2: {
                this.shieldOffsetY = this.shieldOffsetX = -15;
                this.shieldOffsetX = -12;
                break;
            }
            case 3: {
                this.shieldOffsetX = -10;
                this.shieldOffsetY = -13;
                break;
            }
            case 4: {
                this.shieldOffsetX = this.getRightEdge() - this.shieldFrameWidth - 20;
                this.shieldOffsetY = -18;
                break;
            }
        }
    }

    public final void render(final Graphics g) {
        // Phase 1 plays the death animation, phases 2 and 3 draw the player (3 adds the shield and
        // missiles), and phase 4 only waits; the HUD is drawn in every phase except on game over.
        switch (GameState.phase) {
            case 1: {
                this.deathSprite.draw(g);
                if (!this.deathSprite.playing) {
                    // With no continues left, everything stops, the engine is released and scene 2
                    // is requested; returning here skips the HUD.
                    if (!GameState.hasContinues) {
                        GameCanvas.inputEnabled = false;
                        GameCanvas.updateEnabled = false;
                        GameCanvas.renderEnabled = false;
                        GameState.gameOver = true;
                        // The battle's timers and level thread stop here, or they would run on
                        // into the next battle.
                        this.gameEngine.releaseGame();
                        GameCanvas.requestScene(2);
                        return;
                    }
                    this.deathTime = System.currentTimeMillis();
                    GameState.phase = 4;
                    // hasContinues is true at this point, so with autoRespawn only a count of zero
                    // lives releases the controller and sets state 2. Without autoRespawn, state 2
                    // is always set.
                    if (GameState.autoRespawn) {
                        if (GameState.lives != 0 || !GameState.hasContinues) {
                            break;
                        }
                        this.controller.release();
                        GameState.state = 2;
                        break;
                    } else {
                        GameState.state = 2;
                        break;
                    }
                } else {
                    break;
                }
            }
            case 2: {
                this.renderPlayer(g);
                break;
            }
            case 3: {
                this.renderPlayer(g);
                if (GameState.auxItem == 6) {
                    this.renderShield(g);
                }
                if (GameState.auxItem == 5 && GameState.missilesOn) {
                    this.renderMissiles(g);
                    break;
                }
                break;
            }
            case 4: {
                // With no lives left, phase 4 never ends here and only the HUD keeps being drawn.
                if (GameState.lives > 0 && System.currentTimeMillis() - this.deathTime > 1000L) {
                    this.respawn();
                    break;
                }
                break;
            }
        }
        this.renderHud(g);
    }

    /**
     * Order matters. Counters are cleared before moveStep moves the player 4 px up from the start
     * point. Then upHeld is set to 1, so holding the up key does not repeat the frame change
     * and controller update.
     */
    private final void respawn() {
        GameState.phase = 3;
        GameState.direction = 2;

        // Clearing hasContinues means the next finished death animation ends the game in render,
        // unless other code sets it again.
        GameState.lives--;
        GameState.hasContinues = false;
        GameState.hp = 100;

        downHeld = 0;
        upHeld = 0;
        leftHeld = 0;
        rightHeld = 0;
        this.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30);
        moveStep();
        setAction(animFrames[1]);
        upHeld++;
        controller.update();
        tickController();
        if (GameState.auxItem == 6) {
            updateShieldPosition();
        }

        // Drops all bullets in flight so none are drawn after the respawn.
        for (int i = 0; i < bulletActive.length; ++i) {
            bulletActive[i] = false;
        }

        hpBarWidth = barImage.getWidth();
        // armor is refilled to the armour level's maximum, so no points are missing and the bar is
        // drawn full. The guard keeps the armorLevel - 1 index at 0 or above.
        if (GameState.armorLevel > 0) {
            GameState.armor = GameConstants.ARMOR_TABLE[GameState.armorLevel - 1][0];
            armorBarWidth = barImage.getWidth();
            armorBarWidth -= MathUtil.multiply(MathUtil.divide(barImage.getWidth(), GameConstants.ARMOR_TABLE[GameState.armorLevel - 1][0]), GameConstants.ARMOR_TABLE[GameState.armorLevel - 1][0] - GameState.armor);
        } else {
            armorBarWidth = 0;
        }
        // Undoes the flags checkDeath cleared, so the player draws, moves and takes input again.
        enabled = true;
        GameState.playerVisible = true;
        if (GameState.auxItem == 5) {
            // Missiles restart from either side of the new position.
            missiles[0].launch(posX - 5, posY);
            missiles[1].launch(posX + 5, posY);
            GameState.missilesOn = true;
        }
        GameCanvas.inputEnabled = true;
        dead = false;
    }

    /**
     * Places the arm circle for the facing direction, moves the player 4 px that way and clamps to
     * the edges: down to screenHeight - 18, up to 28, left to 18, right to screenWidth - 18.
     * Directions are 1 down, 2 up, 3 left, 4 right.
     */
    private synchronized final void moveStep() {
        switch (GameState.direction) {
            case 1: {
                this.armOffsetY = 2;
                this.armOffsetX = -16;
                this.move(0, 4);
                if (this.posY > GameCanvas.screenHeight - 18) {
                    this.setPosition(this.posX, GameCanvas.screenHeight - 18);
                    return;
                }
                break;
            }
            case 2: {
                this.armOffsetX = -10;
                this.armOffsetY = -32;
                this.move(0, -4);
                if (this.posY < 28) {
                    this.setPosition(this.posX, 28);
                    return;
                }
                break;
            }
            case 3: {
                this.armOffsetX = -25;
                this.armOffsetY = -21;
                this.move(-4, 0);
                if (this.posX < 18) {
                    this.setPosition(18, this.posY);
                    break;
                }
                break;
            }
            case 4: {
                this.armOffsetX = 1;
                this.armOffsetY = -16;
                this.move(4, 0);
                if (this.posX > GameCanvas.screenWidth - 18) {
                    this.setPosition(GameCanvas.screenWidth - 18, this.posY);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Acts only once hp is 0 or less. takeDamage does not call it, so callers check for death
     * after dealing damage.
     */
    public final synchronized void checkDeath() {
        if (GameState.hp <= 0) {
            GameCanvas.inputEnabled = false;
            GameState.playerVisible = false;
            // With autoRespawn and lives left, only the bullets are cleared so the controller can
            // keep working after respawn. Without autoRespawn the controller is released.
            if (GameState.autoRespawn) {
                if (GameState.lives > 0) {
                    this.controller.clearBullets();
                }
            } else {
                this.controller.release();
            }
            GameState.missilesOn = false;
            // dead blocks handleInput, and phase 1 makes render play the death sprite, placed 10
            // px left of and 20 px above the player.
            this.dead = true;
            GameState.phase = 1;
            this.enabled = false;
            this.deathSprite.setPosition(this.posX - 10, this.posY - 20);
            this.deathSprite.start();
        }
    }

    public final synchronized void fireBullet(final int startPosX, final int startPosY) {
        // Wraps before use, so the index is always 0 to 4, even if renderShield left it at 5. A
        // sixth shot reuses slot 0 and restarts that sprite even if it is still playing.
        if (this.nextBullet > 4) {
            this.nextBullet = 0;
        }
        this.bulletActive[this.nextBullet] = true;
        this.bulletSprites[this.nextBullet].setPosition(startPosX, startPosY);
        this.bulletSprites[this.nextBullet].start();
        ++this.nextBullet;
    }

    private final void renderMissiles(final Graphics g) {
        if (GameState.missilesOn) {
            // Relaunches both missiles only when both are spent, and draws nothing on that call.
            if (!this.missiles[0].active && !this.missiles[1].active) {
                this.missiles[0].launch(this.posX - 5, this.posY);
                this.missiles[1].launch(this.posX + 5, this.posY);
            } else {
                // Each active missile advances one step per render call before it is drawn, so its
                // speed follows the frame rate.
                for (int i = 0; i < this.missiles.length; ++i) {
                    if (this.missiles[i].active) {
                        this.missiles[i].update();
                        this.missiles[i].paint(g);
                    }
                }
            }
        }
    }

    private final void renderPlayer(final Graphics g) {

        // The controller is drawn before the player, so the player sprite is drawn over it.
        if (this.controller != null) {
            this.controller.render(g);
        }
        this.draw(g);
        this.update();
        // playerVisible is cleared in checkDeath, which hides the arm circle during death.
        if (GameState.playerVisible) {
            this.armCircleSprite.setPosition(this.posX + this.armOffsetX, this.posY + this.armOffsetY);
            this.armCircleSprite.draw(g);
        }
        // Each bullet sprite plays through once, and its slot is freed when the sprite stops
        // playing.
        for (int i = 0; i < this.bulletActive.length; ++i) {
            if (this.bulletActive[i]) {
                this.bulletSprites[i].draw(g);
                if (!this.bulletSprites[i].playing) {
                    this.bulletActive[i] = false;
                }
            }
        }

    }

    /**
     * Checked in order: an active shield (aux item 6) absorbs the whole hit and starts its recharge
     * timer, then armor, then hp. Damage beyond the remaining armor is not carried over to
     * hp. Death is handled by checkDeath, not here.
     */
    public final synchronized void takeDamage(final int damage) {
        if (GameState.auxItem == 6 && this.shieldActive) {
            this.shieldActive = false;
            this.lastHitTime = System.currentTimeMillis();
        } else if (GameState.armor > 0) {
            GameState.armor -= damage;
            // Uses the same per-point slice as the constructor, so it assumes armorLevel is at
            // least 1 whenever armor is above 0.
            this.armorBarWidth -= MathUtil.multiply(MathUtil.divide(this.barImage.getWidth(), GameConstants.ARMOR_TABLE[GameState.armorLevel - 1][0]), damage);
            // The subtraction can overshoot, so the width is set to 0 once the armor is used up.
            if (GameState.armor <= 0) {
                this.armorBarWidth = 0;
            }
        } else {
            // hp can go below 0; checkDeath treats any value of 0 or less as death.
            GameState.hp -= damage;
            this.hpBarWidth -= MathUtil.multiply(MathUtil.divide(this.barImage.getWidth(), 100), damage);
            if (GameState.hp <= 0) {
                this.hpBarWidth = 0;
            }
        }
    }

    /**
     * Key groups are tested in the order up, down, right, left, so when several are held only the
     * first one found acts on this call.
     */
    public final void handleInput() {
        if (!this.dead) {

            // Moving happens on every call while the key is held; the action, controller and
            // shield changes happen only on the first call.
            if (GameCanvas.inputEnabled && GameCanvas.isHeld(4100)) {
                // Resetting the other counters lets them trigger again when their key is next
                // pressed.
                this.rightHeld = (this.leftHeld = (this.downHeld = 0));
                GameState.direction = 2;
                moveStep();
                if (this.upHeld == 0) {
                    setAction(this.animFrames[1]);
                    ++this.upHeld;
                    this.controller.update();
                    this.tickController();
                    if (GameState.auxItem == 6) {
                        this.updateShieldPosition();
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else if (GameCanvas.inputEnabled && GameCanvas.isHeld(8448)) {
                this.rightHeld = (this.leftHeld = (this.upHeld = 0));
                GameState.direction = 1;
                moveStep();
                if (this.downHeld == 0) {
                    this.setAction(this.animFrames[0]);
                    ++this.downHeld;
                    this.controller.update();
                    this.tickController();
                    if (GameState.auxItem == 6) {
                        this.updateShieldPosition();
                        return;
                    }
                    return;
                } else {
                    return;
                }

            } else if (GameCanvas.inputEnabled && GameCanvas.isHeld(32832)) {
                this.leftHeld = (this.upHeld = (this.downHeld = 0));
                GameState.direction = 4;
                this.moveStep();
                if (this.rightHeld == 0) {
                    this.setAction(this.animFrames[3]);
                    ++this.rightHeld;
                    this.controller.update();
                    this.tickController();
                    if (GameState.auxItem == 6) {
                        this.updateShieldPosition();
                        return;
                    }
                    return;
                } else {
                    return;
                }

            } else if (GameCanvas.inputEnabled && GameCanvas.isHeld(16400)) {
                this.rightHeld = (this.upHeld = (this.downHeld = 0));
                GameState.direction = 3;
                this.moveStep();
                if (this.leftHeld == 0) {
                    this.setAction(this.animFrames[2]);
                    ++this.leftHeld;
                    this.controller.update();
                    this.tickController();
                    if (GameState.auxItem == 6) {
                        this.updateShieldPosition();
                        return;
                    }
                    return;
                } else {
                    return;
                }

            } else {
                return;

            }
        }
    }

    /**
     * Draws two label frames from rows 0 and 1 of the HUD sprite, each with a frame image beside
     * it, then the armor bar and the hp bar inside those frames.
     */
    private final void renderHud(final Graphics g) {
        this.hudSprite.setPosition(5, 5);
        this.hudSprite.frameY = 0;
        this.hudSprite.draw(g);
        this.hudSprite.setPosition(5, this.hudSprite.getFrameHeight() + 8);
        this.hudSprite.frameY = 1;
        this.hudSprite.draw(g);
        g.drawImage(this.barFrameImage, this.hudSprite.posX + this.hudSprite.getFrameWidth() + 3, 4, 0);
        g.drawImage(this.barFrameImage, this.hudSprite.posX + this.hudSprite.getFrameWidth() + 3, this.hudSprite.getFrameHeight() + 10, 0);
        // The clip is armorBarWidth wide and half the image tall, so only the top half of barImage
        // shows, cut to the current armor.
        g.setClip(this.hudSprite.posX + this.hudSprite.getFrameWidth() + 5, 6, this.armorBarWidth, this.barImage.getHeight() >> 1);
        g.drawImage(this.barImage, this.hudSprite.posX + this.hudSprite.getFrameWidth() + 5, 6, Graphics.TOP | Graphics.LEFT);
        // The clip has to be reset, or later drawing this frame would stay inside the bar area.
        GameCanvas.resetClip();
        g.setClip(this.hudSprite.posX + this.hudSprite.getFrameWidth() + 5, this.hudSprite.getFrameHeight() + 12, this.hpBarWidth, this.barImage.getHeight() >> 1);
        // The image is drawn half its height higher, so its lower half falls inside the clip for
        // the second bar.
        g.drawImage(this.barImage, this.hudSprite.posX + this.hudSprite.getFrameWidth() + 5, this.hudSprite.getFrameHeight() + 12 - (this.barImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        GameCanvas.resetClip();
    }

    /**
     * An active shield blinks: the counter runs 0 to 5, and the shield is drawn only on counts 3,
     * 4 and 5, so it shows on three of every six calls. An inactive shield comes back after the
     * recharge time.
     */
    private final synchronized void renderShield(final Graphics g) {
        if (this.shieldActive) {
            if (this.nextBullet == 6) {
                this.nextBullet = 0;
            }
            if (this.nextBullet >= 3) {
                // The source x picks the direction frame: (direction - 1) * frameWidth, so facing
                // left (3) uses the third quarter of the image.
                ResourceLoader.drawClipped(g, this.shieldImage, this.posX + this.shieldOffsetX, this.posY + this.shieldOffsetY, this.shieldFrameWidth, this.shieldFrameHeight, (GameState.direction - 1) * this.shieldFrameWidth, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            ++this.nextBullet;
        } else if (System.currentTimeMillis() - this.lastHitTime > GameConstants.AUX_TABLE[1][3]) {
            this.shieldActive = true;
        }
    }

    /**
     * GameState.level counts from 1; a level of 0 would make the index -1.
     */
    public static int getStageValue() {
        return GameConstants.levelTable[GameState.level - 1][2];
    }
}
