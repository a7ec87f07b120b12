package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * String, number and array helpers, all static.
 */
class Utility {

	private static Random random;

	// ── numbers ────────────────────────────────────────────────────────

	public static final int abs(int v) { return v < 0 ? -v : v; }

	public static final long abs(long v) { return v < 0 ? -v : v; }

	public static final int min(int a, int b) { return a < b ? a : b; }

	public static final int max(int a, int b) { return a > b ? a : b; }

	public static final int multiply(int a, int b) { return a * b; }

	public static final int nowSeconds() { return (int) (System.currentTimeMillis() / 1000L); }

	public static final int randomInt() {
		if (random == null) random = new Random();
		return random.nextInt();
	}

	/** Decimal value of the text of o; 0 when there is none. */
	public static final int toInt(Object o) {
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (Throwable t) {
			return 0;
		}
	}

	public static final int toInt(String s) { return toInt((Object) s); }

	public static final int hash(Object o) { return toInt(o); }

	/** Decimal value of s, or def when it is not a number from min to max. */
	public static final int parseBounded(String s, int min, int max, int def) {
		try {
			int v = Integer.parseInt(s.trim());
			return v < min || v > max ? def : v;
		} catch (Throwable t) {
			return def;
		}
	}

	/** Two digits, zero-padded. */
	public static final String pad2(int v) {
		return v < 10 && v >= 0 ? "0".concat(Integer.toString(v)) : Integer.toString(v);
	}

	// ── arrays and vectors ─────────────────────────────────────────────

	public static final void copyArray(Object src, int srcPos, Object dst, int dstPos, int n) {
		System.arraycopy(src, srcPos, dst, dstPos, n);
	}

	public static final void arraycopy(Object src, int srcPos, Object dst, int dstPos, int n) {
		copyArray(src, srcPos, dst, dstPos, n);
	}

	public static final void copy(Object src, int srcPos, Object dst, int dstPos, int n) {
		copyArray(src, srcPos, dst, dstPos, n);
	}

	/** Removes and returns the first element, or null when v is empty. */
	public static final Object popFirst(Vector v) {
		if (v.isEmpty()) return null;
		Object o = v.elementAt(0);
		v.removeElementAt(0);
		return o;
	}

	public static final boolean removeElement(Vector v, Object o) { return v.removeElement(o); }

	public static final void swap(Vector v, int i, int j) {
		Object o = v.elementAt(i);
		v.setElementAt(v.elementAt(j), i);
		v.setElementAt(o, j);
	}

	/** The bytes of slot id read as big-endian ints. */
	public static final int[] readIntArray(int id) {
		byte[] b = SlotStore.getBytes(id);
		int[] v = new int[b.length >> 2];
		for (int i = 0; i < v.length; i++)
			v[i] = b[i << 2] << 24 | (b[(i << 2) + 1] & 0xFF) << 16 | (b[(i << 2) + 2] & 0xFF) << 8 | b[(i << 2) + 3] & 0xFF;
		return v;
	}

	/** The bytes of slot id read as big-endian shorts. */
	public static final short[] readShortArray(int id) {
		byte[] b = SlotStore.getBytes(id);
		short[] v = new short[b.length >> 1];
		for (int i = 0; i < v.length; i++) v[i] = (short) (b[i << 1] << 8 | b[(i << 1) + 1] & 0xFF);
		return v;
	}

	// ── the byte <-> char map of slot strings and narrow text ──────────

	/** Chars of bytes 0x80 to 0xBF (windows-1251); 0xC0 to 0xFF are U+0410 to U+044F, below 0x80 as is. */
	private static final String HIGH = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
			+ "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
			+ "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
			+ "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

	public static final char toChar(byte b) {
		int v = b & 0xFF;
		return v < 0x80 ? (char) v : v < 0xC0 ? HIGH.charAt(v - 0x80) : (char) (v + 0x350);
	}

	public static final char charOf(int v) { return toChar((byte) v); }

	/** The byte of c; chars outside the map become '?'. */
	public static final byte toByte(char c) {
		if (c < 0x80) return (byte) c;
		if (c >= 0x410 && c <= 0x44F) return (byte) (c - 0x350);
		int i = HIGH.indexOf(c);
		return (byte) (i < 0 ? '?' : i + 0x80);
	}

	// ── strings ────────────────────────────────────────────────────────

