package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Search and user info of a type-1 account. The search form (tools menu, 35 → form
 * 3928 → 44, Client.sendPayload) finds a user by nickname, the results (kind 9, list 73) show him,
 * his card (103) opens the add form of a type-1 contact (66), whose select adds him; a search that
 * finds nobody says so; the user info of a contact (85, kind 7) opens its card (96).
 */
public class ClientSearchTest {
    @Test
    public void searchCardAddAndInfo() {
        server.BServer server = MidletRun.serverB();
        try {
            Client ann = (Client) MidletRun.startWithAccounts(1, new String[]{"10001", "ann1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(ann, 100));
            ContactEditTest.waitContact(ann, "10002");
            search("da");
            SearchTest.screen(73);
            ContactListTest.rows("10004Dan, Weber Daniel|");
            MidletRun.key(-6);
            assertEquals(103, MidletRun.screenId());
            String card = ContactListTest.rows("NicknameDan|Last nameWeber|First nameDaniel|");
            assertTrue(card, card.indexOf("SexMale|") >= 0);
            MidletRun.key(-6);
            assertEquals(66, MidletRun.screenId());
            assertEquals("10004", SlotStore.getStr(1484));
            MidletRun.key(-6);
            Widget dan = (Widget) ContactEditTest.waitContact(ann, "10004");
            assertEquals("Dan", dan.name);
            assertTrue(ann.getGroup(0).hasChild(dan));
            // nobody
            toContactList();
            search("nobody");
            SearchTest.screen(112);
            ContactListTest.rows(SlotStore.getStr(774) + "|");
            // user info of Ben: his menu (30), row 85
            toContactList();
            MidletRun.selectRow(null, ann.getContact("10002"));
            MidletRun.key(-7);
            MidletRun.choose(85);
            SearchTest.screen(96);
            String info = ContactListTest.rows("NicknameBen|Last nameOrtiz|First nameBenjamin|");
            assertTrue(info, info.indexOf("CityMadrid|") >= 0);
        } finally {
            server.stop();
        }
    }

    /** From the contact list: main menu, tools, Search (35); the nickname typed, then the form's select. */
    private static void search(String nickname) {
        MidletRun.key(-6);
        MidletRun.choose(5);
        MidletRun.choose(35);
        assertEquals(35, MidletRun.screenId());
        AccountTest.type(2, nickname);
        MidletRun.key(-6);
    }

    private static void toContactList() {
        for (int i = 0; i < 6 && MidletRun.screenId() != 4; i++) {
            MidletRun.key(-7);
        }
        assertEquals(4, MidletRun.screenId());
    }
}
