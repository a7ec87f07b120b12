package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Entries order themselves through rank(): packed flags first, then the newer timestamp, then the
 * sort key, so any field that feeds updateFlags() also moves the entry in the list.
 */
public abstract class SyncEntry implements Rankable {

	/** Back-reference to owning {@link ContactRoster}. */
	public final ContactRoster store;
	/** Record store key under which this entry's log is kept. */
	public String key;
	public String path;
	/** Display name. */
	public String name;

	/** Time of the last recorded activity, or 0. */
	public long timestamp;
	/** Packed ordering flags; see {@link #updateFlags()}. */
	private int flags;
	/** Sort key derived from {@link #name}. */
	public String sortKey;
	/** Value returned by {@link #getAccessFlags()} when neither {@link #state} nor {@link #mode} is set. */
	public int kind;
	/** When non-zero, {@link #getAccessFlags()} returns 26. */
	public int mode;
	public boolean changed;
	/** Set whenever the log changes; cleared by {@link #readChildren()}. */
	public boolean needsSave;
	/** State bits accumulated by {@link #markState(int)}. */
	public byte state;
	/** In-memory buffer of cached record data. */
	private Buffer data;

	public SyncEntry(ContactRoster store) {
		this.store = store;
	}

	// ── Serialization ─────────────────────────────────────────────────
	public abstract void save(Buffer buf);

	// ── Access mode ───────────────────────────────────────────────────
	/**
	 * Determine the access-mode code for this entry from its state,
	 * mode and kind.
	 */
	public int getAccessFlags() {
		// State wins over mode and kind: a set state bit 0x01 gives 0x4000, any other state gives
		// 0x4002, even when mode or kind are also set.
		if (state != 0) {
			if ((state & 0x01) != 0) {
				return 0x4000;
			}
			return 0x4002;
		}
		if (mode != 0) {
			return 26;
		}
		return kind;
	}

	// ── State management ──────────────────────────────────────────────
	/**
	 * Record a state change and notify the engine.
	 *
	 * @param stateCode  state bits to add
	 */
	public final void markState(int stateCode) {
		// Bits only accumulate here; nothing in this class clears state, so once non-zero it stays
		// that way and getAccessFlags() keeps returning a state code.
		state |= stateCode;
		GameEngine.addVisibleEntry(this);
		needsSave = true;
		timestamp = SlotStore.getLong(1693);
		updateFlags();
	}

	/**
	 * Recompute the packed {@link #flags} field from current state.
	 * Compares against the cached value and updates {@link GameEngine#dirty}
	 * if anything changed.
	 */
	public final void updateFlags() {
		int f = 0;
		// The bits are laid out so that rank() subtracts one flags value from the other: more high
		// bits means a larger value, and the entry sorts earlier.
		if (state != 0) f |= 0x40000000;
		if (timestamp != 0) f |= 0x10000000;
		if (changed) f |= 0x20000000;
		if (!isPending()) f |= 0x04000000;
		if (!isLeaf()) {
			f |= 0x02000000;
		} else {
			// This mask also clears 0x40000000 and 0x10000000 along with 0x02000000, so a leaf
			// loses its state and timestamp bits in the packed value.
			f &= 0x8dffffff;
		}
		if (!isFolder()) {
			f |= 0x08000000;
		} else {
			// This mask clears 0x04000000 as well as 0x02000000, so a folder never carries the
			// invalid or non-leaf bits.
			f &= 0xf9ffffff;
		}
		// GameEngine.dirty is raised only on a real change, so callers can invoke this freely
		// without forcing extra redraws.
		if (f != flags) {
			flags = f;
			GameEngine.dirty = true;
		}
	}

	public abstract String getDescriptor();

	/**
	 * Create an empty record buffer and flush it to RMS.
	 */
	public final void initData() {
		data = new Buffer();
		persistData();
	}

	public abstract boolean isFolder();
	/** Waits for the contact's authorisation (the pending group, ContactRoster.findGroupFor): its menu is screen 4137. */
	public abstract boolean isPending();
	/** A group conversation (Unit flag 0x80; its members are in children); menu flag 1663 when it is not a folder. */
	public boolean isGroup() {
		return false;
	}

