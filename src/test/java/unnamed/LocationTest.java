package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Location sharing. With the location service in use (setting 281, SlotStore.isActive) the
 * server's offer of the own record (4229) is taken and, confirmed on menu 167, sent (160, 4213):
 * the contact who may see it gets it (4215, applyBuddyList) on the owner's entry; the visibility
 * levels of menu 151 (goOffline 4214, goOnline 4213) take it away and give it back; the "who sees my
 * place" list (156) goes to the server (4181). Menus 167, 151 and 156 are opened as the map session
 * menu 152 opens them (152 itself sets up the map).
 */
public class LocationTest {
    @Test
    public void offeredPlaceVisibilityAndList() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(
                    new String[]{"dave@localhost", "dave1", "alice@127.0.0.1", "alice1"});
            ProtocolSession dave = (ProtocolSession) accounts[0];
            ContactRoster alice = accounts[1];
            synchronized (GameEngine.lock) {
                SlotStore.putInt(281, 1);
                SlotStore.putInt(286, 1);
                dave.connect();
                alice.connect();
            }
            assertEquals(100, MidletRun.waitState(dave, 100));
            assertEquals(100, MidletRun.waitState(alice, 100));
            // the offered record waits for the confirmation
            for (int wait = 0; wait < 50 && !dave.authState.valid; wait++) {
                MidletRun.pause(100);
            }
            assertTrue(dave.authState.valid);
            assertEquals("Novosibirsk", dave.authState.city);
            Unit daveAtAlice = (Unit) alice.getContact("dave@localhost");
            assertNull(daveAtAlice.session);
            // menu 167: confirm (row 2), then the wait screen 160 sends it after 5 s
            open(167, dave);
            MidletRun.choose(2);
            assertEquals(160, MidletRun.screenId());
            assertNotNull(place(daveAtAlice, true));
            assertEquals("Novosibirsk", daveAtAlice.session.city);
            assertTrue(!dave.authState.valid);
            // visibility 151: nobody (row 3), then everyone (row 0)
            open(151, dave);
            MidletRun.choose(3);
            assertEquals(4, dave.authState.level);
            assertNull(place(daveAtAlice, false));
            open(151, dave);
            MidletRun.choose(0);
            assertEquals(1, dave.authState.level);
            assertNotNull(place(daveAtAlice, true));
            // who sees my place 156: Alice checked, the list goes to the server
            open(156, dave);
            ContactListTest.rows("Alice|");
            MidletRun.row(0);
            MidletRun.fire();
            MidletRun.key(-6);
            assertEquals(1, dave.authState.emails.length);
            assertEquals("alice@127.0.0.1", dave.authState.emails[0]);
        } finally {
            server.stop();
        }
    }

    /** Opens a command with the account as the current one (as menu 152 leaves it). */
    static void open(int command, ContactRoster account) {
        synchronized (GameEngine.lock) {
            SlotStore.setCurrent(account);
            CommandDispatcher.executeCommand(command);
        }
        MidletRun.idle();
        assertEquals(command, MidletRun.screenId());
    }

    /** Waits up to 10 s for the contact's location record to be there (or gone); returns it. */
    private static ServerRecord place(Unit contact, boolean there) {
        for (int wait = 0; wait < 100 && (contact.session != null) != there; wait++) {
            MidletRun.pause(100);
        }
        return contact.session;
    }
}
