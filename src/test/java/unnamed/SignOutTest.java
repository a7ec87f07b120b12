package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Keep-alives (4102) hold the link past the server's interval; sign out (status menu,
 * Offline) sends 4194 and closes the link; a link the server drops ends the session, which can
 * sign in again.
 */
public class SignOutTest {
    @Test
    public void keepAliveSignOutAndADroppedLink() {
        // a 1 s keep-alive: the server drops a link that is silent for three intervals
        server.MessagingServer server = MidletRun.server(1);
        try {
            ContactRoster alice = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(alice, 100));
            MidletRun.pause(4500);
            assertEquals(100, alice.state);
            // the status menu's Offline row signs out
            MidletRun.key(-6);
            MidletRun.choose(3);
            MidletRun.choose(5);
            assertEquals(0, alice.state);
            assertEquals(155, alice.getFlagsCode());
            // signs in again, then the server drops the link
            synchronized (GameEngine.lock) {
                assertEquals(0, alice.connect());
            }
            assertEquals(100, MidletRun.waitState(alice, 100));
            server.drop("alice@127.0.0.1");
            assertEquals(-1, MidletRun.waitState(alice, -1));
            // and shown
            assertEquals(112, MidletRun.screenId());
            MidletRun.key(-7);
            synchronized (GameEngine.lock) {
                assertEquals(0, alice.connect());
            }
            assertEquals(100, MidletRun.waitState(alice, 100));
        } finally {
            server.stop();
        }
    }
}
