package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The sign-up's rule: a refused sign-up shows its code's text (ImageCanvas.initFromArgs: a
 * taken name 101, a bad password 114), keeps the form's values with a new question and makes no
 * account.
 */
public class SignUpRefusedTest {
    @Test
    public void refusesATakenNameAndABadPassword() throws Exception {
        server.MessagingServer messaging = MidletRun.server(30);
        server.MailServer http = SignUpTest.services(messaging);
        try {
            SignUpTest.openForm();
            SignUpTest.fill("alice", "secret1", "secret1");
            MidletRun.key(-6);
            ContactListTest.rows(SlotStore.getStr(889));
            assertEquals(112, MidletRun.screenId());
            MidletRun.key(-7);
            SearchTest.screen(164);
            assertEquals("alice", SlotStore.getStr(1453));
            SignUpTest.fill("frank", "frank", "frank");
            MidletRun.key(-6);
            ContactListTest.rows(SlotStore.getStr(890));
            assertNull(GameEngine.findContactByName("alice@127.0.0.1"));
            assertNull(GameEngine.findContactByName("frank@127.0.0.1"));
        } finally {
            http.stop();
            messaging.stop();
        }
    }
}
