package unnamed;

/**
 * Anything placed on the battlefield: its position point and its facing direction code.
 */
public class Actor {
    public int posX;
    public int posY;
    public int direction;
}
