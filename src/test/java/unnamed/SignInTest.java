package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A protocol-A account signs in to the stand-in server from the main
 * menu (redirector, main link, 4097/4098, 4216, 4100, 4101, 4151) and its contact list is loaded;
 * a wrong password ends in the server's reject and no session.
 */
public class SignInTest {
    @Test
    public void signsInFromTheMainMenu() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1", "bob@127.0.0.1", "nope"});
            ContactRoster alice = accounts[0];
            ContactRoster wrong = accounts[1];
            // two accounts: Connect lists them; the first row connects alice
            MidletRun.choose(15);
            MidletRun.row(1);
            MidletRun.fire();
            assertEquals(153, alice.getFlagsCode());
            assertEquals(100, MidletRun.waitState(alice, 100));
            assertEquals(156, alice.getFlagsCode());
            assertEquals(2, alice.groups.size());
            assertEquals(3, alice.contacts.size());
            assertEquals(0, wrong.state);
            // a wrong password, signing in from the account list (25, the account's menu 47, its
            // status menu 3, Online): the server's reject (4101) closes the link
            MidletRun.key(-6);
            MidletRun.choose(25);
            MidletRun.row(1);
            MidletRun.fire();
            MidletRun.choose(3);
            MidletRun.choose(0);
            assertEquals(-8, MidletRun.waitState(wrong, -8));
            // shown: the account and the code's text for the reject (499)
            assertEquals(112, MidletRun.screenId());
            assertTrue(ContactListTest.rows(), ContactListTest.rows().indexOf(SlotStore.getStr(499)) >= 0);
            assertFalse(wrong.isConnected());
            assertTrue(alice.isConnected());
        } finally {
            server.stop();
        }
    }
}
