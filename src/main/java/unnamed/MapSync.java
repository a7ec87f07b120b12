/*
 * A collection of static helpers that share state through the SlotStore slot array, the bus vector
 * in slot 1428 and a few static fields. It builds request buffers for the protocol session
 * (rename, query, session, add and move). It also plays a sound resource that a timer stops, and
 * keeps open streams, connections, players and record stores in pendingObjects until they are
 * closed. Background replies go through a fixed order: storeResponse puts a record in slot 1433,
 * takeResponse takes it once finished, validateResponse parses it into slot 1519, and
 * takeValidated reads it out. HTTP fetches are bracketed by GameEngine.acquireSync and
 * releaseSync. Results and notices reach the main loop by post, as strings, arrays or MapSync
 * records.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * An instance is an event record holding a kind number and a payload. In this class, postSession
 * creates kind 6, postPrefetch creates kind 2 and processWithContext creates kind 4, and each is
 * put on the bus by post.
 */
public class MapSync {
    public int kind;
    public Object payload;

    /**
     * Registry of open resources: track adds to it and untrack removes from it. It is not
     * initialised here, so it must hold a Vector before the first track, untrack or close call.
     */
    public static Vector pendingObjects;

    /**
     * Contact emails in the same order as the nodes refreshLayers adds to layerTree.
     * applyVisibility relies on index i in the tree matching index i here.
     */
    public static Vector layerNames;
    /**
     * Snapshot of authState.emails taken by refreshLayers. isKnownLayer reads it to decide which
     * nodes start out checked.
     */
    public static String[] layerIds;
    /**
     * The tree that refreshLayers last showed. applyVisibility reads it back, so refreshLayers
     * must run first.
     */
    private static LayerTree layerTree;
    /**
     * Filled by fetchPlaces with entries of the form {name, long[2] coordinates, fifth field}.
     */
    public static Vector placeEntries;
    public static long lastSendTime;
    /**
     * Set by sendStats and compared by isRecentlyFetched against the 45-second window.
     */
    public static long lastUpdate;

