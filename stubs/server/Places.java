/*
 * Part of the small working stand-in for the protocol-A messaging server the app talks to (see
 * MessagingServer). Location sharing: each user's own location record and who may see it, kept in
 * the users file (Users: place, share, setting lines).
 *
 * A record is 8 strings, as ProtocolSession.sendSubscription writes them and ServerRecord.readRecord
 * reads them: latitude, longitude, kind, city (wide), label, extra, city2, extra2.
 * - 4213 (ProtocolSession.sendSubscription: goOnline, goAway, goInvisible, syncStatus): int mode,
 *   int n and n addresses, string key, int length, the record. The record is kept and shared:
 *   mode 1 with everyone, mode 0 with the user's contacts, or, when addresses come, with those
 *   only. Only a user who has the owner as a contact can take it.
 * - 4214 (ProtocolSession.sendRaw: leaving level 3, goOffline): int n and n addresses, string key.
 *   Those addresses no longer see the record; with none, nobody does (the sharing ends).
 * - 4215 to each signed-in user who may see a record, when it comes and at their sign-in, as
 *   ProtocolSession.applyBuddyList reads it: string owner, int 1, a block {int time, string key,
 *   byte 1, the record}; one who may no longer see it gets the block with byte 0 in place of the
 *   record (the app drops the contact's record).
 * - 4181 (MapSync.applyVisibility: the "who sees my location" list): wide key, wide value; kept
 *   and handed back at each sign-in as 4180 {string key, string value}, which the app reads into
 *   the list and answers with its 4213 (ProtocolSession 4180, syncStatus).
 * - 4229 at sign-in when the user has a record: a list of one block {byte 1, the record}, the
 *   server's offer of the own record (ProtocolSession 4229 takes it when it has none and asks the
 *   user to confirm it).
 */
package server;

import java.util.LinkedHashSet;
import java.util.Set;

final class Places {
	private final MessagingServer server;

	Places(MessagingServer server) {
		this.server = server;
	}

	/** 4213: the user's record and how it is shared. */
	void share(Link link, Packet p) {
		int mode = p.readInt();
		Users.Share share = new Users.Share();
		share.mode = mode;
		for (int n = p.readInt(); --n >= 0;) share.addresses.add(p.readString().toLowerCase());
		share.key = p.readString();
		Packet record = p.readBlock();
		String[] place = new String[8];
		for (int i = 0; i < 8; i++) place[i] = i == 3 ? record.readWide() : record.readString();
		Users.User u = link.user;
		synchronized (server) {
			Set<Users.User> before = viewers(u);
			u.place = place;
			u.share = share;
			server.users.save();
			MessagingServer.log(u.address + ": location " + place[0] + ", " + place[1] + " shared, mode " + mode
					+ (share.addresses.isEmpty() ? "" : " with " + share.addresses));
			tell(u, before, share.key);
		}
	}

	/** 4214: the addresses (all, when none come) no longer see the record. */
	void withdraw(Link link, Packet p) {
		Set<String> addresses = new LinkedHashSet<String>();
		for (int n = p.readInt(); --n >= 0;) addresses.add(p.readString().toLowerCase());
		String key = p.readString();
		Users.User u = link.user;
		synchronized (server) {
			if (u.share == null) return;
			Set<Users.User> before = viewers(u);
			if (addresses.isEmpty()) {
				u.share = null;
			} else if (!u.share.addresses.isEmpty()) {
				u.share.addresses.removeAll(addresses);
				if (u.share.addresses.isEmpty()) u.share = null;
			}
			server.users.save();
			MessagingServer.log(u.address + ": location withdrawn from " + (addresses.isEmpty() ? "everyone" : addresses));
			tell(u, before, key);
		}
	}

	/** 4181: a value the app keeps on the server. */
	void store(Link link, Packet p) {
		String key = p.readWide();
		String value = p.readWide();
		synchronized (server) {
			link.user.settings.put(key, value);
			server.users.save();
		}
		MessagingServer.log(link.user.address + ": stored " + key + " = " + value);
	}

	/** The users who may see the owner's record: they have the owner as a contact, and the sharing takes them in. */
	private Set<Users.User> viewers(Users.User owner) {
		Set<Users.User> viewers = new LinkedHashSet<Users.User>();
		Users.Share share = owner.share;
		if (share == null || owner.place == null) return viewers;
		for (Users.User v : server.users.byAddress.values()) {
			if (v == owner || v.contact(owner.address) == null) continue;
			if (share.mode == 1 || (share.addresses.isEmpty() ? owner.contact(v.address) != null
					: share.addresses.contains(v.address))) {
				viewers.add(v);
			}
		}
		return viewers;
	}

	/** 4215 with the record to the viewers, and with none to those who were viewers before. */
	private void tell(Users.User owner, Set<Users.User> before, String key) {
		Set<Users.User> now = viewers(owner);
		for (Users.User v : now) {
			for (Link l : server.signedIn(v.address)) l.send(record(owner));
		}
		before.removeAll(now);
		for (Users.User v : before) {
			for (Link l : server.signedIn(v.address)) l.send(withdrawn(owner, key));
		}
	}

	/** The record as a block: byte 1, the 8 strings (the 4th wide). */
	private static Packet fields(Packet out, String[] place) {
		out.writeByte(1);
		for (int i = 0; i < 8; i++) {
			if (i == 3) out.writeWide(place[i]);
			else out.writeString(place[i]);
		}
		return out;
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** 4215: owner, a list of one entry {int time, string key, the record}. */
	private static Packet record(Users.User owner) {
		byte[] entry = fields(new Packet(0).writeInt(now()).writeString(owner.share.key), owner.place).bytes();
		return new Packet(4215).writeString(owner.address).writeInt(1).writeInt(entry.length).writeBytes(entry);
	}

	/** 4215 of a withdrawn record: the entry's record is byte 0. */
	private static Packet withdrawn(Users.User owner, String key) {
		byte[] entry = new Packet(0).writeInt(now()).writeString(key).writeByte(0).bytes();
		return new Packet(4215).writeString(owner.address).writeInt(1).writeInt(entry.length).writeBytes(entry);
	}

	/** After the contact list of a sign-in: the records the user may see, the kept values, the offer of the own record. */
	void signedIn(Link link) {
		Users.User u = link.user;
		synchronized (server) {
			for (Users.User owner : server.users.byAddress.values()) {
				if (viewers(owner).contains(u)) link.send(record(owner));
			}
			for (java.util.Map.Entry<String, String> e : u.settings.entrySet()) {
				link.send(new Packet(4180).writeString(e.getKey()).writeString(e.getValue()));
			}
			if (u.place != null) {
				byte[] entry = fields(new Packet(0), u.place).bytes();
				link.send(new Packet(4229).writeInt(1).writeInt(entry.length).writeBytes(entry));
			}
		}
	}
}
