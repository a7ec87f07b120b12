/*
 * A stand-in for the map tile server the app talks to (ImageCanvas.fetchImage), written from the
 * requests the app sends and the replies it reads. It renders no map: each tile is a plain 128×128
 * PNG drawn from the request, a light blank tile with a thin border and its "z x y" on it.
 * HTTP/1.1 on 127.0.0.1:2044 (the app's slot 1147), one thread a connection, keep-alive: the app
 * keeps one connection open and sends request after request on it.
 *
 * - Request: a head up to a blank line (CR LF CR LF, or LF LF); the target (between "GET " and
 *   " HTTP/") holds the tile key of ResourceKey: the zoom level, x and y as decimal numbers, each
 *   right after a separator, the app's strings 4028966, 4028454 and 4028710 taken at run time
 *   from its SlotStore (as its Buffer puts them on the wire), which is loaded by the app running
 *   in the same JVM.
 * - 200 with the PNG (Content-Type image/png, Content-Length) for a tile of levels 0..17 with x
 *   and y in 0..2^(level+1)-1 (the app's 128-pixel tiles of the world, Config.redraw); 404 with a short text for any other tile or a target without the three
 *   numbers (the app then shows its placeholder). The connection stays open after each reply.
 *
 * Tests start it in their own JVM (start, stop; requests counts the tiles sent); main runs it alone:
 *   java server.TileServer
 */
package server;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class TileServer {
	public static final int PORT = 2044;
	/** The tile size in pixels, as the app draws its tiles. */
	static final int SIZE = 128;
	/** The highest zoom level the app uses (GameEngine.scaleBase). */
	static final int MAX_LEVEL = 17;
	/** The app's separators before the level, x and y in a tile key (ResourceKey). */
	private static final int[] SEPARATORS = { 4028966, 4028454, 4028710 };

	/** The tiles sent (200 replies). */
	public int requests;

	private final ServerSocket socket;
	private final List<Socket> links = new ArrayList<Socket>();
	private Thread acceptor;

	private TileServer(ServerSocket socket) {
		this.socket = socket;
	}

	/** Starts the server on 127.0.0.1:2044; a BindException when the port is taken. */
	public static TileServer start() throws IOException {
		final TileServer server = new TileServer(MessagingServer.bind(PORT));
		server.acceptor = MessagingServer.daemon(new Runnable() {
			public void run() {
				server.accept();
			}
		}, "tile-server");
		server.acceptor.start();
		log("on " + PORT);
		return server;
	}

	/** Closes the listener and every connection; the port is free on return. */
	public void stop() {
		MessagingServer.close(socket, acceptor);
		for (Socket s : snapshot()) close(s);
		log("stopped");
	}

	private synchronized List<Socket> snapshot() {
		return new ArrayList<Socket>(links);
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				synchronized (this) {
					links.add(s);
				}
				MessagingServer.daemon(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "tile-link " + s.getPort()).start();
			} catch (IOException e) {
			}
		}
	}

	private synchronized void counted() {
		requests++;
	}

	private void close(Socket s) {
		synchronized (this) {
			links.remove(s);
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** Answers the requests of one connection until it closes. */
	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String head;
			while ((head = readHead(in)) != null) {
				answer(head, out);
				out.flush();
			}
		} catch (IOException e) {
		} finally {
			close(s);
		}
	}

	/** The bytes up to and including the blank line, one char a byte; null at the end of the stream. */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			sb.append((char) c);
			int n = sb.length();
			if (c == '\n' && (n >= 2 && sb.charAt(n - 2) == '\n' || n >= 4 && sb.substring(n - 4).equals("\r\n\r\n"))) {
				return sb.toString();
			}
		}
		return null;
	}

	private void answer(String head, OutputStream out) throws IOException {
		int from = head.indexOf("GET ");
		from = from < 0 ? 0 : from + 4;
		int to = head.indexOf(" HTTP/", from);
		String target = head.substring(from, to < 0 ? head.indexOf('\n', from) : to);
		int[] tile = tile(target);
		if (tile == null || tile[0] < 0 || tile[0] > MAX_LEVEL || tile[1] < 0 || tile[1] >= 2 << tile[0] || tile[2] < 0
				|| tile[2] >= 2 << tile[0]) {
			byte[] body = "no such tile".getBytes("ISO-8859-1");
			out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(body);
			log((tile == null ? "no tile in the request" : tile[0] + " " + tile[1] + " " + tile[2]) + " -> 404");
			return;
		}
		byte[] png = draw(tile[0] + " " + tile[1] + " " + tile[2]);
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n\r\n")
				.getBytes("ISO-8859-1"));
		out.write(png);
		counted();
		log(tile[0] + " " + tile[1] + " " + tile[2] + " -> 200, " + png.length + " bytes");
	}

	/** The level, x and y of the target, each the number after its separator; null if one is missing. */
	private static int[] tile(String target) {
		int[] tile = new int[3];
		int at = 0;
		for (int i = 0; i < 3; i++) {
			String sep = wire(unnamed.SlotStore.intToKey(SEPARATORS[i]));
			int p = target.indexOf(sep, at);
			if (p < 0) return null;
			int start = p + sep.length(), end = start;
			if (end < target.length() && target.charAt(end) == '-') end++;
			while (end < target.length() && target.charAt(end) >= '0' && target.charAt(end) <= '9') end++;
			try {
				tile[i] = Integer.parseInt(target.substring(start, end));
			} catch (NumberFormatException e) {
				return null;
			}
			at = end;
		}
		return tile;
	}

	/** A string as the app puts it on the wire (its Buffer), one char a byte. */
	private static String wire(String s) {
		unnamed.Buffer b = new unnamed.Buffer().appendText(s);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) sb.append((char) (b.data[b.offset + i] & 0xFF));
		return sb.toString();
	}

	/** A blank tile with a grey border and the text in its middle, as PNG bytes. */
	static byte[] draw(String text) throws IOException {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xEEF2E6));
		g.fillRect(0, 0, SIZE, SIZE);
		g.setColor(new Color(0xA0A0A0));
		g.drawRect(0, 0, SIZE - 1, SIZE - 1);
		g.setColor(new Color(0x333333));
		FontMetrics fm = g.getFontMetrics();
		g.drawString(text, (SIZE - fm.stringWidth(text)) / 2, (SIZE - fm.getHeight()) / 2 + fm.getAscent());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void log(String s) {
		System.out.println("[tile-server] " + s);
	}

	/** Runs the server alone. */
	public static void main(String[] args) throws Exception {
		start().acceptor.join();
	}
}
