package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The type-1 account (flags 1): protocol B, opcodes family&lt;&lt;8|subtype. Groups are
 * ListEntry nodes, contacts are Widget entries; replies are parsed in BaseNode.executeOp.
 */
public final class Client extends ContactRoster {
   /** Requests waiting for a reply: Object[]{Integer requestId, Integer kind, ...}. */
   public final Vector pendingRequests;
   /** Item ids by name from the contact-list download (types 2, 3, 14); cleared after use. */
   public final Hashtable primaryByName;
   public final Hashtable secondaryByName;
   public final Hashtable tertiaryByName;
   /** Request id of the last envelope built (GameEngine.buildPacket does ++requestId). */
   public int requestId;
   /** The account's own user number. */
   public int localId;
   public int ackedSequence;
   public int profileItemId;
   public int itemCount;
   public int loadProgress;
   public int syncProgress;
   public int statusQueries;
   public int mode;
   public int subMode;

   /** Status codes of status menu 3 (ResourceKey.handleKeyCode) and the overlay icons its rows show (CommandDispatcher case 3). */
   private static final int[] STATUSES = {0, 32, 256, 2, 1, 4, 16, 24576, 20480, 16384, 12288, 8193};
   private static final int[] OVERLAYS = {0, 0xfa, 0xfc, 0xfb, 0xf9, 0xfd, 0xfe, 0x104, 0x103, 0x102, 0x101, 0x105};

   public Client(int id, String label, String address) {
      super(id, label, address, 1);
      localId = Integer.parseInt(label);
      pendingRequests = new Vector();
      primaryByName = new Hashtable();
      secondaryByName = new Hashtable();
      tertiaryByName = new Hashtable();
      ListEntry misc;
      (misc = new ListEntry(this, -1, SlotStore.getStr(1202))).collapsed = true;
      miscGroup = misc;
   }

   public Client(Buffer in) {
      super(in, 1);
      localId = Integer.parseInt(name);
      pendingRequests = new Vector();
      primaryByName = new Hashtable();
      secondaryByName = new Hashtable();
      tertiaryByName = new Hashtable();
      int count = in.readInt();
      while (--count >= 0) {
         groups.addElement(new ListEntry(this, in));
      }
      ListEntry misc;
      (misc = new ListEntry(this, in)).collapsed = true;
      miscGroup = misc;
   }

   public final BaseNode createPendingGroup() {
      return new ListEntry(this, -1, SlotStore.getStr(1203));
   }

   public final BaseNode createTransientGroup() {
      return new ListEntry(this, -1, SlotStore.getStr(1204));
   }

   public final BaseNode createMainGroup() {
      return new ListEntry(this, -1, SlotStore.getStr(1205));
   }

   public final BaseNode createBlockedGroup() {
      return new ListEntry(this, -1, SlotStore.getStr(1206));
   }

   /** Connecting: 153, as a protocol-A account; signed in: the own status icon; signed out: 255, the Offline row's icon of status menu 3. */
   public final int getFlagsCode() {
      return this.state >= 1 && this.state < 100 ? 153 : this.isConnected() ? this.getStatusIcon() : 255;
   }

   /** Queues a request {packet, kind, ...} under the packet's request id and returns the packet. */
   public final Buffer track(Object[] request) {
      Buffer packet = (Buffer) request[0];
      // the packet was built last, so its id is the last one given (GameEngine.buildPacket)
      request[0] = ResourceKey.boxSmallInt(this.requestId);
      this.pendingRequests.addElement(request);
      return packet;
   }

   /** A packet that follows an answer: it goes out only while signed in. */
   public final void queue(Buffer packet) {
      this.flush(packet);
   }

   public final void send(Buffer packet) {
      this.flushStream(packet);
   }

   /** A new item id (group, contact, list entry): one above every id the account knows. */
   public final int nextSequence() {
      int max = this.profileItemId;
      for (int i = this.groups.size(); --i >= 0;) {
         max = Utility.max(max, ((ListEntry) this.getGroup(i)).sequence);
      }
      Enumeration all = this.contacts.elements();
      while (all.hasMoreElements()) {
         Widget contact = (Widget) all.nextElement();
         max = Utility.max(Utility.max(max, contact.index), Utility.max(contact.primary, Utility.max(contact.secondary, contact.tertiary)));
      }
      return max + 1;
   }

