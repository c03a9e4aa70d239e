package unnamed;

/**
 * Fly-in AI (EnemyAi). Wave calls setDirection once with the entry side, then each tick the method
 * that getStatus names: 1 updateMovement, 3 checkExit; 0 means finished.
 */
public interface Behavior {
    void updateMovement();

    void checkExit();

    int getStatus();

    void setDirection(int dir);
}
