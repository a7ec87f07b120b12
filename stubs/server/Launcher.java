/*
 * Starts the stand-ins of stubs/ whose ports are still free (the protocol-A messaging server,
 * MessagingServer, with the users of stubs/server/users.txt; the protocol-B server, BServer, with
 * those of stubs/server/numbers.txt; the web-mail service, MailServer, with a mailbox for each user
 * of users.txt, and beside it the map services, MapServer, the update check, UpdateServer, the
 * report's probe list and the user services (sign-up, pictures, notes), UserServer; the map tiles,
 * TileServer; the diagnostics report, ReportServer), then the app in MicroEmulator
 * (org.microemu.app.Main with the given arguments). A second run finds the ports taken and only
 * starts the app, which signs in to the servers of the first run.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

public final class Launcher {
	public static void main(String[] args) throws Exception {
		MessagingServer messaging = null;
		try {
			messaging = MessagingServer.start(new File(MessagingServer.USERS));
		} catch (BindException e) {
			MessagingServer.log("ports taken, not started here: an earlier run serves this one");
		} catch (IOException e) {
			MessagingServer.log("not started: " + e);
		}
		try {
			BServer.start(new File(BServer.USERS));
		} catch (BindException e) {
			BServer.log("ports taken, not started here: an earlier run serves this one");
		} catch (IOException e) {
			BServer.log("not started: " + e);
		}
		try {
			TileServer.start();
		} catch (BindException e) {
			TileServer.log("port taken, not started here: an earlier run serves this one");
		} catch (IOException e) {
			TileServer.log("not started: " + e);
		}
		try {
			MailServer mail = MailServer.start(new File(MessagingServer.USERS));
			mail.messaging = messaging;
			MapServer.attach(mail, new File(MapServer.PLACES));
			UpdateServer.attach(mail, new File(UpdateServer.RELEASES));
			ReportServer.attach(mail, new File(ReportServer.PROBES));
			UserServer.attach(mail);
		} catch (BindException e) {
			MailServer.log("port taken, not started here: an earlier run serves this one");
		} catch (IOException e) {
			MailServer.log("not started: " + e);
		}
		try {
			ReportServer.start();
		} catch (BindException e) {
			ReportServer.log("port taken, not started here: an earlier run serves this one");
		} catch (IOException e) {
			ReportServer.log("not started: " + e);
		}
		org.microemu.app.Main.main(args);
	}
}