	public static final boolean hasText(String s) { return s != null && s.length() > 0; }

	public static final boolean isNotEmpty(String s) { return hasText(s); }

	public static final boolean isValid(String s) { return hasText(s); }

	public static final String orEmpty(String s) { return s == null ? "" : s; }

	/** The number a reply's status text holds (progress 13: "0" is a done sign-up); 0 for none. */
	public static final int length(String s) { return toInt((Object) s); }

	public static final boolean isPrintable(char c) { return c >= ' ' && c < 127; }

	public static final String asText(Object o) { return o == null ? "" : o.toString(); }

	public static final String trim(String s) { return s.trim(); }

	/** Upper-cases the first char of the buffer. */
	public static final StringBuffer capitalize(StringBuffer sb) {
		if (sb.length() > 0)
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		return sb;
	}

	/** The trimmed text of sb; sb is emptied. */
	public static final String trim(StringBuffer sb) {
		String s = sb.toString().trim();
		sb.setLength(0);
		return s;
	}

	/** Lower case: the key groups and contacts are ordered by. */
	public static final String toSortKey(String s) { return s.toLowerCase(); }

	/** Ends the line with '\n' when more lines follow. */
	public static final StringBuffer appendLine(StringBuffer sb, boolean more) {
		return more ? sb.append('\n') : sb;
	}

