package unnamed;

/**
 * A named map point: a place-search result (ResourceManager.parseEntries), a recent place (slot
 * 1566, entry 225), a saved place (slot 1567, entry 226; created by command 123 with mode 4), a
 * "what's here" result (ServerRecord.readItems, mode 1) or a location link from chat text. Stored
 * layout (ResourceManager saveEntries): name, created, modified, size, offset, x, y, zoom, source,
 * mode, state.
 */
public class Region implements Scrollable {
    public String name;
    public long created;
    public long modified;
    public long size;
    public long offset;
    /** Map x (Mercator, as Config.centerX). */
    public long x;
    /** Map y (as Config.centerY). */
    public long y;
    public int zoom;
    public int source;
    /** Map object type, returned by getCount(): 1 from the point server, 4 a saved place. */
    public int mode;
    public int state;
    public int typeCode;
    public int objCode;
    /** Shown on the map (set by onStop, cleared by onStart), as Unit.active. */
    public boolean active;

    public Region(String name, long created, long modified, long size, long offset, long x, long y, int zoom) {
        this.name = name;
        this.created = created;
        this.modified = modified;
        this.size = size;
        this.offset = offset;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public Region(String name, long x, long y, int zoom) {
        this(name, 0L, 0L, 0L, 0L, x, y, zoom);
    }

    /** Reads what ResourceManager.saveEntries writes. */
    public Region(Buffer data) {
        this(data.readString(null), data.readLong(), data.readLong(), data.readLong(), data.readLong(), data.readLong(), data.readLong(), data.readInt());
        source = data.readInt();
        mode = data.readInt();
        state = data.readInt();
    }

    /**
     * A location link taken out of chat text (GameEngine, history entry with icon 264), as
     * ResourceKey.buildRequestUrl writes one and ImageCanvas reads its fields: the longitude and the
     * latitude (degrees), the zoom, the name.
     */
    public Region(String link) {
        this(ImageCanvas.decodeUtf8Text(link), ResourceManager.hashKey(ImageCanvas.extractFirstField(link)),
                ResourceManager.projectLatitude(ImageCanvas.extractSecondField(link)), Integer.parseInt(ImageCanvas.extractLastField(link)));
    }

    /** The zoom levels of the point server's object types 1-4 (a city, a district, a street, a building). */
    private static final int[] TYPE_ZOOMS = {10, 13, 15, 17};

    /** The zoom level for an object type code of the point server; another code gets a street's. */
    public static final int typeOf(int typeCode) {
        return typeCode >= 1 && typeCode <= 4 ? TYPE_ZOOMS[typeCode - 1] : 15;
    }

    /**
     * Run by GameMap.showRegion after the map is centred and zoomed on this region: it is shown and
     * becomes the map's selected object (Config.tracker), which the route points, a shared point and
     * "what's here" take their position from.
     */
    public final void apply() {
        onStop();
        Config.tracker = this;
    }

    /** The text GameEngine keeps in slot 43 for this region: its location link, which a contact is sent (118). */
    public final String label() {
        return ResourceKey.buildRequestUrl(x, y, zoom, name);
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
        return (int) x;
    }

    public final int getOffset() {
        return (int) y;
    }

    public final int getSize() {
        return zoom;
    }

    public final int getCount() {
        return mode;
    }

    /** Shown on the map (the saved places while slot 253 shows them, the selected place). */
    public final boolean isVisible() {
        return active;
    }

    /** The point's projected x at that zoom level, as ContactGroup's and Unit's. */
    public final int measureWidth(int level) {
        return (int) GameEngine.scaleLong(x, level);
    }

    /** The point's projected y at that zoom level. */
    public final int measureHeight(int level) {
        return (int) GameEngine.scaleLong(y, level);
    }
}
