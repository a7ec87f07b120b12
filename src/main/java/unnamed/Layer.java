package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One row of a screen (LayerTree): a sequence of icons and texts, with a key, a type, an id and
 * the object it stands for (payload; for check rows a Boolean).
 * Rows built from a screen definition have the definition's op as type (see Factory.createScreen).
 */
class Layer {
    public String key;
    public int type;
    /** Selection id (Factory.selectedId); the next command when the screen's selectCommand is 199. */
    public int id;
    /** The row's label: its key when it has one (a message row's key, as the main loop's tick 43 compares it), else its first text. */
    public String label;
    /** The object the row stands for, or the row's state (Object[] on form rows, Boolean on check rows). */
    public Object payload;
    public Object tag;
    public int titleId;
    public boolean persistent;
    /** The look of a chat line, as layoutText sets it. */
    public int style;

    /** The row's pieces in order: Integer icons, Image pictures and Object[]{String text, Integer font, Integer gap}. */
    public Vector parts = new Vector();
    /** Rows that can't be selected (text lines). */
    public boolean passive;
    /** Text rows that wrap to the screen width. */
    public boolean wrap;
    /** Left indent in pixels. */
    public int indent;
    /** Top of the row in its screen's content and its height, set by LayerTree.layoutItems. */
    public int top;
    public int height;
    /** The wrapped lines of a wrapping row at the last layout. */
    public Vector lines;
    /** Columns of the row's line and its limit, as setBounds gives them (contact list rows). */
    public int span = 1;
    public int limit;

    Layer() {
    }

    Layer(int type, String key) {
        this.type = type;
        this.key = key;
        // a check row is unchecked until it is given a value (MapSync.populateLayers' member rows are given none)
        payload = type == 2 ? Boolean.FALSE : null;
    }

    public static final Layer create() {
        return new Layer();
    }

    public static final Layer create(String key) {
        Layer layer = new Layer();
        layer.key = layer.label = key;
        return layer;
    }

    public static final Layer forKey(String key) { return create(key); }

    public static final Layer of(String key) { return create(key); }

    /** A check row showing text, checked or not. */
    public static final Layer create(String text, boolean checked) {
        Layer layer = new Layer(2, null);
        layer.payload = checked ? Boolean.TRUE : Boolean.FALSE;
        return layer.setText(text);
    }

    /** A line of text that can't be selected. */
    public static final Layer createText() {
        Layer layer = new Layer();
        layer.passive = true;
        return layer;
    }

    public static final Layer fromImage(ImageCanvas image) {
        Layer layer = createText();
        layer.parts.addElement(image.image);
        return layer;
    }

    /** A line of text for a text list (the chat history): it can't be selected and wraps. */
    public static final Layer getDefault() {
        Layer layer = createText();
        layer.wrap = true;
        return layer;
    }

    /** Appends an icon. */
    public final Layer setIcon(int icon) {
        if (icon > 0) {
            parts.addElement(new Integer(icon));
        }
        return this;
    }

    public final Layer icon(int icon) { return setIcon(icon); }

    public final Layer setKind(int icon) { return setIcon(icon); }

    public final Layer withType(int icon) { return setIcon(icon); }

    public final Layer mark(int icon) { return setIcon(icon); }

    public final Layer withAccess(int icon) { return setIcon(icon); }

    public final Layer withIcon(int icon) { return setIcon(icon); }

    public final Layer withIcon(int icon, String text) {
        return setIcon(icon).setText(text);
    }

    /** Appends a text in the default font. */
    public final Layer setText(String text) {
        return addText(text, 0, 0);
    }

    public final Layer text(String text) { return setText(text); }

    public final Layer withName(String text) { return setText(text); }

    public final Layer setTitle(String text) { return setText(text); }

    /** Appends a text in the given font, gap pixels after the piece before it; the first text is the label. */
    public final Layer addText(String text, int font, int x) {
        if (label == null) {
            label = text;
        }
        parts.addElement(new Object[]{text, new Integer(font), new Integer(x)});
        lines = null;
        return this;
    }

    public final Layer appendText(String text, int font, int x) { return addText(text, font, x); }

    public final Layer append(String text, int font, int x) { return addText(text, font, x); }

    public final Layer addItem(String text, int font, int x) { return addText(text, font, x); }

    public final Layer addIconText(int icon, String text, int font, int x) {
        return setIcon(icon).addText(text, font, x);
    }

