package unnamed;

/** Another name of Codec (BackgroundTask: route reply of task 11, and the task 5 body check). */
final class RouteData extends Codec {
    /** Same as parse. */
    public static final Object extract(byte[] body) { return parse(new Buffer(body)); }
}
