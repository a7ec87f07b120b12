package unnamed;

import java.util.Vector;

/** Another name of Codec, the reply half (MapSync). */
final class Data extends Codec {
    /** Same as getField. */
    public static final Object get(Object table, int key) { return getField(table, key); }

    /** Same as getIntAt. */
    public static final int getInt(Object table, int key) { return getIntAt(table, key); }

    /** Element i of a list, as text. */
    public static final String getString(Object list, int index) { return (String) getItem(list, index); }

    /** The part of a parsed reply that takeValidated hands on: element index of the reply (2, the result). */
    public static final Object child(Object reply, int index) { return ((Vector) reply).elementAt(index); }
}
