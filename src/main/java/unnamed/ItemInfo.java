package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * flags bit 4 marks a flagged item: it selects the bold canvas and removes the indent. Bit 1 adds
 * an extra icon.
 */
public class ItemInfo {

	/** Recipient pairs. */
	public Vector recipients;
	/** CC recipient pairs. */
	public Vector ccRecipients;
	/** Subject line. */
	public String subject;
	/** Encoding label, see {@link #getCharset()}. */
	public String encoding;
	/** Character set string. */
	public String body;

	public long timestamp;
	public int size;
	public int flags;

	public Object[] parts;

	/**
	 * Populate from an attribute table.
	 */
	public ItemInfo(Hashtable attrs) {
		// Subject
		this.subject = Codec.getString(attrs,
				SlotStore.getStr(1393));

		// Timestamp (in seconds → milliseconds)
		this.timestamp = Codec.getInt(attrs,
				SlotStore.intToKey(1702125892)) * 1000L;

		// Recipients / CC
		this.recipients = XmlElement.zipLists(
				Codec.getString(attrs,
						SlotStore.getStr(1391)),
				Codec.getString(attrs,
						SlotStore.getStr(1392)));
		this.ccRecipients = XmlElement.zipLists(
				Codec.getString(attrs,
						SlotStore.getStr(1390)),
				Codec.getString(attrs,
						SlotStore.getStr(1389)));

		// Size
		this.size = Codec.getInt(attrs,
				SlotStore.getStr(993));

		// Flags
		setFlag(4, Codec.getInt(attrs,
				SlotStore.getStr(992)) != 0);
		setFlag(1, Codec.getInt(attrs,
				SlotStore.getStr(991)) != 0);

		// Encoding
		this.encoding = RecordCache.decodeEntities(
				Codec.getString(attrs,
						SlotStore.getStr(1394)));
	}

	/**
	 * Create an item with the local identity as the recipient
	 * (used when composing outgoing messages).
	 *
	 * @param ccList    CC Vector
	 * @param encoding  encoding string
	 * @param charset   character set string
	 */
	public ItemInfo(Vector ccList, String encoding, String charset) {
		ProtocolSession session = SlotStore.getCurrentSession();
		String username = session.name;
		String cookie = session.cookie;
		String recipientName = username;
		this.recipients = XmlElement.addIfAbsent(
				ResourceManager.obtainVector(),
				GameEngine.makeStringArray(recipientName, cookie));
		this.ccRecipients = ccList;
		this.encoding = encoding;
		this.body = charset;
	}

	/**
	 * Read a stored item from a buffer.
	 *
	 * @param is      source buffer
	 * @param subject the subject string
	 */
	public ItemInfo(Buffer is, String subject) {
		this.subject = subject;
		this.timestamp = is.readLong();
		this.recipients = XmlElement.readPairs(is);
		this.ccRecipients = XmlElement.readPairs(is);
		this.size = is.readInt();
		this.flags = is.readInt();
		this.encoding = is.readString(null);
		// Charset and parts are each preceded by an int presence marker; when a marker is 0 the
		// field stays null.
		if (is.readInt() != 0) {
			this.body = is.readString(null);
		}
		if (is.readInt() != 0) {
			this.parts = ResourceKey.readStringTable(is);
		}
	}

