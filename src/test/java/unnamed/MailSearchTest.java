package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The search form (68, from the message menu 51) asks the service (81) in every
 * folder; the matches are listed as a folder of their own (the session's last, "Results: n"), each
 * with the folder it lies in; a search without a match shows 774.
 */
public class MailSearchTest {
    @ClassRule
    public static final ExternalResource STAND_INS = MailListTest.standIns();

    @Test
    public void findsMail() throws Exception {
        MailListTest.aliceInbox();
        search("WELCOME");
        SearchTest.screen(43);
        String rows = ContactListTest.rows();
        assertTrue(rows, rows.endsWith("\nWelcome, Alice\n" + SlotStore.getStr(1384) + "|"));
        assertEquals(SlotStore.getStr(986) + "1", SlotStore.getCurrentSession().lastGroup().tier);

        for (int i = 0; i < 5 && MidletRun.screenId() != 38; i++) {
            MidletRun.key(-7);
        }
        MailListTest.openFolder(0);
        search("zzz");
        SearchTest.screen(112);
        assertEquals(SlotStore.getStr(774) + "|", ContactListTest.rows());
    }

    /** From a folder's list: the menu 51, its search form and the subject text given, sent with the left key. */
    private static void search(String subject) {
        MidletRun.key(-6);
        MidletRun.choose(68);
        SearchTest.screen(68);
        AccountTest.type(2, subject);
        MidletRun.key(-6);
    }
}
