package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the 4151 contact list (RecordCache.loadContacts): entries with bit 0 are not groups,
 * a contact of an unknown group goes to the first one, phones keep their digits and commas, an
 * address with the group-chat suffix (1055) is hidden, the marker address (1396) is a leaf; the
 * groups are saved and read back with their ids.
 */
public class ContactListParseTest {
    @Test
    public void groupsContactsAndTheirFlags() {
        MidletRun.start();
        ProtocolSession session = new ProtocolSession(0, "alice@127.0.0.1", "alice1");
        Buffer list = new Buffer().writeInt(0).writeInt(3).writeString("us").writeString("uussuussssus");
        list.writeInt(0).writeStringNull("Friends");
        list.writeInt(1).writeStringNull("not a group");
        list.writeInt(0).writeStringNull("Work");
        contact(list, 2, "Bob@127.0.0.1", "Bob", 1, ",+7 (916) 123,45");
        contact(list, 9, "carol@127.0.0.1", "Carol", 0, "");
        contact(list, 0, "room" + SlotStore.getStr(1055), "Room", 0, "123");
        contact(list, 0, SlotStore.getStr(1396), "Marker", 0, "123");
        synchronized (GameEngine.lock) {
            try {
                RecordCache.loadContacts(session, list);
            } catch (RuntimeException noLink) {
                // the 4130 that follows the list needs a link, which this session has not
            }
        }
        assertEquals(100, session.state);
        assertEquals(2, session.groups.size());
        BaseNode friends = (BaseNode) session.groups.elementAt(0);
        BaseNode work = (BaseNode) session.groups.elementAt(1);
        assertEquals("Work", work.label);
        Unit bob = session.findBuddy("bob@127.0.0.1");
        assertEquals(1, bob.count);
        assertEquals("7916123,45", bob.ids);
        assertSame(work, session.findGroupFor(bob));
        assertSame(friends, session.findGroupFor(session.findBuddy("carol@127.0.0.1")));
        Unit room = session.findBuddy("room" + SlotStore.getStr(1055));
        assertTrue(room.isGroup());
        assertEquals(SlotStore.getStr(1201), room.ids);
        assertSame(session.blockedGroup, session.findGroupFor(room));
        // the marker is kept under its phone number, in the transient group
        Unit marker = null;
        for (java.util.Enumeration all = session.contacts.elements(); all.hasMoreElements();) {
            Unit contact = (Unit) all.nextElement();
            if (contact.isLeaf()) {
                marker = contact;
            }
        }
        assertSame(session.transientGroup, session.findGroupFor(marker));
        assertFalse(bob.isLeaf() || bob.isGroup());
        // saved and read back as the accounts' record is (GameEngine.initState, loadRecords): the
        // groups keep their ids, and the misc group stays no container
        Buffer saved = new Buffer();
        session.writeState(saved, true);
        saved.readTag();
        ProtocolSession back = new ProtocolSession(saved);
        assertEquals(2, ((GameMap) back.groups.elementAt(0)).index);
        assertFalse(back.miscGroup.isContainer());
    }

    /** A contact in the layout of the contact format "uussuussssus". */
    static void contact(Buffer list, int group, String address, String nickname, int status, String phones) {
        list.writeInt(0).writeInt(group).writeString(address).writeStringNull(nickname).writeInt(0).writeInt(status)
                .writeString(phones).writeString("").writeStringNull("").writeStringNull("").writeInt(0).writeString("");
    }
}
