/*
 * Keeps a horizontal row of tab items. The full list is in slot 1408; the part that is drawn is in
 * slot 1407, mixed with int[] {x, code} marker entries. refresh rebuilds the list from the roster,
 * the ensure and replace methods edit it, and find, remove and select move the shared currentIndex
 * and current node. Edits end in layout, which places items from x 20 and then drops or trims
 * items around the current one until the row fits the width in slot 1691. hitTest maps a point to
 * a visible marker or item.
 */
package unnamed;

import java.util.Vector;

public final class LayoutItem {
    public int kind;
    public String text;
    public int type;
    /**
     * Set from the kind's tile size at construction, but layout overwrites it with text width plus
     * 26.
     */
    public int width;
    /**
     * Left edge assigned by layout and shifted left as leading items are dropped.
     */
    public int x;
    /**
     * The constructor does not set label or subtype, so replaceHead copies them from the old head
     * item.
     */
    public String label;
    public int subtype;
    public final ContactRoster node;
    public static boolean active;
    /**
     * Index of the selected item in the slot 1408 list. layout reads elementAt at this index, so
     * it must stay in range.
     */
    public static int currentIndex;
    /**
     * Roster node of the selected item, or null for items that have no node.
     */
    public static ContactRoster current;

    private LayoutItem(int kind, String text, int type, ContactRoster node) {
        this.kind = kind;
        this.text = text;
        this.type = type;
        this.width = SlotStore.getTextFont(1).measureWidth(text) + ImageCanvas.tileSizeFor(kind);
        this.node = node;
    }

    /**
     * Starts a new list with index 0 selected. An empty roster in slot 1402, or flag 243 being
     * off, gives a single default head item in place of the contacts.
     */
    public static final void refresh() {
        currentIndex = 0;
        current = null;
        SlotStore.slots[1408] = ResourceManager.obtainVector();
        Vector roster;
        int len;
        if ((len = (roster = (Vector) SlotStore.getVector(1402)).size()) == 0 || !SlotStore.getBool(243))
            addItem(156, SlotStore.getStr(1211), 4, null);
        else {
            for (int i = 0; i < len; ++i) {
                ContactRoster co;
                addItem((co = (ContactRoster) roster.elementAt(i)).getFlagsCode(), co.searchKey, 4, co);
                // Only the first contact becomes current, which matches currentIndex 0.
                if (i == 0)
                    current = co;
            }
        }
        // Items of type 36 and type 6 are appended after the contacts only when flags 67 and 68
        // are on.
        if (SlotStore.getBool(67))
            addItem(240, SlotStore.getStr(1207), 36, null);
        if (SlotStore.getBool(68))
            addItem(264, SlotStore.getStr(1208), 6, null);
        layout();
        GameEngine.redrawNeeded = true;
    }

    /**
     * Rebuilds item 0 as a type 4 item with no node, unless it already has newKind and the same
     * newText. The list is laid out again only when the item is replaced.
     */
    public static final void replaceHead(int newKind, String newText) {
        Vector itemsList;
        LayoutItem head;
        if ((head = (LayoutItem)
                (itemsList = (Vector) SlotStore.getVector(1408)).elementAt(0)).kind != newKind
                || head.text != newText) {
            String savedLabel = head.label;
            int savedSubtype = head.subtype;
            itemsList.setElementAt(head = new LayoutItem(newKind, newText, 4, null), 0);
            head.label = savedLabel;
            head.subtype = savedSubtype;
            layout();
            GameEngine.redrawNeeded = true;
        }
    }

    private static void addItem(int kind, String text, int type, ContactRoster node) {
        ((Vector) SlotStore.getVector(1408)).addElement(new LayoutItem(kind, text, type, node));
    }

    /**
     * Searches from the end, selects this item and returns its type. If the item is not in the
     * list, it returns 0 and the selection does not change.
     */
    public final int remove() {
        Vector v;
        int i = (v = (Vector) SlotStore.getVector(1408)).size();
        for (; --i >= 0; ) {
            if (v.elementAt(i) == this) {
                select(i);
                return this.type;
            }
        }
        return 0;
    }

