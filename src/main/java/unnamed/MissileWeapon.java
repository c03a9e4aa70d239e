package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * With no target, or once the target is gone, the missile aims at a point 310 px above the player,
 * so it flies upward until keepInBounds stops it.
 */
public final class MissileWeapon {
    // OVERVIEW: A homing missile that chases a
    // target picked from the level manager.

    // Private Extensions -----------------------------------------------------
    private AimCalculator aimer; // aim calculator..
    public boolean active; // is it active?
    private BaseScreen tailSprite; // use a moving tail as the missile
    private Playfield target; // target picked from the level manager.
    private GameLevel fallbackTarget;
    private GameScreen2 game; // world view.

    // Constructor ------------------------------------------------------------
    // Params: game- world view
    // Desc: initializes all internal structures
    public MissileWeapon(GameScreen2 game) {
        super();
        this.game = game;
        aimer = new AimCalculator();
        tailSprite = new BaseScreen(
                "/res/game/missile/tailMissile.andyliu",
                "/res/game/missile/tailMissile.png");
    }

    // Public Methods ---------------------------------------------------------

    // Params: x- x position to place
    // missile
    // y- y position to place missile
    // Returns: none
    // Desc: launches missile from
    // player gun at
    // a particular position.
    public final synchronized void launch(int x, int y) {
        setPosition(x, y);
        // pick a random active target from the level manager.
        if (game.levelManager != null) {
            target = null;
            fallbackTarget = null;
            Wave wave = game.levelManager.stage;
            if (wave != null) {
                // Starts at a random item and walks on until it lands on an active one, so it finds
                // one whenever the wave has one. With none active it ends after one look at each
                // item, and the missile then flies upward.
                int first = game.levelManager.randomInRange(0, wave.items.length - 1);
                int tries = 0;
                do {
                    target = wave.items[(first + tries) % wave.items.length];
                } while (!target.active && ++tries < wave.items.length);
            } else {
                fallbackTarget = game.levelManager.boss;
            }
        }
        active = true;
    }

    // Params: none
    // Returns: integer repr. direction
    // Desc: uses aimer to determine which
    // frame to use to update
    // rocket tail.
    private final int computeDirection() {
        if (active) {
            int directionIndex = 0;
            int xAxis = 0;
            int yAxis = 0;
            if (target != null) {
                if (target.active) {
                    // Returns frame 0 only when the target is outside the screen on both axes. The
                    // aimer then keeps its previous start and end.
                    if ((target.posX < 0 || target.posX > GameCanvas.screenWidth)
                            && (target.posY < 0 || target.posY > GameCanvas.screenHeight)) {
                        return 0;
                    }
                    aimer.setStart(tailSprite.posX, tailSprite.posY);
                    aimer.setEnd(target.posX, target.posY);
                    xAxis = target.posX - tailSprite.posX;
                    yAxis = target.posY - tailSprite.posY;
                } else {// target gone: aim above the player.
                    aimer.setStart(tailSprite.posX, tailSprite.posY);
                    // Aiming 310 px above the player sends the missile up and off the screen.
                    aimer.setEnd(game.player.posX, game.player.posY
                            - 310);
                    xAxis = game.player.posX - tailSprite.posX;
                    yAxis = (game.player.posY - 310)
                            - tailSprite.posY;
                }
            } else if (fallbackTarget != null) {
                if (fallbackTarget.finished) {
                    if ((fallbackTarget.playfield.posX < 0 || fallbackTarget.playfield.posX > GameCanvas.screenWidth)
                            && (fallbackTarget.playfield.posY < 0 || fallbackTarget.playfield.posY > GameCanvas.screenHeight)) {
                        return 0;
                    }
                    aimer.setStart(tailSprite.posX, tailSprite.posY);
                    aimer.setEnd(fallbackTarget.playfield.posX,
                            fallbackTarget.playfield.posY);
                    xAxis = fallbackTarget.playfield.posX - tailSprite.posX;
                    yAxis = fallbackTarget.playfield.posY - tailSprite.posY;
                } else {// target gone: aim above the player.
                    aimer.setStart(tailSprite.posX, tailSprite.posY);
                    aimer.setEnd(game.player.posX, game.player.posY
                            - 310);
                    xAxis = game.player.posX - tailSprite.posX;
                    yAxis = (game.player.posY - 310)
                            - tailSprite.posY;
                }
            } else {// no target: aim above the player.
                aimer.setStart(tailSprite.posX, tailSprite.posY);
                aimer.setEnd(game.player.posX, game.player.posY
                        - 310);
                xAxis = game.player.posX - tailSprite.posX;
                yAxis = (game.player.posY - 310)
                        - tailSprite.posY;
            }
            // Axis-aligned cases return first, so xAxis is never zero in the slope division below.
            if (xAxis == 0 && yAxis > 0) {
                return 3;
            } else if (xAxis == 0 && yAxis < 0) {
                return 11;
            } else if (yAxis == 0 && xAxis > 0) {
                return 15;
            } else if (yAxis == 0 && xAxis < 0) {
                return 7;
            } else if (xAxis == 0 && yAxis == 0) {
                return 3;
            }
            int slope = 0;
            // Slope is |dy/dx| times 1000. For example, dx 20 and dy 10 give 500, which is frame 0
            // when the target is down and to the right. Where bands overlap, the earlier branch
            // wins.
            slope = Math.abs((1000 * yAxis / xAxis));
            // Screen y grows downward, so yAxis > 0 means the target is below. Frames run 15, 0 to
            // 3 down-right; 7 to 3 down-left; 15 to 11 up-right; 7 to 11 up-left.
            if (yAxis > 0 && xAxis > 0) {
                if (slope >= 0 && slope < 194) {
                    return 15;
                } else if (slope >= 194 && slope <= 674) {
                    return 0;
                } else if (slope > 649 && slope <= 1540) {
                    return 1;
                } else if (slope > 1483 && slope <= (5671)) {
                    return 2;
                } else if (slope > 4705) {
                    return 3;
                }
            }
            if (yAxis > 0 && xAxis < 0) {
                if (slope >= 0 && slope < 194) {
                    return 7;
                } else if (slope >= 194 && slope <= 674) {
                    return 6;
                } else if (slope > 649 && slope <= 1540) {
                    return 5;
                } else if (slope > 1483 && slope <= (5671)) {
                    return 4;
                } else if (slope > 4705) {
                    return 3;
                }
            }
            if (yAxis < 0 && xAxis > 0) {
                if (slope >= 0 && slope < 194) {
                    return 15;
                } else if (slope >= 194 && slope <= 674) {
                    return 14;
                } else if (slope > 649 && slope <= 1540) {
                    return 13;
                } else if (slope > 1483 && slope <= (5671)) {
                    return 12;
                } else if (slope > 4705) {
                    return 11;
                }
            }
            if (yAxis < 0 && xAxis < 0) {
                if (slope >= 0 && slope < 194) {
                    return 7;
                } else if (slope >= 194 && slope <= 674) {
                    return 8;
                } else if (slope > 649 && slope <= 1540) {
                    return 9;
                } else if (slope > 1483 && slope <= (5671)) {
                    return 10;
                } else if (slope > 4705) {
                    return 11;
                }
            }
            return directionIndex;
        } else {
            return 0;
        }
    }

