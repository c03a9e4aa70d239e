package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One wave of enemies. Types 4 and 6 fly in formation under AiController, slot 0 leading; the
 * others fly in one by one from the left, the right and below under EnemyAi. The wave is over
 * when each of its enemies has been counted in Counter.value.
 */
public final class Wave {
    /** Fly-in enemies enter this far apart, in ms. */
    private static final int SPAWN_GAP = 700;
    /**
     * After this long, in ms, enemies still in play are taken off, so a wave cannot hang: when a
     * formation's leader is shot down before it reaches x 20, AiController keeps its followers
     * flying right for good, past the screen's edge, where they neither leave nor can be shot.
     */
    private static final int TIME_LIMIT = 40000;
    public static Wave current;
    public Playfield[] items;
    private Controller[] controllers;
    private Behavior[] behaviors;
    private boolean[] spawned;
    private long startTime;

    public Wave(Playfield[] plan, GameScreen2 game, LevelManager manager) {
        items = plan;
        current = this;
        Counter.value = new Integer(0);
        controllers = new Controller[plan.length];
        behaviors = new Behavior[plan.length];
        spawned = new boolean[plan.length];
        for (int i = 0; i < plan.length; i++) {
            if (plan[i].type == 4 || plan[i].type == 6) controllers[i] = new AiController(game, plan[i]);
            else behaviors[i] = new EnemyAi(game, plan[i]);
        }
        // Every controller is built before the leader is placed, since building one clears the
        // formation's ready flag.
        for (int i = 0; i < plan.length; i++) {
            if (controllers[i] != null) controllers[i].setPhase(i);
        }
        startTime = System.currentTimeMillis();
    }

    /** One tick of the level thread; true once every enemy has finished. */
    public boolean update() {
        long time = System.currentTimeMillis() - startTime;
        for (int i = 0; i < items.length; i++) {
            if (time > TIME_LIMIT) items[i].active = false;
            if (controllers[i] != null) {
                switch (controllers[i].getPhase()) {
                    case 1: controllers[i].update(); break;
                    case 2: controllers[i].advance(); break;
                    case 3: controllers[i].checkTimers(); break;
                }
            } else if (!spawned[i]) {
                if (time < i * SPAWN_GAP) continue;
                spawned[i] = true;
                behaviors[i].setDirection(i % 3);
            } else {
                switch (behaviors[i].getStatus()) {
                    case 1: behaviors[i].updateMovement(); break;
                    case 3: behaviors[i].checkExit(); break;
                }
            }
            items[i].tick();
        }
        return Counter.value.intValue() >= items.length;
    }

    public void render(Graphics g) {
        for (int i = 0; i < items.length; i++) items[i].render(g);
    }
}
