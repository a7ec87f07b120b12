package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * SMS. A number of a contact (65, form 3986 over the contact's numbers) opens the SMS box
 * (87, screen 4006) with the text of the message box (1441); its send row
 * (ResourceKey.handleTextCommand) sends the number and text (4153), and the server's answer, 1 for
 * sent, is taken (RecordCache.applyNotification kind 6, which shows a message for other answers).
 * Command 65 is opened as the contact menu (30) opens it, with the contact as the current entry.
 */
public class SmsTest {
    @Test
    public void numberTextAndAnswer() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ProtocolSession alice = (ProtocolSession) MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(alice, 100));
            synchronized (GameEngine.lock) {
                SlotStore.setCurrent(alice.getContact("carol@127.0.0.1"));
                SlotStore.putObject(1441, "See you at six");
                CommandDispatcher.executeCommand(65);
            }
            MidletRun.idle();
            // Carol's two numbers: the second one
            assertEquals(65, MidletRun.screenId());
            MidletRun.fire();
            assertEquals("+79037654321", Factory.current().selected().valueText());
            MidletRun.key(-6);
            assertEquals(87, MidletRun.screenId());
            ContactListTest.rows("See you at six|Send|");
            MidletRun.row(1);
            MidletRun.fire();
            assertEquals("79037654321", SlotStore.getStr(1478));
            // the answer takes the request off the account's list
            for (int wait = 0; wait < 50 && alice.listeners.size() != 0; wait++) {
                MidletRun.pause(100);
            }
            assertEquals(0, alice.listeners.size());
        } finally {
            server.stop();
        }
    }
}
