package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One screen (a frame of the screen stack in slot 1434) and its rows (Layer items).
 */
class LayerTree {
    /** Key prefix of the units registered with register(Unit). */
    public static String prefix;

    /** The command (screen) id; CommandDispatcher and GameEngine switch on it. */
    public int id;
    /** Slot table id of this screen's definition (RecordCache.runLayerOps reads from +9). */
    public int headerStart;
    /** 7 and 8 block opening another command (CommandDispatcher.executeCommand). */
    public int status;
    public int layout;
    public int mode;
    public boolean modal;
    public boolean checkable;
    /** False when the list has no selectable rows. */
    public boolean enabled = true;
    public boolean ready;
    public boolean wrapList;
    public boolean dragging;

    public Vector items = new Vector();
    /** The contact list's head: [icon code, path, rank] of the selected contact (SyncUtil.syncFieldValues). */
    public Vector head = new Vector();
    /** Index of the selected row. */
    public int index;
    /** Scroll position; slot 1677 keeps it while the screen is rebuilt. */
    public int scroll;
    public int[] stops;
    public int count;
    /** The scroll position at the last layout; SyncUtil keeps it in the tab (LayoutItem) and build() scrolls back to it. */
    public int subtype;
    /** Key of the row that build() selects (the tab's, SyncUtil.resetPendingChanges). */
    public String label;
    public String title;

    public String leftLabel;
    public String rightLabel;
    /** Command after select: 200 none, 199 the selected row's id, 12 pop. */
    public int selectCommand;
    public int backCommand;
    /** Command after fire when the screen's case gives 0 (GameEngine.handleCommand): as selectCommand. */
    public int nextScreen;

    public int left;
    public int top;
    public int headerHeight;
    public int contentHeight;
    public int viewHeight;
    public int lastX;
    public int lastY;
    public int cursorX;
    public int cursorY;

    /** Puts a unit made from the roster or a packet in its account's contact table (as Widget adds itself). */
    public static final void register(Unit unit) {
        unit.store.addContact(unit);
    }

    /** Sets the soft key labels and the select, back and fire (nextScreen) commands. */
    public final LayerTree setButtons(String left, String right, int select, int back, int next) {
        this.leftLabel = left;
        this.rightLabel = right;
        this.selectCommand = select;
        this.backCommand = back;
        this.nextScreen = next;
        return this;
    }

    public final LayerTree withLabel(String label) {
        this.label = label;
        return this;
    }

    /** The key of the selected row, which SyncUtil keeps in the tab (LayoutItem) for build(); label when none is. */
    public final String getLabel() {
        Layer row = selected();
        return row != null ? row.key : label;
    }

    /** The row to select when the rows are laid out (ResourceKey.queueRoster: the last selected message, 1509). */
    public final void setTitle(String title) {
        this.label = title;
    }

    public final void add(Layer layer) {
        items.addElement(layer);
    }

    public final void addChild(Layer layer) { add(layer); }

    public final void addEntry(Layer layer) { add(layer); }

    /** A row with an icon, a text, an id and a payload. */
    public final void add(int icon, String text, int id, Object payload) {
        Layer layer = Layer.create().setIcon(icon).setText(text);
        layer.id = id;
        layer.payload = payload;
        add(layer);
    }

    public final void addEntry(int icon, String text, int id, Object payload) { add(icon, text, id, payload); }

    public final void addItem(int icon, String text, int id, Object payload) { add(icon, text, id, payload); }

    public final LayerTree addItem(int icon, int textId, int id) {
        add(icon, SlotStore.getStr(textId), id, null);
        return this;
    }

    public final LayerTree addAction(int icon, int textId, int id) {
        return addItem(icon, textId, id);
    }

    public final void addIcon(int icon, String text, int id) {
        add(icon, text, id, null);
    }

    public final void addEntry(int icon, String text, int id) {
        add(icon, text, id, null);
    }

    public final void addText(String text) {
        Layer layer = Layer.createText().setText(text);
        layer.wrap = true;
        add(layer);
    }

    public final void addLabel(int textId) {
        addText(SlotStore.getStr(textId));
    }

    public final LayerTree addResource(int resId) {
        addLabel(resId);
        return this;
    }

    /** The head of a list of count entries (the messages of a folder, ResourceKey.queueRoster): the count goes after the title. */
    public final void addHeader(int icon, int count) {
        this.count = count;
        title = new StringBuffer().append(title == null ? "" : title).append(' ').append('[').append(count).append(']').toString();
    }

    /** A line of text in a style that can't be selected (the chat history: a message's head). */
    public final void addLine(String text, int style) {
        addLine(Layer.getDefault().layoutText(text, 0, style, -1));
    }