    public MapSync(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Runs one reply-style command on the item named by text 1510 in the folder whose id is in
     * slot 1676. It returns buildMessage's result when a message is built and 0 otherwise.
     */
    public static final int dispatchCommand(String cmd, int operator) {
        String threadId;
        // The item key becomes a one-element selection in slot 1520 before the command is matched,
        // so the selection is set even when no command matches.
        rememberThread(threadId = SlotStore.text(1510));
        int folder = SlotStore.getInt(1676);
        ProtocolSession protocol;
        // The group and item lookups are used without checks, so the folder from slot 1676 and the
        // item from text 1510 must both exist in the current session.
        Roster folderRef = (protocol = SlotStore.getCurrentSession()).findGroupById(folder);
        ItemInfo thread = folderRef.getItem(threadId);
        String uid = thread.getCharset();
        Vector to = thread.getToList();
        Vector cc = thread.getCcList();
        XmlElement.prepareList(to);
        // When slot 96 is set, the three reply commands build no message. They store choice 0, 1
        // or 2 under RecordCache key 54 instead and return 0.
        boolean dbg = SlotStore.getBool(96);
        String fmt = SlotStore.text(1367);
        String fmt2 = SlotStore.text(1366);
        String unusedKey = SlotStore.text(1201);
        // Operator 48 vibrates twice before matching, even when cmd matches none of the commands.
        if (operator == 48) {
            GameEngine.vibrateShort();
            GameEngine.vibrateShort();
        }
        // Example: cmd equals text 911 and slot 96 is clear. The first address of the to list gets
        // a message whose second argument is text 1367 followed by uid.
        if (SlotStore.text(911).equals(cmd)) {
            if (!dbg) {
                Vector emails = XmlElement.firstOnly(to);
                return ResourceKey.buildMessage(emails, new StringBuffer().append(fmt).append(uid).toString(), unusedKey);
            }
            RecordCache.storeCoords(54, 0);
        } else if (SlotStore.text(912).equals(cmd)) {
            if (!dbg) {
                Vector emails = XmlElement.copyVector(to);
                // For text 912 the to list is copied first, so addAllUnique grows the copy and
                // leaves the item's own to list as it was.
                emails = XmlElement.addAllUnique(emails, cc);
                XmlElement.prepareList(emails);
                return ResourceKey.buildMessage(emails, new StringBuffer().append(fmt).append(uid).toString(), unusedKey);
            }
            RecordCache.storeCoords(54, 1);
        } else if (SlotStore.text(913).equals(cmd)) {
            if (!dbg) {
                // For text 913 the recipients come from ResourceManager.obtainVector rather than
                // the item's lists, and text 1366 replaces text 1367 as the prefix.
                Vector emails = ResourceManager.obtainVector();
                return ResourceKey.buildMessage(emails, new StringBuffer().append(fmt2).append(uid).toString(), unusedKey);
            }
            RecordCache.storeCoords(54, 2);
        } else if (SlotStore.text(927).equals(cmd)) {
            // Texts 927 and 928 only set slot 1688 to 2 or 1 and then return 0.
            SlotStore.putInt(1688, 2);
        } else if (SlotStore.text(928).equals(cmd)) {
            SlotStore.putInt(1688, 1);
        } else if (SlotStore.text(917).equals(cmd)) {
            // Copies the default group's priority into slot 1690.
            SlotStore.putInt(1690, protocol.defaultGroup().priority);
        }
        return 0;
    }

    public static final Buffer buildRenameRequest(Client user, Widget node, String newKey) {
        // The payload holds the node's contactNumber, then newKey, then a zero short, all wrapped
        // as packet 4888. Unlike the query, add and move builders, it is not passed through
        // user.track.
        Buffer env = GameEngine.buildPacket(user, 4888, new Buffer().writeUtf(node.contactNumber).writeUtf(newKey).writeShort(0));
        return env;
    }

    public static final Buffer buildQueryRequest(Client user, int column) {
        // The fields are written by position with mixed byte order: 14, 2000 and 1202 use
        // writeShortLE and the other shorts use writeShort. The int localId sits between them, and
        // the column comes last.
        Buffer inner = new Buffer().writeShort(1).writeShort(16).writeShortLE(14).putInt(user.localId).writeShortLE(2000).writeShort(0).writeShortLE(1202).putInt(column);
        Buffer env = GameEngine.buildPacket(user, 5378, inner);
        // The Buffer returned is whatever user.track gives back for the array {packet, 7, column}.
        return user.track(new Object[]{env, ResourceKey.boxSmallInt(7), ResourceKey.boxSmallInt(column)});
    }

    /**
     * Plays one sound from a resource path. Any earlier player is stopped first, so slots 1426
     * (stream) and 1427 (player) never hold two at once.
     */
    public static final void playSound(String resourcePath) {
        stopPlayer();
        // Class.getResourceAsStream resolves a path without a leading '/' against the package of
        // java.lang.String, so the path passed in should start with '/'.
        InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
        // The stream is stored in slot 1426 even when it is null; track skips recording a null.
        SlotStore.slots[1426] = track(stream);
        if (null != stream) {
            try {
                // The content type comes from text 435. If createPlayer fails, the outer catch
                // leaves slot 1427 empty while slot 1426 still holds the stream, and the next
                // stopPlayer closes it.
                Player player = Manager.createPlayer(stream, SlotStore.text(435));
                SlotStore.slots[1427] = track(player);
                // Each stage has its own try, so a failure in realize, in the volume setting or in
                // prefetch still lets start be tried.
                try {
                    player.realize();
                } catch (Throwable ignored) {
                }
                // Volume is set only when slot 87 is set. Slot 88 supplies the level, which
                // VolumeControl.setLevel takes on a 0 to 100 scale.
                if (SlotStore.getBool(87)) {
                    try {
                        VolumeControl vc = (VolumeControl) ((Controllable) player).getControl(SlotStore.text(436));
                        int percent = SlotStore.getInt(88);
                        vc.setLevel(percent);
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    player.prefetch();
                } catch (Throwable ignored) {
                }
                try {
                    player.start();
                } catch (Throwable ignored) {
                }
                // Playback is stopped again by checkPlayerTimeout after this delay.
                GameEngine.setTimer(6, 10000L);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Releases the current sound. The player is untracked, stopped and closed, each step with its
     * errors ignored, and then the stream is closed. With both slots empty it only clears them.
     */
    private static final void stopPlayer() {
        boolean didClose = false;
        Player player = (Player) SlotStore.slots[1427];
        if (player != null) {
            untrack(player);
            try {
                player.stop();
            } catch (Throwable ignored) {
            }
            try {
                player.close();
            } catch (Throwable ignored) {
            }
        }
        closeStream((InputStream) SlotStore.slots[1426]);
        // clearRange(1426, 1427) is applied to the stream and player slots so that the next
        // playSound begins without them.
        SlotStore.clearRange(1426, 1427);
    }

    /**
     * Polls timer 6, which playSound arms. A zero entry means the timer is not armed.
     */
    public static final void checkPlayerTimeout() {
        boolean timedOut = false;
        long[] jobs = GameEngine.timers;
        long due = jobs[6];
        if (due != 0L) {
            long now = System.currentTimeMillis();
            // The entry is compared as an absolute time in milliseconds. It is reset to 0 before
            // stopPlayer runs, so one expiry stops playback once.
            if (due < now) {
                jobs[6] = 0L;
                timedOut = true;
            }
        }
        if (timedOut) {
            stopPlayer();
        }
    }

    /**
     * Fetches an XML document and posts text 506 if it holds both expected entries. Otherwise it
     * posts text 505 followed by the exception. A non-String argument is ignored without posting
     * anything.
     */
    public static final void loadRemoteList(Object urlObj) {
        if (!(urlObj instanceof String)) {
            return;
        }
        String url = (String) urlObj;
        HttpConnection conn = null;
        try {
            GameEngine.acquireSync();
            conn = GameMap.openConnection(url);
            // The connection is counted before the response code is checked, so failed requests
            // are counted too.
            GameEngine.countWebConnection();
            int code = conn.getResponseCode();
            if (code != 200) {
                // A bare Throwable is thrown to reach the shared catch below. The posted message
                // then ends with that Throwable's toString.
                throw new Throwable();
            }
            Buffer resp = new Buffer(conn);
            // Received bytes are counted from the whole body length before parsing.
            GameEngine.countWebReceived(resp.length);
            XmlParser parser = new XmlParser();
            XmlElement xml = parser.parse(resp.readAll());
            boolean sawRoot = false;
            String cacheUrl = null;
            Vector nodes = xml.children;
            int i = nodes.size();
            // Children are scanned from last to first, and the scan stops as soon as both entries
            // have been seen.
            while (--i >= 0) {
                XmlElement node = (XmlElement) nodes.elementAt(i);
                String key = node.tagName;
                String value = node.text.toString();
                String expectedKey = SlotStore.longToKey(126948300911731L);
                String expectedRootValue = SlotStore.intToKey(3158066);
                // The root entry needs both its tag and its text to match. A child whose tag
                // matches but whose text differs falls to the else branch and is compared with the
                // second key.
                if (expectedKey.equals(key) && expectedRootValue.equals(value)) {
                    sawRoot = true;
                } else {
                    String followKey = SlotStore.intToKey(1802398060);
                    if (followKey.equals(key)) {
                        cacheUrl = value;
                    }
                }
                if (sawRoot && cacheUrl != null) {
                    break;
                }
            }
            // Both entries have to be present in the response.
            if (!sawRoot || cacheUrl == null) {
                throw new RuntimeException();
            }
            // The children vector goes back to ResourceManager only on this success path.
            ResourceManager.recycleVector(nodes);
            String message = SlotStore.text(506);
            post(message);
        } catch (Throwable t) {
            String prefix = SlotStore.text(505);
            String message = new StringBuffer().append(prefix).append(t).toString();
            post(message);
        } finally {
            // finally closes the connection, which may be null if opening failed, and always calls
            // releaseSync to match acquireSync.
            closeConnection(conn);
            GameEngine.releaseSync();
        }
    }

    /**
     * Raises a new-mail notice. Slot 91 gates a text notice logged for the session, and slot 90
     * gates vibration, the session list in slot 1406 and a redraw. With both slots clear it
     * returns at once.
     */
    public static final void showNotice(ProtocolSession protocol, int count, String subject, String from) {
        boolean notifyFleet = SlotStore.getBool(91);
        boolean notifyUi = SlotStore.getBool(90);
        if (!notifyUi && !notifyFleet) return;
        // A non-null subject alone triggers notifyUser(0), even when from is null.
        if (subject != null) {
            ResourceKey.notifyUser(0);
        }
        if (notifyFleet) {
            int shown = GameEngine.screenDepth();
            // The text notice is logged only when more than one screen is stacked or the
            // application is not in the foreground.
            if (shown > 1 || !SlotStore.isInForeground()) {
                String message;
                if (from != null && subject != null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(SlotStore.text(1046));
                    sb.append(subject);
                    sb.append(' ');
                    sb.append('"');
                    sb.append(from);
                    sb.append('"');
                    sb.append('.');
                    sb.append('\n');
                    // Example: count 3, subject S and from F give text 1046, then S, then a space
                    // and "F" in quotes with a full stop and a newline, then text 1047, 3, text
                    // 1049 and a newline, then text 1045.
                    if (count > 0) {
                        sb.append(SlotStore.text(1047)).append(count).append(SlotStore.text(pluralSuffixKey(count))).append('\n');
                        message = sb.toString();
                    } else {
                        String unknown = SlotStore.text(1201);
                        message = sb.append(unknown).toString();
                    }
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append(message).append(SlotStore.text(1045));
                    logNamedEntry(protocol, sb2.toString());
                } else if (count > 0) {
                    StringBuffer sb3 = new StringBuffer();
                    sb3.append(SlotStore.text(1047)).append(count).append(SlotStore.text(pluralSuffixKey(count))).append('\n');
                    sb3.append(SlotStore.text(1045));
                    logNamedEntry(protocol, sb3.toString());
                }
            }
        }
        if (notifyUi) {
            // The UI branch acts when there is a positive count or a complete subject and sender;
            // a zero count with a missing sender does nothing.
            boolean hasSummary = count > 0;
            boolean hasInbox = from != null && subject != null;
            if (hasSummary || hasInbox) {
                GameEngine.vibrateIfEnabled();
                GameEngine.removeProfile(protocol);
                boolean logDisp = SlotStore.getBool(90);
                if (logDisp) {
                    Vector out = SlotStore.getVector(1406);
                    out.addElement(protocol);
                }
                // refresh sets the redraw flags after the session has been queued in slot 1406.
                refresh();
            }
        }
    }

    // Chooses the resource key of the plural form (one / few / many) for a count.
    private static final int pluralSuffixKey(int n) {
        int mod10 = n % 10;
        int mod100 = n % 100;
        // Worked values: 1 and 21 give 1048; 11 through 14 give 1050 through the range check; 2, 3
        // and 24 give 1049; 0, 5 and 25 give 1050. A negative n keeps its sign under %, so -1
        // gives 1049.
        if (mod10 == 1 && mod100 != 11) {
            return 1048;
        }
        if (mod10 > 4 || mod10 == 0) {
            return 1050;
        }
        if (mod100 > 10 && mod100 < 20) {
            return 1050;
        }
        return 1049;
    }

    /**
     * Builds a tag-value session request. The header holds a hash of the slot 222 string and the
     * slot 223 string, then the session sequence, screen size and two settings. One nested 816
     * packet follows for each visible client.
     */
    public static final Buffer buildSessionRequest(ProtocolSession protocol) {
        Buffer buf = new Buffer();
        buf.putTag(515);

        // The same hash and slot 223 string are repeated at the start of each nested client
        // packet.
        int xk = Utility.hash((Object) SlotStore.getString(222));
        String null2 = null;
        buf.putInt(xk);

        buf.putTag(300).putString(SlotStore.getString(223));
        buf.putTag(513).putInt(protocol.sequence);
        // The pooled buffer yields the text "width x height". For example, slots 1691 = 240 and
        // 1692 = 320 give "240x320".
        buf.putTag(335).putString(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(SlotStore.getInt(1691)).append('x').append(SlotStore.getInt(1692))));

        buf.putTag(592).putInt(SlotStore.getInt(251));
        buf.putTag(573).putInt(SlotStore.getInt(250));

        // This vector is recycled after the loop, so none of its elements' positions may be kept.
        Vector fleet = GameEngine.collectAllVisible();
        int i = fleet.size();
        // Clients are written last to first, so the final visible client comes first in the
        // request.
        while (--i >= 0) {
            buf.putTag(816);
            Client u = (Client) fleet.elementAt(i);
            Buffer inner = new Buffer();
            inner.putTag(515);
            int xk2 = Utility.hash((Object) SlotStore.getString(222));
            String null3 = null;
            inner.putInt(xk2);
            inner.putTag(300).putString(SlotStore.getString(223));
            // Tag 305 carries the hex form of the digest of the client's localId written as a
            // number.
            inner.putTag(305).putString(new Buffer().appendNumber(u.localId).digest().toHex());
            inner.appendText(289);
            inner.putTag(563).putInt(u.extra);
            inner.putTag(564).putInt(u.mode);
            inner.putTag(565).putInt(u.subMode);
            // clearStatus runs while the request is being built, so each visible client is
            // affected even if the request is never sent.
            u.clearStatus();
            buf.putPacket(inner);
        }
        ResourceManager.recycleVector(fleet);

        Buffer req = buf;
        return req;
    }

    /**
     * Takes no input; the text comes from resource 1053 and fixed numeric codes passed to Buffer,
     * so each call builds the same text from the same resources.
     */
    public static final String buildEmptyPayload() {
        Buffer b = new Buffer();
        b.appendText(1053);
        b.appendEntry(2098690); b.appendEntry(2097374);
        b.appendChars(1030516845);
        b.appendEntry(2098691);
        b.appendChars(1030712676);
        b.appendEntry(2098692);
        b.appendPacked(1953653104L);
        b.appendPacked(119212813282109L);
        String out = b.build();
        return out;
    }

    // Registers an open resource so that it can be released later.
    public static final Object track(Object o) {
        // The argument is returned so a call can be wrapped inline, as openStore does with
        // track(rs).
        if (o != null) pendingObjects.addElement(o);
        return o;
    }

    public static final void untrack(Object o) {
        // A null argument is ignored, and removal goes through Utility.removeElement.
        if (o != null) Utility.removeElement(pendingObjects, o);
    }

    /**
     * Untracks the stream before closing it, so it leaves the registry even if close throws. Any
     * error is ignored, and null does nothing.
     */
    public static final void closeStream(InputStream in) {
        try {
            if (in != null) {
                untrack(in);
                in.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same steps as closeStream, applied to an OutputStream.
     */
    public static final void closeOutput(OutputStream out) {
        try {
            if (out != null) {
                untrack(out);
                out.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same steps as closeStream, applied to a Connection. loadRemoteList and fetchPlaces call it
     * from finally with a connection that may be null.
     */
    public static final void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                untrack(conn);
                conn.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same steps as closeStream, but the store is closed with closeRecordStore.
     */
    public static final void closeStore(RecordStore store) {
        try {
            if (store != null) {
                untrack(store);
                store.closeRecordStore();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens and registers a record store, which the caller later passes to closeStore.
     */
    public static final RecordStore openStore(String name, boolean create) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, create);
            return (RecordStore) track(rs);
        } catch (Throwable undeclared) {
            // The original exception, such as a checked RecordStoreException, is rethrown as it is
            // without being declared. The throw keyword lets the method end without a return.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Rebuilds screen 4589 with one checkable node for each contact that is neither ignored nor a
     * leaf. It also refills layerNames with their emails in the same order and snapshots layerIds.
     */
    public static final void refreshLayers() {
        ProtocolSession protocol = (ProtocolSession) SlotStore.getCurrentSession();
        layerIds = protocol.authState.emails;
        Vector source = ResourceManager.obtainVector();
        for (Enumeration e = protocol.contacts.elements(); e.hasMoreElements();) {
            Unit con = (Unit) e.nextElement();
            if (con.isIgnored() || con.isLeaf()) continue;
            source.addElement(con);
        }
        Vector carrier = source;
        int count = carrier.size();

        LayerTree tree = Factory.createScreen(4589);
        Vector labels = new Vector();
        layerNames = labels;
        int j = 0;
        while (j < count) {
            Unit contact = (Unit) carrier.elementAt(j);
            Unit layer = contact;
            String title = contact.email();
            // A node starts checked when the contact's email is in layerIds. For example, with
            // layerIds {a@x} and a contact whose email is a@x, the node is created with true. The
            // node shows the contact's name, while the email goes to labels.
            Layer node = Layer.create(layer.name, isKnownLayer(title));
            tree.add(node);
            labels.addElement(title);
            j++;
        }
        // Stored before the tree is shown, so applyVisibility can read it once the user confirms.
        layerTree = tree;
        Factory.show(tree);
    }

    /**
     * Sends the emails of the checked nodes to the server and stores them in authState. It always
     * returns 0.
     */
    public static final int applyVisibility() {
        LayerTree tree = layerTree;
        Object tmp = null;
        tmp = null;
        Vector items = tree.items;
        Vector selected = new Vector();
        int i = 0;
        int n = items.size();
        for (; i < n; i++) {
            Layer item = (Layer) items.elementAt(i);
            Layer cb = item;
            // Each item's payload must be a Boolean here. Its index picks the email from
            // layerNames, so the tree must still hold the nodes refreshLayers added, in the same
            // order.
            boolean sel = ((Boolean) cb.payload).booleanValue();
            if (!sel) continue;
            Object name = layerNames.elementAt(i);
            selected.addElement(name);
        }

        ProtocolSession protocol = (ProtocolSession) SlotStore.getCurrentSession();
        protocol.authState.setEmails(selected);
        // The XML lists the array that authState holds after setEmails, not the selected vector
        // directly.
        String[] names = protocol.authState.emails;

        // With two selected addresses, the tree is r, containing visible, containing two u
        // elements that each carry an email attribute. Its text follows the string "geo-list" in
        // packet 4181.
        XmlElement root = new XmlElement("r", null, null);
        XmlElement bag = new XmlElement("visible", root, null);
        root.addChild(bag);

        i = 0;
        int len = names.length;
        while (i < len) {
            XmlElement node = new XmlElement("u", bag, null);
            node.setAttribute("email", names[i]);
            bag.addChild(node);
            i++;
        }

        String payload = root.toString();
        Buffer req = new Buffer().putString("geo-list").putString(payload);
        Buffer env = GameEngine.buildPacket(protocol, 4181, req);
        protocol.flush(env);

        // A status sync follows only when authState.level is 3.
        if (protocol.authState.level == 3) {
            protocol.syncStatus();
        }
        return 0;
    }

    /**
     * Linear scan for an exact, case-sensitive match. layerIds must already be set by
     * refreshLayers, and id must be non-null.
     */
    private static final boolean isKnownLayer(String id) {
        String[] ids = layerIds;
        int i = 0;
        int j = ids.length;
        for (; i < j; i++) {
            String known = ids[i];
            if (id.equals(known)) return true;
        }
        return false;
    }

    public static final void resetSettings() {
        // Slots 1458 to 1461 hold the server strings read by readServerConfig.
        SlotStore.clearRange(1458, 1461);
        SlotStore.putInt(1645, 0);
        SlotStore.putInt(1646, 0);
        // Slots 1647 and 1648 get -1 rather than 0. Either way positiveToString turns them into
        // null, so right after a reset, entries 5, 7, 8, 12, 13 and 14 of readServerConfig are
        // null.
        SlotStore.putInt(1647, -1);
        SlotStore.putInt(1648, -1);
        SlotStore.putInt(1649, 0);
        SlotStore.putInt(1650, 0);
        SlotStore.putInt(1651, 0);
        SlotStore.putInt(1652, 0);
        SlotStore.putInt(1653, 0);
        SlotStore.putInt(1654, 0);
    }

    /**
     * Returns a 16-entry settings array in one of two modes. When slot 1458 is non-empty, only
     * entries 0 and 1 are set. Otherwise entries from 2 onward are filled from other slots.
     * Entries 6 and 10 are never set.
     */
    public static final String[] readServerConfig() {
        String[] out = new String[16];
        String single = SlotStore.getString(1458);
        if (single.length() > 0) {
            String lower = single.toLowerCase();
            // Only the first '@' splits the value. For example, "User@Host" gives "user" and
            // "host", and "a@b@c" gives "a" and "b@c".
            int at = lower.indexOf('@');
            if (at < 0) {
                String host = lower;
                // Without '@', entry 1 is an element of the list in text 731, picked by the index
                // in slot 1645 with its first character dropped. The index must lie within that
                // list.
                String user = ((String) Utility.split(SlotStore.text(731)).elementAt(SlotStore.getInt(1645))).substring(1);
                out[0] = host;
                out[1] = user;
            } else {
                String left = lower.substring(0, at);
                String right = lower.substring(at + 1);
                out[0] = left;
                out[1] = right;
            }
        } else {
            out[2] = SlotStore.getString(1459);
            out[3] = SlotStore.getString(1460);
            out[4] = SlotStore.getString(1461);
            out[5] = positiveToString(SlotStore.getInt(1646));
            out[7] = positiveToString(SlotStore.getInt(1647));
            out[8] = positiveToString(SlotStore.getInt(1648));
            // A non-zero value in slot 1650 picks entry 15 from slot 3659 plus that value. For
            // example, 2 reads slot 3661.
            int proxy = SlotStore.getInt(1650);
            String extra = null;
            if (proxy != 0) {
                int offset = 3659;
                int code = SlotStore.getInt(proxy + offset);
                extra = Integer.toString(code);
            }
            out[15] = extra;

            String quality = null;
            // Slot 1651 is an offset into a table chosen by slot 1650. For example, 1650 = 3 and
            // 1651 = 2 read slot 3763. Values of slot 1650 outside 1 to 6 leave entry 11 null.
            int auto = SlotStore.getInt(1651);
            if (auto != 0) {
                int base;
                int compares = SlotStore.getInt(1650);
                switch (compares) {
                    case 1:
                        base = 3665;
                        quality = Integer.toString(SlotStore.getInt(base + auto));
                        break;
                    case 2:
                        base = 3672;
                        quality = Integer.toString(SlotStore.getInt(base + auto));
                        break;
                    case 3:
                        base = 3761;
                        quality = Integer.toString(SlotStore.getInt(base + auto));
                        break;
                    case 4:
                        base = 3787;
                        quality = Integer.toString(SlotStore.getInt(base + auto));
                        break;
                    case 5:
                        base = 3803;
                        quality = Integer.toString(SlotStore.getInt(base + auto));
                        break;
                    case 6:
                        base = 3817;
                        quality = Integer.toString(SlotStore.getInt(base + auto));
                        break;
                }
            }
            out[11] = quality;
            // Entries 11 and 15 are never both set; entry 11 wins.
            if (out[11] != null) out[15] = null;

            out[12] = positiveToString(SlotStore.getInt(1649));
            out[13] = positiveToString(SlotStore.getInt(1652));
            out[14] = positiveToString(SlotStore.getInt(1653));

            if (SlotStore.getBool(1654)) {
                // Entry 9 is either "1" or null, depending on the flag in slot 1654.
                out[9] = Integer.toString(1);
            }
        }

        String[] arr = out;
        return arr;
    }

    /**
     * Zero and negative values both become null. For example, -1 after resetSettings becomes null,
     * and 5 becomes "5".
     */
    private static final String positiveToString(int n) {
        if (n > 0) {
            return Integer.toString(n);
        }
        return null;
    }

    /**
     * Sends the map area around the projected centre as text, followed by a density ratio, as task
     * 21. It also records the same scaled edges and zoom in Viewport.
     */
    public static final void sendMapBounds() {
        long lat0 = Config.projectedY, lon0 = Config.projectedX;
        long w = Config.height, h2 = Config.width;

        Buffer b = new Buffer();
        b.appendText(468);
        // Each edge is the centre plus or minus half of the extent, scaled by the zoom in slot 39.
        // The long values are cast to int first, so values beyond the int range wrap.
        b.append(ResourceManager.formatLatitude((long) GameEngine.scaleInt((int) (lat0 - w / 2), SlotStore.getInt(39))));
        b.appendPacked(67282515487782L);
        b.append(ResourceManager.formatLongitude((long) GameEngine.scaleInt((int) (lon0 - h2 / 2), SlotStore.getInt(39))));
        b.appendPacked(67286910200870L);
        b.append(ResourceManager.formatLatitude((long) GameEngine.scaleInt((int) (lat0 + w / 2), SlotStore.getInt(39))));
        b.appendPacked(67286810455078L);
        b.append(ResourceManager.formatLongitude((long) GameEngine.scaleInt((int) (lon0 + h2 / 2), SlotStore.getInt(39))));
        b.appendText(469);

        // The tile count is the whole 128-unit tiles plus a margin of two per axis. For example, w
        // = 256 and h2 = 384 give 4 × 5 = 20.
        long rows = w / 128 + 2;
        long cols = h2 / 128 + 2;
        long innerArea = FloatMath.fromLong(rows * cols);
        int zoom = SlotStore.getInt(39);
        long width = GameEngine.scaleInt((int) (lat0 + w / 2), zoom) - GameEngine.scaleInt((int) (lat0 - w / 2), zoom);
        long outerArea = FloatMath.fromLong(width * (GameEngine.scaleInt((int) (lon0 + h2 / 2), zoom) - GameEngine.scaleInt((int) (lon0 - h2 / 2), zoom)));
        // The ratio is 2.5 times the tile count divided by the scaled area, computed in FloatMath
        // form. The text written next keeps the precision that FloatMath.format gets from 100.
        long ratio = FloatMath.div(FloatMath.multiply(FloatMath.parse("2.5"), innerArea), outerArea);

        b.append(FloatMath.format(ratio, 100));
        // Viewport receives exactly the scaled edges written into the body. resetHistory later
        // sets its level to -1.
        Viewport.minX = GameEngine.scaleInt((int) (lon0 - h2 / 2), SlotStore.getInt(39));
        Viewport.minY = GameEngine.scaleInt((int) (lat0 - w / 2), SlotStore.getInt(39));
        Viewport.maxX = GameEngine.scaleInt((int) (lon0 + h2 / 2), SlotStore.getInt(39));
        Viewport.maxY = GameEngine.scaleInt((int) (lat0 + w / 2), SlotStore.getInt(39));
        Viewport.level = SlotStore.getInt(39);

        Buffer out = b;
        String body = out.build();
        int tag = 21;
        Object[] params = {body, ResourceKey.boxSmallInt(SlotStore.getInt(39))};
        // The task reference is not kept, so any effect of the request comes from the
        // BackgroundTask constructor itself.
        BackgroundTask task = new BackgroundTask(tag, params);
    }

    public static final void postLeftSoftKey() {
        // Whatever slot 1429 holds is queued, including null, since Vector accepts null elements.
        Object obj = SlotStore.slots[1429];
        post(obj);
    }

    public static final void postRightSoftKey() {
        Object obj = SlotStore.slots[1430];
        post(obj);
    }

    public static final void postSelect() {
        Object obj = SlotStore.slots[1431];
        post(obj);
    }

    public static final void postKeyReleased() {
        Object obj = SlotStore.slots[1432];
        post(obj);
    }

    public static final void postIntTriple(int a, int b, int c) {
        // Example: postIntTriple(5, 6, 7) queues {0, 5, 6, 7}. The leading 0 sets these arrays
        // apart from others on the bus.
        int[] t = new int[4];
        t[0] = 0;
        int i = 1;
        t[i++] = a;
        t[i++] = b;
        t[i++] = c;
        post(t);
    }

    /**
     * Appends to the bus vector in slot 1428 while holding that vector's lock. Any code that reads
     * or empties the bus must hold the same lock.
     */
    public static final void post(Object obj) {
        Vector v = SlotStore.getVector(1428);
        Vector bus = v;
        synchronized (bus) {
            bus.addElement(obj);
        }
    }

    /**
     * Queues text 445, then data[2], then text 447 and the number. data must have at least three
     * elements; logStop and logProgress differ only in using text 446 or 444.
     */
    public static final void logStart(Object[] data, int start) {
        StringBuffer sb = ResourceManager.obtainBuffer();
        sb.append(SlotStore.text(445));
        sb.append(data[2]);
        sb.append(SlotStore.text(447));
        sb.append(start);
        String msg = ResourceManager.releaseBuffer(sb);
        post((Object) msg);
    }

    public static final void logStop(Object[] data, int stop) {
        StringBuffer sb = ResourceManager.obtainBuffer();
        sb.append(SlotStore.text(446));
        sb.append(data[2]);
        sb.append(SlotStore.text(447));
        sb.append(stop);
        String msg = ResourceManager.releaseBuffer(sb);
        post((Object) msg);
    }

    public static final void logProgress(Object[] data, int result) {
        StringBuffer sb = ResourceManager.obtainBuffer();
        sb.append(SlotStore.text(444));
        sb.append(data[2]);
        sb.append(SlotStore.text(447));
        sb.append(result);
        String msg = ResourceManager.releaseBuffer(sb);
        post((Object) msg);
    }

    /**
     * Queues text 449, the roster's string form, text 450 and the text for valueKey.
     * logFieldChange writes text 447 and the raw number in place of that last text.
     */
    public static final void logFieldValue(ContactRoster con, int valueKey) {
        StringBuffer sb = ResourceManager.obtainBuffer();
        sb.append(SlotStore.text(449));
        sb.append(con);
        sb.append(SlotStore.text(450));
        sb.append(SlotStore.text(valueKey));
        String msg = ResourceManager.releaseBuffer(sb);
        post((Object) msg);
    }

    public static final void logFieldChange(ContactRoster con, int valueKey) {
        StringBuffer sb = ResourceManager.obtainBuffer();
        sb.append(SlotStore.text(449));
        sb.append(con);
        sb.append(SlotStore.text(450));
        sb.append(SlotStore.text(447));
        sb.append(valueKey);
        String msg = ResourceManager.releaseBuffer(sb);
        post((Object) msg);
    }

    /**
     * Queues a two-element array {roster, label}, which sets it apart from the plain strings and
     * MapSync records on the bus.
     */
    private static void logNamedEntry(ContactRoster con, String label) {
        Object[] arr = new Object[2];
        arr[0] = con;
        arr[1] = label;
        post((Object) arr);
    }

    public static final void postSession(ProtocolSession protocol) {
        MapSync s = new MapSync(6, protocol);
        post(s);
    }

    /**
     * Queues event kind 2 with the pair {825, 823}.
     */
    public static final void postPrefetch() {
        int[] scope = new int[2];
        scope[0] = 825;
        scope[1] = 823;
        MapSync s = new MapSync(2, scope);
        post(s);
    }

    /**
     * Runs a reply-style command like dispatchCommand but always builds the message, with the
     * item's quoted body as the third argument. It vibrates once for each reply command and always
     * returns 0, discarding buildMessage's result.
     */
    public static final int processCommand(String cmd) {
        ProtocolSession protocol;
        String threadId = SlotStore.text(1510);
        String out = threadId;
        int folder = SlotStore.getInt(1676);
        Roster folderRef = (protocol = SlotStore.getCurrentSession()).findGroupById(folder);
        ItemInfo thread = folderRef.getItem(out);
        Vector to = thread.getToList();
        Vector cc = thread.getCcList();
        String uid = thread.getCharset();
        String fmt = SlotStore.text(1367);
        String fmt2 = SlotStore.text(1366);
        ContactRoster con = SlotStore.getCurrentSession();
        String user = con.name;
        // Here the selection in slot 1520 is set only after the folder and item have been looked
        // up.
        rememberThread(out);
        if (SlotStore.text(911).equals(cmd)) {
            GameEngine.vibrateShort();
            Vector emails = XmlElement.firstOnly(to);
            ResourceKey.buildMessage(emails, new StringBuffer().append(fmt).append(uid).toString(), Utility.quote(thread.body));
        } else if (SlotStore.text(912).equals(cmd)) {
            GameEngine.vibrateShort();
            // Reply to all starts from a copy of cc, adds the to addresses that are not already
            // present, then removes the current session's own name, so the user is not a
            // recipient.
            Vector cc2 = XmlElement.copyVector(cc);
            Vector emails = XmlElement.addAllUnique(cc2, to);
            emails = XmlElement.removeByKey(emails, user);
            ResourceKey.buildMessage(emails, new StringBuffer().append(fmt).append(uid).toString(), Utility.quote(thread.body));
        } else if (SlotStore.text(913).equals(cmd)) {
            GameEngine.vibrateShort();
            Vector reply = ResourceManager.obtainVector();
            ResourceKey.buildMessage(reply, new StringBuffer().append(fmt2).append(uid).toString(), Utility.quote(thread.body));
        } else if (SlotStore.text(917).equals(cmd)) {
            SlotStore.putInt(1690, protocol.defaultGroup().priority);
        }
        return 0;
    }

    private static final Buffer buildAddRequest(Client user, Widget node, int kind) {
        // The payload holds contactNumber, 0, a fresh sequence number, the kind and 0, wrapped as
        // packet 4872.
        Buffer inner = new Buffer().writeUtf(node.contactNumber);
        inner.writeShort(0);
        int lock = user.nextSequence();
        inner.writeShort(lock);
        inner.writeShort(kind);
        inner.writeShort(0);
        Buffer env = GameEngine.buildPacket(user, 4872, inner);
        // The tracked array keeps marker 18, the node, the kind and the sequence number next to
        // the packet.
        return user.track(new Object[]{env, ResourceKey.boxSmallInt(18), node, ResourceKey.boxSmallInt(kind), ResourceKey.boxSmallInt(lock)});
    }

    private static final Buffer buildMoveRequest(Client user, Widget node, int prev, int next) {
        Buffer inner = new Buffer().writeUtf(node.contactNumber);
        // The payload holds contactNumber, 0, the previous and next values and 0, wrapped as
        // packet 4874. Its tracked array uses marker 19 with the node and the next value.
        inner.writeShort(0).writeShort(prev);
        inner.writeShort(next).writeShort(0);
        Buffer env = GameEngine.buildPacket(user, 4874, inner);
        return user.track(new Object[]{env, ResourceKey.boxSmallInt(19), node, ResourceKey.boxSmallInt(next)});
    }

    public static final Buffer buildFocusRequest(Client user, Widget node) {
        // A node already in this state is moved from its primary value to 2, and any other node is
        // added with kind 2. For example, primary 7 gives a move from 7 to 2.
        if (node.isSelectable()) {
            return buildMoveRequest(user, node, node.primary, 2);
        }
        return buildAddRequest(user, node, 2);
    }

    public static final Buffer buildSelectRequest(Client user, Widget node) {
        // The same choice as buildFocusRequest, using isExpanded, the secondary value and kind 3.
        if (node.isExpanded()) {
            return buildMoveRequest(user, node, node.secondary, 3);
        }
        return buildAddRequest(user, node, 3);
    }

    public static final Buffer buildActivateRequest(Client user, Widget node) {
        // The same choice, using isIgnored, the tertiary value and kind 14.
        if (node.isIgnored()) {
            return buildMoveRequest(user, node, node.tertiary, 14);
        }
        return buildAddRequest(user, node, 14);
    }

    public static final void sendStats() {
        // lastUpdate is set before the task is created, so isRecentlyFetched reports true for 45
        // seconds even if the send fails.
        lastUpdate = System.currentTimeMillis();
        Vector ids = BackgroundTask.getVisibleIds(1);
        Vector parts = ids;
        long received = Config.bytesIn;
        long sent = Config.bytesOut;
        int i = parts.size();
        StringBuffer sb = ResourceManager.obtainBuffer();
        // The ids are joined last to first with commas. For example, [a, b, c] gives "c,b,a".
        while (--i >= 0) {
            sb.append(parts.elementAt(i));
            if (i > 0) sb.append(',');
        }
        String tag = ResourceManager.releaseBuffer(sb);
        String path = tag;

        Buffer b = new Buffer().appendText(1179).appendChars(15713).append(path);
        // The hex digest covers the joined ids followed by text 1181. The byte counters from
        // Config come after it.
        b.appendChars(4022822).append(new Buffer().append(path).appendText(1181).digest().toHex());
        b.appendChars(4023078).appendNumber(received);
        b.appendChars(4023334).appendNumber(sent);
        String out = b.build();
        BackgroundTask task = new BackgroundTask(16, out);
    }

    /**
     * A fetch counts as recent for 45 seconds after lastUpdate.
     */
    public static final boolean isRecentlyFetched() {
        // Example: 44999 ms after lastUpdate gives true and 45000 gives false. When lastUpdate is
        // still 0, the elapsed time is huge and gives false. A clock set back gives a negative
        // elapsed time and therefore true.
        long elapsed = System.currentTimeMillis() - lastUpdate;
        if (elapsed >= 45000L) return false;
        return true;
    }

    /**
     * Replaces placeEntries with the rows of a text reply. Any failure is dropped without a
     * message.
     */
    public static final void fetchPlaces(String url) {
        HttpConnection conn = null;
        try {
            GameEngine.acquireSync();
            conn = GameMap.openConnection(url);
            // A fixed 255 is counted when the connection opens, and the body length is added once
            // it has been read.
            GameEngine.countMapReceived(255);
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new Throwable();
            }
            Buffer resp = new Buffer(conn);
            GameEngine.countMapReceived(resp.length);
            Vector rows = Utility.splitLines(resp.readAll(), '\n', '\r');
            // The list is cleared only after the body has been read, so a failed request keeps the
            // old entries. A number error in a later row leaves the list partly filled.
            placeEntries.removeAllElements();

            int i = rows.size();
            // Rows are handled last to first, so placeEntries holds them in reverse order.
            while (--i >= 0) {
                String row = (String) rows.elementAt(i);
                String line = row;
                Vector cols = Utility.splitFields(line);
                // Only rows with exactly five fields are taken.
                if (cols.size() == 5) {
                    Object[] arr = new Object[3];
                    arr[0] = cols.elementAt(0);
                    long[] coords = new long[2];
                    String a = (String) cols.elementAt(1);
                    // Fields 1 and 2 must be decimal longs. Field 3 is not stored, and field 4
                    // becomes the third element.
                    coords[0] = Long.parseLong(a);
                    String b = (String) cols.elementAt(2);
                    coords[1] = Long.parseLong(b);
                    arr[1] = coords;
                    arr[2] = cols.elementAt(4);
                    Object[] out = arr;
                    placeEntries.addElement(out);
                }
                ResourceManager.recycleVector(cols);
            }
            ResourceManager.recycleVector(rows);
        } catch (Throwable e) {
        } finally {
            closeConnection(conn);
            GameEngine.releaseSync();
        }
    }

    /**
     * Polls the stored background reply. It returns 0 while the reply is unfinished, the
     * validation error if there is one, and 43 once handled.
     */
    public static final int runSyncCycle() {
        Object[] resp = takeResponse();
        Object[] rec = resp;
        resp = null;
        Object[] ok = BackgroundTask.getResult(rec);
        if (ok == null) return 0;
        int err = validateResponse(ok);
        // validateResponse has already shown the error, and the same non-zero value is passed on.
        if (err != 0) return err;
        Object root = takeValidated();
        Object folders = Codec.getField(root, 1374);
        int kind = Codec.getIntAt(root, 935);
        // The root's field 935 must be 1; any other value ends the cycle with 43 and touches no
        // folder.
        if (kind != 1) return 43;
        Object names = folders;
        int i = ((Vector) names).size();
        int j = 0;
        // Each name in field 1374 is handled last to first. A group and an item that both carry
        // that name are updated, with the group's mark decremented when the item has flag 4, and
        // the name is then removed with removeBuddy.
        while (--i >= 0) {
            Object v = names;
            String item = (String) Codec.getItem(v, i);
            String folder = item;
            ProtocolSession protocol = SlotStore.getCurrentSession();
            Roster folderRef = protocol.findGroupByName(folder);
            ItemInfo thread;
            if (folderRef != null && (thread = folderRef.getItem(folder)) != null) {
                if (thread.hasFlag(4)) folderRef.decrementMark();
                folderRef.update();
            }
            protocol.removeBuddy(folder);
        }
        return 43;
    }

    /**
     * Record layout: [0] error code, [1] status code, both boxed, [2] message text and [3] body.
     * msg must be non-null because toString is called on it.
     */
    private static final Object[] buildResultRecord(int err, Object msg, int code, Buffer body) {
        Object[] arr = new Object[4];
        arr[0] = ResourceKey.boxSmallInt(err);
        arr[1] = ResourceKey.boxSmallInt(code);
        String text = msg.toString();
        arr[2] = text;
        arr[3] = body;
        Object[] out = arr;
        return out;
    }

    private static final Object[] buildErrorRecord(int err, int key, Object ex) {
        StringBuffer sb = ResourceManager.obtainBuffer();
        // The message is the text for key, then text 1012, then the exception. The status is 0 and
        // the body null, so isSuccess rejects these records.
        sb.append(SlotStore.text(key));
        sb.append(SlotStore.text(1012));
        sb.append(ex);
        String text = sb.toString();
        return buildResultRecord(err, text, 0, null);
    }

    public static final Object[] buildGenericError(Throwable ex) {
        // The error codes are 1 generic, 2 network, 3 parse, 4 I/O, 5 timeout and 6 auth, with
        // message texts 1006, 1007, 1009, 1005, 1008 and 1010 respectively.
        return buildErrorRecord(1, 1006, ex);
    }

    public static final Object[] buildNetworkError(Throwable ex) {
        return buildErrorRecord(2, 1007, ex);
    }

    public static final Object[] buildIoError(Throwable ex) {
        return buildErrorRecord(4, 1005, ex);
    }

    public static final Object[] buildParseError(Throwable ex) {
        return buildErrorRecord(3, 1009, ex);
    }

    public static final Object[] buildTimeoutError(Throwable ex) {
        return buildErrorRecord(5, 1008, ex);
    }

    public static final Object[] buildAuthError(Throwable ex) {
        return buildErrorRecord(6, 1010, ex);
    }

    public static final Object[] buildOkResult(int code, String text, Buffer body) {
        // Counts the body length as received web data before wrapping it with error code 0. body
        // must be non-null.
        GameEngine.countWebReceived(body.length);
        return buildResultRecord(0, text, code, body);
    }

    public static final boolean isSuccess(Object[] res) {
        // Success needs both error 0 and status 200. For example, {0, 404, ...} and {2, 0, ...}
        // are both failures.
        int err = ((Integer) res[0]).intValue();
        if (err != 0) return false;
        int code = ((Integer) res[1]).intValue();
        if (code != 200) return false;
        return true;
    }

    private static Object extractResult(Object[] res) {
        Object out = null;
        Buffer body = (Buffer) res[3];
        try {
            // Any parse failure gives null, which validateResponse reports with text 969.
            out = Codec.parse(body);
        } catch (Throwable t) {
        }
        return out;
    }

    /**
     * Adds one node to tree for each ordinary contact, sorted. The contacts come from
     * selected.store when selected is given, otherwise from con.
     */
    public static final LayerTree populateLayers(LayerTree tree, ContactRoster con, SyncEntry selected) {
        LayerTree dest = tree;
        ContactRoster base = con;
        SyncEntry aff = selected;
        ContactRoster con2 = aff != null ? aff.store : base;
        Vector items = con2.listAllContacts();
        Vector candidates = items;

        int still = candidates.size();
        // Removal runs from the end so that removeElementAt does not shift entries that are still
        // to be checked. Groups, leaves, ignored contacts and the user's own entry are dropped.
        while (--still >= 0) {
            Object obj0 = candidates.elementAt(still);
            Unit obj = (Unit) obj0;
            if (obj.isGroup()) {
                candidates.removeElementAt(still);
            } else if (obj.isLeaf()) {
                candidates.removeElementAt(still);
            } else if (obj.isIgnored()) {
                candidates.removeElementAt(still);
            } else if (obj.isSelf()) {
                candidates.removeElementAt(still);
            }
        }

        Vector sorted = candidates;
        GameEngine.sortVector(sorted);

        int idx = 0;
        while (idx < sorted.size()) {
            Unit item = (Unit) sorted.elementAt(idx);
            Unit box = item;
            String title = item.contactAddress;
            String gid = box.name;
            Layer node;
            if (aff != null) {
                boolean hadWidget = false;
                // selected must also be a Unit at run time for this cast to succeed.
                Unit affiliate = (Unit) aff;
                if (affiliate.children != null) {
                    hadWidget = affiliate.children.contains(title);
                }
                // A contact whose address is in selected's children becomes a type-2 node with
                // icon 336. Every other contact becomes an unchecked node.
                if (hadWidget) {
                    node = new Layer(2, gid).withIcon(336, gid);
                } else {
                    node = Layer.create(gid, false);
                }
            } else {
                node = Layer.create(gid, false);
            }
            // The address goes in tag, so collectVisible returns addresses while the nodes show
            // names.
            node.tag = title;
            dest.add(node);
            idx++;
        }

        // The contact list from listAllContacts goes back to ResourceManager here.
        ResourceManager.recycleVector(sorted);
        return dest;
    }

    /**
     * Returns the tags of the checked nodes at index start or above. The scan runs from the end,
     * so the result is in reverse order: with five items and start 2, it visits 4, 3 and 2. A null
     * payload counts as unchecked.
     */
    public static final Vector collectVisible(LayerTree tree, int start) {
        LayerTree area = tree;
        int offset = start;
        Vector out = ResourceManager.obtainVector();
        Vector nodes = null;
        nodes = area.items;
        int i = nodes.size();
        while (--i >= offset) {
            Layer node = (Layer) nodes.elementAt(i);
            Layer entry = node;
            Object flag = entry.payload;
            if (flag == null || !((Boolean) flag).booleanValue()) continue;
            Object label = entry.tag;
            out.addElement(label);
        }
        return out;
    }

    public static final void storeResponse(Object[] resp) {
        ProtocolSession con = SlotStore.getCurrentSession();
        // The profile is removed before the request starts. The new record replaces any earlier
        // one in slot 1433, finished or not.
        GameEngine.removeProfile(con);
        Object[] stored = BackgroundTask.startRequest(resp);
        SlotStore.slots[1433] = stored;
    }

    public static final void untrackValue(Object obj) {
        // Stores obj as the slot 1520 selection, replacing the previous one.
        SlotStore.slots[1520] = obj;
    }

    private static void rememberThread(String tag) {
        // Wraps the single key in a pooled vector so slot 1520 always holds a vector.
        Vector v = ResourceManager.obtainVector();
        v.addElement(tag);
        untrackValue(v);
    }

    public static final Object[] takeResponse() {
        Object[] rec = (Object[]) SlotStore.slots[1433];
        // An unfinished record is returned but stays in the slot for the next poll. A finished one
        // is returned once and then cleared.
        if (rec != null && BackgroundTask.getResult(rec) != null) {
            SlotStore.clearSlot(1433);
        }
        return rec;
    }

    public static final StringBuffer appendQueryParam(StringBuffer out, String value) {
        // Appends text 1544, then text 1365, then the value as given.
        out.append(SlotStore.text(1544)).append(SlotStore.text(1365)).append(value);
        return out;
    }

    public static final int validateResponse(Object[] rec) {
        Object result = null;
        // The slot is cleared first, so a failed check never leaves an older parsed result for
        // takeValidated.
        SlotStore.clearSlot(1519);
        // Each failure shows its own text (968 for status, 969 for parsing, 970 for content) and
        // returns showError's value. Success returns 0 with the parsed root in slot 1519.
        if (!isSuccess(rec)) return GameEngine.showError(968);
        result = extractResult(rec);
        if (result == null) return GameEngine.showError(969);
        if (!Codec.isValid(result)) return GameEngine.showError(970);
        SlotStore.slots[1519] = result;
        return 0;
    }

    public static final Object takeValidated() {
        // Must follow a validateResponse that returned 0. The slot is cleared on reading, so a
        // second call reads nothing.
        Object root = SlotStore.slots[1519];
        SlotStore.clearSlot(1519);
        Object data = Codec.getItem(root, 2);
        return data;
    }

    // Reads an incoming message block and hands any text found in it to the session.
    public static final void handleResponseBlock(Client user, Buffer resp) {
        Buffer in = resp;
        // The header holds a long stamp, a type word and the sender, then a skipped word and a
        // property count. Each property is a word followed by a length word and that many skipped
        // bytes.
        long stamp = in.readLong();
        int type = in.readWord();
        String sender = in.readString();

        in.readWord();
        int propCount = in.readWord();
        while (--propCount >= 0) {
            in.readWord();
            int pid = in.readWord();
            in.skip(pid);
        }
        // Skips sections until the body section (tag 2 or 5).
        int sz;
        // The only way out is a section tagged 2 or 5. sz then holds that section's size, which
        // the type cases use as their limit.
        while (true) {
            int tag = in.readWord();
            sz = in.readWord();
            if (tag == 2 || tag == 5) break;
            in.skip(sz);
        }
        String blob = null;
        switch (type) {
            case 1: {
                int remaining = sz;
                while (remaining > 0) {
                    int itag = in.readWord();
                    int isz = in.readWord();
                    // remaining counts down the section's bytes: 4 for each entry header plus the
                    // size of each skipped entry.
                    remaining -= 4;
                    if (itag == 257) {
                        int kind = in.readWord();
                        int flags = in.readWord();
                        // Kind 2 marks wide text. The text length excludes the 4 bytes of kind and
                        // flags already read.
                        boolean binary = (kind == 2);
                        if (binary) blob = in.readWideText(isz - 4);
                        else blob = in.readText(isz - 4);
                        break;
                    } else {
                        in.skip(isz);
                        remaining -= isz;
                    }
                }
                break;
            }
            case 2: {
                int flags = in.readWord();
                if (flags != 0) break;
                in.skip(24);
                // 26 covers the flags word and the 24 skipped bytes. Each later entry costs 4
                // bytes plus its size.
                int remaining = sz - 26;
                while (remaining > 0) {
                    int itag = in.readWord();
                    int isz = in.readWord();
                    remaining -= 4 + isz;
                    if (itag != 10001) {
                        in.skip(isz);
                        continue;
                    }
                    in.readLength();
                    in.readLength();
                    int maxLat = in.readInt();
                    int maxLon = in.readInt();
                    int zoom = in.readInt();
                    int zoom2 = in.readInt();
                    in.readWord();
                    in.readFlag();
                    in.readStamp();
                    in.readWord();
                    int plen = in.readLength();
                    in.readWord();
                    in.skip(plen - 2);
                    // The OR is zero only when all four ints are zero; only then is the terminated
                    // text read.
                    if ((maxLat | maxLon | zoom | zoom2) == 0) {
                        in.readWord();
                        in.readLength();
                        in.readLength();
                        blob = in.readTerminatedText();
                    } else blob = null;
                    break;
                }
                if (blob != null) {
                    int len = blob.length();
                    if (len > 0) {
                        // A non-empty text is answered with packet 1035, which carries the same
                        // stamp, the sender and the session's current sequence number.
                        user.send(GameEngine.buildPacket(user, 1035, new Buffer().putLong(stamp).writeShort(2).writeUtf(sender).appendText(1020).writeShortLE(user.currentSequence()).appendText(1021)));
                    }
                }
                break;
            }
            case 4: {
                int code = in.readInt();
                int style = in.readWord();
                // Only styles 1 and 4 carry text, whose length word includes one byte that is not
                // read as text.
                String sub = (style == 1 || style == 4) ? in.readText(in.readLength() - 1) : null;
                blob = sub;
                break;
            }
        }

        // The text is stored as the sender's status only when it is non-empty and the sender
        // differs from the fixed key.
        if (Utility.hasText(blob) && !sender.equals(SlotStore.intToKey(875573297))) {
            user.setContactStatus(sender, 0L, blob);
        }
    }

    // Replaces character sequences of up to three characters using the lookup tables
    // from resources 1090/1091; 1088/1089 give the upper-case forms of first characters.
    public static final String applyCharMap(String input) {
        int unused = 1;
        // Texts 1090 and 1091 must split into lists of the same length, since both are read at
        // each index.
        Vector letters = Utility.split(SlotStore.text(1090));
        Vector output = Utility.split(SlotStore.text(1091));
        Hashtable map = new Hashtable();
        int idx = letters.size();
        while (--idx >= 0) {
            map.put(letters.elementAt(idx), output.elementAt(idx));
        }

        String specialA = SlotStore.text(1088);
        String specialB = SlotStore.text(1089);
        // Text 1089 must be at least as long as text 1088, because its characters are read at the
        // same indexes outside any try.
        int width = specialA.length();
        Hashtable specialMap = new Hashtable();
        // The pooled buffer first builds each one-character key and value and is emptied after
        // each. It is empty when the loop ends, so it can then collect the output.
        StringBuffer sb = ResourceManager.obtainBuffer();
        for (int i = 0; i < width; i++) {
            sb.append(specialA.charAt(i));
            String key = sb.toString();
            sb.setLength(0);
            specialMap.put(key, sb.append(specialB.charAt(i)).toString());
            sb.setLength(0);
        }

        int pos = 0;
        int total = input.length();
        while (pos < total) {
            String repl = null;
            // Longest match first: 3, then 2, then 1 characters. Near the end of the input,
            // substring throws for the longer lengths and the catch moves on to shorter ones.
            for (int len = 3; len >= 1; len--) {
                try {
                    String seg = input.substring(pos, pos + len);
                    boolean upper = Character.isUpperCase(seg.charAt(0));
                    // Lookups use the lower-cased segment, so the keys in text 1090 must be lower
                    // case to be found.
                    repl = (String) map.get(seg.toLowerCase());
                    if (repl != null) {
                        if (upper) {
                            Object hit = specialMap.get(repl.substring(0, 1));
                            String s2 = (String) hit;
                            if (s2 != null) {
                                // Example: a key "ab" mapped to "xy", with "x" paired to "X" in
                                // the upper-case tables, turns "Ab" into "Xy".
                                repl = (repl.length() == 1) ? s2 : new StringBuffer().append(s2).append(repl.substring(1)).toString();
                            }
                        }
                        // Together with pos++ below, this advances by the length of the matched
                        // segment. An unmatched character is copied as it is.
                        pos += len - 1;
                        sb.append(repl);
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            if (repl == null) {
                sb.append(input.charAt(pos));
            }
            pos++;
        }

        ResourceManager.recycleVector(letters);
        ResourceManager.recycleVector(output);
        return ResourceManager.releaseBuffer(sb);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Java's type inference makes T an unchecked exception at each call, so a checked
        // exception passes without a throws clause. The RuntimeException return type lets callers
        // write throw, and the method never returns normally.
        throw (T) thrown;
    }

    /** Same as takeResponse. */
    public static final Object[] takeReply() { return takeResponse(); }

    /** Same as validateResponse. */
    public static final int errorCode(Object[] rec) { return validateResponse(rec); }

    /** Same as untrackValue: GameEngine screen 67 keeps the folder's key list as the selection in slot 1520. */
    public static final void closeConnection(Vector items) { untrackValue(items); }

    /**
     * Screen 163's back (prompt 4853): the own place the server offered (ProtocolSession 4229,
     * GameEngine.currentState) is declined and dropped; its left key keeps it (GameMap.attach).
     */
    public static final void cancel() {
        // GameEngine.currentState must be set here. Its authState is reset before the reference is
        // dropped.
        GameEngine.currentState.authState.reset();
        GameEngine.currentState = null;
    }

    /**
     * Refreshes the display after a state change (new-mail notice; ProtocolSession's own location
     * record): the main loop draws the screen again on its next pass.
     */
    public static final void refresh() {
        // Both redraw flags are set together.
        GameEngine.dirty = true;
        GameEngine.redrawNeeded = true;
    }

    /**
     * CommandDispatcher form 175 runs it when slot 280 (objects in view) is set: the area whose
     * objects were last requested is forgotten, so the map's next pass asks for those in view.
     */
    public static final void resetHistory() {
        // -1 replaces the zoom level that sendMapBounds last stored.
        Viewport.level = -1;
    }

    /** GameEngine.dispatchSimple runs it before the session rejects the request. */
    public static final void report(ProtocolSession session, int action) {
        // The queued text is text 449, the session, text 450 and the text for action.
        logFieldValue(session, action);
    }

    /**
     * ResourceKey.handleMenuCommand runs it on the row it has just refilled: the changed choice row
     * goes to the main loop, as Layer.step posts it, for the screen's own preview (26, 28, 164).
     */
    public static final void showLayer(Layer layer) {
        // The layer itself is the bus item.
        post(layer);
    }

    /**
     * ResourceKey.handleInputCommand (text 1511) runs it on the folder's queued message ids: they
     * become the selection of slot 1520 that the message commands act on (move 42, delete 78), as
     * the folder menu 67 makes the folder's keys the selection (closeConnection).
     */
    public static final void openList(Vector ids) {
        // The ids vector itself becomes the selection, not a copy.
        untrackValue(ids);
    }

    /**
     * Task 21 reply: the objects in the visible map area, for the given zoom level, a line each: a
     * user "address|x|y|kind|name" (ImageCanvasEntry) or a group of them
     * "title|x|y|south|west|north|east|count" (ContactGroup, its bounds as degree text). They
     * replace the map's objects (Config.items), which the view draws.
     */
    public static final void process(Buffer in, int zoom) {
        // The list is replaced only after readObjects returns, so a number error in any line
        // leaves the old objects.
        Config.items = readObjects(in, zoom);
        Config.changed = true;
    }

    /** The reply's lines as map objects at that zoom: a user (ImageCanvasEntry) or, with 8 fields, a group (ContactGroup). */
    private static Vector readObjects(Buffer in, int zoom) {
        Vector items = new Vector();
        // Lines are kept in reply order, unlike fetchPlaces.
        Vector rows = Utility.splitLines(in.readAll(), '\n', '\r');
        for (int i = 0; i < rows.size(); i++) {
            Vector f = Utility.splitFields((String) rows.elementAt(i));
            // Only exactly 8 fields make a group, and fields 1, 2 and 7 must be integers. Any
            // other count, including an empty line, goes whole to ImageCanvasEntry.
            if (f.size() == 8) {
                items.addElement(new ContactGroup((String) f.elementAt(0), Integer.parseInt((String) f.elementAt(1)),
                        Integer.parseInt((String) f.elementAt(2)), (String) f.elementAt(3), (String) f.elementAt(4),
                        (String) f.elementAt(5), (String) f.elementAt(6), Integer.parseInt((String) f.elementAt(7)), zoom));
            } else {
                items.addElement(new ImageCanvasEntry(f, zoom));
            }
        }
        return items;
    }

    /**
     * Task 22 reply: a page of the group's users from the offset (context), a line each as process
     * reads a user; event 4 lists them (screen 2404).
     */
    public static final void processWithContext(Buffer in, Object value, Object context) {
        // value must be a ContactGroup. Its getSize() value is what readObjects receives as the
        // zoom. Event kind 4 carries {group, objects, context}.
        post(new MapSync(4, new Object[]{value, readObjects(in, ((ContactGroup) value).getSize()), context}));
    }

    /**
     * ProtocolSession 4117 reply, key text 1044: the count of unread messages as text, shown as a
     * new-mail notice without subject and sender (text 1044 comes just before the notice texts
     * 1045-1050). The account's folders hold new mail: they are asked again (37) before they show.
     */
    public static final void showInfo(ProtocolSession protocol, String count, String subject, String from) {
        // The modified flag is set before the notice, whatever Utility.toInt makes of the count
        // text.
        protocol.modified = true;
        showNotice(protocol, Utility.toInt(count), subject, from);
    }

    /**
     * ProtocolSession opcode 4168 (0x1048): an int and two single-byte values, which nothing in the
     * code names; they are shown as they come in the account's notice (4853), as showNotice shows new mail.
     */
    public static final void showFlags(ProtocolSession protocol, int value, int a, int b) {
        // The three numbers are joined with single spaces: 7, 1 and 0 give "7 1 0".
        logNamedEntry(protocol, new StringBuffer().append(value).append(' ').append(a).append(' ').append(b).toString());
    }
}
