/*
 * Part of the small working stand-in for the protocol-A messaging server the app talks to (see
 * MessagingServer). The message traffic, written from the packets the app sends and reads; what it
 * keeps (offline messages, conferences) is in memory only, a restart loses it.
 *
 * - 4104 (ResourceManager.formatMessage and the other 4104 builders): int flags, string addressee,
 *   the text (narrow when flags & 0x200008, else wide), a string when flags & 0x80, then the rest.
 *   Every signed-in link of the addressee gets 4105, as ImageCanvas.dispatchMessage reads it: int
 *   message id, int flags, string sender, then the 4104's bytes after its addressee. The sender gets
 *   4114 with the request's sequence number (RecordCache.applyNotification kind 10): 0 delivered or
 *   kept, 0x8001 for an address that is no user or conference. The receiver takes it with 4113
 *   (string, int message id), logged here.
 * - A user who exists but has no signed-in link gets the message kept and handed over at the next
 *   sign-in as 4125 (ProtocolSession 4125): int a, int b (the low and high words of the kept
 *   message's id), string "Name: value" header lines, an empty line, then the text in base64 of its
 *   narrow bytes (raw with flags & 0x200008). The header names are the code's own: the flags in hex
 *   (slot 1031), the date (HTTP form, for Utility.parseTime), the sender, and for a conference
 *   message the category 0 (slot 1030, the kind a text has in 4105) and the conference's title
 *   (slot 1394). The 4126 ack (a, b) drops the kept message.
 * - Conferences: addresses ending with the suffix of slot 1055. 4121 with flags 128 and no address
 *   (command 143: int 128, int group, string "", wide title, string phones, int n and n wide
 *   strings, int, then a block of {a block of int count and the member addresses, [the creator's
 *   address]}) makes one, numbered past the conference addresses in use, puts it in the creator's
 *   list (first group, flags 128, saved by Users) and answers 4122: int 0, int its contact id,
 *   string its address (kind 15). The members' apps add it to their lists (4121, Lists) when its
 *   first text comes.
 *   A 4104 to a conference goes to every member but the sender as 4105 with flags | 0x400000:
 *   the text, [the 0x80 string], int, int 0, wide title, string real sender (deliverText). A 4104
 *   with flags 0x400000 to a conference carries, after the text and an int, a block {int code, ...}:
 *   code 1 (command 150) asks for the members, answered to the asking link as 4105 ... int 0,
 *   int 2, wide title, block {int count, the member addresses}; code 3 (command 144) with a block
 *   {int count, addresses} adds members, told to every member as 4105 ... int 0, int 3, wide title,
 *   string who added them, block {int count, the added addresses} (deliverData).
 * - SMS: 4153 (ResourceKey.handleTextCommand): int 0, string "+" and the number, wide text. The
 *   phone network is a device: the number and text go to the log, and 4160 answers with the
 *   request's sequence number (applyNotification kind 6): 1 sent, 0x8001 when the number is not
 *   '+' and digits.
 *
 * The header names, the conference suffix and slot texts come at run time from the app's own
 * SlotStore, which the app's SlotStore.init fills: a server in the app's JVM (tests, Launcher) has
 * them; a server run alone has no conferences and keeps offline messages without handing them over.
 */
package server;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import unnamed.SlotStore;

final class Messages {
	/** Reply status of a message (kind 10): delivered or kept. */
	static final int DELIVERED = 0;
	/** Reply status of a message that cannot go anywhere; the app shows it as failed. */
	static final int FAILED = 0x8001;
	/** Reply status of an SMS that the phone network took (kind 6: anything else is an error). */
	static final int SMS_SENT = 1;
	/** Flags whose text is narrow (ImageCanvas.dispatchMessage reads readStringFlag(flags & 0x200008)). */
	static final int NARROW_TEXT = 0x200008;
	/** The one of them that only says so (0x8 also packs the text). */
	static final int NARROW = 0x200000;
	/** Flag of the string after the text. */
	static final int EXTRA = 0x80;
	/** Flag of a conference's own traffic: a code block follows the text. */
	static final int CONFERENCE = 0x400000;
	/** Contact flag of a conference (Unit.isConference): 4121 with it and no address makes one. */
	static final int CONFERENCE_CONTACT = 128;
	// Codes of a conference's traffic (ImageCanvas.dispatchMessage switch, CommandDispatcher 150/144).
	static final int TEXT = 0;
	static final int ASK_MEMBERS = 1;
	static final int MEMBERS = 2;
	static final int ADD_MEMBERS = 3;
	/** The app reads a kept message's subject from this character on (ProtocolSession 4125). */
	static final int SUBJECT_FROM = 13;

