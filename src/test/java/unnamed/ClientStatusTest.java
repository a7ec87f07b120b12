package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The own status of a type-1 account. Ann picks Away in her status menu (3,
 * setOwnStatus, 0x011E) and Ben sees its overlay; Status all (104, setVisibility) makes her
 * invisible and online again; the icon picker (17) changes her icon base (getIconBase); the level
 * list (109, getLevel) hides her from everyone through the profile item (kind 20).
 */
public class ClientStatusTest {
    @Test
    public void benSeesAnnsStatus() {
        server.BServer server = MidletRun.serverB();
        try {
            Client[] accounts = MidletRun.signInClients(new String[]{"10001", "ann1", "10002", "ben2"});
            Client ann = accounts[0];
            Widget annAtBen = (Widget) accounts[1].getContact("10001");
            assertEquals(268, MidletRun.icon(annAtBen, 268));
            MidletRun.key(-6);
            MidletRun.choose(3);
            MidletRun.row(1);
            MidletRun.fire();
            assertEquals(3, MidletRun.screenId());
            MidletRun.choose(4);
            assertEquals(268 | 0xf90000, ann.getFlagsCode());
            assertEquals(268 | 0xf90000, MidletRun.icon(annAtBen, 268 | 0xf90000));
            // Status all: invisible (row 4), then online (row 0)
            MidletRun.key(-6);
            MidletRun.choose(104);
            MidletRun.choose(4);
            assertEquals(256, ann.phase);
            assertEquals(255, MidletRun.icon(annAtBen, 255));
            MidletRun.choose(104);
            MidletRun.choose(0);
            assertEquals(268, MidletRun.icon(annAtBen, 268));
            // the icon picker (status menu row 13 → 17), its sixth icon
            MidletRun.choose(3);
            MidletRun.row(1);
            MidletRun.fire();
            MidletRun.choose(13);
            assertEquals(17, MidletRun.screenId());
            MidletRun.choose(5);
            assertEquals(273, ann.getIconBase());
            assertEquals(273, ann.getFlagsCode());
            // the level list (row 14 → 109): invisible to all; opened again, it shows that level
            assertEquals(49, MidletRun.screenId());
            MidletRun.key(-6);
            MidletRun.key(-6);
            MidletRun.choose(3);
            MidletRun.row(1);
            MidletRun.fire();
            MidletRun.choose(14);
            assertEquals(109, MidletRun.screenId());
            assertEquals(0, Factory.current().index);
            MidletRun.choose(5);
            assertEquals(5, ann.getLevel());
            assertEquals(255, MidletRun.icon(annAtBen, 255));
            MidletRun.key(-7);
            MidletRun.choose(14);
            assertEquals(4, Factory.current().index);
        } finally {
            server.stop();
        }
    }
}
