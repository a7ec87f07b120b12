/*
 * A small working stand-in for the protocol-B server the app talks to (Client), written from the
 * packets the app sends and reads. One port (2045, the app's slot 489), a thread a connection
 * (BLink), frames of channels 1 (sign-in), 2 (SNAC), 4 (sign-in answer, sign-off), 5 (keep-alive).
 * Its users, their contact lists and profiles are in a data file (numbers.txt beside this file,
 * format in BUsers), which it writes back after each list edit.
 *
 * - Sign-in: channel 1 → channel 4 TLV 9, 1 accepted, 5 an unknown number or a wrong password.
 * - 0x1305 → the contact list, 0x1306 in parts; 0x1308/0x1309/0x130A edits → 0x130E status.
 * - 0x1307 makes the session ready: from then on it gets presence (0x030B online, 0x030C
 *   offline) of its contacts that are not awaiting and to whom it is visible (status 0x100 and
 *   the privacy level, with the visible and invisible lists); a status (0x011E), a list edit or
 *   a sign-off recomputes what every ready session sees and sends what changed; the session
 *   that edits gets its own at the end of its edit (0x1311 ... 0x1312: all it sees, again) or
 *   with the next change.
 * - Messages (0x0406 → 0x0407) go to the signed-in addressee, or are kept in memory and handed
 *   over with 0x1502 type 60 (deleted by type 62); the addressee's ignore list drops them.
 * - Authorisation requests (0x1318) go as channel-4 0x0407 messages, kept until the next 0x1307.
 * - User info and search (0x1502 type 2000) are answered with 0x1503 from the data file.
 *
 * Tests start it in their own JVM (start, stop, drop); main runs it alone:
 *   java server.BServer [numbers file]
 */
