package unnamed;

/**
 * Phases 0 to 4 are set through setPhase. update, advance and checkTimers each act on phase and
 * leave the requested follow-up phase in nextPhase, which callers read back through getPhase.
 */
public final class AiController implements Controller {
    // OVERVIEW: Moves one enemy entity of the
    // world view (GameScreen2) through its phases.

    // Private Extensions -----------------------------------------------------
    private int phase; // enemy phase.
    private int nextPhase; // next enemy phase.
    private int step; // step in phase.
    private int cycle; // number of announcements so far.
    private long stateStartTime; // time of last state change
    private boolean locked; // true: stops shooting in phase 0
    /**
     * startX and startY are static, so all controllers share them. Phases 1 to 4 place their
     * entity relative to the spot the latest phase 0 placement chose, so phase 0 must be placed
     * first.
     */
    private static int startX; // start x position.
    private static int startY; // start y position.
    /**
     * Static and shared: a phase 0 entity sets it and entities in phases 1 to 4 wait on it.
     */
    private static boolean ready; // set once the phase 0 entity is in view.
    private AimCalculator aimer; // computes enemy aim.
    private GameScreen2 world; // game world view
    private Playfield entity; // entity controlled.

    // Constructor ------------------------------------------------------------
    // Params: world - world view
    // entity - entity controlled
    public AiController(GameScreen2 world, Playfield entity) {
        super();
        // Building any controller clears the shared ready flag, so entities in phases 1 to 4 are
        // held again until a phase 0 entity reaches x 20.
        ready = false;
        aimer = new AimCalculator();
        this.world = world;
        this.entity = entity;
    }

    // Public Methods ---------------------------------------------------------

