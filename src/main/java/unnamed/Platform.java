package unnamed;

/** Another name of MapSync. */
class Platform extends MapSync {
    private Platform() {
        super(0, null);
    }
}
