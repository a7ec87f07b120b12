package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Growable byte buffer, reader and writer in one: the unread bytes are
 * {@code data[offset .. offset+length)}; reads take from the front, writes append at the end.
 *
 * Byte order, as the callers show it:
 * - ints and longs are little-endian (SyncEntry.updateFlag reads a stored long as two ints, low
 *   word first; the 44-byte packet header of protocol A is built from them);
 * - shorts are big-endian (SlotStore.saveAll writes a short that readEntry reads high byte first;
 *   the frame, request and TLV words of protocol B), except the little-endian words of the protocol-B
 *   inner requests (writeShortLE, readUShort, readLength), which the callers write next to the
 *   big-endian ones in one chain (BaseNode 509/650, MapSync buildQueryRequest);
 * - writeIntBE is the one big-endian int (the request id, GameEngine.buildPacket).
 *
 * Strings: narrow strings are one byte per char through the slot-string map
 * (Utility.toByte/toChar); wide strings are two bytes per char (UTF-16, little-endian like
 * their length). "String" fields have an int byte length before them; "Utf" fields a short.
 *
 * The text builders (append...) add text bytes through the same map; slot ids add the slot's
 * bytes, key and packed numbers add SlotStore.intToKey/longToKey text.
 */
public class Buffer {
	public byte[] data;
	public int offset;
	public int length;

	public Buffer() {
		data = new byte[32];
	}

	public Buffer(byte[] bytes) {
		data = bytes;
		length = bytes.length;
	}

	/** Loads a jar resource; {@code size} is the expected size (the first allocation). */
	public Buffer(String resourceName, int size) {
		data = new byte[size > 0 ? size : 1024];
		InputStream in = null;
		try {
			in = Buffer.class.getResourceAsStream(resourceName);
			readFrom(in, -1);
		} catch (Throwable t) {
		} finally {
			close(in);
		}
	}

	public Buffer(String resourceName) {
		this(resourceName, 0);
	}

	/** Reads the whole body of the connection (its announced length when known). */
	public Buffer(HttpConnection conn) {
		long n = conn.getLength();
		data = new byte[n > 0 ? (int) n : 1024];
		InputStream in = null;
		try {
			readFrom(in = conn.openInputStream(), (int) n);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		} finally {
			close(in);
		}
	}

	private final void readFrom(InputStream in, int n) throws java.io.IOException {
		int r;
		do {
			ensureCapacity(n > 0 ? n - length : 1024);
			r = in.read(data, length, n > 0 ? n - length : data.length - length);
			if (r > 0) length += r;
		} while (r >= 0 && (n <= 0 || length < n));
	}

	private static final void close(InputStream in) {
		try {
			if (in != null) in.close();
		} catch (Throwable t) {
		}
	}

	// ── storage ────────────────────────────────────────────────────────

	/** Moves the unread bytes to the start of the array. */
	public final Buffer compact() {
		if (offset != 0) {
			System.arraycopy(data, offset, data, 0, length);
			offset = 0;
		}
		return this;
	}

	/** Makes room for n more bytes; afterwards offset is 0, so data[length] is the write position. */
	public final void ensureCapacity(int n) {
		compact();
		if (length + n > data.length) {
			int size = data.length << 1;
			byte[] grown = new byte[size > length + n ? size : length + n + 16];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
		}
	}

	public final Buffer reserve(int n) {
		ensureCapacity(n);
		return this;
	}

	public final void clear() {
		offset = 0;
		length = 0;
	}

	public final void discard() { clear(); }

	public final void reset() { clear(); }

	public final void consume() { clear(); }

	/** Empties the buffer and gives its array back to the byte pool. */
	public final void release() {
		ResourceManager.recycleBytes(data);
		data = new byte[0];
		clear();
	}

	/** Ends a reader view: it no longer sees the shared array. */
	public final void close() {
		data = new byte[0];
		clear();
	}

