package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The timed status of command 160 (screen 4599, titled with the visibility level). The main
 * loop's tick sends the own place at the level (ResourceKey.checkPendingError, syncStatus) once 5 s
 * have passed and goes back to the list (1641); its left key sends at once. Menu 167 opens it as in
 * LocationTest, after the contact list has been shown.
 */
public class StatusTimerTest {
    @Test
    public void sentAfterFiveSecondsOrAtOnce() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(
                    new String[]{"dave@localhost", "dave1", "alice@127.0.0.1", "alice1"});
            ProtocolSession dave = (ProtocolSession) accounts[0];
            synchronized (GameEngine.lock) {
                SlotStore.putInt(281, 1);
                SlotStore.putInt(286, 1);
            }
            MidletRun.connectAll(accounts);
            for (int wait = 0; wait < 50 && !dave.authState.valid; wait++) {
                MidletRun.pause(100);
            }
            Unit daveAtAlice = (Unit) accounts[1].getContact("dave@localhost");
            LocationTest.open(167, dave);
            long opened = System.currentTimeMillis();
            MidletRun.choose(2);
            assertEquals(160, MidletRun.screenId());
            assertEquals(SlotStore.getStr(818) + SlotStore.getStr(818 + dave.authState.level), Factory.current().title);
            MidletRun.pause(2000);
            assertNull(daveAtAlice.session);
            for (int wait = 0; wait < 100 && daveAtAlice.session == null; wait++) {
                MidletRun.pause(100);
            }
            assertNotNull(daveAtAlice.session);
            assertTrue(System.currentTimeMillis() - opened >= 5000);
            assertEquals(4, MidletRun.screenId());
            // nobody sees it (151), then 160 again at the level of everyone: the left key sends at once
            LocationTest.open(151, dave);
            MidletRun.choose(3);
            for (int wait = 0; wait < 50 && daveAtAlice.session != null; wait++) {
                MidletRun.pause(100);
            }
            assertNull(daveAtAlice.session);
            synchronized (GameEngine.lock) {
                dave.authState.level = 1;
            }
            LocationTest.open(160, dave);
            opened = System.currentTimeMillis();
            MidletRun.key(-6);
            assertEquals(4, MidletRun.screenId());
            for (int wait = 0; wait < 30 && daveAtAlice.session == null; wait++) {
                MidletRun.pause(100);
            }
            assertNotNull(daveAtAlice.session);
            assertTrue(System.currentTimeMillis() - opened < 5000);
        } finally {
            server.stop();
        }
    }
}
