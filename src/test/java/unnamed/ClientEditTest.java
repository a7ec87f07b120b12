package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Contact and group edits of a type-1 account, each through the roster method its
 * command calls and answered by the server's acks (0x130E: kinds 0-5, 10-18): a group added (and a
 * second one of the same name refused with the server's status), renamed; a contact added with an
 * authorisation request (14-16, 0x1318), which reaches the other user as a message from an unknown
 * sender whose nickname is asked for (kind 21); that user adds Ann back, which authorises both;
 * the contact renamed, moved, put on the ignore list; all of it kept by the server for the next
 * sign-in; then removed, with the group. Dan, who has no group, gets one at his first sign-in.
 */
public class ClientEditTest {
    @Test
    public void editsAreAnsweredAndKept() {
        server.BServer server = MidletRun.serverB();
        try {
            Client[] accounts = MidletRun.signInClients(new String[]{"10001", "ann1", "10004", "dan4"});
            Client ann = accounts[0];
            Client dan = accounts[1];
            for (int wait = 0; wait < 50 && dan.groups.size() == 0; wait++) {
                MidletRun.pause(100);
            }
            assertEquals(1, dan.groups.size());
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.checkName("Family"));
            }
            BaseNode family = ContactEditTest.waitGroup(ann, "Family", true);
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.checkName("Family"));
            }
            for (int wait = 0; wait < 50 && MidletRun.screenId() != 112; wait++) {
                MidletRun.pause(100);
            }
            assertEquals(112, MidletRun.screenId());
            assertEquals(SlotStore.getStr(446) + "Family" + SlotStore.getStr(447) + 3 + "|", ContactListTest.rows());
            assertEquals(3, ann.groups.size());
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.checkAddGroup(family, "Kin"));
            }
            ContactEditTest.waitGroup(ann, "Kin", true);
            // Ann adds Dan: he is awaiting her authorisation, and he gets her request as a message
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.checkAddContact("10004", "Dan", "Add me please", family));
            }
            Widget danAtAnn = (Widget) ContactEditTest.waitContact(ann, "10004");
            assertTrue(family.hasChild(danAtAnn));
            assertSame(ann.pendingGroup, ann.findGroupFor(danAtAnn));
            Widget annAtDan = (Widget) ContactEditTest.waitContact(dan, "10001");
            ContactEditTest.waitName(annAtDan, "ann@example.org");
            assertEquals("Add me please|", ChatTest.wait(annAtDan, "Add me please|"));
            synchronized (GameEngine.lock) {
                assertEquals(0, dan.checkAddContact("10001", "Ann", "Sure", dan.getGroup(0)));
                assertEquals(0, ann.checkEditContact(danAtAnn, new Object[]{"Daniel"}));
            }
            ContactEditTest.waitName(danAtAnn, "Daniel");
            BaseNode work = ContactEditTest.group(ann, "Work");
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.checkMoveContact(danAtAnn, family, work));
            }
            for (int wait = 0; wait < 50 && !work.hasChild(danAtAnn); wait++) {
                MidletRun.pause(100);
            }
            assertTrue(work.hasChild(danAtAnn));
            assertFalse(family.hasChild(danAtAnn));
            // the visible list: on and off again (kinds 18, 19); the ignore list
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.requestAuth(danAtAnn));
            }
            assertTrue(waitBonus(danAtAnn, 2, true));
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.requestAuth(danAtAnn));
            }
            assertFalse(waitBonus(danAtAnn, 2, false));
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.deleteRemote(danAtAnn));
            }
            assertTrue(waitBonus(danAtAnn, 14, true));
            // the next sign-in: the server kept it all, and Dan authorised Ann
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.requireActive());
                assertEquals(0, ann.connect());
            }
            assertEquals(100, MidletRun.waitState(ann, 100));
            BaseNode kin = ContactEditTest.waitGroup(ann, "Kin", true);
            Widget kept = (Widget) ContactEditTest.waitGroupOf(ann, "10004", ContactEditTest.group(ann, "Work"));
            assertEquals("Daniel", kept.name);
            assertFalse(kept.isPending());
            assertTrue(kept.isIgnored());
            assertFalse(kept.isSelectable());
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.checkRemoveContact(kept));
            }
            ContactEditTest.waitGone(ann, "10004");
            synchronized (GameEngine.lock) {
                assertEquals(0, ann.checkRemoveGroup(kin));
            }
            ContactEditTest.waitGroup(ann, "Kin", false);
            assertSame(ann.getGroup(0), ContactEditTest.group(ann, "Friends"));
        } finally {
            server.stop();
        }
    }

    /** Waits up to 5 s for the list mark (2 visible, 14 ignore) to be set or not; returns whether it is. */
    private static boolean waitBonus(Widget contact, int list, boolean set) {
        for (int wait = 0; wait < 50 && ((list == 2 ? contact.primary : contact.tertiary) != 0) != set; wait++) {
            MidletRun.pause(100);
        }
        return (list == 2 ? contact.primary : contact.tertiary) != 0;
    }
}