	/** Wakes a thread waiting on this buffer; the caller holds its lock. */
	public final void signal() {
		notifyAll();
	}

	/** Keeps what was written: drops the space of the bytes read so far. */
	public final Buffer commit() {
		return compact();
	}

	/** A reader over the same bytes: reading it leaves this buffer as it is. */
	public final Buffer reader() {
		Buffer view = new Buffer(data);
		view.offset = offset;
		view.length = length;
		return view;
	}

	/** The unread bytes, copied. */
	public final byte[] toByteArray() {
		byte[] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		return b;
	}

	// ── reading ────────────────────────────────────────────────────────

	private final int take(int n) {
		if (n < 0 || n > length) throw new ArrayIndexOutOfBoundsException();
		int at = offset;
		offset += n;
		length -= n;
		return at;
	}

	public final void skip(int n) { take(n); }

	/** Skips a stored timestamp (a long). */
	public final void skipField() { skip(8); }

	public final byte readByte() { return data[take(1)]; }

	public final int readUnsignedByte() { return data[take(1)] & 0xFF; }

	public final boolean readBoolean() { return readByte() != 0; }

	public final byte readValue() { return readByte(); }

	public final byte readTag() { return readByte(); }

	public final byte readFlag() { return readByte(); }

	/** Big-endian signed short. */
	public final int readShort() { return (short) peekShort(take(2) - offset); }

	/** Big-endian unsigned short (the frame, request and TLV words). */
	public final int readUnsigned() { return readShort() & 0xFFFF; }

	public final int readWord() { return readUnsigned(); }

	public final int readSize() { return readShort(); }

	/** Little-endian unsigned short (protocol-B inner data). */
	public final int readUShort() {
		int at = take(2);
		return data[at] & 0xFF | (data[at + 1] & 0xFF) << 8;
	}

	public final int readLength() { return readUShort(); }

	/** Little-endian int. */
	public final int readInt() { return readIntAt(take(4) - offset); }

	public final int readCount() { return readInt(); }

	public final int readStamp() { return readInt(); }

	/** Little-endian long. */
	public final long readLong() {
		long low = readInt() & 0xFFFFFFFFL;
		return low | (long) readInt() << 32;
	}

	// Peeks; pos counts from the first unread byte (may be negative for the bytes just taken).

	/** Little-endian int at pos, not consumed. */
	public final int readIntAt(int pos) {
		int at = offset + pos;
		return data[at] & 0xFF | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | data[at + 3] << 24;
	}

	public final int getInt(int pos) { return readIntAt(pos); }

	/** Big-endian unsigned short at pos, not consumed. */
	public final int peekShort(int pos) {
		int at = offset + pos;
		return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
	}

	public final int readShortAt(int pos) { return peekShort(pos); }

	public final int byteAt(int pos) { return data[offset + pos] & 0xFF; }

	public final void readBytes(byte[] dst, int off, int n) {
		System.arraycopy(data, take(n), dst, off, n);
	}

	public final void readFully(byte[] dst) { readBytes(dst, 0, dst.length); }

	/** n bytes as narrow text. */
	public final String readText(int n) {
		StringBuffer sb = ResourceManager.obtainBuffer();
		int at = take(n);
		while (--n >= 0) sb.append(Utility.toChar(data[at++]));
		return ResourceManager.releaseBuffer(sb);
	}

	/** n bytes as two-byte chars, big-endian or little-endian. */
	private final String readChars(int n, boolean bigEndian) {
		StringBuffer sb = ResourceManager.obtainBuffer();
		int at = take(n);
		for (n >>= 1; --n >= 0; at += 2) {
			int hi = data[bigEndian ? at : at + 1] & 0xFF;
			sb.append((char) (hi << 8 | data[bigEndian ? at + 1 : at] & 0xFF));
		}
		return ResourceManager.releaseBuffer(sb);
	}

	/** n bytes of UTF-16 (the little-endian wide strings of the stores and of protocol A). */
	public final String readStringAt(int n) { return readChars(n, false); }