    /**
     * Appends a contact's name (Unit, Widget createIterator). flags is a font style (1 bold, 2 italic:
     * 3 on the invisible list, 2 on the visible list), linkType the look of the name (0 offline, 3
     * online, 4 visible list, 5 invisible list); of these the fonts of Factory.init show the bold one.
     */
    public final Layer withText(String text, int flags, int linkType) {
        return addText(text, flags & 1, 0);
    }

    public final Layer withLabel(String text, int flags, int linkType) { return withText(text, flags, linkType); }

    /** Replaces the text after prefix; a label + value row (String[] payload) takes it as its value. */
    public final void setText(String text, int font, String prefix) {
        if (payload instanceof String[]) {
            ((String[]) payload)[1] = text;
        }
        clear();
        label = null;
        addText(prefix, font, 0).addText(text, 1, 4);
    }

    /** Removes the row's icons and texts. */
    public final Layer clear() {
        parts.removeAllElements();
        lines = null;
        return this;
    }

    public final Layer clearItems() { return clear(); }

    /** Ends an edit that left no value: the row is laid out again with what it holds. */
    public final Layer finish() {
        lines = null;
        height = 0;
        return this;
    }

    /** Sets the columns the row shares its line with (span, 1 + slot 242) and its limit in the list (SyncUtil). */
    public final Layer setBounds(int span, int limit) {
        this.span = span;
        this.limit = limit;
        return this;
    }

    /**
     * Lays a text out on the row in a font and a style (SyncEntry.readChildren: 8 the head of a
     * received message, 9 of an own one, 11 an own message not yet delivered, 12 another record
     * kind, 0 the rest). protocol is the roster's type (ContactRoster.flags, -1 none), the one
     * whose smiley codes (picker 93: texts 1231 or 1309) the text may hold; they stay text here.
     */
    public final Layer layoutText(String text, int font, int style, int protocol) {
        this.style = style;
        return addText(text, font, 0);
    }

    /** A text view row (type 15, whose label the sign-up form 164 finds it by) made ready for a new text: its pieces go, its label stays. */
    public final Layer style() {
        return clear();
    }

    /**
     * Lays text out on a text view row (form 164, when its choice row changes) in font, a font
     * index or one of Factory.init's fonts (slots 1435-1438); the row keeps what it was given as
     * its cache, {text, a, b, c, font}, the order in which the form 164 handler reads it back.
     */
    public final void apply(Object font, String text, Object a, Object b, Object c) {
        int index = 0;
        if (font instanceof Integer) {
            index = ((Integer) font).intValue();
        }
        for (int i = 0; i < 4; i++) {
            if (font != null && SlotStore.slots[1435 + i] == font) {
                index = i;
            }
        }
        payload = new Object[]{text, a, b, c, font};
        wrap = true;
        addText(text, index, 0);
    }

    /** Vertical position of the row in its screen. */
    public final int position() {
        return top;
    }

    /**
     * Fire on the row itself: a check row toggles, a choice row takes its next option, a text
     * field opens its text box. Returns the row's index in the tree when it acted, else -1.
     */
    public final int indexIn(LayerTree tree) {
        switch (type) {
            case 2:
                payload = ((Boolean) payload).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
                break;
            case 3:
                step(1);
                break;
            case 5:
                new TextEditCommandListener(tree, this);
                break;
            default:
                return -1;
        }
        return tree.items.indexOf(this);
    }

    /** Moves a choice row by delta options (wrapping) and posts the changed row to the main loop. */
    public final void step(int delta) {
        Object[] state = (Object[]) payload;
        int count = ((String[]) state[1]).length;
        state[0] = new Integer((((Integer) state[0]).intValue() + delta + count) % count);
        MapSync.post(this);
    }

    /** The text a piece or a choice row shows as its value; null when the row has none. */
    public final String valueText() {
        if (type == 3) {
            Object[] state = (Object[]) payload;
            return ((String[]) state[1])[((Integer) state[0]).intValue()];
        }
        if (type == 9) {
            return ((String[]) payload)[1];
        }
        if (type == 10) {
            return (String) payload;
        }
        return null;
    }

    /** The lines the row's pieces take: a text that ends in '\n' ends its line (ItemInfo.render's mail rows), when a piece follows. */
    public final int lineCount() {
        int count = 1;
        for (int i = 0; i < parts.size() - 1; i++) {
            Object part = parts.elementAt(i);
            if (part instanceof Object[] && ((String) ((Object[]) part)[0]).endsWith("\n")) {
                count++;
            }
        }
        return count;
    }

    /** The picture of a row built from an image, or null. */
    public final Image picture() {
        return parts.size() > 0 && parts.elementAt(0) instanceof Image ? (Image) parts.elementAt(0) : null;
    }
}
