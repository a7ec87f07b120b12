/*
 * A small working stand-in for the app's update check (task 2: BackgroundTask fetches slot 902,
 * http://127.0.0.1:8080/update; ResourceKey.parseResponse reads the answer), sharing the HTTP server
 * of the web-mail stand-in (MailServer), as MapServer does. Its releases are in a readable file
 * (releases.txt beside it: version | download page, a line each), read again at each request.
 *
 * - /update → the newest release of the file, the dotted versions compared part by part as numbers:
 *   "<version> <page>" (the app takes the text up to the first space as the version, slot 1446, which
 *   it compares with its own, 1538, and the next word as the page, 1447, that the host is asked to
 *   open, MIDlet.platformRequest); a file with no release: 404 (the app's 769).
 *
 * It needs nothing of the app (server.Launcher, tests: attach(mail, file)).
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class UpdateServer {
	/** The releases file, from the project's base directory. */
	public static final String RELEASES = "stubs/server/releases.txt";

	private final File releases;

	private UpdateServer(File releases) {
		this.releases = releases;
	}

	/** Serves /update from the releases file on the HTTP server of the mail stand-in. */
	public static UpdateServer attach(MailServer mail, File releasesFile) {
		final UpdateServer server = new UpdateServer(releasesFile);
		mail.http.createContext("/update", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.update(ex);
			}
		});
		log("releases from " + releasesFile);
		return server;
	}

	/** The newest release as "version page", or 404 when the file lists none. */
	private void update(HttpExchange ex) throws IOException {
		String[] newest = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(releases), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() == 0 || line.startsWith("#")) continue;
				String[] f = line.split("\\|");
				String[] release = { f[0].trim(), f[1].trim() };
				if (newest == null || compare(release[0], newest[0]) > 0) newest = release;
			}
		} finally {
			in.close();
		}
		MapServer.reply(ex, newest == null ? 404 : 200, newest == null ? "" : newest[0] + " " + newest[1]);
		log(newest == null ? "no release -> 404" : "newest " + newest[0]);
	}

	/** Compares two dotted versions part by part as numbers (a missing part is 0). */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	static void log(String s) {
		System.out.println("[update-server] " + s);
	}
}
