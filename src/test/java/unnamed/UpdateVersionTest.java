package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The version comparison (ResourceKey.parseResponse): the offered version is new only
 * when it is above the running one part by part as numbers (1.2.10 above 1.2.9, 1.10.0 above
 * 1.9.9); the same or an older one gives the manual check's notice 769.
 */
public class UpdateVersionTest {
    @Test
    public void comparesPartByPart() throws Exception {
        server.MailServer http = server.MailServer.start(new File(server.MessagingServer.USERS));
        UpdateTest.releases = File.createTempFile("releases", ".txt");
        UpdateTest.releases.deleteOnExit();
        server.UpdateServer.attach(http, UpdateTest.releases);
        try {
            MidletRun.startAtMenu();
            SlotStore.putLong(274, System.currentTimeMillis());
            MidletRun.choose(9);
            SlotStore.putObject(1538, "1.2.9");
            assertEquals(59, UpdateTest.check("1.2.10"));
            MidletRun.key(-7);
            assertEquals(769, UpdateTest.check("1.2.9"));
            assertEquals(769, UpdateTest.check("1.1.99"));
            SlotStore.putObject(1538, "1.9.9");
            assertEquals(59, UpdateTest.check("1.10.0"));
        } finally {
            http.stop();
        }
    }
}
