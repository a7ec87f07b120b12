package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A type-1 account (Client) signs in to the protocol-B stand-in from the main menu
 * (channel 1 → the answer's TLV 9, GameEngine.parseRequestBlock), its icon following getFlagsCode;
 * a wrong password ends in the code's message; the status menu's Offline row signs out.
 */
public class ClientSignInTest {
    @Test
    public void signsInAndOut() {
        server.BServer server = MidletRun.serverB();
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(1, new String[]{"10001", "ann1", "10002", "nope"});
            Client ann = (Client) accounts[0];
            ContactRoster wrong = accounts[1];
            MidletRun.choose(15);
            MidletRun.row(1);
            MidletRun.fire();
            assertEquals(153, ann.getFlagsCode());
            assertEquals(100, MidletRun.waitState(ann, 100));
            assertEquals(10001, ann.localId);
            assertEquals(268, ann.getFlagsCode());
            // the wrong password, from the account list (25, the account's menu 47, status menu 3, Online)
            MidletRun.key(-6);
            MidletRun.choose(25);
            MidletRun.row(1);
            MidletRun.fire();
            MidletRun.choose(3);
            MidletRun.choose(0);
            assertEquals(-8, MidletRun.waitState(wrong, -8));
            assertEquals(112, MidletRun.screenId());
            assertTrue(ContactListTest.rows(), ContactListTest.rows().indexOf(SlotStore.getStr(447) + 5) >= 0);
            assertEquals(255, wrong.getFlagsCode());
            // Ann signs out: her status menu's Offline row (12)
            MidletRun.key(-7);
            MidletRun.key(-6);
            MidletRun.choose(25);
            MidletRun.row(0);
            MidletRun.fire();
            MidletRun.choose(3);
            MidletRun.choose(12);
            assertEquals(0, ann.state);
            assertEquals(255, ann.getFlagsCode());
        } finally {
            server.stop();
        }
    }
}
