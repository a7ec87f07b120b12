/*
 * Runs the application's main event loop and screen command dispatch, and holds the small handlers
 * that screens call when a row is picked or a key pressed. Nearly all state sits in SlotStore's
 * numbered slots, which these methods share: a handler writes slots and returns a command code,
 * and handleCommand or runLoop passes that code on (12 closes the frame, any other nonzero value
 * runs through CommandDispatcher). Constructing with a context calls initializeGame, which builds
 * the slot vectors, loads the stored accounts and opens the first screen. runLoop then repeats
 * passes under the shared lock until shuttingDown is set, and constructing with a null context
 * saves and stops under that same lock. The file also builds protocol packets, keeps per-group
 * traffic counters and supplies fixed-point map scaling and bit helpers.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static; an instance exists only for the constructor's start-or-stop side effect.
 */
public class GameEngine {

    /**
     * Deadlines in epoch milliseconds, indexed by timer number: 0 backlight, 1 sync-commit
     * throttle, 3 loop sleep length, 5 header redraw, 7 map eviction, 10 map pan and tracking.
     * setTimer arms a timer; isTimerDue and tryArmTimer test it.
     */
    public static long[] timers;
    public static ProtocolSession currentState;
    public static boolean soundEnabled;
    /**
     * pendingName and previousState are set together by setSessionData and cleared together by
     * clearSessionData, which screen 96 calls.
     */
    public static String pendingName;
    public static ProtocolSession previousState;
    /**
     * loadRecords sets this once the stored accounts have been read, even when reading stopped
     * early on an error.
     */
    public static boolean initialized;
    /**
     * initializeGame creates this lock. runLoop holds it for each pass and the shutdown
     * constructor holds it too, so shutdown never runs in the middle of a pass.
     */
    public static Object lock;
    /**
     * Ends runLoop. The loop tests it again inside the lock, because the shutdown branch can set
     * it while a pass is waiting for the lock.
     */
    public static boolean shuttingDown;
    /**
     * Raised when an open entry closes or a layer is selected. runLoop then commits the sync while
     * screen 4 shows, at most once per second.
     */
    public static boolean dirty;
    /**
     * Asks the end of a pass to repaint the game screen or switch to a pending Displayable.
     */
    public static boolean redrawNeeded;
    /**
     * Set by poll case 55 or by a platform request. After the lock is released, the pass destroys
     * the MIDlet and stops.
     */
    private static boolean exitRequested;
    /**
     * Set together with exitRequested by poll case 55. Shutdown passes it as the compact flag when
     * the records are saved.
     */
    private static boolean gcRequested;
    /**
     * The region that handleRegionOpen stores and that handleMapKey reads on screen 121.
     */
    private static Region currentMenu;

    // A context starts the engine; without one the running engine is shut down.
    public GameEngine(Object context, int width, int height, long startTime) {
        if (context != null) {
            GameEngine.initializeGame(context, width, height, startTime);
            return;
        }
        // With no lock, initializeGame never ran, so there is nothing to stop.
        if (lock != null) {
            synchronized (lock) {
                // Set first, under the lock, so that runLoop's check inside the lock skips any
                // later pass and its while condition ends the loop.
                shuttingDown = true;
                ResourceKey.releaseTables();
                GameEngine.stopPlatformThreads();
                Vector threads;
                // Slot 1521 is a vector created at start. It is cleared while holding that
                // vector's own monitor, as any other user synchronizing on it would.
                if ((threads = SlotStore.getVector(1521)) != null) {
                    synchronized (threads) {
                        SlotStore.clearSlot(1521);
                    }
                }
                // Map state is saved before the accounts. initState then writes every account and
                // empties slot 1402, so nothing may use the account list after it. saveAll follows
                // with the same compact flag.
                GameMap.saveState();
                GameEngine.initState(gcRequested);
                SlotStore.saveAll(gcRequested);
                return;
            }
        }
    }

    /**
     * Shared chooser step for commands that need one account. No candidates give error 0x232
     * (command 112). A single candidate is made current at once and the caller's index is
     * returned, so that command runs again with it. Two or more are parked in slot 1445, with the
     * index in 1631, and command 0x27 (39) opens the chooser, whose select calls applyResult.
     */
    private static int selectFromList(Vector list, int index, boolean autoSelect) {
        // Slot 1632 records whether the chooser was opened with autoSelect, and slot 1443 is
        // emptied before every new choice.
        SlotStore.putBoolean(1632, autoSelect);
        SlotStore.clearSlot(1443);
        int N = list.size();
        if (N == 0) {
            return GameEngine.showError(0x232);
        }
        if (N == 1) {
            SlotStore.setCurrent(list.firstElement());
            return index;
        }
        SlotStore.slots[1445] = list;
        SlotStore.putInt(1631, index);
        return 0x27;
    }

    /**
     * Finishes a chooser that selectFromList opened. A picked item becomes current, and the saved
     * command index from slot 1631 is returned so that command now runs with it. Example:
     * handleToolsMenu(35) with two clients stores 35, the user picks one, and this returns 35.
     * With nothing picked, a saved 0x98 clears slot 1443 and still returns 0x98; any other saved
     * index returns 0x68.
     */
    public static final int applyResult(Object targets) {
        int savedIndex = SlotStore.getInt(1631);
        if (targets != null) {
            SlotStore.setCurrent(targets);
            return savedIndex;
        }
        if (savedIndex == 0x98) {
            SlotStore.clearSlot(1443);
            return 0x98;
        }
        return 0x68;
    }

    /**
     * Screen 15. A row labelled with string 559 wakes every account through notifyAllItems. Any
     * other row carries one ContactRoster, which is asked to stay active if it is connected or to
     * connect otherwise. A nonzero result becomes the error screen, and success returns command 4.
     */
    public static final int handleNamedCommand(String name, Object entry) {
        if (SlotStore.getStr(559).equals(name)) {
            GameEngine.notifyAllItems();
        } else {
            ContactRoster contact = (ContactRoster) entry;
            int result = contact.isConnected() ? contact.requireActive() : contact.connect();
            if (result != 0) {
                return GameEngine.showError(result);
            }
        }
        return 4;
    }

    /**
     * Closes the current frame and stores the key in slot 5265. The next command is whatever
     * number slot 4009 holds.
     */
    public static final int selectPictureSize(int keyCode) {
        CommandDispatcher.popCommandFrame();
        SlotStore.putInt(5265, keyCode);
        return SlotStore.getInt(4009);
    }

    /**
     * Screen 67 acts on the group whose id is in slot 1676. Its key connection is closed first,
     * whatever the action. The label is then compared with strings 924, 925, 926 and 917, which
     * respectively clear the group's keys, set mode 2 or 1 in slot 1688, or copy the default
     * group's priority into slot 1690.
     */
    public static final int handleMenuAction(String action) {
        int targetIndex = SlotStore.getInt(1676);
        ProtocolSession session = SlotStore.getCurrentSession();
        Roster entry = session.findGroupById(targetIndex);
        MapSync.closeConnection(entry.keys);
        if (SlotStore.getStr(924).equals(action)) {
            entry.keys.removeAllElements();
        } else if (SlotStore.getStr(925).equals(action)) {
            SlotStore.putInt(1688, 2);
        } else if (SlotStore.getStr(926).equals(action)) {
            SlotStore.putInt(1688, 1);
        } else if (SlotStore.getStr(917).equals(action)) {
            SlotStore.putInt(1690, session.defaultGroup().priority);
        }
        return 0;
    }

    /**
     * Slot 5146 gets 4, with flag 1689 raised, when showConfirm is set, and 5 otherwise.
     * handleMailListMenu calls this with true for action 68.
     */
    public static final void setAutoSave(boolean showConfirm) {
        if (showConfirm) {
            SlotStore.putInt(5146, 4);
            SlotStore.putBoolean(1689, true);
        } else {
            SlotStore.putInt(5146, 5);
        }
    }

    /**
     * Both reset the session's last group. refreshPage then returns RecordCache.runLayerOps's
     * result as the next command, while resetPage returns 0.
     */
    public static final int refreshPage() {
        GameEngine.resetOwnGroup();
        return RecordCache.runLayerOps();
    }

    public static final int resetPage() {
        GameEngine.resetOwnGroup();
        return 0;
    }

    public static final void clearBuffers() {
        SlotStore.clearRange(1512, 1515);
    }

    private static final void resetOwnGroup() {
        Roster group = SlotStore.getCurrentSession().lastGroup();
        group.reset();
    }

    /**
     * Screen 11 removes the current entry. A nonzero error code leads to command 112 through
     * showError, and success returns command 4.
     */
    public static final int confirmAction() {
        int err;
        if (0 != (err = SlotStore.getCurrentEntry().remove())) {
            return GameEngine.showError(err);
        }
        return 4;
    }

    /**
     * Slot 266 is always set to 1, but slot 267 is replaced only when data is non-null; a null
     * keeps the earlier value. The frame then closes.
     */
    public static final int selectRemovable(Object data) {
        SlotStore.putInt(266, 1);
        if (data != null) {
            SlotStore.slots[267] = data;
        }
        CommandDispatcher.popCommandFrame();
        return 0;
    }

    /**
     * Slot 285 holds the sound setting. checkSoundState reads soundEnabled after
     * GameMap.applySound has run and returns command 4 when it is on, 6 when it is off.
     * disableSound works the same way.
     */
    public static final int enableSound() {
        SlotStore.putInt(285, 1);
        GameMap.applySound();
        return checkSoundState();
    }

    public static final int disableSound() {
        SlotStore.putInt(285, 0);
        GameMap.applySound();
        return checkSoundState();
    }

    private static final int checkSoundState() {
        return GameEngine.soundEnabled ? 4 : 6;
    }

    public static final String getFreeMemory() {
        return Long.toString(Runtime.getRuntime().freeMemory());
    }

    /**
     * Clears the status range from slot 1446 to 1450. openFocused calls this before it fills 1446
     * and 1449.
     */
    public static final void clearStatus() {
        SlotStore.clearRange(1446, 1450);
    }

    /**
     * The entry is taken off the visible list before it is reset, so it stops counting in
     * sumFlags. It is then marked for saving, loaded again, and its child tree's menu is shown.
     */
    public static final void reloadScreen() {
        SyncEntry screen = SlotStore.getCurrentEntry();
        GameEngine.removeVisibleEntry(screen);
        screen.state = 0;
        screen.needsSave = true;
        screen.load();
        Factory.showTree(screen.readChildren().menu());
    }

    /**
     * Screen 132: id 4 goes back one screen, and id 0x89 closes two frames.
     */
    public static final int handleSpecialKey(int keyCode) {
        if (keyCode == 4) {
            Factory.back();
        } else if (keyCode == 0x89) {
            CommandDispatcher.popCommandFrame();
            CommandDispatcher.popCommandFrame();
        }
        return 0;
    }

    /**
     * Appends value and then add through growArray. The result may be a new array, so callers must
     * keep the returned reference. Example: {2, 7, 8, 0} plus 5 becomes {3, 7, 8, 5} with no
     * growth (idx 3 is below length 4). Adding 6 then has idx 4 equal to length 4, so a new
     * eight-element {4, 7, 8, 5, 6, 0, 0, 0} is returned.
     */
    public static final int[] appendToArray(int[] arr, int value, int add) {
        return GameEngine.growArray(GameEngine.growArray(arr, value), add);
    }

    // Element 0 holds the count; the array doubles when full.
    private static int[] growArray(int[] arr, int value) {
        int[] out = arr;
        int idx = arr[0] + 1;
        if (idx == out.length) {
            out = new int[idx << 1];
            // The copy takes idx elements, which is the whole old array, since idx equals its
            // length here.
            Utility.copyArray(arr, 0, out, 0, idx);
        }
        out[idx] = value;
        // The count is raised on the returned array. When the array grew, the old one keeps its
        // old count.
        out[0]++;
        return out;
    }

    public static final void setTimer(int which, long delay) {
        GameEngine.timers[which] = System.currentTimeMillis() + delay;
    }

    /**
     * A timer is due when its deadline is strictly earlier than now, so a timer still at 0 is
     * always due.
     */
    private static boolean isTimerDue(int which) {
        return GameEngine.timers[which] < System.currentTimeMillis();
    }

    /**
     * Unlike isTimerDue, a deadline of 0 means that none is set, so it is never past.
     */
    public static final boolean isPastDeadline(long deadline) {
        return deadline == 0L ? false : deadline < System.currentTimeMillis();
    }

    /**
     * Re-arms a timer only after it has run out, and reports whether it did; a running timer keeps
     * its deadline. runLoop uses this to run map eviction at most once every 300000 ms.
     */
    public static final boolean tryArmTimer(int which, long delay) {
        long now = System.currentTimeMillis();
        if (GameEngine.timers[which] < now) {
            GameEngine.timers[which] = now + delay;
            return true;
        }
        return false;
    }

    /**
     * While command 0x2B's frame is open, that command runs again. Otherwise two frames close, and
     * -1 tells handleCommand to do nothing more.
     */
    public static final int returnToFolder() {
        if (Factory.isCommandOpen(0x2B)) {
            return 0x2B;
        }
        CommandDispatcher.popCommandFrame();
        CommandDispatcher.popCommandFrame();
        return -1;
    }

    /**
     * Rows on screen 176 carry a nearby item, as MapSync event 4 lists them. The item is kept in
     * slot 1420, where getCurrentEntry reads it back, and command 0xB1 follows.
     */
    public static final int setCurrentItem(Object entry) {
        SlotStore.slots[1420] = entry;
        return 0xB1;
    }

    /**
     * The nearby list pages ten items at a time. scrollUp moves the offset in slot 1610 ten
     * forward and scrollDown ten back; then ResourceKey.dispatchTo asks for that page of the group
     * in slot 1418. Example: offset 20 becomes 30 here and 10 in scrollDown. Screen 176 maps row
     * id 2 to this method and row id 1 to scrollDown.
     */
    public static final int scrollUp() {
        int offset = SlotStore.getInt(1610) + 10;
        ResourceKey.dispatchTo((ContactGroup) SlotStore.slots[1418], offset);
        return 6;
    }

    public static final int scrollDown() {
        int offset = SlotStore.getInt(1610) - 10;
        ResourceKey.dispatchTo((ContactGroup) SlotStore.slots[1418], offset);
        return 6;
    }

    public static final ImageCanvasEntry getCurrentEntry() {
        return (ImageCanvasEntry) SlotStore.slots[1420];
    }

    /**
     * Slot 1500 holds either a plain name or a Unit; handleCommand case 142 stores a row's payload
     * there. An empty slot gives null.
     */
    public static final String getCurrentName() {
        Object entry = SlotStore.slots[1500];
        if (entry == null) {
            return null;
        }
        if (entry instanceof String) {
            return (String) entry;
        }
        return ((Unit) entry).name;
    }

    /**
     * The result is 1 doubled exp times: exp 3 gives 8, and exp 0 or a negative exp gives 1.
     */
    public static final int powerOfTwo(int factor, int exp) {
        int result = 1;
        for (int i = 0; i < exp; ++i) {
            result <<= 1;
        }
        return result;
    }

    /**
     * Map units per screen pixel at a zoom level, as a fixed-point number over scaleDivisor.
     * Levels 8 to 17 use base 1194329 over 1000000; other levels use 119432 over 100000. Each
     * level below 17 doubles the base. Example: level 17 gives 1194329, about 1.19 units per
     * pixel, and level 10 gives 128 × 1194329 = 152874112. Above 17, diff is negative, so the
     * factor stays 1.
     */
    public static final long scaleBase(int level) {
        int base = level >= 8 && level <= 17 ? 1194329 : 119432;
        int diff = 17 - level;
        // The cast makes the multiply 64-bit. At level 0, 131072 × 119432 is 15654191104, beyond
        // the int range.
        return (long) GameEngine.powerOfTwo(2, diff) * base;
    }

    public static final long scaleDivisor(int level) {
        return level < 8 || level > 17 ? 100000L : 1000000L;
    }

    /**
     * The inverse of scaleInt; it multiplies before dividing to keep precision. Integer division
     * truncates, so at level 17 a 10-pixel drag becomes 11 units, and 11 units convert back to 9
     * pixels.
     */
    public static long scaleLong(long value, int level) {
        return value * GameEngine.scaleDivisor(level) / GameEngine.scaleBase(level);
    }

    /**
     * Pixels to map units: value × base / divisor in long arithmetic, then cast to int. Example: a
     * 10-pixel drag at level 17 is 10 × 1194329 / 1000000 = 11 units.
     */
    public static int scaleInt(int value, int level) {
        return (int) (value * GameEngine.scaleBase(level) / GameEngine.scaleDivisor(level));
    }

    /**
     * Sum of the two axis differences (city-block distance); for example, (0, 0) and (3, -4) give
     * 7.
     */
    public static final int spanDistance(int x1, int y1, int x2, int y2) {
        int dx = Utility.abs(x1 - x2);
        int dy = Utility.abs(y1 - y2);
        return dy + dx;
    }

    /**
     * Screen 117. The row labelled string 1413 closes the frame and then requires a ready map
     * (error 0x15E otherwise). Strings 377 and 378 show or hide every overlay in slot 1567 and set
     * flag 253 to match, then return command 6.
     */
    public static final int handleExtraCommand(String name) {
        if (SlotStore.getStr(1413).equals(name)) {
            CommandDispatcher.popCommandFrame();
            if (!GameMap.isReady()) {
                return GameEngine.showError(0x15E);
            }
        } else {
            if (SlotStore.getStr(377).equals(name)) {
                SlotStore.putInt(253, 1);
                ResourceManager.showAll(SlotStore.getVector(1567));
                Config.changed = true;
                return 6;
            }
            if (SlotStore.getStr(378).equals(name)) {
                SlotStore.putInt(253, 0);
                ResourceManager.hideAll(SlotStore.getVector(1567));
                Config.changed = true;
                return 6;
            }
        }
        return 0;
    }

    /**
     * On OK (6), the current session is marked confirmed and then validated; a failed check shows
     * error 0x2B9. After that, header mode is set, and map buffers are rebuilt only if slot 276
     * was not already on. Slot 281 is raised and the map attaches the session.
     */
    public static final int handleConfirm(int mode) {
        if (mode == 6) {
            ProtocolSession session = SlotStore.getCurrentSession();
            session.confirmed = true;
            if (!session.validate()) {
                return GameEngine.showError(0x2B9);
            }
            GameEngine.setScreenModes(true, false, !SlotStore.getBool(276));
            SlotStore.putInt(281, 1);
            GameMap.attach(session);
        }
        return 0;
    }

