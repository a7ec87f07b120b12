/*
 * Holds a roster contact or group entry that is built from parsed fields, read back from a Buffer
 * in the order save writes, or created empty. Each building constructor ends with init, which
 * derives path and the lookup key from the leaf flag and registers the entry with LayerTree. Bit
 * tests on flags and extraFlags decide leaf, group, folder and access values, and createIterator
 * turns them into a Layer. The Scrollable methods read the attached ServerRecord session, and
 * several clear it when it is missing or fails.
 */
package unnamed;

import java.util.Vector;

public final class Unit
	extends SyncEntry
	implements Scrollable {
	public final int serverId;
	public int flags;
	public int level;
	public String contactAddress;
	public int extraFlags;
	public int count;
	/**
	 * Comma-delimited list of IDs.
	 */
	public String ids;
	public String label;
	private long lastCheck;
	public String tag;
	public String scriptName;
	/**
	 * Optional sub-list.
	 */
	public Vector children;
	public ServerRecord session;
	public boolean active;
	public CachedRange stats;
	/** Text of the last status packet (ProtocolSession opcode 4100). */
	public String statusText;
	
	public Unit(final ContactRoster group,
		int serverId_, int flags_, int level_, final String contactAddress, final String squeezed, int extraFlags_,
		int count_, final String ids, final String group2, final String label)
	{
		super(group);
		this.serverId = serverId_;
		flags = flags_;
		level = level_;
		this.contactAddress = contactAddress;
		extraFlags = extraFlags_;
		count = count_;
		this.ids = ids;
		this.label = label;
		// The display name is built from the squeezed text and contactAddress; contactAddress itself is kept
		// unchanged as the non-leaf label.
		final String name = Utility.combineName(squeezed, contactAddress);
		setName(name);
		{
			// Takes over state and timestamp from any entry already filed under the same label,
			// then deletes that entry so only this one remains in the group.
			final SyncEntry existing = group.getContact(getLabel());
			if (existing != null) {
				state = existing.state;
				if (state != 0) GameEngine.addVisibleEntry(this);
				timestamp = existing.timestamp;
				group.deleteContact(existing, false);
			}
		}
		kind = GameEngine.resolveCode(count, group2);
		changed = count != 0;
		// init must run after setName and the flags are set, since the key and path depend on
		// isLeaf and contactAddress.
		init();
		stats = new CachedRange();
	}
	
	public Unit() {
		super(null);
		serverId = 0;
		stats = new CachedRange();
	}
	
	public final String getLabel() {
		if (isLeaf()) {
			// For a leaf the label is the first comma-separated id, so ids "7,9" yields "7"; other
			// entries use contactAddress.
			final Vector values = Utility.split(ids, ',');
			final String id = (String) values.elementAt(0);
			ResourceManager.recycleVector(values);
			return id;
		}
		return contactAddress;
	}
	
	public Unit(final ContactRoster group, final Buffer buf) {
		super(group);
		serverId = buf.readInt();
		final String group2 = SlotStore.getStr(1201);
		flags = buf.readInt();
		// contactAddress is lowercased on load, so a saved mixed-case contactAddress comes back lowercase.
		contactAddress = buf.readUtf().toLowerCase();
		setName(buf.readString(null));
		extraFlags = buf.readInt();
		ids = buf.readUtf();
		state = buf.readValue();
		if (state != 0) GameEngine.addVisibleEntry(this);
		// A loaded entry gets its label from slot 1201 and the fixed kind 155, because neither is
		// part of the saved record.
		label = group2;
		kind = 155;
		init();
		stats = new CachedRange();
	}
	
	public final Layer createIterator() {
		final Layer source = Layer.forKey(key).mark(getAccessFlags());
		{
			final String name = this.name;
 			// Expanded (flag bit 4) gives 3 and selectable (bit 8) gives 2, and when both are set
 			// the OR is 3.
 			final int flags = 0
				|(isExpanded() ? 3 : 0)
				|(isSelectable() ? 2 : 0)
			;
 			// Leaf entries get link type 0; otherwise bit 8 gives 4, then bit 4 gives 5, then a
 			// zero count gives 0 and any other count 3, so flags 12 with count 5 yields 4.
 			final int linkType = 0
				|((this.flags & 0x00100000) != 0 ? 0 : (
					(this.flags & 8) != 0 ? 4 : (
						(this.flags & 4) != 0 ? 5 : (
							count == 0 ? 0 : 3
						)
					)
				))
			;
			source.withText(name, flags, linkType).payload = this;
		}
		if (!isLeaf() && Utility.hasText(ids)) source.mark(27);
		if (Utility.hasText(scriptName)) source.mark(242);
		source.payload = this;
		return source;
	}
	
	public final void discard() {
		kind = 155;
		count = 0;
		scriptName = null;
		tag = null;
		// clearSession also clears Config.tracker and marks Config as changed, so discarding an
		// entry resets that shared tracker too.
		clearSession();
		super.discard();
	}
	
	/**
	 * Field order must match the reading constructor: serverId, flags, contactAddress, name, extraFlags, ids,
	 * state.
	 */
	public final void save(final Buffer buf) {
		buf
			.writeInt(serverId)
			.writeInt(flags)
			.writeUtf(contactAddress)
			.writeText(name)
			.writeInt(extraFlags)
			.writeUtf(ids)
			.writeValue(state);
	}
	
	public final void setChildren(final Vector children) {
		if (children == null) {
			ResourceManager.recycleVector(this.children);
			this.children = null;
			return;
		}
		if (this.children == null) this.children = ResourceManager.obtainVector();
		final Vector that = this.children;
		that.removeAllElements();
		// Copies from the last element down, so the stored list is the reverse of the argument:
		// [a, b, c] becomes [c, b, a].
		for (int i = children.size(); --i >= 0;) that.addElement(children.elementAt(i));
	}
	
	public final boolean isLeaf() {
		return (flags & 0x00100000) != 0;
	}
	
	public final int getAccessFlags() {
		if (isLeaf()) {
			// Leaf and group entries use fixed pairs of values chosen by whether state is zero;
			// all other entries start from the inherited value.
			if (state == 0) return 27;
			return 0x4000;
		}
		if (isGroup()) {
			if (state == 0) return 232;
			return 16616;
		}
		final int result = super.getAccessFlags();
		// The inherited values 0x4000 and 0x1A pass through unchanged; otherwise only pending or
		// folder entries are widened to 0x9A (bits 2, 8, 16 and 128).
		if (result == 0x4000 || result == 0x001A) return result;
		if (0 == (extraFlags & 1)) {
			if (!isFolder()) return result;
		}
		return 0
			|0x0002
			|0x0008
			|0x0010
			|0x0080
		;
	}
	
	private final String getShortIds() {
		try {
			// Without a comma, indexOf returns -1 and substring throws, so the catch falls back to
			// Utility.normalize on the whole ids string.
			final int range = ids.indexOf(',');
			return ids.substring(0, range);
		}
		catch (final Throwable ignored) {}
		return Utility.normalize(ids);
	}
	
	private void init() {
		final StringBuffer buf = ResourceManager.obtainBuffer();
		// The key is built from the raw path before a leaf's path is reformatted with
		// Utility.formatPhone, so key keeps the plain first id while path holds the formatted
		// form.
		key = ResourceManager.releaseBuffer(buf.append(store.kind).append('_').append(
			path = isLeaf() ? getShortIds() : contactAddress));
		if (isLeaf()) path = Utility.formatPhone(path);
		updateFlags();
		LayerTree.register(this);
	}
	
	/**
	 * Sends an update request at most once per 60 seconds.
	 * @return 1057 if called again within 60 seconds, the session's
	 * error code if the request fails, otherwise 0.
	 */
	public final int checkUpdate() {
		final long time;
		if ((time = SlotStore.getLong(1693)) - lastCheck <= 60000L)
			return 1057;
		// lastCheck is updated before sending, so a failed request still blocks a retry for the
		// next 60 seconds.
		lastCheck = time;
		// store must be a ProtocolSession here; the packet carries 0x4080, contactAddress, the
		// slot 1033 string, then the length of slot 1034's bytes followed by those bytes, enqueued
		// with boxed 14.
		final ProtocolSession conn = (ProtocolSession) store;
		final int errorCode = conn.flush(
			conn.enqueue(
				new Object[] {
					GameEngine.buildPacket(conn, 4104, new Buffer()
						.writeInt(0x4080)
						.writeUtf(contactAddress)
						.writeString(SlotStore.getString(1033))
						.writeInt(SlotStore.getBytes(1034).length)
						.appendSlot(1034)),
					ResourceKey.boxSmallInt(14)
				}
			)
		);
		if (0 != errorCode) return errorCode;
		writeRecord(1, SlotStore.getStr(1056), 0L, 0L);
		return 0;
	}
	
	public final boolean hasId(final String node) {
		final Vector split = Utility.split(ids, ',');
		for (int i = split.size(); --i >= 0;)
			if (node.equals(split.elementAt(i))) {
				ResourceManager.recycleVector(split);
				return true;
			}
		ResourceManager.recycleVector(split);
		return false;
	}
	
	public final String getDescriptor() {
		return ids;
	}
	
	public final void load() {
		extraFlags &= ~1;
	}
	
	public final boolean isSelectable() {
		return (flags & 8) != 0;
	}
	
	public final boolean isExpanded() {
		return (flags & 4) != 0;
	}
	
	public final boolean isIgnored() {
		return (flags & 0x00000010) != 0;
	}
	
	public final boolean isPending() {
		return (extraFlags & 1) != 0;
	}
	
	public final boolean isFolder() {
		return (flags & 0x10000) != 0;
	}
	
	public final boolean isGroup() {
		return (flags & 0x00000080) != 0;
	}
	
	public final void update(final String name, final String descriptor) {
		setName(name);
		ids = descriptor;
		// Recomputes path the same way init does but leaves key as init built it.
		if (isLeaf()) path = Utility.formatPhone(getShortIds());
		else path = contactAddress;
	}
	
	public final String getSessionName() {
		try {
			return session.city;
		}
		catch (final Throwable ignored) {}
		return null;
	}
	
	public final void clearSession() {
		session = null;
		Config.tracker = null;
		Config.changed = true;
	}
	
	public final boolean hasSession() {
		return session != null;
	}
	
	public final int getCount() {
		return 3;
	}
	
	public final boolean isEnabled() {
		return active
			&&session != null
			&&session.isComplete();
	}
	
	public final void onStart() {
		active = false;
	}
	
	public final void onStop() {
		active = true;
	}
	
	public final int getIndex() {
		try {
			// Any failure, including a missing session, clears the session and yields 0; the long
			// time is truncated to int.
			return (int) session.getLastTime();
		}
		catch (final Throwable ignored) {}
		clearSession();
		return 0;
	}
	
	public final int getOffset() {
		try {
			return (int) session.getFirstTime();
		}
		catch (final Throwable ignored) {}
		clearSession();
		return 0;
	}
	
	public final String getName() {
		final StringBuffer name = ResourceManager.obtainBuffer().append(this.name);
		final String city;
		// session must be non-null here; a non-empty city is appended as ", city.".
		if ((city = session.city).length() > 0)
				name.append(',').append(' ').append(city).append('.');
		return ResourceManager.releaseBuffer(name);
	}
	
	public final int getSize() {
		if (session != null)
			return session.getPriority();
		return 10;
	}
	
	public final boolean isVisible() {
		return session.isComplete()
			&&!session.valid
		;
	}
	
	public final int measureWidth(final int orientation) {
		if (stats.hasKey(orientation))
				return stats.low;
		// getIndex and getOffset may clear a failing session before the range is computed from the
		// last and first times.
		return stats.getLow(orientation, getIndex(), getOffset());
	}
	
	public final int measureHeight(final int orientation) {
		if (stats.hasKey(orientation))
				return stats.high;
		return stats.getHigh(orientation, getIndex(), getOffset());
	}
	
	/** The account's own address. */
	public final boolean isSelf() {
		return contactAddress.equalsIgnoreCase(store.name);
	}
	
	/** The contact's address (contactAddress). */
	public final String email() {
		return contactAddress;
	}
	
	/** CommandDispatcher menu flag 1665: the contact's location record is known (its "show on the map" row, 6). */
	public final boolean hasRequest() {
		return hasSession();
	}
	
}