   /** The sign-in answer accepted the password (GameEngine.parseRequestBlock): the list is asked for, the status set. */
   public final void succeed() {
      this.state = 100;
      this.pending = 100;
      this.timeout = 60000L;
      this.expiresAt = System.currentTimeMillis() + this.timeout;
      this.clearContacts();
      this.flush(GameEngine.buildSetup(this));
      this.flush(this.track(new Object[]{GameEngine.buildPacket(this, 4869, null), ResourceKey.boxSmallInt(6)}));
      this.setOwnStatus(this.phase);
      GameEngine.redrawNeeded = true;
   }

   /** The plain icon of the own status: the picked icon of list 17 (extra, its rows 268 + i). */
   public final int getIconBase() {
      return 268 + this.extra;
   }

   /** The icon base with the overlay of the own status (phase), as status menu 3 shows it. */
   public final int getStatusIcon() {
      return this.getIconBase() | overlay(this.phase);
   }

   private static int overlay(int status) {
      for (int i = STATUSES.length; --i >= 0;) {
         if (STATUSES[i] == status) {
            return OVERLAYS[i] << 16;
         }
      }
      return 0;
   }

   /** The privacy level 1-5 of list 109 (texts 960-964; 0 before one is picked), kept in subMode by GameEngine.setSubMode. */
   public final int getLevel() {
      return this.subMode;
   }

   /** The privacy byte of the profile item that RecordCache.buildPacket writes: the level (0, none picked, counts as 1). */
   public final int getSessionToken() {
      return this.subMode;
   }

   /** A sender that is no contact: a folder (item id -1, on no list of the server) in the misc group; its name is asked for (reply kind 21). */
   public final SyncEntry createContact(String name) {
      Widget contact = new Widget(this, -1, 0, name, name, false);
      this.miscGroup.addChild(contact);
      String empty = SlotStore.getStr(1201);
      this.queue(this.track(new Object[]{this.buildSearch(new String[]{name, empty, empty, empty, empty, empty, empty, empty}), ResourceKey.boxSmallInt(21)}));
      return contact;
   }

   /** Search (command 44): number, online only, nickname, first and last name, e-mail, city, (unused); results are reply kind 9. */
   public final int sendPayload(Object fields) {
      return this.flush(this.track(new Object[]{this.buildSearch((String[]) fields), ResourceKey.boxSmallInt(9)}));
   }

   private Buffer buildSearch(String[] fields) {
      Buffer meta = new Buffer().writeInt(this.localId).writeShortLE(2000).writeShort(0).writeShortLE(1375);
      for (int i = 0; i < fields.length; i++) {
         meta.writeString(fields[i]);
      }
      return GameEngine.buildPacket(this, 5378, new Buffer().writeShort(1).writeShort(meta.length + 2).writeShortLE(meta.length).append(meta));
   }

   /** User info of a contact (command 85), as ProtocolSession does it. */
   public final int unsubscribeContact(SyncEntry entry) {
      return this.sendCode(((Widget) entry).contactNumber);
   }

   public final int sendRaw(Object target) {
      ResourceKey.openUrl((String) target, this);
      return 0;
   }

   public final int sendContact(SyncEntry entry) {
      ResourceKey.openUrl(((Widget) entry).contactNumber, this);
      return 0;
   }

   /** The visible list (2): added, or taken off when on it; reply kinds 18 and 19. */
   public final int requestAuth(SyncEntry entry) {
      return this.flush(MapSync.buildFocusRequest(this, (Widget) entry));
   }

   /** The invisible list (3). */
   public final int acceptContact(SyncEntry entry) {
      return this.flush(MapSync.buildSelectRequest(this, (Widget) entry));
   }

   /** The ignore list (14). */
   public final int deleteRemote(SyncEntry entry) {
      return this.flush(MapSync.buildActivateRequest(this, (Widget) entry));
   }

   /** "Status all" (104): rows online, free for chat, away, do not disturb, invisible; others sign out. */
   public final void setVisibility(int mode) {
      if (mode < 5) {
         this.setOwnStatus(new int[]{0, 32, 1, 2, 256}[mode]);
      } else {
         this.requireActive();
      }
   }

   /** Signs out: the sign-off frame (channel 4) goes out before the link closes. */
   public final int requireActive() {
      int result;
      if (0 != (result = super.requireActive())) {
         return result;
      }
      this.flush(ResourceKey.newPacket(this, 4).finish());
      this.state = 0;
      this.phase = this.currentTime();
      return 0;
   }