	/** n bytes of big-endian UTF-16 (protocol-B message text). */
	public final String readWideText(int n) { return readChars(n, true); }

	/** Narrow text up to a zero byte (dropped) or the end. */
	public final String readTerminatedText() {
		int n = 0;
		while (n < length && data[offset + n] != 0) n++;
		String s = readText(n);
		if (length > 0) skip(1);
		return s;
	}

	/** Narrow string: int byte length, then the bytes. */
	public final String readString() { return readText(readInt()); }

	/** Wide string: int byte length, then UTF-16; an empty one gives {@code def}. */
	public final String readString(String def) {
		int n = readInt();
		return n == 0 ? def : readStringAt(n);
	}

	public final String readStringOr(String def) { return readString(def); }

	public final String readNullableString(String def) { return readString(def); }

	public final String readValue(String def) { return readString(def); }

	public final String text(String def) { return readString(def); }

	/** A nonzero flag (the single-byte encoding flags) reads a narrow string, else a wide one; an empty text is "". */
	public final String readStringFlag(int flag) {
		return flag != 0 ? readString() : readString("");
	}

	/** Short (big-endian) length, then narrow bytes. */
	public final String readUtf() { return readText(readShort() & 0xFFFF); }

	/** Little-endian short length, then narrow bytes; a closing zero byte is dropped. */
	public final String readLongString() {
		String s = readText(readUShort());
		int n = s.length();
		return n > 0 && s.charAt(n - 1) == 0 ? s.substring(0, n - 1) : s;
	}

	/** Int length, then that many bytes. */
	public final byte[] readPayload() {
		byte[] b = new byte[readInt()];
		readFully(b);
		return b;
	}

	/** Int count, then that many int-length blocks, each as its own Buffer. */
	public final Vector readList() {
		Vector v = ResourceManager.obtainVector();
		for (int n = readInt(); --n >= 0;) v.addElement(new Buffer(readPayload()));
		return v;
	}

	/**
	 * Takes the next whole packet of protocol A off the front: a 44-byte header whose int at
	 * offset 16 is the body length, then the body. Null while it has not fully arrived.
	 */
	public final Buffer readPacket() {
		int n;
		if (length < 44 || length < (n = 44 + readIntAt(16)) || n < 44) return null;
		byte[] b = new byte[n];
		readBytes(b, 0, n);
		return new Buffer(b);
	}

	/** All unread bytes as an image. */
	public final Image readImage() {
		int at = take(length);
		return Image.createImage(data, at, offset - at);
	}

	/** All unread bytes as narrow text, consumed. */
	public final String readAll() { return readText(length); }

	public final String readBody() { return readAll(); }

	public final XmlElement parseXml() { return new XmlParser().parse(readAll()); }

	// ── writing ────────────────────────────────────────────────────────

	private final Buffer put(int b) {
		if (offset + length >= data.length) ensureCapacity(1);
		data[offset + length++] = (byte) b;
		return this;
	}

	public final Buffer writeByte(int v) { return put(v); }

	public final Buffer writeHeader(int v) { return put(v); }

	public final Buffer writeValue(int v) { return put(v); }

	public final Buffer writeBoolean(boolean v) { return put(v ? 1 : 0); }

	/** Big-endian short. */
	public final Buffer writeShort(int v) { return put(v >> 8).put(v); }

	/** Little-endian short (protocol-B inner data). */
	public final Buffer writeShortLE(int v) { return put(v).put(v >> 8); }

	/** Little-endian int. */
	public final Buffer writeInt(int v) { return put(v).put(v >> 8).put(v >> 16).put(v >> 24); }

	public final Buffer putInt(int v) { return writeInt(v); }

	public final Buffer putTag(int v) { return writeInt(v); }

	/** Big-endian int (the request id). */
	public final Buffer writeIntBE(int v) { return writeShort(v >> 16).writeShort(v); }

	/** Little-endian long. */
	public final Buffer writeLong(long v) { return writeInt((int) v).writeInt((int) (v >> 32)); }