	// ── Flag accessors ─────────────────────────────────────────────────
	public final boolean isFlagged() { return !hasFlag(4); }
	/**
	 * Render this item as a {@link Layer} for display in a list: subject
	 * with a group icon, date or time, size, To/Cc lines depending on the
	 * roster's tier, the encoding line and, for the last group, its tier label.
	 *
	 * @return the rendered Layer
	 */
	public final Layer render(Roster roster) {
		boolean flagged;
		int font;
		int ellipsisWidth = SlotStore.getTextFont(font = (flagged = hasFlag(4)) ? 1 : 0)
				.measureWidth(SlotStore.getEllipsis());
		// Available width for text
		int maxWidth = SlotStore.getInt(1691) - ellipsisWidth - 240 + 227 - 10;
		int xOffset = flagged ? 0 : 19;
		ProtocolSession ns = SlotStore.getCurrentSession();

		Layer layer = Layer.create(subject);
		layer.payload = this;
		String subjectStr = subject;
		// Icon when listed in any group roster
		boolean inGroup = false;
		for (Enumeration n = ns.mailFolders.elements(); n.hasMoreElements();) {
			if (((Roster) n.nextElement()).hasKey(subjectStr)) {
				inGroup = true;
				break;
			}
		}
		Layer iconLayer = layer.setIcon(inGroup ? 25 : -1);

		// Date or time: "HH:MM" if today, else "DD.MM.YY"
		Calendar cal;
		int todayYear = (cal = SlotStore.getCalendarNow()).get(1);
		int todayMonth = cal.get(2);
		int todayDay = cal.get(5);
		cal.setTime(new Date(timestamp));
		StringBuffer buf = ResourceManager.obtainBuffer();
		String dateStr = Utility.normalizeText(ResourceManager.releaseBuffer(
				todayYear == cal.get(1) && todayMonth == cal.get(2) && todayDay == cal.get(5)
						? buf.append(RecordCache.padTwoDigits(cal.get(11), 2))
								.append(':')
								.append(RecordCache.padTwoDigits(cal.get(12), 2))
						: buf.append(RecordCache.padTwoDigits(cal.get(5), 2))
								.append('.')
								.append(RecordCache.padTwoDigits(cal.get(2) + 1, 2))
								.append('.')
								.append(RecordCache.padTwoDigits(cal.get(1) - 2000, 2))));
		Layer row = iconLayer.addText(dateStr, font, 10);

		// Size bracket
		String sizeStr = ResourceManager.releaseBuffer(
				ResourceManager.obtainBuffer()
				.append('[')
				.append(size)
						.append(SlotStore.getStr(988)));
		row = row.addText(sizeStr, font, xOffset);
		int textWidth = SlotStore.getTextFont(font)
				.measureWidth(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(dateStr).append(sizeStr)));

		if (hasFlag(1)) {
			row.setIcon(221);
			textWidth += 20;
		}
		if (inGroup) {
			textWidth += 20;
		}

		int tierType;
		if (roster == ns.lastGroup()) {
			// In the last group the tier comes from the group found by the subject's index;
			// outside it, a roster without the subject falls back to tier 3, which shows both To
			// and Cc.
			tierType = ns.findGroupById(roster.getIndexOf(subject)).getTierLevel();
		} else {
			tierType = (roster != ns.lastGroup() && roster.hasKey(subject)) ?
					roster.getTierLevel() : 3;
		}

		// To line
		boolean hasTo = false;
		if ((tierType & 1) != 0) {
			String[] toEntry;
			if ((toEntry = XmlElement.firstEntry(getToList())) != null) {
				row.addText(
						truncate(ResourceManager.releaseBuffer(
								ResourceManager.obtainBuffer()
										.append(SlotStore.getStr(945))
										.append(' ')
										.append(toEntry[1])),
								font, maxWidth - textWidth, ellipsisWidth, true),
						font, xOffset);
				hasTo = true;
			}
		}

		// Cc line
		if ((tierType & 2) != 0) {
			String[] ccEntry;
			if ((ccEntry = XmlElement.firstEntry(getCcList())) != null) {
				row.addText(
						truncate(ResourceManager.releaseBuffer(
								ResourceManager.obtainBuffer()
										.append(SlotStore.getStr(946))
										.append(' ')
										.append(ccEntry[1])),
								font, maxWidth - (hasTo ? 0 : textWidth), ellipsisWidth, true),
						font, xOffset);
			}
		}

		boolean isLast = roster == ns.lastGroup();
		// Encoding line
		row.addIconText(
				flagged ? 225 : 237,
				truncate(getCharset(), font,
						maxWidth - 22, ellipsisWidth, isLast),
				font, xOffset);

		// Group tier label
		if (isLast) {
			row.setIcon(234);
			row.addText(truncate(ns.findGroupById(roster.getIndexOf(subject)).tier, font, maxWidth - 22, ellipsisWidth, false), font, xOffset);
		}