    /**
     * Returns the neighbour of the current item without selecting it, or null past the end.
     * previous does the same toward index 0.
     */
    public static final LayoutItem next() {
        int idx;
        Vector v;
        if ((idx = currentIndex + 1) < (v = (Vector) SlotStore.getVector(1408)).size())
            return (LayoutItem) v.elementAt(idx);
        else
            return null;
    }

    public static final LayoutItem previous() {
        int idx;
        if ((idx = currentIndex - 1) >= 0)
            return (LayoutItem) ((Vector) SlotStore.getVector(1408)).elementAt(idx);
        else
            return null;
    }

    /**
     * find selects an existing type 36 item as a side effect, so that item becomes current.
     * Otherwise a new item is appended without being selected.
     */
    public static final void ensureFirst() {
        ensureMain();
        if (find(36, null) == null)
            addItem(240, SlotStore.getStr(1207), 36, null);
    }

    /**
     * Removes the last type 36 item, but only while flag 67 is off. ensureSide does the same for
     * type 6 with flag 68.
     */
    public static final void ensureTopBar() {
        removeMatching(67, 36);
    }

    public static final void ensureBottom() {
        ensureMain();
        if (find(6, null) == null)
            addItem(264, SlotStore.getStr(1208), 6, null);
    }

    public static final void ensureSide() {
        removeMatching(68, 6);
    }

    private static final void removeMatching(int flagMask, int type) {
        if (!SlotStore.getBool(flagMask)) {
            Vector v;
            int i = (v = (Vector) SlotStore.getVector(1408)).size();
            LayoutItem item;
            do {
                if (--i < 0)
                    return;
            } while ((item = (LayoutItem) v.elementAt(i)).type != type);
            v.removeElement(item);
            // Removal moves later items down by one, so an index at or after i is decremented. If
            // the removed item was current, the item before it becomes current.
            if (currentIndex >= i)
                current = ((LayoutItem) v.elementAt(--currentIndex)).node;
            layout();
            GameEngine.redrawNeeded = true;
        }
    }

    public static final void ensureMain() {
        if (!SlotStore.getBool(243))
            replaceHead(156, SlotStore.getStr(1211));
    }

    public static final LayoutItem current() {
        return (LayoutItem) ((Vector) SlotStore.getVector(1408)).elementAt(currentIndex);
    }

    /**
     * Searches from the end for an item of the given type, and also of the given node when node is
     * non-null, and selects the match. It returns null and keeps the selection when nothing
     * matches.
     */
    public static final LayoutItem find(int type, ContactRoster node) {
        Vector vec;
        int idx;
        for (idx = (vec = (Vector) SlotStore.getVector(1408)).size(); --idx >= 0; ) {
            LayoutItem item;
            if ((item = (LayoutItem) vec.elementAt(idx)).type == type && (node == null || item.node == node))
                return select(idx);
        }
        return null;
    }

    private static final LayoutItem select(int idx) {
        // layout runs only when the index changes, but current is refreshed on every call.
        if (currentIndex != idx) {
            currentIndex = idx;
            layout();
        }
        LayoutItem item;
        current = (item = (LayoutItem) ((Vector) SlotStore.getVector(1408)).elementAt(idx)).node;
        return item;
    }