	// ── Record operations ─────────────────────────────────────────────
	/**
	 * Clear the mode and mark the entry as needing a save.
	 */
	public final void reset() {
		mode = 0;
		needsSave = true;
	}

	/**
	 * Store the buffered text as a record of type 4.
	 */
	public final void writeTo(long timestamp, StringBuffer sb) {
		String entrySet = ResourceManager.releaseBuffer(sb);
		storeData(timestamp, entrySet, 4);
	}

	/**
	 * Store a text record, update the roster and the layout items bound to it.
	 */
	public final void storeData(long timestamp, String entrySet, int type) {
		// The key is published to the slot store before markState(), which notifies the engine, so
		// anything reacting to that notification can already read the current key.
		SlotStore.putObject(1400, key);
		ResourceKey.notifyUser(2);
		markState(type);
		store.removeContact(getLabel());
		reset();
		// Type 4 text is written with record code 8, which readChildren() splits at the first
		// newline; every other type is written with code 0.
		writeRecord(type != 4 ? 0 : 8, entrySet, timestamp, 0L);
		BaseNode parentGroup;
		// A collapsed parent group is expanded so that the entry just written becomes visible.
		if ((parentGroup = store.findGroupFor(this)) != null) {
			if (parentGroup.collapsed) {
				parentGroup.toggleCollapsed();
			}
		}
		updateFlags();
		ContactRoster roster = store;
		String groupKey = key;
		final ContactRoster roster1 = roster;
		// The search below relies on both the roster and the key; without either there is nothing
		// to bind.
		if (roster == null) return;
		if (groupKey == null) return;
		Vector vector = SlotStore.getVector(1408);
		// The search runs from the end of the vector, so only the last layout item bound to this
		// roster is relabelled.
		for (int size = vector.size(), n = --size; n >= 0; n = --size) {
			LayoutItem entry;
			if ((entry = (LayoutItem) vector.elementAt(size)).node
					== roster1) {
				entry.label = groupKey;
				entry.subtype = 0;
				return;
			}
		}
	}

	public final int sendText(String text) {
		ResourceKey.notifyUser(4);
		// An empty text is refused with 305 before the roster is asked anything.
		if (text.length() == 0) return 305;
		int err;
		long now;
		// One time value is used both for the subscription check and as both record timestamps, so
		// the check and the record agree.
		if (0 != (err = store.checkSubscription(this, text, now = SlotStore.getLong(1693)))) {
			return err;
		}
		writeRecord(1, text, now, now);
		timestamp = SlotStore.getLong(1693);
		updateFlags();
		return 0;
	}

	public final int getCopyStatus() {
		return store.sendContact(this);
	}

	public final int invite() {
		if (isFolder()) return 306;
		return store.requestAuth(this);
	}

	public final int block() {
		if (isFolder()) return 306;
		return store.acceptContact(this);
	}

	// ── Rankable ──────────────────────────────────────────────────────
	public final int rank(Rankable other) {
		SyncEntry o = (SyncEntry) other;
		int diff;
		// Plain int subtraction is used; the flag values are made from a few bits below
		// 0x80000000, so the difference stays within int range.
		if ((diff = o.flags - flags) != 0) {
			return diff;
		}
		long tsDiff;
		if ((tsDiff = o.timestamp - timestamp) != 0L) {
			// The long difference is reduced to -1 or 1 because narrowing it to int could flip its
			// sign; a newer timestamp sorts first.
			return tsDiff < 0L ? -1 : 1;
		}
		return sortKey.compareTo(o.sortKey);
	}

	// ── Sync lifecycle ────────────────────────────────────────────────
	/**
	 * Clear the changed flag; folders also drop their timestamp.
	 */
	public void discard() {
		if (isFolder()) {
			timestamp = 0;
		}
		changed = false;
		updateFlags();
	}

