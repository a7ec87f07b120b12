package unnamed;

import org.microemu.app.Headless;

/**
 * Starts main.Midlet in MicroEmulator's Headless host, as the host starts it, and drives it with
 * the events the Screen canvas posts. Each test class runs in its own JVM (surefire reuseForks
 * false), so each starts the MIDlet once.
 */
final class MidletRun {
    private MidletRun() {
    }

    /** Starts the MIDlet on an in-memory record store and waits for its first screen. */
    static void start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "main.Midlet"});
        long end = System.currentTimeMillis() + 20000L;
        while (SlotStore.slots == null || SlotStore.slots[1535] == null || Factory.current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not show a screen");
            }
            pause(50);
        }
        idle();
    }

    static Screen screen() {
        return (Screen) SlotStore.slots[1535];
    }

    /** A key as the canvas gets it (MIDP key code; -6/-7 are the soft keys). */
    static void key(int code) {
        screen().keyPressed(code);
        screen().keyReleased(code);
        idle();
    }

    static void tap(int x, int y) {
        screen().pointerPressed(x, y);
        screen().pointerReleased(x, y);
        idle();
    }

    /** Fire, up and down as game actions (key codes of MicroEmulator's default device). */
    static void fire() {
        key(-5);
    }

    static void down() {
        key(-2);
    }

    static void up() {
        key(-1);
    }

    /** Waits until the main loop has taken every posted event and made one more pass. */
    static void idle() {
        long end = System.currentTimeMillis() + 10000L;
        while (!SlotStore.getVector(1428).isEmpty() && System.currentTimeMillis() < end) {
            pause(20);
        }
        pause(200);
    }

    static int screenId() {
        return Factory.current().id;
    }

    /** Moves the selection to the row with that id on the current screen and fires it. */
    static void choose(int rowId) {
        LayerTree tree = Factory.current();
        for (int i = 0; i < tree.items.size(); i++) {
            if (((Layer) tree.items.elementAt(i)).id == rowId) {
                for (int steps = 0; tree.index != i && steps < 50; steps++) {
                    if (tree.index < i) {
                        down();
                    } else {
                        up();
                    }
                }
                fire();
                return;
            }
        }
        throw new IllegalArgumentException("no row " + rowId + " on screen " + tree.id);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
