package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The options menu (20) and its forms and menus; a changed setting is saved at exit and in
 * force at the next start; saved settings without the marker 3096 are dropped.
 */
public class SettingsTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void formsOpenAndSaveOnSelect() {
        MidletRun.startAtMenu();
        MidletRun.choose(20);
        assertEquals(20, MidletRun.screenId());
        int[] forms = {26, 28, 29, 56, 27, 140, 175, 33};
        for (int i = 0; i < forms.length; i++) {
            MidletRun.choose(forms[i]);
            assertEquals(forms[i], MidletRun.screenId());
            if (i < forms.length - 1) {
                MidletRun.key(-7);
                assertEquals(20, MidletRun.screenId());
            }
        }
        // form 33: fire toggles the check row of 268, right steps the choice of 271, the left key saves
        boolean light = SlotStore.getBool(268);
        int timeout = SlotStore.getInt(271);
        MidletRun.fire();
        MidletRun.row(2);
        MidletRun.key(-4);
        assertEquals(light, SlotStore.getBool(268));
        MidletRun.key(-6);
        assertEquals(20, MidletRun.screenId());
        assertEquals(!light, SlotStore.getBool(268));
        assertEquals((timeout + 1) % 5, SlotStore.getInt(271));
    }

    @Test
    public void changedSettingIsInForceAtTheNextStart() throws Exception {
        File dir = home.getRoot();
        String out = MidletRun.run(dir, new String[]{"F", "R", "c20", "c33", "F", "L", "R", "R", "c10", "F"});
        assertTrue(out, out.endsWith("exit=0"));
        assertEquals("slot 268=0\nexit=3", MidletRun.run(dir, new String[]{"?268"}));
    }

    @Test
    public void savedSettingsWithoutTheMarkerAreDropped() throws Exception {
        File dir = home.getRoot();
        MidletRun.run(dir, new String[]{"268=0", "0=1", "save", "halt"});
        String out = MidletRun.run(dir, new String[]{"?268", "?0"});
        assertEquals("slot 268=1\nslot 0=3096\nexit=3", out);
        assertFalse(out.indexOf("268=0") >= 0);
    }
}
