package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The contact list of a type-1 account comes in parts (kind 6: Ann's six items in a
 * part of four and one of two, her contact of the second part goes in a group of the first); after
 * the last part the client sends 0x1307 and the server answers with presence, which follows the
 * second user signing in, changing status and signing out.
 */
public class ClientContactListTest {
    @Test
    public void listInPartsAndPresence() {
        server.BServer server = MidletRun.serverB();
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(1, new String[]{"10001", "ann1", "10002", "ben2"});
            Client ann = (Client) accounts[0];
            Client ben = (Client) accounts[1];
            synchronized (GameEngine.lock) {
                ann.connect();
            }
            assertEquals(100, MidletRun.waitState(ann, 100));
            MidletRun.choose(4);
            ContactListTest.rows("Friends (0/2)|Ben|Cat|Work (0/0)|");
            assertEquals(2, ann.groups.size());
            Widget cat = (Widget) ann.getContact("10003");
            assertSame(ann.getGroup(0), ann.findGroupFor(cat));
            assertEquals(20, ann.profileItemId);
            Widget benAtAnn = (Widget) ann.getContact("10002");
            assertEquals(255, benAtAnn.kind);
            // Ben signs in: Ann sees him online, then away (the overlay of status 1), then offline
            synchronized (GameEngine.lock) {
                ben.connect();
            }
            assertEquals(100, MidletRun.waitState(ben, 100));
            assertEquals(268, MidletRun.icon(benAtAnn, 268));
            ContactListTest.rows("Friends (1/2)|Ben|Cat|");
            synchronized (GameEngine.lock) {
                assertEquals(0, ben.setOwnStatus(1));
            }
            assertEquals(268 | 0xf90000, MidletRun.icon(benAtAnn, 268 | 0xf90000));
            synchronized (GameEngine.lock) {
                assertEquals(0, ben.requireActive());
            }
            assertEquals(255, MidletRun.icon(benAtAnn, 255));
        } finally {
            server.stop();
        }
    }
}
