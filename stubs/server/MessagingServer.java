/*
 * A small working stand-in for the protocol-A messaging server the app talks to (ProtocolSession),
 * written from the packets the app sends and reads. Its users are in a data file (users.txt beside
 * this file, format in Users).
 *
 * - The redirector (port 2041, the port of the slot table's address 488) answers each connection
 *   with the printable "host:port" of the main link and closes it (ProtocolSession.onReset, state 3).
 * - The main link (port 2042) speaks the 44-byte framing of Packet; a thread a connection (Link).
 *   Login: 4097 → 4098 keep-alive interval; 4216 → 4101 reject, or 4100, 4101 accept, 4117
 *   nickname, 4151 contact list. Then 4130 (own status) goes to the watchers as 4111, 4102 keeps
 *   the link, 4194 or a dropped link sends 4111 offline to the watchers.
 *   Watchers of a user: the signed-in links whose user has that user as a contact.
 * - Contact-list edits and authorisations (4121, 4123, 4128 → 4122, 4124, 4129, requests as 4105)
 *   are in Lists, search and user info (4137 → 4136) in Search, location records and who sees
 *   them (4213, 4214, 4181 → 4215, 4180, 4229) in Places; the edits are written to the data file.
 * - Messages (4104 → 4105 and 4114, 4113, offline ones as 4125 with the 4126 ack), conferences
 *   (4121 flags 128 → 4122, 4104 flags 0x400000) and SMS (4153 → 4160) are in Messages, in memory.
 *
 * Tests start it in their own JVM (start, stop, drop); main runs it alone:
 *   java server.MessagingServer [users file]
 */
