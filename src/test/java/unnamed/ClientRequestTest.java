package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A request from someone who is not in the list. Ann adds Dan with a request text
 * (0x1318); Dan's session gets it (0x0407 channel 4, MapSync.handleResponseBlock), makes Ann a
 * folder of the misc group and asks for her name (kind 21): his contact list shows her row at once,
 * and her chat the text.
 */
public class ClientRequestTest {
    @Test
    public void requestFromUnknownShows() {
        server.BServer server = MidletRun.serverB();
        try {
            Client[] accounts = MidletRun.signInClients(new String[]{"10001", "ann1", "10004", "dan4"});
            Client ann = accounts[0];
            Client dan = accounts[1];
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.checkAddContact("10004", "Dan", "Add me please", ann.getGroup(0)));
            }
            Widget annAtDan = (Widget) ContactEditTest.waitContact(dan, "10001");
            assertTrue(annAtDan.isFolder());
            assertSame(dan.miscGroup, dan.findGroupFor(annAtDan));
            ContactEditTest.waitName(annAtDan, "ann@example.org");
            // the tab strip: right shows Dan's list
            MidletRun.key(-4);
            ContactListTest.rows(SlotStore.getStr(1202) + " (1)|ann@example.org|");
            assertEquals("Add me please|", ChatTest.wait(annAtDan, "Add me please|"));
        } finally {
            server.stop();
        }
    }
}
