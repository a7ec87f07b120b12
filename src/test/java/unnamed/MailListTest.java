package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * With protocol-A accounts signed in, the mail tab (36) lists them; an account's
 * row fetches its folders (37: the login round for the session cookie, then the list 38 with
 * "name [unread/count]"), and a folder opens with its messages (41 → 43). The stand-ins (protocol A
 * and the web mail, MailServer) run in this JVM.
 */
public class MailListTest {
    @ClassRule
    public static final ExternalResource STAND_INS = standIns();

    @Test
    public void foldersAndMessages() throws Exception {
        signIn();
        openFolders(1);
        assertEquals(SlotStore.getStr(1384) + " [1/1]|" + SlotStore.getStr(1385) + " [0/0]|" + SlotStore.getStr(1386) + " [0/0]|"
                + SlotStore.getStr(1387) + " [0/0]|" + SlotStore.getStr(1388) + " [0/0]|", ContactListTest.rows());
        openFolder(0);
        // one row: the time, the size, the sender (cut to the width) and the subject
        String rows = ContactListTest.rows();
        assertTrue(rows, rows.matches("\\d\\d:\\d\\d\\[74 B\\]From: B\\S*\nWelcome, Alice\\|"));
    }

    /** The stand-ins of a mail test's JVM: protocol A, and the web mail, which tells it of new mail. */
    static ExternalResource standIns() {
        return new ExternalResource() {
            private server.MessagingServer messaging;
            private server.MailServer mail;

            protected void before() throws Throwable {
                messaging = MidletRun.server(30);
                mail = server.MailServer.start(new File(server.MessagingServer.USERS));
                mail.messaging = messaging;
            }

            protected void after() {
                mail.stop();
                messaging.stop();
            }
        };
    }

    /** Signs alice and bob in and opens alice's inbox (43). */
    static ContactRoster[] aliceInbox() {
        ContactRoster[] accounts = signIn();
        openFolders(1);
        openFolder(0);
        return accounts;
    }

    /** Starts the app with alice and bob (rows 1 and 2 of the mail tab) and signs them in. */
    static ContactRoster[] signIn() {
        ContactRoster[] accounts = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1", "bob@127.0.0.1", "bob1"});
        MidletRun.connectAll(accounts);
        return accounts;
    }

    /** From the contact list or the mail tab: the mail tab (36), the account of that row, its folder list (38). */
    static void openFolders(int accountRow) {
        for (int i = 0; i < 5 && MidletRun.screenId() != 36; i++) {
            MidletRun.key(-4);
        }
        MidletRun.row(accountRow);
        MidletRun.fire();
        SearchTest.screen(38);
    }

    /** From the folder list: the folder of that row and its messages (43). */
    static void openFolder(int row) {
        MidletRun.row(row);
        MidletRun.fire();
        SearchTest.screen(43);
        MidletRun.idle();
    }

    /** From a folder's messages: the message of that row (48 → 52). */
    static void openMessage(int row) {
        MidletRun.row(row);
        MidletRun.fire();
        SearchTest.screen(52);
    }
}
