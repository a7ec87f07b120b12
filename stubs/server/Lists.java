/*
 * Part of the small working stand-in for the protocol-A messaging server the app talks to (see
 * MessagingServer). The contact-list edits and the authorisations, written from the packets the
 * app sends (ProtocolSession, ResourceManager.buildRequest, ResourceKey.buildSubmitPacket) and the
 * replies RecordCache.applyNotification reads. Every change goes to the users file at once.
 *
 * - 4121 adds an entry: int flags, int group, string address, wide nickname, string phones, int n
 *   and n wide strings, int 0. Flags with bit 2 add a group (ProtocolSession.checkName: the flags
 *   are the group's id word, the name is the nickname field): it takes the lowest index no group
 *   holds (ProtocolSession.groupCount, as the app numbers it). Any other flags add a contact to
 *   the group (buildRequest: the n strings are the asker's nickname and the authorisation request
 *   text); its id is 20 + its position. The reply is 4122 with the request's sequence number:
 *   int 0, and for a contact int its id (kinds 4 and 9); 5 when the contact is in the list already
 *   (kind 9 takes 5 silently), 1 for a group that is not there or a 21st group. A phone contact
 *   (flags 0x100000, command 22: the marker address, the app's group 103) is kept whatever its
 *   group and however many there are. The conference of
 *   command 143 (flags 128, no address) is made by Messages.
 * - 4123 changes an entry: int id, int flags, int group, then for a group (flags bit 2) wide name,
 *   wide name, int 0, for a contact string address, wide nickname, string phones. The entry takes
 *   the packet's values: an edit (kind 0), a rename (1), a removal (flags | 1, kinds 2 and 3; the
 *   groups after a removed one move up a position, as the app moves them), new flags (11) or a
 *   move (12). The reply is 4124 with the request's sequence number: int 0, or 1 for an id that
 *   is not there.
 * - Authorisation. 4128 {string address}: the user lets that address see them (the app sends it
 *   before adding a contact, and at once when a known contact asks). The asker, if they have the
 *   user as a contact, gets 4129 {string the user's address} (ProtocolSession clears the pending
 *   mark). A contact added with a request text asks the added user, if that user has not
 *   authorised the adder yet: their signed-in links get 4105 with flags 8|4 (a request, no 4113)
 *   as ImageCanvas.dispatchMessage reads it, the text being base64 of {int 2, wide nickname, wide
 *   text}; a user who is signed out gets it at the next sign-in. If the added user has authorised
 *   the adder already, the adder gets 4129 at once.
 */
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class Lists {
	/** Flag of a group entry (the id word the app makes: position << 24 | 2). */
	static final int GROUP = 2;
	/** Contact flags of a conference and of a phone-only contact: no authorisation is asked for them. */
	static final int CONFERENCE = 0x80;
	static final int PHONE = 0x100000;
	/** The app numbers at most 20 groups (ProtocolSession.groupCount). */
	static final int MAX_GROUPS = 20;
	/** Reply status of a change that is applied. */
	static final int OK = 0;
	/** Reply status of a change to an entry (or into a group) that is not there. */
	static final int FAILED = 1;
	/** Reply status of a contact that is in the list already (kind 9 shows nothing for it). */
	static final int EXISTS = 5;
	/** Flags of an authorisation request in 4105: bit 8 the request, bit 4 no 4113 asked. */
	static final int REQUEST = 8 | 4;

	private final MessagingServer server;
	private int lastId;

	Lists(MessagingServer server) {
		this.server = server;
	}

	/** The contact has not authorised the user yet (the 5th field of a 4151 contact). */
	boolean pending(Users.User u, Users.Contact c) {
		if ((c.flags & (CONFERENCE | PHONE)) != 0) return false;
		Users.User other = server.users.byAddress.get(c.address);
		return other == null || !other.grants(u.address);
	}

	/** 4121: a new group or contact; 4122 answers. */
	void add(Link link, Packet p) {
		int flags = p.readInt();
		int group = p.readInt();
		String address = p.readString().toLowerCase();
		String name = p.readWide();
		String phones = p.readString();
		List<String> texts = new ArrayList<String>();
		for (int n = p.readInt(); --n >= 0;) texts.add(p.readWide());
		Users.User u = link.user;
		Packet reply = new Packet(4122);
		boolean added = false;
		synchronized (server) {
			if ((flags & GROUP) != 0) {
				int index = 0;
				while (index < u.groups.size() && (u.groups.get(index).flags & Users.REMOVED) == 0) index++;
				if (index >= MAX_GROUPS) {
					MessagingServer.log(u.address + ": no group \"" + name + "\", " + MAX_GROUPS + " groups already");
					reply.writeInt(FAILED);
				} else {
					Users.Group g = new Users.Group();
					g.name = name;
					g.flags = flags;
					if (index < u.groups.size()) u.groups.set(index, g);
					else u.groups.add(g);
					MessagingServer.log(u.address + ": group " + index + " \"" + name + "\" added");
					reply.writeInt(OK);
				}
			} else if ((flags & PHONE) == 0 && u.contact(address) != null) {
				MessagingServer.log(u.address + ": " + address + " is a contact already");
				reply.writeInt(EXISTS);
			} else if ((flags & PHONE) == 0 && !live(u, group)) {
				MessagingServer.log(u.address + ": no group " + group + " for " + address);
				reply.writeInt(FAILED);
			} else {
				Users.Contact c = new Users.Contact();
				c.address = address;
				// a phone contact's group (103) is the app's own; the file keeps it in the first group
				c.group = live(u, group) ? group : 0;
				c.nickname = name;
				c.phones = phones;
				c.flags = flags;
				u.contacts.add(c);
				int id = Users.FIRST_CONTACT + u.contacts.size() - 1;
				MessagingServer.log(u.address + ": contact " + id + " " + address + " added to group " + group);
				reply.writeInt(OK).writeInt(id);
				added = true;
			}
			server.users.save();
			link.send(reply, p.seq);
			Users.User other = server.users.byAddress.get(address);
			if (added && other != null && (flags & (CONFERENCE | PHONE)) == 0) {
				if (other.grants(u.address)) {
					granted(other, u);
				} else if (texts.size() >= 2 && texts.get(1).length() > 0) {
					ask(u, other, texts.get(1));
				}
			}
		}
	}

	private static boolean live(Users.User u, int group) {
		return group >= 0 && group < u.groups.size() && (u.groups.get(group).flags & Users.REMOVED) == 0;
	}

	/** 4123: a group or contact takes the packet's values; 4124 answers. */
	void change(Link link, Packet p) {
		int id = p.readInt();
		int flags = p.readInt();
		int group = p.readInt();
		Users.User u = link.user;
		int status = OK;
		synchronized (server) {
			if ((flags & GROUP) != 0) {
				p.readWide();
				String name = p.readWide();
				if (!live(u, id)) {
					status = FAILED;
				} else if ((flags & Users.REMOVED) != 0) {
					// the groups after it move up a position (RecordCache.applyNotification kind 3)
					int position = u.groups.get(id).flags >>> 24;
					for (Users.Group g : u.groups) {
						if ((g.flags & Users.REMOVED) == 0 && g.flags >>> 24 > position) g.flags -= 1 << 24;
					}
					u.groups.get(id).flags = flags;
					MessagingServer.log(u.address + ": group " + id + " removed");
				} else {
					u.groups.get(id).name = name;
					u.groups.get(id).flags = flags;
					MessagingServer.log(u.address + ": group " + id + " is \"" + name + "\"");
				}
			} else {
				String address = p.readString().toLowerCase();
				String name = p.readWide();
				String phones = p.readString();
				int at = id - Users.FIRST_CONTACT;
				Users.Contact c = at >= 0 && at < u.contacts.size() ? u.contacts.get(at) : null;
				if (c == null || (c.flags & Users.REMOVED) != 0 || !c.address.equals(address) || !live(u, group)) {
					status = FAILED;
				} else {
					c.flags = flags;
					c.group = group;
					c.nickname = name;
					c.phones = phones;
					MessagingServer.log(u.address + ": contact " + id + " " + address + ((flags & Users.REMOVED) != 0
							? " removed" : ": group " + group + ", flags " + flags + ", \"" + name + "\", phones " + phones));
				}
			}
			if (status == OK) server.users.save();
			else MessagingServer.log(u.address + ": no entry " + id + " to change (or no group " + group + ")");
		}
		link.send(new Packet(4124).writeInt(status), p.seq);
	}

	/** 4128: the user authorises an address; the asker learns it with 4129. */
	void grant(Link link, Packet p) {
		String address = p.readString().toLowerCase();
		Users.User u = link.user;
		synchronized (server) {
			u.grants.add(address);
			for (int i = u.requests.size(); --i >= 0;) {
				if (u.requests.get(i)[0].equals(address)) u.requests.remove(i);
			}
			server.users.save();
			MessagingServer.log(u.address + " authorised " + address);
			Users.User asker = server.users.byAddress.get(address);
			if (asker != null) granted(u, asker);
		}
	}

	/** 4129 to the asker's links, if the asker has the granting user as a contact. */
	private void granted(Users.User by, Users.User asker) {
		if (asker.contact(by.address) == null) return;
		for (Link l : server.signedIn(asker.address)) l.send(new Packet(4129).writeString(by.address));
	}

	/** An authorisation request: to the asked user's links, or kept for their next sign-in. */
	private void ask(Users.User asker, Users.User asked, String text) {
		List<Link> on = server.signedIn(asked.address);
		for (Link l : on) l.send(request(asker, text));
		if (on.isEmpty()) {
			asked.requests.add(new String[] { asker.address, text });
			server.users.save();
		}
		MessagingServer.log(asker.address + " asks " + asked.address + " for authorisation" + (on.isEmpty() ? " (kept)" : ""));
	}

	/** 4105 of a request: int id, int flags 8|4, string asker, string base64 of {int 2, wide nickname, wide text}. */
	private Packet request(Users.User asker, String text) {
		byte[] chunks = new Packet(0).writeInt(2).writeWide(asker.nickname).writeWide(text).bytes();
		return new Packet(4105).writeInt(++lastId).writeInt(REQUEST).writeString(asker.address)
				.writeString(Base64.getEncoder().encodeToString(chunks));
	}

	/** After the contact list of a sign-in: the requests kept for the user. */
	void signedIn(Link link) {
		Users.User u = link.user;
		synchronized (server) {
			if (u.requests.isEmpty()) return;
			for (String[] r : u.requests) {
				Users.User asker = server.users.byAddress.get(r[0]);
				if (asker != null) link.send(request(asker, r[1]));
			}
			u.requests.clear();
			server.users.save();
		}
	}
}
