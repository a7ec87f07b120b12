package unnamed;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The folder list shown again after a folder's messages asks for the folders
 * again (GameEngine's tick 38 → 37): a message read counts one unread fewer in the inbox, a mail
 * sent one more in the sent folder, without the account being opened again.
 */
public class MailCountsTest {
    @ClassRule
    public static final ExternalResource STAND_INS = MailListTest.standIns();

    @Test
    public void followsTheService() throws Exception {
        MailListTest.aliceInbox();
        MailListTest.openMessage(0);
        MidletRun.key(-7);
        SearchTest.screen(43);
        MidletRun.key(-7);
        ContactListTest.rows(SlotStore.getStr(1384) + " [0/1]|");

        MailListTest.openFolder(0);
        MidletRun.key(-6);
        MidletRun.choose(54);
        SearchTest.screen(54);
        AccountTest.type(0, "bob@127.0.0.1");
        AccountTest.type(1, "Lunch");
        MidletRun.key(-6);
        SearchTest.screen(83);
        MidletRun.fire();
        SearchTest.screen(43);
        MidletRun.key(-7);
        ContactListTest.rows(SlotStore.getStr(1386) + " [0/1]|");
    }
}
