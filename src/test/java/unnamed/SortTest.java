/*
 * Checks GameEngine.sortVector on vectors of ListEntry nodes: nodes builds one from labels,
 * sortVector reorders it in place, and labels reads each node's toString back, joined by spaces;
 * the return value equals the vector's size in both tested cases.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The contact list's sort: GameEngine.sortVector over the program's own Rankable list nodes. */
public class SortTest {
    private static Vector nodes(String[] labels) {
        Vector v = new Vector();
        for (int i = 0; i < labels.length; i++) {
            ListEntry e = new ListEntry();
            e.setLabel(labels[i]);
            v.addElement(e);
        }
        return v;
    }

    private static String labels(Vector v) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            sb.append(((BaseNode) v.elementAt(i)).toString()).append(' ');
        }
        // trim drops the space appended after the last label.
        return sb.toString().trim();
    }

    @Test
    public void sortsByLabelIgnoringCase() {
        Vector v = nodes(new String[] {"delta", "Alpha", "echo", "charlie", "Bravo", "alpha2", "foxtrot"});
        assertEquals(7, GameEngine.sortVector(v));
        // Alpha precedes alpha2: case is ignored, and a label that prefixes another comes first.
        assertEquals("Alpha alpha2 Bravo charlie delta echo foxtrot", labels(v));
    }

    @Test
    public void sortsTwoAndLeavesOne() {
        Vector two = nodes(new String[] {"b", "a"});
        GameEngine.sortVector(two);
        assertEquals("a b", labels(two));
        Vector one = nodes(new String[] {"z"});
        assertEquals(1, GameEngine.sortVector(one));
        assertEquals("z", labels(one));
    }
}
