/*
 * Part of the small working stand-in for the protocol-A messaging server the app talks to (see
 * MessagingServer). Search and user info, answered from the users' records (Users: address,
 * nickname, the profile line) and their presence.
 *
 * 4137 (ProtocolSession.sendPayload, the search form 21; GameEngine.buildSearchPacket, the user
 * info of a transfer's answer and the nickname of an unknown sender, kinds 7 and 13) is a list of
 * (int field, value) pairs, the value wide for fields 2-4 and narrow for the rest. The fields, as
 * MapSync.readServerConfig fills them from form 21: 0 the address's name part and 1 its domain
 * (matched whole), 2 nickname, 3 first name, 4 last name (matched as a part, any case), 5 sex
 * (1 male, 2 female), 7 and 8 the lowest and highest age, 9 online only, 13 birth month and 14
 * birth day. A field the users file has no data for (11, 12, 15) matches nobody.
 *
 * The answer is 4136 with the request's sequence number, as ImageCanvas.readItems reads it after
 * RecordCache.applyNotification's status: int 1 and a table, or int 0 when nobody matches (the app
 * shows text 1039). The table: int field count, int record count, int the count of matches, the
 * field names (narrow; the app finds each in the list of its slot 1043 and reads the value wide
 * or narrow by the place it finds), then each record's values in that order. The address goes
 * as its name part and its domain (the app joins them with '@').
 */
package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class Search {
	/** Reply status of a search that found users: a table follows. */
	static final int FOUND = 1;
	/** Reply status of a search that found nobody. */
	static final int NONE = 0;
	/**
	 * The columns sent, by the names of the app's slot 1043, and whether the app reads each one wide
	 * (its place in that list decides: ImageCanvas.readItems reads places 2-4, 8, 16 and 17 wide).
	 */
	static final String[] COLUMNS = { "nickname", "firstname", "lastname", "sex", "username", "domain", "statuskey",
			"statustitle", "age", "phone", "birthday", "status" };
	static final boolean[] WIDE = { true, true, true, false, false, false, false, true, false, false, false, true };

	private final MessagingServer server;

	Search(MessagingServer server) {
		this.server = server;
	}

	/**
	 * 4162 (ProtocolSession.registerTransfer: int 1, the name of a user): 4163 with the request's
	 * sequence number, int 1, int 1 and the address of the user of that address or nickname (any
	 * case), which ProtocolSession.completeTransfer takes; int 0, int 0 when there is none.
	 */
	void resolve(Link link, Packet p) {
		p.readInt();
		String name = p.readString();
		String address = null;
		synchronized (server) {
			for (Users.User u : server.users.byAddress.values()) {
				if (address == null && (u.address.equalsIgnoreCase(name) || u.nickname.equalsIgnoreCase(name))) address = u.address;
			}
		}
		link.send(address != null ? new Packet(4163).writeInt(FOUND).writeInt(1).writeString(address)
				: new Packet(4163).writeInt(NONE).writeInt(0), p.seq);
	}

	/** 4137: the users whose records match every field given; 4136 answers. */
	void search(Link link, Packet p) {
		List<Integer> fields = new ArrayList<Integer>();
		List<String> values = new ArrayList<String>();
		while (p.remaining() > 0) {
			int field = p.readInt();
			fields.add(field);
			values.add(field >= 2 && field <= 4 ? p.readWide() : p.readString());
		}
		List<String[]> rows = new ArrayList<String[]>();
		synchronized (server) {
			for (Users.User u : server.users.byAddress.values()) {
				boolean match = true;
				for (int i = 0; i < fields.size() && match; i++) match = matches(u, fields.get(i), values.get(i));
				if (match) rows.add(row(u));
			}
		}
		MessagingServer.log(link.name() + ": search " + fields + " " + values + ": " + rows.size() + " found");
		Packet reply = new Packet(4136);
		if (rows.isEmpty()) {
			reply.writeInt(NONE);
		} else {
			reply.writeInt(FOUND).writeInt(COLUMNS.length).writeInt(rows.size()).writeInt(rows.size());
			for (String c : COLUMNS) reply.writeString(c);
			for (String[] row : rows) {
				for (int i = 0; i < COLUMNS.length; i++) {
					if (WIDE[i]) reply.writeWide(row[i]);
					else reply.writeString(row[i]);
				}
			}
		}
		link.send(reply, p.seq);
	}

	private boolean matches(Users.User u, int field, String value) {
		int at = u.address.indexOf('@');
		switch (field) {
		case 0:
			return u.address.substring(0, at).equalsIgnoreCase(value);
		case 1:
			return u.address.substring(at + 1).equalsIgnoreCase(value);
		case 2:
			return contains(u.nickname, value);
		case 3:
			return contains(u.firstName, value);
		case 4:
			return contains(u.lastName, value);
		case 5:
			return sex(u).equals(value);
		case 7:
			return age(u) >= 0 && age(u) >= Integer.parseInt(value);
		case 8:
			return age(u) >= 0 && age(u) <= Integer.parseInt(value);
		case 9:
			return online(u) > 0;
		case 13:
			return u.birthday.length() == 10 && Integer.parseInt(u.birthday.substring(5, 7)) == Integer.parseInt(value);
		case 14:
			return u.birthday.length() == 10 && Integer.parseInt(u.birthday.substring(8, 10)) == Integer.parseInt(value);
		default:
			return false;
		}
	}

	private static boolean contains(String s, String part) {
		return s.toLowerCase().contains(part.toLowerCase());
	}

	/** The sex as the search form and the app's readItems number it: 1 male, 2 female, else empty. */
	private static String sex(Users.User u) {
		return u.sex.equalsIgnoreCase("male") ? "1" : u.sex.equalsIgnoreCase("female") ? "2" : "";
	}

	/** Age in years from the birthday (yyyy-mm-dd), -1 without one. */
	private static int age(Users.User u) {
		if (u.birthday.length() != 10) return -1;
		Calendar now = Calendar.getInstance();
		int month = Integer.parseInt(u.birthday.substring(5, 7));
		int day = Integer.parseInt(u.birthday.substring(8, 10));
		int age = now.get(Calendar.YEAR) - Integer.parseInt(u.birthday.substring(0, 4));
		int today = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
		return today < month * 100 + day ? age - 1 : age;
	}

	/** The user's status as their watchers see it (4111): 0 when no link of theirs is online. */
	private int online(Users.User u) {
		Link on = server.presenceOf(u.address);
		return on != null ? on.status : 0;
	}

	/** A record's values, in the order of COLUMNS. */
	private String[] row(Users.User u) {
		int at = u.address.indexOf('@');
		Link on = server.presenceOf(u.address);
		int age = age(u);
		return new String[] { u.nickname, u.firstName, u.lastName, sex(u), u.address.substring(0, at),
				u.address.substring(at + 1), on != null ? on.statusKey : "", on != null ? on.title : "",
				age >= 0 ? Integer.toString(age) : "", u.phone, u.birthday, Integer.toString(online(u)) };
	}
}
