package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The own status (main menu Status, the account chooser, the status menu 3, with a text
 * through picker 17 and form 49; Status all for every account) goes out as 4130 and the second user sees it (4111).
 */
public class StatusTest {
    @Test
    public void theSecondUserSeesTheNewStatus() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1", "bob@127.0.0.1", "bob1"});
            ContactRoster alice = accounts[0];
            ContactRoster bob = accounts[1];
            // Connect, All: both sign in
            MidletRun.connectAll(accounts);
            Unit aliceAtBob = (Unit) bob.getContact("alice@127.0.0.1");
            assertEquals(1, MidletRun.presence(aliceAtBob, 1));
            MidletRun.key(-6);
            MidletRun.choose(3);
            assertEquals(39, MidletRun.screenId());
            MidletRun.row(1);
            MidletRun.fire();
            assertEquals(3, MidletRun.screenId());
            // Away (2): alice's icon changes at once, bob sees it through the server
            MidletRun.choose(2);
            assertEquals(157, alice.getFlagsCode());
            assertEquals(2, MidletRun.presence(aliceAtBob, 2));
            // a status with a text (6: the picker 17, its third text, then form 49)
            MidletRun.key(-6);
            MidletRun.choose(3);
            MidletRun.row(1);
            MidletRun.fire();
            MidletRun.choose(6);
            assertEquals(17, MidletRun.screenId());
            MidletRun.row(2);
            MidletRun.fire();
            assertEquals(49, MidletRun.screenId());
            MidletRun.key(-6);
            assertEquals(163, alice.getFlagsCode());
            // the text's number goes as the status name (1357 + 6), which picks the icon
            assertEquals(163, kind(aliceAtBob, 163));
            assertEquals(4, aliceAtBob.count);
            // Status all (104): every account takes the mode (3: 516, busy)
            MidletRun.key(-6);
            MidletRun.choose(104);
            MidletRun.choose(3);
            assertEquals(516, alice.phase);
            assertEquals(516, bob.phase);
            assertEquals(160, kind(aliceAtBob, 160));
        } finally {
            server.stop();
        }
    }


    /** Waits up to 5 s for the contact's status icon (Unit.kind); returns it. */
    static int kind(Unit contact, int icon) {
        for (int wait = 0; wait < 50 && contact.kind != icon; wait++) {
            MidletRun.pause(100);
        }
        return contact.kind;
    }
}
