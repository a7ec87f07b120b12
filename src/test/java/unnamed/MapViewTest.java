package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Objects in view: with slot 280 on, a settled pan asks for the users in the view
 * (task 21, MapSync.sendMapBounds → the map stand-in's /view, the users of users.txt who share
 * their place with everyone: Gina and Hugo, 300 m apart in Moscow). Far out (level 8) they are one group,
 * drawn and picked by a tap; its point menu's row 5 lists them (task 22, screen 2404), and a user
 * of the list has menu 2414. Close in they are two users.
 */
public class MapViewTest {
    @Test
    public void listsTheUsersInView() throws Exception {
        server.MessagingServer messaging = MidletRun.server(30);
        server.MailServer http = server.MailServer.start(new java.io.File(server.MessagingServer.USERS));
        http.messaging = messaging;
        server.MapServer.attach(http, new java.io.File(server.MapServer.PLACES));
        try {
            MapTest.openMap();
            SlotStore.putInt(280, 1);
            // far out the 300 m between them is a small part of the stand-in's cell (an eighth of the view)
            Config.setZoom(8);
            centre();
            panForItems();
            assertEquals(1, Config.items.size());
            ContactGroup group = (ContactGroup) Config.items.elementAt(0);
            assertEquals(2, group.count);

            int level = SlotStore.getInt(39);
            synchronized (GameEngine.lock) {
                Config.tap((int) (group.measureWidth(level) - Config.projectedX + Config.width / 2),
                        (int) (Config.projectedY - group.measureHeight(level) + Config.height / 2));
            }
            MidletRun.idle();
            SearchTest.screen(113);
            MidletRun.choose(5);
            for (int wait = 0; wait < 100 && SlotStore.slots[1419] == null; wait++) {
                MidletRun.pause(100);
            }
            MidletRun.idle();
            SearchTest.screen(176);
            assertEquals("Hugo|Gina|", ContactListTest.rows());
            MidletRun.fire();
            SearchTest.screen(177);
            assertEquals("hugo@127.0.0.1", GameEngine.getCurrentEntry().index);

            MidletRun.key(-7);
            MidletRun.key(-7);
            SearchTest.screen(6);
            Config.setZoom(15);
            centre();
            panForItems();
            assertEquals(2, Config.items.size());
            assertTrue(Config.items.elementAt(0) instanceof ImageCanvasEntry);
        } finally {
            http.stop();
            messaging.stop();
        }
    }

    /** The map centred between Gina and Hugo. */
    static void centre() {
        Config.setCenter(ResourceManager.hashKey("37.6225"), ResourceManager.projectLatitude("55.7550"));
    }

    /** A short pan with the right key: when it settles (timer 10) the view asks for its objects. */
    static void pan() {
        MidletRun.screen().keyPressed(-4);
        MidletRun.pause(100);
        MidletRun.screen().keyReleased(-4);
        MidletRun.idle();
    }

    /** A short pan, then the objects in view it asks for: waits until Config.items is replaced. */
    static void panForItems() {
        Object items = Config.items;
        pan();
        for (int wait = 0; wait < 100 && Config.items == items; wait++) {
            MidletRun.pause(100);
        }
    }
}
