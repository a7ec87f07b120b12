package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Search and user info. The search form (tools menu, form 21 → 44, 4137) finds a user by
 * nickname, the results list (73, from 4136) shows it, its card (103, ContactRecord.buildRecord)
 * shows the server's record, and the card's select adds it (66, 4121); a search that finds nobody
 * shows text 1039; the user info of a contact (85 → 96); the own nickname (account menu, 70).
 */
public class SearchTest {
    @Test
    public void searchCardAddInfoAndNickname() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster dave = MidletRun.startWithAccounts(new String[]{"dave@localhost", "dave1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(dave, 100));
            // tools menu, Search: the nickname row of form 21
            search("bob");
            screen(73);
            ContactListTest.rows("Bob, bob@127.0.0.1|");
            // the card of the picked result
            MidletRun.key(-6);
            assertEquals(103, MidletRun.screenId());
            String card = ContactListTest.rows("Last nameBrown|");
            assertTrue(card, card.indexOf("Addressbob@127.0.0.1|") >= 0);
            assertTrue(card, card.indexOf("SexMale|") >= 0);
            // its select opens the add form, whose select sends the request (4121 kind 9)
            MidletRun.key(-6);
            assertEquals(66, MidletRun.screenId());
            MidletRun.key(-6);
            for (int wait = 0; wait < 50 && dave.getContact("bob@127.0.0.1") == null; wait++) {
                MidletRun.pause(100);
            }
            assertNotNull(dave.getContact("bob@127.0.0.1"));
            // a search that finds nobody
            toContactList();
            search("nobody");
            screen(112);
            ContactListTest.rows("No such user|");
            // the user info of a contact: the contact menu (30) of Alice, row 85
            toContactList();
            MidletRun.row(rowOf("Alice|"));
            MidletRun.key(-7);
            MidletRun.choose(85);
            screen(96);
            String info = ContactListTest.rows("NicknameAlice|");
            assertTrue(info, info.indexOf("Last nameWalker|") >= 0);
            // the own nickname: main menu, Accounts, the account's menu, row 70
            toContactList();
            MidletRun.key(-6);
            MidletRun.choose(25);
            MidletRun.row(0);
            MidletRun.fire();
            MidletRun.choose(70);
            assertEquals(70, MidletRun.screenId());
            AccountTest.type(0, "Dave M.");
            MidletRun.key(-6);
            assertEquals("Dave M.", dave.nickname);
        } finally {
            server.stop();
        }
    }

    /** From the contact list: main menu, tools, Search; the nickname typed, then the form's select. */
    static void search(String nickname) {
        MidletRun.key(-6);
        MidletRun.choose(5);
        MidletRun.choose(21);
        AccountTest.type(1, nickname);
        MidletRun.key(-6);
    }

    private static void toContactList() {
        for (int i = 0; i < 6 && MidletRun.screenId() != 4; i++) {
            MidletRun.key(-7);
        }
        assertEquals(4, MidletRun.screenId());
    }

    /** Index of the current screen's row whose texts (ended by '|') are those given. */
    static int rowOf(String texts) {
        String[] rows = ContactListTest.rows(texts).split("\\|", -1);
        for (int i = 0; i < rows.length; i++) {
            if ((rows[i] + "|").equals(texts)) {
                return i;
            }
        }
        throw new IllegalArgumentException(texts);
    }

    /** Waits up to 10 s for the screen of that command. */
    static void screen(int id) {
        for (int wait = 0; wait < 100 && MidletRun.screenId() != id; wait++) {
            MidletRun.pause(100);
        }
        assertEquals(id, MidletRun.screenId());
    }
}
