package unnamed;

import java.util.Vector;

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
    /** Index of the selected row. */
    public int index;
    /** Scroll position; slot 1677 keeps it while the screen is rebuilt. */
    public int scroll;
    public int[] stops;
    public int count;
    public int subtype;
    public String label;
    public String title;

    public String leftLabel;
    public String rightLabel;
    /** Command after select: 200 none, 199 the selected row's id, 12 pop. */
    public int selectCommand;
    public int backCommand;
    public int menuCommand;

    public int left;
    public int top;
    public int headerHeight;
    public int contentHeight;
    public int viewHeight;
    public int lastX;
    public int lastY;
    public int cursorX;
    public int cursorY;

    public static final void register(Unit unit) {
        throw new Error("unwritten");
    }

    /** Sets the soft key labels and the select, back and menu commands. */
    public final LayerTree setButtons(String left, String right, int select, int back, int menu) {
        this.leftLabel = left;
        this.rightLabel = right;
        this.selectCommand = select;
        this.backCommand = back;
        this.menuCommand = menu;
        return this;
    }

    public final LayerTree setCommands(String left, String right, int select, int back, int menu) { return setButtons(left, right, select, back, menu); }

    public final LayerTree withLabel(String label) {
        this.label = label;
        return this;
    }

    public final String getLabel() {
        return label;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void add(Layer layer) {
        items.addElement(layer);
    }

    public final void addChild(Layer layer) { add(layer); }

    public final void addEntry(Layer layer) { add(layer); }

    /** A row with an icon, a text, an id and a payload. */
    public final void add(int icon, String text, int id, Object payload) {
        throw new Error("unwritten");
    }

    public final void addEntry(int icon, String text, int id, Object payload) { add(icon, text, id, payload); }

    public final void addItem(int icon, String text, int id, Object payload) { add(icon, text, id, payload); }

    public final LayerTree addItem(int icon, int textId, int id) {
        throw new Error("unwritten");
    }

    public final LayerTree addAction(int icon, int textId, int id) {
        throw new Error("unwritten");
    }

    public final void addIcon(int icon, String text, int id) {
        throw new Error("unwritten");
    }

    public final void addEntry(int icon, String text, int id) {
        throw new Error("unwritten");
    }

    public final void addText(String text) {
        throw new Error("unwritten");
    }

    public final void addLabel(int textId) {
        throw new Error("unwritten");
    }

    public final LayerTree addResource(int resId) {
        throw new Error("unwritten");
    }

    public final void addHeader(int icon, int count) {
        throw new Error("unwritten");
    }

    public final void addLine(String text, int style) {
        throw new Error("unwritten");
    }

    public final void addLine(Layer layer) {
        throw new Error("unwritten");
    }

    public final void addFormatted(int icon, String text, int style, Object[] payload) {
        throw new Error("unwritten");
    }

    public final void addRow(int icon, String label, String text, int id, Object payload) {
        throw new Error("unwritten");
    }

    public final void putEntry(String label, String value) {
        throw new Error("unwritten");
    }

    public final void sortItems() {
        throw new Error("unwritten");
    }

    public final void build() {
        throw new Error("unwritten");
    }

    public final LayerTree finish() {
        throw new Error("unwritten");
    }

    /** Selects the row with that key. */
    public final LayerTree select(String key) {
        throw new Error("unwritten");
    }

    public final Layer selected() {
        throw new Error("unwritten");
    }

    public final Layer focused() {
        throw new Error("unwritten");
    }

    public final void select() {
        throw new Error("unwritten");
    }

    public final void activate() {
        throw new Error("unwritten");
    }

    public final void moveDown() {
        throw new Error("unwritten");
    }

    public final int pageUp() {
        throw new Error("unwritten");
    }

    public final int pageDown() {
        throw new Error("unwritten");
    }

    public final int home() {
        throw new Error("unwritten");
    }

    public final boolean hasPrevious() {
        throw new Error("unwritten");
    }

    public final boolean hasNext() {
        throw new Error("unwritten");
    }

    public final void layoutItems() {
        throw new Error("unwritten");
    }

    public final boolean handleTap(int x, int y) {
        throw new Error("unwritten");
    }

    public final void refresh() {
        throw new Error("unwritten");
    }

    public final void refreshView() { refresh(); }

    /** The screen to show for this tree (GameEngine.reloadScreen shows it). */
    public final LayerTree menu() {
        throw new Error("unwritten");
    }
}
