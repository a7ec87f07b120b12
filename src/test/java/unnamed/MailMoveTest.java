package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * A message's actions (62) move it to the trash (917 → 61, confirmed → 42), mark
 * it unread (928 → 72) and delete it for good (60, text 931 → 78); each leaves the lists of the
 * app and those of the service in agreement, as a refresh (37) shows.
 */
public class MailMoveTest {
    @ClassRule
    public static final ExternalResource STAND_INS = MailListTest.standIns();

    @Test
    public void movesMarksAndDeletes() throws Exception {
        MailListTest.aliceInbox();
        action(917);
        SearchTest.screen(61);
        MidletRun.fire();
        SearchTest.screen(43);
        assertEquals(SlotStore.getStr(907) + "|", ContactListTest.rows());

        refresh();
        assertTrue(ContactListTest.rows(), ContactListTest.rows().startsWith(SlotStore.getStr(1384) + " [0/0]|" + SlotStore.getStr(1385) + " [0/1]|"));
        MailListTest.openFolder(1);
        action(928);
        SearchTest.screen(43);
        refresh();
        assertTrue(ContactListTest.rows(), ContactListTest.rows().startsWith(SlotStore.getStr(1384) + " [0/0]|" + SlotStore.getStr(1385) + " [1/1]|"));

        MailListTest.openFolder(1);
        action(407);
        MidletRun.row(SearchTest.rowOf(SlotStore.getStr(931) + "|"));
        MidletRun.fire();
        SearchTest.screen(43);
        assertEquals(SlotStore.getStr(907) + "|", ContactListTest.rows());
        refresh();
        assertTrue(ContactListTest.rows(), ContactListTest.rows().startsWith(SlotStore.getStr(1384) + " [0/0]|" + SlotStore.getStr(1385) + " [0/0]|"));
    }

    /** On the folder's list: the first message, the menu 51, its actions 62 and the row of that text. */
    private static void action(int text) {
        MidletRun.row(0);
        MidletRun.key(-6);
        MidletRun.choose(62);
        MidletRun.row(SearchTest.rowOf(SlotStore.getStr(text) + "|"));
        MidletRun.fire();
    }

    /** From the list: the menu's refresh (the folders and the list asked again), then the folder list shown again from the mail tab. */
    private static void refresh() {
        MidletRun.key(-6);
        MidletRun.row(SearchTest.rowOf(SlotStore.getStr(923) + "|"));
        MidletRun.fire();
        SearchTest.screen(43);
        for (int i = 0; i < 8 && MidletRun.screenId() != 36; i++) {
            MidletRun.key(-7);
        }
        MailListTest.openFolders(1);
    }
}
