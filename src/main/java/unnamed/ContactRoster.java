/*
 * Keeps one account's contact roster: its identity fields, a table of contact entries keyed by
 * label, four fixed special groups plus a list of user groups, and a connection state number.
 * Subclasses create the special group nodes and new entries and perform the network sends; this
 * class holds the shared checks, which return 0 on success or a nonzero code, many of them
 * refusing with 296 unless state is 100. The stream constructor reads the same fields, in the same
 * order, that writeState writes, so the two must change together. flushStream copies queued bytes
 * into the connection's output buffer under that buffer's lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ContactRoster {
    public final int flags;
    public int kind;
    public String name;
    public String label;
    /**
     * Nine slots: writeState and the stream constructor save and restore slots 2 to 8, setStatus
     * keeps the status in slot 8, and getAttribute reads them as pairs.
     */
    public final int[] attributes;

    public final Buffer stream;
    public Pipe connection;
    public final Hashtable contacts;
    /**
     * 100 means connected and any positive value means active; connect sets 1, and the mark and
     * close methods set -2, -3 or -8.
     */
    public int state;
    public int pending;
    /**
     * Set to currentTime() by each failure or close transition.
     */
    public int phase;
    public int sequence;
    public int version;
    public int addedCount;
    public int updateCount;
    public int dirtyCount;
    /**
     * When positive, every flushStream pushes expiresAt to now plus this many milliseconds.
     */
    public long timeout;
    public long expiresAt;

    public int extra;
    
    public final Vector listeners;

    public final Vector groups;
    public BaseNode miscGroup;
    public final BaseNode pendingGroup;
    public final BaseNode transientGroup;
    public final BaseNode mainGroup;
    public final BaseNode blockedGroup;

    public String nickname;
    public String searchKey;
    /** Session value of the last web challenge; BackgroundTask sends it back in header 1003. */
    public String lastLink;

    public ContactRoster(final int kind, final String name, final String label, final int flags) {
        this.groups = ResourceManager.obtainVector();
        this.flags = flags;
        this.kind = kind;
        this.name = name;
        nickname = name;
        this.label = label;
        attributes = new int[9];
        stream = new Buffer();
        contacts = new Hashtable();
        listeners = ResourceManager.obtainVector();
        (pendingGroup = createPendingGroup()).persistent = true;
        (transientGroup = createTransientGroup()).persistent = true;
        (mainGroup = createMainGroup()).persistent = true;
        (blockedGroup = createBlockedGroup()).persistent = true;
        // setIdentity recomputes this whenever it changes name, keeping the two in step.
        searchKey = Utility.toSortKey(name);
    }

    public ContactRoster(final Buffer stream, final int flags) {
        // Read order is kind, name (lowercased), label, then an int that is skipped because
        // writeState always writes 0 there.
        this(stream.readInt(), stream.readString().toLowerCase(), stream.readString(), flags);
        stream.readInt();
        for (int i = 2; i < 9; ++i) {
            attributes[i] = stream.readInt();
        }
        sequence = stream.readInt();
        // Replaces the nickname that the delegated constructor copied from name.
        nickname = stream.readNullableString(null);
    }

    /**
     * Example: kind 3 and name "bob" give "#3#bob".
     */
    public final String buildKey() {
        return ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append('#').append(kind).append('#').append(name));
    }

    public abstract BaseNode createPendingGroup();

    public abstract BaseNode createTransientGroup();

    public abstract BaseNode createMainGroup();

    public abstract BaseNode createBlockedGroup();

    public abstract int getFlagsCode();

    public void readCounters(final Buffer stream) {
        // Only a block tagged 12 is read; any other tag consumes just that one int and leaves the
        // counters as they were. The final int is the 0 that writeCounters writes.
        if (stream.readInt() == 12) {
            version = stream.readInt();
            addedCount = stream.readInt();
            updateCount = stream.readInt();
            stream.readInt();
        }
    }

    public void writeCounters(final Buffer stream) {
        stream.writeInt(12).writeInt(version).writeInt(addedCount).writeInt(updateCount).writeInt(0);
    }

    public ContactRoster writeState(final Buffer stream, final boolean b) {
        // The header always carries bit 0x8 on top of flags; the 0 after label is the slot the
        // stream constructor skips.
        stream.writeHeader(flags | 0x8).writeInt(kind).writeString(name).writeString(label).writeInt(0);
        for (int i = 2; i < 9; ++i) {
            stream.writeInt(attributes[i]);
        }
        stream.writeInt(sequence);
        // A null nickname is written as a bare int 0 in place of a string.
        if (nickname != null) {
            stream.writeStringNull(nickname);
        } else {
            stream.writeInt(0);
        }
        // With b false the user groups are dropped first, so the count written is 0 and only
        // miscGroup follows.
        if (!b) {
            groups.removeAllElements();
        }
        int sizeImpl;
        stream.writeInt(sizeImpl = groups.size());
        // User groups are written from the last index down to 0, then miscGroup.
        while (--sizeImpl >= 0) {
            getGroup(sizeImpl).writeTo(stream);
        }
        miscGroup.writeTo(stream);
        // Saving empties the contact table, so getContact finds nothing until entries are added
        // again.
        contacts.clear();
        return this;
    }

    public final int flush(final Buffer buffer) {
        if (isConnected()) {
            return flushStream(buffer);
        }
        // Returned without touching the buffer when not connected.
        return 296;
    }

    public final int flushStream(final Buffer outgoing) {
        GameEngine.setContactFlagFrom(this, outgoing);
        final Pipe connection = this.connection;
        final Buffer buffer = outgoing;
        final Pipe pipe = connection;
        // A failure recorded on the pipe makes this throw instead of queueing more bytes.
        if (pipe.failure != null) {
            throw new RuntimeException();
        }
        final Buffer outBuffer;
        final int length;
        // With an empty buffer nothing is copied, but the expiry below is still refreshed.
        if ((length = buffer.length) > 0) {
            // move the pending bytes into the connection's output buffer
            synchronized (outBuffer = pipe.outBuffer) {
                outBuffer.ensureCapacity(length);
                Utility.copyArray((Object) buffer.data, buffer.offset, (Object) outBuffer.data, outBuffer.length, length);
                buffer.consume();
                final Buffer buffer2 = outBuffer;
                buffer2.length += length;
                outBuffer.signal();
            }
        }
        if (timeout > 0L) {
            final long timeout = this.timeout;
            // Example: timeout 30000 sets expiresAt to 30 seconds from now; zero or negative
            // leaves it unchanged.
            expiresAt = System.currentTimeMillis() + timeout;
        }
        return 0;
    }

    public final void setDisplayName(final String s) {
        nickname = Utility.combineName(s, name);
    }

    public final boolean isActive() {
        return state > 0;
    }

    /** SyncUtil: chooses between changed entries and leaf entries for the contact plot. */
    public boolean readChildren() {
        // online contacts are the changed ones (4111 sets changed = status != 0) while connected
        return isConnected();
    }

    /** Command 69 (form 3561): a new group of the current account named by input slot 1457 (checkName, the only caller it has). */
    public int applyText(final String s) {
        return checkName(s);
    }

    /**
     * Command 70: sets the own nickname from input slot 1470; returns an error code. The nickname
     * heads the own lines of a chat (SyncEntry) and goes with a contact request
     * (ResourceManager.buildRequest); it is saved with the account (writeState) until the server's
     * 4117 gives it again at the next sign-in.
     */
    public int updateNickname(final String s) {
        // An empty nickname is refused with 298 and the old one kept.
        if (s.length() == 0) {
            return 298;
        }
        setDisplayName(s);
        return 0;
    }

    public final boolean isConnected() {
        return state == 100;
    }

    public final Layer newAction() {
        final Layer layer = Layer.create(buildKey()).withType(getFlagsCode()).withName(name);
        // The payload points back to this roster so the layer can be traced to its account.
        layer.payload = this;
        return layer;
    }

    public final Layer newPersistentAction() {
        final Layer layer;
        (layer = Layer.create(buildKey()).withType(getFlagsCode()).withName(name).withType(244)).persistent = true;
        layer.payload = this;
        return layer;
    }

    public int connect() {
        // Refused with 294 while active; otherwise clears pending and enters state 1.
        if (isActive()) {
            return 294;
        }
        pending = 0;
        state = 1;
        return 0;
    }

    public int requireActive() {
        if (!isActive()) {
            return 295;
        }
        return 0;
    }

    public final void markFailed() {
        // markFailed and markAborted differ only in the logged code and state (-3 or -2); both
        // keep the connection reference, unlike markClosed.
        MapSync.logFieldValue(this, 452);
        connection.state = 3;
        state = -3;
        phase = currentTime();
    }

    public final void markAborted() {
        MapSync.logFieldValue(this, 451);
        connection.state = 3;
        state = -2;
        phase = currentTime();
    }

    public final void markClosed() {
        connection.state = 3;
        // After this, connection is null, so flushStream or another mark method would throw
        // NullPointerException until a new pipe is assigned.
        connection = null;
        state = -8;
        phase = currentTime();
    }

    public final void closeWithError(final int n) {
        // Ends in state -8 like markClosed, but logs the code and keeps the connection reference.
        MapSync.logFieldChange(this, n);
        connection.state = 3;
        state = -8;
        phase = currentTime();
    }

    public final void clearContacts() {
        int sizeImpl = groups.size();
        // Groups are walked from the end so removeGroup does not shift the ones still unvisited;
        // the inner loop also runs backwards because deleteContact removes the child from this
        // group's children.
        while (--sizeImpl >= 0) {
            final BaseNode group = getGroup(sizeImpl);
            int sizeImpl2 = group.children.size();
            while (--sizeImpl2 >= 0) {
                final SyncEntry entry;
                deleteContact(entry = group.getChild(sizeImpl2), false);
                GameEngine.removeVisibleEntry(entry);
            }
            removeGroup(group);
        }
    }

    public final void shutdown() {
        final Enumeration elements = contacts.elements();
        while (elements.hasMoreElements()) {
            final SyncEntry syncEntry = (SyncEntry) elements.nextElement();
            // Entries are discarded but stay in the table.
            syncEntry.discard();
        }
        GameEngine.dirty = true;
    }

    public final SyncEntry getContact(final Object o) {
        return (SyncEntry) contacts.get(o);
    }

    public final void addPendingContact(final String s) {
        SyncEntry contact;
        // Only an existing entry that is neither folder, pending nor group is closed, appended to
        // vector slot 1404, given the mode from int slot 1694 and flagged for saving; unknown keys
        // are ignored.
        if ((contact = getContact(s)) != null && !contact.isFolder() && !contact.isPending() && !contact.isGroup()) {
            final SyncEntry syncEntry = contact;
            GameEngine.closeEntry(syncEntry);
            SlotStore.getVector(1404).addElement(syncEntry);
            final SyncEntry syncEntry2 = syncEntry;
            syncEntry2.mode = SlotStore.getInt(1694);
            syncEntry2.needsSave = true;
        }
    }

    public final void removeContact(final String key) {
        SyncEntry contact;
        if ((contact = getContact(key)) != null) {
            GameEngine.closeEntry(contact);
        }
    }

    public final void setContactStatus(final String key, final long n, final String s) {
        SyncEntry syncEntry;
        if ((syncEntry = getContact(key)) == null) {
            // An unknown key creates its entry through the subclass; updateCount grows on every
            // call, new entry or not.
            syncEntry = createContact(key);
        }
        ++updateCount;
        syncEntry.storeData(n, s, 1);
    }

    public abstract SyncEntry createContact(final String p0);

    public final void setContactValue(final String key, final long n, final int n2) {
        SyncEntry contact;
        if ((contact = getContact(key)) != null) {
            // Unknown keys are ignored here, unlike setContactStatus.
            contact.updateFlag(n, n2);
        }
    }

    public int checkSubscription(final SyncEntry syncEntry, final String s, final long n) {
        if (isConnected()) {
            return 0;
        }
        return 296;
    }

    public final int deleteContact(final SyncEntry syncEntry, final boolean b) {
        // A null entry does nothing; the result is always 0.
        if (syncEntry != null) {
            // The table is keyed by label, so the key is found by a scan on identity, and only the
            // first match is removed.
            final Enumeration keys = contacts.keys();
            while (keys.hasMoreElements()) {
                final Object nextElement;
                if (contacts.get(nextElement = keys.nextElement()) == syncEntry) {
                    contacts.remove(nextElement);
                    break;
                }
            }
            int sizeImpl = groups.size();
            while (--sizeImpl >= 0) {
                getGroup(sizeImpl).removeChild(syncEntry);
            }
            // The entry is also taken out of every user group and miscGroup.
            miscGroup.removeChild(syncEntry);
            GameEngine.removeVisibleEntry(syncEntry);
        }
        return 0;
    }

    public int checkAddContact(final String s, final String s2, final String s3, final BaseNode baseNode) {
        // Checked in order: connection, then s2, then s3; s and the group are not examined.
        // Example: offline with an empty s2 gives 296, not 298.
        if (!isConnected()) {
            return 296;
        }
        if (s2.length() == 0) {
            return 298;
        }
        if (s3.length() == 0) {
            return 299;
        }
        return 0;
    }

    public int checkEditContact(final SyncEntry syncEntry, final Object[] array) {
        if (!isConnected()) {
            return 296;
        }
        if (((String) array[0]).length() == 0) {
            return 298;
        }
        return 0;
    }

    public abstract int sendPayload(final Object p0);

    public abstract int unsubscribeContact(final SyncEntry p0);

    public int checkName(final String s) {
        if (!isConnected()) {
            return 296;
        }
        if (s.length() == 0) {
            return 298;
        }
        return 0;
    }

    public int checkAddGroup(final BaseNode baseNode, final String s) {
        // The four special groups other than mainGroup are refused with 301 before the connection
        // check, so even while offline.
        if (baseNode == miscGroup || baseNode == pendingGroup || baseNode == blockedGroup || baseNode == transientGroup) {
            return 301;
        }
        if (!isConnected()) {
            return 296;
        }
        if (s.length() == 0) {
            return 298;
        }
        return 0;
    }

    public int setIdentity(final String name, final String label) {
        // An empty name gives 298 first; an identical name and label succeed even while active,
        // while any change during activity is refused with 297.
        if (name.length() == 0) {
            return 298;
        }
        if (this.name.equals(name) && this.label.equals(label)) {
            return 0;
        }
        if (isActive()) {
            return 297;
        }
        this.name = name;
        searchKey = Utility.toSortKey(name);
        this.label = label;
        return 0;
    }

    public int checkRemoveGroup(final BaseNode baseNode) {
        // Only miscGroup and pendingGroup are protected; a group with children gives 300. There is
        // no connection check.
        if (baseNode == miscGroup || baseNode == pendingGroup) {
            return 301;
        }
        if (baseNode.children.size() > 0) {
            return 300;
        }
        return 0;
    }

    public int checkRemoveContact(final SyncEntry syncEntry) {
        // Folder entries may be removed even while offline.
        if (syncEntry.isFolder()) {
            return 0;
        }
        if (!isConnected()) {
            return 296;
        }
        return 0;
    }

    public abstract int sendRaw(final Object p0);

    /** Request by address (ProtocolSession: createText kind 7, the user-info request). */
    public abstract int sendCode(final String p0);

    public abstract int sendContact(final SyncEntry p0);

    public abstract int requestAuth(final SyncEntry p0);

    public abstract int acceptContact(final SyncEntry p0);

    public abstract int deleteRemote(final SyncEntry p0);

    public int checkMove(final SyncEntry syncEntry) {
        if (!isConnected()) {
            return 296;
        }
        return 0;
    }

    public final Vector listJoinedContacts() {
        final Vector vector = ResourceManager.obtainVector();
        final Enumeration elements = contacts.elements();
        while (elements.hasMoreElements()) {
            final SyncEntry syncEntry;
            // Collects the entries whose isPending is true, in the table's enumeration order.
            if ((syncEntry = (SyncEntry) elements.nextElement()).isPending()) {
                vector.addElement(syncEntry);
            }
        }
        return vector;
    }

    public final Vector listTransientContacts() {
        final Vector vector = ResourceManager.obtainVector();
        final Enumeration elements = contacts.elements();
        while (elements.hasMoreElements()) {
            final SyncEntry syncEntry;
            if ((syncEntry = (SyncEntry) elements.nextElement()).isLeaf()) {
                vector.addElement(syncEntry);
            }
        }
        return vector;
    }

    public Vector listGroups() {
        // The base roster always returns an empty pooled vector.
        return ResourceManager.obtainVector();
    }

    public final Vector listAllContacts() {
        final Vector vector = ResourceManager.obtainVector();
        final Enumeration elements = contacts.elements();
        while (elements.hasMoreElements()) {
            vector.addElement(elements.nextElement());
        }
        return vector;
    }

    public int checkMoveContact(final SyncEntry syncEntry, final BaseNode baseNode, final BaseNode baseNode2) {
        // Moving to the same group is refused with 302 before the connection check.
        if (baseNode == baseNode2) {
            return 302;
        }
        if (!isConnected()) {
            return 296;
        }
        return 0;
    }

    public final Vector listHiddenContacts() {
        final Vector vector = ResourceManager.obtainVector();
        final Enumeration elements = contacts.elements();
        while (elements.hasMoreElements()) {
            final SyncEntry syncEntry;
            if ((syncEntry = (SyncEntry) elements.nextElement()).isFolder()) {
                vector.addElement(syncEntry);
            }
        }
        return vector;
    }

    public final BaseNode findGroupFor(final SyncEntry syncEntry) {
        // First match wins: a folder or an entry already in miscGroup goes to miscGroup, then
        // isGroup to blockedGroup, isPending to pendingGroup, isLeaf to transientGroup, else the
        // last user group holding it, or null. Example: an entry both pending and leaf maps to
        // pendingGroup.
        if (syncEntry.isFolder() || miscGroup.hasChild(syncEntry)) {
            return miscGroup;
        }
        if (syncEntry.isGroup()) {
            return blockedGroup;
        }
        if (syncEntry.isPending()) {
            return pendingGroup;
        }
        if (syncEntry.isLeaf()) {
            return transientGroup;
        }
        int sizeImpl = groups.size();
        BaseNode group;
        do {
            if (--sizeImpl < 0) {
                return null;
            }
        } while (!(group = getGroup(sizeImpl)).hasChild(syncEntry));
        return group;
    }

    public final void addContact(final SyncEntry value) {
        // A second entry with the same label replaces the first in the table.
        contacts.put(value.getLabel(), value);
    }

    public final BaseNode getGroup(final int index) {
        return (BaseNode) groups.elementAt(index);
    }

    public final void addGroup(final BaseNode element) {
        groups.addElement(element);
    }

    public final void removeGroup(final BaseNode obj) {
        groups.removeElement(obj);
    }

    public abstract void setVisibility(final int p0);

    public final String toString() {
        return name;
    }

    public int getRank() {
        return -1;
    }

    public final void bumpVersion() {
        ++version;
    }

    public void resetCounters() {
        addedCount = 0;
        updateCount = 0;
    }

    public abstract void onReset();

    public abstract int currentTime();

    public final void setStatus(final int n) {
        final int[] attributes = this.attributes;
        final int n2 = 8;
        final int n3;
        // Example: old status 0x0102, new 0x0105 clears slots 2 and 3 only; new 0x0205 also clears
        // 4 and 5. An unchanged status clears nothing.
        if (n != (n3 = attributes[n2])) {
            attributes[2] = 0;
            attributes[3] = 0;
            // the upper bits changed as well, so the dependent pair is reset too
            if (n >>> 8 != n3 >>> 8) {
                attributes[4] = 0;
                attributes[5] = 0;
            }
            attributes[n2] = n;
        }
    }

    public final int getAttribute(final int n, final int n2) {
        // Reads slot 2n+n2: (1,0) is slot 2, (1,1) slot 3, (2,0) slot 4, (4,0) the status in slot
        // 8.
        return attributes[n + n + n2];
    }
}
