package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map view state (screen 6 / 1739), all static.
 * The centre is in map units (x = longitude, y = latitude); the zoom level is slot 39.
 */
class Config {
    /** Map centre. */
    public static long centerX;
    public static long centerY;
    /** The centre projected at the current level (GameEngine.scaleLong). */
    public static long projectedX;
    public static long projectedY;
    /** View size in pixels (slots 1581/1582). */
    public static int width;
    public static int height;
    public static int mode;
    /** The region last shown by GameMap.showRegion. */
    public static Region region;
    /**
     * The view needs redrawing (GameMap, RecordCache).
     */
    public static boolean changed;
    /** Set by ImageCanvas.setEnabled and when an image download ends (BackgroundTask task 15). */
    public static boolean ready;
    public static Object lock;
    public static Vector items;
    /**
     * The selected object on the map whose position, when it has one, is used instead of the
     * centre (route points, places, "what's here"); set by GameMap.selectLevel.
     */
    public static Scrollable tracker;
    public static boolean tracking;
    /** A tap is waiting to be handled by the next map tick. */
    public static boolean pendingTap;
    public static boolean panning;
    public static long panTime;
    public static TimerTask activeTask;
    /** Traffic counters sent with the shared-points request (MapSync.sendStats). */
    public static long bytesIn;
    public static long bytesOut;

    /** Sets the centre and its projection at the current level. */
    public static final void setCenter(long x, long y) {
        centerX = x;
        centerY = y;
        int level = SlotStore.getInt(39);
        projectedX = GameEngine.scaleLong(x, level);
        projectedY = GameEngine.scaleLong(y, level);
    }

    /** As setCenter, and the view is drawn again there (stepping through route points). */
    public static final void focus(long x, long y) {
        setCenter(x, y);
        changed = true;
    }

    /** The zoom level (slot 39), kept to the levels the projection knows (0-17); the centre is projected again. */
    public static final void setZoom(int level) {
        SlotStore.putInt(39, level < 0 ? 0 : level > 17 ? 17 : level);
        setCenter(centerX, centerY);
        changed = true;
    }

    public static final void setMode(int mode) {
        Config.mode = mode;
    }

    /** The view starts afresh: no tracked object, no pan or tap going on; the region shown stays. */
    public static final void reset() {
        tracker = null;
        tracking = false;
        panning = false;
        pendingTap = false;
        SlotStore.putInt(1726, -1);
        changed = true;
    }

    /** Before the map jumps to a region (97, GameEngine.selectRegion): the view starts afresh, without the objects in view of the old place, which are asked for again where it lands. */
    public static final void clear() {
        reset();
        items = new Vector();
        MapSync.resetHistory();
    }

    /** After a jump (GameMap.showRegion): drawn again. */
    public static final void refresh() { refresh(true); }

    /**
     * The view has settled after a pan (the tick's timer 10): drawn again. The shared points are
     * asked for again (task 16, MapSync.sendStats) once the last ask is 45 s old and the point
     * categories it names are loaded.
     */
    public static final void refresh(boolean full) {
        tracking = false;
        changed = true;
        if (!MapSync.isRecentlyFetched() && BackgroundTask.getVisibleIds(1) != null) {
            MapSync.sendStats();
        }
    }