    /** A line laid out by its caller (Layer.getDefault().layoutText). */
    public final void addLine(Layer layer) {
        add(layer);
    }

    /**
     * A row that can be selected, with an icon (none when not above 0), a text in a style and the
     * object it stands for (the chat history's reply and place rows, GameEngine.openFocused).
     */
    public final void addFormatted(int icon, String text, int style, Object[] payload) {
        Layer row = Layer.create().setIcon(icon);
        if (text != null) {
            row.addText(text, 0, 0);
        }
        row.style = style;
        row.payload = payload;
        add(row);
    }

    /**
     * A row with an icon (none when not above 0), a label before the text when there is one, an id
     * and the object it stands for (the quote list 123, SyncEntry.readSummary: the whole message).
     */
    public final void addRow(int icon, String label, String text, int id, Object payload) {
        Layer row = Layer.create().setIcon(icon);
        if (label != null) {
            row.addText(label, 1, 0);
        }
        row.addText(text, 0, label != null ? 4 : 0);
        row.id = id;
        row.payload = payload;
        add(row);
    }

    /** A label and value row, as the screen definitions' op 7 (Factory.addRow) shows one. */
    public final void putEntry(String label, String value) {
        add(new Layer(7, null).setText(label).addText(value, 1, 4));
    }

    /** Puts the selection back on the row of label (the message picked last, ResourceKey.queueRoster) and lays the rows out. */
    public final void sortItems() {
        if (label != null) {
            select(label);
        }
        layoutItems();
    }

    /** Takes back the state its tab kept: the view scrolled to subtype and the row with key label selected. */
    public final void build() {
        scroll = subtype;
        if (label != null) {
            select(label);
        }
        layoutItems();
    }

    /** Ends the filling of a list: its rows are laid out; returns the tree. */
    public final LayerTree finish() {
        layoutItems();
        return this;
    }

    /** Selects the row with that key. */
    public final LayerTree select(String key) {
        int i = items.size();
        while (--i >= 0) {
            Layer row = (Layer) items.elementAt(i);
            // rows of a screen definition have no key: their text is matched (list 109)
            if (key.equals(row.key) || key.equals(row.label)) {
                index = i;
                break;
            }
        }
        return this;
    }

    public final Layer selected() {
        return index >= 0 && index < items.size() && enabled ? (Layer) items.elementAt(index) : null;
    }

    public final Layer focused() {
        return selected();
    }

    /** Up; on the map (6) it pans north (slot 1726 = 2, until the key is let go). */
    public final void select() {
        if (id == 6) {
            SlotStore.putInt(1726, 2);
            return;
        }
        move(-1);
    }

    /** Down; on the map it pans south (3). */
    public final void activate() {
        if (id == 6) {
            SlotStore.putInt(1726, 3);
            return;
        }
        move(1);
    }

    /** Right; on the map it pans east (0). */
    public final void moveDown() {
        if (id == 6) {
            SlotStore.putInt(1726, 0);
            return;
        }
        Layer row = selected();
        if (mode == 1) {
            index = (index + 1) % items.size();
            layoutItems();
        } else if (row != null && row.type == 3) {
            row.step(1);
        } else {
            pageDown();
        }
    }

    public final int pageUp() {
        scrollTo(scroll - viewHeight, -1);
        return 0;
    }

    public final int pageDown() {
        scrollTo(scroll + viewHeight, 1);
        return 0;
    }

    public final int home() {
        index = next(-1, 1);
        scroll = 0;
        layoutItems();
        return 0;
    }

    public final boolean hasPrevious() {
        return LayoutItem.currentIndex > 0;
    }

    public final boolean hasNext() {
        return LayoutItem.currentIndex < SlotStore.getVector(1408).size() - 1;
    }

    /**
     * The header's height and the height below it, for the rows or the map (GameMap.initOnce reads it
     * before the screen is shown). The tree starts at top, the canvas's top; its rows or the map start
     * below its header, as GameEngine's pointer events read them.
     */
    public final void measure() {
        headerHeight = layout == 1 || layout == 12 ? 23 : title != null ? SlotStore.getInt(1617) + 4 : 0;
        viewHeight = SlotStore.getRemaining() - top - headerHeight;
    }

