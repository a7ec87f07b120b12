package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Chat. Alice opens Bob from the contact list and writes in the text box (63, 4104);
 * Bob's session gets it (4105, his log holds it, the list marks it unread) and alice's line gets
 * its delivered mark (4114, kind 10). Bob opens the history (40) and answers through the box's
 * menu (84). A message to Bob while he is signed out comes at his next sign-in (4125).
 */
public class ChatTest {
    @Test
    public void aliceAndBobTalk() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1", "bob@127.0.0.1", "bob1"});
            ContactRoster alice = accounts[0];
            ContactRoster bob = accounts[1];
            MidletRun.connectAll(accounts);
            Unit bobAtAlice = (Unit) alice.getContact("bob@127.0.0.1");
            Unit aliceAtBob = (Unit) bob.getContact("alice@127.0.0.1");
            // alice's list: fire on Bob (no history yet) opens the text box; its right command sends
            assertEquals(4, MidletRun.screenId());
            MidletRun.selectRow(null, bobAtAlice);
            MidletRun.fire();
            assertEquals(63, MidletRun.screenId());
            MidletRun.textBox("Hello Bob", 1);
            assertEquals(40, MidletRun.screenId());
            assertEquals("Hello Bob|", wait(aliceAtBob, "Hello Bob|"));
            assertEquals(1, aliceAtBob.state);
            // the delivered mark: alice's line loses the style of a message not yet delivered (11)
            for (int wait = 0; wait < 50 && style("Hello Bob") != 0; wait++) {
                MidletRun.pause(100);
            }
            assertEquals(0, style("Hello Bob"));
            assertEquals(9, ((Layer) Factory.current().items.elementAt(index("Hello Bob") - 1)).style);
            // back to the list, Bob's tab: Alice is marked unread; fire opens the history and reads it
            MidletRun.key(-7);
            MidletRun.key(-4);
            assertEquals(0x4000, aliceAtBob.getAccessFlags());
            MidletRun.selectRow(null, aliceAtBob);
            MidletRun.fire();
            assertEquals(40, MidletRun.screenId());
            assertEquals(0, aliceAtBob.state);
            assertTrue(index("Hello Bob") > 0);
            // Bob answers: the left key writes, the box's menu (84) sends
            MidletRun.key(-6);
            assertEquals(63, MidletRun.screenId());
            MidletRun.textBox("Hi Alice", 0);
            assertEquals(84, MidletRun.screenId());
            MidletRun.choose(40);
            assertEquals(40, MidletRun.screenId());
            assertEquals("Hello Bob|Hi Alice|", wait(bobAtAlice, "Hello Bob|Hi Alice|"));
            assertEquals(1, bobAtAlice.state);
            // Bob signs out; alice's next message waits on the server and comes at his sign-in
            synchronized (GameEngine.lock) {
                assertEquals(0, bob.requireActive());
            }
            assertEquals(0, MidletRun.presence(bobAtAlice, 0));
            synchronized (GameEngine.lock) {
                assertEquals(0, bobAtAlice.sendText("Are you there?"));
                bob.connect();
            }
            assertEquals(100, MidletRun.waitState(bob, 100));
            assertEquals("Hello Bob|Hi Alice|Are you there?|", wait(aliceAtBob, "Hello Bob|Hi Alice|Are you there?|"));
        } finally {
            server.stop();
        }
    }

    /** Waits up to 5 s for the entry's log to read want; returns what it reads then. */
    static String wait(SyncEntry entry, String want) {
        String log = MidletRun.history(entry);
        for (int wait = 0; wait < 50 && !log.equals(want); wait++) {
            MidletRun.pause(100);
            log = MidletRun.history(entry);
        }
        return log;
    }


    /** Index of the current screen's last row whose text is text, or -1. */
    private static int index(String text) {
        LayerTree tree = Factory.current();
        for (int i = tree.items.size(); --i >= 0;) {
            if (text.equals(((Layer) tree.items.elementAt(i)).label)) {
                return i;
            }
        }
        return -1;
    }

    private static int style(String text) {
        return ((Layer) Factory.current().items.elementAt(index(text))).style;
    }
}