	/** The parts of s between the separators; a last empty part is dropped. */
	public static final Vector split(String s, char sep) {
		Vector v = ResourceManager.obtainVector();
		int start = 0, end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			v.addElement(s.substring(start, end));
			start = end + 1;
		}
		if (start < s.length()) v.addElement(s.substring(start));
		return v;
	}

	public static final Vector tokenize(String s, char sep) { return split(s, sep); }

	public static final Vector splitOn(String s, char sep) { return split(s, sep); }

	/** A '\0'-separated slot list. */
	public static final Vector split(String s) { return split(s, '\0'); }

	public static final Vector splitZero(String s) { return split(s); }

	public static final Vector toVector(String s) { return split(s); }

	public static final Vector parseList(String s) { return split(s); }

	/** The non-empty lines of s, ended by either char. */
	public static final Vector splitLines(String s, char a, char b) {
		Vector v = split(s.replace(b, a), a);
		for (int i = v.size(); --i >= 0;)
			if (((String) v.elementAt(i)).length() == 0) v.removeElementAt(i);
		return v;
	}

	/**
	 * The texts of the three fields from slot id on that are not empty: the numbers 1467-1469 of
	 * form 3878 (command 19; 1463-1465 of form 3822, command 22, are three such fields too).
	 */
	public static final String[] getFields(int id) {
		Vector v = ResourceManager.obtainVector();
		for (int i = id; i < id + 3; i++) {
			String text = SlotStore.getStr(i);
			if (hasText(text) && hasText(text.trim())) v.addElement(text);
		}
		String[] s = new String[v.size()];
		v.copyInto(s);
		ResourceManager.recycleVector(v);
		return s;
	}

	/** The '\0'-separated strings of slot id. */
	public static final String[] getStrings(int id) {
		Vector v = split(SlotStore.getStr(id));
		String[] s = new String[v.size()];
		v.copyInto(s);
		ResourceManager.recycleVector(v);
		return s;
	}

	/** Comma-separated. */
	public static final String join(String[] parts) {
		StringBuffer sb = ResourceManager.obtainBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(parts[i]);
		}
		return ResourceManager.releaseBuffer(sb);
	}

	// ── URL query text ─────────────────────────────────────────────────

	public static final StringBuffer appendCode(StringBuffer sb, int id) { return sb.append(SlotStore.getStr(id)); }

	/** The parameter text of slot id, then the value URL-encoded. */
	public static final StringBuffer appendParam(StringBuffer sb, int id, String value) {
		return appendCode(sb, id).append(RecordCache.percentEncode(value));
	}

	public static final StringBuffer appendParam(StringBuffer sb, int id, int value) {
		return appendCode(sb, id).append(value);
	}

	// ── dates ──────────────────────────────────────────────────────────

	/** An HTTP date ("Sun, 06 Nov 1994 08:49:37 GMT") as ms since 1970; 0 when it can't be read. */
	public static final long parseTime(String s) {
		try {
			Vector f = split(s.trim(), ' ');
			int first = ((String) f.elementAt(0)).endsWith(",") ? 1 : 0;
			Vector t = split((String) f.elementAt(first + 3), ':');
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.set(Calendar.YEAR, Integer.parseInt((String) f.elementAt(first + 2)));
			c.set(Calendar.MONTH, "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf((String) f.elementAt(first + 1)) / 3);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt((String) f.elementAt(first)));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String) t.elementAt(0)));
			c.set(Calendar.MINUTE, Integer.parseInt((String) t.elementAt(1)));
			c.set(Calendar.SECOND, Integer.parseInt((String) t.elementAt(2)));
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime().getTime();
		} catch (Throwable e) {
			return 0L;
		}
	}

	// ── display text ───────────────────────────────────────────────────

	/** The display name: the nickname text when it has any, else name (the login / e-mail). */
	public static final String combineName(String text, String name) { return hasText(text) ? text : name; }

	public static final String encode(String s) { return orEmpty(s); }

	/** buildMessage subject/body; the callers pass null for none. */
	public static final String formatText(String s) { return orEmpty(s); }

	/** The quoted body of a reply/forward: slot 910, then the body (as RecordCache.runPendingAction builds it). */
	public static final String quote(String s) { return SlotStore.getStr(910).concat(encode(s)); }

	/** Typed text and phone numbers, trimmed. */
	public static final String normalize(String s) { return trim(s); }

	/** A phone number with a leading 8 read as 7, after a '+' (the form ResourceKey.handleTextCommand sends). */
	public static final String formatPhone(String s) {
		StringBuffer sb = ResourceManager.obtainBuffer().append('+');
		if (s.length() > 0 && s.charAt(0) == '8') sb.append('7').append(s.substring(1));
		else sb.append(s);
		return ResourceManager.releaseBuffer(sb);
	}

	/** Password text as shown (TextField.PASSWORD, constraint 65536): one '*' per char. */
	public static final String mapChars(String s) {
		StringBuffer sb = ResourceManager.obtainBuffer();
		for (int i = s.length(); --i >= 0;) sb.append('*');
		return ResourceManager.releaseBuffer(sb);
	}

	/** A byte count in kilobytes with one decimal (traffic screen 4321, map download status). */
	public static final String formatSize(int bytes) {
		return ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(bytes >> 10).append('.').append((bytes & 1023) * 10 >> 10));
	}

	/** A place-list reply row (MapSync.fetchPlaces): fields split on '|', as the place-search rows (ResourceManager.parseEntries); an empty last field counts. */
	public static final Vector splitFields(String line) { return split(line + '|', '|'); }

	// ── not worked out yet ─────────────────────────────────────────────

	/**
	 * The label of an edited text row as the row shows it (TextEditCommandListener rebuilds the row
	 * from payload[4]; the one producer of a String there, Factory's op-5 row, shows that label as
	 * it is), so the rebuilt row matches the one Factory built.
	 */
	public static final String convert(String s) { return s; }

	/** A text as a row shows it: its first letter capitalised, as the card's other labels (ContactRecord.buildRecord); a user number stays as it is. */
	public static final String format(String s) { return capitalize(new StringBuffer(s)).toString(); }

	/** The date text of a message row (ItemInfo.render) as it is shown: without surrounding blanks. */
	public static final String normalizeText(String s) { return s.trim(); }

	/** A time the server gives as decimal seconds (ContactRecord field 9; buildRecord skips the field when it is no number). */
	public static final long parse(String s) { return Long.parseLong(s.trim()); }

	/** A time in seconds as day/month/year hour:minute, in the clock of SlotStore.getCalendarNow. */
	public static final String toDisplay(long v) {
		Calendar cal = SlotStore.getCalendarNow();
		cal.setTime(new Date(v * 1000L));
		return new StringBuffer().append(pad2(cal.get(Calendar.DAY_OF_MONTH))).append('/').append(pad2(cal.get(Calendar.MONTH) + 1))
				.append('/').append(cal.get(Calendar.YEAR)).append(' ').append(pad2(cal.get(Calendar.HOUR_OF_DAY))).append(':')
				.append(pad2(cal.get(Calendar.MINUTE))).toString();
	}
	/** Same as normalize(String) on the buffer text; the buffer is refilled and returned (ResourceKey:341 chains on it). */
	public static final StringBuffer normalize(StringBuffer sb) { String s = normalize(sb.toString()); sb.setLength(0); return sb.append(s); }
}
