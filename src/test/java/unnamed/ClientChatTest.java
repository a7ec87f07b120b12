package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Chat between two type-1 accounts. Ann opens Ben from the contact list and writes
 * in the text box (0x0406); Ben's session gets it (0x0407, MapSync.handleResponseBlock), his list
 * marks it unread; his answer comes back; a message to Ben while he is signed out is kept by the
 * server and comes as an offline message (kind 8) at his next sign-in.
 */
public class ClientChatTest {
    @Test
    public void annAndBenTalk() {
        server.BServer server = MidletRun.serverB();
        try {
            Client[] accounts = MidletRun.signInClients(new String[]{"10001", "ann1", "10002", "ben2"});
            Client ann = accounts[0];
            Client ben = accounts[1];
            Widget benAtAnn = (Widget) ann.getContact("10002");
            Widget annAtBen = (Widget) ben.getContact("10001");
            assertEquals(4, MidletRun.screenId());
            MidletRun.selectRow(null, benAtAnn);
            MidletRun.fire();
            assertEquals(63, MidletRun.screenId());
            MidletRun.textBox("Hello Ben \u00e9", 1);
            assertEquals(40, MidletRun.screenId());
            assertEquals("Hello Ben \u00e9|", ChatTest.wait(annAtBen, "Hello Ben \u00e9|"));
            assertEquals(0x4000, annAtBen.getAccessFlags());
            synchronized (GameEngine.lock) {
                assertEquals(0, annAtBen.sendText("Hi Ann"));
            }
            assertEquals("Hello Ben \u00e9|Hi Ann|", ChatTest.wait(benAtAnn, "Hello Ben \u00e9|Hi Ann|"));
            // Ben signs out; Ann's next message waits on the server until his sign-in
            synchronized (GameEngine.lock) {
                assertEquals(0, ben.requireActive());
            }
            assertEquals(255, MidletRun.icon(benAtAnn, 255));
            synchronized (GameEngine.lock) {
                assertEquals(0, benAtAnn.sendText("Are you there?"));
                ben.connect();
            }
            assertEquals(100, MidletRun.waitState(ben, 100));
            assertEquals("Hello Ben \u00e9|Hi Ann|Are you there?|", ChatTest.wait(annAtBen, "Hello Ben \u00e9|Hi Ann|Are you there?|"));
        } finally {
            server.stop();
        }
    }
}