    public final void layoutItems() {
        int width = SlotStore.getInt(1691);
        measure();
        int y = 0;
        int size = items.size();
        Vector pages = new Vector();
        pages.addElement(new Integer(0));
        for (int i = 0; i < size; i++) {
            Layer row = (Layer) items.elementAt(i);
            row.top = y;
            row.height = rowHeight(row, width - left - 4);
            if (y + row.height > ((Integer) pages.lastElement()).intValue() + viewHeight && y > 0) {
                pages.addElement(new Integer(y));
            }
            y += row.height;
        }
        contentHeight = y;
        stops = new int[pages.size() + 1];
        stops[0] = pages.size();
        for (int i = 0; i < pages.size(); i++) {
            stops[i + 1] = ((Integer) pages.elementAt(i)).intValue();
        }
        if (index < 0 || index >= size || ((Layer) items.elementAt(index)).passive) {
            index = next(index < 0 || index >= size ? -1 : index, 1);
        }
        Layer row = selected();
        if (row != null) {
            if (row.top < scroll) {
                scroll = row.top;
            } else if (row.top + row.height > scroll + viewHeight) {
                scroll = row.top + row.height - viewHeight;
            }
            cursorX = left;
            cursorY = top + headerHeight + row.top - scroll;
        }
        if (scroll > contentHeight - viewHeight) {
            scroll = contentHeight - viewHeight;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        subtype = scroll;
        GameEngine.redrawNeeded = true;
    }

    public final boolean handleTap(int x, int y) {
        y -= headerHeight;
        if (y < top || y >= top + viewHeight) {
            return false;
        }
        if (id == 6) {
            // a press on the map starts a drag (GameEngine: {6, x, y} pans, {7, x, y} ends it)
            dragging = true;
            lastX = lastY = 0;
            return true;
        }
        int at = y - top + scroll;
        int i = items.size();
        while (--i >= 0) {
            Layer row = (Layer) items.elementAt(i);
            if (at >= row.top && at < row.top + row.height) {
                if (!row.passive && enabled) {
                    if (i == index) {
                        MapSync.postSelect();
                    } else {
                        index = i;
                        layoutItems();
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void refresh() {
        int i = items.size();
        while (--i >= 0) {
            ((Layer) items.elementAt(i)).lines = null;
        }
        layoutItems();
    }

    public final void refreshView() { refresh(); }

    /**
     * The screen to show for this tree (GameEngine.reloadScreen shows it): a history opens at its
     * end, the newest message, with the last row that can be selected chosen.
     */
    public final LayerTree menu() {
        index = next(items.size(), -1);
        layoutItems();
        scroll = contentHeight - viewHeight;
        layoutItems();
        return this;
    }

    /** The next selectable row from index from in direction step, or -1; wraps on wrapping lists. */
    private final int next(int from, int step) {
        int size = items.size();
        for (int i = from + step; i >= 0 && i < size; i += step) {
            if (!((Layer) items.elementAt(i)).passive) {
                return i;
            }
        }
        if (wrapList && from >= 0) {
            for (int i = step > 0 ? 0 : size - 1; i != from; i += step) {
                if (!((Layer) items.elementAt(i)).passive) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Up (-1) or down (1): the next selectable row, or a line of scrolling where there is none in view. */
    private final void move(int step) {
        int to = enabled ? next(index, step) : -1;
        int line = SlotStore.getInt(1616) + 2;
        if (to < 0 || (step > 0 ? ((Layer) items.elementAt(to)).top > scroll + viewHeight + line
                : ((Layer) items.elementAt(to)).top + ((Layer) items.elementAt(to)).height < scroll - line)) {
            scroll += step * line;
            layoutItems();
            return;
        }
        index = to;
        layoutItems();
    }

    /** Scrolls to y and selects the first selectable row in view, looking in direction step. */
    private final void scrollTo(int y, int step) {
        scroll = y < 0 ? 0 : y;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Layer row = (Layer) items.elementAt(i);
            if (!row.passive && row.top >= scroll && enabled) {
                index = i;
                break;
            }
        }
        layoutItems();
    }

    /** Height of a row at that width; wrapping rows are broken into lines here. */
    private static final int rowHeight(Layer row, int width) {
        int lineHeight = SlotStore.getInt(1616) + 2;
        Image picture = row.picture();
        if (picture != null) {
            return picture.getHeight() + 4;
        }
        if (!row.wrap) {
            return (lineHeight < 18 ? 18 : lineHeight) * row.lineCount();
        }
        if (row.lines == null) {
            row.lines = new Vector();
            ImageCanvas font = SlotStore.getTextFont(0);
            String text = row.label == null ? "" : row.label;
            int start = 0;
            int n = text.length();
            while (start < n) {
                int end = start;
                int cut = -1;
                while (end < n && text.charAt(end) != '\n' && font.measureSubstring(text, start, end + 1 - start) <= width) {
                    if (text.charAt(end) == ' ') {
                        cut = end;
                    }
                    end++;
                }
                if (end < n && text.charAt(end) != '\n' && cut > start) {
                    end = cut;
                } else if (end == start) {
                    end++;
                }
                row.lines.addElement(text.substring(start, end));
                start = end < n && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
            }
        }
        return row.lines.size() * lineHeight + 2;
    }
}
