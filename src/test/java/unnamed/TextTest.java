package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The text box over an entry (63) and its menu (84). The box's menu key keeps its text as the
 * draft (1441) and the menu's rows copy it to the clipboard (1442) or paste the clipboard after it,
 * each reopening the box with the draft; the box's other key sends the text (sendText) and drops
 * the draft. The SMS form's text field (65) is cut to 160 units every 3 s (trimTextBoxToLimit).
 */
public class TextTest {
    @Test
    public void draftCopyPasteSendAndTrim() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ProtocolSession alice = (ProtocolSession) MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(alice, 100));
            Unit bob = (Unit) alice.getContact("bob@127.0.0.1");
            MidletRun.selectRow(null, bob);
            MidletRun.fire();
            assertEquals(63, MidletRun.screenId());
            MidletRun.textBox("Meet at noon", 0);
            assertEquals(84, MidletRun.screenId());
            assertEquals("Meet at noon", SlotStore.getStr(1441));
            menu(477);
            assertEquals(63, MidletRun.screenId());
            assertEquals("Meet at noon", box().getString());
            assertEquals("Meet at noon", SlotStore.getStr(1442));
            MidletRun.textBox("Or", 0);
            menu(476);
            assertEquals("Or Meet at noon", box().getString());
            MidletRun.textBox("Or Meet at noon", 1);
            assertEquals(40, MidletRun.screenId());
            assertEquals(null, SlotStore.getStr(1441));
            assertEquals("Or Meet at noon|", MidletRun.history(bob));
            // the SMS form of Carol: its text field's box is cut to 160 units while the form is shown
            synchronized (GameEngine.lock) {
                SlotStore.putInt(106, 0);
                SlotStore.setCurrent(alice.getContact("carol@127.0.0.1"));
                CommandDispatcher.executeCommand(65);
            }
            MidletRun.idle();
            MidletRun.row(1);
            MidletRun.fire();
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < 170; i++) {
                text.append((char) ('a' + i % 26));
            }
            box().setString(text.toString());
            for (int wait = 0; wait < 50 && box().getString().length() != 160; wait++) {
                MidletRun.pause(100);
            }
            assertEquals(text.substring(0, 160), box().getString());
            MidletRun.textBox(box().getString(), 0);
            MidletRun.key(-6);
            assertEquals(87, MidletRun.screenId());
            assertEquals(text.substring(0, 160), SlotStore.getStr(1441));
        } finally {
            server.stop();
        }
    }

    private static TextBox box() {
        return ResourceManager.getTextBox();
    }

    /** Fires the row of the text box menu that shows that text. */
    private static void menu(int text) {
        MidletRun.selectRow(SlotStore.getStr(text), null);
        MidletRun.fire();
    }
}