	/**
	 * OR {@code flag} into the code byte of every record whose second
	 * 8-byte timestamp equals {@code timestamp}, then persist the records.
	 *
	 * @param timestamp the record's second timestamp
	 * @param flag      bits to add to the record's code
	 */
	public final void updateFlag(long timestamp, int flag) {
		needsSave = true;
		if (data == null) {
			data = ResourceManager.readRecords(this.key);
		}
		Buffer buf = data;
		int offset = 0;
		int totalBytes = buf.length;
		while (totalBytes > 0) {
			int size = buf.peekShort(offset);
			// Record layout: 2-byte length prefix, 1-byte code at +2, first timestamp at +3,
			// second timestamp at +11. The length prefix is not counted in size, hence the step of
			// size + 2.
			int tsPos = offset + 3 + 8;
			// The second timestamp is read as two ints, low word first; the low word is masked so
			// that its sign does not spread into the high word.
			long entryTs = buf.readIntAt(tsPos)
					& 0xFFFFFFFFL
					| ((long) buf.readIntAt(tsPos + 4) << 32);
			if (timestamp == entryTs) {
				int stateCode = buf.byteAt(offset + 2);
				// The code byte is changed in place in the backing array, so the rest of the
				// buffer keeps its layout.
				buf.data[buf.offset + (offset + 2)] =
						(byte) (stateCode | flag);
			}
			offset += size + 2;
			totalBytes -= size + 2;
		}
		persistData();
	}

	/**
	 * Append a record (size, code, two timestamps, text) for this entry,
	 * dropping the oldest records beyond the configured limit.
	 */
	public final void writeRecord(int code, String text, long timestamp, long secondaryTimestamp) {
		needsSave = true;
		if (data == null) {
			data = ResourceManager.readRecords(this.key);
		}
		Buffer buf = data;
		// Max entries to keep
		int maxRecords = SlotStore.getInt(102) - 1;

		// Count existing records
		int recordCount = 0;
		int offset = 0;
		int remaining = buf.length;
		while (remaining > 0) {
			int len = buf.peekShort(offset);
			offset += len + 2;
			remaining -= len + 2;
			recordCount++;
		}

		// If over limit, skip oldest records
		while (recordCount > maxRecords) {
			// Records are dropped from the front of the buffer, which holds the oldest ones,
			// because new records are always appended.
			int len = buf.readSize();
			buf.skip(len);
			recordCount--;
		}

		// Write new record
		buf.writeShort(17 + (text.length() << 1))
				.writeByte(code)
				.writeLong((timestamp != 0 ? timestamp : System.currentTimeMillis())
						+ (SlotStore.getInt(246) - 13) * 3600000)
				.writeLong(secondaryTimestamp)
				.writeChars(text).commit();
		persistData();
		this.timestamp = SlotStore.getLong(1693);
		updateFlags();
	}

	/**
	 * Check whether this entry has received any activity (timestamp != 0).
	 */
	public final boolean hasTimestamp() {
		return timestamp != 0;
	}

	// ── Record iteration ──────────────────────────────────────────────
	/**
	 * Return the second timestamp of the last record with type 16.
	 */
	public final long readTimestamp() {
		long result = 0L;
		Buffer buf = getData().reader();
		while (buf.length > 0) {
			int size = buf.readSize();
			byte type = buf.readByte();
			buf.readLong();
			long stamp = buf.readLong();
			// Skipping size - 17 jumps over the text part, leaving the reader at the next record.
			buf.skip(size - 17);
			// Every record is scanned, so the last type-16 record wins; without one the result is
			// 0.
			if (type == 16) {
				result = stamp;
			}
		}
		buf.close();
		return result;
	}

