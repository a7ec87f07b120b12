package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The map (main menu, command 6; the first time the map mode 178 first) draws the
 * 128-pixel tiles around the centre (slots 35/37) at zoom 39 from the tile stand-in (TileServer,
 * 127.0.0.1:2044, one keep-alive connection), keeps them in memory and in the record store (1713),
 * pans while an arrow key is held and zooms with '*' and '#'; a tile the server hasn't (404) is the
 * checkerboard.
 */
public class MapTest {
    @Test
    public void drawsPansAndZooms() throws Exception {
        server.TileServer tiles = server.TileServer.start();
        try {
            openMap();
            int level = SlotStore.getInt(39);
            ResourceKey centre = centreTile(level);
            Image tile = waitTile(centre);
            assertTrue(tile != SlotStore.getImage(1559));
            assertTrue(tiles.requests > 0);
            String[] stores = RecordStore.listRecordStores();
            assertTrue(stores != null && java.util.Arrays.toString(stores).indexOf(SlotStore.getStr(1155) + 1) >= 0);

            long x = Config.centerX;
            MidletRun.screen().keyPressed(-4);
            MidletRun.pause(1500);
            MidletRun.screen().keyReleased(-4);
            MidletRun.idle();
            assertTrue(Config.centerX > x);
            assertEquals(Config.centerY, SlotStore.getLong(37));

            MidletRun.key(42);
            assertEquals(level + 1, SlotStore.getInt(39));
            waitTile(centreTile(level + 1));

            // at level 0 the world (256 pixels) is shorter than the view: the tiles north of it
            // don't exist, the server says so (404) and the checkerboard stands in
            for (int i = 0; i <= level; i++) {
                MidletRun.key(35);
            }
            assertEquals(0, SlotStore.getInt(39));
            assertTrue(waitTile(new ResourceKey(1, 0, 0, -1)) == SlotStore.getImage(1559));
        } finally {
            tiles.stop();
        }
    }

    /** Starts the MIDlet and opens the map from the main menu (the first time: map mode 1, 178). */
    static void openMap() {
        MidletRun.startAtMenu();
        MidletRun.choose(6);
        SearchTest.screen(178);
        MidletRun.choose(0);
        SearchTest.screen(6);
    }

    /** The HTTP stand-ins of a map test's JVM: the map services (MapServer) on the web mail's server. */
    static ExternalResource services() {
        return new ExternalResource() {
            private server.MailServer http;

            protected void before() throws Throwable {
                http = server.MailServer.start(new java.io.File(server.MessagingServer.USERS));
                server.MapServer.attach(http, new java.io.File(server.MapServer.PLACES));
            }

            protected void after() {
                http.stop();
            }
        };
    }

    /** On the map: fire opens the point menu (113), then its row of that id. */
    static void point(int row) {
        MidletRun.fire();
        SearchTest.screen(113);
        MidletRun.choose(row);
    }

    /** The tile under the centre of the view, as Config.redraw numbers them. */
    static ResourceKey centreTile(int level) {
        long half = 1L << (level + 7);
        return new ResourceKey(1, level, (int) ((half + Config.projectedX) >> 7), (int) ((half - Config.projectedY) >> 7));
    }

    /** Waits up to 10 s for the tile in the map's memory cache. */
    static Image waitTile(ResourceKey key) {
        Image image = null;
        for (int wait = 0; wait < 100 && (image = (Image) ((RecordCache) SlotStore.slots[1560]).get(key)) == null; wait++) {
            MidletRun.pause(100);
        }
        assertTrue("no tile " + key.level + " " + key.major + " " + key.minor, image != null);
        return image;
    }
}