package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BServer {
	public static final int PORT = 2045;
	/** The data file, from the project's base directory. */
	public static final String USERS = "stubs/server/numbers.txt";

	/** A message or an authorisation request kept for a user who is away. */
	static final class Kept {
		final String from, text;
		final long time = System.currentTimeMillis();

		Kept(String from, String text) {
			this.from = from;
			this.text = text;
		}
	}

	final BUsers users;
	private final ServerSocket socket;
	private final List<BLink> links = new ArrayList<BLink>();
	private final Map<String, List<Kept>> offline = new HashMap<String, List<Kept>>();
	private final Map<String, List<Kept>> requests = new HashMap<String, List<Kept>>();
	private Thread acceptor;

	private BServer(BUsers users, ServerSocket socket) {
		this.users = users;
		this.socket = socket;
	}

	/** Starts the server on 127.0.0.1:2045. */
	public static BServer start(File usersFile) throws IOException {
		return start(usersFile, PORT);
	}

	/** Starts the server; a BindException when the port is taken. */
	public static BServer start(File usersFile, int port) throws IOException {
		BUsers users = BUsers.load(usersFile);
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		try {
			s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		} catch (IOException e) {
			s.close();
			throw e;
		}
		final BServer server = new BServer(users, s);
		server.acceptor = new Thread(new Runnable() {
			public void run() {
				server.accept();
			}
		}, "B-server");
		server.acceptor.setDaemon(true);
		server.acceptor.start();
		log("on " + port + ", " + users.byNumber.size() + " users from " + usersFile);
		return server;
	}

	/** Closes the listener and every link (each client sees its link dropped); the port is free on return. */
	public void stop() {
		MessagingServer.close(socket, acceptor);
		for (BLink link : snapshot()) link.close();
		log("stopped");
	}

	/** Closes the link of a user, as a dropped connection. */
	public void drop(String number) {
		for (BLink link : snapshot()) {
			if (link.user != null && link.user.number.equals(number)) link.close();
		}
	}

	private synchronized List<BLink> snapshot() {
		return new ArrayList<BLink>(links);
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				BLink link = new BLink(this, s);
				synchronized (this) {
					links.add(link);
				}
				Thread t = new Thread(link, "B-link " + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
			}
		}
	}

	/** The link is gone (sign-off or dropped): its user's watchers get 0x030C. */
	synchronized void remove(BLink link) {
		if (links.remove(link) && link.user != null) refresh();
	}

	/** The signed-in link of that number (ready or not); null if none. */
	private BLink signedIn(String number, boolean ready) {
		for (BLink l : links) {
			if (l.user != null && l.user.number.equals(number) && (l.ready || !ready)) return l;
		}
		return null;
	}

	/** Channel 1: the user, or null for an unknown number or a wrong password. An earlier link of the user is closed. */
	synchronized BUsers.User signIn(BLink link, String number, String password) {
		BUsers.User u = users.byNumber.get(number);
		if (u == null || !u.password.equals(password)) return null;
		BLink old = signedIn(number, false);
		if (old != null) {
			links.remove(old);
			old.close();
		}
		link.user = u;
		refresh();
		return u;
	}

	/** 0x1307: the session gets its contacts' presence and the authorisation requests kept for it. */
	synchronized void ready(BLink link) {
		link.ready = true;
		refresh();
		List<Kept> kept = requests.remove(link.user.number);
		if (kept != null) {
			for (Kept k : kept) link.request(k.from, k.text);
		}
	}

	synchronized void setStatus(BLink link, int status) {
		link.status = status;
		refresh();
	}

	/** Y (with that status) is visible to X: the invisible status or Y's privacy level with Y's lists. */
	private static boolean visible(BUsers.User y, int status, String x) {
		if ((status & 0x100) != 0) return y.lists(BUsers.VISIBLE, x);
		switch (y.privacy) {
		case 2:
			return y.lists(BUsers.VISIBLE, x);
		case 3:
			return !y.lists(BUsers.INVISIBLE, x);
		case 4:
			return y.contact(x) != null;
		case 5:
			return false;
		default:
			return true;
		}
	}

	/** Y is online (ready) and visible to the user with number x. */
	synchronized boolean online(BUsers.User y, String x) {
		BLink l = signedIn(y.number, true);
		return l != null && visible(y, l.status, x);
	}

	private void refresh() {
		refresh(null);
	}

	/**
	 * Recomputes what every ready session but the one left out (one editing its list) sees of its
	 * contacts (those not awaiting) and sends 0x030B for a contact now online or with a new status,
	 * 0x030C for one no longer seen.
	 */
	private void refresh(BLink later) {
		for (BLink x : links) {
			if (!x.ready || x == later) continue;
			Map<String, Integer> now = new HashMap<String, Integer>();
			for (BUsers.Item g : x.user.groups) {
				for (BUsers.Item c : g.contacts) {
					BLink y = c.awaiting ? null : signedIn(c.name, true);
					if (y != null && visible(y.user, y.status, x.user.number)) now.put(c.name, y.status);
				}
			}
			for (String n : x.seen.keySet()) {
				if (!now.containsKey(n)) x.presence(n, null);
			}
			for (Map.Entry<String, Integer> e : now.entrySet()) {
				if (!e.getValue().equals(x.seen.get(e.getKey()))) x.presence(e.getKey(), e.getValue());
			}
			x.seen = now;
		}
	}

	/**
	 * 0x1308/0x1309/0x130A: applies the edit (BUsers.edit), answers 0x130E, writes the file, recomputes
	 * presence but the editing session's: the app puts a contact it adds in its list on the answer to
	 * the group's update and marks it awaiting in the edit after that, which ends its edit (endEdit).
	 */
	synchronized void edit(BLink link, int op, int req, BUsers.Item item, Map<Integer, byte[]> tlv) {
		int status = users.edit(link.user, op, item, tlv);
		log(link.user.number + ": " + (op == BUsers.ADD ? "add" : op == BUsers.UPDATE ? "update" : "delete") + " type "
				+ item.type + " '" + item.name + "' " + item.gid + "/" + item.id + " -> status " + status);
		link.reply(req, status);
		if (status == 0) {
			users.save();
			refresh(link);
		}
	}

	/** 0x1312 after 0x1311, the end of the session's edit: its list holds the change now, so it gets all it sees again. */
	synchronized void endEdit(BLink link) {
		link.seen.clear();
		refresh();
	}

	/** 0x0406: to the addressee's link as 0x0407, else kept; dropped when the addressee ignores the sender. */
	synchronized void message(BUsers.User from, String to, byte[] cookie, String text) {
		BUsers.User u = users.byNumber.get(to);
		if (u == null || u.lists(BUsers.IGNORE, from.number)) {
			log(from.number + " -> " + to + ": dropped (" + (u == null ? "no such number" : "ignored") + ")");
			return;
		}
		BLink link = signedIn(to, false);
		if (link != null) link.message(cookie, from.number, text);
		else {
			kept(offline, to).add(new Kept(from.number, text));
			log(from.number + " -> " + to + ": kept");
		}
	}

	/** 0x1318: to the addressee if it is ready, else kept for its next 0x1307. */
	synchronized void request(BUsers.User from, String to, String text) {
		if (!users.byNumber.containsKey(to)) return;
		BLink link = signedIn(to, true);
		if (link != null) link.request(from.number, text);
		else kept(requests, to).add(new Kept(from.number, text));
	}

	private static List<Kept> kept(Map<String, List<Kept>> map, String number) {
		List<Kept> list = map.get(number);
		if (list == null) map.put(number, list = new ArrayList<Kept>());
		return list;
	}

	/** The messages kept for the user (0x1502 type 60); forget removes them (type 62). */
	synchronized List<Kept> offline(String number) {
		return new ArrayList<Kept>(kept(offline, number));
	}

	synchronized void forget(String number) {
		offline.remove(number);
	}

	/** Search (0x1502 2000/1375): the users matching the 8 fields, every non-empty one. */
	synchronized List<BUsers.User> search(BUsers.User asker, String[] f) {
		List<BUsers.User> found = new ArrayList<BUsers.User>();
		for (BUsers.User u : users.byNumber.values()) {
			if ((f[0].length() == 0 || f[0].equals(u.number)) && (!f[1].equals("1") || online(u, asker.number))
					&& like(u.nick, f[2]) && like(u.first, f[3]) && like(u.last, f[4]) && like(u.email, f[5])
					&& like(u.city, f[6])) {
				found.add(u);
			}
		}
		return found;
	}

	private static boolean like(String s, String part) {
		return s.toLowerCase().contains(part.toLowerCase());
	}

	static void log(String s) {
		System.out.println("[B-server] " + s);
	}

	/** Runs the server alone; the optional argument is the numbers file. */
	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : USERS)).acceptor.join();
	}
}