	/**
	 * Build a {@link LayerTree} containing all log entries for this
	 * entry.  Each record's type code determines its layout:
	 * <ul>
	 *   <li>type 16 — header line, text entry and, when connected, a formatted entry</li>
	 *   <li>type 8  — text split at the first newline into header and body</li>
	 *   <li>other   — header with this entry's name (type 0) or the roster nickname, then the body</li>
	 * </ul>
	 */
	public final LayerTree readChildren() {
		// Reading the log counts as viewing it, so the pending-save flag is cleared here.
		needsSave = false;
		String folderName = this.name;
		SlotStore.putObject(1451, folderName);
		SlotStore.putInt(2737, getAccessFlags());
		LayerTree tree = Factory.createScreen(2734);
		Buffer buf = getData().reader();
		int todayPacked = SlotStore.getToday();

		while (buf.length > 0) {
			int entryLen = buf.readSize();
			byte code = buf.readByte();
			// Adjust timestamp to local time
			long adjustedTime = buf.readLong() - SlotStore.getLong(1697);
			long rawTime = buf.readLong();
			String text = RecordCache.decodeEntities(buf.readStringAt(entryLen - 17));

			// Map record type to style
			int style = 0;
			// Code 0, 8 and 16 keep the default style; other codes with bit 0x40 set also stay at
			// 0.
			if (code == 0 || code == 16 || code == 8) {
				style = 0;
			} else if (code == 1) {
				style = 11;
			} else if ((code & 0x40) == 0) {
				style = 12;
			}

			if (code == 16) {
				StringBuffer line = ResourceManager.obtainBuffer();
				line.append(this.name)
						.append(SlotStore.getStr(307))
						.append(formatDate(adjustedTime, todayPacked));
				tree.addLine(
						ResourceManager.releaseBuffer(line), 8);
				// Content line
				tree.addEntry(2, text, 0);
				if (store.isConnected()) {
					tree.addFormatted(-1,
							SlotStore.getStr(911),
							style,
							new Object[]{
									ResourceKey.boxSmallInt(1),
									text,
									folderName,
									new Long(rawTime)});
				}
			} else if (code == 8) {
				// "header\nbody"
				int nlIdx;
				// A code-8 record must contain a newline; without one indexOf returns -1 and
				// substring throws.
				String mid = text.substring(0, nlIdx = text.indexOf('\n'));
				String body = text.substring(nlIdx + 1);
				StringBuffer sb = ResourceManager.obtainBuffer();
				sb.append(mid)
						.append(formatDate(adjustedTime, todayPacked));
				tree.addLine(ResourceManager.releaseBuffer(sb), 8);
				addTextLines(tree, body, style);
			} else {
				// "name, date" header followed by the body
				StringBuffer sb = ResourceManager.obtainBuffer();
				sb.append(code == 0 ? this.name : store.nickname)
						.append(',').append(' ')
						.append(formatDate(adjustedTime, todayPacked));
				tree.addLine(
						ResourceManager.releaseBuffer(sb),
						code == 0 ? 8 : 9);
				addTextLines(tree, text, style);
			}
		}
		buf.close();
		return tree;
	}

	/**
	 * Split text into lines and add each as a tree entry.
	 * Lines recognised as multi-part are added as formatted entries.
	 */
	private final void addTextLines(LayerTree tree, String text, int style) {
		Vector lines = ImageCanvas.splitTokens(text);
		for (int i = 0, count = lines.size(); i < count; i++) {
			String line = (String) lines.elementAt(i);
			if (ImageCanvas.isMultiPart(line)) {
				tree.addFormatted(264,
						ImageCanvas.decodeUtf8Text(line),
						style,
						new Object[]{
								ResourceKey.boxSmallInt(0),
								line});
			} else {
				// The roster's flags value is passed as the last layoutText argument.
				int nlPos = store.flags;
				tree.addLine(Layer.getDefault().layoutText(line, 0, style, nlPos));
			}
		}
		ResourceManager.recycleVector(lines);
	}

	/**
	 * Lazy accessor for the in-memory record buffer.
	 * Loads from RMS on first call.
	 */
	private Buffer getData() {
		if (data == null) {
			data = ResourceManager.readRecords(this.key);
		}
		return data;
	}

	/**
	 * Flush the in-memory record buffer to RMS.
	 */
	private void persistData() {
		ResourceManager.saveRecordsChunked(this.key, getData().reader());
	}

