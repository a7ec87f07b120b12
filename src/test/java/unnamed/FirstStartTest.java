package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The first start shows the welcome screen (tree 4374), then, with no accounts, the start screen (4749). */
public class FirstStartTest {
    @Test
    public void welcomeThenStartScreen() {
        MidletRun.start();
        assertEquals(2, MidletRun.screenId());
        assertFalse(SlotStore.getBool(217));
        MidletRun.fire();
        assertEquals(157, MidletRun.screenId());
        assertEquals(1, SlotStore.getVector(1434).size());
        assertEquals(SlotStore.getBool(218), SlotStore.getBool(71));
    }
}
