package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A contact on the map: Dave shares his location record (menu 167 confirms the
 * server's offer, 4213 → 4215 to Alice); in Alice's list his menu (30) offers "Show on map" (6),
 * which opens the map centred on him at his record's zoom, Dave the selected object
 * (GameMap.selectLevel), drawn there among the contacts with a record (Config.objects).
 */
public class MapContactTest {
    @Test
    public void showsAContact() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(new String[]{"dave@localhost", "dave1", "alice@127.0.0.1", "alice1"});
            ProtocolSession dave = (ProtocolSession) accounts[0];
            synchronized (GameEngine.lock) {
                SlotStore.putInt(281, 1);
                SlotStore.putInt(286, 1);
                dave.connect();
                accounts[1].connect();
            }
            assertEquals(100, MidletRun.waitState(accounts[1], 100));
            for (int wait = 0; wait < 50 && !dave.authState.valid; wait++) {
                MidletRun.pause(100);
            }
            synchronized (GameEngine.lock) {
                SlotStore.setCurrent(dave);
                CommandDispatcher.executeCommand(167);
            }
            MidletRun.idle();
            MidletRun.choose(2);
            Unit daveAtAlice = (Unit) accounts[1].getContact("dave@localhost");
            for (int wait = 0; wait < 100 && daveAtAlice.session == null; wait++) {
                MidletRun.pause(100);
            }
            // Alice's list (its tab, command 4)
            synchronized (GameEngine.lock) {
                LayoutItem.find(4, accounts[1]);
                CommandDispatcher.executeCommand(4);
            }
            MidletRun.idle();
            MidletRun.selectRow(null, daveAtAlice);
            MidletRun.key(-7);
            SearchTest.screen(30);
            MidletRun.choose(6);
            SearchTest.screen(6);
            assertEquals(daveAtAlice.getIndex(), Config.centerX);
            assertEquals(daveAtAlice.getOffset(), Config.centerY);
            assertTrue(Config.tracker == daveAtAlice);
            assertTrue(Config.objects().contains(daveAtAlice));

            // the map session's "Me on the map" (152, row 6): Alice has no place of her own (697);
            // Dave's confirmed one is centred and selected (ProtocolSession.validate, GameMap.attach)
            meOnTheMap(accounts[1]);
            assertEquals(SlotStore.getStr(697) + "|", ContactListTest.rows());
            meOnTheMap(dave);
            SearchTest.screen(6);
            assertTrue(Config.tracker == dave);
            assertEquals(dave.getIndex(), Config.centerX);
        } finally {
            server.stop();
        }
    }

    /** The main menu's map session (152) for that account, then its row "Me on the map". */
    static void meOnTheMap(ContactRoster account) {
        LocationTest.open(152, account);
        MidletRun.choose(6);
    }
}