	static final class Kept {
		long id;
		String to;
		String from;
		int flags;
		String text;
		long time;
		/** A conference message: the conference's title and the real sender; else null. */
		String title;
		String sender;
	}

	static final class Conference {
		int number;
		String address;
		String title;
		final List<String> members = new ArrayList<String>();
	}

	private final MessagingServer server;
	private final List<Kept> kept = new ArrayList<Kept>();
	private final Map<String, Conference> conferences = new LinkedHashMap<String, Conference>();
	private long lastId;

	Messages(MessagingServer server) {
		this.server = server;
	}

	/** The app's slot table is loaded in this JVM (SlotStore.init has run). */
	private static boolean slots() {
		try {
			return SlotStore.slots != null && SlotStore.getStr(1055) != null;
		} catch (LinkageError e) {
			// a server run alone on target/classes: SlotStore's host classes (MIDP) are not there
			return false;
		}
	}

	/** 4104: route a message, or a conference's request; the sender gets 4114. */
	void message(Link link, Packet p) {
		int flags = p.readInt();
		String to = p.readString().toLowerCase();
		String from = link.user.address;
		int status;
		synchronized (server) {
			Conference c = conferences.get(to);
			if (c != null) {
				status = (flags & CONFERENCE) != 0 ? request(link, c, flags, p) : toConference(c, from, flags, p);
			} else if (server.users.byAddress.containsKey(to)) {
				byte[] rest = p.rest();
				List<Link> on = server.signedIn(to);
				long id = ++lastId;
				for (Link l : on) {
					l.send(new Packet(4105).writeInt((int) id).writeInt(flags).writeString(from).writeBytes(rest));
				}
				if (on.isEmpty()) {
					keep(id, to, from, flags, text(flags, Packet.of(rest)), null, null);
				}
				MessagingServer.log(from + " -> " + to + ": message #" + id + (on.isEmpty() ? " kept" : " sent"));
				status = DELIVERED;
			} else {
				MessagingServer.log(from + " -> " + to + ": no such user or conference");
				status = FAILED;
			}
		}
		link.send(new Packet(4114).writeInt(status), p.seq);
	}

	/** The text of a message body (after the addressee), as its flags say. */
	private static String text(int flags, Packet body) {
		return (flags & NARROW_TEXT) != 0 ? body.readString() : body.readWide();
	}

	private void keep(long id, String to, String from, int flags, String text, String title, String sender) {
		Kept k = new Kept();
		k.id = id;
		k.to = to;
		k.from = from;
		k.flags = flags;
		k.text = text;
		k.time = System.currentTimeMillis();
		k.title = title;
		k.sender = sender;
		kept.add(k);
	}

	/** A text to a conference: every member but the sender gets it with the conference as sender. */
	private int toConference(Conference c, String from, int flags, Packet p) {
		String text = text(flags, p);
		String extra = (flags & EXTRA) != 0 ? p.readString() : null;
		int word = p.remaining() >= 4 ? p.readInt() : 0;
		long id = ++lastId;
		for (String member : c.members) {
			if (member.equals(from) || !server.users.byAddress.containsKey(member)) continue;
			List<Link> on = server.signedIn(member);
			for (Link l : on) {
				Packet out = new Packet(4105).writeInt((int) id).writeInt(flags | CONFERENCE).writeString(c.address);
				if ((flags & NARROW_TEXT) != 0) out.writeString(text);
				else out.writeWide(text);
				if (extra != null) out.writeString(extra);
				l.send(out.writeInt(word).writeInt(TEXT).writeWide(c.title).writeString(from));
			}
			if (on.isEmpty()) keep(id, member, c.address, flags | CONFERENCE, text, c.title, from);
		}
		MessagingServer.log(from + " -> " + c.address + ": message #" + id + " to " + c.members);
		return DELIVERED;
	}

