package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A protocol-A account made through the login form (account list 25, 16, form 105), edited
 * and deleted through the account menu (47: 76, 77), a protocol-B account (form 31), the account checks of GameEngine.addContactEntry and ContactRoster.setIdentity, and the account list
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
        // edit through the account menu (47): the login form again, with a new password
        MidletRun.key(-6);
        MidletRun.choose(25);
        MidletRun.row(0);
        MidletRun.fire();
        assertEquals(47, MidletRun.screenId());
        MidletRun.choose(76);
        type(2, "carol2");
        MidletRun.key(-6);
        assertEquals(25, MidletRun.screenId());
        assertEquals("carol2", carol.label);
        // after the account menu, a new account starts from an empty form and is added beside it
        MidletRun.row(0);
        MidletRun.fire();
        MidletRun.key(-7);
        MidletRun.choose(16);
        MidletRun.choose(105);
        assertEquals("", ((Object[]) ((Layer) Factory.current().items.elementAt(0)).payload)[0]);
        type(0, "Dave");
        type(2, "dave1");
        MidletRun.key(-6);
        MidletRun.key(-6);
        MidletRun.choose(25);
        assertEquals("carol2", GameEngine.findContactByName("carol@127.0.0.1").label);
        assertNotNull(GameEngine.findContactByName("dave@127.0.0.1"));
        // delete, confirmed
        MidletRun.row(0);
        MidletRun.fire();
        MidletRun.choose(77);
        MidletRun.fire();
        assertEquals(25, MidletRun.screenId());
        assertNull(GameEngine.findContactByName("carol@127.0.0.1"));
        // a protocol-B account: its number and password (form 31)
        MidletRun.choose(31);
        type(0, "123456");
        type(1, "secret");
        MidletRun.key(-6);
        assertEquals(25, MidletRun.screenId());
        ContactRoster number = GameEngine.findContactByName("123456");
        assertTrue(number instanceof Client);
        assertEquals("secret", number.label);
        synchronized (GameEngine.lock) {
            assertEquals(0x12A, GameEngine.addContactEntry(0, null, "", "x"));
            assertEquals(0x12F, GameEngine.addContactEntry(0, null, "bob@127.0.0.1", ""));
            assertEquals(0, GameEngine.addContactEntry(0, null, "bob@127.0.0.1", "bob1"));
            assertEquals(0x130, GameEngine.addContactEntry(0, null, "bob@127.0.0.1", "other"));
            // an account of the other type with the same name is another account
            assertEquals(0, GameEngine.addContactEntry(0, null, "123456", "other"));
            ContactRoster bob = GameEngine.findContactByName("bob@127.0.0.1");
            assertEquals(298, GameEngine.addContactEntry(0, bob, "", "x"));
            // not while it signs in
            bob.connect();
            assertEquals(297, GameEngine.addContactEntry(0, bob, "bob@localhost", "bob1"));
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
