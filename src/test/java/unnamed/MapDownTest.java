package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The tile server down: each tile request fails (an I/O error); the loader tries
 * the key again four times and at the fifth failure stops (slot 1711), leaving the view without
 * tiles rather than polling a server that is not there.
 */
public class MapDownTest {
    @Test
    public void stopsAfterFiveFailures() {
        MapTest.openMap();
        for (int wait = 0; wait < 100 && SlotStore.getInt(1711) == 0; wait++) {
            MidletRun.pause(100);
        }
        assertEquals(1, SlotStore.getInt(1711));
        assertNull(((RecordCache) SlotStore.slots[1560]).get(MapTest.centreTile(SlotStore.getInt(39))));
    }
}
