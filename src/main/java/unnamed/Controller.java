package unnamed;

/**
 * Formation AI (AiController). Wave calls setPhase once with the entity's slot, then each tick the
 * method that getPhase names: 1 update, 2 advance, 3 checkTimers; 0 means finished.
 */
public interface Controller {
    void update();

    void advance();

    void checkTimers();

    int getPhase();

    void setPhase(int phase);
}
