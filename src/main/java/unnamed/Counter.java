package unnamed;

/**
 * Entities of the current wave that have finished, by leaving the screen or being destroyed. Wave
 * starts it at 0; the AIs lock on it and replace it with the next Integer.
 */
public final class Counter {
    public static Integer value = new Integer(0);
}
