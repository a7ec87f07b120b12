package unnamed;

import java.util.Vector;

/**
 * Screen registry and the screen stack. Screens are built from the int screen definitions of the
 * slot table; the stack of shown screens is the Vector in slot 1434, the top frame is the
 * current screen.
 */
class Factory {

    public static final void init() {
        // fonts 0 plain, 1 bold, 2 small, 3 large bold (SlotStore.getTextFont), their heights at 1616 + font
        int[] styles = {0, 1, 0, 1};
        int[] sizes = {0, 0, 8, 16};
        for (int i = 0; i < 4; i++) {
            ImageCanvas font = new ImageCanvas(styles[i], sizes[i]);
            SlotStore.slots[1435 + i] = font;
            SlotStore.putInt(1616 + i, font.font.getHeight());
        }
    }

    /** Builds the screen whose definition starts at slot table id resId. */
    public static final LayerTree createScreen(int resId) {
        LayerTree tree = new LayerTree();
        tree.headerStart = resId;
        tree.title = text(SlotStore.getInt(resId));
        tree.id = SlotStore.getInt(resId + 1);
        tree.backCommand = SlotStore.getInt(resId + 2);
        tree.index = SlotStore.getInt(resId + 3);
        tree.selectCommand = SlotStore.getInt(resId + 4);
        tree.leftLabel = text(SlotStore.getInt(resId + 5));
        tree.nextScreen = SlotStore.getInt(resId + 6);
        tree.rightLabel = text(SlotStore.getInt(resId + 7));
        int packed = SlotStore.getInt(resId + 8);
        tree.layout = packed & 15;
        tree.status = packed >> 4 & 15;
        tree.modal = (packed & 256) != 0;
        tree.mode = (packed & 512) != 0 ? 1 : 0;
        tree.wrapList = (packed & 1024) != 0;
        int count = SlotStore.getInt(resId + 9);
        int at = resId + 10;
        while (--count >= 0) {
            at = addRow(tree, at);
        }
        tree.measure();
        return tree;
    }

    /** An empty frame for a command that builds its rows itself (CommandDispatcher cases 3, 17). */
    public static final LayerTree createCommandScreen(int commandId) {
        LayerTree tree = new LayerTree();
        tree.id = commandId;
        return tree;
    }

    /** Pushes the screen on the stack (slot 1434); it becomes the current screen. */
    public static final void showScreen(LayerTree tree) {
        tree.layoutItems();
        SlotStore.getVector(1434).addElement(tree);
    }

    public static final void showTree(LayerTree tree) { showScreen(tree); }

    public static final void show(LayerTree tree) { showScreen(tree); }

    public static final void invoke(LayerTree tree) { showScreen(tree); }

    /** Puts the screen in place of the current one (or shows it when the stack is empty). */
    public static final void replaceTree(LayerTree tree) {
        Vector stack = SlotStore.getVector(1434);
        int size = stack.size();
        tree.layoutItems();
        if (size == 0) {
            stack.addElement(tree);
        } else {
            stack.setElementAt(tree, size - 1);
        }
    }

    /** The top frame of the stack, or null when no screen is shown. */
    public static final LayerTree current() {
        Vector stack = SlotStore.getVector(1434);
        int size = stack.size();
        return size == 0 ? null : (LayerTree) stack.elementAt(size - 1);
    }

    public static final LayerTree currentScreen() { return current(); }

    public static final LayerTree currentTree() { return current(); }

    /** True when a frame of that command is on the stack. */
    public static final boolean isCommandOpen(int commandId) {
        Vector stack = SlotStore.getVector(1434);
        int i = stack.size();
        while (--i >= 0) {
            if (((LayerTree) stack.elementAt(i)).id == commandId) {
                return true;
            }
        }
        return false;
    }

    public static final Layer selectedLayer() {
        LayerTree tree = current();
        return tree == null ? null : tree.selected();
    }

    public static final String selectedLabel() {
        Layer layer = selectedLayer();
        return layer == null ? null : layer.label;
    }

    public static final int selectedId() {
        Layer layer = selectedLayer();
        return layer == null ? -1 : layer.id;
    }

    public static final boolean headerVisible() {
        LayerTree tree = current();
        return tree != null && tree.headerHeight > 0;
    }

    /** Goes back one screen (the current one is closed); returns 0, nothing more to open. */
    public static final int back() {
        CommandDispatcher.popCommandFrame();
        return 0;
    }

