package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The route from the map's point menu (113): "from here" (14) sets the start and,
 * the end not known yet, asks for it (menu 158); "to here" (15) at another place sets the end and
 * asks the map stand-in for the route (task 11): it is drawn and shown from its start, and the key 7
 * steps along its points, 9 back, the view drawn at each (its tiles in view, slot 1563). A route that goes nowhere (start and end one place) shows 1170.
 */
public class MapRouteTest {
    @ClassRule
    public static final ExternalResource SERVICES = MapTest.services();

    @Test
    public void routesAndSteps() throws Exception {
        MapTest.openMap();
        long x = Config.centerX, y = Config.centerY;
        MapTest.point(14);
        SearchTest.screen(158);
        assertEquals(SlotStore.getStr(409) + "|", ContactListTest.rows().substring(0, SlotStore.getStr(409).length() + 1));
        MidletRun.row(3);
        MidletRun.fire();
        SearchTest.screen(6);
        MidletRun.screen().keyPressed(-4);
        MidletRun.pause(1500);
        MidletRun.screen().keyReleased(-4);
        MidletRun.idle();
        long endX = Config.centerX;
        MapTest.point(15);
        for (int wait = 0; wait < 50 && !Codec.active; wait++) {
            MidletRun.pause(100);
        }
        assertTrue(Codec.active);
        assertEquals(x, Config.centerX);
        assertEquals(y, Config.centerY);
        String tiles = SlotStore.getVector(1563).toString();
        MidletRun.key(55);
        assertEquals(x + (endX - x) / 8, Config.centerX);
        assertTrue(tiles, !tiles.equals(SlotStore.getVector(1563).toString()));
        MidletRun.key(57);
        assertEquals(x, Config.centerX);
        assertEquals(tiles, SlotStore.getVector(1563).toString());

        MapTest.point(15);
        for (int wait = 0; wait < 50 && MidletRun.screenId() == 6; wait++) {
            MidletRun.pause(100);
        }
        assertTrue(ContactListTest.rows(), ContactListTest.rows().indexOf(SlotStore.getStr(1170)) >= 0);
    }
}
