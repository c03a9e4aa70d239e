package unnamed;

/**
 * The level 4 boss: it comes down, then follows the player and opens its spiral fire every 3 s
 * while no attack runs. Its two arm parts move with it.
 */
public final class Animator {
    /** 1 coming down, 2 fighting. */
    public int state;
    private GameScreen2 screen;
    private GameLevel level;

    public Animator(GameScreen2 screen, GameLevel level) {
        this.screen = screen;
        this.level = level;
    }

    public void update() {
        Playfield boss = level.playfield;
        if (state == 1) {
            if (boss.posY > 40) state = 2;
            else boss.move(0, 3);
            return;
        }
        if (boss.posX - screen.player.posX > 10 && boss.posX > boss.getWidth() >> 1) boss.move(-3, 0);
        if (boss.posX - screen.player.posX < -10 && boss.posX < GameCanvas.screenWidth - (boss.getWidth() >> 1)) {
            boss.move(3, 0);
        }
        if (System.currentTimeMillis() - level.lastSpawnTime > 3000 && !boss.active && !Playfield.busy) {
            level.lastSpawnTime = System.currentTimeMillis();
            boss.active = true;
            Playfield.busy = true;
            level.startSpawnTimers();
        }
    }

    /** Places the arm parts at the boss's sides. */
    public void draw() {
        Playfield boss = level.playfield;
        boss.rightPart.setPosition(boss.posX + 10, boss.posY + 13);
        boss.leftPart.setPosition(boss.posX - 10, boss.posY + 15);
    }
}
