package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A place sent to a contact: the point menu's "Send the place" (19, shown with a
 * session; form 110, the contacts 111) sends alice's centre to Bob as a location link
 * (ResourceKey.buildRequestUrl, a chat message); in Bob's chat with her the link is a row of its
 * own (icon 264), whose left key opens it on the map (new Region(link), GameMap.show).
 */
public class MapSendTest {
    @Test
    public void sendsAPlace() {
        server.MessagingServer messaging = MidletRun.server(30);
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1", "bob@127.0.0.1", "bob1"});
            MidletRun.connectAll(accounts);
            Unit bobAtAlice = (Unit) accounts[0].getContact("bob@127.0.0.1");
            Unit aliceAtBob = (Unit) accounts[1].getContact("alice@127.0.0.1");
            for (int i = 0; i < 5 && MidletRun.screenId() != 178; i++) {
                MidletRun.key(-4);
            }
            MidletRun.choose(0);
            SearchTest.screen(6);
            long x = Config.centerX, y = Config.centerY;
            if (!SlotStore.getBool(1580)) {
                // from the tab the map opens out of map mode: fire turns it on
                MidletRun.fire();
            }
            MapTest.point(19);
            SearchTest.screen(110);
            AccountTest.type(0, "Meet here");
            MidletRun.key(-6);
            SearchTest.screen(111);
            MidletRun.selectRow(null, bobAtAlice);
            MidletRun.fire();
            SearchTest.screen(6);
            for (int wait = 0; wait < 50 && MidletRun.history(aliceAtBob).length() == 0; wait++) {
                MidletRun.pause(100);
            }

            MidletRun.screen().keyPressed(-4);
            MidletRun.pause(1500);
            MidletRun.screen().keyReleased(-4);
            MidletRun.idle();
            assertTrue(Config.centerX != x);
            // the right key ends the map mode, then left goes back through the tabs to Bob's list
            MidletRun.key(-7);
            for (int i = 0; i < 5 && !(MidletRun.screenId() == 4 && LayoutItem.current == accounts[1]); i++) {
                MidletRun.key(-3);
            }
            MidletRun.selectRow(null, aliceAtBob);
            MidletRun.fire();
            SearchTest.screen(40);
            MidletRun.selectRow("Meet here", null);
            MidletRun.key(-6);
            SearchTest.screen(6);
            assertEquals(x, Config.centerX, 1);
            assertEquals(y, Config.centerY, 1);
        } finally {
            messaging.stop();
        }
    }
}