		return row;
	}

	/**
	 * Return the To-list (never null — falls back to an empty Vector).
	 */
	public final Vector getToList() {
		return recipients != null ? recipients
				: ResourceManager.obtainVector();
	}

	/**
	 * Return the CC-list (never null — falls back to an empty Vector).
	 */
	public final Vector getCcList() {
		return ccRecipients != null ? ccRecipients
				: ResourceManager.obtainVector();
	}

	/**
	 * Set or clear a flag bit.
	 */
	public final void setFlag(int mask, boolean add) {
		if (add) {
			flags |= mask;
		} else {
			flags &= (~mask);
		}
	}

	/**
	 * Check whether a flag bit is set.
	 */
	public final boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	// ── UI-layer helpers ─────────────────────────────────────────────
	/**
	 * Truncate a string to fit a pixel width, appending '…'.
	 */
	private static String truncate(String text, int font,
			int maxWidth, int ellipsisWidth, boolean appendNewline) {
		ImageCanvas area = SlotStore.getTextFont(font);
		if (area.measureWidth(text) > maxWidth + ellipsisWidth) {
			// The binary search never cuts below 4 characters. It stops on an exact width match or
			// when the range closes, then keeps mid + 1 characters, so the result may be one
			// character wider than maxWidth.
			int low = 4;
			int high = text.length();
			int mid = low + high >> 1;
			while (mid != low) {
				int w;
				if ((w = area.measureSubstring(text, 0, mid)) == maxWidth) {
					break;
				}
				if (w > maxWidth) {
					high = mid;
				} else {
					low = mid;
				}
				mid = low + high >> 1;
			}
			StringBuffer buf = ResourceManager.obtainBuffer();
			buf.append(text.substring(0, mid + 1))
					.append('\u2026'); // ellipsis
			text = ResourceManager.releaseBuffer(buf);
		}
		if (appendNewline) {
			StringBuffer buf = ResourceManager.obtainBuffer();
			return ResourceManager.releaseBuffer(buf.append(text).append('\n'));
		}
		return text;
	}

	/**
	 * Return the encoding label for display, or a default label when empty.
	 */
	public final String getCharset() {
		return (this.encoding != null
				&& this.encoding.length() != 0)
				? this.encoding
				: SlotStore.getStr(987);
	}

	// ── Serialization ────────────────────────────────────────────────
	/**
	 * Serialise this item to a {@link Hashtable}.
	 *
	 * @return Hashtable of the item's attributes
	 */
	public final Object toHashtable() {
		Hashtable m = new Hashtable();

		// First recipient
		String[] to;
		if ((to = XmlElement.firstEntry(recipients)) != null) {
			m.put(SlotStore.intToKey(1836020294), to[1]);
		}

		// Delimited, joined addresses of the CC list
		String cc = SlotStore.intToKey(28500);
		Vector ccList = ccRecipients;
		StringBuffer label = ResourceManager.obtainBuffer();
		if (ccList != null) {
			String delimiter = SlotStore.getStr(1201);
			SlotStore.intToKey(60);
			SlotStore.intToKey(62);
			String separator = SlotStore.intToKey(44);
			for (Enumeration e = ccList.elements(); e.hasMoreElements();) {
				String address = ((String[]) e.nextElement())[0];
				// Each address is wrapped in the delimiter on both sides, and every entry after
				// the first is preceded by the separator.
				label.append(label.length() > 0 ? separator : "").append(delimiter)
						.append(address).append(delimiter);
			}
		}
		m.put(cc, ResourceManager.releaseBuffer(label));

		// Encoding / charset
		m.put(SlotStore.getStr(1394), this.encoding);
		m.put(SlotStore.intToKey(2036625218), this.body);

		// Fixed values
		Codec.putInt(m, SlotStore.intToKey(2037411683), 1);
		Codec.putInt(m, SlotStore.intToKey(1684956531), 1);
		Codec.putInt(m, SlotStore.longToKey(499933868644L), 0);
		Codec.putInt(m, SlotStore.longToKey(32774695273325906L), 0);
		Codec.putInt(m, SlotStore.getStr(1395), 0);

		// Parts: one table of six values per entry
		Vector partList = ResourceManager.obtainVector();
		// Each part must have at least six strings; they map in order to the keys in slots 1359
		// through 1364.
		for (int i = 0, n = parts == null ? 0 : parts.length; i < n; i++) {
			String[] kv = (String[]) parts[i];
			Hashtable entry = new Hashtable();
			for (int j = 1359; j <= 1364; j++) {
				entry.put(SlotStore.getStr(j),
								kv[j - 1359]);
			}
			partList.addElement(entry);
		}
		m.put(SlotStore.getStr(989), partList);

		// When parts exist, the same attribute that the constructor reads into flag bit 1 is set.
		if (partList.size() > 0) {
			Codec.putInt(m, SlotStore.getStr(991), 1);
		}
		return m;
	}
}
