package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The diagnostics report. The update check (command 57, from the info screen)
 * starts task 19 the first time (slot 274): it fetches the probe list (ReportServer on the web
 * mail's HTTP server), builds the report (the client id 223, GameEngine.getClientInfo, an answer a
 * probe) and posts it base64 over the socket to the report stand-in (127.0.0.1:2043), which
 * decodes and keeps it and answers 200.
 */
public class ReportTest {
    @Test
    public void reachesTheStandIn() throws Exception {
        server.MailServer http = server.MailServer.start(new File(server.MessagingServer.USERS));
        server.UpdateServer.attach(http, new File(server.UpdateServer.RELEASES));
        server.ReportServer.attach(http, new File(server.ReportServer.PROBES));
        server.ReportServer reports = server.ReportServer.start();
        try {
            MidletRun.startAtMenu();
            long before = System.currentTimeMillis();
            MidletRun.choose(9);
            MidletRun.choose(57);
            assertTrue(SlotStore.getLong(274) >= before);
            for (int wait = 0; wait < 150 && reports.reports.isEmpty(); wait++) {
                MidletRun.pause(100);
            }
            assertEquals(1, reports.reports.size());
            String report = reports.reports.get(0);
            assertTrue(report.indexOf('"' + SlotStore.getStr(223) + '"') > 0);
            assertTrue(report.indexOf('"' + GameEngine.getClientInfo() + '"') > 0);
            assertTrue(report.indexOf("\"microedition.platform\"") > 0);
            assertTrue(report.indexOf("\"MIDlet-Version\"") > 0);
            assertTrue(report.indexOf("\"javax.microedition.media.Manager\">true<") > 0);
        } finally {
            reports.stop();
            http.stop();
        }
    }
}
