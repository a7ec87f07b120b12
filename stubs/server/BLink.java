/*
 * Part of the small working stand-in for the protocol-B server the app talks to (see BServer).
 * One connection: a thread reads the client's frames (0x2A, channel, seq, length, data) and
 * answers them; SNACs (channel 2) go to one handler a family and subtype (snac). Numbers are big
 * endian except where the client writes them little endian (le16, le32: the meta requests).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class BLink implements Runnable {
	static final Charset NARROW = Charset.forName("ISO-8859-1");
	static final Charset WIDE = Charset.forName("UTF-16BE");
	/** Items a part of the contact list (0x1306). */
	static final int PART = 4;

	/** A body being written: big endian, le16/le32 little endian. */
	static final class Out extends ByteArrayOutputStream {
		Out u8(int v) {
			write(v);
			return this;
		}

		Out u16(int v) {
			return u8(v >> 8).u8(v);
		}

		Out u32(long v) {
			return u16((int) (v >> 16)).u16((int) v);
		}

		Out le16(int v) {
			return u8(v).u8(v >> 8);
		}

		Out le32(long v) {
			return le16((int) v).le16((int) (v >> 16));
		}

		Out bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		Out utf(String s) {
			return u16(s.getBytes(NARROW).length).bytes(s.getBytes(NARROW));
		}

		Out str(String s) {
			return le32(s.getBytes(NARROW).length).bytes(s.getBytes(NARROW));
		}

		/** u16 LE length, the bytes and a 0 byte (counted). */
		Out lstr(String s) {
			return le16(s.getBytes(NARROW).length + 1).bytes(s.getBytes(NARROW)).u8(0);
		}

		Out tlv(int tag, byte[] v) {
			return u16(tag).u16(v.length).bytes(v);
		}
	}

	/** A body being read. */
	static final class In {
		final byte[] b;
		int p;

		In(byte[] b) {
			this.b = b;
		}

		int u8() {
			return b[p++] & 255;
		}

		int u16() {
			return u8() << 8 | u8();
		}

		long u32() {
			return (long) u16() << 16 | u16();
		}

		int le16() {
			return u8() | u8() << 8;
		}

		long le32() {
			return le16() | (long) le16() << 16;
		}

		byte[] bytes(int n) {
			p += n;
			return Arrays.copyOfRange(b, p - n, p);
		}

		String utf() {
			return text(bytes(u16()));
		}

		String str() {
			return text(bytes((int) le32()));
		}

		/** The TLVs up to the end, by tag. */
		Map<Integer, byte[]> tlvs() {
			Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
			while (b.length - p >= 4) m.put(u16(), bytes(u16()));
			return m;
		}
	}

	static String text(byte[] b) {
		return new String(b, NARROW);
	}

	private final BServer server;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	/** The server's own frame counter. */
	private int seq = (int) (System.nanoTime() & 0x7FFF);

	/** The signed-in user, after an accepted channel 1. */
	BUsers.User user;
	/** Set by 0x1307: from then on the link gets presence. */
	boolean ready;
	/** The own status (0x011E), 0 online at sign-in. */
	int status;
	/** Between 0x1311 and 0x1312: the session edits its list (BServer.endEdit). */
	boolean editing;
	/** The contacts this session sees online, with the status last sent (BServer.refresh). */
	Map<String, Integer> seen = new HashMap<String, Integer>();

	BLink(BServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	private String name() {
		return user != null ? user.number : "link " + socket.getPort();
	}

	public void run() {
		try {
			while (true) {
				if (in.readUnsignedByte() != 0x2A) throw new IOException("not a frame");
				int channel = in.readUnsignedByte();
				in.readUnsignedShort();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				if (channel == 1 && user == null) {
					if (!signIn(new In(data))) break;
				} else if (channel == 2 && user != null) {
					snac(new In(data));
				} else if (channel == 4) {
					BServer.log(name() + ": signs off");
					break;
				}
				// channel 5, keep-alive: nothing
			}
		} catch (Exception e) {
			BServer.log(name() + ": link closed" + (e.getMessage() != null ? " (" + e.getMessage() + ")" : ""));
		} finally {
			close();
			server.remove(this);
		}
	}

	/** Channel 1: u32 1, TLV 1 number, TLV 2 password → channel 4 TLV 9: 1 accepted, else 5 (and the link ends). */
	private boolean signIn(In d) {
		d.u32();
		Map<Integer, byte[]> t = d.tlvs();
		String number = t.containsKey(1) ? text(t.get(1)) : "";
		boolean ok = server.signIn(this, number, t.containsKey(2) ? text(t.get(2)) : "") != null;
		BServer.log(number + ": sign-in " + (ok ? "accepted" : "refused"));
		frame(4, new Out().tlv(9, new Out().u16(ok ? 1 : 5).toByteArray()));
		return ok;
	}

	private void snac(In d) throws IOException {
		int op = d.u16() << 8 | d.u16();
		d.u16();
		int req = (int) d.u32();
		BServer.log(name() + " <- " + String.format("0x%04X", op) + " #" + req);
		switch (op) {
		case 0x011E:
			byte[] s = d.tlvs().get(6);
			if (s != null && s.length == 4) server.setStatus(this, (int) new In(s).u32());
			break;
		case 0x1305:
			contactList(req);
			break;
		case 0x1307:
			server.ready(this);
			break;
		case 0x1308:
		case 0x1309:
		case 0x130A:
			String name = d.utf();
			int gid = d.u16(), id = d.u16(), type = d.u16();
			server.edit(this, op & 255, req, new BUsers.Item(type, name, gid, id), new In(d.bytes(d.u16())).tlvs());
			break;
		case 0x1311:
			editing = true;
			break;
		case 0x1312:
			if (editing) server.endEdit(this);
			editing = false;
			break;
		case 0x1318:
			server.request(user, d.utf(), d.utf());
			break;
		case 0x0406:
			byte[] cookie = d.bytes(8);
			d.u16();
			String to = d.str();
			byte[] tlv2 = d.tlvs().get(2);
			byte[] v = tlv2 != null ? new In(tlv2).tlvs().get(0x0101) : null;
			if (v != null && v.length >= 4) server.message(user, to, cookie, new String(v, 4, v.length - 4, WIDE));
			break;
		case 0x1502:
			meta(d, req);
			break;
		default:
			// 0x0204 capabilities, 0x0102 ping, 0x040B acks: nothing
		}
	}

	/** 0x1306 parts: u8 0, u16 n, n items (at most PART); flags 1 on all but the last. */
	private void contactList(int req) {
		List<byte[]> items = new ArrayList<byte[]>();
		synchronized (server) {
			Out ids = new Out();
			for (BUsers.Item g : user.groups) ids.u16(g.gid);
			items.add(item("", 0, 0, BUsers.GROUP, new Out().tlv(200, ids.toByteArray())));
			for (BUsers.Item g : user.groups) {
				Out cs = new Out();
				for (BUsers.Item c : g.contacts) cs.u16(c.id);
				items.add(item(g.name, g.gid, 0, BUsers.GROUP, new Out().tlv(200, cs.toByteArray())));
			}
			for (BUsers.Item g : user.groups) {
				for (BUsers.Item c : g.contacts) {
					Out t = new Out();
					if (c.nick.length() > 0) t.tlv(305, c.nick.getBytes(NARROW));
					if (c.awaiting) t.tlv(102, new byte[0]);
					items.add(item(c.name, c.gid, c.id, BUsers.CONTACT, t));
				}
			}
			for (int type : new int[] { BUsers.VISIBLE, BUsers.INVISIBLE, BUsers.IGNORE }) {
				for (BUsers.Item e : user.entries) {
					if (e.type == type) items.add(item(e.name, 0, e.id, type, new Out()));
				}
			}
			if (user.profileId > 0) {
				items.add(item("", 0, user.profileId, BUsers.PROFILE, new Out().tlv(202, new byte[] { (byte) user.privacy })));
			}
		}
		for (int i = 0; i < items.size(); i += PART) {
			Out part = new Out().u8(0).u16(Math.min(PART, items.size() - i));
			for (int k = i; k < i + PART && k < items.size(); k++) part.bytes(items.get(k));
			snac(0x1306, i + PART < items.size() ? 1 : 0, req, part);
		}
	}

	private static byte[] item(String name, int gid, int id, int type, Out tlvs) {
		return new Out().utf(name).u16(gid).u16(id).u16(type).u16(tlvs.size()).bytes(tlvs.toByteArray()).toByteArray();
	}

	/** 0x1502: u16 1, u16 L, then u16 LE chunkLen, u32 LE own number, u16 LE type, u16 seq, the request. */
	private void meta(In d, int req) {
		d.u16();
		d.u16();
		d.le16();
		d.le32();
		int type = d.le16();
		int seq = d.u16();
		if (type == 60) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			for (BServer.Kept k : server.offline(user.number)) {
				c.setTimeInMillis(k.time);
				meta(req, 1, 65, seq, new Out().le32(Long.parseLong(k.from)).le16(c.get(Calendar.YEAR))
						.u8(c.get(Calendar.MONTH) + 1).u8(c.get(Calendar.DAY_OF_MONTH)).u8(c.get(Calendar.HOUR_OF_DAY))
						.u8(c.get(Calendar.MINUTE)).u16(0).lstr(k.text));
			}
			meta(req, 0, 66, seq, new Out().u8(0));
		} else if (type == 62) {
			server.forget(user.number);
		} else if (type == 2000) {
			int sub = d.le16();
			if (sub == 1202) info(req, seq, Long.toString(d.le32()));
			else if (sub == 1375) search(req, seq, d);
		}
	}

	/** User info: sections 200 (nickname, names, e-mail), 220 (age, sex, city, birthday), 230 (about). */
	private void info(int req, int seq, String number) {
		BUsers.User u = server.users.byNumber.get(number);
		if (u == null) {
			meta(req, 0, 2010, seq, new Out().le16(200).u8(0x32));
			return;
		}
		// as the app's card labels them (ContactRecord fields 0-3: nickname, last name, first name, address)
		meta(req, 1, 2010, seq, new Out().le16(200).u8(10).str(u.nick).str(u.last).str(u.first).str(u.email).str("").str("")
				.str(u.nick).str("").str("").str(""));
		int[] b = birthday(u);
		meta(req, 1, 2010, seq, new Out().le16(220).u8(10).le16(age(b)).u8(sex(u)).str(u.city).le16(b[0]).u8(b[2])
				.u8(b == NO_BIRTHDAY ? 0xFF : b[1] - 1));
		meta(req, 0, 2010, seq, new Out().le16(230).u8(10).str(u.about));
	}

	/**
	 * Search: 8 str fields; one 0x1503 a match (section 420, the last 430), or 430 with 0x32. A record's
	 * strings are those of the user info's section 200 (the card's fields 0-3): nickname, last and first
	 * name, address.
	 */
	private void search(int req, int seq, In d) {
		String[] f = new String[8];
		for (int i = 0; i < f.length; i++) f[i] = d.str();
		List<BUsers.User> found = server.search(user, f);
		if (found.isEmpty()) meta(req, 0, 2010, seq, new Out().le16(430).u8(0x32));
		for (int i = 0; i < found.size(); i++) {
			BUsers.User u = found.get(i);
			boolean last = i == found.size() - 1;
			Out r = new Out().le32(Long.parseLong(u.number)).str(u.nick).str(u.last).str(u.first).str(u.email).u8(0)
					.le16(server.online(u, user.number) ? 1 : 0).u8(sex(u)).le16(age(birthday(u)));
			meta(req, last ? 0 : 1, 2010, seq, new Out().le16(last ? 430 : 420).u8(10).u16(r.size()).bytes(r.toByteArray()));
		}
	}

	private static final int[] NO_BIRTHDAY = { 0, 0, 0 };

	/** {year, month 1-12, day} of the birthday, or NO_BIRTHDAY. */
	private static int[] birthday(BUsers.User u) {
		String[] p = u.birthday.split("-");
		if (p.length != 3) return NO_BIRTHDAY;
		return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
	}

	private static int age(int[] b) {
		if (b == NO_BIRTHDAY) return 0;
		Calendar now = Calendar.getInstance();
		int m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
		return now.get(Calendar.YEAR) - b[0] - (m < b[1] || m == b[1] && d < b[2] ? 1 : 0);
	}

	private static int sex(BUsers.User u) {
		return u.sex.equals("female") ? 1 : u.sex.equals("male") ? 2 : 0;
	}

	/** A 0x1503: u16 1, u16 L, u16 LE chunkLen, u32 LE own number, u16 LE type, u16 LE seq, the data. */
	private void meta(int req, int flags, int type, int seq, Out data) {
		Out m = new Out().le32(Long.parseLong(user.number)).le16(type).le16(seq).bytes(data.toByteArray());
		snac(0x1503, flags, req, new Out().u16(1).u16(m.size() + 2).le16(m.size()).bytes(m.toByteArray()));
	}

	/** 0x130E: the status of an edit. */
	void reply(int req, int status) {
		snac(0x130E, 0, req, new Out().u16(status));
	}

	/** 0x030B (status not null: online with it) or 0x030C (offline) of a contact. */
	void presence(String number, Integer status) {
		Out b = new Out().utf(number).u16(0);
		if (status == null) b.u16(0);
		else b.u16(1).tlv(6, new Out().u32(status & 0xFFFFFFFFL).toByteArray());
		snac(status == null ? 0x030C : 0x030B, 0, 0, b);
	}

	/** 0x0407 channel 1: a message from that number. */
	void message(byte[] cookie, String from, String text) {
		byte[] body = new Out().u16(2).u16(0).bytes(text.getBytes(WIDE)).toByteArray();
		snac(0x0407, 0, 0, new Out().bytes(cookie).u16(1).str(from).u16(0).u16(0)
				.tlv(2, new Out().tlv(0x0101, body).toByteArray()));
	}

	/** 0x0407 channel 4: an authorisation request from that number. */
	void request(String from, String text) {
		byte[] t = new Out().le32(Long.parseLong(from)).u16(1).lstr(text).toByteArray();
		snac(0x0407, 0, 0, new Out().bytes(new byte[8]).u16(4).str(from).u16(0).u16(0).tlv(5, t));
	}

	private void snac(int op, int flags, int req, Out body) {
		BServer.log(name() + " -> " + String.format("0x%04X", op) + " #" + req + (flags != 0 ? " (more)" : ""));
		frame(2, new Out().u16(op >> 8).u16(op & 255).u16(flags).u32(req & 0xFFFFFFFFL).bytes(body.toByteArray()));
	}

	private synchronized void frame(int channel, Out data) {
		try {
			out.write(new Out().u8(0x2A).u8(channel).u16(seq++).u16(data.size()).bytes(data.toByteArray()).toByteArray());
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
