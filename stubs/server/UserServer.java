/*
 * A small working stand-in for the web services of a protocol-A user that the app asks on
 * 127.0.0.1:8080, sharing the HTTP server of the web-mail stand-in (MailServer), beside the map
 * services (MapServer). Its users are those of the protocol-A stand-in (MailServer.messaging), or,
 * with none beside it, those of the mail stand-in.
 *
 * Sign-up (task 25, XmlElement.executeRequest; the path of slots 867 and 868): it makes the new user
 * in the users of the protocol-A stand-in, which writes its users file, so the app signs in with the
 * new account at once.
 * - A new session, mode 0: the path with no query → an XML reply whose children carry a name and a
 *   value attribute (XmlElement.parseResponse): the session's id, its key (slot 886's name) and where
 *   its check question is (887's name: the query that fetches it).
 * - The check question, mode 1: ?<887's name>=<session id> → its text (a small sum), which the form
 *   shows (slot 1505); the form's answer comes back as p11.
 * - The form, mode 2: ?server=<id>&user=..&domain=..&p1..p11=..&key=..&client=.. (the names of slots
 *   869-884) → the status (the reply's status child): 0 and the user made, or the code of the first
 *   fault (ImageCanvas.initFromArgs shows its text): 4003 no such session (or a wrong key), 4004 a
 *   wrong check answer, 78 a login that is not a letter and then letters, digits, '.', '_' or '-'
 *   (2-32), 555 a domain none of the users has, 101 the address taken, 114 a password under 6 or
 *   over 32 characters or equal to the login, 150 the repeated password (p2) differs, 152 no secret
 *   question (p3), 154 no answer (p4), 155 no first or last name (p5, p6), 175 a date of birth (p7
 *   day, p8 month, p9 year) that is given and not a day between 1900 and today. A refused form gets
 *   a new session and question with its status, as the app asks for them. A session serves one form.
 *
 * A user's picture (task 1, ResourceKey.openUrl; slots 463-467): /picture/<the first label of the
 * domain, or slot 467's text for a domain without a dot>/<login>?size=<pixels> → a square PNG of
 * that size (16-256) in a colour of the address with the initials of the user's name; no such user:
 * 404 (the app's text 461).
 *
 * Category icons (task 15, BackgroundTask.getImage; the link MapServer gives each category):
 * /icon/<category id> → a 16x16 PNG with the id on a colour of it.
 *
 * Notes sent to the web (task 18, form 147, MapSync.loadRemoteList; slot 504's path): the user's
 * address and password and the text, parted by the app's own separators (CommandDispatcher case
 * 147) → the note kept (in memory) and an XML reply with the status child the app looks for and
 * the link of the note, /note/<address>/<number>, where a GET gives its text back; a wrong address
 * or password: 403, an empty text: 400 (the app's text 505 with the reason).
 *
 * The reply's names (attributes, the id and status children, the parameters) are the app's own
 * strings (SlotStore), taken at run time: it runs in the app's JVM (server.Launcher, tests:
 * attach(mail)).
 */
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;

public final class UserServer {
	/** The path of slots 867 and 868. */
	public static final String PATH = "/register";
	/** The path of the pictures (slot 463). */
	public static final String PICTURES = "/picture/";
	/** The path of the category icons (MapServer's links). */
	public static final String ICONS = "/icon/";
	/** The path of the notes (slot 504). */
	public static final String NOTES = "/note";

	static final class Session {
		String id, key, question;
		int answer;
	}

	private final MailServer mail;
	/** The icons served so far. */
	public volatile int icons;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** The notes kept, by the user's address. */
	private final Map<String, List<String>> notes = new HashMap<String, List<String>>();
	private final SecureRandom random = new SecureRandom();

	private UserServer(MailServer mail) {
		this.mail = mail;
	}

