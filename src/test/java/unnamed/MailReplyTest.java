package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * From an open message, the reply menu 53 (MapSync.processCommand) fills the
 * compose form 54: reply to the sender, reply to all without the own login, forward to no one,
 * each with "Re: "/"Fwd: " and the subject and the body quoted; discarding (79) goes back to the
 * message. The message actions 62 (MapSync.dispatchCommand) with setting 96 on fetch the body
 * first (48) and quote it the same way.
 */
public class MailReplyTest {
    @ClassRule
    public static final ExternalResource STAND_INS = MailListTest.standIns();

    @Test
    public void repliesAndForwards() throws Exception {
        MailListTest.aliceInbox();
        MailListTest.openMessage(0);
        String quoted = "> Hello Alice,\nthis is your mailbox; write to bob@127.0.0.1 to try it.\nBob";
        assertEquals("bob@127.0.0.1|Re: Welcome, Alice|" + quoted, compose(911));
        assertEquals("bob@127.0.0.1|Re: Welcome, Alice|" + quoted, compose(912));
        assertEquals("|Fwd: Welcome, Alice|" + quoted, compose(913));

        MidletRun.key(-7);
        SearchTest.screen(43);
        SlotStore.putBoolean(96, true);
        MidletRun.key(-6);
        MidletRun.choose(62);
        MidletRun.choose(48);
        SearchTest.screen(54);
        assertEquals("bob@127.0.0.1|Re: Welcome, Alice|" + quoted, form());
    }

    /** From the message (52): its left key, the reply menu's row of that text, the form it fills; then discards it. */
    private static String compose(int text) {
        MidletRun.key(-6);
        SearchTest.screen(53);
        MidletRun.row(SearchTest.rowOf(SlotStore.getStr(text) + "|"));
        MidletRun.fire();
        SearchTest.screen(54);
        String form = form();
        MidletRun.key(-7);
        MidletRun.fire();
        SearchTest.screen(52);
        return form;
    }

    private static String form() {
        return SlotStore.getStr(1516) + "|" + SlotStore.getStr(1517) + "|" + SlotStore.getStr(1518);
    }
}