	public final Buffer putLong(long v) { return writeLong(v); }

	/** n zero bytes (the reserved tail of the protocol-A header; empty fields of a request). */
	public final Buffer mark(int n) {
		while (--n >= 0) put(0);
		return this;
	}

	public final Buffer writeTag(int n) { return mark(n); }

	/** Sets the length word of a protocol-B frame (offset 4) to the bytes after its 6-byte header. */
	public final Buffer finish() {
		data[offset + 4] = (byte) (length - 6 >> 8);
		data[offset + 5] = (byte) (length - 6);
		return this;
	}

	public final Buffer writeBytes(byte[] b, int off, int n) {
		ensureCapacity(n);
		System.arraycopy(b, off, data, length, n);
		length += n;
		return this;
	}

	public final Buffer writeBytes(byte[] b) { return writeBytes(b, 0, b.length); }

	public final Buffer write(byte[] b, int off, int n) { return writeBytes(b, off, n); }

	public final Buffer append(byte[] b, int off, int n) { return writeBytes(b, off, n); }

	public final Buffer put(byte[] b) { return writeBytes(b); }

	/** The unread bytes of another buffer, as they are; null adds nothing. */
	public final Buffer writeBuffer(Buffer b) {
		return b == null ? this : writeBytes(b.data, b.offset, b.length);
	}

	public final Buffer append(Buffer b) { return writeBuffer(b); }

	/** Another buffer as a block: int length, then its bytes. */
	public final Buffer writeBytes(Buffer b) { return writeInt(b.length).writeBuffer(b); }

	public final Buffer writeBlock(Buffer b) { return writeBytes(b); }

	/** This buffer as a block (int length, then its bytes) in a new buffer. */
	public final Buffer toBlock() { return new Buffer().writeBytes(this); }

	public final Buffer putPacket(Buffer b) { return writeBytes(b); }

	/** Another buffer as a TLV value: big-endian short length, then its bytes. */
	public final Buffer appendBuffer(Buffer b) { return writeShort(b.length).writeBuffer(b); }

	/** Narrow text bytes, no length. */
	public final Buffer appendText(String s) {
		int n = s.length();
		ensureCapacity(n);
		for (int i = 0; i < n; i++) data[length++] = Utility.toByte(s.charAt(i));
		return this;
	}

	public final Buffer appendString(String s) { return appendText(s); }

	public final Buffer appendRaw(String s) { return appendText(s); }

	public final Buffer append(String s) { return appendText(s); }

	/** UTF-16 chars, little-endian, no length. */
	public final Buffer writeChars(String s) {
		int n = s.length();
		ensureCapacity(n << 1);
		for (int i = 0; i < n; i++) writeShortLE(s.charAt(i));
		return this;
	}

	/** Narrow string: int byte length, then the bytes. */
	public final Buffer writeString(String s) { return writeInt(s.length()).appendText(s); }

	public final Buffer writeUTF(String s) { return writeString(s); }

	public final Buffer put(String s) { return writeString(s); }

	public final Buffer put(Buffer b) { return writeBuffer(b); }

	public final Buffer put(long v) { return writeLong(v); }

	public final Buffer setText(String s) { return writeString(s); }

	/** Wide string: int byte length, then UTF-16; null is written as an empty one. */
	public final Buffer writeStringNull(String s) {
		return s == null ? writeInt(0) : writeInt(s.length() << 1).writeChars(s);
	}

	public final Buffer writeText(String s) { return writeStringNull(s); }

	public final Buffer putString(String s) { return writeStringNull(s); }

	/** A nonzero encoding writes the string wide, otherwise narrow. */
	public final Buffer writeString(String s, int encoding) {
		return encoding != 0 ? writeStringNull(s) : writeString(s);
	}

	/** Short (big-endian) length, then narrow bytes. */
	public final Buffer writeUtf(String s) { return writeShort(s.length()).appendText(s); }

