package unnamed;

import java.util.Vector;

/**
 * Screen registry and the screen stack. Screens are built from the int screen definitions of the
 * slot table; the stack of shown screens is the Vector in slot 1434, the top frame is the
 * current screen. Also called Screens.
 */
class Factory {

    public static final void init() {
        throw new Error("unwritten");
    }

    /** Builds the screen whose definition starts at slot table id resId. */
    public static final LayerTree createScreen(int resId) {
        throw new Error("unwritten");
    }

    public static final LayerTree createTree(int resId) { return createScreen(resId); }

    public static final LayerTree getScreen(int resId) { return createScreen(resId); }

    public static final LayerTree lookupId(int resId) { return createScreen(resId); }

    public static final LayerTree forId(int resId) { return createScreen(resId); }

    public static final LayerTree createList(int resId) { return createScreen(resId); }

    public static final LayerTree select(int resId) { return createScreen(resId); }

    /** An empty frame for a command that builds its rows itself (CommandDispatcher cases 3, 17). */
    public static final LayerTree createCommandScreen(int commandId) {
        LayerTree tree = new LayerTree();
        tree.id = commandId;
        return tree;
    }

    /** Pushes the screen on the stack (slot 1434); it becomes the current screen. */
    public static final void showScreen(LayerTree tree) {
        SlotStore.getVector(1434).addElement(tree);
    }

    public static final void showTree(LayerTree tree) { showScreen(tree); }

    public static final void show(LayerTree tree) { showScreen(tree); }

    public static final void push(LayerTree tree) { showScreen(tree); }

    public static final void pushScreen(LayerTree tree) { showScreen(tree); }

    public static final void invoke(LayerTree tree) { showScreen(tree); }

    public static final void buildTopicCodec(LayerTree tree) { showScreen(tree); }

    public static final void select(LayerTree tree) { showScreen(tree); }

    /** Puts the screen in place of the current one (or shows it when the stack is empty). */
    public static final void replaceTree(LayerTree tree) {
        Vector stack = SlotStore.getVector(1434);
        int size = stack.size();
        if (size == 0) {
            stack.addElement(tree);
        } else {
            stack.setElementAt(tree, size - 1);
        }
    }

    public static final void setTree(LayerTree tree) { replaceTree(tree); }

    public static final void showOverlay(LayerTree tree) { replaceTree(tree); }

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
        throw new Error("unwritten");
    }

    public static final Layer getSelectedItem() { return selectedLayer(); }

    public static final Layer currentLayer() { return selectedLayer(); }

    public static final String selectedLabel() {
        throw new Error("unwritten");
    }

    public static final String getInputText() { return selectedLabel(); }

    public static final int selectedId() {
        throw new Error("unwritten");
    }

    public static final int getSelection() { return selectedId(); }

    public static final boolean headerVisible() {
        throw new Error("unwritten");
    }

    public static final boolean supports(int feature) {
        throw new Error("unwritten");
    }

    /** The back action of the current screen; returns the code to open next. */
    public static final int back() {
        throw new Error("unwritten");
    }

    /** Rebuilds the shown screens after a display setting changed. */
    public static final void resetScreens() {
        throw new Error("unwritten");
    }
}
