package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A contact's picture (fire on the user info card 96 or a search result's card 103
 * opens the picture menu 130: the size; 102 or 107, task 1, ResourceKey.openUrl; 106 shows it) from
 * the stand-in (UserServer); a
 * category's icon (task 15, BackgroundTask.getImage) fetched once and kept in the record store; a
 * failed fetch shows text 462; a user in view's picture, from a long press on the map (command
 * 102 restorePending with the name its Picture row sets).
 */
public class PictureTest {
    @Test
    public void picturesTransferAndIcons() throws Exception {
        server.MessagingServer messaging = MidletRun.server(30);
        server.MailServer http = server.MailServer.start(new java.io.File(server.MessagingServer.USERS));
        try {
            http.messaging = messaging;
            server.UserServer users = server.UserServer.attach(http);
            server.MapServer.attach(http, new java.io.File(server.MapServer.PLACES));
            ContactRoster alice = MidletRun.startWithAccounts(new String[]{"alice@127.0.0.1", "alice1"})[0];
            MidletRun.choose(15);
            assertEquals(100, MidletRun.waitState(alice, 100));
            MidletRun.row(SearchTest.rowOf("Bob|"));
            assertEquals(96, picture(1).getWidth());
            // a search result's card (103): fire opens the picture menu too (4009 is 107)
            toContactList();
            SearchTest.search("carol");
            SearchTest.screen(73);
            MidletRun.fire();
            SearchTest.screen(103);
            assertEquals(48, picture(0).getWidth());
            // no server: the picture fails (462)
            http.stop();
            toContactList();
            MidletRun.row(SearchTest.rowOf("Bob|"));
            menu(0);
            SearchTest.screen(106);
            ContactListTest.rows(SlotStore.getStr(462));
            // the map's categories (task 10): an icon is fetched once, then read from the record store
            http = server.MailServer.start(new java.io.File(server.MessagingServer.USERS));
            http.messaging = messaging;
            users = server.UserServer.attach(http);
            server.MapServer.attach(http, new java.io.File(server.MapServer.PLACES));
            toContactList();
            MidletRun.key(-6);
            MidletRun.choose(6);
            SearchTest.screen(178);
            MidletRun.choose(0);
            SearchTest.screen(6);
            assertNotNull(icon("2"));
            assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("upi2"));
            assertEquals(1, users.icons);
            // an icon that fails (no such category, no link) leaves the next one to be fetched
            BackgroundTask.getImage("0");
            assertNotNull(icon("3"));
            // a user in view (slot 280, close in): a long press where one is drawn opens its point menu
            // (113), whose Picture row (1) names the user for 102 (GameEngine.signal): the picture
            SlotStore.putInt(280, 1);
            Config.setZoom(15);
            MapViewTest.centre();
            MapViewTest.panForItems();
            Scrollable user = (Scrollable) Config.items.elementAt(0);
            int level = SlotStore.getInt(39);
            int x = (int) (user.measureWidth(level) - Config.projectedX + Config.width / 2);
            int y = Factory.current().headerHeight + (int) (Config.projectedY - user.measureHeight(level) + Config.height / 2);
            MidletRun.screen().pointerPressed(x, y);
            MidletRun.pause(1000);
            MidletRun.screen().pointerReleased(x, y);
            MidletRun.idle();
            SearchTest.screen(113);
            MidletRun.choose(1);
            assertEquals(48, shown().getWidth());
            assertNull(GameEngine.pendingName);
        } finally {
            http.stop();
            messaging.stop();
        }
    }

    /** From the selected contact or an open card: the picture menu at that row (menu), the picture shown. */
    static Image picture(int size) {
        menu(size);
        return shown();
    }

    /** The picture on screen 106. */
    static Image shown() {
        SearchTest.screen(106);
        java.util.Vector parts = ((Layer) Factory.current().items.elementAt(0)).parts;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.elementAt(i) instanceof Image) {
                return (Image) parts.elementAt(i);
            }
        }
        throw new AssertionError(ContactListTest.rows());
    }

    static void toContactList() {
        for (int i = 0; i < 8 && MidletRun.screenId() != 4; i++) {
            MidletRun.key(-7);
        }
        assertEquals(4, MidletRun.screenId());
    }

    /** From the selected contact its info card (85, 96); fire on the card opens the picture menu (130, its fire word), then that size. */
    static void menu(int size) {
        if (MidletRun.screenId() == 4) {
            MidletRun.key(-7);
            MidletRun.choose(85);
            SearchTest.screen(96);
        }
        MidletRun.fire();
        SearchTest.screen(130);
        MidletRun.choose(size);
    }

    /** Waits up to 10 s for a category's icon (BackgroundTask.getImage starts its download). */
    static javax.microedition.lcdui.Image icon(String id) {
        for (int wait = 0; wait < 100 && BackgroundTask.getImage(id) == null; wait++) {
            MidletRun.pause(100);
        }
        return BackgroundTask.getImage(id);
    }
}
