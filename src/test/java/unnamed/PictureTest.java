package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Issue 12 job 4: a contact's picture (user info card 96, its menu 130: the size; 102, task 1,
 * ResourceKey.openUrl; 106 shows it) from the stand-in (UserServer), and a user's picture after a
 * transfer request (4162 → 4163, ProtocolSession.completeTransfer, then 102 restorePending); a
 * category's icon (task 15, BackgroundTask.getImage) fetched once and kept in the record store; a
 * failed fetch shows text 462.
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
            // a transfer request for Carol: her info card, then her picture (command 102 with the answer)
            toContactList();
            synchronized (GameEngine.lock) {
                SlotStore.setCurrent(null);
                ((ProtocolSession) alice).registerTransfer(new ResourceManager("Carol", 1));
                CommandDispatcher.executeCommand(85);
            }
            assertEquals(160, picture(2).getWidth());
            assertNull(GameEngine.pendingName);
            // no server: the picture fails (462)
            http.stop();
            toContactList();
            MidletRun.row(SearchTest.rowOf("Bob|"));
            MidletRun.key(-7);
            MidletRun.choose(85);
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
            for (int wait = 0; wait < 100 && BackgroundTask.getImage("2") == null; wait++) {
                MidletRun.pause(100);
            }
            assertNotNull(BackgroundTask.getImage("2"));
            assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("upi2"));
            assertEquals(1, users.icons);
        } finally {
            http.stop();
            messaging.stop();
        }
    }

    /** From the selected contact or an open info card: the card (85, 96), its menu 130 at that row, the picture shown (106). */
    static Image picture(int size) {
        if (MidletRun.screenId() == 4) {
            MidletRun.key(-7);
            MidletRun.choose(85);
        }
        menu(size);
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

    /** On the info card (96): its menu (the header's menu word, 130, which no key opens) and that size. */
    static void menu(int size) {
        SearchTest.screen(96);
        synchronized (GameEngine.lock) {
            CommandDispatcher.executeCommand(Factory.current().menuCommand);
        }
        SearchTest.screen(130);
        MidletRun.choose(size);
    }
}
