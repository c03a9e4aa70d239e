/*
 * Checks, without starting the emulator, the rules the battle rests on: MathUtil's fixed-point
 * arithmetic and trigonometry, the aimer's step towards an end point, the frame and direction
 * chosen from an angle, and ActorSprite's placement, hit box and frame timing built from a
 * hand-written stream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The arithmetic, aiming and sprite rules that the battle rests on. */
public class RulesTest {
    private static final int ONE = MathUtil.toFixed(1);

    @Test
    public void fixedPointArithmeticAsTheBarsAndTheAimersUseIt() {
        // 60 divided by 100, times 30 missing points, gives 18 plain pixels from plain int
        // operands.
        assertEquals("a 60 px bar, 30 of 100 points missing", 18, MathUtil.multiply(MathUtil.divide(60, 100), 30));
        assertEquals(MathUtil.toFixed(5), MathUtil.sqrt(MathUtil.toFixed(25)));
        assertEquals(5, AimCalculator.distance(3, 4));
        assertEquals(ONE, MathUtil.sin(MathUtil.toFixed(90)));
        assertEquals("angles wrap at 360", MathUtil.sin(MathUtil.toFixed(30)), MathUtil.sin(MathUtil.toFixed(390)));
        // 540 wraps to 180, whose cosine is -1.
        assertEquals(-ONE, MathUtil.cos(MathUtil.toFixed(540)));
        assertEquals(-3, MathUtil.fromFixed(MathUtil.toFixed(-3)));
    }

    @Test
    public void theAimerFlies7PxAStepFromItsStartTowardsItsEndInEachQuadrant() {
        // Each end lies 50 px from the start on a 30-40-50 triangle, one per quadrant, in the
        // order the aimer numbers them.
        int[][] ends = {{-30, 40}, {30, 40}, {-30, -40}, {30, -40}};
        for (int q = 0; q < 4; q++) {
            AimCalculator aimer = new AimCalculator();
            aimer.setStart(100, 100);
            aimer.setEnd(100 + ends[q][0], 100 + ends[q][1]);
            aimer.setTarget(7, 7);
            aimer.computeAim(aimer.slopeIndex());
            assertEquals(q, aimer.quadrant());
            assertEquals("x towards the end", Integer.signum(ends[q][0]), Integer.signum(aimer.aimX));
            assertEquals("y towards the end", Integer.signum(ends[q][1]), Integer.signum(aimer.aimY));
            // The step's length must be within 1 px of 7, allowing for rounding.
            assertTrue(Math.abs(AimCalculator.distance(aimer.aimX, aimer.aimY) - 7) <= 1);
        }
        // A rise of 5 over a run of 10 is tan 26.57 degrees, giving index 26.
        AimCalculator flat = new AimCalculator();
        flat.setEnd(10, 5);
        assertEquals("tan 27 degrees", 26, flat.slopeIndex());
    }

    @Test
    public void bossShotFramesAndUnitDirectionsFollowTheAngle() {
        assertEquals("flat", 0, Playfield.frameFor(10, 1));
        assertEquals("steep", 2, Playfield.frameFor(80, 3));
        // At 45 degrees the second argument picks the diagonal: 1 gives frame 1 and 0 gives frame
        // 3.
        assertEquals("down-right is '\\'", 1, Playfield.frameFor(45, 1));
        assertEquals("down-left is '/'", 3, Playfield.frameFor(45, 0));
        assertEquals("right", 15, GameLevel.directionOf(50, 0, 0, 0));
        // y grows downwards, so the offset (50, 50) is down-right.
        assertEquals("down-right", 1, GameLevel.directionOf(50, 50, 0, 0));
        assertEquals("up-left", 9, GameLevel.directionOf(-50, -50, 0, 0));
    }

    /**
     * Frame 0 of 10 x 20 drawn from (-5, -10), frame 1 of 12 x 20 from (-6, -10), one action
     * stepping 0, 1 every 50 ms, and a box of 8 x 16.
     */
    private static ActorSprite sprite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        short[] data = {2, 0, 0, 10, 20, -5, -10, 10, 0, 12, 20, -6, -10, 1, 2, 0, 50, 1, 50, -4, -8, 8, 16};
        // Each value goes out as a two-byte big-endian short, in the order listed above: frames,
        // then the action, then the box.
        for (short value : data) out.writeShort(value);
        return new ActorSprite(bytes.toByteArray(), null);
    }

    @Test
    public void spritesPlaceTheirFrameAndHitWithTheirBox() throws Exception {
        ActorSprite a = sprite();
        a.setPosition(100, 100);
        assertEquals(95, a.left);
        assertEquals(90, a.top);
        assertTrue(a.hitBy(103, 107, 5, 5));
        // A rectangle starting at x 104 misses, so the box's right edge is at 104, half its 8 px
        // width past the position.
        assertFalse("just right of the box", a.hitBy(104, 100, 5, 5));
        ActorSprite b = sprite();
        b.setPosition(107, 100);
        assertTrue(a.collidesWith(b));
        // At 7 px apart the boxes overlap; at 8 they only touch at x 104, which does not count.
        b.move(1, 0);
        assertFalse(a.collidesWith(b));
        b.move(-1, 0);
        b.enabled = false;
        assertFalse("only enabled sprites collide", a.collidesWith(b));
        a.enabled = false;
        assertFalse(a.hitBy(100, 100, 1, 1));
    }

    @Test
    public void anActionStepsThroughItsFramesByTheirTimes() throws Exception {
        ActorSprite a = sprite();
        a.setPosition(0, 0);
        a.update();
        assertEquals("frame 0 for its 50 ms", -5, a.left);
        // 60 ms passes frame 0's 50 ms, so the next update shows frame 1.
        Thread.sleep(60);
        a.update();
        assertEquals("then frame 1", -6, a.left);
        assertEquals(12, a.getWidth());
        Thread.sleep(60);
        a.update();
        assertEquals("back to frame 0 after two steps", -5, a.left);
        assertEquals(10, a.getWidth());
    }
}
