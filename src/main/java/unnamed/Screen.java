package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.hellomoto.fullscreen.FullCn;

/**
 * The one canvas (slot 1535). Key and pointer callbacks post input events to the queue in slot
 * 1428; pressed/pressTime/pressX/pressY let the main loop synthesize a long press.
 */
final class Screen extends FullCn {
    public static boolean pressed;
    public static long pressTime;
    public static int pressX;
    public static int pressY;

    Screen(int width, int height) {
        throw new Error("unwritten");
    }

    public final Displayable getDisplayable() {
        return this;
    }

    /** Readies the canvas before it is shown again. */
    public final void prepare() {
        throw new Error("unwritten");
    }

    /** Lays the canvas out again after a display setting (soft-key bar 71, font 72) changed. */
    public final void reset() {
        throw new Error("unwritten");
    }

    /** What SlotStore.setContext shows in place of the canvas while a command is left. */
    public final Displayable snapshot() {
        throw new Error("unwritten");
    }

    public final void setCursor(int x, int y) {
        throw new Error("unwritten");
    }

    protected final void paint(Graphics g) {
        throw new Error("unwritten");
    }
}