package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class MessagingServer {
	public static final int REDIRECT_PORT = 2041;
	public static final int MAIN_PORT = 2042;
	/** Keep-alive interval sent in 4098, seconds (the app uses at most 60). */
	public static final int KEEP_ALIVE = 30;
	/** The data file, from the project's base directory. */
	public static final String USERS = "stubs/server/users.txt";

	/** Format of a group entry of 4151: flags, name (RecordCache.loadContacts reads from the 3rd on). */
	static final String GROUP_FORMAT = "us";
	/**
	 * Format of a contact entry of 4151: flags, group, address, nickname, flags, status, phones,
	 * status name, status description, wide string, client version, name (read from the 13th on).
	 */
	static final String CONTACT_FORMAT = "uussuussssus";

	final Users users;
	final int keepAlive;
	/** Message traffic: routing, offline messages, conferences, SMS. */
	final Messages messages = new Messages(this);
	/** Contact-list edits and authorisation (4121, 4123, 4128). */
	final Lists lists = new Lists(this);
	/** Search and user info (4137). */
	final Search search = new Search(this);
	/** Location records and who sees them (4213, 4214, 4181). */
	final Places places = new Places(this);
	private final ServerSocket redirector;
	private final ServerSocket main;
	private final List<Link> links = new ArrayList<Link>();
	private Thread acceptor;
	private long clock;

	private MessagingServer(Users users, ServerSocket redirector, ServerSocket main, int keepAlive) {
		this.users = users;
		this.redirector = redirector;
		this.main = main;
		this.keepAlive = keepAlive;
	}

	/** Starts the server on 127.0.0.1:2041 (redirector) and 2042 (main link). */
	public static MessagingServer start(File usersFile) throws IOException {
		return start(usersFile, REDIRECT_PORT, MAIN_PORT, KEEP_ALIVE);
	}

	/** Starts the server; a BindException when a port is taken (nothing is left open then). */
	public static MessagingServer start(File usersFile, int redirectPort, int mainPort, int keepAliveSeconds)
			throws IOException {
		Users users = Users.load(usersFile);
		ServerSocket redirector = bind(redirectPort);
		ServerSocket main;
		try {
			main = bind(mainPort);
		} catch (IOException e) {
			redirector.close();
			throw e;
		}
		final MessagingServer server = new MessagingServer(users, redirector, main, keepAliveSeconds);
		daemon(new Runnable() {
			public void run() {
				server.redirect();
			}
		}, "A-redirector").start();
		(server.acceptor = daemon(new Runnable() {
			public void run() {
				server.accept();
			}
		}, "A-main")).start();
		log("redirector on " + redirectPort + ", main link on " + mainPort + ", " + users.byAddress.size()
				+ " users from " + usersFile);
		return server;
	}

	/** A listener on 127.0.0.1:port (the stand-ins' own); a BindException when the port is taken. */
	static ServerSocket bind(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		try {
			s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		} catch (IOException e) {
			s.close();
			throw e;
		}
		return s;
	}

	/** Closes a listener; the port is free on return, once its accepting thread has left accept. */
	static void close(ServerSocket socket, Thread acceptor) {
		try {
			socket.close();
			acceptor.join(2000);
		} catch (Exception e) {
		}
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** Closes the listeners and every link (each client sees its link dropped). */
	public void stop() {
		try {
			redirector.close();
			main.close();
		} catch (IOException e) {
		}
		for (Link link : snapshot()) link.close();
		log("stopped");
	}

	/** Closes the links of one user, as a dropped connection. */
	public void drop(String address) {
		for (Link link : snapshot()) {
			if (link.user != null && link.user.address.equals(address.toLowerCase())) link.close();
		}
	}

	private synchronized List<Link> snapshot() {
		return new ArrayList<Link>(links);
	}

	private void redirect() {
		while (!redirector.isClosed()) {
			try {
				Socket s = redirector.accept();
				try {
					String address = s.getLocalAddress().getHostAddress() + ":" + main.getLocalPort();
					s.getOutputStream().write(address.getBytes("US-ASCII"));
					log("redirector -> " + address);
				} finally {
					s.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void accept() {
		while (!main.isClosed()) {
			try {
				Socket s = main.accept();
				Link link = new Link(this, s);
				synchronized (this) {
					links.add(link);
				}
				daemon(link, "A-link " + s.getPort()).start();
			} catch (IOException e) {
			}
		}
	}

	/** The link is gone: the user's watchers get its presence from its other links, else offline. */
	synchronized void remove(Link link) {
		links.remove(link);
		if (link.user != null && link.status != 0) {
			link.status = 0;
			announce(link.user.address);
		}
	}

	/** The user's signed-in links (those that have their contact list). */
	synchronized List<Link> signedIn(String address) {
		List<Link> on = new ArrayList<Link>();
		for (Link l : links) {
			if (l.listed && l.user.address.equals(address)) on.add(l);
		}
		return on;
	}

	/** New mail (MailServer): the user's signed-in links get 4117 with the unread count under the app's key 1044. */
	public void mailCount(String address, int unread) {
		for (Link l : signedIn(address)) {
			l.send(new Packet(4117).writeString(unnamed.SlotStore.getStr(1044)).writeWide(Integer.toString(unread)));
		}
	}

	/** The user's status, newest first among its links; null when none is online. */
	Link presenceOf(String address) {
		Link best = null;
		for (Link l : links) {
			if (l.user != null && l.user.address.equals(address) && l.status != 0
					&& (best == null || l.statusTime > best.statusTime)) {
				best = l;
			}
		}
		return best;
	}

	/** 4151: int 0, int group count, the two format strings, the groups, then the contacts. */
	synchronized void sendContactList(Link link, int seq) {
		Users.User u = link.user;
		Packet p = new Packet(4151).writeInt(0).writeInt(u.groups.size()).writeString(GROUP_FORMAT)
				.writeString(CONTACT_FORMAT);
		// A group's id is its index here; a removed group or contact (flag 1) is still sent, so the
		// ids stay those of the session's edits (the app skips it). A contact's 5th field is 1 while
		// the contact has not authorised the user (4128, Unit.isValid: the pending group).
		for (Users.Group g : u.groups) p.writeInt(g.flags).writeWide(g.name);
		for (Users.Contact c : u.contacts) {
			Link on = presenceOf(c.address);
			p.writeInt(c.flags).writeInt(c.group).writeString(c.address).writeWide(c.nickname).writeInt(lists.pending(u, c) ? 1 : 0)
					.writeInt(on != null ? on.status : 0).writeString(c.phones)
					.writeString(on != null ? on.statusKey : "").writeWide(on != null ? on.title : "")
					.writeWide(on != null ? on.extra : "").writeInt(on != null ? on.client : 0).writeString(c.nickname);
		}
		link.listed = true;
		link.send(p, seq);
	}

	synchronized void setStatus(Link link, int status, String statusKey, String title, String extra, int client) {
		link.status = status;
		link.statusKey = statusKey;
		link.title = title;
		link.extra = extra;
		link.client = client;
		link.statusTime = ++clock;
		announce(link.user.address);
	}

	/**
	 * 4111 to each watcher of the user: int status, string status name, wide description, wide
	 * string, string address, int client version, string status text; status 0 is offline.
	 */
	private void announce(String address) {
		Link on = presenceOf(address);
		for (Link w : links) {
			if (w.listed && w.user.contact(address) != null) {
				w.send(new Packet(4111).writeInt(on != null ? on.status : 0).writeString(on != null ? on.statusKey : "")
						.writeWide(on != null ? on.title : "").writeWide(on != null ? on.extra : "").writeString(address)
						.writeInt(on != null ? on.client : 0).writeString(on != null ? on.title : ""));
			}
		}
	}

	static void log(String s) {
		System.out.println("[A-server] " + s);
	}

	/** Runs the server alone; the optional argument is the users file. */
	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : USERS)).acceptor.join();
	}
}
