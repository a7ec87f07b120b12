package unnamed;

/**
 * One row of a nearby-search result page (MapSync event 4 puts a Vector of these in slot 1419;
 * the chosen one goes to slot 1420). kind 1, 2 or other picks icon 338, 339 or 340.
 */
final class ImageCanvasEntry {
    public int kind;

    public final String title() {
        throw new Error("unwritten");
    }
}