    // Params: none
    // Returns: none
    // Desc: updates enemy using
    // phases
    // and steps.
    public final void update() {
        switch (phase) {
        case 0:
            switch (step) {
            case 0:
                // The timer restarts on every update until x 20 is reached, so the 1000 ms wait
                // counts from the moment the entity gets there.
                if (entity.posX < 20) {
                    // keep the entity moving until it reaches x 20.
                    stateStartTime = System.currentTimeMillis();
                    entity.moving = true;
                } else {
                    entity.moving = false;
                    ready = true;
                    if ((System.currentTimeMillis() - stateStartTime) > 1000) {
                        stateStartTime = System.currentTimeMillis();
                        step++;
                        nextPhase = 3;
                    }
                }
                break;
            case 1:
                stepEntity(entity);
                break;
            default:
                break;
            }
            // locked is set only by stepEntity. Once the entity starts leaving, update stops
            // creating shots for it.
            if (!locked) {
                entity.setShot(this.world.levelManager.chooseDirection(2, entity));
            }
            break;
        case 1:
            switch (step) {
            case 0:
                if (!ready) {
                    // keep the entity moving until the phase 0 entity is ready.
                    stateStartTime = System.currentTimeMillis();
                    entity.moving = true;
                } else {
                    entity.moving = false;
                    // Phases 1 to 4 wait 4000, 4500, 5200 and 6000 ms after ready, so they go out
                    // one after another in that order.
                    if ((System.currentTimeMillis() - stateStartTime) > 4000) {
                        entity.showing = false;
                        stateStartTime = System.currentTimeMillis();
                        step++;
                        nextPhase = 2;
                    }
                }
                break;
            case 1:
                stepEntity(entity);
                break;
            default:
                break;
            }
            break;
        case 2:
            switch (step) {
            case 0:
                if (!ready) {
                    // keep the entity moving until the phase 0 entity is ready.
                    stateStartTime = System.currentTimeMillis();
                    entity.moving = true;
                } else {
                    entity.moving = false;
                    if ((System.currentTimeMillis() - stateStartTime) > 4500) {
                        entity.showing = false;
                        stateStartTime = System.currentTimeMillis();
                        step++;
                        nextPhase = 2;
                    }
                }
                break;
            case 1:
                stepEntity(entity);
                break;
            default:
                break;
            }
            break;
        case 3:
            switch (step) {
            case 0:
                if (!ready) {
                    // keep the entity moving until the phase 0 entity is ready.
                    stateStartTime = System.currentTimeMillis();
                    entity.moving = true;
                } else {
                    entity.moving = false;
                    if ((System.currentTimeMillis() - stateStartTime) > 5200) {
                        entity.showing = false;
                        stateStartTime = System.currentTimeMillis();
                        step++;
                        nextPhase = 2;
                    }
                }
                break;
            case 1:
                stepEntity(entity);
                break;
            default:
                break;
            }
            break;
        case 4:
            switch (step) {
            case 0:
                if (!ready) {
                    // keep the entity moving until the phase 0 entity is ready.
                    stateStartTime = System.currentTimeMillis();
                    entity.moving = true;
                } else {
                    entity.moving = false;
                    if ((System.currentTimeMillis() - stateStartTime) > 6000) {
                        entity.showing = false;
                        stateStartTime = System.currentTimeMillis();
                        step++;
                        nextPhase = 2;
                    }
                }
                break;
            case 1:
                stepEntity(entity);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        // check if entity is no longer active.
        if (!entity.active) {
            nextPhase = 0;
            entity.reset();
            // Integer cannot change, so the count is raised by storing a new Integer. The lock is
            // taken on the instance held on entry.
            synchronized (Counter.value) {
                int tmp = Counter.value.intValue();
                tmp = tmp + 1;
                Counter.value = null;
                Counter.value = new Integer(tmp);
            }
        }
    }

    // Params: none
    // Returns: none
    // Desc: after a delay, aims the entity
    // at the player.
    public final void advance() {
        // Phases 1 to 3 turn toward the player after 3500 ms and phase 4 after 1000 ms, counted
        // from the last state change.
        switch (phase) {
        case 1:
            if ((System.currentTimeMillis() - stateStartTime) > 3500) {
                entity.moving = true;
                entity.setAction(1);
                // The aim uses the player's position at this moment, so the entity flies in a
                // straight line and does not follow the player afterward.
                aimer.setEnd(world.player.posX, world.player.posY);
                aimer.setStart(entity.posX, entity.posY);
                aimer.setTarget(4, 4);
                aimer.computeAim(aimer.slopeIndex());
                entity.setVelocity(aimer.aimX, aimer.aimY);
                nextPhase = 1;
            }
            break;
        case 2:
            if ((System.currentTimeMillis() - stateStartTime) > 3500) {
                entity.moving = true;
                entity.setAction(1);
                aimer.setEnd(world.player.posX, world.player.posY);
                aimer.setStart(entity.posX, entity.posY);
                aimer.setTarget(4, 4);
                aimer.computeAim(aimer.slopeIndex());
                entity.setVelocity(aimer.aimX, aimer.aimY);
                nextPhase = 1;
            }
            break;
        case 3:
            if ((System.currentTimeMillis() - stateStartTime) > 3500) {
                entity.moving = true;
                entity.setAction(1);
                aimer.setEnd(world.player.posX, world.player.posY);
                aimer.setStart(entity.posX, entity.posY);
                aimer.setTarget(4, 4);
                aimer.computeAim(aimer.slopeIndex());
                entity.setVelocity(aimer.aimX, aimer.aimY);
                nextPhase = 1;
            }
            break;
        case 4:
            if ((System.currentTimeMillis() - stateStartTime) > 1000) {
                entity.moving = true;
                entity.setAction(1);
                aimer.setEnd(world.player.posX, world.player.posY);
                aimer.setStart(entity.posX, entity.posY);
                aimer.setTarget(4, 4);
                aimer.computeAim(aimer.slopeIndex());
                entity.setVelocity(aimer.aimX, aimer.aimY);
                nextPhase = 1;
            }
            break;
        default:
            break;
        }
        // check if entity is no longer active.
        if (!entity.active) {
            nextPhase = 0;
            entity.reset();
            synchronized (Counter.value) {
                int tmp = Counter.value.intValue();
                tmp = tmp + 1;
                Counter.value = null;
                Counter.value = new Integer(tmp);
            }
        }
    }

    // Params: none
    // Returns: none
    // Desc: announces the entity every
    // few seconds and fires a shot.
    public final void checkTimers() {
        // After the third announcement, 2000 ms with no new announcement requests phase 1.
        if (!(this.entity.announced) && cycle == 3) {
            if ((System.currentTimeMillis() - stateStartTime) > 2000) {
                nextPhase = 1;
            }
        }
        if (!this.entity.announced) {
            // An announcement comes at most every 3000 ms, and only while announced is false. The
            // flag is set here and must be cleared elsewhere before the next announcement.
            if ((System.currentTimeMillis() - stateStartTime) > 3000) {
                stateStartTime = System.currentTimeMillis();
                entity.announced = true;
                entity.announce();
                cycle++;
            }
        }
        if (!entity.active) {
            nextPhase = 0;
            entity.reset();
            synchronized (Counter.value) {
                int tmp = Counter.value.intValue();
                tmp = tmp + 1;
                Counter.value = null;
                Counter.value = new Integer(tmp);
            }
        }
        // create a shot.
        this.entity.setShot(this.world.levelManager.chooseDirection(2, entity));
    }

    // Params: none
    // Returns: next enemy phase
    // Desc: gets next enemy phase.
    public final int getPhase() {
        return nextPhase;
    }

    // Params: phase- new enemy phase.
    // Returns: none
    // Desc: sets enemy phase.
    public final void setPhase(int phase) {
        this.phase = phase;
        placeEntity();
    }

    // Private Methods --------------------------------------------------------

    // Params: piece- entity for phase.
    // Returns: none
    // Desc: steps an entity during a certain
    // phase.
    private void stepEntity(Playfield piece) {
        // The piece moves on, and setting locked ends shooting from update. Only phase 0 gets a new
        // state and a downward speed of 4 here; other phases keep the velocity set in advance.
        piece.moving = true;
        locked = true;
        switch (phase) {
        case 0:
            piece.setAction(3);
            piece.setVelocity(0, 4);
            break;
        default:
            break;
        }
        // check if out-of-bounds.
        if (piece.posX < -(piece.getWidth() + 10)
                || piece.posX > GameCanvas.screenWidth + (piece.getWidth() - 10)
                || piece.posY < -piece.getHeight() - 10
                || piece.posY > GameCanvas.screenHeight + piece.getHeight() - 10) {
            piece.active = false; // close enemy.
        }
    }

    // Params: none
    // Returns: none
    // Desc: places entity based on phase.
    private final void placeEntity() {
        switch (phase) {
        case 0:
            // Phase 0 starts just off the left edge, 100 px above the bottom. With width 30 and
            // screen height 320 it starts at (-40, 220), and phases 1 to 4 then start at
            // (-70,170), (-7,170), (-70,245) and (-7,245).
            startX = -entity.getWidth() - 10;
            startY = GameCanvas.screenHeight - 100;
            entity.setPosition(startX, startY);
            break;
        case 1:
            entity.setPosition(startX - 30, startY - 50);
            entity.showing = true;
            break;
        case 2:
            entity.setPosition(startX + 33, startY - 50);
            entity.showing = true;
            break;
        case 3:
            entity.setPosition(startX - 30, startY + 25);
            entity.showing = true;
            break;
        case 4:
            entity.setPosition(startX + 33, startY + 25);
            entity.showing = true;
            break;
        default:
            break;
        }
        // Every phase starts moving right at 2, with nextPhase 1 and the entity active.
        entity.setVelocity(2, 0);
        nextPhase = 1;
        entity.active = true;
        entity.refresh();
    }
}
