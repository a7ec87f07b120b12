package unnamed;

/**
 * Another name of ResourceKey (its statics), as ProtocolSession and XmlElement call it. The
 * GameEngine callers of the tab strip under this name were pointed at LayoutItem.
 */
class Codec2 extends ResourceKey {
    private Codec2() {
        super(0, 0, 0, 0);
    }

    /** Same as boxSmallInt. */
    public static final Integer valueOf(int n) { return boxSmallInt(n); }
}