   /**
    * Each main-loop pass moves the sign-in one step: the link to the address of slot 489, the
    * sign-in frame (channel 1: number and password), the answer (channel 4,
    * GameEngine.parseRequestBlock); then the frames of channel 2 are handled.
    */
   public final void onReset() {
      switch (this.state) {
      case 0:
         this.stream.discard();
         this.pending = 0;
         break;
      case 1:
         this.pending = 20;
         this.stream.discard();
         this.localId = Integer.parseInt(this.name);
         this.connection = new Pipe(SlotStore.getStr(489));
         this.state = 2;
         GameEngine.redrawNeeded = true;
         break;
      case 2:
         this.pending = 40;
         if (this.connection.getState() == 2) {
            this.pending = 60;
            this.flushStream(ResourceKey.newPacket(this, 1).writeIntBE(1).writeShort(1).writeUtf(this.name).writeShort(2).writeUtf(this.label).finish());
            this.state = 3;
            GameEngine.redrawNeeded = true;
         }
      }

      if (this.state >= 3) {
         this.connection.readInto(this.stream);
         Buffer frame;
         while (this.connection != null && (frame = this.readFrame()) != null) {
            GameEngine.setContactCounts(this, frame);
            int channel = frame.byteAt(1);
            if (channel == 4) {
               GameEngine.parseRequestBlock(this, frame);
            } else if (channel == 2) {
               int op = GameEngine.readInt(frame);
               int flags = frame.peekShort(10);
               int id = frame.peekShort(12) << 16 | frame.peekShort(14);
               frame.skip(16);
               if (op == 1031) {
                  MapSync.handleResponseBlock(this, frame);
               } else if (op == 779 || op == 780) {
                  this.applyPresence(frame, op == 779);
               } else {
                  BaseNode.executeOp(this, frame, id, flags);
               }
            }
            GameEngine.dirty = true;
         }

         // the server closed the link
         if (this.connection != null && this.connection.getState() == 0) {
            this.state = 0;
            this.phase = this.currentTime();
         }

         if (this.timeout > 0L && GameEngine.isPastDeadline(this.expiresAt)) {
            this.flush(ResourceKey.newPacket(this, 5).finish());
         }
      }
   }

   /** One frame (6-byte header, its length at offset 4) once all of it has come. */
   private Buffer readFrame() {
      Buffer in = this.stream;
      int n;
      if (in.length < 6 || in.length < (n = 6 + in.peekShort(4))) {
         return null;
      }
      byte[] frame = new byte[n];
      in.readBytes(frame, 0, n);
      return new Buffer(frame);
   }

   /** 0x030B (online, TLV 6 the status) and 0x030C (offline) of a contact; online, it has authorised the account (load), as ProtocolSession's 4111. */
   private void applyPresence(Buffer in, boolean online) {
      Widget contact = (Widget) this.contacts.get(in.readUtf());
      if (contact == null || contact.isFolder()) {
         return;
      }
      in.skip(2);
      int status = 0;
      for (int n = in.readShort(); --n >= 0;) {
         int tag = in.readUnsigned();
         int length = in.readUnsigned();
         if (tag == 6) {
            status = in.readShort() << 16 | in.readUnsigned();
            length -= 4;
         }
         in.skip(length);
      }
      if (!online) {
         contact.discard();
         return;
      }
      boolean wasOffline = contact.kind == 255;
      contact.kind = 268 | overlay(status);
      contact.changed = true;
      contact.load();
      if (wasOffline) {
         ResourceKey.notifyUser(1);
      }
   }

   /** Tears the session down, as ProtocolSession does; the requests waiting for a reply are dropped. */
   public final int currentTime() {
      if (this.connection != null) {
         this.connection.state = 3;
      }
      this.connection = null;
      this.expiresAt = 0L;
      this.timeout = 0L;
      this.shutdown();
      this.pendingRequests.removeAllElements();
      return 0;
   }

   /** User info (kind 7) of a number: commands 102 and 107 ask with the name they hold. */
   public final int sendCode(String address) {
      return this.flush(MapSync.buildQueryRequest(this, Integer.parseInt(address)));
   }

   /** Sets the own status (ResourceKey: status codes 0, 32, 256, 2, 1, 4, 16, ...); signed out, it signs in with it. */
   public final int setOwnStatus(int status) {
      this.phase = status;
      if (this.isConnected()) {
         return this.flush(GameEngine.buildPacket(this, 286, new Buffer().writeShort(6).writeShort(4).writeIntBE(status)));
      }
      return this.isActive() ? 491 : this.connect();
   }

   /** MapSync.buildSessionRequest clears the status fields once they are written. */
   public final void clearStatus() {
      this.extra = 0;
      this.mode = 0;
      this.subMode = 0;
   }

