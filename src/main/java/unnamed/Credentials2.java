package unnamed;

/**
 * The bounds and level of the last "objects in view" request (MapSync.sendMapBounds, as
 * Viewport), and the URL builders of ServerRecord under other names.
 */
class Credentials2 {
    public static long minX;
    public static long maxX;
    public static long minY;
    public static long maxY;
    public static int level;

    /** Same as ServerRecord.buildQuery ("what's here" URL, task 20). */
    public static final String create(int mode, String x, String y) { return ServerRecord.buildQuery(mode, x, y); }

    /** Same as ServerRecord.buildRequest (task 22 URL). */
    public static final String computeKey(ContactGroup group, int mode) { return ServerRecord.buildRequest(group, mode); }
}
