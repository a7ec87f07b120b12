package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Contact and group editing through the menus of the contact list (the contact
 * menu 30, the group menu, the tools menu's new group 69): a group added, a contact who asked for
 * authorisation added to it (66, 4128 and 4121) and authorised, edited (19), moved (86) and
 * removed (71), the group renamed and removed; each change comes back from the server at the next
 * sign-in (4151). Then the checks that answer wrong input (296, 298-302, 306, 490, 739).
 */
public class ContactEditTest {
    private static server.MessagingServer stand;
    private static ContactRoster bob;

    /** The server's users, bob with a phone-only entry too (flag 0x100000); the app with bob's account. */
    @BeforeClass
    public static void start() throws Exception {
        File users = File.createTempFile("users", ".txt");
        users.deleteOnExit();
        StringBuffer data = new StringBuffer();
        boolean bobs = false;
        for (String line : Files.readAllLines(new File(server.MessagingServer.USERS).toPath(), StandardCharsets.UTF_8)) {
            data.append(line).append('\n');
            String[] f = line.split("\\|");
            bobs = f[0].trim().equals("user") ? f[1].trim().equals("bob@127.0.0.1") : bobs;
            if (bobs && f[0].trim().equals("group") && f[1].trim().equals("Family")) {
                data.append("contact | 74950000000 | Family | Pizza | 74950000000 | 1048576\n");
            }
        }
        Files.write(users.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        stand = server.MessagingServer.start(users, server.MessagingServer.REDIRECT_PORT, server.MessagingServer.MAIN_PORT, 30);
        bob = MidletRun.startWithAccounts(new String[]{"bob@127.0.0.1", "bob1"})[0];
    }

    @AfterClass
    public static void stop() {
        if (stand != null) {
            stand.stop();
        }
    }

    /** Bob signed in, the contact list shown. */
    private static void signedIn() {
        if (MidletRun.screenId() == 1) {
            // the main menu of the first start: Connect
            MidletRun.choose(15);
        } else if (bob.state != 100) {
            synchronized (GameEngine.lock) {
                bob.connect();
            }
        }
        assertEquals(100, MidletRun.waitState(bob, 100));
        toContacts();
    }

    @Test
    public void groupsAndContactsAreEditedAndKept() {
        signedIn();
        // a new group: tools menu, 69 (form 3561)
        MidletRun.key(-6);
        MidletRun.choose(5);
        MidletRun.choose(69);
        AccountTest.type(0, "Team");
        MidletRun.key(-6);
        assertEquals(4, MidletRun.screenId());
        GameMap team = (GameMap) waitGroup(bob, "Team", true);
        // the other user asks bob for authorisation (its own 4128 and 4121 with a request text)
        ContactRoster dave = MidletRun.account(0, "dave@localhost", "dave1");
        synchronized (GameEngine.lock) {
            dave.connect();
        }
        assertEquals(100, MidletRun.waitState(dave, 100));
        synchronized (GameEngine.lock) {
            assertEquals(0, dave.checkAddContact("bob@127.0.0.1", "Bob", "Hello, it is Dave", dave.getGroup(0)));
        }
        Unit asker = (Unit) waitContact(bob, "dave@localhost");
        assertTrue(asker.isFolder());
        // its menu adds it (66, form 4247) to the new group
        select(asker);
        MidletRun.key(-7);
        assertEquals(30, MidletRun.screenId());
        MidletRun.choose(66);
        assertEquals(66, MidletRun.screenId());
        assertEquals("dave@localhost", SlotStore.getStr(1484));
        MidletRun.row(2);
        MidletRun.fire();
        MidletRun.fire();
        Object[] choice = (Object[]) ((Layer) Factory.current().items.elementAt(2)).payload;
        assertEquals("Team", ((String[]) choice[1])[((Integer) choice[0]).intValue()]);
        AccountTest.type(1, "Dave");
        MidletRun.key(-6);
        assertEquals(4, MidletRun.screenId());
        Unit david = (Unit) waitGroupOf(bob, "dave@localhost", team);
        assertFalse(david.isFolder());
        // authorised both ways: bob's 4128 reached dave's entry (4129), dave's reached bob's
        waitPending(david, false);
        waitPending((Unit) dave.getContact("bob@127.0.0.1"), false);
        // edit: name and numbers (19, form 3878)
        select(david);
        MidletRun.key(-7);
        MidletRun.choose(19);
        AccountTest.type(0, "David");
        AccountTest.type(2, "79990001122");
        MidletRun.key(-6);
        waitName(david, "David");
        assertEquals("79990001122", david.ids);
        // move to Friends (86, the group list 4579)
        select(david);
        MidletRun.key(-7);
        MidletRun.choose(86);
        selectText("Friends");
        MidletRun.fire();
        BaseNode friends = waitGroup(bob, "Friends", true);
        waitGroupOf(bob, "dave@localhost", friends);
        // the group takes a new name (BaseNode.lookupIndex, 4123 kind 1; no menu row calls it)
        synchronized (GameEngine.lock) {
            assertEquals(0, team.lookupIndex("Crew"));
        }
        waitGroup(bob, "Crew", true);
        // the server kept all of it: the next sign-in's list
        signInAgain(bob);
        Unit kept = (Unit) waitGroupOf(bob, "dave@localhost", waitGroup(bob, "Friends", true));
        assertEquals("David", kept.name);
        assertEquals("79990001122", kept.ids);
        assertFalse(kept.isPending());
        waitGroup(bob, "Crew", true);
        assertNull(group(bob, "Team"));
        // remove the contact (71, asked first), then the group
        select(kept);
        MidletRun.key(-7);
        MidletRun.choose(71);
        assertEquals(71, MidletRun.screenId());
        MidletRun.key(-6);
        waitGone(bob, "dave@localhost");
        selectText("Crew");
        MidletRun.key(-7);
        assertEquals(18, MidletRun.screenId());
        MidletRun.choose(71);
        MidletRun.key(-6);
        waitGroup(bob, "Crew", false);
        signInAgain(bob);
        waitGroup(bob, "Friends", true);
        assertNull(bob.getContact("dave@localhost"));
        assertNull(group(bob, "Crew"));
    }

    @Test
    public void theChecksAnswerWrongInput() {
        signedIn();
        // through the edit form: a number another contact has (490), shown in the message box
        selectText("Carol");
        MidletRun.key(-7);
        MidletRun.choose(19);
        AccountTest.type(1, "79260001122");
        MidletRun.key(-6);
        shows(490);
        toContacts();
        SyncEntry alice = bob.getContact("alice@127.0.0.1");
        SyncEntry carol = bob.getContact("carol@127.0.0.1");
        SyncEntry pizza = null;
        for (java.util.Enumeration e = bob.contacts.elements(); e.hasMoreElements();) {
            SyncEntry entry = (SyncEntry) e.nextElement();
            if (entry.isLeaf()) {
                pizza = entry;
            }
        }
        BaseNode friends = group(bob, "Friends");
        synchronized (GameEngine.lock) {
            // groups: a name (298), not a fixed group (301), only an empty one is removed (300)
            assertEquals(298, bob.applyText(""));
            assertEquals(301, bob.checkRemoveGroup(bob.pendingGroup));
            assertEquals(301, bob.checkAddGroup(bob.miscGroup, "Other"));
            assertEquals(300, bob.checkRemoveGroup(friends));
            // a move to the group the contact is in (302)
            assertEquals(302, bob.checkMoveContact(alice, bob.findGroupFor(alice), friends));
            // a phone-only entry keeps a number (739); a number of another contact (490)
            assertEquals(739, bob.checkEditContact(pizza, new Object[]{"Pizza"}));
            assertEquals(490, bob.checkEditContact(carol, new Object[]{"Carol", "74950000000"}));
            // a new contact needs a name (298) and a request text (299); an entry not in the list
            // has no privacy lists and is not moved (306)
            assertEquals(298, bob.checkAddContact("carl@127.0.0.1", "", "Hello", friends));
            assertEquals(299, bob.checkAddContact("carl@127.0.0.1", "Carl", "", friends));
            SyncEntry stranger = bob.createContact("carl@127.0.0.1");
            assertEquals(306, stranger.invite());
            assertEquals(306, stranger.block());
            SlotStore.setCurrent(stranger);
            assertEquals(112, GameEngine.selectGroup(friends));
            assertEquals(SlotStore.getStr(306), SlotStore.getStr(1455));
            // signed out, nothing is changed (296)
            assertEquals(0, bob.requireActive());
            assertEquals(296, bob.applyText("Sport"));
            assertEquals(296, bob.checkEditContact(alice, new Object[]{"Alicia"}));
            assertEquals(296, bob.checkMoveContact(alice, friends, bob.getGroup(1)));
        }
        assertEquals("Alice", alice.name);
    }

    /** Goes back (the right soft key) to the contact list. */
    private static void toContacts() {
        for (int i = 0; i < 6 && MidletRun.screenId() != 4; i++) {
            MidletRun.key(-7);
        }
        assertEquals(4, MidletRun.screenId());
    }

    /** The message box (112) shows the text of that error. */
    private static void shows(int error) {
        assertEquals(112, MidletRun.screenId());
        assertEquals(SlotStore.getStr(error) + "|", ContactListTest.rows());
    }

    /**
     * Moves the selection with the up and down keys to the first row of the current screen whose
     * text starts with that text; the contact list may be rebuilt meanwhile, so each step looks again.
     */
    private static void selectText(String text) {
        MidletRun.selectRow(text, null);
    }

    /** The same to the row of that entry or group. */
    private static void select(Object entry) {
        MidletRun.selectRow(null, entry);
    }


    static BaseNode group(ContactRoster account, String label) {
        for (int i = 0; i < account.groups.size(); i++) {
            if (label.equals(account.getGroup(i).label)) {
                return account.getGroup(i);
            }
        }
        return null;
    }

    static BaseNode waitGroup(ContactRoster account, String label, boolean there) {
        for (int wait = 0; wait < 50 && (group(account, label) != null) != there; wait++) {
            MidletRun.pause(100);
        }
        assertEquals(label, there, group(account, label) != null);
        return group(account, label);
    }

    static SyncEntry waitContact(ContactRoster account, String address) {
        for (int wait = 0; wait < 50 && account.getContact(address) == null; wait++) {
            MidletRun.pause(100);
        }
        assertNotNull(address, account.getContact(address));
        MidletRun.idle();
        return account.getContact(address);
    }

    static SyncEntry waitGroupOf(ContactRoster account, String address, BaseNode group) {
        for (int wait = 0; wait < 50; wait++) {
            SyncEntry entry = account.getContact(address);
            if (entry != null && account.findGroupFor(entry) == group) {
                MidletRun.idle();
                return entry;
            }
            MidletRun.pause(100);
        }
        throw new AssertionError(address + " not in " + group.label);
    }

    static void waitGone(ContactRoster account, String address) {
        for (int wait = 0; wait < 50 && account.getContact(address) != null; wait++) {
            MidletRun.pause(100);
        }
        assertNull(account.getContact(address));
    }

    static void waitName(SyncEntry entry, String name) {
        for (int wait = 0; wait < 50 && !name.equals(entry.name); wait++) {
            MidletRun.pause(100);
        }
        assertEquals(name, entry.name);
    }

    private static void waitPending(Unit entry, boolean pending) {
        for (int wait = 0; wait < 50 && entry.isPending() != pending; wait++) {
            MidletRun.pause(100);
        }
        assertEquals(pending, entry.isPending());
    }

    /** Signs out (4194) and in again: the contact list is the server's again (4151). */
    private static void signInAgain(ContactRoster account) {
        synchronized (GameEngine.lock) {
            assertEquals(0, account.requireActive());
        }
        assertEquals(0, MidletRun.waitState(account, 0));
        synchronized (GameEngine.lock) {
            assertEquals(0, account.connect());
        }
        assertEquals(100, MidletRun.waitState(account, 100));
        toContacts();
    }
}
