package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The layers: the go-to menu (158) opens the regions of the region table (97; one
 * picked centres the map on it) and the point categories (155), where one is hidden and kept so
 * (slot 264); in map mode 2 the region values come (task 6, the stand-in's /values: the places in
 * each region's box).
 */
public class MapLayersTest {
    @ClassRule
    public static final ExternalResource SERVICES = MapTest.services();

    @Test
    public void regionsCategoriesAndValues() {
        MapTest.openMap();
        MidletRun.key(-6);
        MidletRun.choose(158);
        MidletRun.choose(97);
        SearchTest.screen(97);
        assertTrue(ContactListTest.rows().startsWith("Moscow|Saint Petersburg|Kazan|"));
        MidletRun.row(2);
        MidletRun.fire();
        assertEquals(ResourceManager.hashKey("49.106100"), Config.centerX);

        MidletRun.key(-6);
        MidletRun.choose(158);
        MidletRun.choose(155);
        SearchTest.screen(155);
        MidletRun.row(2);
        MidletRun.fire();
        MidletRun.key(-6);
        String street = (String) BackgroundTask.getEnabledIds().elementAt(2);
        assertEquals(street + "\0", SlotStore.getStr(264));
        assertTrue(BackgroundTask.isBlocked(street));

        MidletRun.key(-7);
        MidletRun.key(-7);
        SearchTest.screen(6);
        MidletRun.key(-6);
        MidletRun.choose(1);
        MapRegion moscow = (MapRegion) SlotStore.getVector(1555).elementAt(0);
        for (int wait = 0; wait < 100 && moscow.bLevel == 0; wait++) {
            MidletRun.pause(100);
        }
        assertEquals(5, moscow.bLevel);
    }
}
