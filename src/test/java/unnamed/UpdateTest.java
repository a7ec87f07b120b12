package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

/**
 * The update check (command 57, task 2 to the update stand-in, UpdateServer). The
 * weekly check (setting 116, a week after slot 219) runs from the contact list and shows the new
 * version (59, screen 4209); the info screen's check (a manual one) shows notice 769 when the
 * newest release is the running version and when the fetch fails (no release: 404); the new
 * version's Download hands its page to the host (MIDlet.platformRequest), and the program ends.
 * The running version (1538, a JAD's MIDlet-Version) is set here: the test's host has none.
 */
public class UpdateTest {
    static File releases;
    private static final StringBuffer asked = new StringBuffer();

    @Test
    public void checksAndOpensThePage() throws Exception {
        server.MailServer http = server.MailServer.start(new File(server.MessagingServer.USERS));
        releases = File.createTempFile("releases", ".txt");
        releases.deleteOnExit();
        server.UpdateServer.attach(http, releases);
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                asked.append(text);
            }
        });
        try {
            release("1.0.0", "1.10.0");
            MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1"});
            SlotStore.putObject(1538, "1.9.5");
            SlotStore.putLong(274, System.currentTimeMillis());
            // the weekly check, due: opening the contact list starts it
            SlotStore.putInt(116, 1);
            SlotStore.putLong(219, System.currentTimeMillis() - 8 * 86400000L);
            MidletRun.choose(4);
            SearchTest.screen(59);
            assertEquals("1.10.0", SlotStore.getStr(1446));
            assertTrue(System.currentTimeMillis() - SlotStore.getLong(219) < 60000L);
            MidletRun.key(-7);
            // the info screen's check: the running version is the newest, then no release at all
            MidletRun.key(-6);
            MidletRun.choose(9);
            assertEquals(769, check("1.9.5"));
            assertEquals(769, check());
            // a newer one: its Download asks the host to open the page
            assertEquals(59, check("1.2.0", "1.9.10"));
            MidletRun.key(-6);
            for (int wait = 0; wait < 50 && asked.indexOf("/download/1.9.10") < 0; wait++) {
                MidletRun.pause(100);
            }
            assertTrue(asked.toString(), asked.indexOf("http://127.0.0.1:8080/download/1.9.10") >= 0);
            assertTrue(GameEngine.shuttingDown);
        } finally {
            http.stop();
        }
    }

    /** Writes the releases file, a line a version (its page /download/version). */
    static void release(String... versions) throws IOException {
        FileWriter out = new FileWriter(releases);
        for (int i = 0; i < versions.length; i++) {
            out.write(versions[i] + " | http://127.0.0.1:8080/download/" + versions[i] + "\n");
        }
        out.close();
    }

    /** From the info screen (9), its check (57) with these releases: 59 for the new version, 769 for the notice (then back to 9). */
    static int check(String... versions) throws IOException {
        release(versions);
        MidletRun.choose(57);
        for (int wait = 0; wait < 100 && MidletRun.screenId() != 59 && MidletRun.screenId() != 112; wait++) {
            MidletRun.pause(100);
        }
        if (MidletRun.screenId() == 59) {
            return 59;
        }
        SearchTest.screen(112);
        String shown = ContactListTest.rows();
        MidletRun.key(-7);
        SearchTest.screen(9);
        return shown.equals(SlotStore.getStr(769) + "|") ? 769 : 0;
    }
}
