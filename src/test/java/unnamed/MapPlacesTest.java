package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saved places: the point menu's "Save the place" (17, form 114) keeps the centre
 * under a name (1567, record store entry 226); after a route start (menu 158, go-to mode) the
 * saved places (120) open it, centred and selected; its point menu then offers "Remove the place"
 * (20), which drops it.
 */
public class MapPlacesTest {
    @Test
    public void savesOpensAndRemoves() {
        MapTest.openMap();
        long x = Config.centerX;
        MapTest.point(17);
        SearchTest.screen(114);
        AccountTest.type(0, "Home");
        MidletRun.key(-6);
        SearchTest.screen(6);
        Region home = (Region) SlotStore.getVector(1567).elementAt(0);
        assertEquals("Home", home.name);
        assertEquals(4, home.mode);
        assertEquals(x, home.x);

        MidletRun.screen().keyPressed(-4);
        MidletRun.pause(1500);
        MidletRun.screen().keyReleased(-4);
        MidletRun.idle();
        assertTrue(Config.centerX > x);
        MapTest.point(14);
        SearchTest.screen(158);
        MidletRun.choose(120);
        SearchTest.screen(120);
        assertEquals("Home|", ContactListTest.rows());
        MidletRun.fire();
        SearchTest.screen(6);
        assertEquals(x, Config.centerX);
        assertTrue(Config.tracker == home);

        MapTest.point(20);
        SearchTest.screen(6);
        assertEquals(0, SlotStore.getVector(1567).size());
    }
}
