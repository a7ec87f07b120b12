/*
 * Part of the small working stand-in for the protocol-B server the app talks to (see BServer).
 * The users of the server and their contact lists, read from its data file (numbers.txt beside
 * it), one record a line, fields split by '|', '#' starts a comment line; the lines after a user
 * line belong to that user:
 *
 *   user      | number | password | nickname | first name | last name | e-mail | sex | birthday
 *               | city | about | privacy level | profile item id
 *               (sex female, male or empty; birthday yyyy-mm-dd or empty; privacy level 1-5, the
 *               TLV 202 of the profile item, 1 when empty; profile item id 0: the user has none)
 *   group     | group id | name                 (the groups, in the list's order)
 *   contact   | number | group id | item id | nickname | awaiting
 *               (group id: that of a group line of the user; awaiting 1 while the contact has
 *               not authorised the user, TLV 102, else 0)
 *   visible   | number | item id               (the visible list, type 2)
 *   invisible | number | item id               (the invisible list, type 3)
 *   ignore    | number | item id               (the ignore list, type 14)
 *
 * An empty item id (of a contact, an entry or the profile) gets a free one when the file is read.
 * The server writes the file back after each change it applies: the comment lines at its head
 * stay, the rest is written in this format. In a value a backslash escapes the next character
 * ('\n' a line break).
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BUsers {
	/** Item types of the contact list. */
	static final int CONTACT = 0, GROUP = 1, VISIBLE = 2, INVISIBLE = 3, PROFILE = 4, IGNORE = 14;
	/** The subtypes of the edits (0x1308, 0x1309, 0x130A). */
	static final int ADD = 8, UPDATE = 9, DELETE = 10;

	/** A group (type 1: name, gid and its contacts), a contact (0) or an entry of a list (2, 3, 14). */
	static final class Item {
		final int type;
		/** The group's name, or the number of a contact or entry. */
		String name;
		int gid;
		int id;
		String nick = "";
		boolean awaiting;
		final List<Item> contacts = new ArrayList<Item>();

		Item(int type, String name, int gid, int id) {
			this.type = type;
			this.name = name;
			this.gid = gid;
			this.id = id;
		}
	}

	static final class User {
		String number, password, nick, first, last, email, sex, birthday, city, about;
		int privacy = 1;
		int profileId;
		final List<Item> groups = new ArrayList<Item>();
		/** The visible, invisible and ignore entries. */
		final List<Item> entries = new ArrayList<Item>();

		Item group(int gid) {
			for (Item g : groups) {
				if (g.gid == gid) return g;
			}
			return null;
		}

		/** The contact item for that number, in any group; null if none. */
		Item contact(String number) {
			for (Item g : groups) {
				for (Item c : g.contacts) {
					if (c.name.equals(number)) return c;
				}
			}
			return null;
		}

		/** The entry of that type with that number, or (number null) with that item id. */
		Item entry(int type, String number, int id) {
			for (Item e : entries) {
				if (e.type == type && (number == null ? e.id == id : e.name.equals(number))) return e;
			}
			return null;
		}

		boolean lists(int type, String number) {
			return entry(type, number, 0) != null;
		}
	}

	final Map<String, User> byNumber = new LinkedHashMap<String, User>();
	private File file;
	private final List<String> head = new ArrayList<String>();

	static BUsers load(File file) throws IOException {
		BUsers users = new BUsers();
		users.file = file;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			User u = null;
			String line;
			for (int no = 1; (line = in.readLine()) != null; no++) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					if (users.byNumber.isEmpty()) users.head.add(line);
					continue;
				}
				String[] f = Users.split(line);
				int n = f.length;
				int type = f[0].equals("visible") ? VISIBLE : f[0].equals("invisible") ? INVISIBLE : f[0].equals("ignore") ? IGNORE : -1;
				if (f[0].equals("user") && n == 13) {
					u = new User();
					u.number = f[1];
					u.password = f[2];
					u.nick = f[3];
					u.first = f[4];
					u.last = f[5];
					u.email = f[6];
					u.sex = f[7];
					u.birthday = f[8];
					u.city = f[9];
					u.about = f[10];
					u.privacy = f[11].length() == 0 ? 1 : num(f[11]);
					u.profileId = f[12].length() == 0 ? -1 : num(f[12]);
					users.byNumber.put(u.number, u);
				} else if (u == null) {
					throw new IOException(file + ":" + no + ": a line before the first user line: " + line);
				} else if (f[0].equals("group") && n == 3) {
					u.groups.add(new Item(GROUP, f[2], num(f[1]), 0));
				} else if (f[0].equals("contact") && n == 6 && u.group(num(f[2])) != null) {
					Item c = new Item(CONTACT, f[1], num(f[2]), num(f[3]));
					c.nick = f[4];
					c.awaiting = f[5].equals("1");
					u.group(c.gid).contacts.add(c);
				} else if (type > 0 && n == 3) {
					u.entries.add(new Item(type, f[1], 0, num(f[2])));
				} else {
					throw new IOException(file + ":" + no + ": not a line of the format in BUsers.java (a contact needs a group line): " + line);
				}
			}
		} finally {
			in.close();
		}
		for (User u : users.byNumber.values()) assignIds(u);
		return users;
	}

	/** Items without an id (0) get the next free ones; so does the profile item when its field is empty. */
	private static void assignIds(User u) {
		List<Item> items = new ArrayList<Item>(u.entries);
		for (Item g : u.groups) items.addAll(g.contacts);
		int max = Math.max(0, u.profileId);
		for (Item i : items) max = Math.max(max, i.id);
		for (Item i : items) {
			if (i.id == 0) i.id = ++max;
		}
		if (u.profileId < 0) u.profileId = ++max;
	}

	private static int num(String s) {
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}

	private static void line(StringBuilder sb, String what, Object... fields) {
		sb.append(what);
		for (int i = what.length(); i < 9; i++) sb.append(' ');
		for (Object f : fields) sb.append(" | ").append(String.valueOf(f).replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n"));
		while (sb.charAt(sb.length() - 1) == ' ') sb.setLength(sb.length() - 1);
		sb.append('\n');
	}

	/** Writes the users back to their file, in the format above. */
	void save() {
		StringBuilder sb = new StringBuilder();
		for (String h : head) sb.append(h).append('\n');
		for (User u : byNumber.values()) {
			if (sb.length() > 1 && sb.charAt(sb.length() - 2) != '\n') sb.append('\n');
			line(sb, "user", u.number, u.password, u.nick, u.first, u.last, u.email, u.sex, u.birthday, u.city, u.about,
					u.privacy, u.profileId);
			for (Item g : u.groups) {
				line(sb, "group", g.gid, g.name);
				for (Item c : g.contacts) line(sb, "contact", c.name, c.gid, c.id, c.nick, c.awaiting ? 1 : 0);
			}
			for (int type : new int[] { VISIBLE, INVISIBLE, IGNORE }) {
				for (Item e : u.entries) {
					if (e.type == type) line(sb, type == VISIBLE ? "visible" : type == INVISIBLE ? "invisible" : "ignore", e.name, e.id);
				}
			}
		}
		try {
			Users.write(file, sb);
		} catch (IOException e) {
			BServer.log("numbers file not written: " + e);
		}
	}

	/**
	 * Applies an edit of user u's list (op ADD, UPDATE or DELETE) with the item the client sent
	 * (type, name, gid, id) and its TLVs; returns the status of 0x130E: 0 done, 2 not found (or
	 * the number is no user, or the contact's group does not exist), 3 exists already, 4 a group
	 * that still has contacts.
	 */
	int edit(User u, int op, Item it, Map<Integer, byte[]> tlv) {
		int t = it.type;
		if (t > PROFILE && t != IGNORE) return 2;
		if (t == PROFILE) {
			boolean has = u.profileId > 0 && u.profileId == it.id;
			if (op == ADD && u.profileId > 0) return 3;
			if (op != ADD && !has) return 2;
			u.profileId = op == DELETE ? 0 : it.id;
			u.privacy = op == DELETE ? 1 : tlv.get(202) != null && tlv.get(202).length == 1 ? tlv.get(202)[0] & 255 : u.privacy;
			return 0;
		}
		Item g = u.group(it.gid);
		Item old = null;
		if (t == GROUP) old = g;
		else if (t != CONTACT) old = u.entry(t, null, it.id);
		else if (g != null) {
			for (Item c : g.contacts) {
				if (c.id == it.id) old = c;
			}
		}
		if (op == ADD) {
			Item same = t == CONTACT ? u.contact(it.name) : t != GROUP ? u.entry(t, it.name, 0) : g;
			for (Item o : u.groups) {
				if (t == GROUP && o.name.equals(it.name)) same = o;
			}
			if (same != null || t == GROUP && it.gid == 0) return 3;
			if (t == GROUP) {
				u.groups.add(it);
				return 0;
			}
			if (!byNumber.containsKey(it.name) || t == CONTACT && g == null) return 2;
			if (t != CONTACT) {
				it.gid = 0;
				u.entries.add(it);
				return 0;
			}
			g.contacts.add(it);
			old = it;
		} else if (t == GROUP && it.gid == 0 && op == UPDATE) {
			order(u.groups, tlv.get(200), true);
			return 0;
		} else if (old == null) {
			return 2;
		} else if (op == DELETE) {
			if (t == GROUP && !old.contacts.isEmpty()) return 4;
			(t == GROUP ? u.groups : t == CONTACT ? g.contacts : u.entries).remove(old);
			return 0;
		} else if (t == GROUP) {
			old.name = it.name;
			order(old.contacts, tlv.get(200), false);
		}
		if (t == CONTACT) {
			old.nick = tlv.get(305) != null ? BLink.text(tlv.get(305)) : "";
			old.awaiting = tlv.containsKey(102);
			// The awaiting rule: once both have each other, neither waits for the other.
			User other = byNumber.get(old.name);
			Item back = other != null ? other.contact(u.number) : null;
			if (back != null) old.awaiting = back.awaiting = false;
		}
		return 0;
	}

	/** Puts the list in the order of the u16 ids (group ids, or the contacts' item ids); the others after them. */
	private static void order(List<Item> list, byte[] ids, boolean groups) {
		if (ids == null) return;
		List<Item> rest = new ArrayList<Item>(list);
		list.clear();
		for (int i = 0; i + 1 < ids.length; i += 2) {
			int id = (ids[i] & 255) << 8 | ids[i + 1] & 255;
			for (Item item : new ArrayList<Item>(rest)) {
				if ((groups ? item.gid : item.id) == id) {
					list.add(item);
					rest.remove(item);
				}
			}
		}
		list.addAll(rest);
	}
}