	/** A conference's own request (flags 0x400000): the text, an int, then a block {int code, ...}. */
	private int request(Link link, Conference c, int flags, Packet p) {
		text(flags, p);
		if ((flags & EXTRA) != 0) p.readString();
		int word = p.readInt();
		Packet block = p.readBlock();
		int code = block.readInt();
		if (code == ASK_MEMBERS) {
			link.send(list(head(c, word).writeInt(MEMBERS).writeWide(c.title), c.members));
			MessagingServer.log(link.user.address + ": members of " + c.address + " " + c.members);
			return DELIVERED;
		}
		if (code == ADD_MEMBERS) {
			Packet names = block.readBlock();
			List<String> added = new ArrayList<String>();
			for (int n = names.readInt(); --n >= 0;) {
				String a = names.readString().toLowerCase();
				if (!c.members.contains(a)) {
					c.members.add(a);
					added.add(a);
				}
			}
			for (String member : c.members) {
				for (Link l : server.signedIn(member)) {
					l.send(list(head(c, word).writeInt(ADD_MEMBERS).writeWide(c.title).writeString(link.user.address), added));
				}
			}
			MessagingServer.log(link.user.address + ": added " + added + " to " + c.address);
			return DELIVERED;
		}
		MessagingServer.log(link.user.address + ": conference code " + code + " not known");
		return FAILED;
	}

	/**
	 * 4105 of a conference's own traffic, up to its code: id, flags, conference, empty text, int. The
	 * empty text goes narrow: the app reads an empty wide one as null (Buffer.readString(def)), which
	 * ImageCanvas.stripTags does not take.
	 */
	private Packet head(Conference c, int word) {
		return new Packet(4105).writeInt((int) ++lastId).writeInt(CONFERENCE | NARROW).writeString(c.address).writeString("")
				.writeInt(word);
	}

	/** A block of int count and the addresses. */
	private static Packet list(Packet out, List<String> addresses) {
		int n = 4;
		for (String a : addresses) n += 4 + a.getBytes(Packet.NARROW).length;
		out.writeInt(n).writeInt(addresses.size());
		for (String a : addresses) out.writeString(a);
		return out;
	}

	/** 4121 with the conference flag and no address (command 143) makes a conference. */
	static boolean makesConference(Packet p) {
		return (p.peekInt(0) & CONFERENCE_CONTACT) != 0 && p.peekInt(8) == 0;
	}

	/** 4121 of command 143: a new conference with its title and members; 4122 int 0, int number, string address. */
	void createConference(Link link, Packet p) {
		p.readInt();
		p.readInt();
		p.readString();
		String title = p.readWide();
		p.readString();
		for (int n = p.readInt(); --n >= 0;) p.readWide();
		p.readInt();
		List<String> members = new ArrayList<String>();
		if (p.remaining() > 0) {
			Packet block = p.readBlock();
			Packet names = block.readBlock();
			for (int n = names.readInt(); --n >= 0;) members.add(names.readString().toLowerCase());
			if (block.remaining() > 0) members.add(block.readString().toLowerCase());
		}
		if (!slots()) {
			MessagingServer.log(link.user.address + ": no conference without the app's slot table (suffix, slot 1055)");
			link.send(new Packet(4122).writeInt(FAILED), p.seq);
			return;
		}
		Conference c = new Conference();
		synchronized (server) {
			// a number no conference and no contact line (one left from a run before) has
			for (c.number = conferences.size() + 1; known(c.number + SlotStore.getStr(1055)); c.number++);
			c.address = c.number + SlotStore.getStr(1055);
			c.title = title;
			for (String m : members) {
				if (!c.members.contains(m)) c.members.add(m);
			}
			conferences.put(c.address, c);
			// the creator's list holds it in the first group, as the app puts it (kind 15), by the contact ids of Lists
			Users.User u = link.user;
			Users.Contact entry = new Users.Contact();
			entry.address = c.address;
			while (entry.group < u.groups.size() && (u.groups.get(entry.group).flags & Users.REMOVED) != 0) entry.group++;
			entry.nickname = title;
			entry.phones = "";
			entry.flags = CONFERENCE_CONTACT;
			u.contacts.add(entry);
			server.users.save();
			MessagingServer.log(u.address + ": conference " + c.address + " \"" + title + "\" " + c.members);
			link.send(new Packet(4122).writeInt(0).writeInt(Users.FIRST_CONTACT + u.contacts.size() - 1).writeString(c.address), p.seq);
		}
	}

