package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The 30-day gate of the report (GameMap.checkExpiry, slot 274): command 57 sends no
 * report 29 days after the last one, one 31 days after it, and none again right after that.
 */
public class ReportGateTest {
    private static final long DAY = 86400000L;

    @Test
    public void onceInThirtyDays() throws Exception {
        server.MailServer http = server.MailServer.start(new File(server.MessagingServer.USERS));
        server.UpdateServer.attach(http, new File(server.UpdateServer.RELEASES));
        server.ReportServer.attach(http, new File(server.ReportServer.PROBES));
        server.ReportServer reports = server.ReportServer.start();
        try {
            MidletRun.startAtMenu();
            MidletRun.choose(9);
            long last = System.currentTimeMillis() - 29 * DAY;
            SlotStore.putLong(274, last);
            check();
            assertEquals(last, SlotStore.getLong(274));
            SlotStore.putLong(274, System.currentTimeMillis() - 31 * DAY);
            check();
            last = SlotStore.getLong(274);
            assertTrue(System.currentTimeMillis() - last < 60000L);
            for (int wait = 0; wait < 150 && reports.reports.isEmpty(); wait++) {
                MidletRun.pause(100);
            }
            check();
            assertEquals(last, SlotStore.getLong(274));
            MidletRun.pause(4000);
            assertEquals(1, reports.reports.size());
        } finally {
            reports.stop();
            http.stop();
        }
    }

    /** The info screen's update check (57); its new-version screen closed. */
    private static void check() {
        MidletRun.choose(57);
        SearchTest.screen(59);
        MidletRun.key(-7);
        SearchTest.screen(9);
    }
}
