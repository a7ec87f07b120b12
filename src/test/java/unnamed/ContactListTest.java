package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The contact list (command 4) shows the groups of the 4151 list with their contacts (fire on
 * a header collapses and expands the group), and a
 * contact's presence follows the second user signing in and out (4111); the tab strip shows each
 * account's list, and a tap on its Mail tab opens mail; the Map tab turned off goes when its map closes.
 */
public class ContactListTest {
    @Test
    public void groupsContactsAndPresence() {
        server.MessagingServer server = MidletRun.server(30);
        try {
            ContactRoster alice = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(alice, 100));
            assertEquals(4, MidletRun.screenId());
            String rows = rows("Friends (0/1)|Bob|");
            assertTrue(rows, rows.indexOf("Work (0/2)|Carol|Dave (office)|") >= 0);
            // the tab strip above the list: a tap on its Mail tab opens mail (36), Left comes back
            java.util.Vector tabs = SlotStore.getVector(1407);
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.elementAt(i) instanceof LayoutItem && ((LayoutItem) tabs.elementAt(i)).type == 36) {
                    LayoutItem mail = (LayoutItem) tabs.elementAt(i);
                    MidletRun.tap(mail.x + mail.width / 2, Factory.current().headerHeight - 3);
                    break;
                }
            }
            assertEquals(36, MidletRun.screenId());
            MidletRun.key(-3);
            assertEquals(4, MidletRun.screenId());
            // fire on a group's header collapses it, and again expands it
            MidletRun.row(0);
            MidletRun.fire();
            rows("Friends (0/1)|Work (0/2)|");
            MidletRun.fire();
            rows("Friends (0/1)|Bob|");
            Unit bob = (Unit) alice.getContact("bob@127.0.0.1");
            assertEquals(0, bob.count);
            // the second user signs in: alice's list shows Bob online
            ContactRoster second = MidletRun.account(0, "bob@127.0.0.1", "bob1");
            synchronized (GameEngine.lock) {
                second.connect();
            }
            assertEquals(100, MidletRun.waitState(second, 100));
            assertEquals(1, MidletRun.presence(bob, 1));
            rows("Friends (1/1)|Bob|");
            // the tab strip (setting 243): right shows the second account's list
            MidletRun.key(-4);
            rows("Friends (1/1)|Alice|");
            // and signs out (4194): Bob is offline again
            synchronized (GameEngine.lock) {
                assertEquals(0, second.requireActive());
            }
            assertEquals(0, MidletRun.presence(bob, 0));
            // right twice: the Mail tab, then the Map tab (the first time its mode, 178, first); the
            // Map tab turned off there (menu, form 29, third row), the go-to menu's Map row (158, row 3)
            // reopens the map: the open one, the current last tab, is closed and drops its tab, the
            // new one adds it again and selects it
            MidletRun.key(-4);
            MidletRun.key(-4);
            MidletRun.choose(0);
            SearchTest.screen(6);
            MidletRun.key(-6);
            MidletRun.choose(29);
            MidletRun.row(2);
            MidletRun.fire();
            MidletRun.key(-6);
            MidletRun.choose(158);
            MidletRun.row(3);
            MidletRun.fire();
            SearchTest.screen(6);
            assertEquals(4, SlotStore.getVector(1408).size());
            assertEquals(3, LayoutItem.currentIndex);
        } finally {
            server.stop();
        }
    }

    /** Waits up to 5 s for the current screen's rows, as their texts each ended by '|', to hold part. */
    static String rows(String part) {
        String rows = "";
        for (int wait = 0; wait < 50 && rows.indexOf(part) < 0; wait++) {
            MidletRun.pause(100);
            rows = rows();
        }
        assertTrue(rows, rows.indexOf(part) >= 0);
        return rows;
    }

    static String rows() {
        StringBuffer out = new StringBuffer();
        LayerTree tree = Factory.current();
        for (int i = 0; i < tree.items.size(); i++) {
            java.util.Vector parts = ((Layer) tree.items.elementAt(i)).parts;
            for (int p = 0; p < parts.size(); p++) {
                if (parts.elementAt(p) instanceof Object[]) {
                    out.append(((Object[]) parts.elementAt(p))[0]);
                }
            }
            out.append('|');
        }
        return out.toString();
    }
}