    public static final void layout() {
        Vector vec;
        // Returns early until refresh has stored a list.
        if ((vec = (Vector) SlotStore.getVector(1408)) == null)
            return;
        // The previous visible vector goes back to the pool before a new one replaces it.
        ResourceManager.recycleVector((Vector) SlotStore.getVector(1407));
        Vector visible = ResourceManager.obtainVector();
        SlotStore.slots[1407] = visible;
        int n = vec.size();
        int ci = currentIndex;
        LayoutItem cur = (LayoutItem) vec.elementAt(ci);
        int totalW = 0;
        int curEnd = 0;
        // Items start at x 20. curEnd is the summed width through the current item and leaves out
        // this margin.
        int cursor = 20;
        for (int i = 0; i < n; ++i) {
            LayoutItem item;
            (item = (LayoutItem) vec.elementAt(i)).width =
                    SlotStore.getTextFont(1).measureWidth(item.text) + 26;
            item.x = cursor;
            visible.addElement(item);
            totalW += item.width;
            cursor += item.width;
            if (i == ci)
                curEnd = totalW;
        }
        int visEnd = totalW;
        // The leading loop stops 32 pixels short of available, which keeps room after the current
        // item.
        int available = SlotStore.getInt(1691) - 20;
        Object drop;
        // drop leading items, adding scroll markers, until the current item fits
        dropLeading:
        while (curEnd >= available - 32) {
            // Each pass drops the first item still visible. Example: four items of width 100, the
            // last one current, available 300. curEnd 400 is at least 268. Dropping the first
            // frees 100 minus 16 for the new marker (curEnd 316). Dropping the second frees 100
            // (curEnd 216), and the loop ends.
            int i = 0;
            while (true) {
                if (visible.contains(drop = vec.elementAt(i))) {
                    LayoutItem item;
                    if ((item = (LayoutItem) drop) != cur) {
                        int shrink = item.width;
                        visible.removeElement(item);
                        int[] head;
                        // The first drop creates a single leading marker {20, 248}. Its 16 pixels
                        // reduce the freed width, and later drops reuse it.
                        if ((drop = visible.firstElement()) instanceof int[]) {
                            head = (int[]) drop;
                        } else {
                            visible.insertElementAt(drop = head = new int[]{20, 248}, 0);
                            shrink -= 16;
                        }
                        // A dropped type 36 item adds a 16385 marker when GameEngine.hasItems() is
                        // true. The marker goes in front of the head if the head still has code
                        // 248, otherwise at index 1; the following marker moves 16 right.
                        if (item.type == 36 && GameEngine.hasItems()) {
                            if (head[1] == 248) {
                                visible.insertElementAt(drop = new int[]{20, 16385}, 0);
                                head[0] += 16;
                            } else {
                                visible.insertElementAt(drop = new int[]{36, 16385}, 1);
                                ((int[]) visible.elementAt(2))[0] += 16;
                            }
                            shrink -= 16;
                        }
                        if (item.type == 4 && GameEngine.isContactVisible(item.node)) {
                            ContactRoster nd = (ContactRoster) item.node;
                            if (SlotStore.getBool(67) && head[1] == 248) {
                                visible.insertElementAt(drop = new int[]{20, GameEngine.getContactMask(nd)}, 0);
                                head[0] += 16;
                                shrink -= 16;
                            }
                        }
                        // Every item, visible or not, moves left by the net freed width, so x
                        // values stay consistent if the item is shown later.
                        for (int j = 0; j < n; ++j)
                            ((LayoutItem) vec.elementAt(j)).x -= shrink;
                        curEnd -= shrink;
                        visEnd -= shrink;
                        continue dropLeading;
                    }
                    // The current item is never dropped, so reaching it ends the leading loop.
                    break;
                }
                ++i;
            }
            break;
        }
        // drop or trim trailing items until the row fits
        dropTrailing:
        while (visEnd >= available) {
            // Scans from the end for the last item still visible. The current item is never
            // removed.
            int i = vec.size() - 1;
            while (true) {
                if (visible.contains(drop = vec.elementAt(i))) {
                    LayoutItem item;
                    if ((item = (LayoutItem) drop) != cur) {
                        // When the item is last in the whole list, 16 extra pixels must be freed,
                        // which matches one marker width.
                        int ell = item == vec.lastElement() ? 16 : 0;
                        // If the item is wider than the overflow, it is trimmed instead of
                        // removed. For example, visEnd 320, available 300 and the last item 100
                        // wide gives an overflow of 20 + 16 = 36, so the width becomes 64.
                        if (item.width > visEnd - available + ell) {
                            int trim;
                            item.width -= (trim = visEnd - available + ell);
                            i = visible.size();
                            // Markers after the trimmed item slide left by the trim. The break
                            // then ends both loops.
                            while (--i >= 0 && (drop = visible.elementAt(i)) instanceof int[])
                                ((int[]) drop)[0] -= trim;
                            break;
                        }
                        int shrink = item.width;
                        int px = item.x;
                        visible.removeElement(item);
                        int[] tail;
                        // An existing tail marker is reused, and the trailing markers shift left
                        // by the removed width.
                        if ((drop = visible.lastElement()) instanceof int[]) {
                            tail = (int[]) drop;
                            i = visible.size();
                            while (--i >= 0 && (drop = visible.elementAt(i)) instanceof int[])
                                ((int[]) drop)[0] -= shrink;
                        } else {
                            // A new tail marker {px, 246} takes the removed item's old x, so only
                            // the width minus 16 is freed.
                            visible.addElement(tail = new int[]{px, 246});
                            shrink -= 16;
                        }
                        if (item.type == 36 && GameEngine.hasItems() && SlotStore.getBool(67)) {
                            visible.addElement(drop = new int[]{px + 16, 16385});
                            shrink -= 16;
                        }
                        if (item.type == 4 && GameEngine.isContactVisible(item.node)) {
                            ContactRoster nd = (ContactRoster) item.node;
                            if (tail[1] == 246) {
                                visible.addElement(drop = new int[]{px + 16, GameEngine.getContactMask(nd)});
                                shrink -= 16;
                            } else {
                                int last;
                                // The contact marker goes just before the tail, unless the entry
                                // there has code 16384 or 16386.
                                if ((last = ((int[]) visible.elementAt(i = visible.size() - 2))[1]) != 16384 && last != 16386) {
                                    visible.insertElementAt(drop = new int[]{px + 16, GameEngine.getContactMask(nd)}, i + 1);
                                    tail[0] += 16;
                                    shrink -= 16;
                                }
                            }
                        }
                        visEnd -= shrink;
                        continue dropTrailing;
                    }
                    break;
                }
                --i;
            }
            break;
        }
        // Finds the end of the last visible entry: an item uses x plus width minus the 20 margin,
        // a marker uses x minus 4. Any excess over available is cut from the current item's width,
        // and trailing markers shift left to match.
        int lastEnd = (drop = visible.lastElement()) instanceof LayoutItem
                ? ((LayoutItem) drop).x + ((LayoutItem) drop).width - 20 : ((int[]) drop)[0] - 4;
        if (lastEnd > available) {
            int shift;
            cur.width -= (shift = lastEnd - available);
            int i = visible.size();
            while (--i >= 0 && (drop = visible.elementAt(i)) instanceof int[])
                ((int[]) drop)[0] -= shift;
        }
    }

    /**
     * Scans from the end, so later entries win where they overlap. A marker covers x up to, but
     * not including, x+16. An item covers x through x+width inclusive. Both require y from 0 to
     * 22. Returns the marker array, the item, or null.
     */
    public static final Object hitTest(int px, int py) {
        Vector visible;
        int i = (visible = (Vector) SlotStore.getVector(1407)).size();
        while (--i >= 0) {
            Object obj;
            if ((obj = visible.elementAt(i)) instanceof int[]) {
                int[] sep = (int[]) obj;
                if (px >= sep[0] && px < sep[0] + 16 && py >= 0 && py <= 22)
                    return sep;
            } else {
                LayoutItem tab;
                int sx = (tab = (LayoutItem) obj).x;
                if (px >= sx && py >= 0 && px <= sx + tab.width && py <= 22)
                    return tab;
            }
        }
        return null;
    }

}
