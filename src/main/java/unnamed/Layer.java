package unnamed;

/**
 * One row of a screen (LayerTree): a sequence of icons and texts, with a key, a type, an id and
 * the object it stands for (payload; for check rows a Boolean). Also called CheckItem.
 */
class Layer {
    public String key;
    public int type;
    /** Selection id (Factory.selectedId); the next command when the screen's selectCommand is 199. */
    public int id;
    public String label;
    /** The object the row stands for, or the row's state (Object[] on form rows, Boolean on check rows). */
    public Object payload;
    public Object tag;
    public int titleId;
    public boolean persistent;

    Layer() {
    }

    Layer(int type, String key) {
        this.type = type;
        this.key = key;
    }

    public static final Layer create() {
        throw new Error("unwritten");
    }

    public static final Layer create(String key) {
        throw new Error("unwritten");
    }

    public static final Layer forKey(String key) { return create(key); }

    public static final Layer of(String key) { return create(key); }

    /** A check row showing text, checked or not. */
    public static final Layer create(String text, boolean checked) {
        throw new Error("unwritten");
    }

    public static final Layer createText() {
        throw new Error("unwritten");
    }

    public static final Layer fromImage(ImageCanvas image) {
        throw new Error("unwritten");
    }

    public static final Layer getDefault() {
        throw new Error("unwritten");
    }

    /** Appends an icon. */
    public final Layer setIcon(int icon) {
        throw new Error("unwritten");
    }

    public final Layer icon(int icon) { return setIcon(icon); }

    public final Layer setKind(int icon) { return setIcon(icon); }

    public final Layer withType(int icon) { return setIcon(icon); }

    public final Layer mark(int icon) { return setIcon(icon); }

    public final Layer withAccess(int icon) { return setIcon(icon); }

    public final Layer withIcon(int icon) { return setIcon(icon); }

    public final Layer withIcon(int icon, String text) {
        throw new Error("unwritten");
    }

    /** Appends a text in the default font. */
    public final Layer setText(String text) {
        throw new Error("unwritten");
    }

    public final Layer text(String text) { return setText(text); }

    public final Layer withName(String text) { return setText(text); }

    public final Layer setTitle(String text) { return setText(text); }

    /** Appends a text in the given font at the given x offset. */
    public final Layer addText(String text, int font, int x) {
        throw new Error("unwritten");
    }

    public final Layer appendText(String text, int font, int x) { return addText(text, font, x); }

    public final Layer append(String text, int font, int x) { return addText(text, font, x); }

    public final Layer addItem(String text, int font, int x) { return addText(text, font, x); }

    public final Layer addIconText(int icon, String text, int font, int x) {
        throw new Error("unwritten");
    }

    public final Layer withText(String text, int flags, int linkType) {
        throw new Error("unwritten");
    }

    public final Layer withLabel(String text, int flags, int linkType) { return withText(text, flags, linkType); }

    /** Replaces the text after prefix. */
    public final void setText(String text, int font, String prefix) {
        throw new Error("unwritten");
    }

    /** Removes the row's icons and texts. */
    public final Layer clear() {
        throw new Error("unwritten");
    }

    public final Layer clearItems() { return clear(); }

    public final Layer finish() {
        throw new Error("unwritten");
    }

    public final Layer setBounds(int span, int indent) {
        throw new Error("unwritten");
    }

    public final Layer layoutText(String text, int font, int style, int width) {
        throw new Error("unwritten");
    }

    public final Layer style() {
        throw new Error("unwritten");
    }

    public final void apply(Object font, String text, Object a, Object b, Object c) {
        throw new Error("unwritten");
    }

    /** Vertical position of the row in its screen. */
    public final int position() {
        throw new Error("unwritten");
    }

    public final int indexIn(LayerTree tree) {
        return tree.items.indexOf(this);
    }
}
