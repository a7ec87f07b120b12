package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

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
        start("memory");
    }

    /** Starts the MIDlet on a memory or file record store ("file": under user.home) and waits for its first screen. */
    static void start(String rms) {
        // a run of its own (file store) ends its JVM with the MIDlet (--quit); a test's own JVM does not
        Headless.main(rms.equals("file") ? new String[]{"--rms", rms, "--quit", "--appclassloader", "system", "main.Midlet"}
                : new String[]{"--rms", rms, "--appclassloader", "system", "main.Midlet"});
        long end = System.currentTimeMillis() + 20000L;
        while (SlotStore.slots == null || SlotStore.slots[1535] == null || Factory.current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not show a screen");
            }
            pause(50);
        }
        idle();
    }

    /** Starts the MIDlet, closes the first-start screen and opens the main menu (command 1). */
    static void startAtMenu() {
        start();
        fire();
        key(-7);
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
                row(i);
                fire();
                return;
            }
        }
        throw new IllegalArgumentException("no row " + rowId + " on screen " + tree.id);
    }

    /** Moves the selection to row index i of the current screen with the down and up keys. */
    static void row(int i) {
        LayerTree tree = Factory.current();
        for (int steps = 0; tree.index != i && steps < 50; steps++) {
            if (tree.index < i) {
                down();
            } else {
                up();
            }
        }
    }

    /** Starts the protocol-A stand-in server on the slot table's ports with a copy of its users file (edits go to the copy). */
    static server.MessagingServer server(int keepAliveSeconds) {
        try {
            File users = File.createTempFile("users", ".txt");
            users.deleteOnExit();
            java.nio.file.Files.copy(new File(server.MessagingServer.USERS).toPath(), users.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return server.MessagingServer.start(users, server.MessagingServer.REDIRECT_PORT,
                    server.MessagingServer.MAIN_PORT, keepAliveSeconds);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The protocol-B stand-in (port 2045, slot 489) on a temporary copy of its data file. */
    static server.BServer serverB() {
        try {
            File users = File.createTempFile("numbers", ".txt");
            users.deleteOnExit();
            java.nio.file.Files.copy(new File(server.BServer.USERS).toPath(), users.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return server.BServer.start(users);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds an account as the account forms do (GameEngine.addContactEntry); returns it, or null on an error code. */
    static ContactRoster account(int type, String name, String password) {
        synchronized (GameEngine.lock) {
            if (GameEngine.addContactEntry(type, null, name, password) != 0) {
                return null;
            }
            return GameEngine.findContactByName(name);
        }
    }

    /** Starts the MIDlet, closes the first-start screen, adds the protocol-A accounts (name, password, ...) and opens the main menu. */
    static ContactRoster[] startWithAccounts(String[] accounts) {
        return startWithAccounts(0, accounts);
    }

    /** The same with accounts of that type (1: protocol B, number and password). */
    static ContactRoster[] startWithAccounts(int type, String[] accounts) {
        start();
        fire();
        ContactRoster[] made = new ContactRoster[accounts.length / 2];
        for (int i = 0; i < made.length; i++) {
            made[i] = account(type, accounts[2 * i], accounts[2 * i + 1]);
        }
        key(-7);
        return made;
    }

    /** From the main menu: Connect (15), its All row; waits until every account is signed in. */
    static void connectAll(ContactRoster[] accounts) {
        choose(15);
        row(0);
        fire();
        for (int i = 0; i < accounts.length; i++) {
            if (waitState(accounts[i], 100) != 100) {
                throw new IllegalStateException(accounts[i].name + " did not sign in: state " + accounts[i].state);
            }
        }
    }

    /** Starts with type-1 accounts (number, password, ...), signs them in (Connect, All) and waits for their lists (kind 6). */
    static Client[] signInClients(String[] accounts) {
        ContactRoster[] made = startWithAccounts(1, accounts);
        connectAll(made);
        Client[] clients = new Client[made.length];
        for (int i = 0; i < made.length; i++) {
            clients[i] = (Client) made[i];
            for (int wait = 0; wait < 50 && clients[i].loadProgress != 100; wait++) {
                pause(100);
            }
        }
        return clients;
    }

    /** Waits up to 15 s for the account's state; returns the state it has then. */
    static int waitState(ContactRoster account, int state) {
        long end = System.currentTimeMillis() + 15000L;
        while (account.state != state && System.currentTimeMillis() < end) {
            pause(50);
        }
        idle();
        return account.state;
    }

    /** Waits up to 5 s for a contact's presence status (Unit.count); returns it. */
    static int presence(Unit contact, int status) {
        for (int wait = 0; wait < 50 && contact.count != status; wait++) {
            pause(100);
        }
        return contact.count;
    }

    /** Waits up to 5 s for a contact's icon (SyncEntry.kind, 255 offline); returns it. */
    static int icon(SyncEntry contact, int kind) {
        for (int wait = 0; wait < 50 && contact.kind != kind; wait++) {
            pause(100);
        }
        return contact.kind;
    }

    /**
     * Puts text in the shown text box (ResourceManager.showTextBox, slot 1421) and presses its
     * command of that priority (0: slot 1422, 1: slot 1423), as the host passes a command to the
     * box's listener.
     */
    static void textBox(String text, int priority) {
        javax.microedition.lcdui.TextBox box = ResourceManager.getTextBox();
        box.setString(text);
        Object command = SlotStore.slots[priority == 0 ? 1422 : 1423];
        try {
            java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
            listener.setAccessible(true);
            ((javax.microedition.lcdui.CommandListener) listener.invoke(box))
                    .commandAction((javax.microedition.lcdui.Command) command, box);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The texts of an entry's message log (the record store of SyncEntry.key), each ended by '|'. */
    static String history(SyncEntry entry) {
        StringBuffer out = new StringBuffer();
        Buffer log = ResourceManager.readRecords(entry.key).reader();
        while (log.length > 0) {
            int size = log.readSize();
            log.readByte();
            log.readLong();
            log.readLong();
            out.append(log.readStringAt(size - 17)).append('|');
        }
        log.close();
        return out.toString();
    }

    /** Moves the selection to the row starting with text, or to the row of that entry or group (the list is rebuilt as presence comes). */
    static void selectRow(String text, Object entry) {
        for (int steps = 0; steps < 60; steps++) {
            LayerTree tree = Factory.current();
            String[] rows = ContactListTest.rows().split("\\|", -1);
            int at = -1;
            for (int i = 0; i < tree.items.size() && at < 0; i++) {
                if (entry != null ? ((Layer) tree.items.elementAt(i)).payload == entry : rows[i].startsWith(text)) {
                    at = i;
                }
            }
            if (at >= 0 && at == tree.index) {
                return;
            }
            if (at < 0) {
                pause(100);
            } else if (tree.index < at) {
                down();
            } else {
                up();
            }
        }
        throw new AssertionError("no row " + (entry != null ? entry : text) + " in " + ContactListTest.rows());
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A run of its own (a phone's next start), on the file record store under home: starts the
     * MIDlet and takes the steps (F fire, D down, U up, L/R soft keys, cN row with id N, iN row
     * index N, ?N print int N, ?aN print the first account's counter N, wN wait N ms, N=V put int N,
     * save, halt); returns what it printed and its exit
     * code: 0 when the MIDlet ended it (--quit), 3 when it was stopped after the steps.
     */
    static String run(File home, String[] steps) throws Exception {
        String[] command = new String[6 + steps.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-Duser.home=" + home.getPath();
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        command[5] = MidletRun.class.getName();
        System.arraycopy(steps, 0, command, 6, steps.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuffer out = new StringBuffer();
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("slot ")) {
                out.append(line).append('\n');
            }
        }
        return out.append("exit=").append(process.waitFor()).toString();
    }

    public static void main(String[] steps) {
        start("file");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            if (step.equals("F")) {
                fire();
            } else if (step.equals("D")) {
                down();
            } else if (step.equals("U")) {
                up();
            } else if (step.equals("L")) {
                key(-6);
            } else if (step.equals("R")) {
                key(-7);
            } else if (step.equals("save")) {
                SlotStore.saveAll(true);
            } else if (step.equals("halt")) {
                Runtime.getRuntime().halt(3);
            } else if (step.startsWith("c")) {
                choose(Integer.parseInt(step.substring(1)));
            } else if (step.startsWith("i")) {
                row(Integer.parseInt(step.substring(1)));
            } else if (step.startsWith("+")) {
                int at = step.indexOf('/');
                account(0, step.substring(1, at), step.substring(at + 1));
            } else if (step.equals("?accounts")) {
                for (int a = 0; a < GameEngine.countEntries(); a++) {
                    ContactRoster account = GameEngine.getEntry(a);
                    System.out.println("slot account " + account.flags + " " + account.name + " " + account.label);
                }
            } else if (step.startsWith("w")) {
                pause(Long.parseLong(step.substring(1)));
            } else if (step.startsWith("?a")) {
                int at = Integer.parseInt(step.substring(2));
                System.out.println("slot a" + at + "=" + GameEngine.getEntry(0).attributes[at]);
            } else if (step.startsWith("?")) {
                int id = Integer.parseInt(step.substring(1));
                System.out.println("slot " + id + "=" + SlotStore.getInt(id));
            } else {
                int at = step.indexOf('=');
                SlotStore.putInt(Integer.parseInt(step.substring(0, at)), Integer.parseInt(step.substring(at + 1)));
            }
        }
        System.out.flush();
        // an exit step ends the JVM through the host (--quit) once the MIDlet is destroyed
        for (int wait = 0; wait < 100 && (GameEngine.shuttingDown || screenId() == 55); wait++) {
            pause(100);
        }
        Runtime.getRuntime().halt(3);
    }
}
