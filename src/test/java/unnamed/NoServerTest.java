package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sign-in with no server on the slot table's addresses (488, 489): the failed link ends the session (state -1), with no hang. */
public class NoServerTest {
    @Test
    public void aServerThatIsNotRunningEndsTheSignIn() {
        MidletRun.start();
        ContactRoster alice = MidletRun.account(0, "alice@127.0.0.1", "alice1");
        ContactRoster ann = MidletRun.account(1, "10001", "ann1");
        synchronized (GameEngine.lock) {
            assertEquals(0, alice.connect());
            assertEquals(0, ann.connect());
        }
        assertEquals(-1, MidletRun.waitState(alice, -1));
        assertEquals(155, alice.getFlagsCode());
        assertEquals(-1, MidletRun.waitState(ann, -1));
        assertEquals(255, ann.getFlagsCode());
    }
}
