package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Shared points: the go-to menu's "Add a shared point" (158 → 154, form 2247) keeps
 * the centre under a name on the map (MapSync.placeEntries) and sends it, signed, to the map
 * stand-in (task 17); when a pan settles, the shared points are asked for again (task 16,
 * MapSync.sendStats) and come back from the stand-in.
 */
public class MapSharedTest {
    @ClassRule
    public static final ExternalResource SERVICES = MapTest.services();

    @Test
    public void addsAndListsASharedPoint() {
        MapTest.openMap();
        long x = Config.centerX;
        MidletRun.key(-6);
        MidletRun.choose(158);
        MidletRun.choose(154);
        SearchTest.screen(154);
        AccountTest.type(0, "Cafe");
        MidletRun.key(-6);
        SearchTest.screen(6);
        assertEquals("Cafe", ((Object[]) MapSync.placeEntries.elementAt(0))[0]);

        // the points as the stand-in keeps them, after a pan
        synchronized (GameEngine.lock) {
            MapSync.placeEntries.removeAllElements();
        }
        MapViewTest.pan();
        for (int wait = 0; wait < 100 && MapSync.placeEntries.size() == 0; wait++) {
            MidletRun.pause(100);
        }
        Object[] point = (Object[]) MapSync.placeEntries.elementAt(0);
        assertEquals("Cafe", point[0]);
        assertEquals(x, ((long[]) point[1])[0]);
    }
}