    /**
     * A header of five ints: two constant values, the session's sequence number, the opcode, and
     * the body length (0 when there is no body). Then comes mark(24) and the body. The sequence is
     * read and then incremented, so consecutive packets count up. buildLoginPacket,
     * buildPayloadPacket and buildSearchPacket all pass through here.
     */
    public static final Buffer buildPacket(ProtocolSession session, int opcode, Buffer body) {
        return new Buffer().writeInt(-559038737).writeInt(65557).writeInt(session.packetSequence++).writeInt(opcode)
                .writeInt(body != null ? body.length : 0).mark(24).append(body);
    }

    /**
     * Screen 58. The field named in slot 1510, in the group selected in slot 1676, is converted in
     * place: encodeRussian when the label equals string 938, and decodeRussian for any other
     * label.
     */
    public static final int setTextField(String value) {
        String fieldName = SlotStore.getStr(1510);
        int idx = SlotStore.getInt(1676);
        Roster entry = SlotStore.getCurrentSession().findGroupById(idx);
        ItemInfo contact = entry.getItem(fieldName);
        String current = contact.body;
        if (value.equals(SlotStore.getStr(938))) {
            contact.body = RecordCache.encodeRussian(current);
        } else {
            contact.body = RecordCache.decodeRussian(current);
        }
        return 0;
    }

    // Parses a decimal amount ("12.5", "12,05" or "12") into hundredths.
    public static final int parseStatusValue() {
        // runLayerOps runs first; the text is then read from slot 1448.
        RecordCache.runLayerOps();
        String s = SlotStore.getString(1448);
        int value = 0;
        // A '.' takes priority over ','. lastIndexOf finds the last separator, so "1.2.3" splits
        // into "1.2" and "3": the whole part fails to parse, and the result is 30.
        int at = s.lastIndexOf(46);
        if (at == -1) {
            at = s.lastIndexOf(44);
        }
        if (at != -1) {
            try {
                String whole = s.substring(0, at);
                value = Integer.parseInt(whole) * 100;
            } catch (Throwable throwable) {
            }
            try {
                String frac = s.substring(at + 1);
                int fracVal = Integer.parseInt(frac);
                // A single fractional digit counts as tenths: "12.5" gives 1200 + 50 = 1250, while
                // "12,05" gives 1200 + 5 = 1205.
                if (frac.length() == 1) {
                    fracVal *= 10;
                }
                value += fracVal;
            } catch (Throwable throwable) {
            }
        } else {
            try {
                value = Integer.parseInt(s) * 100;
            } catch (Throwable throwable) {
            }
        }
        // The hundredths go to slot 113. Text that does not parse at all stores 0.
        SlotStore.putInt(113, value);
        return 0;
    }

    /**
     * Screen 146. Only the keys 0x93 and 0x85 pick an account; any other key returns 0, so the
     * screen's nextScreen applies. With several sessions, the chooser opens without autoSelect.
     */
    public static final int handleListKey(int keyCode) {
        if (keyCode != 0x93 && keyCode != 0x85) {
            return 0;
        }
        Vector list = GameEngine.getSessions();
        int N = list.size();
        if (N == 0) {
            return GameEngine.showError(0x230);
        }
        if (N == 1) {
            SlotStore.setCurrent(list.firstElement());
            return keyCode;
        }
        return GameEngine.selectFromList(list, keyCode, false);
    }

    /**
     * Opens screen 4853 with command 0xA3 waiting in slot 4854 and text 824 in slot 1508.
     * runLoop's Object[] event uses the same screen with 108 and a client name.
     */
    public static final void resetStartScreen() {
        SlotStore.putInt(4854, 0xA3);
        SlotStore.putText(1508, 824);
        Factory.showTree(Factory.createScreen(4853));
    }

    /**
     * Command 108 runs after runLoop's Object[] event has stored the requesting session in slot
     * 1444. That session becomes current and command 37 runs; slot 1675 = 38 tells poll case 37 to
     * move to screen 38 once the folder reply arrives.
     */
    public static final int openMailFolders() {
        ProtocolSession target = (ProtocolSession) SlotStore.slots[1444];
        ResourceKey.refresh();
        SlotStore.setCurrent(target);
        SlotStore.putInt(1675, 38);
        return 37;
    }

    /**
     * Slot 1452 is created on first use. While it exists, poll case 25 returns command 122, which
     * calls connectAllPending.
     */
    public static final void addToPending(ContactRoster entry) {
        Vector pending = SlotStore.getVector(1452);
        if (pending == null) {
            pending = ResourceManager.obtainVector();
            SlotStore.slots[1452] = pending;
        }
        pending.addElement(entry);
    }

    /**
     * Connects each pending entry, from the last added to the first. The list must already exist,
     * and it is not emptied here. The results of connect are ignored, and command 4 follows.
     */
    public static final int connectAllPending() {
        Vector list = SlotStore.getVector(1452);
        int i = list.size() - 1;
        while (i >= 0) {
            ContactRoster entry = (ContactRoster) list.elementAt(i);
            entry.connect();
            --i;
        }
        return 4;
    }

    /**
     * Screen 20. Rows 1 and 2 switch to footer or header mode and save new map defaults; rows 3
     * and 4 turn ImageCanvas on or off; row 5 returns RecordCache.getLimit() as the next command.
     * The others return 12, which closes the frame.
     */
    public static final int handleOptionsMenu(int keyCode) {
        switch (keyCode) {
            case 0: {
                return 12;
            }
            case 1: {
                GameEngine.setScreenModes(false, true, true);
                return 12;
            }
            case 2: {
                GameEngine.setScreenModes(true, false, true);
                return 12;
            }
            case 3: {
                ImageCanvas.setEnabled(true);
                return 12;
            }
            case 4: {
                ImageCanvas.setEnabled(false);
                return 12;
            }
            case 5: {
                return RecordCache.getLimit();
            }
        }
        return 0;
    }

    /**
     * Slots 276 and 277 keep the header and footer flags. Only when saveDefaults is set and the
     * map is up are the cached images 28 down to 18 evicted (i counts 10 down to 0). The codec is
     * also reset, map buffers allocated again, and the image table rebuilt with room for every
     * BackgroundTask entry.
     */
    public static final void setScreenModes(boolean showHeader, boolean showFooter, boolean saveDefaults) {
        SlotStore.putBoolean(276, showHeader);
        SlotStore.putBoolean(277, showFooter);
        if (saveDefaults && GameMap.initialized) {
            int i = 11;
            while (--i >= 0) {
                ResourceManager.evictImage(i + 18);
            }
            Codec.reset();
            GameMap.allocateBuffers();
            BackgroundTask.images = new Hashtable(BackgroundTask.entries.size());
            Config.changed = true;
        }
    }

    public static final Object[] makeArgs(String value) {
        return new Object[]{ResourceKey.boxSmallInt(20), value};
    }

    /**
     * Slot 1441 holds the message draft: RecordCache.buildPrefix() followed by the label.
     * appendPhrase does the same for screen 95.
     */
    public static final int setPrefixedText(String value) {
        SlotStore.putObject(1441, new StringBuffer().append((Object) RecordCache.buildPrefix()).append(value).toString());
        return 0;
    }

    public static final void resetCycle() {
        SlotStore.clearRange(1189, 1194);
    }

    /**
     * Screen 8: the row id goes to slot 1671, and command 34 follows.
     */
    public static final int selectTrafficPeriod(int statusCode) {
        SlotStore.putInt(1671, statusCode);
        return 34;
    }

    /**
     * Screen 172: the picked account becomes current and the frame closes.
     */
    public static final int selectAccount(Object toStore) {
        SlotStore.setCurrent(toStore);
        CommandDispatcher.popCommandFrame();
        return 0;
    }

    /**
     * Returns command 112, the message screen, for the caller to hand on; most handlers here end
     * with return showError(code). The code is stored as a text id in slot 1455, with 700 in slot
     * 1456, the slot that MapSync event 2 fills with its own duration value. When the current
     * tree's layout is 8, its frame is closed first.
     */
    public static final int showError(int errorCode) {
        if (Factory.current().layout == 8) {
            CommandDispatcher.popCommandFrame();
        }
        SlotStore.putText(1455, errorCode);
        SlotStore.putText(1456, 700);
        return 112;
    }

    /**
     * Unlike showError, this shows the message at once: slot 3550 is set to 112 and finishScreen
     * builds the screen. The text goes into slot 1455 as an object rather than as a text id.
     */
    public static final void showTextError(String message) {
        SlotStore.putInt(3550, 112);
        SlotStore.putObject(1455, message);
        SlotStore.putText(1456, 700);
        GameEngine.finishScreen();
    }

    public static final void showMessage(int resId) {
        SlotStore.putInt(3550, 112);
        SlotStore.putText(1455, resId);
        SlotStore.putText(1456, 700);
        GameEngine.finishScreen();
    }

    /**
     * Slot 1455 is cleared only after screen 3549 has been created and shown, so the message is
     * still there while those calls run.
     */
    public static final void finishScreen() {
        ResourceKey.dismiss(5);
        Factory.showTree(Factory.createScreen(3549));
        SlotStore.clearSlot(1455);
    }

    /**
     * Slot 1401 is a lock cell: element 0 holds the owning thread, or null when free.
     */
    private static final Object[] getSyncArray() {
        return (Object[]) SlotStore.slots[1401];
    }