    // Params: none
    // Returns: none
    // Desc: moves the missile towards its target.
    public final void update() {
        if (active) {
            keepInBounds();
            tailSprite.setAction(computeDirection());
            // computeDirection also sets the aimer's start and end, so it has to run before
            // computeAim here.
            aimer.computeAim(aimer.slopeIndex());
            tailSprite.move(aimer.aimX, aimer.aimY);
        } else {
            // An inactive missile is parked at (0,0).
            setPosition(0, 0);
        }
    }

    // Private Methods --------------------------------------------------------

    // Params: none
    // Returns: none
    // Desc: checks for collisions
    // with enemies..
    private final void checkHit() {
        // Called from paint, so hits are tested only when the missile is drawn. A hit deals 40
        // damage and ends the missile.
        if (active) {
            if (target != null && tailSprite.collidesWith(target)) {
                active = false;
                target.takeDamage(40);
            }
            if (fallbackTarget != null
                    && tailSprite.collidesWith(fallbackTarget.playfield)) {
                active = false;
                fallbackTarget.playfield.takeDamage(40);
            }
        }
    }

    // Params: g- used to render
    // Returns: none
    // Desc: renders the
    // missile.
    public final void paint(Graphics g) {
        if (tailSprite != null && active) {
            checkHit();
            tailSprite.update();
            tailSprite.draw(g);
        }
    }

    // Params: none
    // Returns: none
    // Desc: deactivates the missile
    // when far out of bounds.
    private final void keepInBounds() {
        // Deactivates the missile 10 px past the right or bottom edge, or its own size plus 10 px
        // past the left or top edge.
        if (tailSprite.posX < -tailSprite.getWidth() - 10
                || tailSprite.posX > GameCanvas.screenWidth + 10
                || tailSprite.posY < -tailSprite.getHeight() - 10
                || tailSprite.posY > GameCanvas.screenHeight + 10) {
            active = false;// destroy this.
        }
    }

    // Params: x- x position in world view.
    // y- y position in world view.
    // Returns: none
    // Desc: sets position of missile graphic.
    public final void setPosition(int x, int y) {
        tailSprite.setPosition(x, y);
    }

    // Params: stepping- defines stepping in sync
    // with missile movement.
    // Returns: none
    // Desc: defines stepping when finding particular
    // animation view.
    public final void setStep(int stepping) {

        if (aimer != null) {
            // Sets the aimer's target to the same stepping on both axes; launch leaves it as it
            // was.
            aimer.setTarget(stepping, stepping);
        }
    }
}
