package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Reply to all from the message actions 62 (MapSync.dispatchCommand; with setting
 * 96 on, after 48, RecordCache.runPendingAction) writes to the sender and the other recipients,
 * not to the own login (XmlElement.prepareList).
 */
public class MailReplyAllTest {
    @ClassRule
    public static final ExternalResource STAND_INS = MailListTest.standIns();

    @Test
    public void leavesOneselfOut() throws Exception {
        MailListTest.aliceInbox();
        assertEquals("bob@127.0.0.1", replyAll());
        MidletRun.key(-7);
        MidletRun.fire();
        for (int i = 0; i < 3 && MidletRun.screenId() != 43; i++) {
            MidletRun.key(-7);
        }
        SlotStore.putBoolean(96, true);
        assertEquals("bob@127.0.0.1", replyAll());
    }

    /** From the list 43: the menu 51, the message actions 62, reply to all; the To text of the form 54. */
    private static String replyAll() {
        SearchTest.screen(43);
        MidletRun.key(-6);
        MidletRun.choose(62);
        MidletRun.row(SearchTest.rowOf(SlotStore.getStr(912) + "|"));
        MidletRun.fire();
        SearchTest.screen(54);
        return SlotStore.getStr(1516);
    }
}
