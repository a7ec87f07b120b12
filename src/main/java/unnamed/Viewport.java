package unnamed;

/** Another name of Credentials2 (MapSync.sendMapBounds stores the bounds under it). */
final class Viewport extends Credentials2 {
}
