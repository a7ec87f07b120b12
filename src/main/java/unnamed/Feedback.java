package unnamed;

/** User feedback given before a mail reply is composed (MapSync.dispatchCommand/processCommand). */
final class Feedback {
    public static final void trigger() {
        GameEngine.vibrateShort();
    }
}
