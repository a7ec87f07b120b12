package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1: a protocol-A account made through the login form (account list 25, 16, form 105), the
 * account checks of GameEngine.addContactEntry and ContactRoster.setIdentity, and the account list
 * kept in the record store for the next start.
 */
public class AccountTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void addsAnAccountThroughTheLoginFormAndChecksEntries() throws Exception {
        MidletRun.start();
        MidletRun.fire();
        MidletRun.choose(25);
        MidletRun.choose(16);
        MidletRun.choose(105);
        assertEquals(105, MidletRun.screenId());
        // what the text boxes of the login (row 0) and password (row 2) fields give back
        type(0, "Carol");
        type(2, "carol1");
        MidletRun.key(-6);
        ContactRoster carol = GameEngine.findContactByName("carol@127.0.0.1");
        assertNotNull(carol);
        assertEquals("carol1", carol.label);
        assertEquals(0, carol.flags);
        synchronized (GameEngine.lock) {
            assertEquals(0x12A, GameEngine.addContactEntry(0, null, "", "x"));
            assertEquals(0x12F, GameEngine.addContactEntry(0, null, "bob@127.0.0.1", ""));
            assertEquals(0x130, GameEngine.addContactEntry(0, null, "carol@127.0.0.1", "other"));
            // a type-1 account of the same name is another account
            assertEquals(0, GameEngine.addContactEntry(1, null, "carol@127.0.0.1", "other"));
            // edit: name and password of an account that is not signed in, not while it signs in
            assertEquals(298, GameEngine.addContactEntry(0, carol, "", "x"));
            assertEquals(0, GameEngine.addContactEntry(0, carol, "carol@localhost", "carol2"));
            assertEquals("carol2", carol.label);
            carol.connect();
            assertEquals(297, GameEngine.addContactEntry(0, carol, "carol@127.0.0.1", "carol1"));
        }
    }

    @Test
    public void theAccountListIsThereAtTheNextStart() throws Exception {
        File dir = home.getRoot();
        String out = MidletRun.run(dir, new String[]{"F", "+dave@localhost/dave1", "R", "c10", "F"});
        assertTrue(out, out.endsWith("exit=0"));
        assertEquals("slot account 0 dave@localhost dave1\nexit=3", MidletRun.run(dir, new String[]{"?accounts"}));
    }

    /** Puts text into a text field row of the current form as its text box gives it back. */
    static void type(int row, String text) {
        ((Object[]) ((Layer) Factory.current().items.elementAt(row)).payload)[0] = text;
    }
}
