/*
 * Holds a record with host, account and descriptive string fields, which default to slot 1201's
 * string, plus a level, current and previous email arrays, and a valid flag. read decodes a record
 * from a Buffer, and readRecord decodes a similar field sequence into a bare String array.
 * setFields, setEmails and setEmailsFrom update the record in place; each email update first moves
 * the current array into previousEmails. buildQuery and buildRequest produce request text that
 * ends in the current time, and readItems turns a parsed list into Region objects.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class ServerRecord {
    public String host = SlotStore.getStr(1201);
    public String account = SlotStore.getStr(1201);
    public String tag;
    public String city;
    public String label;
    public String extra;
    public String extra2;
    public String city2;
    public int level = 2;
    public String[] emails = new String[0];
    public String[] previousEmails = new String[0];
    /**
     * Cleared by setFields and reset; only read sets it from the buffer.
     */
    public boolean valid;
    public static long bytesSent;
    public static long bytesReceived;
    public static long requestCount;
    public static long errorCount;
    public static long retryCount;

    public ServerRecord() {
        this.tag = SlotStore.getStr(1201);
        this.city = SlotStore.getStr(1201);
        this.label = SlotStore.getStr(1201);
        this.extra = SlotStore.getStr(1201);
        this.extra2 = SlotStore.getStr(1201);
        this.city2 = SlotStore.getStr(1201);
    }

    /**
     * city2 comes before extra2 here, the reverse of the field order; read passes its values in
     * this order.
     */
    public final void setFields(String host, String account, String tag,
                                String city, String label, String extra,
                                String city2, String extra2) {
        this.host = host;
        this.account = account;
        this.tag = tag;
        this.city = city;
        this.label = label;
        this.extra = extra;
        this.extra2 = extra2;
        this.city2 = city2;
        this.valid = false;
    }

    /**
     * vec must hold only Strings, or the cast throws after previousEmails has already been
     * replaced.
     */
    public final void setEmails(Vector vec) {
        this.previousEmails = this.emails;
        int size;
        this.emails = new String[size = vec.size()];
        for (int i = 0; i < size; ++i)
            this.emails[i] = (String) vec.elementAt(i);
    }

    /**
     * A null element leaves both arrays unchanged. Otherwise each email comes from the email
     * attribute of a grandchild under the first child, and an element with no children gives an
     * empty array.
     */
    public final void setEmailsFrom(XmlElement elem) {
        if (elem == null) {
            return;
        }
        this.previousEmails = this.emails;
        String[] arr = new String[0];
        XmlElement root = elem;
        String[] result;
        if (root.children == null)
            result = arr;
        else {
            Vector v;
            if ((v = ((XmlElement) root.children.elementAt(0)).children) == null)
                result = arr;
            else {
                result = new String[v.size()];
                for (int i = 0; i < result.length; ++i)
                    result[i] = ((XmlElement) v.elementAt(i)).getAttribute("email");
            }
        }
        this.emails = result;
    }

    /**
     * Returns null for an empty buffer or a zero leading byte. Otherwise it returns eight strings,
     * where the fourth may be null. The last two are read only when the third equals slot 1210's
     * string; otherwise they are set to "".
     */
    public static final String[] readRecord(Buffer buf) {
        Buffer pr = buf;
        String[] result = null;
        if (pr.length != 0)
            if (buf.readByte() != 0) {
                result = new String[8];
                result[0] = buf.readString();
                result[1] = buf.readString();
                result[2] = buf.readString();
                result[3] = buf.readStringOr(null);
                result[4] = buf.readString();
                result[5] = buf.readString();
                if (SlotStore.getStr(1210).equals(result[2])) {
                    result[6] = buf.readString();
                    result[7] = buf.readString();
                } else {
                    result[6] = "";
                    result[7] = "";
                }
            }
        return result;
    }

    /**
     * Any failure is rethrown as a RuntimeException with no message; getFirstTime does the same
     * for host.
     */
    public final long getLastTime() {
        try {
            return ResourceManager.hashKey(this.account);
        } catch (Throwable t) {
            throw new RuntimeException();
        }
    }

    public final long getFirstTime() {
        try {
            return ResourceManager.projectLatitude(this.host);
        } catch (Throwable t) {
            throw new RuntimeException();
        }
    }

    /**
     * Wire order: host, account, tag, an optional city, label, extra, city2, extra2, then a level
     * byte and the valid flag. A false presence flag gives a default record rather than null, and
     * any read error returns null.
     */
    public static final ServerRecord read(Buffer buf) {
        ServerRecord entry = new ServerRecord();
        if (buf.readBoolean()) {
            try {
                String a = buf.readString();
                String c = buf.readString();
                String b = buf.readString();
                String d = buf.readStringOr(null);
                String e = buf.readString();
                String f = buf.readString();
                String g = buf.readString();
                String h = buf.readString();
                entry.setFields(a, c, b, d, e, f, g, h);
                entry.level = buf.readByte();
                entry.previousEmails = entry.emails;
                entry.emails = new String[0];
                entry.valid = buf.readBoolean();
            } catch (Throwable t) {
                return null;
            }
        }
        return entry;
    }

    /**
     * True only when both host and account differ from the default string set at construction or
     * by reset.
     */
    public final boolean isComplete() {
        return !this.host.equals(SlotStore.getStr(1201)) && !this.account.equals(SlotStore.getStr(1201));
    }

    /**
     * Only a tag equal to slot 1210's string uses extra2, parsed as an int and passed to
     * Region.typeOf. Any other tag, or an extra2 that fails to parse, gives 10.
     */
    public final int getPriority() {
        try {
            if (SlotStore.getStr(1210).equals(this.tag))
                return Region.typeOf(Integer.parseInt(this.extra2));
        } catch (Throwable t) {
        }
        return 10;
    }

    /**
     * The other string fields and both email arrays are kept.
     */
    public final void reset() {
        this.host = SlotStore.getStr(1201);
        this.account = SlotStore.getStr(1201);
        this.valid = false;
    }

    /**
     * Fixed codes are interleaved with mode, folderId and label, and the current time in seconds
     * closes the text, so calls made in different seconds produce different output.
     */
    public final static String buildQuery(int mode, String folderId, String label) {
        return new Buffer()
                .writeCode(471)
                .appendNumber(mode)
                .appendRaw(4028454)
                .appendText(folderId)
                .appendRaw(4028710)
                .appendText(label)
                .writeCode(472)
                .appendNumber(Utility.nowSeconds())
                .toText();
    }

    /**
     * Writes group's subtitle, label, hint and caption, then mode and the current time, each after
     * its own code.
     */
    public final static String buildRequest(ContactGroup group, int mode) {
        return new Buffer()
                .writeCode(468)
                .appendText(group.subtitle)
                .writeCode(67282515487782L)
                .appendText(group.label)
                .writeCode(67286910200870L)
                .appendText(group.hint)
                .writeCode(67286810455078L)
                .appendText(group.caption)
                .writeCode(470)
                .appendNumber(mode)
                .writeCode(67501557903910L)
                .appendNumber(Utility.nowSeconds())
                .toText();
    }

    /**
     * Returns null when readList throws or gives an empty list. Entries are visited from the end,
     * so the result is in reverse order. A missing or non-numeric TypeCode or ObjCode throws
     * NumberFormatException out of this method, because only readList is guarded.
     */
    public final static Vector readItems(Buffer buf, long contactA, long contactB) {
        Vector result = null;
        Vector parsed = null;
        try {
            parsed = (Vector) Codec.readList(buf, 2);
        } catch (Throwable t) {
        }
        if (parsed != null) {
            if (!parsed.isEmpty())
                result = new Vector();
            int i = parsed.size();
            for (; --i >= 0; ) {
                Hashtable entry = (Hashtable) parsed.elementAt(i);
                int typeCode = Integer.parseInt((String) entry.get("TypeCode"));
                Region item = new Region((String) entry.get("Path"), contactA, contactB, Region.typeOf(typeCode));
                item.mode = 1;
                item.typeCode = typeCode;
                item.objCode = Integer.parseInt((String) entry.get("ObjCode"));
                result.addElement(item);
            }
            return result;
        } else {
            return result;
        }
    }
}
