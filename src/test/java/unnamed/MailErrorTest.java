package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A failed mail request (MapSync.validateResponse): a status other than 200 shows 968, a
 * body that is not the reply format 969, a reply with another code than 0 970; each in the error
 * box (112), whose back key returns to the mail tab. A server of this test's own answers in place
 * of the web-mail stand-in.
 */
public class MailErrorTest {
    private static int status;
    private static String body;

    @Test
    public void showsTheFailure() throws Exception {
        server.MessagingServer messaging = MidletRun.server(30);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.MailServer.PORT), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] bytes = body.getBytes("UTF-8");
                ex.sendResponseHeaders(status, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            }
        });
        http.start();
        try {
            MailListTest.signIn();
            assertEquals(968, fetch(500, "l3:i0;s0:i1;"));
            assertEquals(969, fetch(200, "<html>"));
            assertEquals(970, fetch(200, "l3:i4;s4:busys0:"));
        } finally {
            http.stop(0);
            messaging.stop();
        }
    }

    /** The folders of alice (the mail tab's row 1) asked for with the server answering so; the text of the error box as its slot. */
    private static int fetch(int code, String text) {
        status = code;
        body = text;
        for (int i = 0; i < 5 && MidletRun.screenId() != 36; i++) {
            MidletRun.key(-4);
        }
        MidletRun.row(1);
        MidletRun.fire();
        SearchTest.screen(112);
        String shown = ContactListTest.rows();
        MidletRun.key(-7);
        SearchTest.screen(36);
        for (int slot = 968; slot <= 970; slot++) {
            if (shown.equals(SlotStore.getStr(slot) + "|")) {
                return slot;
            }
        }
        return 0;
    }
}
