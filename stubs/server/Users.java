/*
 * Part of the small working stand-in for the protocol-A messaging server the app talks to (see
 * MessagingServer). The users of the server, read from its data file (users.txt beside it), one
 * record a line, fields split by '|', '#' starts a comment line:
 *
 *   user    | address | password | nickname
 *   group   | name                                  (a group of the user above, in order)
 *   contact | address | group | nickname | phones   (phones: digits, comma-separated; may be empty)
 *
 * Addresses are the account names the app sends (name@domain) and are compared in lower case,
 * as the app keeps them.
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

final class Users {
	static final class User {
		String address;
		String password;
		String nickname;
		final List<String> groups = new ArrayList<String>();
		final List<Contact> contacts = new ArrayList<Contact>();

		Contact contact(String address) {
			for (Contact c : contacts) {
				if (c.address.equals(address)) return c;
			}
			return null;
		}
	}

	static final class Contact {
		String address;
		/** Index of the group in the user's list, the group id of the contact list. */
		int group;
		String nickname;
		String phones;
	}

	final Map<String, User> byAddress = new LinkedHashMap<String, User>();

	static Users load(File file) throws IOException {
		Users users = new Users();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			User user = null;
			String line;
			for (int no = 1; (line = in.readLine()) != null; no++) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) continue;
				String[] f = line.split("\\|", -1);
				for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
				String what = f[0];
				if (what.equals("user") && f.length == 4) {
					user = new User();
					user.address = f[1].toLowerCase();
					user.password = f[2];
					user.nickname = f[3];
					users.byAddress.put(user.address, user);
				} else if (what.equals("group") && f.length == 2 && user != null) {
					user.groups.add(f[1]);
				} else if (what.equals("contact") && f.length == 5 && user != null && user.groups.indexOf(f[2]) >= 0) {
					Contact c = new Contact();
					c.address = f[1].toLowerCase();
					c.group = user.groups.indexOf(f[2]);
					c.nickname = f[3];
					c.phones = f[4];
					user.contacts.add(c);
				} else {
					throw new IOException(file + ":" + no + ": not a user, group or contact line of a declared group: " + line);
				}
			}
		} finally {
			in.close();
		}
		return users;
	}
}
