/*
 * Part of the small working stand-in for the protocol-A messaging server the app talks to (see
 * MessagingServer). The users of the server, read from its data file (users.txt beside it), one
 * record a line, fields split by '|', '#' starts a comment line; the lines after a user line
 * belong to that user:
 *
 *   user    | address | password | nickname
 *   profile | first name | last name | sex | birthday | city | phone
 *             (what search and user info answer with; sex male, female or empty, birthday
 *             yyyy-mm-dd or empty; the line may be left out)
 *   group   | name                                  (a group of the user, in the list's order)
 *   contact | address | group | nickname | phones [| flags]
 *             (phones: digits, comma-separated, may be empty; flags: the contact's flag word of
 *             4151 and 4123 in decimal, 0 when left out: 4 and 8 the two privacy lists, 16|32
 *             ignored, 128 a conference)
 *   grant   | address    (the user has authorised that address, 4128; a contact line without
 *                         flag 16 counts as one, so these lines are the others)
 *   request | address | text   (an authorisation request from that address, handed over at the
 *                               next sign-in)
 *   place   | latitude | longitude | kind | city | label | extra | city2 | extra2
 *             (the user's own location record, the 8 strings of 4213/4229/4215: degrees as
 *             decimals, kind as the app's slots 1209/1210 name it, the last two only for the
 *             second kind; offered to the app with 4229 at sign-in)
 *   share   | key | mode | addresses
 *             (the record is shared, as the last 4213 asked: mode 1 with everyone, mode 0 with the
 *             user's contacts, or with the comma-separated addresses only; key as the app sent it)
 *   setting | key | value   (a value the app stored with 4181, handed back with 4180 at sign-in)
 *
 * Addresses are the account names the app sends (name@domain) and are compared in lower case,
 * as the app keeps them. The server writes the file back after each change it applies (contact
 * list edits, authorisations, location records): the comment lines at its head stay, the rest is
 * written in this format. In a value a backslash escapes the next character ('\n' a line break).
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Users {
	/** Flag bit of a removed group or contact (4123 sends flags | 1); it keeps its id until the file is written. */
	static final int REMOVED = 1;
	/** Flag bit of an ignored contact (ProtocolSession.deleteRemote sets 16 | 32): no authorisation comes with it. */
	static final int IGNORED = 16;
	/** Contact ids (4151, 4122, 4123) start here, after the group ids 0-19 (RecordCache.loadContacts). */
	static final int FIRST_CONTACT = 20;

	static final class User {
		String address;
		String password;
		String nickname;
		String firstName = "";
		String lastName = "";
		String sex = "";
		String birthday = "";
		String city = "";
		String phone = "";
		/** The groups by index, the group id of 4151, 4121 and 4123. */
		final List<Group> groups = new ArrayList<Group>();
		/** The contacts; a contact's id is FIRST_CONTACT + its position. */
		final List<Contact> contacts = new ArrayList<Contact>();
		/** The addresses the user has authorised (4128), with those of the contact lines. */
		final Set<String> grants = new LinkedHashSet<String>();
		/** Authorisation requests to hand over at the next sign-in: {from, text}. */
		final List<String[]> requests = new ArrayList<String[]>();
		/** The own location record, 8 strings, or null. */
		String[] place;
		/** How the record is shared, or null when it is not. */
		Share share;
		/** Values stored with 4181, by key. */
		final Map<String, String> settings = new LinkedHashMap<String, String>();

		/** The contact with that address, not removed; null if none. */
		Contact contact(String address) {
			for (Contact c : contacts) {
				if (c.address.equals(address) && (c.flags & REMOVED) == 0) return c;
			}
			return null;
		}

		/** The user has authorised that address. */
		boolean grants(String address) {
			return grants.contains(address);
		}
	}

	static final class Group {
		String name;
		/** The group's flag word: its position in the top byte and 2 below, as the app makes one. */
		int flags;
	}

	static final class Contact {
		String address;
		/** Index of the group in the user's list, the group id of the contact list. */
		int group;
		String nickname;
		String phones;
		int flags;
	}

	static final class Share {
		String key;
		int mode;
		final List<String> addresses = new ArrayList<String>();
	}

	final Map<String, User> byAddress = new LinkedHashMap<String, User>();
	/** The data file and its head comment, kept when the file is written back. */
	private File file;
	private final List<String> head = new ArrayList<String>();

	static Users load(File file) throws IOException {
		Users users = new Users();
		users.file = file;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			User user = null;
			String line;
			for (int no = 1; (line = in.readLine()) != null; no++) {
				line = line.trim();
				if (users.byAddress.isEmpty() && (line.length() == 0 || line.startsWith("#"))) users.head.add(line);
				if (line.length() == 0 || line.startsWith("#")) continue;
				String[] f = split(line);
				String what = f[0];
				int n = f.length;
				if (what.equals("user") && n == 4) {
					user = new User();
					user.address = f[1].toLowerCase();
					user.password = f[2];
					user.nickname = f[3];
					users.byAddress.put(user.address, user);
				} else if (user == null) {
					throw new IOException(file + ":" + no + ": a line before the first user line: " + line);
				} else if (what.equals("profile") && n == 7) {
					user.firstName = f[1];
					user.lastName = f[2];
					user.sex = f[3];
					user.birthday = f[4];
					user.city = f[5];
					user.phone = f[6];
				} else if (what.equals("group") && n == 2) {
					Group g = new Group();
					g.name = f[1];
					g.flags = user.groups.size() << 24 | 2;
					user.groups.add(g);
				} else if (what.equals("contact") && (n == 5 || n == 6) && groupIndex(user, f[2]) >= 0) {
					Contact c = new Contact();
					c.address = f[1].toLowerCase();
					c.group = groupIndex(user, f[2]);
					c.nickname = f[3];
					c.phones = f[4];
					c.flags = n == 6 ? Integer.parseInt(f[5]) : 0;
					user.contacts.add(c);
					if ((c.flags & IGNORED) == 0) user.grants.add(c.address);
				} else if (what.equals("grant") && n == 2) {
					user.grants.add(f[1].toLowerCase());
				} else if (what.equals("request") && n == 3) {
					user.requests.add(new String[] { f[1].toLowerCase(), f[2] });
				} else if (what.equals("place") && n == 9) {
					user.place = Arrays.copyOfRange(f, 1, 9);
				} else if (what.equals("share") && n == 4) {
					user.share = new Share();
					user.share.key = f[1];
					user.share.mode = Integer.parseInt(f[2]);
					for (String a : f[3].split(",")) {
						if (a.trim().length() > 0) user.share.addresses.add(a.trim().toLowerCase());
					}
				} else if (what.equals("setting") && n == 3) {
					user.settings.put(f[1], f[2]);
				} else {
					throw new IOException(file + ":" + no + ": not a line of the format in Users.java (a contact needs a declared group): " + line);
				}
			}
		} finally {
			in.close();
		}
		return users;
	}

	private static int groupIndex(User user, String name) {
		for (int i = 0; i < user.groups.size(); i++) {
			Group g = user.groups.get(i);
			if (g.name.equals(name) && (g.flags & REMOVED) == 0) return i;
		}
		return -1;
	}

	/** A line's fields, split at '|' and trimmed; a backslash takes the next character as it is ('n' a line break). BUsers reads its file so too. */
	static String[] split(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				c = line.charAt(++i);
				sb.append(c == 'n' ? '\n' : c);
			} else if (c == '|') {
				fields.add(sb.toString().trim());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		fields.add(sb.toString().trim());
		return fields.toArray(new String[fields.size()]);
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n");
	}

	private static void line(StringBuilder sb, String what, String... fields) {
		sb.append(what);
		for (int i = what.length(); i < 7; i++) sb.append(' ');
		for (String f : fields) sb.append(" | ").append(escape(f));
		while (sb.charAt(sb.length() - 1) == ' ') sb.setLength(sb.length() - 1);
		sb.append('\n');
	}

	/**
	 * Writes the users back to their file, in the format above: removed groups and contacts are
	 * left out, the groups go in the order of their positions (so that the next start gives them
	 * the same order).
	 */
	void save() {
		StringBuilder sb = new StringBuilder();
		for (String h : head) sb.append(h).append('\n');
		for (User u : byAddress.values()) {
			// a blank line before each user, unless the text so far ends with one
			if (sb.length() > 1 && sb.charAt(sb.length() - 2) != '\n') sb.append('\n');
			line(sb, "user", u.address, u.password, u.nickname);
			if ((u.firstName + u.lastName + u.sex + u.birthday + u.city + u.phone).length() > 0) {
				line(sb, "profile", u.firstName, u.lastName, u.sex, u.birthday, u.city, u.phone);
			}
			List<Group> order = new ArrayList<Group>();
			for (Group g : u.groups) {
				if ((g.flags & REMOVED) != 0) continue;
				int at = 0;
				while (at < order.size() && order.get(at).flags >>> 24 <= g.flags >>> 24) at++;
				order.add(at, g);
			}
			for (Group g : order) line(sb, "group", g.name);
			Set<String> implied = new LinkedHashSet<String>();
			for (Contact c : u.contacts) {
				if ((c.flags & REMOVED) != 0 || (u.groups.get(c.group).flags & REMOVED) != 0) continue;
				if (c.flags == 0) line(sb, "contact", c.address, u.groups.get(c.group).name, c.nickname, c.phones);
				else line(sb, "contact", c.address, u.groups.get(c.group).name, c.nickname, c.phones, Integer.toString(c.flags));
				if ((c.flags & IGNORED) == 0) implied.add(c.address);
			}
			for (String a : u.grants) {
				if (!implied.contains(a)) line(sb, "grant", a);
			}
			for (String[] r : u.requests) line(sb, "request", r[0], r[1]);
			if (u.place != null) line(sb, "place", u.place);
			if (u.share != null) {
				StringBuilder to = new StringBuilder();
				for (String a : u.share.addresses) to.append(to.length() > 0 ? "," : "").append(a);
				line(sb, "share", u.share.key, Integer.toString(u.share.mode), to.toString());
			}
			for (Map.Entry<String, String> e : u.settings.entrySet()) line(sb, "setting", e.getKey(), e.getValue());
		}
		try {
			write(file, sb);
		} catch (IOException e) {
			MessagingServer.log("users file not written: " + e);
		}
	}

	/** Replaces the file with the text (through a new file beside it); BUsers writes its file so too. */
	static void write(File file, CharSequence text) throws IOException {
		File tmp = new File(file.getPath() + ".new");
		Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
		try {
			out.write(text.toString());
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			file.delete();
			if (!tmp.renameTo(file)) throw new IOException("cannot replace " + file);
		}
	}
}
