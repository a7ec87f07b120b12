/*
 * A small working stand-in for the web-mail service the app talks to (CommandDispatcher builds the
 * requests, BackgroundTask sends them, Codec reads the replies), written from the requests the app
 * sends and the replies it reads. HTTP on 127.0.0.1:8080 (the JDK's own server), paths /login,
 * /mail, /file, /send, /rpc, /acl; its users are those of the protocol-A stand-in (users.txt beside
 * this file, read with Users), their mailboxes are in memory.
 *
 * - Format: both ways the text of Codec: i<n>; an Integer, s<n>:<n chars> a String, l<n>: n values
 *   a Vector, t<n>: n key-value pairs a Hashtable; a char outside ')'..'~', or '[', ']', '\', is
 *   '\' and 4 hex digits. A request carries op=<op name> and v=<Vector of params, %XX-escaped> in
 *   the query (GET) or the body (POST); the path it comes on does not matter, only the op.
 * - Session: /login?user=<address>&pass=<password> gives a cookie sid=<random token>; a request
 *   without a known token gets error 1 (not signed in), a wrong password error 2. A reply is the
 *   Vector [code, text, result], code 0 with the op's result, 3 for an unknown op.
 * - Mailboxes: folders 1 inbox, 2 trash, 3 sent, 4 drafts, 5 spam (their names slots 1384-1388,
 *   the names the app shows and finds its trash by);
 *   each inbox starts with an unread welcome message from another user of the file.
 * - Ops (names from the slot table): folders (905), a page of a folder (976), headers by key
 *   (974), read a body (977), move (975), delete (934: into the trash, from the trash for good),
 *   flags (942: read/unread), search (979), send (978: a copy into the inbox of each recipient
 *   that is a user, one into the sender's sent folder).
 * Every key of the replies and the op names are slot strings, taken at run time from the app's
 * SlotStore, which is loaded by the app running in the same JVM.
 *
 * Tests start it in their own JVM (start, stop); main runs it alone:
 *   java server.MailServer [users file]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MailServer {
	public static final int PORT = 8080;
	/** The folder ids; a folder's name is slot FOLDER_NAMES + id. */
	static final int INBOX = 1, TRASH = 2, SENT = 3, DRAFTS = 4, SPAM = 5;
	private static final int FOLDER_NAMES = 1383;
	/** The op names' slots: folders, page, headers, read, move, delete, flags, search, send. */
	private static final int[] OPS = { 905, 976, 974, 977, 975, 934, 942, 979, 978 };

	/** A message in a user's mailbox. */
	static final class Message {
		final int seq;
		final String key;
		int folder;
		String from, fromName;
		final List<String> to = new ArrayList<String>(), toNames = new ArrayList<String>();
		String subject, body;
		long time;
		boolean unread;

		Message(int seq) {
			this.seq = seq;
			this.key = "m" + seq;
		}
	}

	/** An answer with an error code instead of a result. */
	private static final class Refused extends RuntimeException {
		final int code;

		Refused(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	/** Newest first: by time, then by the order they were made. */
	private static final Comparator<Message> NEWEST = new Comparator<Message>() {
		public int compare(Message a, Message b) {
			return a.time != b.time ? (a.time > b.time ? -1 : 1) : b.seq - a.seq;
		}
	};

	final Users users;
	/** The HTTP server, which the map services (MapServer) share. */
	final HttpServer http;
	private final ExecutorService executor;
	private final CountDownLatch stopped = new CountDownLatch(1);
	/** The messages of each user, by address. */
	private final Map<String, List<Message>> boxes = new HashMap<String, List<Message>>();
	/** The signed-in users, by session token. */
	private final Map<String, Users.User> sessions = new HashMap<String, Users.User>();
	private final SecureRandom random = new SecureRandom();
	private int count;
	/** The protocol-A server that tells a signed-in user of new mail (4117), when one runs beside. */
	public MessagingServer messaging;

	private MailServer(Users users, HttpServer http, ExecutorService executor) {
		this.users = users;
		this.http = http;
		this.executor = executor;
	}

	/** Starts the server on 127.0.0.1:8080; a BindException when the port is taken. */
	public static MailServer start(File usersFile) throws IOException {
		Users users = Users.load(usersFile);
		final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Mail-server");
				t.setDaemon(true);
				return t;
			}
		});
		final MailServer server = new MailServer(users, http, executor);
		server.seed();
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.handle(ex);
			}
		});
		http.setExecutor(executor);
		// the dispatcher thread takes the daemon flag of the thread that starts it
		Thread starter = new Thread(new Runnable() {
			public void run() {
				http.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
		}
		log("on " + PORT + ", " + users.byAddress.size() + " users from " + usersFile);
		return server;
	}

	/** Stops the server; the port is free on return. */
	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		stopped.countDown();
		log("stopped");
	}

	/** Each user's inbox gets an unread welcome message from the next user of the file. */
	private synchronized void seed() {
		List<Users.User> all = new ArrayList<Users.User>(users.byAddress.values());
		for (int i = 0; i < all.size(); i++) {
			Users.User u = all.get(i), from = all.get((i + 1) % all.size());
			Message m = message(u.address, INBOX, from.address, Arrays.asList(u.address), "Welcome, " + u.nickname,
					"Hello " + u.nickname + ",\n\nthis is your mailbox; write to " + from.address + " to try it.\n\n" + from.nickname);
			m.unread = true;
		}
	}

	/** A new message in the mailbox of that user. */
	private Message message(String owner, int folder, String from, List<String> to, String subject, String body) {
		Message m = new Message(++count);
		m.folder = folder;
		m.from = from;
		m.fromName = nameOf(from);
		for (String a : to) {
			m.to.add(a);
			m.toNames.add(nameOf(a));
		}
		m.subject = subject;
		m.body = body;
		m.time = System.currentTimeMillis() / 1000;
		box(owner).add(m);
		return m;
	}

	private List<Message> box(String address) {
		List<Message> box = boxes.get(address);
		if (box == null) boxes.put(address, box = new ArrayList<Message>());
		return box;
	}

	/** The nickname of a user, the address itself for anyone else. */
	private String nameOf(String address) {
		Users.User u = users.byAddress.get(address);
		return u != null ? u.nickname : address;
	}

	private Message find(Users.User user, Object key) {
		for (Message m : box(user.address)) {
			if (m.key.equals(key)) return m;
		}
		return null;
	}

	/** The messages of a folder, newest first. */
	private List<Message> folder(Users.User user, int folder) {
		List<Message> list = new ArrayList<Message>();
		for (Message m : box(user.address)) {
			if (m.folder == folder) list.add(m);
		}
		Collections.sort(list, NEWEST);
		return list;
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String text = ex.getRequestURI().getRawQuery();
			if (ex.getRequestMethod().equals("POST")) {
				String body = readBody(ex.getRequestBody());
				text = text == null ? body : text + "&" + body;
			}
			if (text == null) text = "";
			if (path.equals("/login")) {
				login(ex, text);
				return;
			}
			Users.User user = session(ex);
			if (user == null) {
				log(ex.getRequestMethod() + " " + path + ": not signed in");
				reply(ex, error(1, "not signed in"));
				return;
			}
			int op = opOf(text);
			String v = param(text, "v=");
			List<?> params = v != null ? (List<?>) read(percentDecode(v), new int[1]) : new ArrayList<Object>();
			Object result = op != 0 ? answer(user, op, params) : null;
			log(user.address + " " + ex.getRequestMethod() + " " + path + (op != 0 ? " op " + op : " unknown op"));
			reply(ex, result != null ? list(0, "", result) : error(3, "unknown op"));
		} catch (Refused e) {
			log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + ": " + e.getMessage());
			reply(ex, error(e.code, e.getMessage()));
		} catch (RuntimeException e) {
			log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + ": " + e);
			byte[] b = String.valueOf(e).getBytes("US-ASCII");
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		in.close();
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	private static void reply(HttpExchange ex, Object value) throws IOException {
		byte[] b = write(new StringBuilder(), value).toString().getBytes("US-ASCII");
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private static List<Object> list(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	private static List<Object> error(int code, String text) {
		return list(code, text, "");
	}

	/** /login?user=&pass=: a new session token for the right password. */
	private void login(HttpExchange ex, String text) throws IOException {
		String address = param(text, "user="), password = param(text, "pass=");
		Users.User u = address != null ? users.byAddress.get(address.toLowerCase()) : null;
		if (u == null || !u.password.equals(password)) {
			log(address + " /login: wrong password");
			reply(ex, error(2, "wrong password"));
			return;
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder token = new StringBuilder();
		for (byte x : b) token.append(Integer.toHexString((x & 0xFF) + 0x100).substring(1));
		synchronized (this) {
			sessions.put(token.toString(), u);
		}
		log(u.address + " /login: signed in");
		ex.getResponseHeaders().add("Set-Cookie", "sid=" + token + "; Path=/");
		reply(ex, list(0, "", ""));
	}

	/** The user of the request's sid cookie; null if none or an unknown token. */
	private synchronized Users.User session(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies == null) return null;
		for (String header : cookies) {
			for (String c : header.split(";")) {
				c = c.trim();
				if (c.startsWith("sid=") && sessions.containsKey(c.substring(4))) return sessions.get(c.substring(4));
			}
		}
		return null;
	}

	/** The value of the '&'-separated part starting with that name; null if none. */
	static String param(String text, String name) {
		for (String part : text.split("&")) {
			if (part.startsWith(name)) return part.substring(name.length());
		}
		return null;
	}

	/** The slot of the op named after "op=" (the name may be followed by other params); 0 if none. */
	private static int opOf(String text) {
		String prefix = key(980);
		int at = text.startsWith(prefix) ? 0 : text.indexOf("&" + prefix) + 1;
		if (at == 0 && !text.startsWith(prefix)) return 0;
		String rest = text.substring(at + prefix.length());
		for (int op : OPS) {
			String name = key(op);
			if (rest.equals(name) || rest.startsWith(name + "&")) return op;
		}
		return 0;
	}

	/** Every %XX (two hex digits) becomes that char; nothing else is escaped. */
	static String percentDecode(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) && hex(s.charAt(i + 2))) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean hex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	// ---- the codec

	/** Reads one value at at[0]: Integer, String, List or Map. */
	static Object read(String text, int[] at) {
		char kind = text.charAt(at[0]);
		int end = text.indexOf(kind == 'i' ? ';' : ':', at[0]);
		int n = Integer.parseInt(text.substring(at[0] + 1, end));
		at[0] = end + 1;
		switch (kind) {
		case 'i':
			return n;
		case 's':
			StringBuilder sb = new StringBuilder();
			for (; n > 0; n--) {
				char c = text.charAt(at[0]++);
				if (c == '\\') {
					c = (char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16);
					at[0] += 4;
				}
				sb.append(c);
			}
			return sb.toString();
		case 'l':
			List<Object> list = new ArrayList<Object>();
			for (; n > 0; n--) list.add(read(text, at));
			return list;
		case 't':
			Map<Object, Object> table = new LinkedHashMap<Object, Object>();
			for (; n > 0; n--) table.put(read(text, at), read(text, at));
			return table;
		default:
			throw new IllegalArgumentException("not a value at " + (at[0] - 1));
		}
	}

	/** Writes a value (Integer, String, List, Map) in the codec's text. */
	static StringBuilder write(StringBuilder out, Object value) {
		if (value instanceof Integer) return out.append('i').append(value).append(';');
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			out.append('l').append(list.size()).append(':');
			for (Object o : list) write(out, o);
			return out;
		}
		if (value instanceof Map) {
			Map<?, ?> table = (Map<?, ?>) value;
			out.append('t').append(table.size()).append(':');
			for (Map.Entry<?, ?> e : table.entrySet()) write(write(out, e.getKey()), e.getValue());
			return out;
		}
		String s = String.valueOf(value);
		out.append('s').append(s.length()).append(':');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x29 || c > 0x7E || c == '[' || c == ']' || c == '\\') {
				out.append('\\').append(Integer.toHexString(c + 0x10000).substring(1));
			} else {
				out.append(c);
			}
		}
		return out;
	}

	// ---- the slot strings, at run time from the app's table

	static String key(int n) {
		return unnamed.SlotStore.getStr(n);
	}

	static String ikey(int n) {
		return unnamed.SlotStore.intToKey(n);
	}

	static String lkey(long n) {
		return unnamed.SlotStore.longToKey(n);
	}

	// ---- the ops

	/** An Integer, or the number of a decimal String; 0 otherwise. */
	private static int num(Object o) {
		if (o instanceof Integer) return (Integer) o;
		if (o instanceof String && ((String) o).trim().length() > 0) return Integer.parseInt(((String) o).trim());
		return 0;
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	/** The result of the op for that user; null for an op it does not know. */
	private synchronized Object answer(Users.User user, int op, List<?> p) {
		switch (op) {
		case 905:
			return folders(user);
		case 976:
			return page(user, num(p.get(0)), num(p.get(1)), (List<?>) p.get(4));
		case 974:
			return headers(user, (List<?>) p.get(1));
		case 977:
			return read(user, p.get(0));
		case 975:
			return move(user, num(p.get(0)), (List<?>) p.get(1));
		case 934:
			return delete(user, (List<?>) p.get(0), num(p.get(1)) == 1);
		case 942:
			return flags(user, (List<?>) p.get(0));
		case 979:
			return search(user, "1".equals(p.get(0)), num(p.get(1)), str(p.get(2)), str(p.get(3)), str(p.get(4)), str(p.get(5)));
		case 978:
			return send(user, (Map<?, ?>) p.get(0));
		default:
			return null;
		}
	}

	/** The unread messages of the user's inbox. */
	private int unread(String address) {
		int n = 0;
		for (Message m : box(address)) {
			if (m.folder == INBOX && m.unread) n++;
		}
		return n;
	}

	/** The header table of a message. */
	private static Map<String, Object> header(Message m) {
		Map<String, Object> h = new LinkedHashMap<String, Object>();
		h.put(key(1393), m.key);
		h.put(ikey(1702125892), (int) m.time);
		h.put(key(1391), m.from);
		h.put(key(1392), m.fromName);
		h.put(key(1390), join(m.to));
		h.put(key(1389), join(m.toNames));
		h.put(key(993), m.body.length());
		h.put(key(992), m.unread ? 1 : 0);
		h.put(key(991), 0);
		h.put(key(1394), m.subject);
		return h;
	}

	private static String join(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) sb.append(sb.length() > 0 ? ", " : "").append(s);
		return sb.toString();
	}

	/** 905: the folders with their counts, and the user's nickname. */
	private Object folders(Users.User user) {
		List<Object> list = new ArrayList<Object>();
		for (int id = INBOX; id <= SPAM; id++) {
			int unread = 0;
			List<Message> messages = folder(user, id);
			for (Message m : messages) {
				if (m.unread) unread++;
			}
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put(key(1375), key(FOLDER_NAMES + id));
			f.put(key(1376), messages.size());
			f.put(key(1377), id);
			f.put(key(1378), unread);
			list.add(f);
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put(lkey(500152487014L), list);
		r.put(lkey(7308604759745848690L), user.nickname);
		return r;
	}

	/** 976: the keys of the newest `limit` messages of a folder, the headers of those the app lacks, the oldest key. */
	private Object page(Users.User user, int folder, int limit, List<?> known) {
		List<Message> messages = folder(user, folder);
		List<Object> keys = new ArrayList<Object>(), headers = new ArrayList<Object>();
		for (int i = 0; i < messages.size() && i < limit; i++) {
			Message m = messages.get(i);
			keys.add(m.key);
			if (!known.contains(m.key)) headers.add(header(m));
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put(key(1372), messages.isEmpty() ? "" : messages.get(messages.size() - 1).key);
		r.put(key(1373), keys);
		r.put(key(1374), headers);
		return r;
	}

	/** 974: the headers of the keys of the user, in any folder. */
	private Object headers(Users.User user, List<?> keys) {
		List<Object> list = new ArrayList<Object>();
		for (Object k : keys) {
			Message m = find(user, k);
			if (m != null) list.add(header(m));
		}
		return list;
	}

	/** 977: the body of a message, which is read from then on. */
	private Object read(Users.User user, Object key) {
		Message m = find(user, key);
		if (m == null) throw new Refused(4, "no such message");
		m.unread = false;
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put(key(989), new ArrayList<Object>());
		r.put(key(990), m.body);
		return r;
	}

	/** 975: the keys go to the folder (into the trash they are read). */
	private Object move(Users.User user, int folder, List<?> keys) {
		List<Object> list = new ArrayList<Object>();
		for (Object k : keys) {
			Message m = find(user, k);
			if (m == null) continue;
			m.folder = folder;
			if (folder == TRASH) m.unread = false;
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put(m.key, 1);
			list.add(r);
		}
		return list;
	}

	/** 934: a message in the trash, or any with forGood (the app's 1687), is gone for good, any other goes to the trash. */
	private Object delete(Users.User user, List<?> keys, boolean forGood) {
		List<Object> deleted = new ArrayList<Object>();
		for (Object k : keys) {
			Message m = find(user, k);
			if (m == null) continue;
			if (forGood || m.folder == TRASH) box(user.address).remove(m);
			else m.folder = TRASH;
			deleted.add(m.key);
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put(key(1374), deleted);
		r.put(key(935), 1);
		return r;
	}

	/** 942: level 1 marks unread, any other read. */
	private Object flags(Users.User user, List<?> changes) {
		List<Object> list = new ArrayList<Object>();
		for (Object o : changes) {
			Map<?, ?> c = (Map<?, ?>) o;
			boolean unread = num(c.get(key(943))) == 1;
			Message m = find(user, c.get(key(944)));
			if (m == null) continue;
			m.unread = unread;
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put(key(943), unread ? "1" : "0");
			r.put(key(944), m.key);
			list.add(r);
		}
		return list;
	}

	/** An empty text matches anything, else a case-insensitive substring of one of the texts. */
	private static boolean matches(String what, String... in) {
		if (what.length() == 0) return true;
		for (String s : in) {
			if (s.toLowerCase().contains(what.toLowerCase())) return true;
		}
		return false;
	}

	/** 979: per folder with matches, its id and the keys of its matching messages. */
	private Object search(Users.User user, boolean one, int folder, String from, String to, String subject, String body) {
		List<Object> list = new ArrayList<Object>();
		for (int id = INBOX; id <= SPAM; id++) {
			if (one && id != folder) continue;
			List<Object> keys = new ArrayList<Object>();
			for (Message m : folder(user, id)) {
				if (matches(from, m.from, m.fromName) && matches(to, join(m.to), join(m.toNames)) && matches(subject, m.subject)
						&& matches(body, m.body)) {
					keys.add(m.key);
				}
			}
			if (keys.isEmpty()) continue;
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put(key(1374), keys);
			r.put(key(1371), Integer.toString(id));
			list.add(r);
		}
		return list;
	}

	/** 978: a copy into each recipient user's inbox and one into the sender's sent folder; its key, "" when no recipient is a user. */
	private Object send(Users.User user, Map<?, ?> message) {
		Set<String> to = new LinkedHashSet<String>();
		for (String a : str(message.get(ikey(28500))).split("[,;\\s]+")) {
			if (a.length() > 0) to.add(a.toLowerCase());
		}
		List<String> locals = new ArrayList<String>();
		for (String a : to) {
			if (users.byAddress.containsKey(a)) locals.add(a);
		}
		if (locals.isEmpty()) return "";
		List<String> all = new ArrayList<String>(to);
		String subject = str(message.get(key(1394))), body = str(message.get(ikey(2036625218)));
		for (String a : locals) {
			message(a, INBOX, user.address, all, subject, body).unread = true;
			if (messaging != null) messaging.mailCount(a, unread(a));
		}
		return message(user.address, SENT, user.address, all, subject, body).key;
	}

	static void log(String s) {
		System.out.println("[Mail-server] " + s);
	}

	/** Runs the server alone; the optional argument is the users file. */
	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : MessagingServer.USERS)).stopped.await();
	}
}
