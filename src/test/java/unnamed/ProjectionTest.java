package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rule under every map job: map units (Mercator metres) to pixels at a level
 * (GameEngine.project) and back (scaleInt) agree within a pixel at every level the map uses,
 * the low ones included (level 0: 26 pixels east of the meridian for slot 35's 4178628 m).
 */
public class ProjectionTest {
    @Test
    public void projectsBothWays() {
        long x = 4178628L;
        for (int level = 0; level <= 17; level++) {
            long pixels = GameEngine.scaleLong(x, level);
            assertTrue(level + ": " + pixels, Math.abs(GameEngine.scaleInt((int) pixels, level) - x) <= GameEngine.scaleInt(1, level) + 1);
        }
        assertEquals(26L, GameEngine.scaleLong(x, 0));
    }
}