	/**
	 * Build a summary {@link LayerTree} with one row per log entry,
	 * showing the text cut to 50 characters.
	 */
	public final LayerTree readSummary() {
		LayerTree tree = Factory.createScreen(2774);
		Buffer buf = getData().reader();
		while (buf.length > 0) {
			int entryLen = buf.readSize();
			buf.readByte();           // state code (unused)
			buf.readLong();           // timestamp (unused)
			buf.readLong();           // secondary timestamp (unused)
			String text = buf.readStringAt(entryLen - 17);
			String shown = text;
			// Truncate long text with ellipsis
			if (text.length() > 50) {
				shown = new StringBuffer()
						.append(text.substring(0, 50))
						.append('\u2026') // ellipsis
						.toString();
			}
			tree.addRow(-1, null, shown, 200, text);
		}
		buf.close();
		return tree;
	}

	/**
	 * Determine the access mode: when there are no records and the roster
	 * is connected, leaves use {@link ResourceKey#clearHistory()} and others 63;
	 * otherwise 40.
	 */
	public final int getAccessMode() {
		// An empty log on a connected roster takes the first branch; calling getData() here may
		// load the records.
		if (getData().length <= 0 && store.isConnected()) {
			return isLeaf() ? ResourceKey.clearHistory()
					: 63;
		}
		return 40;
	}

	public abstract Layer createIterator();
	public abstract boolean isSelectable();
	public abstract boolean isExpanded();
	/** On the ignore list (Unit flag 0x10, Widget tertiary): list 127. */
	public abstract boolean isIgnored();

	// ── Utilities ─────────────────────────────────────────────────────
	/**
	 * Format a timestamp as either "HH:MM" (if it's today)
	 * or "DD/MM HH:MM" (with date prefix).
	 *
	 * @param timeMillis    the timestamp in milliseconds
	 * @param todayPacked   today's date packed as (year<<16)+(month<<8)+day
	 */
	private static String formatDate(long timeMillis, int todayPacked) {
		Calendar cal;
		(cal = SlotStore.getCalendarNow()).setTime(new Date(timeMillis));
		int day;
		int month;
		// Calendar field 2 is the zero-based month, so packing must match getToday() for same-day
		// entries to show only the time; the displayed month adds 1.
		int packed = (cal.get(1) << 16)
				+ ((month = cal.get(2)) << 8)
				+ (day = cal.get(5));
		StringBuffer sb = ResourceManager.obtainBuffer();
		if (packed != todayPacked) {
			sb.append(Utility.pad2(day))
					.append('/')
					.append(Utility.pad2(month + 1))
					.append(' ');
		}
		return ResourceManager.releaseBuffer(sb
				.append(Utility.pad2(cal.get(11)))
				.append(':')
				.append(Utility.pad2(cal.get(12))));
	}

	public abstract String getLabel();
	public boolean isLeaf() {
		return false;
	}
	public abstract void load();

	/**
	 * Change the name of the entry and invalidate sort order.
	 */
	public final void setName(String newName) {
		if (!newName.equals(this.name)) {
			this.name = newName;
			sortKey = Utility.toSortKey(newName);
			GameEngine.dirty = true;
		}
	}

	public final String toString() {
		return name;
	}

	/**
	 * Return the icon type based on the entry's selection state.
	 */
	public final int getIconType() {
		// The selectable check comes first; when neither check holds, -1 is returned.
		return isSelectable() ? 267
				: isExpanded() ? 266 : -1;
	}

	/** On the visible list (isSelectable: Unit flag 8, Widget primary): privacy row 0 and list 125. */
	public boolean isInvitable() { return isSelectable(); }
	/** On the invisible list (isExpanded: Unit flag 4, Widget secondary): privacy row 1 and list 126. */
	public boolean isBlockable() { return isExpanded(); }
	/** Puts the entry on the ignore list or takes it off (list 127); a folder entry is added to the list as ignored. */
	public int remove() { return store.deleteRemote(this); }
	/** Ends the typing mark of a 0x400 notice (ContactRoster.addPendingContact; GameEngine.closeEntry, after 10 s or when the message comes). */
	public void close() { reset(); }
}