   /** The sequence of the last frame sent, in the 16 bits of the fields that carry it. */
   public final int currentSequence() {
      return this.sequence & 65535;
   }

   /** A message (0x0406): the text in UTF-16 in block 2, as MapSync.handleResponseBlock reads it. */
   public final int checkSubscription(SyncEntry contact, String text, long time) {
      int result;
      if (0 != (result = super.checkSubscription(contact, text, time))) {
         return result;
      }
      ++this.addedCount;
      Buffer body = new Buffer().writeShort(2).writeShort(0);
      for (int i = 0; i < text.length(); i++) {
         body.writeShort(text.charAt(i));
      }
      return this.flush(GameEngine.buildPacket(this, 1030, new Buffer().writeLong(time).writeShort(1).writeString(((Widget) contact).contactNumber)
            .writeShort(2).appendBuffer(new Buffer().writeShort(257).appendBuffer(body))));
   }

   /** A new group (command 69): added with the id of nextSequence, reply kind 4. */
   public final int checkName(String name) {
      int result;
      if (0 != (result = super.checkName(name))) {
         return result;
      }
      return this.flush(ResourceKey.buildRequest(this, name));
   }

   /** Renames a group, reply kind 1. */
   public final int checkAddGroup(BaseNode node, String name) {
      int result;
      if (0 != (result = super.checkAddGroup(node, name))) {
         return result;
      }
      ListEntry group = (ListEntry) node;
      return this.flush(this.track(new Object[]{GameEngine.buildPacket(this, 4873, group.buildRecord(name, -1, -1)), ResourceKey.boxSmallInt(1), group, name}));
   }

   /** Removes an empty group, reply kind 2. */
   public final int checkRemoveGroup(BaseNode node) {
      int result;
      if (0 != (result = super.checkRemoveGroup(node))) {
         return result;
      }
      ListEntry group = (ListEntry) node;
      return this.flush(this.track(new Object[]{GameEngine.buildPacket(this, 4874, group.buildRecord(group.label, -1, -1)), ResourceKey.boxSmallInt(2), group}));
   }

   /** Removes a contact, reply kind 5; one that is on no list of the server (a folder) only here. */
   public final int checkRemoveContact(SyncEntry entry) {
      int result;
      if (0 != (result = super.checkRemoveContact(entry))) {
         return result;
      }
      Widget contact = (Widget) entry;
      if (contact.isFolder()) {
         return this.deleteContact(contact, true);
      }
      return this.flush(this.track(new Object[]{GameEngine.buildPacket(this, 4874, contact.buildPacket(2, null, contact.offset)), ResourceKey.boxSmallInt(5), contact}));
   }

   /** Renames a contact (command 19; the numbers of a protocol-A contact are not kept here), reply kind 0. */
   public final int checkEditContact(SyncEntry entry, Object[] fields) {
      int result;
      if (0 != (result = super.checkEditContact(entry, fields))) {
         return result;
      }
      Widget contact = (Widget) entry;
      String name = (String) fields[0];
      return this.flush(this.track(new Object[]{GameEngine.buildPacket(this, 4873, contact.buildPacket(contact.isPending() ? 5 : 0, name, contact.offset)), ResourceKey.boxSmallInt(0), contact, name}));
   }

   /** Moves a contact: taken out of its group here; reply kinds 10 to 13 do the rest. */
   public final int checkMoveContact(SyncEntry entry, BaseNode from, BaseNode to) {
      int result;
      if (0 != (result = super.checkMoveContact(entry, from, to))) {
         return result;
      }
      Widget contact = (Widget) entry;
      return this.flush(this.track(new Object[]{GameEngine.buildPacket(this, 4874, contact.buildPacket(2, null, contact.offset)), ResourceKey.boxSmallInt(10), contact, from, to}));
   }

   /** Adds a contact (command 66: number, name, request text, group); reply kinds 14 to 16 ask for the authorisation. */
   public final int checkAddContact(String number, String name, String text, BaseNode node) {
      int result;
      if (0 != (result = super.checkAddContact(number, name, text, node))) {
         return result;
      }
      ListEntry group = (ListEntry) node;
      int id = this.nextSequence();
      return this.flush(this.track(new Object[]{GameEngine.buildPacket(this, 4872, new Buffer().writeUtf(number).writeShort(group.sequence).writeShort(id).writeShort(0)
            .appendBuffer(new Buffer().writeShort(305).writeUtf(name))), ResourceKey.boxSmallInt(14), number, name, group, ResourceKey.boxSmallInt(id), text}));
   }
}
