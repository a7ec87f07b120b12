package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * A message opens (48 → 52) with its sender as the title, its subject and body;
 * it is read then (the folder list, shown again, counts one unread fewer). The list's left key
 * opens the message menu 51, its rows as the flags 1680-1686 allow: with a message selected its
 * actions (62), which offer "Mark unread" for a read message.
 */
public class MailReadTest {
    @ClassRule
    public static final ExternalResource STAND_INS = MailListTest.standIns();

    @Test
    public void readsAMessage() throws Exception {
        MailListTest.aliceInbox();
        MailListTest.openMessage(0);
        assertEquals("Bob", Factory.current().title);
        String rows = ContactListTest.rows();
        assertTrue(rows, rows.startsWith("Welcome, Alice|Hello Alice,\n"));
        MidletRun.key(-7);
        SearchTest.screen(43);
        MidletRun.key(-6);
        SearchTest.screen(51);
        assertEquals(SlotStore.getStr(353) + "|" + SlotStore.getStr(920) + "|" + SlotStore.getStr(918) + "|" + SlotStore.getStr(400) + "|"
                + SlotStore.getStr(401) + "|" + SlotStore.getStr(923) + "|" + SlotStore.getStr(1227) + "|", ContactListTest.rows());
        MidletRun.choose(62);
        SearchTest.screen(62);
        String actions = ContactListTest.rows();
        assertTrue(actions, actions.indexOf(SlotStore.getStr(928) + "|") >= 0 && actions.indexOf(SlotStore.getStr(927) + "|") < 0);
        for (int i = 0; i < 4; i++) {
            MidletRun.key(-7);
        }
        MailListTest.openFolders(1);
        assertTrue(ContactListTest.rows(), ContactListTest.rows().startsWith(SlotStore.getStr(1384) + " [0/1]|"));
    }
}