    /** Rebuilds the shown screens after a display setting changed. */
    public static final void resetScreens() {
        Vector stack = SlotStore.getVector(1434);
        int i = stack.size();
        while (--i >= 0) {
            ((LayerTree) stack.elementAt(i)).refresh();
        }
    }

    /** The string of a text id; 0 is none. */
    private static final String text(int textId) {
        return textId == 0 ? null : SlotStore.getStr(textId);
    }

    /** The text that a slot holds (a String, a StringBuffer, a number ...), or an empty one. */
    private static final String valueOf(int slot) {
        Object value = slot < 1572 ? SlotStore.getObject(slot) : new Integer(SlotStore.getInt(slot));
        return value == null ? "" : value instanceof Buffer ? ((Buffer) value).asString() : value.toString();
    }

    /** Adds the row of the op at id at (format of RecordCache.runOp) and returns the id after it. */
    private static final int addRow(LayerTree tree, int at) {
        int op = SlotStore.getInt(at);
        Layer row = new Layer(op, null);
        int next;
        switch (op) {
            case 1:
                row.setText(text(SlotStore.getInt(at + 1))).id = SlotStore.getInt(at + 2);
                next = at + 3;
                break;
            case 2:
                row.setText(text(SlotStore.getInt(at + 1))).payload = SlotStore.getBool(SlotStore.getInt(at + 2)) ? Boolean.TRUE : Boolean.FALSE;
                next = at + 3;
                break;
            case 3: {
                int list = SlotStore.getInt(at + 2);
                // a list id below 1572 is a text slot the code fills with a '\0' list (the groups
                // 1487 of command 66, the phones 1477 of command 65)
                String[] options = list < 1572 ? Utility.getStrings(list) : new String[SlotStore.getInt(list)];
                for (int i = 0; list >= 1572 && i < options.length; i++) {
                    options[i] = text(SlotStore.getInt(list + 1 + i));
                }
                row.setText(text(SlotStore.getInt(at + 1))).payload = new Object[]{new Integer(SlotStore.getInt(SlotStore.getInt(at + 3))), options};
                next = at + 4;
                break;
            }
            case 4:
            case 6:
            case 11:
                row.setText(op == 6 ? valueOf(SlotStore.getInt(at + 1)) : text(SlotStore.getInt(at + 1))).passive = true;
                row.wrap = op != 11;
                next = at + 2;
                break;
            case 5: {
                String label = text(SlotStore.getInt(at + 1));
                next = at + (SlotStore.getInt(at + 4) == 2 ? 9 : 6);
                String value = valueOf(SlotStore.getInt(next - 1));
                row.setText(label);
                if (value.length() != 0) {
                    row.addText(value, 1, 7);
                }
                row.payload = new Object[]{value, new Integer(SlotStore.getInt(at + 2)), new Integer(SlotStore.getInt(at + 3)), null, label};
                break;
            }
            case 7:
                row.setText(text(SlotStore.getInt(at + 1))).addText(valueOf(SlotStore.getInt(at + 2)), 1, 4).id = SlotStore.getInt(at + 3);
                next = at + 4;
                break;
            case 8:
                row.setIcon(SlotStore.getInt(at + 1)).setText(text(SlotStore.getInt(at + 2))).id = SlotStore.getInt(at + 3);
                next = at + 4;
                break;
            case 9: {
                String label = text(SlotStore.getInt(at + 1));
                row.payload = new String[]{label, valueOf(SlotStore.getInt(at + 2))};
                row.setText(((String[]) row.payload)[1], 0, label);
                next = at + 3;
                break;
            }
            case 10:
                row.setText((String) (row.payload = valueOf(SlotStore.getInt(at + 1))));
                next = at + 2;
                break;
            case 12:
                addRow(tree, SlotStore.getInt(at + 1));
                return at + 2;
            case 13: {
                int show = SlotStore.getInt(at + 4);
                if (show != 0 && !SlotStore.getBool(show)) {
                    return at + 5;
                }
                row.setIcon(SlotStore.getInt(at + 3)).setText(text(SlotStore.getInt(at + 2))).id = SlotStore.getInt(at + 1);
                next = at + 5;
                break;
            }
            default:
                throw new IllegalArgumentException(Integer.toString(at));
        }
        tree.add(row);
        return next;
    }
}
