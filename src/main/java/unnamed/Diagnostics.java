package unnamed;

/** Another name of GameEngine: the network-activity hooks and makePair are GameEngine members. */
final class Diagnostics extends GameEngine {
    private Diagnostics() {
        super(null, 0, 0, 0L);
    }
}
