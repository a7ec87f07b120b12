package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

/**
 * A note typed in form 147 (tools, an account's lists menu 124) goes to the web (task 18,
 * MapSync.loadRemoteList) with the account's address and password; the stand-in (UserServer) keeps
 * it and the app shows 506 and counts it (slot 282); with no server it shows 505 and the reason.
 */
public class NoteTest {
    @Test
    public void sendsANote() throws Exception {
        server.MessagingServer messaging = MidletRun.server(30);
        server.MailServer http = SignUpTest.services(messaging);
        try {
            ContactRoster alice = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(alice, 100));
            send("Hello, web");
            ContactListTest.rows(SlotStore.getStr(506));
            assertEquals(1, SlotStore.getInt(282));
            InputStream in = new URL(SlotStore.getStr(502) + "note/alice@127.0.0.1/1").openStream();
            assertEquals("Hello, web", new String(in.readAllBytes(), "windows-1251"));
            in.close();
            http.stop();
            send("Again");
            ContactListTest.rows(SlotStore.getStr(505));
            assertEquals(2, SlotStore.getInt(282));
        } finally {
            http.stop();
            messaging.stop();
        }
    }

    /** From the contact list or a message: the main menu, form 147, the text, its select. */
    static void send(String text) {
        PictureTest.toContactList();
        MidletRun.key(-6);
        MidletRun.choose(5);
        MidletRun.choose(124);
        SearchTest.screen(124);
        MidletRun.choose(147);
        SearchTest.screen(147);
        AccountTest.type(0, text);
        MidletRun.key(-6);
        for (int wait = 0; wait < 50 && MidletRun.screenId() != 112; wait++) {
            MidletRun.pause(100);
        }
    }
}