    /**
     * A polling lock. The check-and-set runs under the array's monitor, but the wait sleeps 100 ms
     * outside it so that the holder can release. It is not reentrant: a second call from the
     * holding thread waits until some thread calls releaseSync.
     */
    public static final void acquireSync() {
        Object[] arr = GameEngine.getSyncArray();
        while (true) {
            synchronized (arr) {
                if (arr[0] == null) {
                    arr[0] = Thread.currentThread();
                    return;
                }
            }
            try {
                Thread.sleep(100L);
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Clears the owner without checking which thread holds it.
     */
    public static final void releaseSync() {
        Object[] arr = GameEngine.getSyncArray();
        synchronized (arr) {
            arr[0] = null;
        }
    }

    /**
     * Reports whether any thread holds the cell, not whether the caller does.
     */
    public static final boolean isSyncHeld() {
        Object[] arr = GameEngine.getSyncArray();
        return arr[0] != null;
    }

    public static final int appendPhrase(String message) {
        SlotStore.putObject(1441, new StringBuffer().append((Object) RecordCache.buildPrefix()).append(message).toString());
        return 0;
    }

    /**
     * Clears slots 1523 to 1527. Both the shutdown constructor and poll case 55 call this.
     */
    private static void stopPlatformThreads() {
        SlotStore.clearRange(1523, 1527);
    }

    /**
     * Maps a flags value or a name to a command code. Flags 0 to 3 give 0x9B, 0x9C, 0x9D and 0x9A.
     * Otherwise the name is compared with string 1356 (giving 0xA0) and string 1355 (giving 0x9F).
     * Failing those, the text after its first seven characters is read as a number n, which gives
     * n + 0x9D when n is 4 to 53 and not 25 or 31. Example: a tail of "12" gives 169.
     */
    public static final int resolveCode(int flags, String value) {
        try {
            switch (flags) {
                case 0: {
                    return 0x9B;
                }
                case 1: {
                    return 0x9C;
                }
                case 2: {
                    return 0x9D;
                }
                case 3: {
                    return 0x9A;
                }
            }
            if (SlotStore.getStr(1356).equals(value)) {
                return 0xA0;
            }
            if (SlotStore.getStr(1355).equals(value)) {
                return 0x9F;
            }
            int num = Integer.parseInt(value.substring(7));
            if (num >= 4 && num <= 53 && num != 25 && num != 31) {
                return num + 0x9D;
            }
        } catch (Throwable throwable) {
        }
        // A failed parse, a null value and an out-of-range number all end here. Flags with the
        // sign bit set give 158; any other flags give 0x9C.
        if ((flags & Integer.MIN_VALUE) != 0) {
            return 158;
        }
        return 0x9C;
    }

    /**
     * Lists the active BackgroundTask ids on screen 0x8BD, each row labelled by its link and
     * carrying its id; rows are added from the last id to the first. With no ids, message 406 is
     * shown instead.
     */
    public static final void showRecords() {
        Vector keys = BackgroundTask.getActiveIds();
        int n = keys == null ? 0 : keys.size();
        if (n == 0) {
            GameEngine.showMessage(406);
            return;
        }
        LayerTree tree = Factory.createScreen(0x8BD);
        while (--n >= 0) {
            String key = (String) keys.elementAt(n);
            tree.add(-1, BackgroundTask.getLink(key), 6, key);
        }
        Factory.showTree(tree);
    }

    public static final int setSelectedObject(Object entry) {
        SlotStore.slots[1415] = entry;
        return 0;
    }

    /**
     * Screen 5222 lists the current session's folders except lastGroup(), and each row carries its
     * Roster; selectTargetFolder takes such a Roster and stores its priority.
     */
    public static final void buildGroupMenu() {
        LayerTree tree = Factory.createScreen(5222);
        ProtocolSession session = SlotStore.getCurrentSession();
        Enumeration enumeration = session.mailFolders.elements();
        while (enumeration.hasMoreElements()) {
            Roster group = (Roster) enumeration.nextElement();
            if (group == session.lastGroup()) continue;
            Layer entry = Layer.create().icon(234).text(group.tier);
            entry.payload = group;
            tree.add(entry);
        }
        Factory.showTree(tree);
    }

    public static final int selectTargetFolder(Object entry) {
        Roster group = (Roster) entry;
        SlotStore.putInt(1690, group.priority);
        return 0;
    }

    /**
     * Screen 80. Action 54 closes the frame and starts an empty message; 68 closes the frame and
     * calls setAutoSave(true); 37 marks the current session as selected.
     */
    public static final int handleMailListMenu(int actionId) {
        if (actionId == 54) {
            CommandDispatcher.popCommandFrame();
            ResourceKey.buildMessage(null, null, null);
        } else if (actionId == 68) {
            CommandDispatcher.popCommandFrame();
            GameEngine.setAutoSave(true);
        } else if (actionId == 37) {
            SlotStore.getCurrentSession().selected = true;
        }
        return 0;
    }

    /**
     * Sorts in place by Rankable.rank, in ascending order, and returns the size. An empty list
     * calls quickSort(0, -1), which returns at once.
     */
    public static final int sortVector(Vector list) {
        int size = list.size();
        GameEngine.quickSort(list, 0, size - 1);
        return size;
    }

    /**
     * Partitions with the element at right as the pivot, which always sits at whichever of i and j
     * is not moving. While direction is true, i moves past elements that do not outrank the pivot.
     * A swap carries the pivot to the other end and flips direction, so j then moves down. When i
     * meets j, the pivot is in its final place. Example: [3, 1, 2] swaps 3 and 2 to give [2, 1, 3]
     * with j now 1, then swaps 2 and 1 to give [1, 2, 3] with i now 1, and stops.
     */
    private static final void quickSort(Vector list, int left, int right) {
        if (left >= right) {
            return;
        }
        // Two elements need only one compare-and-swap.
        if (left + 1 == right) {
            Rankable a = (Rankable) list.elementAt(left);
            Rankable b = (Rankable) list.elementAt(right);
            if (a.rank(b) > 0) {
                Utility.swap(list, left, right);
            }
            return;
        }
        int i = left;
        int j = right;
        boolean direction = true;
        while (i < j) {
            Rankable currentI = (Rankable) list.elementAt(i);
            Rankable currentJ = (Rankable) list.elementAt(j);
            if (currentI.rank(currentJ) > 0) {
                Utility.swap(list, i, j);
                direction = !direction;
            }
            if (direction) {
                ++i;
                continue;
            }
            --j;
        }
        GameEngine.quickSort(list, left, i - 1);
        GameEngine.quickSort(list, j + 1, right);
    }

    public static final void vibrateShort() {
        GameEngine.setBacklight(0);
    }

    /**
     * With setting 270 on, this turns the backlight effect on and re-arms timer 0 with the
     * backlight timeout; runLoop stops the effect once timer 0 runs out. addVisibleEntry calls
     * this on every call, before its duplicate check.
     */
    public static final void vibrateIfEnabled() {
        if (SlotStore.getBool(270)) {
            GameEngine.setBacklight(Integer.MAX_VALUE);
            GameEngine.setTimer(0, GameEngine.getBacklightTimeout());
        }
    }

    public static final void vibrateLong() {
        GameEngine.setBacklight(Integer.MAX_VALUE);
    }

    /**
     * Does nothing unless setting 268 is on. Display.flashBacklight(0) stops the effect, and
     * Integer.MAX_VALUE keeps it going; any platform error is swallowed.
     */
    private static final void setBacklight(int duration) {
        if (SlotStore.getBool(268)) {
            try {
                Display.getDisplay(SlotStore.getMidlet()).flashBacklight(duration);
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * These Client builders resolve to the Client overload of buildPacket, so the request type
     * goes out split into two shorts (0x1311 as 0x13 and 0x11), with no payload.
     */
    public static final Buffer buildStartPacket(Client session) {
        return GameEngine.buildPacket(session, 0x1311, null);
    }

    public static final Buffer buildStopPacket(Client session) {
        return GameEngine.buildPacket(session, 0x1312, null);
    }

    /**
     * The body is int 0, then shorts 0, 1, count × 2 + 4, 200 and count × 2, then one short
     * sequence number per group. With 3 groups, the two length shorts are 10 and 6, and 6 bytes of
     * sequences follow. The packet is tracked together with the boxed value 3 in slot 1, where
     * updateCounts reads the kind.
     */
    public static final Buffer buildSyncPacket(Client session) {
        Object[] result = new Object[2];
        int count = session.groups.size();
        Buffer inner = new Buffer().writeInt(0).writeShort(0).writeShort(1).writeShort((count << 1) + 4)
                .writeShort(200).writeShort(count << 1);
        int i = 0;
        while (i < count) {
            ListEntry entry = (ListEntry) session.getGroup(i);
            inner.writeShort(entry.sequence);
            ++i;
        }
        result[0] = GameEngine.buildPacket(session, 0x1309, inner);
        result[1] = ResourceKey.boxSmallInt(3);
        return session.track(result);
    }

    // Number of leading zero bits.
    private static int bitLength32(int x) {
        int r;
        if (x == 0) {
            return 32;
        }
        // A negative value already has its top bit set, so no zero leads it.
        if (x < 0) {
            return 0;
        }
        // Shifts by 16, then by 8, then one bit at a time until the top bit is set, counting every
        // step. Example: 1 shifts 16 (r 16), then 8 (r 24), then seven single steps to 0x80000000,
        // giving 31.
        for (r = 0; (x & 0xFFFF0000) == 0; r += 16) {
            x <<= 16;
        }
        while ((x & 0xFF000000) == 0) {
            x <<= 8;
            r += 8;
        }
        while (x > 0) {
            x <<= 1;
            ++r;
        }
        return r;
    }

    /**
     * Leading zeros of a long: the high word's count, plus the low word's count when the high word
     * is all zero. Example: 1L gives 32 + 31 = 63, and 0L gives 64.
     */
    public static final int bitLength64(long x) {
        int r = GameEngine.bitLength32((int) (x >> 32));
        if (r == 32) {
            r += GameEngine.bitLength32((int) x);
        }
        return r;
    }

    // Shifts right; any bits shifted out set the lowest bit.
    public static final long shiftRightSticky(long x, int n) {
        // Every bit is shifted out, so any nonzero x leaves only the sticky bit. On the main path,
        // for example, x = 0b1011 with n = 2 gives 0b10; the lost 0b11 is nonzero, so the result
        // is 0b11.
        if (n >= 64) {
            return x == 0L ? 0L : 1L;
        }
        // `x << (64 - n)` keeps exactly the bits that are shifted out. For n = 0 Java masks the
        // shift to 64 % 64 = 0, so that case, which shifts nothing out, is taken apart.
        return n == 0 || x << 64 - n == 0L ? x >>> n : (x >>> n) | 1L;
    }

    // Shifts right, rounding half to even.
    public static final long shiftRightRound(long x, int n) {
        // Beyond 64 places nothing survives, not even a rounding carry.
        if (n > 64) {
            return 0L;
        }
        // top holds the shifted-out bits moved up to the high end. Its sign bit is the half bit,
        // and the bits below it tell whether the lost part is above or exactly half. For n = 64,
        // top is x itself; for n = 0, nothing is lost.
        long top = n == 64 ? x : n == 0 ? 0L : x << 64 - n;
        long result = n == 64 ? 0L : x >>> n;
        // Rounds up when the lost part is above half (top negative but not MIN_VALUE), or exactly
        // half with an odd result. Example: 6 >> 2 keeps 1 and loses exactly half, so odd 1
        // becomes 2. 10 >> 2 keeps 2, loses half, and stays 2. 7 >> 2 keeps 1, loses more than
        // half, and gives 2.
        if (top < 0L && (top != Long.MIN_VALUE || (result & 1L) == 1L)) {
            ++result;
        }
        return result;
    }

    /**
     * Screen 104 applies the row id as the visibility of every stored account, from the last to
     * the first.
     */
    public static final int setAllVisibility(int value) {
        int i = SlotStore.getVector(1402).size();
        while (--i >= 0) {
            GameEngine.getEntry(i).setVisibility(value);
        }
        return 0;
    }

    private static int checkMemoryPressure() {
        try {
            // The two command ids go to refreshCommand as 1220 then 1225 when the text input holds
            // text, and reversed when it is empty.
            if (ResourceManager.getTextInput().length() != 0) {
                ResourceManager.refreshCommand(1220, 1225);
            } else {
                ResourceManager.refreshCommand(1225, 1220);
            }
            int currentTime;
            // Runs with setting 104 on, at most every 5000 ms by the clock in slot 1694; slot 1624
            // holds the last check. When the text length differs from the last reported one (1625)
            // and the last report (1623) is over 10000 ms old, the current entry's store gets
            // checkMove. Example: a change at clock 20000 after a report at 8000 is reported; at
            // 15000 it would wait.
            if (SlotStore.getBool(104) && Utility.abs((currentTime = SlotStore.getInt(1694)) - SlotStore.getInt(1624)) > 5000) {
                SlotStore.putInt(1624, currentTime);
                int size;
                if ((size = ResourceManager.getTextInput().length()) != SlotStore.getInt(1625)
                        && Utility.abs(currentTime - SlotStore.getInt(1623)) > 10000) {
                    SyncEntry gameScreen = SlotStore.getCurrentEntry();
                    // Folders, groups and leaves are skipped.
                    if (!gameScreen.isFolder() && !gameScreen.isGroup() && !gameScreen.isLeaf()) {
                        gameScreen.store.checkMove(gameScreen);
                    }
                    SlotStore.putInt(1623, currentTime);
                    SlotStore.putInt(1625, size);
                }
            }
        } catch (Throwable t) {
        }
        // Errors are swallowed and the result is always 0, so poll case 63 never changes screens
        // through this method.
        return 0;
    }

    /**
     * Screen 91: zoom in or out, or set slot 230 on or off, the same slot the map's '5' key
     * toggles. Any change marks the config changed and returns 6; other ids return 0 and change
     * nothing.
     */
    public static final int handleZoomKey(int keyCode) {
        switch (keyCode) {
            case 0: {
                ImageCanvas.zoomIn();
                break;
            }
            case 1: {
                ImageCanvas.zoomOut();
                break;
            }
            case 2: {
                SlotStore.putInt(230, 1);
                break;
            }
            case 3: {
                SlotStore.putInt(230, 0);
                break;
            }
            default: {
                return 0;
            }
        }
        Config.changed = true;
        return 6;
    }

    /**
     * Screen 158. Ids 120 and 100 raise slot 1609, which makes selectPlace and handleRegionOpen
     * move the map to the picked region; 120 first needs a ready map (error 0x15E otherwise). Id 0
     * returns command 6.
     */
    public static final int handleNavKey(int keyCode) {
        if (keyCode == 120) {
            if (!GameMap.isReady()) {
                return GameEngine.showError(0x15E);
            }
            SlotStore.putInt(1609, 1);
        } else if (keyCode == 100) {
            SlotStore.putInt(1609, 1);
        } else if (keyCode == 0) {
            return 6;
        }
        return 0;
    }

    public static final int handleHelpMenu(int keyCode) {
        if (keyCode == 10) {
            return RecordCache.getLimit();
        }
        return 0;
    }

    /**
     * Slot 1687 becomes true only when the label equals string 931.
     */
    public static final int setFlagByName(String name) {
        SlotStore.putBoolean(1687, name.equals(SlotStore.getStr(931)));
        return 0;
    }

    public static final int handleItemChoice(int key, Object arg) {
        // Screen 25: the row's object becomes current, and a non-null object returns command 47.
        SlotStore.setCurrent(arg);
        if (arg != null) {
            return 47;
        }
        // a new-account row: no account is current, so its form starts empty and adds one
        SlotStore.setCurrentSession(null);
        return key;
    }

    /**
     * Screen 93 appends a phrase to the draft prefix. The string id is the row id plus 1231 when
     * the current entry is a Unit, or plus 1309 otherwise; for example, row 3 gives string 1234 or
     * 1312. Command 63 follows.
     */
    public static final int selectIcon(int value) {
        SlotStore.putStringBuffer(1441, RecordCache.buildPrefix()
                .append(SlotStore.getStr(value + (SlotStore.getCurrentEntry() instanceof Unit ? 1231 : 1309))));
        return 63;
    }

    /**
     * The body is short 5, then the length: 0x40 for mode 0, or 0x50 with 16 extra bytes. The four
     * entries 1015 to 1018 follow, and for a nonzero mode a 16-byte block from slot 1019's bytes
     * at (mode - 1) × 16; mode 2, for example, copies bytes 16 to 31. Shift binds more loosely
     * than minus, so mode - 1 << 4 is (mode - 1) << 4. The opcode is 516.
     */
    public static final Buffer buildSetup(Client session) {
        int mode = session.mode;
        int size = mode == 0 ? 0 : 16;
        Buffer msg = new Buffer().writeShort(0x0005).writeShort(0x40 + size);
        for (int i = 0; i < 4; ++i) {
            msg.writeEntry(1015 + i);
        }
        if (mode != 0) {
            msg.write(SlotStore.getBytes(1019), mode - 1 << 4, 16);
        }
        return GameEngine.buildPacket(session, 516, msg);
    }

    /**
     * Setting 271 picks 15, 30, 60 or 300 seconds. Any other value gives 0xFFFFFFFF ms, about 49.7
     * days, which beginCommand clamps to Integer.MAX_VALUE.
     */
    public static final long getBacklightTimeout() {
        switch (SlotStore.getInt(271)) {
            case 1: {
                return 15000L;
            }
            case 2: {
                return 30000L;
            }
            case 3: {
                return 60000L;
            }
            case 4: {
                return 300000L;
            }
        }
        return 0xFFFFFFFFL;
    }

    /**
     * Opcode 4097, with a body of the single int 120.
     */
    public static final Buffer buildLoginPacket(ProtocolSession session) {
        return GameEngine.buildPacket(session, 4097, new Buffer().writeInt(120));
    }

    public static final void restartBacklight() {
        SlotStore.clearRange(1466, 1469);
    }

    public static final int selectMapObject(Object storage) {
        RecordCache.activeScreen = (Scrollable) storage;
        return 0;
    }

    /**
     * Action 54 writes to the current contact. Its store becomes current, a message is started to
     * the tokens of its contactAddress, and two frames close.
     */
    public static final int handleOpenItem(int actionId) {
        if (actionId == 54) {
            Unit unit = SlotStore.getCurrentContact();
            SlotStore.setCurrent(unit.store);
            ResourceKey.buildMessage(XmlElement.splitTokens(unit.contactAddress), null, null);
            CommandDispatcher.popCommandFrame();
            CommandDispatcher.popCommandFrame();
        }
        return 0;
    }

    /**
     * Screen 101 serves three uses, chosen by flags. Slot 1609 (from handleNavKey) moves the map
     * to the region. Slot 1642 (from handleSendPlaceMenu or handleStep) sends the region as
     * status, records it in the recent list in slot 1566 (saved under 225), clears the flag and
     * returns 160. Otherwise the region is shown on the map.
     */
    public static final int selectPlace(Object data) {
        if (SlotStore.getBool(1609)) {
            Config.goTo((Region) data);
        } else {
            if (SlotStore.getBool(1642)) {
                Region region = (Region) data;
                SlotStore.getCurrentSession().deliverStatus(region);
                ResourceManager.addRecent(SlotStore.getVector(1566), region, 0, 5);
                ResourceManager.saveEntries(SlotStore.getVector(1566), 225);
                SlotStore.putInt(1642, 0);
                return 160;
            }
            GameMap.show((Region) data, true);
        }
        return 0;
    }

    /**
     * Slots 4667 and 4675 both take the gradient value; command 49 follows.
     */
    public static final int setColors(int gradient, int foreground, int highlight) {
        SlotStore.putInt(4667, gradient);
        SlotStore.putInt(4675, gradient);
        SlotStore.putInt(4679, foreground);
        SlotStore.putInt(4670, highlight);
        return 49;
    }

    /**
     * Mode 0 starts a track and any other mode ends it. If the codec refuses, a failed start
     * stores 1 and a failed stop stores 0 in slot 1608, and command 158 follows; success returns
     * 6.
     */
    public static final int handleRecordToggle(int mode) {
        if (mode == 0) {
            GameMap.beginTrack();
            if (!Codec.canStart()) {
                SlotStore.putInt(1608, 1);
                return 158;
            }
        } else {
            GameMap.endTrack();
            if (!Codec.canStop()) {
                SlotStore.putInt(1608, 0);
                return 158;
            }
        }
        return 6;
    }

    /**
     * Screen 167. Row 0 clears the session's confirmation and raises slot 1644, so the map's next
     * select searches at the center; it then returns 12, which closes the frame. Row 1 raises 1642
     * for selectPlace and returns 100. Any other row invalidates the session's auth state, closes
     * the frame and returns 160.
     */
    public static final int handleStep(int choice) {
        if (choice == 0) {
            SlotStore.putInt(1644, 1);
            SlotStore.getCurrentSession().confirmed = false;
            return 12;
        }
        if (choice == 1) {
            SlotStore.putInt(1642, 1);
            return 100;
        }
        SlotStore.getCurrentSession().authState.valid = false;
        Config.changed = true;
        CommandDispatcher.popCommandFrame();
        return 160;
    }

    // Looks for section 9 (length 2); a status of 1 means success.
    public static final void parseRequestBlock(Client client, Buffer msg) {
        // The first six bytes are skipped, then sections of id and length follow; any section
        // other than the one sought is skipped by its length.
        msg.skip(6);
        while (msg.length > 0) {
            int sectionId = msg.readUnsigned();
            int sectionLen = msg.readUnsigned();
            if (sectionId == 9 && sectionLen == 2) {
                int status = msg.readUnsigned();
                if (status == 1) {
                    client.succeed();
                    return;
                }
                client.closeWithError(status);
                return;
            }
            msg.skip(sectionLen);
        }
        // Running out of sections without finding section 9 closes the client with -1.
        client.closeWithError(-1);
    }

    /**
     * Screen 121 acts on the region that handleRegionOpen kept in currentMenu. Action 6 centers
     * the map on it, 118 copies its label to slot 43 (the text that selectPendingTarget sends),
     * and 120 shows it. With no region, error 0x15E is shown.
     */
    public static final int handleMapKey(int action) {
        Region region = currentMenu;
        if (region == null) {
            return GameEngine.showError(0x15E);
        }
        if (action == 6) {
            Config.center(currentMenu);
        } else if (action == 118) {
            SlotStore.putObject(43, region.label());
        } else if (action == 120) {
            GameMap.show(region);
        }
        return 0;
    }

    /**
     * The pick in progress is cancelled first. Then id 6 switches to header mode and raises 1644
     * (search at the center on the map's next select). Id 100 raises 1642 (send the next picked
     * place as status). Any other id needs a ready map and raises 1643, so handleRegionOpen sends
     * the picked place as an auth request.
     */
    public static final int handleSendPlaceMenu(int keyCode) {
        GameMap.cancelPick();
        if (keyCode == 6) {
            GameEngine.setScreenModes(true, false, !SlotStore.getBool(276));
            SlotStore.putInt(281, 1);
            SlotStore.putInt(1644, 1);
        } else if (keyCode == 100) {
            SlotStore.putInt(1642, 1);
        } else {
            if (!GameMap.isReady()) {
                return GameEngine.showError(0x15E);
            }
            SlotStore.putInt(1643, 1);
        }
        return 0;
    }

    public static final int setSubMode(int mode) {
        ((Client) SlotStore.getCurrentRoster()).subMode = mode;
        // the level goes to the server as the privacy byte of the profile item (reply kind 20)
        Client client = (Client) SlotStore.getCurrentRoster();
        // A profileItemId of 0 means there is no profile item, so the level is only stored.
        if (client.profileItemId != 0) {
            client.queue(RecordCache.buildPacket(client, client.profileItemId));
        }
        return 0;
    }

    /**
     * Screen 5. Modes 21 to 24 and 143 need an account session, 35 a Client, and 69 and 124 any
     * account; each goes through selectFromList, which runs the mode at once when there is a
     * single candidate. Other modes return 0.
     */
    public static final int handleToolsMenu(int mode) {
        if (mode == 21 || mode == 22 || mode == 143 || mode == 24 || mode == 23) {
            Vector forOp = GameEngine.getSessions();
            return GameEngine.selectFromList(forOp, mode, false);
        }
        if (mode == 35) {
            Vector forZoom = GameEngine.collectAllVisible();
            return GameEngine.selectFromList(forZoom, mode, false);
        }
        if (mode == 69 || mode == 124) {
            Vector forDelete = GameEngine.collectAll();
            return GameEngine.selectFromList(forDelete, mode, false);
        }
        return 0;
    }

    /**
     * Clears flag 217, sets slot 1672 and shows screen 4374 through replaceTree. initializeGame
     * calls this when flag 217 is set at start.
     */
    public static final void resetLoginState() {
        SlotStore.putInt(217, 0);
        SlotStore.putInt(1672, 1);
        Factory.replaceTree(Factory.createScreen(4374));
    }

    public static final void resetTitles() {
        SlotStore.clearRange(1481, 1483);
    }

    /**
     * Slot 1669 holds a status that poll case 44 shows as an error when nonzero. Slot 1482 holds a
     * result that moves case 44 to screen 73 and case 150 to 142 once it is set. Both are reset,
     * and slot 1481 gets a fresh vector.
     */
    public static final void clearPendingList() {
        SlotStore.putInt(1669, 0);
        SlotStore.clearSlot(1482);
        SlotStore.slots[1481] = ResourceManager.obtainVector();
    }

    public static final void setSessionData(ProtocolSession session, String token) {
        previousState = session;
        pendingName = token;
    }

    public static final void clearSessionData() {
        previousState = null;
        pendingName = null;
    }

    /**
     * Opcode 4128, with the payload written as a string.
     */
    public static final Buffer buildPayloadPacket(ProtocolSession session, String payload) {
        return GameEngine.buildPacket(session, 4128, new Buffer().writeString(payload));
    }

    /**
     * Screens 94 and 98. Looks through slots 62 down to 48 for the very String object of the label
     * (by identity, not equals) and overwrites the first match with the draft in slot 1441. With
     * no match, nothing changes.
     */
    public static final int replaceSavedEntry(String key) {
        String existing = SlotStore.getStr(1441);
        String lookup = key;
        int idx = 15;
        while (--idx >= 0) {
            if (SlotStore.getStr(idx + 48) != lookup) continue;
            SlotStore.putObject(idx + 48, existing);
            break;
        }
        return 0;
    }

    /**
     * Screen 86 moves the current entry to the picked group. A folder entry gives error 0x132;
     * otherwise the store checks the move from the entry's present group. A null pick just returns
     * command 4.
     */
    public static final int selectGroup(Object entry) {
        BaseNode contact = (BaseNode) entry;
        if (null != contact) {
            SyncEntry screen = SlotStore.getCurrentEntry();
            int result = screen.isFolder() ? 0x132 : screen.store.checkMoveContact(screen, screen.store.findGroupFor(screen), contact);
            if (0 != result) {
                return GameEngine.showError(result);
            }
        }
        return 4;
    }

    /**
     * Screen 97 centers the map on the region, using mode 3 when it is the node BaseNode reports
     * as selected and mode 11 otherwise.
     */
    public static final int selectRegion(Object data) {
        Config.clear();
        MapRegion entry = (MapRegion) data;
        Config.setCenter(entry.centerLon, entry.centerLat);
        Config.setMode(entry == BaseNode.getSelected() ? 3 : 11);
        return 0;
    }

    /**
     * Command 173 searches around the tracked object's position when a tracker is set, and around
     * the map center otherwise, at the zoom level in slot 39. It clears the pending-search flag
     * 1644, and command 6 follows.
     */
    public static final int findObjectsHere() {
        long x;
        long y;
        Scrollable refStore = Config.tracker;
        if (refStore != null) {
            x = refStore.getIndex();
            y = refStore.getOffset();
        } else {
            x = Config.centerX;
            y = Config.centerY;
        }
        SlotStore.putInt(1644, 0);
        ResourceKey.dispatchLongs(ServerRecord.buildQuery(SlotStore.getInt(39), ResourceManager.formatLongitude(x), ResourceManager.formatLatitude(y)), x, y);
        return 6;
    }

    /**
     * Screen 77. A connected account cannot be deleted (error 0x129). Otherwise it leaves the
     * account list, the layout refreshes, and command 25 follows.
     */
    public static final int confirmDelete() {
        ContactRoster item = SlotStore.getCurrentRoster();
        int error;
        if (item.isConnected()) {
            error = 0x129;
        } else {
            SlotStore.getVector(1402).removeElement(item);
            LayoutItem.refresh();
            error = 0;
        }
        if (0 != error) {
            return GameEngine.showError(0x129);
        }
        return 25;
    }

    /**
     * Screen 64: row 0 invites and row 1 blocks the current entry. A nonzero result becomes the
     * error screen, and success returns 4.
     */
    public static final int handlePrivacyMenu(int mode) {
        SyncEntry entry = SlotStore.getCurrentEntry();
        switch (mode) {
            case 0: {
                int err;
                if (0 != (err = entry.invite())) {
                    return GameEngine.showError(err);
                }
                return 4;
            }
            case 1: {
                int err;
                if (0 != (err = entry.block())) {
                    return GameEngine.showError(err);
                }
                return 4;
            }
        }
        return 0;
    }

    /**
     * Like buildGroupMenu, but each row reads "tier [mark/index]"; for example, tier T, mark 3 and
     * index 7 give "T [3/7]".
     */
    public static final void buildLayerMenu() {
        LayerTree tree = Factory.createScreen(0x1315);
        ProtocolSession session = SlotStore.getCurrentSession();
        Enumeration enumeration = session.mailFolders.elements();
        while (enumeration.hasMoreElements()) {
            Roster group = (Roster) enumeration.nextElement();
            if (group == session.lastGroup()) continue;
            Layer entry = Layer.create().icon(234).text(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(group.tier).append(' ').append('[')))
                    .append(Integer.toString(group.mark), 1, 0)
                    .text(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append('/').append(group.index).append(']')));
            entry.payload = group;
            tree.add(entry);
        }
        Factory.showTree(tree);
    }

    /**
     * Splits the address at its '@' (character 64) into the local part and the domain, written
     * after ints 0 and 1 respectively. The opcode is 0x1029, and the packet is queued together
     * with the boxed limit. An address without '@' makes substring(0, -1) throw.
     */
    public static final Buffer buildSearchPacket(ProtocolSession session, String address, int limit) {
        int at = address.indexOf(64);
        Buffer inner = new Buffer().writeInt(0).writeString(address.substring(0, at)).writeInt(1)
                .writeString(address.substring(at + 1));
        Buffer packet = GameEngine.buildPacket(session, 0x1029, inner);
        return session.enqueue(new Object[]{packet, ResourceKey.boxSmallInt(limit)});
    }

    /**
     * Screen 111 sends the picked entry a request URL built from the position, the zoom level in
     * slot 39 and the destination text in slot 1411. The tracked position is used only when the
     * tracker is enabled; otherwise the map center is used.
     */
    public static final int selectContact(Object data) {
        SyncEntry entry = (SyncEntry) data;
        String destination = SlotStore.getStr(1411);
        long x;
        long y;
        Scrollable refStore = Config.tracker;
        if (refStore != null && refStore.isEnabled()) {
            x = refStore.getIndex();
            y = refStore.getOffset();
        } else {
            x = Config.centerX;
            y = Config.centerY;
        }
        int err;
        if (0 != (err = entry.sendText(ResourceKey.buildRequestUrl(x, y, SlotStore.getInt(39), destination)))) {
            return GameEngine.showError(err);
        }
        return 0;
    }

    public static final int handleRegionSave(Object data) {
        SlotStore.putObject(43, ((Region) data).label());
        return 0;
    }

    /**
     * Screen 131, on the row labelled string 404: stops the running task, hides all overlays and
     * clears flag 253, resets the codec, and stamps MapSync.lastUpdate with the current time.
     */
    public static final int clearMap(String action) {
        if (SlotStore.getStr(404).equals(action)) {
            if (Config.activeTask != null) {
                Config.activeTask.cancel();
            }
            ResourceManager.hideAll(SlotStore.getVector(1567));
            SlotStore.putInt(253, 0);
            Codec.reset();
            Config.changed = true;
            MapSync.lastUpdate = System.currentTimeMillis();
            Config.changed = true;
        }
        return 0;
    }

    /**
     * A null payload leaves the draft unchanged.
     */
    public static final int appendQuote(Object value) {
        if (value != null) {
            SlotStore.putStringBuffer(1441, RecordCache.buildPrefix().append(value));
        }
        return 0;
    }

    /**
     * Screen 1. Key 0x0F wakes accounts: an error when there are none, the single one when there
     * is one, and with more it returns 0 so the screen's nextScreen applies. Key 3 picks any
     * account with autoSelect, and 0x98 picks a session. Key 0x0A returns RecordCache.getLimit().
     * Key 0x06 raises slot 1580, which the map screen reads to decide how keys and select act.
     */
    public static final int handleMainMenu(int key) {
        int N = GameEngine.countEntries();
        if (key == 0x0F) {
            if (N == 0) {
                return GameEngine.showError(0x232);
            }
            if (N == 1) {
                GameEngine.notifyAllItems();
                return 4;
            }
        } else {
            if (key == 0x03) {
                Vector list = GameEngine.collectAll();
                int result = GameEngine.selectFromList(list, 3, true);
                if (result != 0x27) {
                    return result;
                }
                list.insertElementAt(list, 0);
                return 0x27;
            }
            if (key == 0x98) {
                return GameEngine.selectFromList(GameEngine.getSessions(), 0x98, true);
            }
        }
        if (key == 0x0A) {
            return RecordCache.getLimit();
        }
        if (key == 0x06) {
            SlotStore.putInt(1580, 1);
        }
        return 0;
    }

    /**
     * Pending requests are pairs of {value, boxed kind}. Each one of kind 17 has its value
     * replaced by valueToApply, boxed, before BaseNode.executeOp runs.
     */
    public static final void updateCounts(Client client, Buffer msg, int valueToApply) {
        Vector builders = client.pendingRequests;
        int i = builders.size();
        while (--i >= 0) {
            Object[] builder = (Object[]) builders.elementAt(i);
            if (((Integer) builder[1]).intValue() == 17) {
                builder[0] = ResourceKey.boxSmallInt(valueToApply);
            }
        }
        BaseNode.executeOp(client, msg, valueToApply, 0);
    }

    /**
     * Screen 118 sends the text in slot 43 to the picked entry; handleMapKey or handleRegionSave
     * sets that text from a region label.
     */
    public static final int selectPendingTarget(Object entry) {
        int err;
        if (0 != (err = ((SyncEntry) entry).sendText(SlotStore.getStr(43)))) {
            return GameEngine.showError(err);
        }
        return 0;
    }

    /**
     * While slot 1406 holds profiles, the header shows an icon that opens screen 36, and timer 5
     * keeps the header redrawing.
     */
    public static final boolean hasItems() {
        return SlotStore.getVector(1406).size() != 0;
    }

    public static final void removeProfile(ProtocolSession entry) {
        SlotStore.getVector(1406).removeElement(entry);
        LayoutItem.layout();
    }

    public static final void clearProfiles() {
        SlotStore.getVector(1406).removeAllElements();
        LayoutItem.layout();
    }

    /**
     * ORs the states of all visible entries in slot 1405. A nonzero result shows the rightmost
     * header icon, which opens screen 4, and keeps the header redrawing every second.
     */
    public static final int sumFlags() {
        int total = 0;
        Vector list = SlotStore.getVector(1405);
        int i = list.size();
        while (--i >= 0) {
            total |= ((SyncEntry) list.elementAt(i)).state;
        }
        return total;
    }

    /**
     * The list never holds duplicates, and layout runs only when an entry is actually added.
     */
    public static final void addVisibleEntry(SyncEntry item) {
        GameEngine.vibrateIfEnabled();
        Vector list = SlotStore.getVector(1405);
        if (!list.contains(item)) {
            list.addElement(item);
            LayoutItem.layout();
        }
    }

    public static final void removeVisibleEntry(SyncEntry item) {
        Vector list = SlotStore.getVector(1405);
        if (list.contains(item)) {
            Utility.removeElement(list, item);
            LayoutItem.layout();
        }
    }

    /**
     * True when any visible entry belongs to this contact's store. A null contact is never
     * visible.
     */
    public static final boolean isContactVisible(ContactRoster entry) {
        if (entry != null) {
            Vector items = SlotStore.getVector(1405);
            int i = items.size();
            while (--i >= 0) {
                if (((SyncEntry) items.elementAt(i)).store == entry) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Gives 0x4000 for a null contact or for one that has a visible entry, and the contact's own
     * flags code otherwise.
     */
    public static final int getContactMask(ContactRoster entry) {
        if (entry == null) {
            return 0x4000;
        }
        Vector items = SlotStore.getVector(1405);
        int i = items.size();
        while (--i >= 0) {
            if (((SyncEntry) items.elementAt(i)).store != entry) continue;
            return 0x4000;
        }
        return entry.getFlagsCode();
    }

    /**
     * runLoop calls this for entries idle for more than 10000 ms. dirty then makes the next pass
     * on screen 4 commit the sync.
     */
    public static final void closeEntry(SyncEntry item) {
        item.close();
        SlotStore.getVector(1404).removeElement(item);
        dirty = true;
    }

    /**
     * Adds value to the contact's even attributes (0, 2, 4, 6) and to group 0's sent counters,
     * slots 2, 4, 6 and 8, one per role. nextMask runs first, so a new stamp resets the periodic
     * counters before this count lands.
     */
    public static final void setContactFlag(ContactRoster entry, int value) {
        entry.setStatus(GameEngine.nextMask());
        for (int idx = 0; idx < 8; idx += 2) {
            entry.attributes[idx] += value;
        }
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 2, value);
        }
    }

    public static final void setContactFlagFrom(ContactRoster entry, Buffer msg) {
        GameEngine.setContactFlag(entry, msg.length);
    }

    public static final void setContactCounts(ContactRoster entry, Buffer msg) {
        GameEngine.setContactCount(entry, msg.length);
    }

    /**
     * Int form of `setContactCounts`, like `setContactFlag` is of `setContactFlagFrom`.
     */
    public static final void setContactCount(ContactRoster entry, int value) {
        // The received side: attributes 1, 3, 5 and 7, and slots 3, 5, 7 and 9.
        entry.setStatus(GameEngine.nextMask());
        for (int idx = 0; idx < 8; idx += 2) {
            entry.attributes[idx + 1] += value;
        }
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 3, value);
        }
    }

    /**
     * Group 1 counters: sent in slots 10, 12, 14 and 16; countTilesReceived adds to 11, 13, 15 and
     * 17.
     */
    public static final void countTilesSent(int value) {
        GameEngine.nextMask();
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 10, value);
        }
    }

    public static final void countTilesReceived(int value) {
        GameEngine.nextMask();
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 11, value);
        }
    }

    /**
     * Group 2 counters: sent in slots 18 to 24 (even); countMapReceived adds to 19 to 25 (odd).
     */
    public static final void countMapSent(int value) {
        GameEngine.nextMask();
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 18, value);
        }
    }

    public static final void countMapReceived(int value) {
        GameEngine.nextMask();
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 19, value);
        }
    }

    /**
     * Group 3 counters: sent in slots 26, 28, 30 and 32.
     */
    public static final void countWebSent(int value) {
        GameEngine.nextMask();
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 26, value);
        }
    }

    /**
     * Adds a fixed 255 to each of group 3's received slots, the same slots that countWebReceived
     * fills.
     */
    public static final void countWebConnection() {
        GameEngine.nextMask();
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 27, 255);
        }
    }

    /**
     * Received bytes of group 3 (slots 27, 29, 31, 33). The plain HTTP fetches that count their
     * connection with `countWebConnection` (+255) count the body with this.
     */
    public static final void countWebReceived(int value) {
        GameEngine.nextMask();
        for (int idx = 0; idx < 8; idx += 2) {
            SlotStore.addInt(idx + 27, value);
        }
    }

    /**
     * Slot = 2 + group × 8 + role × 2 + idx, with idx 0 for sent and 1 for received, four groups
     * and four roles. Example: group 1, role 2, received is 2 + 8 + 4 + 1 = 15. Each count method
     * adds the same amount to all four roles; the roles differ in when they reset: role 0 at each
     * start, roles 1 and 2 in nextMask, and role 3 only through clearTraffic.
     */
    public static final int getTraffic(int group, int role, int idx) {
        return SlotStore.getInt(2 + (group << 3) + (role << 1) + idx);
    }

    /**
     * Sums the four groups for one role and one direction.
     */
    public static final int getTrafficTotal(int role, int idx) {
        return GameEngine.getTraffic(0, role, idx) + GameEngine.getTraffic(1, role, idx) + GameEngine.getTraffic(2, role, idx)
                + GameEngine.getTraffic(3, role, idx);
    }

    /**
     * The only reset of role 3 in this class.
     */
    public static final void clearTraffic(int group, int role, int idx) {
        SlotStore.putInt(2 + (group << 3) + (role << 1) + idx, 0);
    }

    // Resets the counters when the stamp changes; the upper pair only when the stamp's high part changes.
    private static final int nextMask() {
        // getToday gives the stamp, and slot 1 holds the last stamp seen.
        int mask = SlotStore.getToday();
        int current = SlotStore.getInt(1);
        if (mask != current) {
            for (int group = 0; group < 4; ++group) {
                int offset = group << 3;
                SlotStore.putInt(offset + 4, 0);
                SlotStore.putInt(offset + 5, 0);
                // Example: stamps 0x0102 and 0x0103 share 0x01 after >>> 8, so only role 1
                // (offsets 4 and 5) resets. Going from 0x0102 to 0x0201 also resets role 2
                // (offsets 6 and 7).
                if ((mask >>> 8) == (current >>> 8)) continue;
                SlotStore.putInt(offset + 6, 0);
                SlotStore.putInt(offset + 7, 0);
            }
            SlotStore.putInt(1, mask);
            return mask;
        }
        return mask;
    }

    /**
     * Rebuilds the account list in slot 1402 from the stored records. Each record starts with a
     * tag whose low three bits choose the type (0 for a session, 1 for a client, others for
     * nothing) and whose bit 8 says that saved counters follow.
     */
    private static void loadRecords() {
        Vector entries = ResourceManager.obtainVector();
        Buffer source = ResourceManager.readRecords(SlotStore.intToKey(6513505));
        try {
            while (source.length > 0) {
                ContactRoster parsed = null;
                byte flags = source.readTag();
                switch (flags & 7) {
                    case 0: {
                        entries.addElement(parsed = new ProtocolSession(source));
                        break;
                    }
                    case 1: {
                        entries.addElement(parsed = new Client(source));
                        break;
                    }
                    default:
                        break;
                }
                // A counters bit on an unknown type leaves parsed null, so readCounters throws and
                // reading stops at that record.
                if ((flags & 8) != 0) {
                    parsed.readCounters(source);
                }
            }
        } catch (Throwable throwable) {
        }
        // Any read error ends the load early. Accounts already read are kept, and initialized is
        // set in every case.
        SlotStore.slots[1402] = entries;
        initialized = true;
    }

    public static final int countEntries() {
        return SlotStore.getVector(1402).size();
    }

    public static final ContactRoster getEntry(int idx) {
        return (ContactRoster) SlotStore.getVector(1402).elementAt(idx);
    }

    /**
     * Writes every account, with its counters, into one buffer (20480 bytes reserved) and saves it
     * under the same key that loadRecords reads, passing compact through. Popping empties slot
     * 1402, so this must run last at shutdown. A write error is swallowed, and that save does not
     * happen.
     */
    private static void initState(boolean compact) {
        try {
            Buffer payload = new Buffer();
            payload.reserve(20480);
            Vector list = SlotStore.getVector(1402);
            while (list.size() > 0) {
                ((ContactRoster) Utility.popFirst(list)).writeState(payload, compact).writeCounters(payload);
            }
            ResourceManager.saveRecords(SlotStore.intToKey(6513505), payload, compact);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Adds an account of type 0 (session) or 1 (client), or renames node when one is given. An
     * empty label gives 0x12A and an empty address 0x12F. A label already used by another account
     * of the same type gives 0x130. Renaming an account to its own name passes, since existing is
     * then node itself.
     */
    public static final int addContactEntry(int type, ContactRoster node, String label, String address) {
        if (label.length() == 0) {
            return 0x12A;
        }
        if (address.length() == 0) {
            return 0x12F;
        }
        Vector list = SlotStore.getVector(1402);
        int size = list.size();
        ContactRoster existing = null;
        while (--size >= 0) {
            ContactRoster current = (ContactRoster) list.elementAt(size);
            // The type is compared with the flags field and the label with the name; the search
            // runs from the end.
            if (type != current.flags || !label.equals(current.name)) continue;
            existing = current;
            break;
        }
        if (node != null) {
            if (existing != null && existing != node) {
                return 0x130;
            }
            return node.setIdentity(label, address);
        }
        if (existing != null) {
            return 0x130;
        }
        Vector vector = SlotStore.getVector(1402);
        Vector targets = SlotStore.getVector(1402);
        int contactCount = targets.size();
        // the new entry takes the lowest id not yet in use
        int id = 0;
        while (true) {
            boolean taken = false;
            int i = contactCount;
            while (--i >= 0) {
                // Example: with ids 0, 1 and 3 in use, the first free id is 2.
                if (((ContactRoster) targets.elementAt(i)).kind == id) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                // A type other than 0 or 1 adds nothing, but the layout still refreshes and
                // success is reported.
                switch (type) {
                    case 0: {
                        vector.addElement(new ProtocolSession(id, label, address));
                        break;
                    }
                    case 1: {
                        vector.addElement(new Client(id, label, address));
                        break;
                    }
                    default:
                        break;
                }
                LayoutItem.refresh();
                return 0;
            }
            id++;
        }
    }

    /**
     * Exact name match, searched from the end so that the last match wins; null when there is
     * none.
     */
    public static final ContactRoster findContactByName(String value) {
        Vector list = SlotStore.getVector(1402);
        int n = list.size();
        while (--n >= 0) {
            ContactRoster contact = (ContactRoster) list.elementAt(n);
            if (!value.equals(contact.name)) continue;
            return contact;
        }
        return null;
    }

    /**
     * Copies the ProtocolSession accounts into a fresh vector from ResourceManager. Inserting at 0
     * while walking backwards keeps their stored order; collectAllVisible and collectAll work the
     * same way.
     */
    public static final Vector getSessions() {
        Vector list = ResourceManager.obtainVector();
        Vector source = SlotStore.getVector(1402);
        int i = source.size();
        while (--i >= 0) {
            Object contact = source.elementAt(i);
            if (!(contact instanceof ProtocolSession)) continue;
            list.insertElementAt(contact, 0);
        }
        return list;
    }

    /**
     * Keeps the connected sessions. Removal walks backwards so that indexes stay valid.
     */
    public static final Vector collectConnected() {
        Vector list = GameEngine.getSessions();
        int i = list.size();
        while (--i >= 0) {
            ProtocolSession segment = (ProtocolSession) list.elementAt(i);
            if (segment.isConnected()) continue;
            list.removeElementAt(i);
        }
        return list;
    }

    /**
     * Keeps sessions whose mailFolderCount() is not 0 and drops the rest.
     */
    public static final Vector collectRemovable() {
        Vector list = GameEngine.getSessions();
        int i = list.size();
        while (--i >= 0) {
            ProtocolSession segment = (ProtocolSession) list.elementAt(i);
            if (segment.mailFolderCount() != 0) continue;
            list.removeElementAt(i);
        }
        return list;
    }

    /**
     * Total folder count across all sessions; the temporary vector goes back to ResourceManager.
     */
    public static final int sumBlockUnits() {
        int total = 0;
        Vector list = GameEngine.getSessions();
        int i = list.size();
        while (--i >= 0) {
            total += ((ProtocolSession) list.elementAt(i)).mailFolderCount();
        }
        ResourceManager.recycleVector(list);
        return total;
    }

    /**
     * Only Client accounts, in stored order.
     */
    public static final Vector collectAllVisible() {
        Vector list = ResourceManager.obtainVector();
        Vector source = SlotStore.getVector(1402);
        int i = source.size();
        while (--i >= 0) {
            Object contact = source.elementAt(i);
            if (!(contact instanceof Client)) continue;
            list.insertElementAt(contact, 0);
        }
        return list;
    }

    public static final Vector collectAll() {
        Vector list = ResourceManager.obtainVector();
        Vector source = SlotStore.getVector(1402);
        int i = source.size();
        while (--i >= 0) {
            list.insertElementAt(source.elementAt(i), 0);
        }
        return list;
    }

    /**
     * Each account stays active if connected and connects otherwise; the return values are
     * ignored.
     */
    private static void notifyAllItems() {
        int i = SlotStore.getVector(1402).size();
        while (--i >= 0) {
            ContactRoster entry = GameEngine.getEntry(i);
            if (entry.isConnected()) {
                entry.requireActive();
                continue;
            }
            entry.connect();
        }
    }

    /**
     * Flattens every account's contacts. Each account's vector is read backwards, so contacts come
     * out reversed within an account, and that vector is then recycled.
     */
    public static final Vector collectChildren() {
        Vector result = ResourceManager.obtainVector();
        Vector entries = SlotStore.getVector(1402);
        int n = entries.size();
        while (--n >= 0) {
            Vector children = ((ContactRoster) entries.elementAt(n)).listAllContacts();
            int c = children.size();
            while (--c >= 0) {
                result.addElement(children.elementAt(c));
            }
            ResourceManager.recycleVector(children);
        }
        return result;
    }

    /**
     * With null, returns every group of every account. With an account, returns only its groups
     * other than the pending, transient, main and blocked ones.
     */
    public static final Vector collectForContact(ContactRoster entry) {
        if (entry == null) {
            Vector result = ResourceManager.obtainVector();
            int i = GameEngine.countEntries();
            while (--i >= 0) {
                ContactRoster contact = GameEngine.getEntry(i);
                int c = contact.groups.size();
                while (--c >= 0) {
                    result.addElement(contact.getGroup(c));
                }
            }
            return result;
        }
        Vector result = ResourceManager.obtainVector();
        int i = GameEngine.countEntries();
        while (--i >= 0) {
            ContactRoster contact = GameEngine.getEntry(i);
            if (contact != entry) continue;
            int c = contact.groups.size();
            while (--c >= 0) {
                BaseNode slot;
                if ((slot = contact.getGroup(c)) == contact.pendingGroup || slot == contact.transientGroup
                        || slot == contact.mainGroup || slot == contact.blockedGroup)
                    continue;
                result.addElement(slot);
            }
        }
        return result;
    }

    /**
     * Creates the lock before anything else and holds it through the whole start, so a runLoop
     * pass waits until the slots are ready.
     */
    private static void initializeGame(Object context, int width, int height, long initialTime) {
        Object obj = new Object();
        lock = obj;
        synchronized (obj) {
            // SlotStore.init comes first, because every later step reads or writes slots.
            SlotStore.init(context);
            SlotStore.clearRange(828, 842);
            SlotStore.clearRange(1195, 1196);
            SlotStore.slots[1537] = ResourceManager.obtainVector();
            SlotStore.slots[1434] = ResourceManager.obtainVector();
            Factory.init();
            SlotStore.slots[1405] = ResourceManager.obtainVector();
            SlotStore.slots[1406] = ResourceManager.obtainVector();
            SlotStore.slots[1521] = ResourceManager.obtainVector();
            SlotStore.slots[1522] = ResourceManager.obtainVector();
            new BackgroundTask(3);
            // The visible (1405) and profile (1406) lists exist before the accounts load. The
            // ticking list (1409) is created right after, so updateTickerState can size it.
            GameEngine.loadRecords();
            SlotStore.slots[1409] = ResourceManager.obtainVector();
            GameEngine.updateTickerState();
            SlotStore.slots[1404] = ResourceManager.obtainVector();
            ResourceKey.reset();
            ResourceKey.unpackResources();
            // Role 0 of each traffic group, both sent and received, starts from zero at every
            // start.
            SlotStore.putInt(2, 0);
            SlotStore.putInt(3, 0);
            SlotStore.putInt(10, 0);
            SlotStore.putInt(11, 0);
            SlotStore.putInt(18, 0);
            SlotStore.putInt(19, 0);
            SlotStore.putInt(26, 0);
            SlotStore.putInt(27, 0);
            SlotStore.slots[1568] = ResourceManager.obtainVector();
            RecordCache.totalRecordSize();
            Screen screen = new Screen(width, height);
            SlotStore.slots[1535] = screen;
            SlotStore.putLong(1695, initialTime);
            SlotStore.clearRange(328, 329);
            LayoutItem.refresh();
            // Timer 0 starts the backlight countdown.
            GameEngine.setTimer(0, GameEngine.getBacklightTimeout());
            // Flag 217 leads to the login screen. With no accounts, screen 4749 opens. Otherwise,
            // with setting 115 on, every account is queued for connecting (poll case 25 then
            // offers command 122), and SyncUtil starts.
            if (SlotStore.getBool(217)) {
                GameEngine.resetLoginState();
            } else {
                int count = GameEngine.countEntries();
                if (count == 0) {
                    Factory.replaceTree(Factory.createScreen(4749));
                    GameEngine.resetCycle();
                } else {
                    if (SlotStore.getBool(115)) {
                        while (--count >= 0) {
                            GameEngine.addToPending(GameEngine.getEntry(count));
                        }
                    }
                    SyncUtil.start();
                    GameEngine.resetCycle();
                }
            }
            new BackgroundTask(14);
            new BackgroundTask(0);
        }
    }

    /**
     * Passes repeat, each followed by a 25 ms sleep, or 500 ms once timer 3 is due, until
     * shuttingDown. The body runs under lock; the platform request, exit, redraw and sleep come
     * after it, outside the lock. The outer catch swallows every error, so one failing pass does
     * not end the loop.
     */
    public static final void runLoop() {
        while (!shuttingDown) {
            try {
                synchronized (lock) {
                    // Tested again inside the lock, because the shutdown constructor may have set
                    // shuttingDown while this pass waited.
                    if (!shuttingDown) {
                        SlotStore.updateTime();
                        ResourceKey.refreshClock();
                        // Once more than 600 ms have passed with Screen.pressed false and a press
                        // time still set, a single {8, x, y} event for that point is posted. Older
                        // type-8 events are first removed from the queue in slot 1428, under the
                        // queue's monitor, and pressTime is zeroed so this fires once per press.
                        if (!Screen.pressed && Screen.pressTime != 0L && System.currentTimeMillis() - Screen.pressTime > 600L) {
                            int pressX = Screen.pressX;
                            int pressY = Screen.pressY;
                            Vector pendingEvents = SlotStore.getVector(1428);
                            synchronized (pendingEvents) {
                                int eventIdx = pendingEvents.size();
                                while (--eventIdx >= 0) {
                                    Object queued;
                                    if ((queued = pendingEvents.elementAt(eventIdx)) instanceof int[] && ((int[]) queued)[0] == 8) {
                                        pendingEvents.removeElementAt(eventIdx);
                                    }
                                }
                                MapSync.post(new int[]{8, pressX, pressY});
                            }
                            Screen.pressTime = 0L;
                        }
                        Vector entries = SlotStore.getVector(1402);
                        int entryIdx = entries.size();
                        while (--entryIdx >= 0) {
                            ContactRoster contact = (ContactRoster) entries.elementAt(entryIdx);
                            try {
                                // Accounts with a positive state other than 100 are kept in the
                                // ticking list (slot 1409), and all others taken out;
                                // updateTickerState resizes the ticker on each change.
                                if (contact.state > 0 && contact.state != 100) {
                                    Vector ticking;
                                    if (!(ticking = SlotStore.getVector(1409)).contains(contact)) {
                                        ticking.addElement(contact);
                                        GameEngine.updateTickerState();
                                    }
                                } else {
                                    Vector ticking;
                                    if ((ticking = SlotStore.getVector(1409)).contains(contact)) {
                                        Utility.removeElement(ticking, contact);
                                        GameEngine.updateTickerState();
                                    }
                                }
                                // Every account gets onReset() on every pass; a throw here becomes
                                // a failure report.
                                contact.onReset();
                            } catch (Throwable error) {
                                Throwable cause;
                                // ConnectionNotFoundException is tested before IOException, its
                                // superclass, so it gets its own text. Other causes get text 457,
                                // and a missing cause gets 1083.
                                String reason = null == (cause = contact.connection.failure) ? SlotStore.getStr(1083)
                                        : ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(cause).append(SlotStore.getStr(1078))
                                        .append(SlotStore.getStr(cause instanceof IllegalArgumentException ? 1079
                                        : cause instanceof ConnectionNotFoundException ? 1080
                                        : cause instanceof IOException ? 1081
                                        : cause instanceof SecurityException ? 1082 : 457)));
                                StringBuffer sb = ResourceManager.obtainBuffer().append(SlotStore.getStr(449)).append(contact)
                                        .append(SlotStore.getStr(450)).append(reason);
                                MapSync.post(ResourceManager.releaseBuffer(sb));
                                // The account is marked failed (state -1, connection state 3) with
                                // the failure time, so the next pass takes it off the ticking
                                // list.
                                contact.connection.state = 3;
                                contact.state = -1;
                                contact.phase = contact.currentTime();
                            }
                        }
                        int now = SlotStore.getInt(1694);
                        Vector openEntries = SlotStore.getVector(1404);
                        int openIdx = openEntries.size();
                        while (--openIdx >= 0) {
                            SyncEntry openEntry;
                            // Open entries in slot 1404 whose mode value is more than 10000 ms
                            // from the clock in slot 1694 are closed. Walking backwards lets
                            // closeEntry remove them safely.
                            if (Utility.abs(now - (openEntry = (SyncEntry) openEntries.elementAt(openIdx)).mode) > 10000) {
                                GameEngine.closeEntry(openEntry);
                            }
                        }
                        // A pending commit runs only on screen 4 and at most once per second,
                        // throttled by timer 1.
                        if (dirty && Factory.current().id == 4 && GameEngine.isTimerDue(1)) {
                            dirty = false;
                            SlotStore.getStr(1400);
                            SyncUtil.commitSync();
                            SlotStore.clearSlot(1400);
                            GameEngine.setTimer(1, 1000L);
                        }
                        Vector queue = SlotStore.getVector(1428);
                        // One queued event per pass, oldest first.
                        Object event = queue.size() > 0 ? Utility.popFirst(queue) : null;
                        if (event == null) {
                            // no queued input: let the current screen poll its state
                            LayerTree tree = Factory.current();
                            Layer activeLayer = Factory.selectedLayer();
                            Object payload = activeLayer == null ? null : activeLayer.payload;
                            String activeLabel = activeLayer == null ? null : activeLayer.label;
                            int rc = 0;
                            // The chosen value is a command code: 12 closes the frame, any other
                            // nonzero value runs through CommandDispatcher, and 0 does nothing.
                            switch (Factory.current().id) {
                                case 4: {
                                    rc = SyncUtil.syncFieldValues(tree, payload);
                                    break;
                                }
                                case 6: {
                                    long nowTime;
                                    // Slot 1718 holds the last frame time and moves only after 45
                                    // ms have passed. The comparisons with nowTime below therefore
                                    // mean "this pass is a frame".
                                    if ((nowTime = System.currentTimeMillis()) - SlotStore.getLong(1718) > 45L) {
                                        SlotStore.putLong(1718, nowTime);
                                    }
                                    // When timer 10 is due and tracking is on, header mode with
                                    // setting 280 on sends new map bounds if the center lies
                                    // outside the viewport bounds or the zoom level differs from
                                    // the viewport's; the map then refreshes.
                                    if (GameEngine.isTimerDue(10) && Config.tracking) {
                                        if (SlotStore.getBool(276)
                                                && !(Config.centerX >= Viewport.minX && Config.centerX <= Viewport.maxX
                                                && Config.centerY <= Viewport.maxY && Config.centerY >= Viewport.minY
                                                && SlotStore.getInt(39) == Viewport.level)
                                                && SlotStore.getBool(280)) {
                                            MapSync.sendMapBounds();
                                        }
                                        Config.refresh(false);
                                    }
                                    int panDirection;
                                    // Slot 1726 holds the pan direction, -1 for none. On a frame
                                    // pass, unless slot 1715 is set, the center moves nine times
                                    // the per-pixel scale, rounded down: level 17 steps 1194329 /
                                    // 1000000 × 9 = 9, and level 10 steps 152 × 9 = 1368.
                                    // Directions 0 and 1 move x up and down, and 2 and 3 move y.
                                    // Timer 10 is re-armed for 500 ms, so the tracking refresh
                                    // waits until panning pauses.
                                    if ((panDirection = SlotStore.getInt(1726)) >= 0 && SlotStore.getLong(1718) == nowTime && !SlotStore.getBool(1715)) {
                                        SlotStore.putLong(1720, Config.centerX);
                                        SlotStore.putLong(1722, Config.centerY);
                                        int level = SlotStore.getInt(39);
                                        long panStep = GameEngine.scaleBase(level) / GameEngine.scaleDivisor(level) * 9L;
                                        switch (panDirection) {
                                            case 0:
                                                SlotStore.putLong(1720, SlotStore.getLong(1720) + panStep);
                                                break;
                                            case 1:
                                                SlotStore.putLong(1720, SlotStore.getLong(1720) - panStep);
                                                break;
                                            case 2:
                                                SlotStore.putLong(1722, SlotStore.getLong(1722) + panStep);
                                                break;
                                            case 3:
                                                SlotStore.putLong(1722, SlotStore.getLong(1722) - panStep);
                                                break;
                                            default:
                                                break;
                                        }
                                        Config.setCenter(SlotStore.getLong(1720), SlotStore.getLong(1722));
                                        GameEngine.setTimer(10, 500L);
                                        Config.update();
                                    }
                                    if (SlotStore.getLong(1718) == nowTime) {
                                        Config.redraw();
                                    }
                                    // With setting 277 on, every 300000 ms: pending map data is
                                    // evicted, keys of kind 3 are dropped from slot 1545, and
                                    // BackgroundTask 6 starts.
                                    if (SlotStore.getBool(277) && GameEngine.tryArmTimer(7, 300000L)) {
                                        GameEngine.setTimer(7, 300000L);
                                        GameMap.evictPending();
                                        Vector keys = SlotStore.getVector(1545);
                                        int keyIdx = keys.size();
                                        while (--keyIdx >= 0) {
                                            ResourceKey record = (ResourceKey) keys.elementAt(keyIdx);
                                            if (3 == record.kind) {
                                                keys.removeElementAt(keyIdx);
                                            }
                                        }
                                        Config.changed = true;
                                        new BackgroundTask(6);
                                    }
                                    if (SlotStore.getBool(1715)) {
                                        redrawNeeded = true;
                                    }
                                    boolean tapped;
                                    // A pending map tap takes priority over GameMap.step and is
                                    // consumed here, giving command 113.
                                    if (Config.pendingTap) {
                                        Config.pendingTap = false;
                                        tapped = true;
                                    } else {
                                        tapped = false;
                                    }
                                    rc = tapped ? 113 : GameMap.step();
                                    break;
                                }
                                case 13: {
                                    Object[] request = (Object[]) SlotStore.slots[1433];
                                    Object requestError;
                                    if ((requestError = request[0]) != null) {
                                        GameEngine.showTextError(new StringBuffer().append(SlotStore.getStr(521)).append(requestError).toString());
                                        rc = 0;
                                    } else {
                                        String text;
                                        // Reads as (text set and empty) or element 3 present.
                                        if ((text = (String) request[20]) != null && Utility.length(text) == 0 || request[3] != null) {
                                            rc = ImageCanvas.submit(request);
                                        } else {
                                            rc = 0;
                                        }
                                    }
                                    break;
                                }
                                case 25: {
                                    rc = SlotStore.slots[1452] != null ? 122 : 0;
                                    break;
                                }
                                case 37: {
                                    Object[] reply;
                                    if ((reply = BackgroundTask.decode(MapSync.takeReply())) != null) {
                                        // Screens 37 and 38 cycle. Case 37 waits for the folder
                                        // reply and then goes to the screen in slot 1675; case 38
                                        // asks again through 37 whenever the session is modified.
                                        int nextScreen = SlotStore.getInt(1675);
                                        int replyError;
                                        if ((replyError = MapSync.errorCode(reply)) != 0) {
                                            rc = replyError;
                                        } else {
                                            SlotStore.getCurrentSession().loadGroups(MapSync.takeValidated());
                                            rc = nextScreen;
                                        }
                                    } else {
                                        rc = 0;
                                    }
                                    break;
                                }
                                case 38: {
                                    // the folder list follows the service: asked again (37) when the counts changed since (leaving a folder's list, a sent mail, new mail)
                                    if (SlotStore.getCurrentSession().modified) {
                                        SlotStore.putInt(1675, 38);
                                        rc = 37;
                                    }
                                    break;
                                }
                                case 40: {
                                    SyncEntry screen = SlotStore.getCurrentEntry();
                                    // Command 40 is issued again while the entry still has a state
                                    // or needs saving.
                                    rc = screen.state != 0 || screen.needsSave ? 40 : 0;
                                    break;
                                }
                                case 41: {
                                    Object[] reply;
                                    if ((reply = BackgroundTask.decode(MapSync.takeReply())) != null) {
                                        int replyError;
                                        if ((replyError = MapSync.errorCode(reply)) != 0) {
                                            rc = replyError;
                                        } else {
                                            Object result = MapSync.takeValidated();
                                            ProtocolSession session = SlotStore.getCurrentSession();
                                            Roster group;
                                            // A reply for the last group is stored with putItems,
                                            // and one for any other group with readKeys; screen 43
                                            // follows.
                                            if ((group = session.findGroupById(SlotStore.getInt(1676))) != session.lastGroup()) {
                                                group.readKeys(result);
                                            } else {
                                                group.putItems(result);
                                            }
                                            rc = 43;
                                        }
                                    } else {
                                        rc = 0;
                                    }
                                    break;
                                }
                                case 42: {
                                    rc = ResourceManager.refreshEntries();
                                    break;
                                }
                                case 43: {
                                    SlotStore.putInt(1677, tree.scroll);
                                    SlotStore.putObject(1509, activeLabel);
                                    if (activeLabel != null) {
                                        ProtocolSession session = SlotStore.getCurrentSession();
                                        Roster group;
                                        // A tap on the label that is the group's first key object
                                        // (compared by identity) and not its last key enables the
                                        // group and fetches again through 41.
                                        if ((group = session.findGroupById(SlotStore.getInt(1676))) != session.lastGroup()
                                                && !activeLabel.equals(group.lastKey) && activeLabel == group.firstKey()) {
                                            group.setEnabled(true);
                                            rc = 41;
                                        } else {
                                            rc = 0;
                                        }
                                    } else {
                                        rc = 0;
                                    }
                                    break;
                                }
                                case 44: {
                                    int status;
                                    // A status in slot 1669 is shown as an error; otherwise a
                                    // result in slot 1482 moves on to screen 73.
                                    if (0 != (status = SlotStore.getInt(1669))) {
                                        rc = GameEngine.showError(status);
                                    } else {
                                        rc = SlotStore.slots[1482] == null ? 0 : 73;
                                    }
                                    break;
                                }
                                case 48: {
                                    rc = RecordCache.refreshRoster();
                                    break;
                                }
                                // Case 55 saves and releases resources, then falls through to case
                                // 178, leaving rc at 0. The exit happens after the lock is
                                // released, where exitRequested destroys the MIDlet.
                                case 55: {
                                    GameMap.saveState();
                                    GameEngine.stopPlatformThreads();
                                    ResourceKey.releaseTables();
                                    System.gc();
                                    try {
                                        Thread.sleep(50);
                                    } catch (Throwable sleepError) {
                                    }
                                    gcRequested = true;
                                    exitRequested = true;
                                }
                                case 178: {
                                    rc = 0;
                                    break;
                                }
                                case 57: {
                                    rc = ((Object[]) SlotStore.slots[1433])[0] == null ? 0 : 59;
                                    break;
                                }
                                case 63: {
                                    rc = GameEngine.checkMemoryPressure();
                                    break;
                                }
                                case 65: {
                                    rc = ResourceKey.trimTextBoxToLimit();
                                    break;
                                }
                                case 72: {
                                    rc = ResourceManager.syncFlags();
                                    break;
                                }
                                case 78: {
                                    rc = MapSync.runSyncCycle();
                                    break;
                                }
                                case 81: {
                                    Object[] reply;
                                    if ((reply = BackgroundTask.decode(MapSync.takeReply())) != null) {
                                        int replyError;
                                        if ((replyError = MapSync.errorCode(reply)) != 0) {
                                            rc = replyError;
                                        } else {
                                            Roster group = SlotStore.getCurrentSession().lastGroup();
                                            group.loadKeys((Vector) MapSync.takeValidated());
                                            if (group.keys.size() == 0) {
                                                rc = GameEngine.showError(774);
                                            } else {
                                                SlotStore.putInt(1676, group.priority);
                                                rc = 41;
                                            }
                                        }
                                    } else {
                                        rc = 0;
                                    }
                                    break;
                                }
                                case 82: {
                                    Object[] reply;
                                    int replyError;
                                    // A reply error code is passed on. A validated value equal to
                                    // string 1201 shows error 958; any other value moves to 83.
                                    rc = (reply = BackgroundTask.decode(MapSync.takeReply())) != null
                                            ? (replyError = MapSync.errorCode(reply)) != 0 ? replyError
                                            : MapSync.takeValidated().equals(SlotStore.getStr(1201)) ? GameEngine.showError(958) : 83
                                            : 0;
                                    break;
                                }
                                case 85:
                                case 145: {
                                    rc = SlotStore.slots[1479] == null ? 0 : 96;
                                    break;
                                }
                                case 102:
                                case 107: {
                                    rc = ((Object[]) SlotStore.slots[1433])[2] == null ? 0 : 106;
                                    break;
                                }
                                case 150: {
                                    rc = SlotStore.slots[1482] == null ? 0 : 142;
                                    break;
                                }
                                case 160: {
                                    // Only after 5000 ms since ResourceKey.timestamp does the
                                    // pending error check decide the command; before that, nothing
                                    // happens.
                                    rc = System.currentTimeMillis() - ResourceKey.timestamp > 5000L ? ResourceKey.checkPendingError() : 0;
                                    break;
                                }
                                case 161: {
                                    rc = GameMap.step();
                                    break;
                                }
                                case 165: {
                                    Object[] request = (Object[]) SlotStore.slots[1433];
                                    Object requestError;
                                    if ((requestError = request[0]) != null) {
                                        GameEngine.showTextError(new StringBuffer().append(SlotStore.getStr(521)).append(requestError).toString());
                                        rc = 0;
                                    } else {
                                        rc = request[3] == null ? 0 : ImageCanvas.submit(request);
                                    }
                                    break;
                                }
                                case 168: {
                                    // -1 counts as nonzero here and is passed to executeCommand.
                                    rc = -1;
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (rc == 12) {
                                CommandDispatcher.popCommandFrame();
                            } else if (rc != 0) {
                                CommandDispatcher.executeCommand(rc);
                            }
                        } else if (event instanceof int[]) {
                            int[] input = (int[]) event;
                            switch (input[0]) {
                                case 0: {
                                    // key press: {0, key code, game action}
                                    LayerTree current;
                                    if ((current = Factory.current()) != null) {
                                        if (current.id != 6) {
                                            redrawNeeded = true;
                                        }
                                        int key = input[1];
                                        int action = input[2];
                                        int screenId = Factory.current().id;
                                        int count;
                                        // atEnd means the tab index in LayoutItem.currentIndex is
                                        // the last of the tabs in slot 1408.
                                        boolean atEnd = LayoutItem.currentIndex == (count = SlotStore.getVector(1408).size()) - 1;
                                        boolean handled;
                                        // The labelled block decides whether tab navigation used
                                        // the key. The actions are MIDP game actions: UP 1, LEFT
                                        // 2, RIGHT 5, DOWN 6, FIRE 8.
                                        navigation: {
                                            if (screenId == 4) {
                                                SyncUtil.prepareSync();
                                                // On screen 4, tabs switch only when there are at
                                                // least two, and slot 1580 is reset as on the other
                                                // tab screens.
                                                if (count > 1) {
                                                    SlotStore.putInt(1580, 0);
                                                    if (action == 2) {
                                                        if (current.hasPrevious()) {
                                                            LayoutItem target;
                                                            if ((target = LayoutItem.previous()) != null) {
                                                                CommandDispatcher.executeCommand(target.remove());
                                                            }
                                                            handled = true;
                                                            break navigation;
                                                        }
                                                        handled = false;
                                                        break navigation;
                                                    }
                                                    if (action == 5) {
                                                        if (current.hasNext()) {
                                                            LayoutItem target;
                                                            if ((target = LayoutItem.next()) != null) {
                                                                CommandDispatcher.executeCommand(target.remove());
                                                            }
                                                            handled = true;
                                                            break navigation;
                                                        }
                                                        handled = false;
                                                        break navigation;
                                                    }
                                                }
                                            }
                                            if (screenId == 36) {
                                                SlotStore.putInt(1580, 0);
                                                if (action == 2) {
                                                    CommandDispatcher.executeCommand(LayoutItem.previous().remove());
                                                    handled = true;
                                                    break navigation;
                                                }
                                                if (action == 5) {
                                                    if (!atEnd) {
                                                        CommandDispatcher.executeCommand(LayoutItem.next().remove());
                                                    }
                                                    handled = true;
                                                    break navigation;
                                                }
                                            }
                                            if (screenId == 6) {
                                                // With slot 1580 clear, the map takes LEFT and RIGHT
                                                // for tabs, swallows UP, and calls
                                                // GameMap.resumeOptions on DOWN. With it set, '*'
                                                // (42) and '#' (35) zoom, and digit keys act: 0 runs
                                                // command 6, 1 runs 100, 2 toggles light flag 41
                                                // along with ImageCanvas, 5 toggles slot 230, 7 and
                                                // 9 step through Codec points, and 3 is swallowed.
                                                // Digits 4, 6 and 8 fall through to the key mapping.
                                                if (!SlotStore.getBool(1580)) {
                                                    if (action == 2) {
                                                        CommandDispatcher.executeCommand(LayoutItem.previous().remove());
                                                        handled = true;
                                                    } else if (action == 5) {
                                                        if (!atEnd) {
                                                            CommandDispatcher.executeCommand(LayoutItem.next().remove());
                                                        }
                                                        handled = true;
                                                    } else if (action == 1) {
                                                        handled = true;
                                                    } else if (action == 6) {
                                                        GameMap.resumeOptions(current);
                                                        handled = true;
                                                    } else {
                                                        handled = false;
                                                    }
                                                } else if (key == 42) {
                                                    ImageCanvas.zoomIn();
                                                    handled = true;
                                                } else if (key == 35) {
                                                    ImageCanvas.zoomOut();
                                                    handled = true;
                                                } else if (key == 48) {
                                                    CommandDispatcher.executeCommand(6);
                                                    handled = true;
                                                } else if (key == 49) {
                                                    CommandDispatcher.executeCommand(100);
                                                    handled = true;
                                                } else if (key == 50) {
                                                    boolean lightOpen;
                                                    if (lightOpen = SlotStore.getBool(41)) {
                                                        ImageCanvas.setEnabled(false);
                                                    } else {
                                                        ImageCanvas.setEnabled(true);
                                                    }
                                                    SlotStore.putBoolean(41, !lightOpen);
                                                    CommandDispatcher.executeCommand(6);
                                                    handled = true;
                                                } else if (key == 51) {
                                                    handled = true;
                                                } else if (key == 53) {
                                                    SlotStore.putBoolean(230, !SlotStore.getBool(230));
                                                    Config.changed = true;
                                                    handled = true;
                                                } else if (key == 55) {
                                                    int[] edge;
                                                    if (Codec.active && (edge = Codec.next()) != null) {
                                                        Config.focus((long) edge[0], (long) edge[1]);
                                                    }
                                                    handled = true;
                                                } else if (key == 57) {
                                                    int[] edge;
                                                    if (Codec.active && (edge = Codec.previous()) != null) {
                                                        Config.focus((long) edge[0], (long) edge[1]);
                                                    }
                                                    handled = true;
                                                } else {
                                                    handled = false;
                                                }
                                            } else {
                                                handled = false;
                                            }
                                        }
                                        if (!handled) {
                                            int mapped;
                                            // Keys not used above go through the key mapping: '*'
                                            // reads slot 205, '#' slot 206, and digit key k slot k
                                            // + 159, so '0' (48) reads 207 and '9' (57) reads 216.
                                            // handleCode turns the stored setting into a command.
                                            if ((mapped = key == 42 ? GameEngine.handleCode(SlotStore.getInt(205))
                                                    : key == 35 ? GameEngine.handleCode(SlotStore.getInt(206))
                                                    : key >= 48 && key <= 57 ? GameEngine.handleCode(SlotStore.getInt(key + 159)) : 0) != 0) {
                                                CommandDispatcher.executeCommand(mapped);
                                                break;
                                            }
                                            // FIRE runs the selected item's command; UP calls
                                            // select and DOWN calls activate.
                                            if (action == 8) {
                                                GameEngine.handleCommand();
                                                break;
                                            }
                                            if (action == 1) {
                                                current.select();
                                                break;
                                            }
                                            if (action == 6) {
                                                current.activate();
                                                break;
                                            }
                                            if (action == 2) {
                                                if (current.modal) {
                                                    CommandDispatcher.popCommandFrame();
                                                    break;
                                                }
                                                if (current.id == 6) {
                                                    SlotStore.putInt(1726, 1);
                                                    break;
                                                }
                                                if (current.mode == 1) {
                                                    int size;
                                                    // In mode 1, LEFT moves the index back with
                                                    // wraparound: index 0 of 5 items becomes (0 + 5 - 1)
                                                    // % 5 = 4.
                                                    current.index = (current.index + (size = current.items.size()) - 1) % size;
                                                    current.layoutItems();
                                                }
                                                break;
                                            }
                                            if (action == 5) {
                                                current.moveDown();
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    // Events 1 and 2 run or finish the pending command, just as
                                    // the soft-key areas do in event 5.
                                    CommandDispatcher.runPendingCommand();
                                    break;
                                }
                                case 2: {
                                    CommandDispatcher.finishCommand();
                                    break;
                                }
                                case 3: {
                                    redrawNeeded = true;
                                    GameEngine.handleCommand();
                                    break;
                                }
                                case 4: {
                                    // Event 4 stops map panning by setting direction -1.
                                    if (Factory.current().id == 6) {
                                        redrawNeeded = true;
                                        SlotStore.putInt(1726, -1);
                                    }
                                    break;
                                }
                                case 5: {
                                    // pointer press: {5, x, y}
                                    int x = input[1];
                                    int y = input[2];
                                    boolean consumed;
                                    // With setting 71 on, a tap below SlotStore.getRemaining() is
                                    // a soft key: the left half of the width in slot 1691 runs the
                                    // pending command, and the right half finishes it.
                                    if (SlotStore.getBool(71) && y > SlotStore.getRemaining()) {
                                        if (x < SlotStore.getInt(1691) >> 1) {
                                            CommandDispatcher.runPendingCommand();
                                        } else {
                                            CommandDispatcher.finishCommand();
                                        }
                                        consumed = true;
                                    } else {
                                        consumed = false;
                                    }
                                    int screenId;
                                    if (!consumed && (screenId = Factory.current().id) != 137) {
                                        int target;
                                        header: {
                                            // Header icons are 17 pixels square at the right edge.
                                            // With a width of 240, the flags icon spans x 224 to
                                            // 239 and opens screen 4 unless setting 243 is on. The
                                            // profile icon opens 36 and sits at 207 to 223 when
                                            // the flags icon is shown, or at the edge otherwise.
                                            if (y <= 17 && Factory.headerVisible()) {
                                                int edge = SlotStore.getInt(1691) - 17;
                                                if (GameEngine.sumFlags() != 0) {
                                                    if (x > edge) {
                                                        target = !SlotStore.getBool(243) ? 4 : 0;
                                                        break header;
                                                    }
                                                    edge -= 17;
                                                }
                                                if (GameEngine.hasItems() && x > edge) {
                                                    target = 36;
                                                } else {
                                                    target = 0;
                                                }
                                            } else {
                                                target = 0;
                                            }
                                        }
                                        // Leaving screen 4 prepares the sync before the switch.
                                        if (target > 0) {
                                            if (screenId != target) {
                                                if (screenId == 4) {
                                                    SyncUtil.prepareSync();
                                                }
                                                CommandDispatcher.executeCommand(target);
                                            }
                                            break;
                                        }
                                        LayerTree current;
                                        if ((current = Factory.current()) != null && current.handleTap(x, y)) {
                                            break;
                                        }
                                        int layout;
                                        Object hit;
                                        // Only layouts 1 and 12 go on to LayoutItem.hitTest.
                                        if ((layout = current.layout) != 1 && layout != 12 || (hit = LayoutItem.hitTest(x, y)) == null) {
                                            break;
                                        }
                                        // An int[] hit carries a code at index 1: 246 moves to the
                                        // next item and 248 to the previous one.
                                        if (hit instanceof int[]) {
                                            switch (((int[]) hit)[1]) {
                                                case 246:
                                                    CommandDispatcher.executeCommand(LayoutItem.next().remove());
                                                    break;
                                                case 248:
                                                    CommandDispatcher.executeCommand(LayoutItem.previous().remove());
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        int targetScreen = ((LayoutItem) hit).type;
                                        ContactRoster targetContact = ((LayoutItem) hit).node;
                                        SlotStore.putInt(1580, 0);
                                        if (screenId == 4) {
                                            SyncUtil.prepareSync();
                                        }
                                        // A hit on an item with an account, outside screens 6 and
                                        // 36, selects that account's tab for screen 4 and opens
                                        // screen 4.
                                        if (targetScreen != 6 && targetScreen != 36 && targetContact != null) {
                                            LayoutItem.find(4, ((LayoutItem) hit).node);
                                            CommandDispatcher.executeCommand(4);
                                            break;
                                        }
                                        if (screenId != targetScreen) {
                                            CommandDispatcher.executeCommand(targetScreen);
                                        }
                                    }
                                    break;
                                }
                                case 6: {
                                    // pointer drag: {6, x, y}
                                    int x = input[1];
                                    int y = input[2];
                                    LayerTree current;
                                    if ((current = Factory.current()) != null && current.dragging) {
                                        int localX = x - current.left;
                                        int localY = y - current.top;
                                        if (current.id == 6) {
                                            localY -= current.headerHeight;
                                        }
                                        // lastX and lastY of 0 mean there is no earlier point, so
                                        // the first move only seeds them and gives no delta.
                                        if (current.lastX == 0 && current.lastY == 0) {
                                            current.lastX = localX;
                                            current.lastY = localY;
                                        }
                                        int dx = localX - current.lastX;
                                        int dy = localY - current.lastY;
                                        current.lastX = localX;
                                        current.lastY = localY;
                                        if (current.id == 6) {
                                            GameMap.track(current);
                                            Config.panning = true;
                                            Config.panTime = 0L;
                                            int level = SlotStore.getInt(39);
                                            // Dragging right lowers centerX and dragging down
                                            // raises centerY, each by scaleInt of the pixel delta;
                                            // at level 17 a 10-pixel drag moves 11 units.
                                            Config.setCenter(Config.centerX - GameEngine.scaleInt(dx, level), Config.centerY + GameEngine.scaleInt(dy, level));
                                            Config.changed = true;
                                        }
                                    }
                                    break;
                                }
                                case 7: {
                                    // pointer release after a drag: {7, x, y}
                                    int x = input[1];
                                    int y = input[2];
                                    LayerTree current;
                                    if ((current = Factory.current()) != null && current.dragging) {
                                        current.dragging = false;
                                        int localX = x - current.left;
                                        int localY = y - current.top;
                                        // Map coordinates exclude the header, as in the drag.
                                        if (current.id == 6) {
                                            GameMap.track(current);
                                            Config.release(localX, localY - current.headerHeight);
                                        }
                                    }
                                    break;
                                }
                                case 8: {
                                    // Event 8 is the one posted above after 600 ms. On the map it
                                    // becomes Config.tap at header-adjusted local coordinates.
                                    int x = input[1];
                                    int y = input[2];
                                    LayerTree current;
                                    if ((current = Factory.current()) != null) {
                                        int localX = x - current.left;
                                        int localY = y - current.top;
                                        current.dragging = false;
                                        if (current.id == 6) {
                                            GameMap.track(current);
                                            Config.tap(localX, localY - current.headerHeight);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (event instanceof String) {
                            // A String event is shown as a text error.
                            GameEngine.showTextError((String) event);
                            redrawNeeded = true;
                        } else if (event instanceof Object[]) {
                            Object[] request = (Object[]) event;
                            // An Object[] event {session, client name} opens screen 4853 with
                            // command 108 waiting in slot 4854. The session goes into slot 1444
                            // for openMailFolders, and the name leaves slot 1508 once the screen
                            // has been built.
                            SlotStore.putInt(4854, 108);
                            String clientName = (String) request[1];
                            SlotStore.putObject(1508, clientName);
                            ProtocolSession session = (ProtocolSession) request[0];
                            session.selected = true;
                            SlotStore.slots[1444] = session;
                            Factory.showTree(Factory.createScreen(4853));
                            SlotStore.clearSlot(1508);
                            redrawNeeded = true;
                        } else if (event instanceof MapSync) {
                            MapSync message = (MapSync) event;
                            int type = message.kind;
                            Object data = message.payload;
                            switch (type) {
                                case 1: {
                                    GameEngine.resetStartScreen();
                                    break;
                                }
                                case 2: {
                                    // Event 2 works like showMessage, but takes its own value for
                                    // slot 1456.
                                    int[] values = (int[]) data;
                                    int messageId = values[0];
                                    int duration = values[1];
                                    SlotStore.putInt(3550, 112);
                                    SlotStore.putText(1455, messageId);
                                    SlotStore.putText(1456, duration);
                                    GameEngine.finishScreen();
                                    break;
                                }
                                case 3: {
                                    ResourceKey.flushQueuedItems();
                                    break;
                                }
                                case 4: {
                                    Object[] values = (Object[]) data;
                                    // Event 4 {group, items, offset} opens the nearby list. It
                                    // adds a row with id 1 when the offset is at least 10, and a
                                    // row with id 2 when more than ten items remain beyond it;
                                    // screen 176 maps these ids to scrollDown and scrollUp.
                                    // Example: offset 20 of 45 shows both rows, while 40 of 45
                                    // shows only id 1.
                                    ContactGroup page = (ContactGroup) values[0];
                                    SlotStore.slots[1418] = page;
                                    Vector nearby = (Vector) values[1];
                                    SlotStore.slots[1419] = nearby;
                                    int offset = ((Integer) values[2]).intValue();
                                    SlotStore.putInt(1610, offset);
                                    LayerTree dialog = Factory.createScreen(2404);
                                    if (offset >= 10) {
                                        dialog.add(6, SlotStore.getStr(426), 1, null);
                                    }
                                    int itemIdx = nearby.size();
                                    while (--itemIdx >= 0) {
                                        ImageCanvasEntry item = (ImageCanvasEntry) nearby.elementAt(itemIdx);
                                        int kind = item.kind;
                                        // The icon follows the item's kind: 338 for kind 1, 339
                                        // for kind 2, and 340 otherwise.
                                        dialog.add(kind == 1 ? 338 : kind == 2 ? 339 : 340, item.title(), 0, item);
                                    }
                                    if (offset < page.count - 10) {
                                        dialog.add(6, SlotStore.getStr(425), 2, null);
                                    }
                                    SlotStore.putBoolean(1611, offset < page.count - 10);
                                    SlotStore.putBoolean(1612, offset >= 10);
                                    Factory.showTree(dialog);
                                    break;
                                }
                                case 5: {
                                    ResourceKey.resetPending = true;
                                    ResourceKey.updateStatus();
                                    break;
                                }
                                case 6: {
                                    ((ProtocolSession) data).syncStatus();
                                    break;
                                }
                                default:
                                    break;
                            }
                            redrawNeeded = true;
                        } else {
                            // a selected Layer
                            redrawNeeded = true;
                            dirty = true;
                            LayerTree current = Factory.current();
                            int screenId;
                            // On screen 21, rows of type 9 are found by their label prefixes
                            // (strings 726, 728, 729 and 730), and the clicked row then rewrites
                            // the others. The mode row sets the value row from string 716 + index,
                            // the group row resets both sub rows, and either sub row resets the
                            // group row.
                            if ((screenId = Factory.current().id) == 21) {
                                SlotStore.getStr(1201);
                                Layer clicked = (Layer) event;
                                Object[] state = (Object[]) clicked.payload;
                                int index = (Integer) state[0];
                                String clickedLabel = clicked.label;
                                String modeLabel = SlotStore.getStr(727);
                                String valuePrefix = SlotStore.getStr(728);
                                String groupPrefix = SlotStore.getStr(726);
                                String firstSubPrefix = SlotStore.getStr(729);
                                String secondSubPrefix = SlotStore.getStr(730);
                                Layer valueItem = null;
                                Layer groupItem = null;
                                Layer firstSubItem = null;
                                Layer secondSubItem = null;
                                Vector items = current.items;
                                int itemIdx = items.size();
                                while (--itemIdx >= 0) {
                                    Layer item;
                                    if ((item = (Layer) items.elementAt(itemIdx)).type == 9) {
                                        String itemLabel;
                                        if ((itemLabel = item.label).startsWith(groupPrefix)) {
                                            groupItem = item;
                                        }
                                        if (itemLabel.startsWith(valuePrefix)) {
                                            valueItem = item;
                                        }
                                        if (itemLabel.startsWith(firstSubPrefix)) {
                                            firstSubItem = item;
                                        }
                                        if (itemLabel.startsWith(secondSubPrefix)) {
                                            secondSubItem = item;
                                        }
                                    }
                                }
                                if (clickedLabel.equals(modeLabel)) {
                                    valueItem.setText(Utility.format(SlotStore.getStr(index + 716)), 0, valuePrefix);
                                }
                                if (clickedLabel.equals(groupPrefix)) {
                                    firstSubItem.setText(Utility.format(SlotStore.getStr(725)), 0, firstSubPrefix);
                                    secondSubItem.setText(Utility.format(SlotStore.getStr(724)), 0, secondSubPrefix);
                                }
                                if (clickedLabel.equals(firstSubPrefix) || clickedLabel.equals(secondSubPrefix)) {
                                    groupItem.setText(Utility.format(SlotStore.getStr(723)), 0, groupPrefix);
                                }
                                current.refresh();
                            } else if (screenId == 164) {
                                Layer clicked = (Layer) event;
                                Object[] state = (Object[]) clicked.payload;
                                int index = (Integer) state[0];
                                String[] fieldValues = (String[]) state[1];
                                Layer view = null;
                                Vector items = current.items;
                                int itemIdx = items.size();
                                while (--itemIdx >= 0) {
                                    Layer item;
                                    // Screen 164 finds its type-15 preview row by the label prefix
                                    // string 861. When the clicked row is string 859, the preview
                                    // is redrawn with the chosen value: index 0 takes slot 1449,
                                    // and other indexes take the row's own field values.
                                    if ((item = (Layer) items.elementAt(itemIdx)).type == 15 && item.label.startsWith(SlotStore.getStr(861))) {
                                        view = item;
                                    }
                                }
                                if (clicked.label.equals(SlotStore.getStr(859))) {
                                    String value = index == 0 ? SlotStore.getString(1449) : fieldValues[index];
                                    Object[] cache = (Object[]) view.payload;
                                    view.style().apply(cache[4], value, cache[1], cache[2], cache[3]);
                                }
                                current.refresh();
                            } else if (screenId == 26) {
                                Layer clicked = (Layer) event;
                                Object[] state = (Object[]) clicked.payload;
                                if (SlotStore.getStr(573).equals(clicked.label)) {
                                    // Screen 26 stores the chosen value in slot 72, and screen 28
                                    // passes it to ResourceKey.vibrateAndNotify.
                                    SlotStore.putInt(72, ((Integer) state[0]).intValue());
                                }
                            } else if (screenId == 28) {
                                Layer clicked = (Layer) event;
                                ResourceKey.vibrateAndNotify(((Integer) ((Object[]) clicked.payload)[0]).intValue(), false);
                            }
                        }
                        LayerTree shown;
                        // Without setting 71, the game screen's cursor follows the current tree.
                        if (!SlotStore.getBool(71) && null != (shown = Factory.current())) {
                            SlotStore.getGameScreen().setCursor(shown.cursorX, shown.cursorY);
                        }
                        MapSync.checkPlayerTimeout();
                        // When timer 0 runs out, a shown game screen gets setBacklight(0), unless
                        // setting 272 keeps the backlight on for the map; a hidden screen just
                        // re-arms the timer.
                        if (GameEngine.isPastDeadline(timers[0]) && (!SlotStore.getBool(272) || Factory.current().id != 6)) {
                            if (SlotStore.getGameScreen().isShown()) {
                                GameEngine.setBacklight(0);
                            } else {
                                GameEngine.setTimer(0, GameEngine.getBacklightTimeout());
                            }
                        }
                    }
                }
                String url;
                // A URL in slot 1399 goes to platformRequest and ends the app. exitRequested is
                // set first, and the thrown Throwable sends both the normal and the failing path
                // into the catch that clears the slot.
                if ((url = SlotStore.getStr(1399)) != null) {
                    try {
                        exitRequested = true;
                        ((MIDlet) SlotStore.getMidlet()).platformRequest(url);
                        throw new Throwable();
                    } catch (Throwable throwable) {
                        SlotStore.clearSlot(1399);
                    }
                }
                // destroyApp runs outside the lock. The exception thrown next is caught by the
                // outer catch, and the loop ends because shuttingDown is set.
                if (exitRequested) {
                    SlotStore.getMidlet().destroyApp(true);
                    shuttingDown = true;
                    throw new RuntimeException();
                }
                // While header icons show, timer 5 forces a redraw every second, since each
                // repaint re-arms it for 1000 ms.
                if ((GameEngine.sumFlags() != 0 || GameEngine.hasItems()) && GameEngine.isTimerDue(5)) {
                    redrawNeeded = true;
                }
                Screen screen = SlotStore.getGameScreen();
                if (!shuttingDown && redrawNeeded) {
                    Object nextDisplay;
                    boolean flushed;
                    // A pending Displayable switch takes the place of this pass's repaint. When
                    // the target is the game screen, it is prepared first, and the backlight timer
                    // restarts.
                    if (null != (nextDisplay = SlotStore.nextDisplay)) {
                        if (nextDisplay == SlotStore.getGameScreen()) {
                            SlotStore.getGameScreen().prepare();
                        }
                        // MIDP gives a setCurrent of the shown Displayable no effect; the host
                        // would stop a shown text box's key input, so it is skipped.
                        if (Display.getDisplay(SlotStore.getMidlet()).getCurrent() != nextDisplay) {
                            Display.getDisplay(SlotStore.getMidlet()).setCurrent(nextDisplay instanceof Displayable ? (Displayable) nextDisplay : null);
                        }
                        GameEngine.setTimer(0, GameEngine.getBacklightTimeout());
                        SlotStore.nextDisplay = null;
                        flushed = true;
                    } else {
                        flushed = false;
                    }
                    if (!flushed) {
                        // Only a shown screen is repainted; when it is hidden, the pass waits 200
                        // ms instead.
                        if (screen.isShown()) {
                            ((FullCn) screen).repaint();
                            GameEngine.setTimer(5, 1000L);
                        } else {
                            try {
                                Thread.sleep(200L);
                            } catch (Throwable throwable) {
                            }
                        }
                    }
                }
                int delay = GameEngine.isTimerDue(3) ? 500 : 25;
                try {
                    Thread.sleep(delay);
                } catch (Throwable loopDelay) {
                }
            } catch (Throwable throwable) {
            }
        }
    }

    public static final void handleCommand() {
        Layer selected;
        // Nothing is dispatched while the selected layer is found in the current tree (indexIn is
        // not -1).
        if ((selected = Factory.selectedLayer()) != null && selected.indexIn(Factory.current()) != -1) {
            return;
        }
        LayerTree tree = Factory.current();
        String label = Factory.selectedLabel();
        int selectedId = Factory.selectedId();
        Layer layer = Factory.selectedLayer();
        // The focused item is read only when the frame stack in slot 1434 is not empty.
        Layer focused = SlotStore.getVector(1434).size() > 0 ? Factory.current().focused() : null;
        Object data = layer == null ? null : layer.payload;
        Object focusedData = focused == null ? null : focused.payload;
        int code = 0;
        // Each screen id maps to its select handler, which returns a command code: -1 stops, 12
        // closes the frame, other nonzero values run as commands, and 0 falls back to the tree's
        // nextScreen.
        switch (Factory.current().id) {
            case 1: {
                code = GameEngine.handleMainMenu(selectedId);
                break;
            }
            case 3: {
                code = ResourceKey.handleKeyCode(selectedId);
                break;
            }
            case 4: {
                code = SyncUtil.applyNamedField(label, data);
                break;
            }
            case 5: {
                code = GameEngine.handleToolsMenu(selectedId);
                break;
            }
            case 6: {
                // On the map, with slot 1580 clear, select starts tracking and stops there. With
                // 1644 raised, it searches at the center and clears the flag. Otherwise it returns
                // command 113.
                if (!SlotStore.getBool(1580)) {
                    GameMap.track(tree);
                    code = -1;
                } else if (SlotStore.getBool(1644)) {
                    String xStr = ResourceManager.formatLongitude(Config.centerX);
                    String yStr = ResourceManager.formatLatitude(Config.centerY);
                    SlotStore.putInt(1644, 0);
                    ResourceKey.dispatchLongs(ServerRecord.buildQuery(SlotStore.getInt(39), xStr, yStr), Config.centerX, Config.centerY);
                    code = 0;
                } else {
                    code = 113;
                }
                break;
            }
            case 8: {
                code = GameEngine.selectTrafficPeriod(selectedId);
                break;
            }
            case 10: {
                code = 55;
                break;
            }
            case 11: {
                code = GameEngine.confirmAction();
                break;
            }
            case 13: {
                code = -1;
                break;
            }
            case 15: {
                code = GameEngine.handleNamedCommand(label, data);
                break;
            }
            case 17: {
                code = ResourceKey.handleStateChange(selectedId);
                break;
            }
            case 20: {
                code = GameEngine.handleOptionsMenu(selectedId);
                break;
            }
            case 25: {
                code = GameEngine.handleItemChoice(selectedId, data);
                break;
            }
            case 30: {
                code = ResourceKey.handleLinkCommand(label, selectedId);
                break;
            }
            case 32: {
                code = ResourceKey.handleMenuCommand(label, layer);
                break;
            }
            case 36: {
                code = ResourceKey.handleNullableItem(data);
                break;
            }
            case 37: {
                code = -1;
                break;
            }
            case 38: {
                Roster group = (Roster) data;
                SlotStore.putInt(1676, group.priority);
                code = 0;
                break;
            }
            case 39: {
                code = GameEngine.applyResult(data);
                break;
            }
            case 40: {
                code = GameEngine.openFocused(focusedData);
                break;
            }
            case 41:
            case 42: {
                code = -1;
                break;
            }
            case 43: {
                SlotStore.putInt(1677, tree.scroll);
                SlotStore.putObject(1509, label);
                ItemInfo field;
                if ((field = (ItemInfo) data) == null) {
                    code = -1;
                } else {
                    SlotStore.putObject(1510, field.subject);
                    Roster group = SlotStore.getCurrentSession().findGroupById(SlotStore.getInt(1676));
                    // Groups named by string 1382 or 1387 store coordinates with 54 and 3; other
                    // groups use 52 and 0.
                    if (group.tier.equals(SlotStore.getStr(1382)) || group.tier.equals(SlotStore.getStr(1387))) {
                        RecordCache.storeCoords(54, 3);
                    } else {
                        RecordCache.storeCoords(52, 0);
                    }
                    code = 0;
                }
                break;
            }
            case 44:
            case 45:
            case 48: {
                code = -1;
                break;
            }
            case 51: {
                // Case 51 falls through to case 52, so the code ends as 0 after the input command.
                ResourceKey.handleInputCommand(label);
            }
            case 52: {
                code = 0;
                break;
            }
            case 53: {
                code = MapSync.processCommand(label);
                break;
            }
            case 55:
            case 57: {
                code = -1;
                break;
            }
            case 58: {
                code = GameEngine.setTextField(label);
                break;
            }
            case 59: {
                code = ResourceKey.redirectToPage();
                break;
            }
            case 60: {
                code = GameEngine.setFlagByName(label);
                break;
            }
            case 61: {
                code = 42;
                break;
            }
            case 62: {
                code = MapSync.dispatchCommand(label, selectedId);
                break;
            }
            case 64: {
                code = GameEngine.handlePrivacyMenu(selectedId);
                break;
            }
            case 67: {
                code = GameEngine.handleMenuAction(label);
                break;
            }
            case 71: {
                code = ResourceKey.removeSelected();
                break;
            }
            case 72: {
                code = -1;
                break;
            }
            case 73: {
                SlotStore.slots[1483] = data;
                code = 0;
                break;
            }
            case 74:
            case 75: {
                code = -1;
                break;
            }
            case 77: {
                code = GameEngine.confirmDelete();
                break;
            }
            case 78: {
                code = -1;
                break;
            }
            case 79: {
                CommandDispatcher.popCommandFrame();
                CommandDispatcher.popCommandFrame();
                code = 0;
                break;
            }
            case 80: {
                code = GameEngine.handleMailListMenu(selectedId);
                break;
            }
            case 81:
            case 82: {
                code = -1;
                break;
            }
            case 83: {
                code = GameEngine.returnToFolder();
                break;
            }
            case 84: {
                code = ResourceKey.handleTextAndCode(label, selectedId);
                break;
            }
            case 85: {
                code = -1;
                break;
            }
            case 86: {
                code = GameEngine.selectGroup(data);
                break;
            }
            case 87: {
                code = ResourceKey.handleTextCommand(label);
                break;
            }
            case 88: {
                code = GameEngine.handleHelpMenu(selectedId);
                break;
            }
            case 90: {
                code = GameEngine.selectTargetFolder(data);
                break;
            }
            case 91: {
                code = GameEngine.handleZoomKey(selectedId);
                break;
            }
            case 92: {
                code = ResourceKey.handleFormCommand(label, selectedId);
                break;
            }
            case 93: {
                code = GameEngine.selectIcon(selectedId);
                break;
            }
            case 94: {
                code = GameEngine.replaceSavedEntry(label);
                break;
            }
            case 95: {
                code = GameEngine.appendPhrase(label);
                break;
            }
            case 96: {
                GameEngine.clearSessionData();
                code = 0;
                break;
            }
            case 97: {
                code = GameEngine.selectRegion(data);
                break;
            }
            case 98: {
                code = GameEngine.replaceSavedEntry(label);
                break;
            }
            case 99: {
                code = GameEngine.setPrefixedText(label);
                break;
            }
            case 100: {
                code = ResourceKey.handleObjectAction(data);
                break;
            }
            case 101: {
                code = GameEngine.selectPlace(data);
                break;
            }
            case 102: {
                code = -1;
                break;
            }
            case 104: {
                code = GameEngine.setAllVisibility(selectedId);
                break;
            }
            case 107: {
                code = -1;
                break;
            }
            case 108: {
                code = GameEngine.openMailFolders();
                break;
            }
            case 109: {
                code = GameEngine.setSubMode(selectedId);
                break;
            }
            case 111: {
                code = GameEngine.selectContact(data);
                break;
            }
            case 113: {
                code = RecordCache.handleCommand(selectedId);
                break;
            }
            case 116: {
                code = GameEngine.handleRegionSave(data);
                break;
            }
            case 117: {
                code = GameEngine.handleExtraCommand(label);
                break;
            }
            case 118: {
                code = GameEngine.selectPendingTarget(data);
                break;
            }
            case 119: {
                code = GameEngine.handleRecordToggle(selectedId);
                break;
            }
            case 120: {
                code = GameEngine.handleRegionOpen(data);
                break;
            }
            case 121: {
                code = GameEngine.handleMapKey(selectedId);
                break;
            }
            case 122: {
                code = GameEngine.connectAllPending();
                break;
            }
            case 123: {
                code = GameEngine.appendQuote(data);
                break;
            }
            case 125:
            case 126:
            case 127: {
                code = -1;
                break;
            }
            case 128: {
                SlotStore.getCurrentEntry().initData();
                code = 4;
                break;
            }
            case 130: {
                code = GameEngine.selectPictureSize(selectedId);
                break;
            }
            case 131: {
                code = GameEngine.clearMap(label);
                break;
            }
            case 132: {
                code = GameEngine.handleSpecialKey(selectedId);
                break;
            }
            case 137:
            case 138: {
                code = -1;
                break;
            }
            case 139: {
                code = 129;
                break;
            }
            case 141: {
                code = -1;
                break;
            }
            case 142: {
                SlotStore.slots[1500] = data;
                // A null row payload gives -1, so nothing further happens.
                code = data != null ? 0 : -1;
                break;
            }
            case 145: {
                code = -1;
                break;
            }
            case 146: {
                code = GameEngine.handleListKey(selectedId);
                break;
            }
            case 150: {
                code = -1;
                break;
            }
            case 151: {
                code = ResourceKey.handleMenuIndex(selectedId);
                break;
            }
            case 152: {
                code = GameEngine.handleConfirm(selectedId);
                break;
            }
            case 153: {
                code = GameEngine.setSelectedObject(data);
                break;
            }
            case 156: {
                code = MapSync.applyVisibility();
                break;
            }
            case 158: {
                code = GameEngine.handleNavKey(selectedId);
                break;
            }
            case 159: {
                code = GameEngine.selectRemovable(data);
                break;
            }
            case 160: {
                code = ResourceKey.checkPendingError();
                break;
            }
            case 161: {
                code = -1;
                break;
            }
            case 162: {
                code = GameEngine.handleSendPlaceMenu(selectedId);
                break;
            }
            case 163: {
                MapSync.cancel();
                code = 4;
                break;
            }
            case 165: {
                code = -1;
                break;
            }
            case 166: {
                code = GameEngine.handleOpenItem(selectedId);
                break;
            }
            case 167: {
                code = GameEngine.handleStep(selectedId);
                break;
            }
            case 168: {
                code = -1;
                break;
            }
            case 169: {
                code = ResourceKey.handleSelection(data);
                break;
            }
            case 170: {
                code = GameEngine.selectMapObject(data);
                break;
            }
            case 171: {
                code = GameEngine.enableSound();
                break;
            }
            case 172: {
                code = GameEngine.selectAccount(data);
                break;
            }
            case 173: {
                code = GameEngine.findObjectsHere();
                break;
            }
            case 176: {
                code = selectedId == 1 ? GameEngine.scrollDown() : (selectedId == 2 ? GameEngine.scrollUp() : GameEngine.setCurrentItem(data));
                break;
            }
            case 177: {
                code = ResourceKey.handleListCommand(selectedId);
                break;
            }
            case 178: {
                code = GameEngine.applyScreenMode(selectedId);
                break;
            }
            default:
                break;
        }
        if (code == -1) {
            return;
        }
        if (code == 12) {
            CommandDispatcher.popCommandFrame();
            return;
        }
        if (code != 0) {
            CommandDispatcher.executeCommand(code);
            return;
        }
        int nextScreen;
        // A nextScreen of 200 means no follow-up screen.
        if ((nextScreen = tree.nextScreen) != 200) {
            // 199 means "go to the selected item's id"
            int resolved;
            if ((resolved = nextScreen == 199 ? selectedId : nextScreen) == 12) {
                CommandDispatcher.popCommandFrame();
                return;
            }
            if (resolved != 0) {
                CommandDispatcher.executeCommand(resolved);
            }
        }
    }

    /**
     * Turns a key setting into a command: 0 gives none, 1 screen 4, 2 screen 36, 3 screen 6, 4
     * toggles flag 89 and shows message 606 or 607, 5 to 7 page the list, 8 jumps to the end, 9
     * gives screen 137, 10 goes back, 11 toggles flag 98, and 12 depends on the screen. While
     * screen 137 shows, every key setting is ignored.
     */
    private static final int handleCode(int code) {
        if (Factory.current().id == 137) {
            return 0;
        }
        LayerTree dialog = Factory.current();
        int kind = Factory.current().id;
        switch (code) {
            case 0: {
                return 0;
            }
            case 1: {
                return 4;
            }
            case 2: {
                return 0x24;
            }
            case 3: {
                return 6;
            }
            case 4: {
                // The value toggleBool returns picks the message, which goes out through
                // showError's command 112.
                return GameEngine.showError(SlotStore.toggleBool(89) ? 606 : 607);
            }
            case 5: {
                return dialog.pageUp();
            }
            case 6: {
                return dialog.pageDown();
            }
            case 7: {
                return dialog.home();
            }
            case 8: {
                LayerTree layer = dialog;
                // Jump to the end. A wrapping list selects its last item and scrolls until the
                // content bottom meets the view: content 500 high in a 200 view scrolls to 300,
                // never below 0. Content shorter than the view scrolls to 0. Otherwise it scrolls
                // to content minus view when the last item sits within one view height, and to the
                // last stop (stops[0] holds the count) when it does not.
                if (dialog.wrapList) {
                    layer.index = layer.items.size() - 1;
                    layer.scroll = layer.contentHeight - layer.viewHeight;
                    if (layer.scroll < 0) {
                        layer.scroll = 0;
                    }
                } else if (layer.contentHeight < layer.viewHeight) {
                    layer.scroll = 0;
                } else {
                    Layer last = (Layer) layer.items.lastElement();
                    if (last.position() < layer.viewHeight) {
                        layer.scroll = layer.contentHeight - layer.viewHeight;
                    } else {
                        layer.scroll = layer.stops[layer.stops[0]];
                    }
                }
                layer.layoutItems();
                return 0;
            }
            case 9: {
                return 137;
            }
            case 10: {
                return Factory.back();
            }
            case 11: {
                SlotStore.toggleBool(98);
                dirty = true;
                return 0;
            }
            case 12: {
                // Key setting 12 on screen 73 stores the selected payload in slot 1483 and returns
                // 0x67; on screen 4 it returns the record count; on screens 30, 92 and 40 it
                // returns checkGameOver's result.
                if (kind == 73) {
                    SlotStore.slots[1483] = dialog.selected().payload;
                    return 0x67;
                }
                if (kind == 4) {
                    return SyncUtil.getRecordCount();
                }
                if (kind == 30 || kind == 92 || kind == 40) {
                    return GameEngine.checkGameOver();
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Slot 1528 may hold an entry. A disconnected store gives error 0x128; otherwise slot 1443 is
     * cleared, and an entry that is neither a group nor a leaf leads to 0x55. Every other case
     * gives 0.
     */
    public static final int checkGameOver() {
        Object obj = SlotStore.slots[1528];
        if (obj != null && obj instanceof SyncEntry) {
            SyncEntry entry = (SyncEntry) obj;
            if (!entry.store.isConnected()) {
                return GameEngine.showError(0x128);
            }
            SlotStore.clearSlot(1443);
            if (!entry.isGroup() && !entry.isLeaf()) {
                return 0x55;
            }
        }
        return 0;
    }

    /**
     * Slot 1574 gets the ticking count times Utility.multiply(16, slot 1616), and a redraw is
     * requested.
     */
    private static final void updateTickerState() {
        SlotStore.putInt(1574, SlotStore.getVector(1409).size() * Utility.multiply(16, SlotStore.getInt(1616)));
        redrawNeeded = true;
    }

    public static final String[] makeStringArray(String value, String fallback) {
        return new String[]{value, fallback};
    }

    /**
     * Screen 178: mode 0 turns the header on and any other mode the footer; map defaults are
     * always saved, and slot 281 is raised.
     */
    public static final int applyScreenMode(int mode) {
        GameEngine.setScreenModes(mode == 0, mode != 0, true);
        SlotStore.putInt(281, 1);
        return 0;
    }

    /**
     * The first byte is skipped and the second selects the action. Unknown values call `showError(0)`.
     */
    public static final void handleMessage(ProtocolSession toDispatch, Buffer msg) {
        msg.readByte();
        // 0x41, 0x42 and 0x44 report texts 499, 500 and 501 and reject; 0x49 accepts.
        switch (msg.readByte() & 0xFF) {
            case 0x41:
                GameEngine.dispatchSimple(toDispatch, 499);
                break;
            case 0x42:
                GameEngine.dispatchSimple(toDispatch, 500);
                break;
            case 0x44:
                GameEngine.dispatchSimple(toDispatch, 501);
                break;
            case 0x49:
                toDispatch.accept();
                break;
            default:
                // Any other value closes the session with error 0.
                toDispatch.closeWithError(0);
        }
    }

    /**
     * The report goes out before the reject.
     */
    private static final void dispatchSimple(ProtocolSession toDispatch, int action) {
        MapSync.report(toDispatch, action);
        toDispatch.reject();
    }

    /**
     * Screen 120. Flag 1609 moves the map to the region and returns 6. Flag 1643 sends the
     * region's formatted coordinates as the session's auth request, syncs status, clears the flag
     * and returns 160. Otherwise the region is kept in currentMenu and screen 121 opens for
     * handleMapKey.
     */
    public static final int handleRegionOpen(Object data) {
        if (SlotStore.getBool(1609)) {
            Config.goTo((Region) data);
            return 6;
        }
        if (SlotStore.getBool(1643)) {
            ProtocolSession session = (ProtocolSession) SlotStore.getCurrentRoster();
            Region region = (Region) data;
            session.handleAuthRequest(ResourceManager.formatLongitude(region.x), ResourceManager.formatLatitude(region.y));
            session.syncStatus();
            SlotStore.putInt(1643, 0);
            return 160;
        }
        currentMenu = (Region) data;
        return 121;
    }

    public static final int readInt(Buffer msg) {
        // The bytes are combined in the order 6, 8, 7, 9.
        return msg.byteAt(6) << 24 | msg.byteAt(8) << 16 | msg.byteAt(7) << 8 | msg.byteAt(9);
    }

    /**
     * Client packets: ResourceKey.newPacket(client, 2), then the request type's high and low bytes
     * as two shorts, a zero short, and the request id, big-endian. The id is raised before it is
     * written. Example: type 516 goes out as 2 and 4.
     */
    public static final Buffer buildPacket(Client client, int requestType, Buffer payload) {
        return ResourceKey.newPacket(client, 2).writeShort(requestType >> 8).writeShort(requestType & 0xFF).writeShort(0)
                .writeIntBE(++client.requestId).append(payload).finish();
    }

    /** Set by command 163 (CommandDispatcher) together with slots 1673/1674; nothing reads it yet. */
    public static boolean autoConnect;

    // Traffic, each group as sent (even slots) and received (odd slots): group 1 the map tiles
    // (ImageCanvas.fetchImage), group 2 the map services (BackgroundTask's map tasks,
    // MapSync.fetchPlaces), group 3 the web requests (BackgroundTask.openRequest) and the rest
    // (+255 once connected, then the body size).
    public static final void countWebReceived(byte[] data) { GameEngine.countWebReceived(data.length); }
    public static final void countMapReceived(byte[] data) { GameEngine.countMapReceived(data.length); }

    /** A command starts: the backlight goes on again for its timeout, which timer 0 counts down. */
    public static final void beginCommand() {
        // Example: the default 0xFFFFFFFF ms does not fit an int, so Math.min gives
        // Integer.MAX_VALUE, while a 15000 ms setting passes unchanged.
        long timeout = getBacklightTimeout();
        setTimer(0, timeout);
        setBacklight((int) Math.min(timeout, Integer.MAX_VALUE));
    }
    /** Frame 138 closes: the map has no selected object any more, as Unit.clearSession drops it, and is drawn again. */
    public static final void clearSelection() {
        Config.tracker = null;
        Config.changed = true;
    }
    /** The client in the diagnostics report (GameMap.submitReport): the version as the info screen shows it (1538, 523), then the platform properties read at start (1539-1543), ';' between. */
    public static final String getClientInfo() {
        StringBuffer info = ResourceManager.obtainBuffer().append(SlotStore.getStr(1538)).append(SlotStore.getStr(523));
        // A ';' goes before each of the five properties. Example: version A, string 523 as B, and
        // properties C to G give "AB;C;D;E;F;G".
        for (int id = 1539; id <= 1543; id++) {
            info.append(';').append(SlotStore.getStr(id));
        }
        return ResourceManager.releaseBuffer(info);
    }
    /** The sign-up form opened with no error code (ImageCanvas.initFromArgs): no message of an earlier answer (1455) stays, the form is drawn. */
    public static final void clearScreen() { SlotStore.clearSlot(1455); redrawNeeded = true; }
    /** Before the chat of a contact opens from its menu (ResourceKey.handleFormCommand 40, 63): the draft (1441) is dropped, as openFocused does. */
    public static final void closeInput() { SlotStore.clearSlot(1441); }
    /** A screen shown outside a command's frame (ResourceKey.fillServerDetails) is drawn at the next pass. */
    public static final void refreshScreen() { redrawNeeded = true; }
    /** The message menu's Contacts row (ResourceKey.handleInputCommand): back to the contact list tab (command 4). */
    public static final void openContacts(boolean all) { CommandDispatcher.executeCommand(4); }
    /** Menu 2414's row 2: the accounts to sign in (command 15, Connect), which its rows 0 and 1 need (369 otherwise). */
    public static final int showAccounts() { return 15; }
    /** Menu 2414's row 3: the map options (form 175), where the objects in view are switched on and off. */
    public static final int showSettings() { return 175; }
    /** After a sign-up (ImageCanvas.processResponse): the new account is made the current one and signs in (as handleNamedCommand connects one). */
    public static final void connectNewAccount(ContactRoster account) {
        // applyResult makes the account current because the target is non-null; the command index
        // it returns is not used.
        GameEngine.applyResult(account);
        account.connect();
    }
    /** The number of frames shown (the stack of slot 1434). */
    public static final int screenDepth() { return SlotStore.getVector(1434).size(); }

    /**
     * Select on the contact entry screen (40): the focused row's value {0, link} shows that place on
     * the map; {1, name, prefix, time} opens command 115 for it. Without one, the current entry opens.
     */
    public static final int openFocused(Object focusedData) {
        if (focusedData != null) {
            Object[] values = (Object[]) focusedData;
            // values[0] selects the kind. Kind 0 is a place link, shown on the map with state 2
            // while slot 1580 is raised, followed by command 6.
            if (((Integer) values[0]).intValue() == 0) {
                Region region = new Region((String) values[1]);
                region.state = 2;
                GameMap.show(region, false);
                SlotStore.putInt(1580, 1);
                return 6;
            } else {
                String name = (String) values[1];
                String prefix = (String) values[2];
                // The status fields are cleared first. Then the name goes to slot 1449, the prefix
                // plus ':' to 1446 and the time to 1633, and slot 1670 is reset.
                long time = (Long) values[3];
                GameEngine.clearStatus();
                SlotStore.putInt(1670, 0);
                SlotStore.putObject(1449, name);
                SlotStore.putObject(1446, new StringBuffer().append(prefix).append(':').toString());
                SlotStore.putLong(1633, time);
                return 115;
            }
        } else {
            // With no focused row, the draft is dropped. A disconnected store then gives error
            // 296, a leaf entry clears its history, and any other entry opens command 63.
            SlotStore.clearSlot(1441);
            SyncEntry entry = SlotStore.getCurrentEntry();
            return !entry.store.isConnected() ? GameEngine.showError(296) : entry.isLeaf() ? ResourceKey.clearHistory() : 63;
        }
    }
}
