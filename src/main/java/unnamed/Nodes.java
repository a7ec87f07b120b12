package unnamed;

/** Another name of Codec (ResourceManager's flag export/sync). */
final class Nodes extends Codec {
    /** Same as getItem. */
    public static final Object item(Object list, int index) { return getItem(list, index); }

    /** Same as getText: the value under a slot-table key (not a list index as in Data). */
    public static final String getString(Object table, int key) { return getText(table, key); }

    /** Same as encode. */
    public static final String serialize(java.util.Vector params) { return encode(params); }
}
