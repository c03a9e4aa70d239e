/*
 * Works out aiming values from a start point, an end point and a target vector, using integer math
 * and MathUtil's fixed-point helpers. setStart and setEnd record the two points. slopeIndex turns
 * their difference into an index into slopeTable and stores that difference in deltaX and deltaY.
 * quadrant reads those stored deltas, so slopeIndex must run before quadrant or computeAim.
 * computeAim scales the target by the cosine and sine of an angle and flips signs by quadrant into
 * the public aimX and aimY; computeAimRaw writes the scaled values unsigned, and distance is a
 * stateless helper.
 */
package unnamed;

public final class AimCalculator {
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int targetX;
    private int targetY;
    /**
     * Written only by slopeIndex and read by quadrant; until the first slopeIndex call both are 0,
     * which quadrant maps to 0.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Outputs of computeAim and computeAimRaw, read directly by callers.
     */
    public int aimX;
    public int aimY;
    // tan of 1..89 degrees, scaled by 1000
    public static final int[] slopeTable = { 17, 34,
                                    52, 69,
                                    87, 105,
                                    122, 140,
                                    158, 176,
                                    194, 212,
                                    230, 249,
                                    267, 286,
                                    305, 324,
                                    344, 363,
                                    383, 404,
                                    424, 445,
                                    466, 487,
                                    509, 531,
                                    554, 577,
                                    600, 624,
                                    649, 674,
                                    700, 726,
                                    753, 781,
                                    809, 839,
                                    869, 900,
                                    932, 965,
                                    999, 1035,
                                    1072, 1110,
                                    1150, 1191,
                                    1234, 1279,
                                    1327, 1376,
                                    1428, 1482,
                                    1539, 1600,
                                    1664, 1732,
                                    1804, 1880,
                                    1962, 2050,
                                    2144, 2246,
                                    2355, 2475,
                                    2605, 2747,
                                    2904, 3077,
                                    3270, 3487,
                                    3732, 4010,
                                    4331, 4704,
                                    5144, 5671,
                                    6313, 7115,
                                    8144, 9514,
                                    11430, 14300,
                                    19081, 28636,
                                    57289 };

    public final void setStart(final int x, final int y) {
        this.startX = x;
        this.startY = y;
    }

    /**
     * Squares and sums in plain int arithmetic, then takes the root in MathUtil's fixed-point form
     * and converts back; for (3, 4), 25 goes into the root.
     */
    public static final int distance(final int x, final int y) {
        return MathUtil.fromFixed(MathUtil.sqrt(MathUtil.toFixed(x * x + y * y)));
    }

    public final void setEnd(final int x, final int y) {
        this.endX = x;
        this.endY = y;
    }

    public final void setTarget(final int x, final int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Stores end minus start as the deltas, then maps the absolute slope |1000 * dy / dx| to a
     * table index; when either delta is zero it skips the search and returns 2.
     */
    public final int slopeIndex() {
        this.deltaX = this.endX - this.startX;
        deltaY = this.endY - this.startY;
        int result = 2;
        if (this.deltaX != 0 && deltaY != 0) {
            final int absSlope;
            // Steeper than the table's last entry, index 88, counts as the top index 89.
            if ((absSlope = Math.abs(1000 * deltaY / this.deltaX)) > AimCalculator.slopeTable[88]) {
                return 89;
            }
            // Integer division truncates to 0 when |1000 * dy| is smaller than |dx|, as for dx =
            // 2000, dy = 1, and that case returns 1.
            if (absSlope <= 0) {
                return 1;
            }
            // Returns the first index whose entry reaches the slope. For dx = 10, dy = 10 the
            // slope is 1000; entry 44 is 999 and entry 45 is 1035, so 45 comes back.
            for (int k = 0; k < 89; ++k) {
                if (AimCalculator.slopeTable[k] >= absSlope) {
                    return k;
                }
            }
            result = 0;
        }
        return result;
    }

    /**
     * Uses the quadrant of the deltas from the most recent slopeIndex call, not the current start
     * and end.
     */
    public final void computeAim(final int angle) {
        final int projX = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(this.targetX), MathUtil.cos(MathUtil.toFixed(angle))));
        final int projY = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(this.targetY), MathUtil.sin(MathUtil.toFixed(angle))));
        // Quadrants 0 and 2 negate x, and quadrants 2 and 3 negate y, so the sign of each result
        // follows the direction from start to end.
        switch (this.quadrant()) {
            case 0: {
                this.aimX = -projX;
                this.aimY = projY;
                break;
            }
            case 1: {
                this.aimX = projX;
                this.aimY = projY;
                break;
            }
            case 2: {
                this.aimX = -projX;
                this.aimY = -projY;
                break;
            }
            case 3: {
                this.aimX = projX;
                this.aimY = -projY;
                break;
            }
        }
        // A zero projection still moves: one step down.
        if (projX == 0 && projY == 0) {
            this.aimY = 1;
        }
    }

    /**
     * Same projection as computeAim, but with no quadrant signs and no zero fallback.
     */
    public final void computeAimRaw(final int angle) {
        final int projX = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(this.targetX), MathUtil.cos(MathUtil.toFixed(angle))));
        final int projY = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(this.targetY), MathUtil.sin(MathUtil.toFixed(angle))));
        this.aimX = projX;
        this.aimY = projY;
    }

    /**
     * Zero deltas count on the side of the nonzero one: pure up or down gives 0 or 2, pure left or
     * right gives 0 or 1, and no movement at all gives 0.
     */
    public final int quadrant() {
        if (this.deltaX == 0 && this.deltaY > 0) {
            return 0;
        }
        if (this.deltaX == 0 && this.deltaY < 0) {
            return 2;
        }
        if (this.deltaX < 0 && this.deltaY == 0) {
            return 0;
        }
        if (this.deltaX > 0 && this.deltaY == 0) {
            return 1;
        }
        if (this.deltaX == 0 && this.deltaY == 0) {
            return 0;
        }
        if (this.deltaX < 0 && this.deltaY > 0) {
            return 0;
        }
        if (this.deltaX > 0 && this.deltaY > 0) {
            return 1;
        }
        if (this.deltaX < 0 && this.deltaY < 0) {
            return 2;
        }
        if (this.deltaX > 0 && this.deltaY < 0) {
            return 3;
        }
        return -1;
    }
}