	/** Serves the sign-up path on the HTTP server of the mail stand-in. */
	public static UserServer attach(MailServer mail) {
		final UserServer server = new UserServer(mail);
		mail.http.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.handle(ex);
			}
		});
		mail.http.createContext(PICTURES, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.picture(ex);
			}
		});
		mail.http.createContext(ICONS, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String id = ex.getRequestURI().getPath().substring(ICONS.length());
				server.icons++;
				log("icon " + id);
				image(ex, draw(16, id, id.hashCode()));
			}
		});
		mail.http.createContext(NOTES, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.note(ex);
			}
		});
		log("attached");
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query == null || query.length() == 0) {
			MapServer.reply(ex, 200, fields(null, newSession()));
			return;
		}
		String asked = MailServer.param(query, name(887));
		if (asked != null) {
			Session s;
			synchronized (this) {
				s = sessions.get(asked);
			}
			if (s == null) {
				MapServer.reply(ex, 404, "");
			} else {
				MapServer.reply(ex, 200, s.question);
			}
			return;
		}
		if (mail.messaging == null) {
			MapServer.reply(ex, 503, "");
			return;
		}
		Session s;
		synchronized (this) {
			s = sessions.remove(value(query, 869));
		}
		int status = check(query, s);
		log("sign-up " + value(query, 870) + "@" + value(query, 871) + ": " + status);
		MapServer.reply(ex, 200, fields(Integer.toString(status), status == 0 ? null : newSession()));
	}

	/** The form's status, 0 once the user is made. */
	private int check(String query, Session s) {
		if (s == null || !s.key.equals(value(query, 882))) return 4003;
		if (number(value(query, 883)) != s.answer) return 4004;
		String user = value(query, 870).toLowerCase(), domain = value(query, 871).toLowerCase();
		String password = value(query, 872);
		if (!user.matches("[a-z][a-z0-9._-]{1,31}")) return 78;
		Users users = mail.messaging.users;
		synchronized (mail.messaging) {
			boolean served = false;
			for (String a : users.byAddress.keySet()) served |= a.endsWith("@" + domain);
			if (!served) return 555;
			String address = user + "@" + domain;
			if (users.byAddress.containsKey(address)) return 101;
			if (password.length() < 6 || password.length() > 32 || password.equalsIgnoreCase(user)) return 114;
			if (!password.equals(value(query, 873))) return 150;
			if (value(query, 874).trim().length() == 0) return 152;
			if (value(query, 875).trim().length() == 0) return 154;
			String first = value(query, 876).trim(), last = value(query, 877).trim();
			if (first.length() == 0 || last.length() == 0) return 155;
			int day = number(value(query, 878)), month = number(value(query, 879)), year = number(value(query, 880));
			String birthday = "";
			if (day > 0 || month > 0 || year > 0) {
				Calendar c = Calendar.getInstance();
				int now = c.get(Calendar.YEAR);
				c.clear();
				c.setLenient(false);
				c.set(year, month - 1, day);
				try {
					c.getTimeInMillis();
				} catch (IllegalArgumentException e) {
					return 175;
				}
				if (year < 1900 || year > now) return 175;
				birthday = String.format("%04d-%02d-%02d", year, month, day);
			}
			int sex = number(value(query, 881));
			Users.User u = new Users.User();
			u.address = address;
			u.password = password;
			u.nickname = first;
			u.firstName = first;
			u.lastName = last;
			u.sex = sex == 1 ? "male" : sex == 2 ? "female" : "";
			u.birthday = birthday;
			users.byAddress.put(address, u);
			users.save();
		}
		return 0;
	}

	/** Task 1: the picture of the user the path names, in the size asked. */
	private void picture(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().substring(PICTURES.length()).split("/");
		String size = MailServer.param(String.valueOf(ex.getRequestURI().getRawQuery()), "size=");
		int pixels = Math.max(16, Math.min(256, size == null ? 64 : number(size)));
		Users users = mail.messaging != null ? mail.messaging.users : mail.users;
		Users.User found = null;
		synchronized (mail.messaging != null ? mail.messaging : mail) {
			for (Users.User u : users.byAddress.values()) {
				int at = u.address.indexOf('@');
				String domain = u.address.substring(at + 1);
				String label = domain.indexOf('.') < 0 ? unnamed.SlotStore.getStr(467) : domain.substring(0, domain.indexOf('.'));
				if (path.length == 2 && label.equalsIgnoreCase(path[0]) && u.address.substring(0, at).equalsIgnoreCase(path[1])) found = u;
			}
		}
		log("picture " + ex.getRequestURI() + (found == null ? ": no such user" : ""));
		if (found == null) {
			MapServer.reply(ex, 404, "");
			return;
		}
		String name = (found.firstName + " " + found.lastName).trim();
		if (name.length() == 0) name = found.nickname;
		StringBuilder initials = new StringBuilder();
		for (String w : name.split("\\s+")) {
			if (w.length() > 0 && initials.length() < 2) initials.append(Character.toUpperCase(w.charAt(0)));
		}
		image(ex, draw(pixels, initials.toString(), found.address.hashCode()));
	}

	/** Task 18: a note kept (the app's separators part the address, the password and the text), or a kept note read. */
	private void note(HttpExchange ex) throws IOException {
		String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
		String rest = uri.substring(NOTES.length());
		String nameSep = unnamed.SlotStore.intToKey(4022591), passwordSep = unnamed.SlotStore.intToKey(4022822);
		String textSep = unnamed.SlotStore.longToKey(27433233507252774L) + unnamed.SlotStore.longToKey(17281188305396518L);
		int p = rest.indexOf(passwordSep), t = rest.indexOf(textSep);
		if (!rest.startsWith(nameSep) || p < 0 || t < p) {
			String[] path = rest.split("/");
			List<String> kept;
			synchronized (this) {
				kept = path.length == 3 ? notes.get(path[1]) : null;
			}
			int n = path.length == 3 ? number(path[2]) : -1;
			MapServer.reply(ex, kept != null && n >= 1 && n <= kept.size() ? 200 : 404, kept != null && n >= 1 && n <= kept.size() ? kept.get(n - 1) : "");
			return;
		}
		String address = decode(rest.substring(nameSep.length(), p)).toLowerCase();
		String password = decode(rest.substring(p + passwordSep.length(), t));
		String text = decode(rest.substring(t + textSep.length()));
		Users users = mail.messaging != null ? mail.messaging.users : mail.users;
		Users.User u;
		synchronized (mail.messaging != null ? mail.messaging : mail) {
			u = users.byAddress.get(address);
		}
		if (u == null || !u.password.equals(password)) {
			log("note of " + address + ": refused");
			MapServer.reply(ex, 403, "");
			return;
		}
		if (text.trim().length() == 0) {
			MapServer.reply(ex, 400, "");
			return;
		}
		int n;
		synchronized (this) {
			List<String> kept = notes.get(address);
			if (kept == null) notes.put(address, kept = new ArrayList<String>());
			kept.add(text);
			n = kept.size();
		}
		log("note " + n + " of " + address + ": " + text);
		String status = unnamed.SlotStore.longToKey(126948300911731L), link = unnamed.SlotStore.intToKey(1802398060);
		MapServer.reply(ex, 200, "<note><" + status + ">" + unnamed.SlotStore.intToKey(3158066) + "</" + status + "><" + link + ">"
				+ unnamed.SlotStore.getStr(502) + NOTES.substring(1) + "/" + address + "/" + n + "</" + link + "></note>");
	}

	/** A URL part as the app encodes it (RecordCache.encodeCyrillic, percentEncode): %XX bytes of UTF-8. */
	private static String decode(String s) throws IOException {
		return new String(MailServer.percentDecode(s).getBytes("ISO-8859-1"), "UTF-8");
	}

	/** A square PNG of that size: the text in white on a colour taken from the seed. */
	static byte[] draw(int size, String text, int seed) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((seed & 0xFFFF) / 65536f, 0.5f, 0.7f));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size / 2)));
		FontMetrics fm = g.getFontMetrics();
		g.drawString(text, (size - fm.stringWidth(text)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void image(HttpExchange ex, byte[] png) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		ex.getResponseBody().write(png);
		ex.close();
	}

	/** A new session with its check question. */
	private synchronized Session newSession() {
		Session s = new Session();
		s.id = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		s.key = Integer.toString(random.nextInt() & Integer.MAX_VALUE, 36);
		int a = 2 + random.nextInt(8), b = 2 + random.nextInt(8);
		s.question = a + " + " + b + " = ?";
		s.answer = a + b;
		sessions.put(s.id, s);
		return s;
	}

	/** The reply: the status (when there is one) and the session's id, key and question query. */
	private static String fields(String status, Session s) {
		StringBuilder xml = new StringBuilder("<reply>");
		if (status != null) field(xml, unnamed.SlotStore.longToKey(126948300911731L), status);
		if (s != null) {
			field(xml, unnamed.SlotStore.intToKey(17481), s.id);
			field(xml, unnamed.SlotStore.getStr(886), s.key);
			field(xml, unnamed.SlotStore.getStr(887), name(887) + s.id);
		}
		return xml.append("</reply>").toString();
	}

	private static void field(StringBuilder xml, String name, String value) {
		xml.append("<f ").append(unnamed.SlotStore.intToKey(1701667182)).append("=\"").append(name).append("\" ")
				.append(unnamed.SlotStore.longToKey(435761734006L)).append("=\"").append(value).append("\"/>");
	}

	/** The name of the parameter of that slot ("&user=" gives "user="; 887 "question=" too). */
	private static String name(int slot) {
		String s = unnamed.SlotStore.getStr(slot);
		if (s.startsWith("&")) s = s.substring(1);
		return s.endsWith("=") ? s : s + "=";
	}

	/** The decoded value of that slot's parameter, "" when it is not there. */
	private static String value(String query, int slot) {
		String v = MailServer.param(query, name(slot));
		return v == null ? "" : MailServer.percentDecode(v);
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static void log(String s) {
		System.out.println("[user-server] " + s);
	}
}
