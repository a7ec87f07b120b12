/*
 * Starts the MIDlet at its menu, opens several screens by command and checks each by flattening
 * the current LayerTree's rows into one '|'-separated text, compared against strings held in
 * SlotStore slots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The info (9), price (14), status (104) and help (88) screens show their texts. */
public class InfoTest {
    /**
     * Appends the first element of each Object[] part of each row, each followed by '|', so texts
     * after the first can be matched whole as "|text|"; parts of other types are skipped.
     */
    private static String texts() {
        StringBuffer sb = new StringBuffer();
        LayerTree tree = Factory.current();
        for (int i = 0; i < tree.items.size(); i++) {
            Layer row = (Layer) tree.items.elementAt(i);
            for (int j = 0; j < row.parts.size(); j++) {
                if (row.parts.elementAt(j) instanceof Object[]) {
                    sb.append(((Object[]) row.parts.elementAt(j))[0]).append('|');
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void screensShowTheirTexts() {
        MidletRun.startAtMenu();
        MidletRun.choose(9);
        assertEquals(9, MidletRun.screenId());
        String info = texts();
        assertTrue(info, info.indexOf("|" + SlotStore.getStr(1446) + "|") >= 0);
        assertTrue(info, info.indexOf(SlotStore.getObject(1449).toString()) >= 0);
        MidletRun.choose(14);
        assertEquals(14, MidletRun.screenId());
        assertTrue(texts(), texts().indexOf(SlotStore.getObject(1448).toString()) >= 0);
        MidletRun.key(-7);
        MidletRun.key(-7);
        MidletRun.choose(104);
        // The status screen is checked only by its row count of five, not by its texts.
        assertEquals(5, Factory.current().items.size());
        MidletRun.key(-7);
        MidletRun.choose(88);
        assertEquals(88, MidletRun.screenId());
        // Help is checked only by length, over 40 characters, with the '|' separators counted.
        assertTrue(texts(), texts().length() > 40);
    }
}
