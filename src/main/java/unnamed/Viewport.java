package unnamed;

/** The bounds and level of the last "objects in view" request (MapSync.sendMapBounds). */
class Viewport {
    public static long minX;
    public static long maxX;
    public static long minY;
    public static long maxY;
    public static int level;
}
