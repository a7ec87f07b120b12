package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Group conversations. Alice starts one from the tools menu (143: subject, herself and Bob;
 * 4121 flags 128, reply kind 15 gives its address); a text to it (4104) reaches Bob, whose account
 * takes the conversation; Bob's member list (150 → 142) shows Alice; Alice adds Carol (144). The
 * conversation's own commands (150, 144) are opened as its contact menu opens them.
 */
public class ConferenceTest {
    @Test
    public void startTextMembersAndAdd() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster[] accounts = MidletRun.startWithAccounts(
                    new String[]{"alice@127.0.0.1", "alice1", "bob@127.0.0.1", "bob1"});
            ContactRoster alice = accounts[0];
            ContactRoster bob = accounts[1];
            MidletRun.connectAll(accounts);
            MidletRun.key(-6);
            // the contact list's left key: the main menu; tools menu, New chat, Alice's account: subject, "include me", Bob
            MidletRun.choose(5);
            MidletRun.choose(143);
            MidletRun.row(0);
            MidletRun.fire();
            assertEquals(143, MidletRun.screenId());
            AccountTest.type(0, "Plans");
            MidletRun.row(1);
            MidletRun.fire();
            MidletRun.row(SearchTest.rowOf("Bob|"));
            MidletRun.fire();
            MidletRun.key(-6);
            Unit chat = null;
            for (int wait = 0; wait < 50 && (chat = conference(alice)) == null; wait++) {
                MidletRun.pause(100);
            }
            assertNotNull(chat);
            assertEquals("Plans", chat.name);
            assertTrue(chat.contactAddress, chat.contactAddress.endsWith(SlotStore.getStr(1055)));
            // a text to it reaches Bob
            synchronized (GameEngine.lock) {
                assertEquals(0, alice.checkSubscription(chat, "Hello all", System.currentTimeMillis()));
            }
            Unit atBob = null;
            for (int wait = 0; wait < 50 && (atBob = (Unit) bob.getContact(chat.contactAddress)) == null; wait++) {
                MidletRun.pause(100);
            }
            assertNotNull(atBob);
            assertTrue(atBob.isGroup());
            // Bob asks for the members (150): the list 142 shows Alice
            open(150, atBob);
            SearchTest.screen(142);
            ContactListTest.rows("Alice|");
            // Alice adds Carol (144): once she has asked for the members, Bob's row is marked and drawn
            MidletRun.key(-7);
            open(150, chat);
            SearchTest.screen(142);
            ContactListTest.rows("Bob|");
            MidletRun.key(-7);
            open(144, chat);
            MidletRun.screen().paint(Image.createImage(240, 320).getGraphics());
            MidletRun.row(SearchTest.rowOf("Carol|"));
            MidletRun.fire();
            MidletRun.key(-6);
            open(150, chat);
            SearchTest.screen(142);
            ContactListTest.rows("Carol|");
        } finally {
            server.stop();
        }
    }

    private static Unit conference(ContactRoster account) {
        for (Enumeration e = account.contacts.elements(); e.hasMoreElements();) {
            Unit unit = (Unit) e.nextElement();
            if (unit.isGroup()) {
                return unit;
            }
        }
        return null;
    }

    /** Opens a command with the conversation as the current entry (as its contact menu leaves it). */
    private static void open(int command, Unit chat) {
        synchronized (GameEngine.lock) {
            SlotStore.setCurrent(chat);
            CommandDispatcher.executeCommand(command);
        }
        MidletRun.idle();
    }
}
