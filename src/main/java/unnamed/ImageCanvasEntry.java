package unnamed;

import java.util.Vector;

/**
 * One row of a nearby-search result page (MapSync event 4 puts a Vector of these in slot 1419;
 * the chosen one goes to slot 1420). kind 1, 2 or other picks icon 338, 339 or 340.
 * The same user is an object in view on the map (MapSync.process: type 8, its point menu acts on
 * index, the user's id).
 */
final class ImageCanvasEntry extends MenuEntry {
    public int kind;
    /** The user's name, map point (as Config.centerX/Y) and the zoom it is shown at. */
    private final String name;
    private final int x, y, zoom;
    /** Shown on the map (cleared by onStart, set by onStop, as ContactGroup). */
    private boolean active = true;
    private final CachedRange range = new CachedRange();

    /** From the fields of a reply line: id, x, y, kind, name. */
    ImageCanvasEntry(Vector fields, int zoom) {
        index = (String) fields.elementAt(0);
        x = Integer.parseInt((String) fields.elementAt(1));
        y = Integer.parseInt((String) fields.elementAt(2));
        kind = Integer.parseInt((String) fields.elementAt(3));
        name = (String) fields.elementAt(4);
        this.zoom = zoom;
    }

    public final String title() {
        return name;
    }

    public final void onStart() {
        active = false;
    }

    public final void onStop() {
        active = true;
    }

    public final String getName() {
        return name;
    }

    public final boolean isEnabled() {
        return active;
    }

    public final int getIndex() {
        return x;
    }

    public final int getOffset() {
        return y;
    }

    public final int getSize() {
        return zoom;
    }

    /** The point menu's type of a user (RecordCache.applyMenuFlags, handleCommand). */
    public final int getCount() {
        return 8;
    }

    /** Shown on the map while active, as Region. */
    public final boolean isVisible() {
        return active;
    }

    public final int measureWidth(int level) {
        return range.getLow(level, x, y);
    }

    public final int measureHeight(int level) {
        return range.getHigh(level, x, y);
    }
}
