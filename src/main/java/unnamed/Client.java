package unnamed;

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
   /** Request id of the last envelope built (GameEngine.buildEnvelope does ++requestId). */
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

   public Client(int id, String label, String address) {
      super(id, label, address, 1);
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
      throw new Error("unwritten");
   }

   public final void queue(Buffer packet) {
      throw new Error("unwritten");
   }

   public final void send(Buffer packet) {
      throw new Error("unwritten");
   }

   public final int nextSequence() {
      throw new Error("unwritten");
   }

   public final void succeed() {
      throw new Error("unwritten");
   }

   public final int getIconBase() {
      throw new Error("unwritten");
   }

   public final int getStatusIcon() {
      throw new Error("unwritten");
   }

   public final int getLevel() {
      throw new Error("unwritten");
   }

   public final int getSessionToken() {
      throw new Error("unwritten");
   }

   public final SyncEntry createContact(String name) {
      throw new Error("unwritten");
   }

   public final int sendPayload(Object fields) {
      throw new Error("unwritten");
   }

   public final int unsubscribeContact(SyncEntry entry) {
      throw new Error("unwritten");
   }

   public final int sendRaw(Object target) {
      throw new Error("unwritten");
   }

   public final int sendContact(SyncEntry entry) {
      throw new Error("unwritten");
   }

   public final int requestAuth(SyncEntry entry) {
      throw new Error("unwritten");
   }

   public final int acceptContact(SyncEntry entry) {
      throw new Error("unwritten");
   }

   public final int deleteRemote(SyncEntry entry) {
      throw new Error("unwritten");
   }

   public final void setVisibility(int mode) {
      throw new Error("unwritten");
   }

   /** Each main-loop pass: signed out, the stream is dropped; signing in (protocol B) is written with its own issue. */
   public final void onReset() {
      if (this.state != 0) {
         throw new Error("unwritten");
      }
      this.stream.discard();
      this.pending = 0;
   }

   public final int currentTime() {
      throw new Error("unwritten");
   }

   public final int sendCode(String address) {
      throw new Error("unwritten");
   }

   /** Sets the own status (ResourceKey: status codes 0, 32, 256, 2, 1, 4, 16, ...). */
   public final int setStatus2(int status) {
      throw new Error("unwritten");
   }

   /** MapSync.buildSessionRequest clears the status fields once they are written. */
   public final void clearStatus() {
      throw new Error("unwritten");
   }

   public final int currentSequence() {
      throw new Error("unwritten");
   }
}