    /**
     * Each pass of the map tick: when the view changed, the 128-pixel tiles (kind 1) that cover it
     * become the keys in view (slot 1563, which the loader keeps its queue to) and are drawn into the
     * view's image (slot 1527), a tile not loaded yet in the background colour; the screen is drawn
     * again. Tiles are numbered from the north-west corner of the projected world, whose half width
     * at level z is 2^(z+7) pixels.
     */
    public static final void redraw() {
        if (!changed) {
            return;
        }
        changed = false;
        int level = SlotStore.getInt(39);
        long half = 1L << (level + 7);
        long left = half + projectedX - width / 2;
        long top = half - projectedY - height / 2;
        long firstX = left >> 7;
        long firstY = top >> 7;
        Vector inView = SlotStore.getVector(1563);
        Vector keys = new Vector();
        synchronized (inView) {
            inView.removeAllElements();
            for (long y = firstY; y << 7 < top + height; y++) {
                for (long x = firstX; x << 7 < left + width; x++) {
                    ResourceKey key = new ResourceKey(1, level, (int) x, (int) y);
                    inView.addElement(key);
                    keys.addElement(key);
                }
            }
        }
        Graphics g = SlotStore.getImage(1527).getGraphics();
        for (int i = 0; i < keys.size(); i++) {
            ResourceKey key = (ResourceKey) keys.elementAt(i);
            int x = (int) (((long) key.major << 7) - left);
            int y = (int) (((long) key.minor << 7) - top);
            Image tile = GameMap.getCachedImage(key);
            if (tile != null) {
                g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                new ImageCanvas(g).setPaletteColor(0).fillRect(x, y, 128, 128);
            }
        }
        if (Codec.active) {
            // the route: a line through its points
            Object[] points = Codec.points();
            g.setColor(0x2040D0);
            for (int i = 1; i < points.length; i++) {
                int[] a = (int[]) points[i - 1], b = (int[]) points[i];
                g.drawLine((int) (half + GameEngine.scaleLong(a[0], level) - left), (int) (half - GameEngine.scaleLong(a[1], level) - top),
                        (int) (half + GameEngine.scaleLong(b[0], level) - left), (int) (half - GameEngine.scaleLong(b[1], level) - top));
            }
        }
        // the objects: saved places shown, the objects in view, contacts with a location record
        Vector objects = objects();
        for (int i = 0; i < objects.size(); i++) {
            Scrollable object = (Scrollable) objects.elementAt(i);
            int x = (int) (half + object.measureWidth(level) - left);
            int y = (int) (half - object.measureHeight(level) - top);
            g.setColor(object instanceof Region ? 0x8000C0 : 0x20A020);
            if (object instanceof ContactGroup) {
                g.fillArc(x - 8, y - 8, 17, 17, 0, 360);
                g.setColor(0xFFFFFF);
                g.drawString(Integer.toString(((ContactGroup) object).count), x, y - 6, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
            }
        }
        // the shared points (MapSync.placeEntries: name, {x, y}, text)
        Vector points = MapSync.placeEntries;
        g.setColor(0xE08000);
        for (int i = 0; points != null && i < points.size(); i++) {
            long[] xy = (long[]) ((Object[]) points.elementAt(i))[1];
            g.fillRect((int) (half + GameEngine.scaleLong(xy[0], level) - left) - 3, (int) (half - GameEngine.scaleLong(xy[1], level) - top) - 3, 7, 7);
        }
        if (tracker != null && tracker.isEnabled()) {
            // the selected object: a cross at its place
            int x = (int) (half + GameEngine.scaleLong(tracker.getIndex(), level) - left);
            int y = (int) (half - GameEngine.scaleLong(tracker.getOffset(), level) - top);
            g.setColor(0xD00000);
            g.fillRect(x - 6, y - 1, 13, 3);
            g.fillRect(x - 1, y - 6, 3, 13);
        }
        GameEngine.redrawNeeded = true;
    }

    /** A pan step (the tick's key pan): the view moves until timer 10 says it has settled. */
    public static final void update() {
        tracking = true;
        changed = true;
    }

    /** Both route points are set, so setting one of them (again) requests the route. */
    public static final boolean isActive() { return Codec.canStart() && Codec.canStop(); }

    /** Same as isActive (RecordCache map commands 10/11 use it as GameMap.beginTrack does). */
    public static final boolean isHistoryEnabled() { return isActive(); }

    /** The end of a pointer drag: settles as a key pan does (timer 10). */
    public static final void release(int x, int y) {
        panning = false;
        panTime = System.currentTimeMillis();
        GameEngine.setTimer(10, 500L);
        update();
    }

    /**
     * A long press on the map: the next tick opens the map menu (113) for that point, on the object
     * drawn within 12 pixels of it if there is one (GameEngine.selectMapObject), else on the
     * selected object or the centre.
     */
    public static final void tap(int x, int y) {
        int level = SlotStore.getInt(39);
        Scrollable picked = null;
        Vector objects = objects();
        for (int i = 0; i < objects.size(); i++) {
            Scrollable object = (Scrollable) objects.elementAt(i);
            if (Math.abs(object.measureWidth(level) - projectedX - (x - width / 2)) <= 12
                    && Math.abs(projectedY - object.measureHeight(level) - (y - height / 2)) <= 12) {
                picked = object;
            }
        }
        GameEngine.selectMapObject(picked);
        pendingTap = true;
    }

    /**
     * What the view draws besides tiles, route and shared points, each where measureWidth/Height
     * put it at the zoom: the saved places shown (1567), the objects in view (items) and the
     * contacts of every account with a location record.
     */
    static final Vector objects() {
        Vector objects = new Vector();
        Vector places = SlotStore.getVector(1567);
        for (int i = 0; i < places.size(); i++) {
            if (((Region) places.elementAt(i)).isVisible()) objects.addElement(places.elementAt(i));
        }
        for (int i = 0; items != null && i < items.size(); i++) {
            objects.addElement(items.elementAt(i));
        }
        Vector accounts = GameEngine.getSessions();
        for (int a = 0; a < accounts.size(); a++) {
            Vector contacts = ((ProtocolSession) accounts.elementAt(a)).listAllContacts();
            for (int i = 0; i < contacts.size(); i++) {
                Object contact = contacts.elementAt(i);
                if (contact instanceof Unit && ((Unit) contact).session != null && ((Unit) contact).isVisible()) objects.addElement(contact);
            }
        }
        return objects;
    }

    /**
     * A place picked in the go-to mode (slot 1609: menu 158, after one route point, its saved places
     * or search): the map is centred and zoomed on it and it becomes the selected object, as
     * GameMap.showRegion does but kept out of the recent places; the mode ends.
     */
    public static final void goTo(Region region) {
        SlotStore.putInt(1609, 0);
        center(region);
    }

    /** The map centred and zoomed on the place, which becomes the selected object (a saved place's menu 121, row 6). */
    public static final void center(Region region) {
        reset();
        setCenter(region.x, region.y);
        setZoom(region.zoom);
        region.apply();
    }

    /** The name a new saved place is offered (commands 110, 114): that of the place shown last, if any. */
    public static final String getLastEntry() { return region == null ? null : region.name; }

    /** A place just saved (command 114) becomes the selected object, drawn on the map. */
    public static final void select(Region place) {
        place.apply();
        changed = true;
    }
}
