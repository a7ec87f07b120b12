/*
 * Checks the main menu (screen 1) of a MIDlet started once for the whole class: the up and down
 * keys move its selection, fire or the left soft key opens a row, the right soft key comes back,
 * and a tap first selects a row and then opens it. Both tests use that one menu tree and end on
 * screen 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu (command 1) and moving through screens with keys, soft keys and taps. */
public class MenuTest {
    @BeforeClass
    public static void startAtTheMenu() {
        MidletRun.startAtMenu();
    }

    @Test
    public void keysMoveAndOpenAndBack() {
        assertEquals(1, MidletRun.screenId());
        LayerTree menu = Factory.current();
        MidletRun.down();
        assertEquals(1, menu.index);
        MidletRun.up();
        assertEquals(0, menu.index);
        MidletRun.choose(9);
        assertEquals(9, MidletRun.screenId());
        MidletRun.key(-7);
        assertEquals(1, MidletRun.screenId());
        // Row ids are not positions, so the id 88 is turned into its index before the selection
        // moves there.
        MidletRun.row(indexOf(menu, 88));
        MidletRun.key(-6);
        assertEquals(88, MidletRun.screenId());
        MidletRun.key(-7);
        assertEquals(1, MidletRun.screenId());
    }

    @Test
    public void tapSelectsThenOpensARow() {
        LayerTree menu = Factory.current();
        int i = indexOf(menu, 9);
        Layer row = (Layer) menu.items.elementAt(i);
        // The row's vertical middle on the screen: the menu's top, plus its header, plus the row's
        // offset, minus the scroll.
        int y = menu.top + menu.headerHeight + row.top - menu.scroll + row.height / 2;
        MidletRun.tap(10, y);
        assertEquals(i, menu.index);
        assertEquals(1, MidletRun.screenId());
        // A second tap on the row that is already selected opens it.
        MidletRun.tap(10, y);
        assertEquals(9, MidletRun.screenId());
        // the key bar (setting 71): a tap on its right half is the right soft key
        assertTrue(SlotStore.getBool(71));
        MidletRun.tap(SlotStore.getInt(1691) - 5, SlotStore.getInt(1692) - 2);
        assertEquals(1, MidletRun.screenId());
    }

    /**
     * Throws instead of returning -1, so a missing row fails the test with its id in the message.
     */
    private static int indexOf(LayerTree tree, int id) {
        for (int i = 0; i < tree.items.size(); i++) {
            if (((Layer) tree.items.elementAt(i)).id == id) {
                return i;
            }
        }
        throw new IllegalArgumentException(Integer.toString(id));
    }
}
