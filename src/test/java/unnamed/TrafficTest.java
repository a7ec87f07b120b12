package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Traffic statistics. A sign-in counts its bytes for the account and for the messaging
 * connections; the tools menu's traffic row (8) picks the period and the traffic screen (34,
 * ResourceKey.updateTotals) shows every connection type, or with an account current only that
 * account's; its left key clears the period's counters. The totals are kept across a restart.
 */
public class TrafficTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void screenPerTypeAndAccountAndClear() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster alice = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(alice, 100));
            MidletRun.key(-6);
            // tools, traffic, total: all connection types (16 rows), back to the tools menu
            open(3);
            assertEquals(16, Factory.current().items.size());
            assertTrue(GameEngine.getTrafficTotal(3, 0) > 0 && GameEngine.getTrafficTotal(3, 1) > 0);
            assertEquals(Utility.formatSize(GameEngine.getTrafficTotal(3, 0)), value(0));
            assertEquals(Utility.formatSize(GameEngine.getTraffic(0, 3, 1)), value(5));
            assertTrue(value(2).endsWith(SlotStore.getStr(117)));
            MidletRun.key(-6);
            assertEquals(34, MidletRun.screenId());
            assertEquals("0.0", value(0));
            assertEquals("0.0", value(1));
            assertEquals(0, GameEngine.getTrafficTotal(3, 0));
            MidletRun.key(-7);
            assertEquals(5, MidletRun.screenId());
            // the account made current (main menu, Status), then today's traffic: its 3 rows, back to 8
            MidletRun.key(-7);
            MidletRun.choose(3);
            MidletRun.key(-7);
            assertTrue(SlotStore.getCurrentRoster() == alice);
            open(1);
            assertEquals(3, Factory.current().items.size());
            assertTrue(alice.attributes[2] > 0);
            assertEquals(Utility.formatSize(alice.attributes[2]), value(0));
            assertEquals(Utility.formatSize(alice.attributes[3]), value(1));
            MidletRun.key(-7);
            assertEquals(8, MidletRun.screenId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void totalsAreKeptAcrossARestart() throws Exception {
        server.MessagingServer server = MidletRun.server(30);
        try {
            File dir = home.getRoot();
            // sign in, then exit; the next start does not connect (setting 115)
            String out = MidletRun.run(dir, new String[]{"F", "+alice@127.0.0.1/alice1", "115=0", "R", "c15", "w3000",
                    "L", "c10", "F"});
            assertTrue(out, out.endsWith("exit=0"));
            out = MidletRun.run(dir, new String[]{"?a6", "?a0", "?8", "?2"});
            String[] lines = out.split("\n");
            // the account's total and the messaging total are back; this session's counters start at 0
            assertTrue(out, Integer.parseInt(lines[0].substring(lines[0].indexOf('=') + 1)) > 0);
            assertEquals(out, "slot a0=0", lines[1]);
            assertTrue(out, Integer.parseInt(lines[2].substring(lines[2].indexOf('=') + 1)) > 0);
            assertEquals(out, "slot 2=0", lines[3]);
        } finally {
            server.stop();
        }
    }

    /** From the main menu: tools (5), traffic (8), the period's row; waits for the traffic screen. */
    private static void open(int period) {
        MidletRun.choose(5);
        MidletRun.choose(8);
        assertEquals(8, MidletRun.screenId());
        MidletRun.choose(period);
        assertEquals(34, MidletRun.screenId());
    }

    /** The value of row i of the traffic screen. */
    static String value(int i) {
        return ((Layer) Factory.current().items.elementAt(i)).valueText();
    }
}
