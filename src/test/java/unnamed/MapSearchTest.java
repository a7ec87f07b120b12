package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * A place searched by name on the map (key 1, form 100, task 9 to the map
 * stand-in, MapServer): the places found (101), the one picked shown centred at its zoom, selected
 * (Config.tracker) and added to the recent places (1566); what's here at the centre (task 20, the
 * places near it, 4633); the region table (task 10) that gives a "lat,lon" search its zoom; a search
 * that finds nothing shows 324.
 */
public class MapSearchTest {
    @ClassRule
    public static final ExternalResource SERVICES = MapTest.services();

    @Test
    public void findsAPlace() throws Exception {
        MapTest.openMap();
        search("street");
        SearchTest.screen(101);
        assertEquals("Tverskaya Street|Arbat Street|", ContactListTest.rows());
        MidletRun.row(1);
        MidletRun.fire();
        SearchTest.screen(6);
        Region arbat = (Region) SlotStore.getVector(1566).elementAt(0);
        assertEquals("Arbat Street", arbat.name);
        assertEquals(ResourceManager.hashKey("37.591400"), Config.centerX);
        assertEquals(ResourceManager.projectLatitude("55.749600"), Config.centerY);
        assertEquals(15, SlotStore.getInt(39));
        assertTrue(Config.tracker == arbat);

        // what's here (menu 20, 162, its row 6, then fire on the map): the places at the centre
        MidletRun.key(-6);
        MidletRun.choose(162);
        MidletRun.choose(6);
        SearchTest.screen(6);
        MidletRun.fire();
        SearchTest.screen(101);
        assertEquals("Arbat Street|", ContactListTest.rows());
        for (int i = 0; i < 4 && MidletRun.screenId() != 6; i++) {
            MidletRun.key(-7);
        }

        // the region table (task 10): the cities of the places file; a "lat,lon" search inside
        // one is shown at 13, elsewhere at 10 (ResourceKey.handleSearch, BaseNode.hasAt)
        for (int wait = 0; wait < 50 && SlotStore.getVector(1555).size() < 3; wait++) {
            MidletRun.pause(100);
        }
        assertEquals(3, SlotStore.getVector(1555).size());
        search("55.7558,37.6173");
        SearchTest.screen(6);
        assertEquals(13, SlotStore.getInt(39));
        search("10.5,20.5");
        SearchTest.screen(6);
        assertEquals(10, SlotStore.getInt(39));

        search("nowhere");
        SearchTest.screen(112);
        assertEquals(SlotStore.getStr(324) + "|", ContactListTest.rows());
    }

    /** From the map: key 1, the search form (100) with that text, the left key. */
    private static void search(String text) {
        MidletRun.key(49);
        SearchTest.screen(100);
        AccountTest.type(0, text);
        MidletRun.key(-6);
    }
}
