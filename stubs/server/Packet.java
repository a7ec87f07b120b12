/*
 * Part of the small working stand-in for the protocol-A messaging server the app talks to (see
 * MessagingServer). One packet of the main link, as the app's Buffer and GameEngine.buildPacket
 * write it and ProtocolSession.onReset reads it: a 44-byte header (int 0xDEADBEEF, int version,
 * int sequence number, int type, int body length, 24 zero bytes), then the body. Ints are
 * little-endian; a string is an int byte length and one windows-1251 byte a char; a wide string
 * is an int byte length and UTF-16LE.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

final class Packet {
	static final int MAGIC = 0xDEADBEEF;
	static final int HEADER = 44;
	/** The byte map of the app's narrow strings (Utility.toByte/toChar). */
	static final Charset NARROW = Charset.forName("windows-1251");
	static final Charset WIDE = Charset.forName("UTF-16LE");

	final int type;
	int version;
	int seq;
	private byte[] body;
	private int pos;
	private final ByteArrayOutputStream out;

	/** A packet to send, its body written with the write methods. */
	Packet(int type) {
		this.type = type;
		out = new ByteArrayOutputStream();
	}

	private Packet(byte[] header, byte[] body) {
		version = intAt(header, 4);
		seq = intAt(header, 8);
		type = intAt(header, 12);
		this.body = body;
		out = null;
	}

	/** The next packet of the stream; EOFException when the link is closed. */
	static Packet read(DataInputStream in) throws IOException {
		byte[] header = new byte[HEADER];
		in.readFully(header);
		if (intAt(header, 0) != MAGIC) throw new IOException("not a protocol-A header");
		byte[] body = new byte[intAt(header, 16)];
		in.readFully(body);
		return new Packet(header, body);
	}

	private static int intAt(byte[] b, int at) {
		return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | b[at + 3] << 24;
	}

	int length() {
		return body != null ? body.length : out.size();
	}

	int remaining() {
		return body.length - pos;
	}

	int readInt() {
		int v = intAt(body, pos);
		pos += 4;
		return v;
	}

	String readString() {
		int n = readInt();
		String s = new String(body, pos, n, NARROW);
		pos += n;
		return s;
	}

	String readWide() {
		int n = readInt();
		String s = new String(body, pos, n, WIDE);
		pos += n;
		return s;
	}

	/** The unread bytes of the body, as they are. */
	byte[] rest() {
		byte[] b = new byte[body.length - pos];
		System.arraycopy(body, pos, b, 0, b.length);
		pos = body.length;
		return b;
	}

	/** A block (int byte length, then the bytes, as the app's Buffer.writeBlock writes it), to read on its own. */
	Packet readBlock() {
		int n = readInt();
		byte[] b = new byte[n];
		System.arraycopy(body, pos, b, 0, n);
		pos += n;
		return of(b);
	}

	/** A body to read, as if it came in a packet. */
	static Packet of(byte[] body) {
		return new Packet(new byte[HEADER], body);
	}

	/** The int at a byte offset of the body, without reading it. */
	int peekInt(int at) {
		return intAt(body, at);
	}

	Packet writeByte(int v) {
		out.write(v);
		return this;
	}

	Packet writeInt(int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
		return this;
	}

	Packet writeString(String s) {
		byte[] b = s.getBytes(NARROW);
		writeInt(b.length);
		out.write(b, 0, b.length);
		return this;
	}

	Packet writeWide(String s) {
		byte[] b = s.getBytes(WIDE);
		writeInt(b.length);
		out.write(b, 0, b.length);
		return this;
	}

	Packet writeBytes(byte[] b) {
		out.write(b, 0, b.length);
		return this;
	}

	/** The body written so far. */
	byte[] bytes() {
		return out.toByteArray();
	}

	/** Header and body, with the given version and sequence number. */
	byte[] frame(int version, int seq) {
		this.version = version;
		this.seq = seq;
		byte[] b = out.toByteArray();
		Packet head = new Packet(type);
		head.writeInt(MAGIC).writeInt(version).writeInt(seq).writeInt(type).writeInt(b.length);
		for (int i = 20; i < HEADER; i++) head.writeByte(0);
		head.out.write(b, 0, b.length);
		return head.out.toByteArray();
	}
}
