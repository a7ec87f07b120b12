package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules of the traffic counters: the cost is the period's bytes rounded up to whole blocks of
 * slot 114 KB (none when 0) times the price of slot 113 (hundredths a MB), cut to hundredths; a new
 * day clears the day's counters, a new month the month's too, the others are kept (GameEngine.nextMask).
 */
public class TrafficRulesTest {
    @Test
    public void costRoundingAndDayRoll() {
        MidletRun.start();
        MidletRun.fire();
        String units = " " + SlotStore.getStr(117);
        // block 1 MB at 2.50 a MB: a byte costs a block, a whole block no more
        assertEquals("2.50" + units, cost(250, 1024, 1));
        assertEquals("2.50" + units, cost(250, 1024, 1048576));
        assertEquals("5.00" + units, cost(250, 1024, 1048577));
        // block 1 KB: 1 KB and a byte are 2 KB; no block: the bytes as they are, cut to hundredths
        assertEquals("0.03" + units, cost(2000, 1, 1025));
        assertEquals("0.00" + units, cost(250, 0, 1));
        assertEquals("0.09" + units, cost(5, 0, 2 * 1048576 - 1));

        synchronized (GameEngine.lock) {
            int today = SlotStore.getToday();
            for (int slot = 2; slot < 34; slot++) {
                SlotStore.putInt(slot, 7);
            }
            // another day of this month, then another month: counted on the map tiles (group 1)
            SlotStore.putInt(1, today - 1);
            GameEngine.countTilesSent(5);
            assertEquals(today, SlotStore.getInt(1));
            assertEquals(0, SlotStore.getInt(4));
            assertEquals(0, SlotStore.getInt(5));
            assertEquals(7, SlotStore.getInt(6));
            assertEquals(5, SlotStore.getInt(12));
            assertEquals(12, SlotStore.getInt(14));
            SlotStore.putInt(1, today - 256);
            GameEngine.countTilesSent(5);
            assertEquals(0, SlotStore.getInt(6));
            assertEquals(5, SlotStore.getInt(14));
            assertEquals(7, SlotStore.getInt(8));
            assertEquals(17, SlotStore.getInt(16));
            assertEquals(17, SlotStore.getInt(10));
        }
    }

    /** The traffic screen's cost row with these price, block and total bytes (sent, group 0, period total). */
    private static String cost(int price, int blockKb, int bytes) {
        synchronized (GameEngine.lock) {
            SlotStore.putInt(113, price);
            SlotStore.putInt(114, blockKb);
            for (int slot = 2; slot < 34; slot++) {
                SlotStore.putInt(slot, 0);
            }
            SlotStore.putInt(8, bytes);
            SlotStore.putInt(1671, 3);
            CommandDispatcher.executeCommand(34);
        }
        MidletRun.idle();
        return TrafficTest.value(2);
    }
}
