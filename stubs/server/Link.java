/*
 * Part of the small working stand-in for the protocol-A messaging server the app talks to (see
 * MessagingServer). One main-link connection: a thread reads the client's packets and answers
 * them, one handler a packet type (handle); a later packet type gets a case and a method there.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class Link implements Runnable {
	/** Second byte of 4101, as GameEngine.handleMessage reads it: 0x49 accepts the login. */
	static final int ACCEPT = 0x49;
	/** Reject byte for an unknown login or a wrong password: the app reports 499 for 0x41 (500 for 0x42, 501 for 0x44, not sent here). */
	static final int WRONG_LOGIN = 0x41;
	/** The 4117 key whose wide value the app takes as the account's nickname (its slot 492). */
	static final String NICKNAME_KEY = "nickname";

	private final MessagingServer server;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	/** The header version of the client's packets; the server's packets carry the same. */
	private int version;
	/** Sequence numbers of the packets that answer no request. */
	private int ownSeq;

	/** The signed-in user, after an accepted 4216. */
	Users.User user;
	/** Set once the contact list is sent: from then on the link gets its contacts' presence. */
	boolean listed;
	// The own status, as the client's last 4130 gave it (status 0: none yet, offline).
	int status;
	String statusKey = "";
	String title = "";
	String extra = "";
	int client;
	/** Order of the status changes, the latest one wins when a user has several links. */
	long statusTime;

	Link(MessagingServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	String name() {
		return user != null ? user.address : "link " + socket.getPort();
	}

	public void run() {
		try {
			// A client sends at least a 4102 every interval; one silent for three is dropped.
			socket.setSoTimeout(server.keepAlive * 3000);
			while (true) {
				Packet p = Packet.read(in);
				version = p.version;
				MessagingServer.log(name() + " <- " + p.type + " #" + p.seq + " (" + p.length() + " bytes)");
				handle(p);
			}
		} catch (SocketTimeoutException e) {
			MessagingServer.log(name() + ": nothing for " + server.keepAlive * 3 + " s, dropped");
		} catch (Exception e) {
			MessagingServer.log(name() + ": link closed" + (e.getMessage() != null ? " (" + e.getMessage() + ")" : ""));
		} finally {
			close();
			server.remove(this);
		}
	}

	private void handle(Packet p) throws IOException {
		switch (p.type) {
		case 4097:
			hello(p);
			break;
		case 4216:
			login(p);
			break;
		case 4102:
			// keep-alive: reading it restarts the silence timer
			break;
		case 4130:
			setStatus(p);
			break;
		case 4194:
			signOut();
			break;
		case 4104:
			server.messages.message(this, p);
			break;
		case 4113:
			server.messages.taken(this, p);
			break;
		case 4126:
			server.messages.ack(this, p);
			break;
		case 4153:
			server.messages.sms(this, p);
			break;
		case 4121:
			// flags 128 and no address: a new conference (command 143); the other 4121s edit the contact list
			if (Messages.makesConference(p)) server.messages.createConference(this, p);
			else server.lists.add(this, p);
			break;
		case 4123:
			server.lists.change(this, p);
			break;
		case 4128:
			server.lists.grant(this, p);
			break;
		case 4137:
			server.search.search(this, p);
			break;
		case 4162:
			server.search.resolve(this, p);
			break;
		case 4181:
			server.places.store(this, p);
			break;
		case 4213:
			server.places.share(this, p);
			break;
		case 4214:
			server.places.withdraw(this, p);
			break;
		default:
			MessagingServer.log(name() + ": type " + p.type + " ignored");
		}
	}

	/** 4097 → 4098 with the keep-alive interval in seconds. */
	private void hello(Packet p) {
		send(new Packet(4098).writeInt(server.keepAlive), p.seq);
	}

	/**
	 * 4216: string address, string password, then the client's version and capability blocks
	 * (not read). An unknown address or a wrong password gets 4101 with a reject byte; a match gets
	 * 4100, 4101 accept, 4117 with the nickname and the contact list 4151.
	 */
	private void login(Packet p) {
		String address = p.readString().toLowerCase();
		String password = p.readString();
		Users.User u = server.users.byAddress.get(address);
		if (u == null || !u.password.equals(password)) {
			MessagingServer.log(address + ": " + (u == null ? "unknown address" : "wrong password"));
			send(new Packet(4101).writeByte(0).writeByte(WRONG_LOGIN), p.seq);
			return;
		}
		user = u;
		send(new Packet(4100), p.seq);
		send(new Packet(4101).writeByte(0).writeByte(ACCEPT), p.seq);
		send(new Packet(4117).writeString(NICKNAME_KEY).writeWide(u.nickname), p.seq);
		server.sendContactList(this, p.seq);
		server.messages.handOver(this);
		server.lists.signedIn(this);
		server.places.signedIn(this);
	}

	/**
	 * 4130: int status (3 comes as 0x80000001), string status name, wide description, wide
	 * string, int client version. The user's watchers get it as 4111.
	 */
	private void setStatus(Packet p) {
		if (!listed) return;
		int status = p.readInt();
		String statusKey = p.readString();
		String title = p.readWide();
		String extra = p.readWide();
		int client = p.readInt();
		server.setStatus(this, status, statusKey, title, extra, client);
	}

	/** 4194: the client signs out; closing the link ends the reading thread and its presence. */
	private void signOut() {
		close();
	}

	/** A reply: it carries the sequence number of the request it completes. */
	synchronized void send(Packet p, int seq) {
		try {
			out.write(p.frame(version, seq));
			out.flush();
			MessagingServer.log(name() + " -> " + p.type + " #" + seq + " (" + p.length() + " bytes)");
		} catch (IOException e) {
			close();
		}
	}

	/** A packet that answers no request, with the link's own sequence number. */
	synchronized void send(Packet p) {
		send(p, ownSeq++);
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
