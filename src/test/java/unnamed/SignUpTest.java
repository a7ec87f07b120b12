package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * A new user signs up (account list 25, new account 16, command 165: a session and
 * its check question, task 25; form 164 sent, progress 13) on the protocol-A stand-in
 * (UserServer beside the web mail), and the app adds the account and signs in with it
 * (ImageCanvas.processResponse).
 */
public class SignUpTest {
    @Test
    public void signsUpAndSignsIn() throws Exception {
        server.MessagingServer messaging = MidletRun.server(30);
        server.MailServer http = services(messaging);
        try {
            openForm();
            fill("erin", "erin12", "erin12");
            // the first name ends with a line feed, sent as %0a (the stand-in trims the name it keeps)
            AccountTest.type(7, "Erin\n");
            MidletRun.key(-6);
            ContactRoster erin = waitAccount("erin@127.0.0.1");
            assertEquals("erin12", erin.label);
            assertEquals(100, MidletRun.waitState(erin, 100));
            assertEquals("Erin", erin.nickname);
        } finally {
            http.stop();
            messaging.stop();
        }
    }

    /** The HTTP stand-in with the sign-up service on the protocol-A server (ended with it on a failure). */
    static server.MailServer services(server.MessagingServer messaging) throws Exception {
        try {
            server.MailServer http = server.MailServer.start(new java.io.File(server.MessagingServer.USERS));
            http.messaging = messaging;
            server.UserServer.attach(http);
            return http;
        } catch (Exception e) {
            messaging.stop();
            throw e;
        }
    }

    /** From the first screen: accounts 25, new protocol-A account 16, sign up 165; waits for form 164. */
    static void openForm() {
        MidletRun.start();
        MidletRun.fire();
        MidletRun.choose(25);
        MidletRun.choose(16);
        MidletRun.choose(165);
        SearchTest.screen(164);
    }

    /** Types the login, passwords, question, answer, names and the check answer the form's question asks. */
    static void fill(String login, String password, String again) {
        String[] question = SlotStore.getStr(1505).split(" ");
        String[] values = {login, null, password, again, null, "Town?", "Riverside", "Erin", "Stone"};
        for (int row = 0; row < values.length; row++) {
            if (values[row] != null) {
                AccountTest.type(row, values[row]);
            }
        }
        AccountTest.type(14, Integer.toString(Integer.parseInt(question[0]) + Integer.parseInt(question[2])));
    }

    static ContactRoster waitAccount(String name) {
        for (int wait = 0; wait < 100 && GameEngine.findContactByName(name) == null; wait++) {
            MidletRun.pause(100);
        }
        ContactRoster account = GameEngine.findContactByName(name);
        assertNotNull(account);
        return account;
    }
}
