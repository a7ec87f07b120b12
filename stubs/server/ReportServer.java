/*
 * A small working stand-in for the server of the app's diagnostics report (task 19,
 * GameMap.submitReport), written from the requests the app sends and the replies it reads.
 *
 * - The probe list, on the HTTP server of the web-mail stand-in (MailServer), at the path the app
 *   asks after slot 502: its packed path 8387223334243557732 and slot 290, the first made at run
 *   time by the app's own Buffer (the app's classes on the class path), and slot 290's '/' → an XML
 *   list of the probes of probes.txt beside this file (kind | name a line: p a system property, j an
 *   application property, e a class whose presence is asked), an element a probe named by its kind,
 *   the name its text (XmlParser; GameMap.submitReport answers each by the first char).
 * - The report, on a plain socket, 127.0.0.1:2043 (slot 503): a request head up to a blank line
 *   (SocketSession.open: the request line, Host, Content-Length and the other header lines), then
 *   Content-Length bytes, the report's XML (windows-1251) in base64 with '+', '/' and '=' written
 *   %2B, %2F and %3D. The server reads both, decodes the report and keeps it (reports; its log
 *   tells the size and how many of the probes it answers), then sends a status line and a blank
 *   line (SocketSession.readStatus reads the code) and closes: 200 when the body came whole and
 *   decodes to an XML element, 400 otherwise.
 *
 * Tests start it in their own JVM (attach(mail, file), start, stop).
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class ReportServer {
	public static final int PORT = 2043;
	/** The probes file, from the project's base directory. */
	public static final String PROBES = "stubs/server/probes.txt";
	/** The probes of the file: {kind, name}. */
	private static final List<String[]> probes = Collections.synchronizedList(new ArrayList<String[]>());

	/** The reports received, decoded, oldest first. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	private final ServerSocket socket;
	private Thread acceptor;

	private ReportServer(ServerSocket socket) {
		this.socket = socket;
	}

	/** Reads the probes and serves their list on the HTTP server of the mail stand-in, at the app's path. */
	public static void attach(MailServer mail, File probesFile) throws IOException {
		probes.clear();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(probesFile), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() == 0 || line.startsWith("#")) continue;
				String[] f = line.split("\\|");
				probes.add(new String[] { f[0].trim(), f[1].trim() });
			}
		} finally {
			in.close();
		}
		mail.http.createContext(probePath(), new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				list(ex);
			}
		});
		log(probes.size() + " probes from " + probesFile);
	}

	/**
	 * The probe list's path after slot 502's base: the app's packed path and slot 290, made by the
	 * app's own Buffer; its string pools are set up first, as SlotTablePacker does, when the app has
	 * not started yet (Launcher attaches the stand-ins before it starts the app).
	 */
	private static synchronized String probePath() {
		if (unnamed.ResourceManager.bufferPool == null) {
			unnamed.ResourceKey.stringCache = new java.util.Vector(128);
			unnamed.ResourceManager.bytePool = new byte[20][];
			unnamed.ResourceManager.bufferPool = new StringBuffer[5];
			unnamed.ResourceManager.vectorPool = new java.util.Vector[5];
			unnamed.ResourceManager.nameTable = new java.util.Hashtable();
		}
		return "/" + new unnamed.Buffer().appendPacked(8387223334243557732L).asString() + "/";
	}

	/** The probe list: an element a probe, named by its kind, the name its text. */
	private static void list(HttpExchange ex) throws IOException {
		StringBuilder xml = new StringBuilder("<probes>");
		synchronized (probes) {
			for (String[] p : probes) {
				xml.append('<').append(p[0]).append('>').append(p[1]).append("</").append(p[0]).append('>');
			}
		}
		MapServer.reply(ex, 200, xml.append("</probes>"));
		log("probe list sent, " + probes.size() + " probes");
	}

	/** Starts the report socket on 127.0.0.1:2043; a BindException when the port is taken. */
	public static ReportServer start() throws IOException {
		final ReportServer server = new ReportServer(MessagingServer.bind(PORT));
		server.acceptor = MessagingServer.daemon(new Runnable() {
			public void run() {
				server.accept();
			}
		}, "report-server");
		server.acceptor.start();
		log("on " + PORT);
		return server;
	}

	/** Closes the listener; the port is free on return. */
	public void stop() {
		MessagingServer.close(socket, acceptor);
		log("stopped");
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				MessagingServer.daemon(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "report-link " + s.getPort()).start();
			} catch (IOException e) {
			}
		}
	}

	/** One report: the head, the body, the status line; then the connection closes. */
	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String head = readHead(in);
			int length = head == null ? -1 : contentLength(head);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int c; body.size() < length && (c = in.read()) != -1;) {
				body.write(c);
			}
			String report = length >= 0 && body.size() == length ? decode(body.toString("ISO-8859-1")) : null;
			int status = report != null && report.startsWith("<") && report.endsWith(">") ? 200 : 400;
			if (status == 200) {
				reports.add(report);
				log("report " + reports.size() + ": " + report.length() + " chars, " + answered(report) + " of "
						+ probes.size() + " probes answered");
			} else {
				log("refused: " + (head == null ? "no head" : length < 0 ? "no length" : body.size() + " of " + length + " bytes or not a report"));
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Bad Request") + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
		} catch (IOException e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The bytes up to and including the blank line (CR LF CR LF, or LF LF), one char a byte; null if the stream ends first. */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			sb.append((char) c);
			int n = sb.length();
			if (c == '\n' && (n >= 2 && sb.charAt(n - 2) == '\n' || n >= 4 && sb.substring(n - 4).equals("\r\n\r\n"))) {
				return sb.toString();
			}
		}
		return null;
	}

	/** The value of the head's Content-Length line; -1 without one. */
	private static int contentLength(String head) {
		for (String line : head.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				try {
					return Integer.parseInt(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/** The report's text: the %XX escapes undone, then base64 to windows-1251 text; null when it does not decode. */
	private static String decode(String body) {
		try {
			return new String(Base64.getDecoder().decode(MailServer.percentDecode(body)), "windows-1251");
		} catch (Exception e) {
			return null;
		}
	}

	/** How many probes of the file the report answers (an element with the probe's name as a quoted value). */
	private static int answered(String report) {
		int n = 0;
		synchronized (probes) {
			for (String[] p : probes) {
				if (report.indexOf('<' + p[0] + ' ') >= 0 && report.indexOf('"' + p[1] + '"') >= 0) n++;
			}
		}
		return n;
	}

	static void log(String s) {
		System.out.println("[report-server] " + s);
	}
}
