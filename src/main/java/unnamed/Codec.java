package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Two roles, all static.
 * (a) Route state of the map: start/end points, the loaded route, the via points
 *     (backStack/backEntries) and stepping through route points.
 * (b) The web-mail RPC codec: encode builds the request parameter block from a Vector of
 *     Integer/String/Vector/Hashtable values; parse reads a reply body into the same kind of
 *     tree (Hashtables keyed by the slot-table strings, Vectors for lists).
 */
class Codec {
    /** Route start and end point {x, y} (GameMap.beginTrack/endTrack). */
    public static long[] origin;
    public static long[] target;
    public static Vector pending;
    public static Vector loaded;
    public static Vector failed;
    /** A route is loaded and can be stepped through (GameEngine keys 7/9). */
    public static boolean active;
    /** Via points: int[]{x, y} each, with the list entries {null, point} in backEntries. */
    public static Vector backStack = new Vector();
    public static Vector backEntries = new Vector();
    /** The selected entry of backEntries, or null. */
    public static Object[] currentEntry;
    /** The routes of the last route reply (task 11, read as Codec.queue). */
    public static Vector queue;

    /** The start and the end have been set (GameMap.beginTrack, endTrack) since the last reset. */
    public static boolean hasOrigin;
    public static boolean hasTarget;
    /** The route point the keys 7 and 9 stepped to last (next, previous). */
    private static int step;

    public static final void setOrigin(long x, long y) {
        origin[0] = x;
        origin[1] = y;
        hasOrigin = true;
    }

    public static final void setTarget(long x, long y) {
        target[0] = x;
        target[1] = y;
        hasTarget = true;
    }

    /** Drops the loaded route before one of its points changes. */
    public static final void flush() {
        setFlag(false);
        queue = null;
    }

    /** Same as flush (RecordCache map commands 10/11 use it as GameMap.beginTrack does). */
    public static final void resetStacks() { flush(); }

    /** The route is dropped with its points and via points (a new map mode, GameEngine.setScreenModes). */
    public static final void reset() {
        flush();
        hasOrigin = false;
        hasTarget = false;
        pending.removeAllElements();
        loaded.removeAllElements();
        failed.removeAllElements();
        backStack.removeAllElements();
        backEntries.removeAllElements();
        currentEntry = null;
    }

    /**
     * The route request URL (task 11): the service (502), the start and the end in map units, then
     * the via points (backStack), each "x,y", ';' between them.
     */
    public static final String current() {
        Buffer url = new Buffer().appendSlot(502).appendSlot(1166).appendNumber(origin[0]).append(",").appendNumber(origin[1])
                .appendSlot(1167).appendNumber(target[0]).append(",").appendNumber(target[1]);
        for (int i = 0; i < backStack.size(); i++) {
            int[] via = (int[]) backStack.elementAt(i);
            url.append(i == 0 ? SlotStore.getStr(1176) : ";").appendNumber(via[0]).append(",").appendNumber(via[1]);
        }
        return url.asString();
    }

    /** The route's next point (key 7), null after the last. */
    public static final int[] next() {
        Object[] points = points();
        return step + 1 < points.length ? (int[]) points[++step] : null;
    }

    /** The route's point before (key 9), null before the first. */
    public static final int[] previous() {
        Object[] points = points();
        return step > 0 && step <= points.length ? (int[]) points[--step] : null;
    }

    /** The points of the first route of the reply (route {label, part}, part {length, points}). */
    static Object[] points() {
        return (Object[]) ((Object[]) ((Object[]) queue.firstElement())[1])[1];
    }

    /** The end is known, so a start set now asks for the route (RecordCache map command 14). */
    public static final boolean canStart() { return hasTarget; }

    /** The start is known (RecordCache map command 15). */
    public static final boolean canStop() { return hasOrigin; }

    /** The next via point becomes the selected one (RecordCache map command 12), which command 11 removes. */
    public static final void pushCurrent() {
        int at = backEntries.indexOf(currentEntry) + 1;
        currentEntry = backEntries.size() == 0 ? null : (Object[]) backEntries.elementAt(at % backEntries.size());
    }

    /**
     * Reads a route reply into queue: its first line the route's length in metres, then a line
     * "x|y" a point in map units. A route of one: {length text, {length, points}}. A reply that is
     * no route throws (task 11 then shows 1170).
     */
    public static final void loadFromBuffer(Buffer in) {
        Vector lines = Utility.splitLines(in.readAll(), '\r', '\n');
        Object[] points = new Object[lines.size() - 1];
        for (int i = 0; i < points.length; i++) {
            Vector xy = Utility.split((String) lines.elementAt(i + 1), '|');
            points[i] = new int[]{Integer.parseInt((String) xy.elementAt(0)), Integer.parseInt((String) xy.elementAt(1))};
        }
        String length = (String) lines.elementAt(0);
        queue = new Vector();
        queue.addElement(new Object[]{length, new Object[]{new Integer(Integer.parseInt(length)), points}});
    }

