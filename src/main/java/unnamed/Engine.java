package unnamed;

/** Another name of GameEngine (same statics). */
final class Engine extends GameEngine {
    private Engine() {
        super(null, 0, 0, 0L);
    }
}
