package unnamed;

/**
 * Tables of the shop and the battle. Each row's first column is the id that a purchase returns.
 */
public interface GameConstants {
    /**
     * Weapons 1 to 4 (row weaponType - 1): {id, price, damage per hit, main fire task period in
     * ms, shot period in ms}. Weapon 1 is standard issue and owned from the start.
     */
    int[][] WEAPON_TABLE = {
        {1, 0, 10, 50, 300},
        {2, 1500, 20, 50, 350},
        {3, 3000, 15, 50, 400},
        {4, 5000, 60, 50, 450}
    };

    /**
     * Armour levels I to III (row armorLevel - 1): {maximum armour, price}. An enemy shot takes 5
     * points, so level I stands 10 hits, as its description says.
     */
    int[][] ARMOR_TABLE = {
        {50, 1000},
        {80, 2000},
        {100, 3000}
    };

    /** Aux items 5 (missiles) and 6 (shield): {id, price, unused, shield recharge in ms}. */
    int[][] AUX_TABLE = {
        {5, 2000, 0, 4000},
        {6, 2500, 0, 4000}
    };

    /** Levels 1 to 4 (row level - 1): {level, waves in its sequence, victory bonus}. */
    int[][] levelTable = {
        {1, 10, 2000},
        {2, 13, 4000},
        {3, 13, 6000},
        {4, 13, 8000}
    };
}