    /** A route is loaded (task 11) or dropped: drawn, and stepped through from its start. */
    public static final void setFlag(boolean flag) {
        active = flag;
        step = 0;
        Config.changed = true;
    }

    /**
     * Parses a reply body (the text format of encode) into Integer, String, Vector and Hashtable
     * values; null when it is no such text, as MapSync.extractResult and the login check of
     * BackgroundTask take it.
     */
    public static final Object parse(Buffer body) {
        try {
            int[] at = new int[1];
            byte[] bytes = body.toByteArray();
            StringBuffer sb = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                sb.append((char) (bytes[i] & 0xFF));
            }
            String text = sb.toString();
            Object value = read(text, at);
            return at[0] == text.length() ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final Object read(String text, int[] at) {
        char kind = text.charAt(at[0]);
        int end = text.indexOf(kind == 'i' ? ';' : ':', at[0]);
        int n = Integer.parseInt(text.substring(at[0] + 1, end));
        at[0] = end + 1;
        if (kind == 'i') {
            return new Integer(n);
        }
        if (kind == 's') {
            StringBuffer sb = new StringBuffer();
            while (--n >= 0) {
                char c = text.charAt(at[0]++);
                if (c == '\\') {
                    c = (char) Integer.parseInt(text.substring(at[0], at[0] += 4), 16);
                }
                sb.append(c);
            }
            return sb.toString();
        }
        if (kind == 'l') {
            Vector list = new Vector();
            while (--n >= 0) {
                list.addElement(read(text, at));
            }
            return list;
        }
        if (kind != 't') {
            throw new IllegalArgumentException();
        }
        Hashtable table = new Hashtable();
        while (--n >= 0) {
            table.put(read(text, at), read(text, at));
        }
        return table;
    }

    /** A reply is {Integer 0, String, result}; any other code (1: not signed in) is none. */
    public static final boolean isValid(Object reply) {
        return reply instanceof Vector && ((Vector) reply).size() == 3 && Utility.toInt(((Vector) reply).elementAt(0)) == 0;
    }

    /** A reply of the point server in the same text format (ServerRecord.readItems, what's here: kind 2, a list of tables). */
    public static final Object readList(Buffer in, int kind) { return parse(in); }

    /**
     * The request parameter block of a Vector of values, as text: i, the number and ';' an Integer;
     * s, n, ':' and n characters a String; l, n, ':' and n values a Vector; t, n, ':' and n
     * key-value pairs a Hashtable. A character outside ')'..'~', or '[', ']', '\', is '\' and four
     * hex digits, so the block is plain ASCII that RecordCache.percentEncode leaves as it is.
     */
    public static final String encode(Vector params) {
        return write(new StringBuffer(), params).toString();
    }

    private static final StringBuffer write(StringBuffer out, Object value) {
        if (value instanceof Integer) {
            return out.append('i').append(value).append(';');
        }
        if (value instanceof Vector) {
            Vector list = (Vector) value;
            out.append('l').append(list.size()).append(':');
            for (int i = 0; i < list.size(); i++) {
                write(out, list.elementAt(i));
            }
            return out;
        }
        if (value instanceof Hashtable) {
            Hashtable table = (Hashtable) value;
            out.append('t').append(table.size()).append(':');
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                write(write(out, key), table.get(key));
            }
            return out;
        }
        String text = String.valueOf(value);
        out.append('s').append(text.length()).append(':');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < ')' || c > '~' || c == '[' || c == ']' || c == '\\') {
                String hex = Integer.toHexString(c + 0x10000);
                out.append('\\').append(hex.substring(hex.length() - 4));
            } else {
                out.append(c);
            }
        }
        return out;
    }

    public static final void addInt(Vector params, int value) {
        params.addElement(ResourceKey.boxSmallInt(value));
    }

    public static final void putInt(Hashtable table, String key, int value) {
        table.put(key, ResourceKey.boxSmallInt(value));
    }

    public static final void put(Hashtable table, int key, Object value) {
        table.put(SlotStore.getStr(key), value);
    }

    public static final Object get(Object table, String key) {
        return ((Hashtable) table).get(key);
    }

    public static final String getString(Object table, String key) {
        return (String) get(table, key);
    }

    /** Integer or decimal text; 0 when missing (Utility.toInt). */
    public static final int getInt(Object table, String key) {
        return Utility.toInt(get(table, key));
    }

    /** The value under the slot-table string key. */
    public static final Object getField(Object table, int key) {
        return get(table, SlotStore.getStr(key));
    }

    public static final String getText(Object table, int key) {
        return (String) getField(table, key);
    }

    /** Same as getText. */
    public static final String getStringAt(Object table, int key) { return getText(table, key); }

    public static final int getIntAt(Object table, int key) {
        return getInt(table, SlotStore.getStr(key));
    }

    public static final Object getItem(Object list, int index) {
        return ((Vector) list).elementAt(index);
    }
}