	/** Int count, then narrow strings. */
	public final Buffer writeStrings(String[] s) {
		writeInt(s.length);
		for (int i = 0; i < s.length; i++) writeString(s[i]);
		return this;
	}

	/** Int count, then narrow strings; null is an empty list. */
	public final Buffer writeVector(Vector v) {
		int n = v == null ? 0 : v.size();
		writeInt(n);
		for (int i = 0; i < n; i++) writeString((String) v.elementAt(i));
		return this;
	}

	// ── text builders ──────────────────────────────────────────────────

	/** The bytes of slot id (raw bytes for binary slots, else its text). */
	public final Buffer appendSlot(int id) {
		Object v = SlotStore.slots[id];
		return v instanceof byte[] ? writeBytes((byte[]) v) : appendText(SlotStore.getStr(id));
	}

	public final Buffer appendText(int id) { return appendSlot(id); }

	public final Buffer writeCode(int id) { return appendSlot(id); }

	public final Buffer writeEntry(int id) { return appendSlot(id); }

	/** Slot text (low 16 bits) followed by one char (the bits above). */
	public final Buffer appendEntry(int v) { return appendSlot(v & 0xFFFF).appendChar(v >>> 16); }

	public final Buffer appendChar(int c) { return put(Utility.toByte((char) c)); }

	public final Buffer appendKey(int key) { return appendText(SlotStore.intToKey(key)); }

	public final Buffer appendRaw(int key) { return appendKey(key); }

	public final Buffer appendChars(int key) { return appendKey(key); }

	public final Buffer appendLongKey(long key) { return appendText(SlotStore.longToKey(key)); }

	public final Buffer appendPacked(long key) { return appendLongKey(key); }

	public final Buffer writeCode(long key) { return appendLongKey(key); }

	/** Decimal digits. */
	public final Buffer appendNumber(long v) { return appendText(Long.toString(v)); }

	/** The unread bytes as narrow text (not consumed). */
	public final String toText() { return reader().readAll(); }

	public final String asString() { return toText(); }

	public final String build() { return toText(); }

	/** The MD5 digest of the unread bytes, as a new 16-byte buffer. */
	public final Buffer hash() {
		byte[] b = toByteArray();
		Buffer digest = new Buffer(XmlElement.md5(b, b.length));
		// md5 writes into a pooled array (ResourceManager.allocBytes), which may be longer
		digest.length = 16;
		return digest;
	}

	public final Buffer digest() { return hash(); }

	private static final String HEX = "0123456789abcdef";

	/** The unread bytes as lower-case hex. */
	public final String toHex() {
		StringBuffer sb = ResourceManager.obtainBuffer();
		for (int i = 0; i < length; i++) {
			int b = data[offset + i] & 0xFF;
			sb.append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
		}
		return ResourceManager.releaseBuffer(sb);
	}

	/** The unread bytes as Base64 (alphabet of slot 1097, '=' padding). */
	public final String encode() {
		byte[] abc = SlotStore.getBytes(1097);
		StringBuffer sb = ResourceManager.obtainBuffer();
		for (int i = 0; i < length; i += 3) {
			int n = length - i;
			int v = (data[offset + i] & 0xFF) << 16 | (n > 1 ? (data[offset + i + 1] & 0xFF) << 8 : 0)
					| (n > 2 ? data[offset + i + 2] & 0xFF : 0);
			sb.append((char) abc[v >> 18]).append((char) abc[v >> 12 & 63])
					.append(n > 1 ? (char) abc[v >> 6 & 63] : '=').append(n > 2 ? (char) abc[v & 63] : '=');
		}
		return ResourceManager.releaseBuffer(sb);
	}

	/**
	 * The unread bytes as Base64: the place text of a location link (ResourceKey.buildRequestUrl),
	 * which ImageCanvas.decodeUtf8Text takes back with ResourceKey.decodeBase64.
	 */
	public final String toEncodedString() {
		return encode();
	}
}
