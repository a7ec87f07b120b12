/*
 * A small working stand-in for the map services the app asks on 127.0.0.1:8080 (its slot 502),
 * sharing the HTTP server of the web-mail stand-in (MailServer). Its places are in a readable file
 * (places.txt beside it: name | kind | latitude | longitude in degrees), turned into the app's map
 * units (Mercator metres, as slots 35/37 hold them) with the app's own ResourceManager.hashKey and
 * projectLatitude, so both sides agree to the metre.
 *
 * - Place search, task 9: /search?q=<query>&lat=<y>&lon=<x>&w=<px>&h=<px> (ResourceKey.handleSearch)
 *   → the places whose name holds every word of the query (case-insensitive; '+' and spaces part
 *   the words), nearest to (x, y) first, a line each "name|y|x|zoom|0|0" (ResourceManager
 *   .parseEntries) in windows-1251, the zoom by the place's kind; none matching: an empty body.
 * - Region table and categories, task 10: /layers?ts=<the timestamp the app has> (BaseNode
 *   .loadFromXml) → <map timestamp="T"> with <regs>, a region a city of the file (its point and a
 *   box of 30 km around it, in map units), and <points>, a category a kind (dir 1); the same T as
 *   the app's: <map timestamp="T"/>, which keeps its table. T is the file's time. A category's
 *   link is its icon on the UserServer (task 15).
 * - What's here, task 20: /here?z=<level><x sep><longitude><y sep><latitude>&t=<time>
 *   (ServerRecord.buildQuery; the separators are the app's strings 4028454 and 4028710, taken at
 *   run time) → the places within 64 pixels of the point at that level, in the app's reply text
 *   format (MailServer.write): a list of tables {Path: name, TypeCode: 1-4 by kind, ObjCode: its
 *   number in the file}, each value a string; none near: an empty list.
 * - Route, task 11: /route?from=x,y&to=x,y[&via=x,y;x,y...] (Codec.current, map units) → its length
 *   in metres on the first line, then "x|y" a point: the given points in order, each straight leg
 *   cut in eight (Codec.loadFromBuffer); a route that goes nowhere (all its points one): 404.
 * - Objects in view, task 21: /view?s=<south><sep><west><sep><north><sep><east>&r=<ratio>
 *   (MapSync.sendMapBounds; degrees, the separators the app's strings 67282515487782,
 *   67286910200870 and 67286810455078, taken at run time) → the users of the protocol-A stand-in
 *   whose location record is shared with everyone and lies in the box, a line each: a cell of an
 *   eighth of the box's width holding one is the user, "address|x|y|kind|nickname" (kind 1 signed
 *   in, 2 not); one holding several is a group, "nicknames|x|y|south|west|north|east|count" (its
 *   mean point, the cell's bounds in degrees). MapSync.process reads them.
 * - Result pages, task 22: the same with &o=<offset>&t=<time> after the east (ServerRecord
 *   .buildRequest on a group) → the users in the box, by address, ten from the offset, a line each
 *   as above (MapSync.processWithContext).
 * - Region values, task 6: /values → for each region of /layers (a city of the file) its level,
 *   the number of places of the file in its box (0-10), and its trend, the sign of the change since
 *   the last answer: <values><city id=".." b=".." tr=".."/>...</values>.
 * - Shared points, task 17: /point?<name sep>name<x sep>x<y sep>y<sender sep>id<sig sep>signature
 *   [<text sep>text][<nick sep>nick] (CommandDispatcher command 154; the separators the app's
 *   strings 15713 and 4022822-4024102, the signature checked with the app's own Buffer hash of
 *   the sender, string 127979059635571 and x) → kept in memory (403 for a wrong signature); task
 *   16: /points?<ids sep>categories<sig sep>md5<...> (MapSync.sendStats) → every point kept, a line
 *   each "name|x|y|sender|text" (MapSync.fetchPlaces).
 *
 * It runs in the app's JVM (server.Launcher, tests: attach(mail, file)).
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MapServer {
	/** The places file, from the project's base directory. */
	public static final String PLACES = "stubs/server/places.txt";
	/** The kinds of the file, in the order of their zoom levels. */
	private static final String[] KINDS = { "city", "district", "street", "building" };
	private static final int[] ZOOMS = { 10, 13, 15, 17 };

	static final class Place {
		String name, kind, latitude, longitude;
	}

	private final List<Place> places = new ArrayList<Place>();
	/** The region levels of the last /values answer, by region id. */
	private final java.util.Map<Integer, Integer> levels = new java.util.HashMap<Integer, Integer>();
	/** The shared points added (task 17), a line each as task 16 lists them. */
	private final List<String> points = new ArrayList<String>();
	private long timestamp;

	private MapServer() {
	}

	/** Reads the places and serves the map paths on the HTTP server of the mail stand-in. */
	public static MapServer attach(final MailServer mail, File placesFile) throws IOException {
		HttpServer http = mail.http;
		final MapServer server = new MapServer();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(placesFile), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() == 0 || line.startsWith("#")) continue;
				String[] f = line.split("\\|");
				Place p = new Place();
				p.name = f[0].trim();
				p.kind = f[1].trim();
				p.latitude = f[2].trim();
				p.longitude = f[3].trim();
				server.places.add(p);
			}
		} finally {
			in.close();
		}
		http.createContext("/search", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.search(ex);
			}
		});
		server.timestamp = placesFile.lastModified();
		http.createContext("/layers", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.layers(ex);
			}
		});
		http.createContext("/here", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.here(ex);
			}
		});
		http.createContext("/route", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				route(ex);
			}
		});
		http.createContext("/view", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				view(ex, mail.messaging);
			}
		});
		http.createContext("/values", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.values(ex);
			}
		});
		http.createContext("/point", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.point(ex);
			}
		});
		http.createContext("/points", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				server.points(ex);
			}
		});
		log(server.places.size() + " places from " + placesFile);
		return server;
	}

	/** Task 9: the matching places, nearest first. */
	private void search(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String[] words = MailServer.percentDecode(MailServer.param(query, "q=")).toLowerCase().split("[+ ]+");
		final long x = Long.parseLong(MailServer.param(query, "lon=")), y = Long.parseLong(MailServer.param(query, "lat="));
		List<long[]> found = new ArrayList<long[]>();
		for (int i = 0; i < places.size(); i++) {
			Place p = places.get(i);
			boolean all = true;
			for (String w : words) {
				all &= p.name.toLowerCase().contains(w);
			}
			if (all) found.add(new long[] { i, unnamed.ResourceManager.hashKey(p.longitude), unnamed.ResourceManager.projectLatitude(p.latitude) });
		}
		Collections.sort(found, new Comparator<long[]>() {
			public int compare(long[] a, long[] b) {
				return Double.compare(Math.hypot(a[1] - x, a[2] - y), Math.hypot(b[1] - x, b[2] - y));
			}
		});
		StringBuilder body = new StringBuilder();
		for (long[] f : found) {
			Place p = places.get((int) f[0]);
			int kind = java.util.Arrays.asList(KINDS).indexOf(p.kind);
			body.append(p.name).append('|').append(f[2]).append('|').append(f[1]).append('|').append(ZOOMS[kind < 0 ? 0 : kind]).append("|0|0\n");
		}
		log("search " + java.util.Arrays.toString(words) + ": " + found.size());
		reply(ex, 200, body);
	}

	/** Task 10: the regions (the cities) and the categories (the kinds), unless the app's table is this one. */
	private void layers(HttpExchange ex) throws IOException {
		StringBuilder xml = new StringBuilder("<map timestamp=\"").append(timestamp).append('"');
		if (Long.toString(timestamp).equals(MailServer.param(ex.getRequestURI().getRawQuery(), "ts="))) {
			xml.append("/>");
		} else {
			xml.append("><regs>");
			for (int i = 0; i < places.size(); i++) {
				Place p = places.get(i);
				if (!p.kind.equals(KINDS[0])) continue;
				long x = unnamed.ResourceManager.hashKey(p.longitude), y = unnamed.ResourceManager.projectLatitude(p.latitude);
				xml.append("<reg name=\"").append(p.name).append("\" lp=\"").append(x - 30000).append("\" tp=\"").append(y + 30000)
						.append("\" rp=\"").append(x + 30000).append("\" bp=\"").append(y - 30000).append("\" id=\"").append(i + 1)
						.append("\" clon=\"").append(x).append("\" clat=\"").append(y).append("\" maxz=\"17\"/>");
			}
			xml.append("</regs><points>");
			for (int k = 0; k < KINDS.length; k++) {
				xml.append("<p id=\"").append(k + 1).append("\" name=\"").append(KINDS[k]).append("\" dir=\"1\" listlink=\"\"><link>")
						.append(unnamed.SlotStore.getStr(502)).append(UserServer.ICONS.substring(1)).append(k + 1).append("</link></p>");
			}
			xml.append("</points></map>");
		}
		log("layers");
		reply(ex, 200, xml);
	}

	/** Task 6: each region's level (its places, at most 10) and its trend since the last answer. */
	private synchronized void values(HttpExchange ex) throws IOException {
		StringBuilder xml = new StringBuilder("<values>");
		for (int i = 0; i < places.size(); i++) {
			Place p = places.get(i);
			if (!p.kind.equals(KINDS[0])) continue;
			long x = unnamed.ResourceManager.hashKey(p.longitude), y = unnamed.ResourceManager.projectLatitude(p.latitude);
			int level = 0;
			for (Place q : places) {
				if (Math.abs(unnamed.ResourceManager.hashKey(q.longitude) - x) <= 30000 && Math.abs(unnamed.ResourceManager.projectLatitude(q.latitude) - y) <= 30000) level++;
			}
			level = Math.min(level, 10);
			Integer last = levels.put(i + 1, level);
			xml.append("<city id=\"").append(i + 1).append("\" b=\"").append(level).append("\" tr=\"")
					.append(last == null ? 0 : Integer.signum(level - last)).append("\"/>");
		}
		log("region values");
		reply(ex, 200, xml.append("</values>"));
	}

	/** Task 20: the places near the point, as tables. */
	private void here(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String xSep = unnamed.SlotStore.intToKey(4028454), ySep = unnamed.SlotStore.intToKey(4028710);
		int at = query.indexOf(xSep), yAt = query.indexOf(ySep);
		int level = Integer.parseInt(query.substring(2, at));
		long x = unnamed.ResourceManager.hashKey(query.substring(at + xSep.length(), yAt));
		long y = unnamed.ResourceManager.projectLatitude(query.substring(yAt + ySep.length(), query.indexOf('&', yAt + ySep.length())));
		long radius = unnamed.GameEngine.scaleInt(64, level);
		List<Object> near = new ArrayList<Object>();
		for (int i = 0; i < places.size(); i++) {
			Place p = places.get(i);
			if (Math.hypot(unnamed.ResourceManager.hashKey(p.longitude) - x, unnamed.ResourceManager.projectLatitude(p.latitude) - y) <= radius) {
				java.util.Map<String, Object> item = new java.util.LinkedHashMap<String, Object>();
				item.put("Path", p.name);
				item.put("TypeCode", Integer.toString(java.util.Arrays.asList(KINDS).indexOf(p.kind) + 1));
				item.put("ObjCode", Integer.toString(i + 1));
				near.add(item);
			}
		}
		log("here at level " + level + ": " + near.size());
		reply(ex, 200, MailServer.write(new StringBuilder(), near));
	}

	/** Task 11: a line through the points, each leg cut in eight; its length first. */
	private static void route(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String via = MailServer.param(query, "via=");
		List<long[]> stops = new ArrayList<long[]>();
		for (String xy : (MailServer.param(query, "from=") + (via == null ? "" : ";" + via) + ";" + MailServer.param(query, "to=")).split(";")) {
			String[] f = xy.split(",");
			stops.add(new long[] { Long.parseLong(f[0]), Long.parseLong(f[1]) });
		}
		StringBuilder points = new StringBuilder();
		double length = 0;
		for (int i = 0; i < stops.size(); i++) {
			long[] a = stops.get(i == 0 ? 0 : i - 1), b = stops.get(i);
			length += Math.hypot(b[0] - a[0], b[1] - a[1]);
			for (int step = i == 0 ? 8 : 1; step <= 8; step++) {
				points.append(a[0] + (b[0] - a[0]) * step / 8).append('|').append(a[1] + (b[1] - a[1]) * step / 8).append('\n');
			}
		}
		log("route of " + stops.size() + " points, " + Math.round(length) + " m");
		reply(ex, length == 0 ? 404 : 200, length == 0 ? "no route" : Math.round(length) + "\n" + points);
	}

	/** Tasks 21 and 22: the users in the box, grouped by cells, or a page of them. */
	private static void view(HttpExchange ex, MessagingServer messaging) throws IOException {
		String query = ex.getRequestURI().getRawQuery().substring(2);
		String[] bounds = new String[4];
		long[] seps = { 67282515487782L, 67286910200870L, 67286810455078L };
		for (int i = 0; i < 3; i++) {
			String sep = unnamed.SlotStore.longToKey(seps[i]);
			bounds[i] = query.substring(0, query.indexOf(sep));
			query = query.substring(bounds[i].length() + sep.length());
		}
		bounds[3] = query.substring(0, query.indexOf('&'));
		long south = unnamed.ResourceManager.projectLatitude(bounds[0]), west = unnamed.ResourceManager.hashKey(bounds[1]);
		long north = unnamed.ResourceManager.projectLatitude(bounds[2]), east = unnamed.ResourceManager.hashKey(bounds[3]);
		java.util.TreeMap<String, long[]> inBox = new java.util.TreeMap<String, long[]>();
		java.util.Map<String, Users.User> users = new java.util.HashMap<String, Users.User>();
		synchronized (messaging) {
			for (Users.User u : messaging.users.byAddress.values()) {
				if (u.place == null || u.share == null || u.share.mode != 1) continue;
				long x = unnamed.ResourceManager.hashKey(u.place[1]), y = unnamed.ResourceManager.projectLatitude(u.place[0]);
				if (x < west || x > east || y < south || y > north) continue;
				inBox.put(u.address, new long[] { x, y, messaging.signedIn(u.address).isEmpty() ? 2 : 1 });
				users.put(u.address, u);
			}
		}
		StringBuilder body = new StringBuilder();
		String offset = MailServer.param(query, "o=");
		if (offset != null) {
			offset = offset.split(java.util.regex.Pattern.quote(unnamed.SlotStore.longToKey(67501557903910L)))[0];
			List<String> page = new ArrayList<String>(inBox.keySet());
			page = page.subList(Math.min(page.size(), Integer.parseInt(offset)), Math.min(page.size(), Integer.parseInt(offset) + 10));
			for (String a : page) body.append(user(a, inBox.get(a), users.get(a)));
			log("page from " + offset + ": " + page.size() + " of " + inBox.size());
			reply(ex, 200, body);
			return;
		}
		long cell = Math.max(1, (east - west) / 8);
		java.util.Map<String, List<String>> cells = new java.util.TreeMap<String, List<String>>();
		for (String a : inBox.keySet()) {
			long[] p = inBox.get(a);
			String key = (p[0] - west) / cell + "," + (p[1] - south) / cell;
			if (!cells.containsKey(key)) cells.put(key, new ArrayList<String>());
			cells.get(key).add(a);
		}
		for (List<String> members : cells.values()) {
			if (members.size() == 1) {
				body.append(user(members.get(0), inBox.get(members.get(0)), users.get(members.get(0))));
				continue;
			}
			long[] p = inBox.get(members.get(0));
			long left = west + (p[0] - west) / cell * cell, bottom = south + (p[1] - south) / cell * cell;
			long x = 0, y = 0;
			StringBuilder names = new StringBuilder();
			for (String a : members) {
				x += inBox.get(a)[0];
				y += inBox.get(a)[1];
				names.append(names.length() == 0 ? "" : ", ").append(users.get(a).nickname);
			}
			body.append(names).append('|').append(x / members.size()).append('|').append(y / members.size()).append('|')
					.append(unnamed.ResourceManager.formatLatitude(bottom)).append('|').append(unnamed.ResourceManager.formatLongitude(left)).append('|')
					.append(unnamed.ResourceManager.formatLatitude(bottom + cell)).append('|').append(unnamed.ResourceManager.formatLongitude(left + cell))
					.append('|').append(members.size()).append('\n');
		}
		log("objects in view: " + inBox.size() + " in " + cells.size() + " cells");
		reply(ex, 200, body);
	}

	/** The fields of a query parted by the app's own strings of those numbers, in that order. */
	private static String[] fields(String query, int... keys) {
		String[] f = new String[keys.length];
		int at = 0;
		for (int i = 0; i < keys.length; i++) {
			String key = unnamed.SlotStore.intToKey(keys[i]);
			int start = query.indexOf(key, at);
			if (start < 0) continue;
			int end = query.length();
			for (int k = i + 1; k < keys.length; k++) {
				int next = query.indexOf(unnamed.SlotStore.intToKey(keys[k]), start + key.length());
				if (next >= 0) {
					end = next;
					break;
				}
			}
			f[i] = MailServer.percentDecode(query.substring(start + key.length(), end));
			at = end;
		}
		return f;
	}

	/** Task 17: a shared point, kept when its signature is the app's. */
	private void point(HttpExchange ex) throws IOException {
		String[] f = fields(ex.getRequestURI().getRawQuery(), 15713, 4022822, 4023078, 4023334, 4023590, 4023846, 4024102);
		String signature = new unnamed.Buffer().appendText(f[3]).appendPacked(127979059635571L).appendText(f[1]).hash().encode();
		if (!signature.equals(f[4])) {
			reply(ex, 403, "bad signature");
			return;
		}
		synchronized (points) {
			points.add(f[0] + "|" + f[1] + "|" + f[2] + "|" + (f[6] == null ? f[3] : f[6]) + "|" + (f[5] == null ? "" : f[5]));
		}
		log("shared point " + f[1] + "," + f[2]);
		reply(ex, 200, "");
	}

	/** Task 16: the shared points kept. */
	private void points(HttpExchange ex) throws IOException {
		StringBuilder body = new StringBuilder();
		synchronized (points) {
			for (String p : points) body.append(p).append('\n');
			log("shared points: " + points.size());
		}
		reply(ex, 200, body);
	}

	/** A user's line: address, point, kind (1 signed in, 2 not), nickname. */
	private static String user(String address, long[] p, Users.User u) {
		return address + "|" + p[0] + "|" + p[1] + "|" + p[2] + "|" + u.nickname + "\n";
	}

	/** The answer, in windows-1251 as the app reads it (an empty one without a body); the other HTTP stand-ins answer with it too. */
	static void reply(HttpExchange ex, int status, CharSequence text) throws IOException {
		byte[] bytes = text.toString().getBytes("windows-1251");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static void log(String s) {
		System.out.println("[map-server] " + s);
	}
}