	/** The address is a conference's or in a contact list. */
	private boolean known(String address) {
		if (conferences.containsKey(address)) return true;
		for (Users.User u : server.users.byAddress.values()) {
			for (Users.Contact k : u.contacts) {
				if (k.address.equals(address)) return true;
			}
		}
		return false;
	}

	/** 4113: the receiver took the message. */
	void taken(Link link, Packet p) {
		String target = p.readString();
		MessagingServer.log(link.user.address + " took message #" + p.readInt() + " (" + target + ")");
	}

	/** After the contact list of a sign-in: the user's kept messages as 4125, oldest first. */
	void handOver(Link link) {
		boolean slots = slots();
		synchronized (server) {
			for (Kept k : kept) {
				if (!k.to.equals(link.user.address)) continue;
				if (slots) link.send(new Packet(4125).writeInt((int) k.id).writeInt((int) (k.id >>> 32)).writeString(mail(k)));
				else MessagingServer.log(k.to + ": message #" + k.id + " waits, no 4125 without the app's slot table (header names)");
			}
		}
	}

	/** The text of a 4125: header lines, an empty line, the body. */
	private static String mail(Kept k) {
		Charset narrow = Packet.NARROW;
		java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
		SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder sb = new StringBuilder();
		if (k.title != null) {
			header(sb, SlotStore.getStr(1030), Integer.toString(TEXT));
			// what the 13 characters the app skips hold is not in the code: '-' fills them
			StringBuilder subject = new StringBuilder();
			while (subject.length() < SUBJECT_FROM) subject.append('-');
			header(sb, SlotStore.getStr(1394), subject.append(base64.encodeToString(k.title.getBytes(narrow))).toString());
		}
		header(sb, SlotStore.longToKey(125779802219859L), k.sender != null ? k.sender : k.from);
		header(sb, SlotStore.getStr(1031), Integer.toHexString(k.flags));
		header(sb, SlotStore.intToKey(1702125892), date.format(new Date(k.time)));
		header(sb, SlotStore.intToKey(1836020294), k.from);
		sb.append('\n');
		return sb.append((k.flags & NARROW_TEXT) != 0 ? k.text : base64.encodeToString(k.text.getBytes(narrow))).toString();
	}

	private static void header(StringBuilder sb, String name, String value) {
		sb.append(name).append(": ").append(value).append('\n');
	}

	/** 4126 a, b: the user has the kept message; it is dropped. */
	void ack(Link link, Packet p) {
		long id = p.readInt() & 0xFFFFFFFFL | (long) p.readInt() << 32;
		synchronized (server) {
			for (Iterator<Kept> i = kept.iterator(); i.hasNext();) {
				Kept k = i.next();
				if (k.id == id && k.to.equals(link.user.address)) {
					i.remove();
					MessagingServer.log(link.user.address + " took kept message #" + id);
				}
			}
		}
	}

	/** 4153: an SMS ends at the phone network (the log); 4160 1 sent, 0x8001 not a number. */
	void sms(Link link, Packet p) {
		p.readInt();
		String number = p.readString();
		String text = p.readWide();
		boolean dialable = number.length() > 1 && number.charAt(0) == '+';
		for (int i = 1; i < number.length(); i++) {
			if (!Character.isDigit(number.charAt(i))) dialable = false;
		}
		MessagingServer.log(link.user.address + ": SMS to " + number + (dialable ? "" : " (not a number)") + ": " + text);
		link.send(new Packet(4160).writeInt(dialable ? SMS_SENT : FAILED), p.seq);
	}
}
