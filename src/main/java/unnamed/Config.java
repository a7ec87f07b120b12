package unnamed;

import java.util.TimerTask;
import java.util.Vector;

/**
 * The map view state (screen 6 / 1739), all static. MapState and MapView are other names of it.
 * The centre is in map units (x = longitude, y = latitude); the zoom level is slot 39.
 */
class Config {
    /** Map centre; also read as MapState.centerX/centerY. */
    public static long centerX;
    public static long centerY;
    /** The centre projected at the current level (GameEngine.project). */
    public static long projectedX;
    public static long projectedY;
    /** View size in pixels (slots 1581/1582). */
    public static int width;
    public static int height;
    public static int mode;
    /** The region last shown by GameMap.showRegion. */
    public static Region region;
    /**
     * The view needs redrawing. The first commit also set it under the name `dirty` (GameMap,
     * RecordCache); those callers now set this field.
     */
    public static boolean changed;
    /** Set by ImageCanvas.setEnabled and when an image download ends (BackgroundTask task 15). */
    public static boolean ready;
    public static Object lock;
    public static Vector items;
    /**
     * The selected object on the map whose position, when it has one, is used instead of the
     * centre (route points, places, "what's here"). Read by the first commit also as
     * scrollable/listener/defaultScreen; set by GameMap.selectLevel.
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
        projectedX = GameEngine.project(x, level);
        projectedY = GameEngine.project(y, level);
    }

    /** Same as setCenter (ResourceKey's "lat,lon" search result). */
    public static final void setPosition(long x, long y) { setCenter(x, y); }

    /** Same as setCenter (panning). */
    public static final void moveTo(long x, long y) { setCenter(x, y); }

    /** Same as setCenter (stepping through route points). */
    public static final void focus(long x, long y) { setCenter(x, y); }

    /** Same as focus: the first point of a loaded route (BackgroundTask task 11, as MapView). */
    public static final void setRange(long x, long y) { focus(x, y); }

    public static final void setZoom(int level) { throw new Error("unwritten"); }

    /** Same as setZoom (ImageCanvas zoom in/out). */
    public static final void setLevel(int level) { setZoom(level); }

    public static final void setMode(int mode) {
        Config.mode = mode;
    }

    public static final void reset() { throw new Error("unwritten"); }

    public static final void clear() { throw new Error("unwritten"); }

    public static final void refresh() { throw new Error("unwritten"); }

    public static final void refresh(boolean full) { throw new Error("unwritten"); }

    public static final void redraw() { throw new Error("unwritten"); }

    public static final void update() { throw new Error("unwritten"); }

    /** A route is shown, so moving one of its points requests it again. */
    public static final boolean isActive() { throw new Error("unwritten"); }

    /** Same as isActive (RecordCache map commands 10/11 use it as GameMap.flushA does). */
    public static final boolean isHistoryEnabled() { return isActive(); }

    public static final void release(int x, int y) { throw new Error("unwritten"); }

    public static final void tap(int x, int y) { throw new Error("unwritten"); }

    public static final void goTo(Region region) { throw new Error("unwritten"); }

    /** Same as goTo: both run on a Region when slot 1609 is set (ResourceKey, GameEngine). */
    public static final void showRegion(Region region) { goTo(region); }

    public static final void center(Region region) { throw new Error("unwritten"); }

    public static final String getLastEntry() { throw new Error("unwritten"); }

    public static final void select(Region place) { throw new Error("unwritten"); }
}
