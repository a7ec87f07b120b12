package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key shortcuts through slots 205-216, the mute toggle (89) and the backlight timeout. */
public class KeysTest {
    @Test
    public void shortcutsMuteAndBacklight() {
        MidletRun.startAtMenu();
        // '*' runs the code of slot 205: 4 toggles mute and shows its message
        SlotStore.putInt(205, 4);
        boolean mute = SlotStore.getBool(89);
        MidletRun.key('*');
        assertEquals(!mute, SlotStore.getBool(89));
        assertEquals(112, MidletRun.screenId());
        MidletRun.key(-7);
        assertEquals(1, MidletRun.screenId());
        // '5' (slot 212) code 7 goes to the top row; '#' (slot 206) code 11 toggles setting 98
        SlotStore.putInt(212, 7);
        SlotStore.putInt(206, 11);
        LayerTree menu = Factory.current();
        MidletRun.down();
        MidletRun.down();
        MidletRun.key('5');
        assertEquals(0, menu.index);
        boolean toggled = SlotStore.getBool(98);
        MidletRun.key('#');
        assertEquals(!toggled, SlotStore.getBool(98));
        // a command restarts the backlight's timer 0 with the timeout of setting 271 (2: 30 s)
        SlotStore.putInt(271, 2);
        MidletRun.choose(9);
        long left = GameEngine.timers[0] - System.currentTimeMillis();
        assertTrue(Long.toString(left), left > 25000L && left <= 30000L);
    }
}
