package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Alice writes a new mail (menu 51, 54) and sends it (82); the form's checks answer
 * an empty address list (951) and a bad address (956), a send the service refuses (no recipient
 * of its own) shows 958. Bob, signed in, gets the new-mail notice (4117 → MapSync.showNotice: his
 * account in list 1406) and finds the mail in his inbox; a page of one message grows by one when
 * the selection reaches its end (tick 43 → 41): its one row, selected, is that end.
 */
public class MailSendTest {
    @ClassRule
    public static final ExternalResource STAND_INS = MailListTest.standIns();

    @Test
    public void sendsAMail() throws Exception {
        ContactRoster[] accounts = MailListTest.aliceInbox();
        MidletRun.key(-6);
        MidletRun.choose(54);
        SearchTest.screen(54);
        AccountTest.type(1, "Lunch");
        AccountTest.type(2, "At noon?");
        assertEquals(SlotStore.getStr(951), send(112));
        AccountTest.type(0, "bob");
        assertEquals(SlotStore.getStr(956), send(112));
        AccountTest.type(0, "zed@example.org");
        assertEquals(SlotStore.getStr(958), send(112));
        AccountTest.type(0, "bob@127.0.0.1");
        assertEquals(SlotStore.getStr(959), send(83));
        for (int wait = 0; wait < 50 && !SlotStore.getVector(1406).contains(accounts[1]); wait++) {
            MidletRun.pause(100);
        }
        assertTrue(SlotStore.getVector(1406).contains(accounts[1]));

        MidletRun.fire();
        SearchTest.screen(43);
        MidletRun.key(-7);
        MidletRun.key(-7);
        SlotStore.putInt(97, 1);
        MailListTest.openFolders(2);
        assertTrue(ContactListTest.rows(), ContactListTest.rows().startsWith(SlotStore.getStr(1384) + " [2/2]|"));
        MailListTest.openFolder(0);
        String rows = ContactListTest.rows("\nWelcome, Bob|");
        assertTrue(rows, rows.indexOf("\nLunch|") >= 0);
        assertEquals(2, Factory.current().items.size());
    }

    /** The compose form's left key; waits for the screen of that command and returns its text, closing an error box. */
    private static String send(int box) {
        MidletRun.key(-6);
        SearchTest.screen(box);
        String text = ContactListTest.rows();
        text = text.substring(0, text.length() - 1);
        if (box == 112) {
            MidletRun.key(-7);
            SearchTest.screen(54);
        }
        return text;
    }
}
