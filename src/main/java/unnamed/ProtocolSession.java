/*
 * Runs one messaging account. onReset advances a connection state machine by at most one stage per
 * call: it opens a first Pipe, reads the address of a second server from it, connects there, sends
 * the login, and then drains framed packets, dispatching each by the type word at offset 12. The
 * check* methods first ask the ContactRoster superclass to vet a change and, only when it returns
 * 0, build and flush a packet, most of them through enqueue so the request is kept in listeners.
 * The account's own location record lives in authState; its level (1 to 4) decides which 4213 and
 * 4214 subscription packets go out, and the Scrollable methods expose it for display. mailFolders
 * holds Roster groups, saved by writeState as a snapshot ending in a marker, and restored by the
 * Buffer constructor or merged by loadGroups.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProtocolSession extends ContactRoster implements Scrollable {
   public String login;
   /**
    * Reset to 0 whenever onReset state 1 opens a fresh link. registerTransfer copies its current
    * value into a request's index, and completeTransfer compares that index with the subtype word
    * (offset 8) of a 4163 reply.
    */
   public int packetSequence;
   /**
    * Holds Roster groups, or null when none were restored or loaded. mailFolderCount reads null as
    * 0, but findGroupById, findGroupByName, lastGroup, defaultGroup and ensureDefaultGroup
    * enumerate it directly, so they need it non-null.
    */
   public Vector mailFolders;
   /**
    * Cleared at the start of loadGroups; no method in this class sets it to true.
    */
   public boolean modified;
   /**
    * Restored from the snapshot or set by loadGroups. buildSnapshot writes nothing unless both
    * this and name are non-null.
    */
   public String cookie;
   /**
    * The account's own location record. handleAuthRequest, deliverStatus and packet 4229 fill its
    * fields; goOnline, goAway, goInvisible and goOffline set its level; readCounters may replace
    * it with a stored copy.
    */
   public ServerRecord authState;
   /**
    * isEnabled is true only when this is set and authState is complete; onStart clears it and
    * onStop sets it again.
    */
   public boolean enabled;
   /**
    * Caches the low and high values that measureWidth and measureHeight return. Every change to
    * authState's fields sets its key to -1, dropping the key those methods test with hasKey.
    */
   private CachedRange rateLimiter;
   /**
    * Holds ResourceManager requests sent as 4162 packets until a 4163 reply with a matching id
    * arrives; only registerTransfer adds to it and only completeTransfer removes from it.
    */
   private Vector pendingTransfers;

   /**
    * Builds a fresh account with no stored snapshot, so mailFolders and cookie stay null until
    * loadGroups runs.
    */
   public ProtocolSession(int index, String userName, String password) {
      super(index, userName, password, 0);
      // getFlagsCode reports phase 0 as 155. While phase is 0, onReset does not treat a dropped
      // link as a disconnect.
      this.phase = 0;
      // sequence holds the requested status. 1 is what setVisibility(0) asks for, and setOwnStatus
      // overwrites it.
      this.sequence = 1;
      GameMap misc;
      (misc = new GameMap(this, -1, 102, SlotStore.getStr(1202))).collapsed = true;
      this.miscGroup = misc;
      this.authState = new ServerRecord();
      this.enabled = true;
      this.rateLimiter = new CachedRange();
      this.pendingTransfers = new Vector();
   }

   /**
    * Restores an account from a stored Buffer in this order: the superclass part, a count of
    * GameMap groups, the misc group, and a length-prefixed snapshot of mail folders.
    */
   public ProtocolSession(Buffer in) {
      super(in, 0);
      // A count of 0 or less reads no groups, because the loop decrements the count before testing
      // it.
      int count = in.readInt();

      while(--count >= 0) {
         this.groups.addElement(new GameMap(this, in));
      }

      GameMap misc;
      (misc = new GameMap(this, in)).collapsed = true;
      this.miscGroup = misc;
      Buffer snapshot = new Buffer();
      int length;
      // The snapshot is copied into its own Buffer and the outer stream skips exactly length
      // bytes, so a damaged or short snapshot cannot shift where the fields after it are read. A
      // length of 0 or less copies nothing.
      if ((length = in.readInt()) > 0) {
         snapshot.write(in.data, in.offset, length);
         in.skip(length);
      }

      try {
         // These reads mirror buildSnapshot's header: the nullable cookie; the slot written there
         // as writeInt(0), which is read as a string and dropped; and the group count, which
         // excludes the folder buildSnapshot leaves out.
         this.cookie = snapshot.readString((String)null);
         snapshot.readString();
         this.mailFolders = ResourceManager.obtainVector();
         int groupTotal = snapshot.readInt();

         // Each Roster is read field by field in the order channel.writeTo(out) produces in
         // buildSnapshot; changing the order on either side alone breaks every saved snapshot.
         for(int i = 0; i < groupTotal; ++i) {
            Vector target = this.mailFolders;
            Roster channel = new Roster();
            channel.tier = snapshot.readString((String)null);
            channel.index = snapshot.readInt();
            channel.priority = snapshot.readInt();
            channel.mark = snapshot.readInt();
            channel.lastKey = snapshot.readString();
            int keyCount = snapshot.readInt();

            for(int k = 0; k < keyCount; ++k) {
               String key;
               // Each key goes into keys, which keeps the order, and into items with its ItemInfo.
               // A repeated key appears twice in keys, while items keeps only the later ItemInfo.
               channel.keys.addElement(key = snapshot.readString());
               channel.items.put(key, new ItemInfo(snapshot, key));
            }

            target.addElement(channel);
         }

         // the snapshot ends with a marker; anything else means it is damaged
         if (snapshot.readShort() != 21554) {
            throw new Throwable();
         }

         // Called with false, so a new default folder is always appended after the restored ones,
         // taking the lowest free order number.
         this.ensureDefaultGroup(false);
      } catch (Throwable e) {
         // Any read failure clears both fields, so mailFolders is either fully restored with its
         // default group or null; mailFolderCount treats null as zero.
         this.cookie = null;
         this.mailFolders = null;
      }

      // These fields are set after the snapshot whether or not it was read, so a damaged snapshot
      // never leaves authState or the transfer list null. readCounters may still replace authState
      // later.
      this.authState = new ServerRecord();
      this.enabled = true;
      this.rateLimiter = new CachedRange();
      this.pendingTransfers = new Vector();
   }

   /**
    * Appends the snapshot after the superclass state. When full is false or buildSnapshot gives
    * up, an empty buffer is written in its place.
    */
   public final ContactRoster writeState(Buffer out, boolean full) {
      super.writeState(out, full);
      out.writeBytes(this.buildSnapshot(full));
      return this;
   }

   public final void writeCounters(Buffer out) {
      // Writes layout 13: the version tag and three counters, then a completeness flag and, only
      // if authState is complete, its ten fields. readCounters hands everything after the third
      // counter of layout 13 to ServerRecord.read.
      out.writeInt(13).writeInt(this.version).writeInt(this.addedCount).writeInt(this.updateCount);
      ServerRecord record;
      boolean complete = (record = this.authState).isComplete();
      out.writeBoolean(complete);
      if (complete) {
         out.writeString(record.host).writeString(record.account).writeString(record.tag).writeStringNull(record.city).writeString(record.label).writeString(record.extra).writeString(record.city2).writeString(record.extra2).writeByte(record.level).writeBoolean(record.valid);
      }

   }

   public final void readCounters(Buffer in) {
      int version;
      // Layout 12 stored one int where layout 13 stores the record, so that int is read and
      // dropped and authState keeps its constructed value. Any other tag reads nothing more and
      // leaves the counters unchanged.
      if ((version = in.readInt()) == 12) {
         this.version = in.readInt();
         this.addedCount = in.readInt();
         this.updateCount = in.readInt();
         in.readInt();
      } else if (version == 13) {
         this.version = in.readInt();
         this.addedCount = in.readInt();
         this.updateCount = in.readInt();
         this.authState = ServerRecord.read(in);
      }

   }

   /**
    * Produces the snapshot the Buffer constructor reads back. With fewer than three folders, a
    * null cookie or a null name, it throws into its own catch, so the caller gets the emptied
    * buffer instead of a partial one.
    */
   private final Buffer buildSnapshot(boolean full) {
      Buffer out = new Buffer();
      if (full) {
         try {
            int count = this.mailFolderCount();
            if (this.cookie != null && this.name != null && count >= 3) {
               // reserve(20480) sizes the buffer up front. The header count is count - 1 because
               // the loop below leaves out the last folder; for example, four folders write a
               // count of 3 followed by three Roster records.
               out.reserve(20480);
               out.writeStringNull(this.cookie);
               out.writeInt(0);
               out.writeInt(count - 1);

               for(int i = 0; i < count; ++i) {
                  Roster channel;
                  // The comparison is by reference, so exactly the Roster at the end of
                  // mailFolders is skipped, as long as that same object is not also stored earlier
                  // in the list.
                  if ((channel = (Roster)this.mailFolders.elementAt(i)) != this.lastGroup()) {
                     channel.writeTo(out);
                  }
               }

               out.writeShort(21554);
               return out;
            }

            throw new Throwable();
         } catch (Throwable e) {
            // Any throw in the block, including one from Roster.writeTo, discards everything
            // written so far.
            out.discard();
         }
      }

      return out;
   }

   /**
    * The name is passed to getContact unchanged. The 4111 and 4195 handlers lower-case names
    * before calling this; the other callers do not.
    */
   public final Unit findBuddy(String name) {
      return (Unit)this.getContact((Object)name);
   }

   /**
    * Each of these four factories returns a new GameMap with index -1 and a fixed type code: 101
    * here, then 104, 103 and 105 in the next three. The misc group uses 102 in both constructors.
    */
   public final BaseNode createPendingGroup() {
      return new GameMap(this, -1, 101, SlotStore.getStr(1203));
   }

   public final BaseNode createMainGroup() {
      return new GameMap(this, -1, 104, SlotStore.getStr(1205));
   }

   public final BaseNode createTransientGroup() {
      return new GameMap(this, -1, 103, SlotStore.getStr(1204));
   }

   public final BaseNode createBlockedGroup() {
      return new GameMap(this, -1, 105, SlotStore.getStr(1206));
   }

   /**
    * Marks the current Pipe as state 3 before dropping the reference. It zeroes the keep-alive
    * deadline and interval so onReset stops sending 4102, and empties listeners so enqueued
    * requests are forgotten. It returns 0, which every caller shown stores in phase.
    */
   public final int currentTime() {
      if (this.connection != null) {
         this.connection.state = 3;
      }

      this.connection = null;
      this.expiresAt = 0L;
      this.timeout = 0L;
      this.shutdown();
      this.listeners.removeAllElements();
      return 0;
   }

   public final int getFlagsCode() {
      // Every state onReset sets other than 0 falls in the range 1 to 99 and reports 153. Only
      // outside that range does phase choose the code.
      if (this.state >= 1 && this.state < 100) {
         return 153;
      } else {
         switch(this.phase) {
         case 0:
            return 155;
         case 1:
            return 156;
         case 2:
            return 157;
         case 3:
            return 158;
         case 260:
            return 159;
         case 516:
            return 160;
         default:
            // A phase without its own case maps to 157 plus its high byte; for example, phase 1028
            // (4 << 8 | 4) gives 157 + 4 = 161.
            return 157 + (this.phase >> 8);
         }
      }
   }

   public final void onReset() {
      // pending rises through 20, 30, 40, 60 and 80 as the stages pass. Case 4 falls out of the
      // switch, so once state reaches 5 the packet loop below runs in the same call.
      switch(this.state) {
      case 0:
         // State 0 only clears the receive buffer. Nothing in this class sets state to 1, so a
         // connection starts only when another caller does.
         this.stream.discard();
         this.pending = 0;
         break;
      case 1:
         this.pending = 20;
         this.packetSequence = 0;
         // Opens the first Pipe to the address stored in slot 488; state 2 then waits until its
         // getState() reports 2.
         this.connection = new Pipe(SlotStore.getStr(488));
         this.state = 2;
         GameEngine.redrawNeeded = true;
         break;
      case 2:
         this.pending = 30;
         if (this.connection.getState() == 2) {
            this.pending = 40;
            this.state = 3;
            GameEngine.redrawNeeded = true;
         }
         break;
      case 3: {
         this.connection.readInto(this.stream);
         int available;
         // The first non-empty read is taken as the whole reply. Only bytes that
         // Utility.isPrintable accepts are kept, and the result becomes the address of a second
         // Pipe, which replaces the first after the first is marked state 3.
         if ((available = this.stream.length) > 0) {
            GameEngine.setContactCount(this, available);
            this.pending = 60;
            StringBuffer address = ResourceManager.obtainBuffer();

            while(available-- > 0) {
               char c;
               if (Utility.isPrintable(c = (char)this.stream.readByte())) {
                  address.append(c);
               }
            }

            this.connection.state = 3;
            this.connection = new Pipe(ResourceManager.releaseBuffer(address));
            this.state = 4;
            GameEngine.redrawNeeded = true;
         }
         break;
      }
      case 4:
         // The login packet is sent only once the second link reports state 2. State 5 then lets
         // the packet loop below run in this same call.
         if (this.connection.getState() == 2) {
            this.pending = 80;
            this.flushStream(GameEngine.buildLoginPacket(this));
            this.state = 5;
            GameEngine.redrawNeeded = true;
         }
      }

      if (this.state >= 5) {
         this.connection.readInto(this.stream);
         Buffer packet;

         // Each framed packet carries its subtype at offset 8 and its type at offset 12, and the
         // 44-byte header is skipped before the body is read. Fields a handler leaves unread do
         // not matter, because the packet is discarded after the switch.
         while((packet = this.stream.readPacket()) != null) {
            GameEngine.setContactCounts((ContactRoster)this, packet);
            int type = packet.readIntAt(12);
            int subtype = packet.readIntAt(8);
            packet.skip(44);
            switch(type) {
            case 4098: {
               int interval = packet.readInt();
               // The server's keep-alive interval is clamped with Utility.limit against 60 before
               // being turned into milliseconds; expiresAt is when the next keep-alive is due.
               long delay = this.timeout = Utility.min(interval, 60) * 1000;
               // For example, an interval of 90 becomes 60 * 1000 = 60000 ms, and 30 becomes 30000
               // ms; expiresAt is set that far from now.
               this.expiresAt = System.currentTimeMillis() + delay;
               Buffer loginData = new Buffer().writeString(this.name).writeString(this.label);
               boolean plain;
               // Slot 105 chooses between a version word of -1 with no capability block, and 22
               // followed by the block built below. setOwnStatus makes the same -1 or 22 choice in
               // packet 4130.
               int version = (plain = SlotStore.getBool(105)) ? -1 : 22;
               this.flushStream(GameEngine.buildPacket(this, 4216, loginData.writeInt(version).writeBuffer(plain ? null : new Buffer().appendSlot(1051).appendEntry(2229762).appendSlot(1052).appendNumber(19).appendChar(34).toBlock()).appendSlot(498).writeString(MapSync.buildEmptyPayload()).writeBuffer(MapSync.buildSessionRequest(this))));
               this.state = 6;
               break;
            }
            case 4100:
               this.pending = 85;
               this.completeLogin();
               break;
            case 4101:
               GameEngine.handleMessage(this, packet);
               break;
            case 4105:
               ImageCanvas.dispatchMessage(this, packet, 0L);
               break;
            case 4111: {
               // For a status update, the status and its key are read first; then two strings are
               // skipped and the contact name is lower-cased before lookup. Unknown names and
               // folders are ignored.
               int status = packet.readInt();
               String statusKey = packet.readString();
               packet.readString((String)null);
               packet.readString((String)null);
               Unit buddy;
               if ((buddy = this.findBuddy(packet.readString().toLowerCase())) != null && !buddy.isFolder()) {
                  packet.readInt();
                  String statusText = packet.readString();
                  int previous = buddy.count;
                  buddy.count = status;
                  buddy.statusText = statusText;
                  buddy.kind = GameEngine.resolveCode(status, statusKey);
                  // A status of 0 also clears the contact's session. A move from 0 to any other
                  // status calls notifyUser(1); for example, 0 to 5 notifies, while 5 to 7 does
                  // not.
                  buddy.changed = status != 0;
                  if (status == 0) {
                     buddy.clearSession();
                  }

                  buddy.needsSave = true;
                  buddy.load();
                  if (previous == 0 && status != 0) {
                     ResourceKey.notifyUser(1);
                  }
               }
               break;
            }
            case 4114:
               RecordCache.applyNotification(this, packet, subtype);
               break;
            case 4115:
               this.markClosed();
               break;
            case 4117:
               // Reads key/value pairs until the body is empty. For a key other than the three
               // known ones, one string value is read and dropped.
               while(packet.length > 0) {
                  String key;
                  // For the slot 493 key, the block's int length is read first and then eight
                  // strings, because Java evaluates the subtraction left to right. Each string
                  // counts as a 4-byte length plus one byte per char, and the nullable one as two
                  // bytes per char. With a length of 60 and strings of 2, 3, 4, 1, 5, 0, 0 and 0
                  // chars, 6 + 7 + 8 + 6 + 9 + 4 + 4 + 4 = 48 bytes are accounted for and 12 are
                  // skipped.
                  if (SlotStore.getStr(492).equals(key = packet.readString())) {
                     this.setDisplayName(packet.readString((String)null));
                  } else if (SlotStore.getStr(1044).equals(key)) {
                     MapSync.showInfo(this, Utility.asText((Object)packet.readString((String)null)), null, null);
                  } else if (SlotStore.getStr(493).equals(key)) {
                     // skips what is left of the block after its known fields
                     packet.skip(packet.readInt() - (4 + packet.readString().length()) - (4 + packet.readString().length()) - (4 + packet.readString().length()) - (4 + (packet.readString((String)null).length() << 1)) - (4 + packet.readString().length()) - (4 + packet.readString().length()) - (4 + packet.readString().length()) - (4 + packet.readString().length()));
                  } else {
                     packet.readString();
                  }
               }
               break;
            case 4122:
               RecordCache.applyNotification(this, packet, subtype);
               break;
            case 4124:
               RecordCache.applyNotification(this, packet, subtype);
               break;
            case 4125: {
               // For an offline message, the 4126 acknowledgement echoing the two leading ints is
               // flushed before any parsing, so it goes out even when the parse below fails.
               int first = packet.readInt();
               int second = packet.readInt();
               this.flush(GameEngine.buildPacket(this, 4126, new Buffer().writeInt(first).writeInt(second)));

               try {
                  if (0 != this.receivedCount++) {
                     SlotStore.putInt(1615, 0);
                  }

                  Hashtable headers = new Hashtable();
                  String headerName = null;
                  String raw = packet.readString();
                  StringBuffer cleaned = ResourceManager.obtainBuffer();
                  int rawLength = raw.length();

                  // Only '\r' is removed, so every line end reaches the header scan as a plain
                  // '\n'.
                  for(int i = 0; i < rawLength; ++i) {
                     char c;
                     if ((c = raw.charAt(i)) != '\r') {
                        cleaned.append(c);
                     }
                  }

                  String text;
                  int textLength = (text = ResourceManager.releaseBuffer(cleaned)).length();
                  StringBuffer token = ResourceManager.obtainBuffer();
                  // "name: value" header lines up to the first empty line
                  int mode = 0;

                  int pos;
                  // Each colon ends a header name, and the one character after it is skipped
                  // unread. Each newline in value mode stores the header. A newline met in name
                  // mode with an empty token ends the headers with pos on that newline, so the
                  // body substring starts with it. Text without such a line leaves pos at the end
                  // and gives an empty body.
                  for(pos = 0; pos < textLength; ++pos) {
                     char c = text.charAt(pos);
                     if (mode == 0) {
                        if (c == '\n' && token.length() == 0) {
                           break;
                        }

                        if (c == ':') {
                           headerName = Utility.trim(token);
                           mode = 1;
                           ++pos;
                        } else {
                           token.append(c);
                        }
                     } else if (c == '\n') {
                        // The token is not cleared here, so a value carries on from its header
                        // name unless Utility.trim empties the buffer; parsing depends on that.
                        headers.put(headerName, Utility.trim(token));
                        mode = 0;
                     } else {
                        token.append(c);
                     }
                  }

                  ResourceManager.releaseBuffer(token);
                  String categoryText;
                  int category;
                  // category is -1 when header 1030 is missing; only a category of 0 or more
                  // decodes a subject, taken from header 1394 with its first 13 characters
                  // dropped. A missing header here, or a flags value that is not hex below, throws
                  // into the catch, which drops the message.
                  String subject = (category = (categoryText = (String)headers.get(SlotStore.getStr(1030))) == null ? -1 : Integer.parseInt(categoryText)) < 0 ? null : ResourceKey.decodeBase64(((String)headers.get(SlotStore.getStr(1394))).substring(13)).toText();
                  String sender = (String)headers.get(SlotStore.longToKey(125779802219859L));
                  int flags = Integer.parseInt((String)headers.get(SlotStore.getStr(1031)), 16);
                  long time = Utility.parseTime((String)headers.get(SlotStore.intToKey(1702125892)));
                  int encoding = 1;
                  String body;
                  // With bit 128 clear, the rest of the text after the headers is the body: it is
                  // base64-decoded when no bit of the mask 2097160 is set, and otherwise kept as
                  // is with encoding 0. With bit 128 set, the base64 text starts six characters
                  // past the position SlotStore.indexOfLong finds and ends at the next
                  // intToKey(11565) string.
                  if ((flags & 128) == 0) {
                     String rest = text.substring(pos);
                     if ((flags & 2097160) == 0) {
                        body = ResourceKey.decodeBase64(rest).toText();
                     } else {
                        body = rest;
                        encoding = 0;
                     }
                  } else {
                     int start;
                     body = ResourceKey.decodeBase64(text.substring((start = SlotStore.indexOfLong(text, 57408234938722L)) + 6, text.indexOf(SlotStore.intToKey(11565), start))).toText();
                  }

                  // Only categories -1, 0, 2, 4 and 5 are dispatched; 1, 3, anything above 5 and
                  // other negative values are parsed and then dropped.
                  if (category == -1 || category >= 0 && category <= 5 && category != 1 && category != 3) {
                     // The message goes to ImageCanvas.dispatchMessage with 4 and 128 OR-ed into
                     // its flags and with the time parsed from the headers.
                     ImageCanvas.dispatchMessage(this, new Buffer().writeInt(0).writeInt(flags | 4 | 128).writeString((String)headers.get(SlotStore.intToKey(1836020294))).writeString(body, encoding).writeInt(0).writeInt(0).writeInt(category).writeStringNull(subject).writeString(sender), time);
                  }
               } catch (Throwable e) {
                  // On any failure, slot 1615 is still set back to 1, the same as after a
                  // successful parse.
                  SlotStore.putInt(1615, 1);
                  break;
               }

               SlotStore.putInt(1615, 1);
               break;
            }
            case 4129: {
               Unit buddy;
               // Clears only bit 0 of the contact's extraFlags (&= -2); unknown names are ignored.
               if (null != (buddy = this.findBuddy(packet.readString()))) {
                  buddy.extraFlags &= -2;
               }
               break;
            }
            case 4136:
               RecordCache.applyNotification(this, packet, subtype);
               break;
            case 4151:
               RecordCache.loadContacts(this, packet);
               break;
            case 4160:
               RecordCache.applyNotification(this, packet, subtype);
               break;
            case 4163:
               // The second int is read only when the first equals 1, because && stops early.
               // completeTransfer then matches on this packet's subtype.
               if (packet.readInt() == 1 && packet.readInt() > 0) {
                  this.completeTransfer(subtype, packet.readString());
               }
               break;
            case 4168:
               MapSync.showFlags(this, packet.readInt(), packet.readValue(), packet.readValue());
               break;
            case 4180: {
               String key = packet.readString();
               String value = packet.readString();
               if (SlotStore.getStr(495).equals(key)) {
                  // Only the slot 495 key is handled: its value is parsed as XML into authState's
                  // email list, and syncStatus resends the subscription for the current level.
                  XmlElement record = new XmlParser().parse(value);
                  this.authState.setEmailsFrom(record);
                  this.syncStatus();
               }
               break;
            }
            case 4182:
               packet.readInt();
               break;
            case 4195: {
               // Bit 2 of changeFlags stores value as scriptName and stops; the break there leaves
               // only the switch, so the packet is still discarded. Bit 1 or bit 4 updates tag
               // instead.
               int changeFlags = packet.readInt();
               String name = packet.readString().toLowerCase();
               long session = packet.readLong();
               int changedAt = packet.readInt();
               String value = packet.readString((String)null);
               Unit buddy;
               if ((buddy = this.findBuddy(name)) != null && !buddy.isFolder()) {
                  if ((changeFlags & 2) != 0) {
                     buddy.scriptName = value;
                     break;
                  }

                  if ((changeFlags & 5) != 0) {
                     // The alert fires only when slot 244 is set, the value differs from the
                     // current tag, the change is less than 172800 seconds (two days) old, and the
                     // contact's stored timestamp differs from this session number. For example, a
                     // change made 86400 seconds ago passes the age test.
                     if (SlotStore.getBool(244) && !value.equals(buddy.tag) && (int)(System.currentTimeMillis() / 1000L) - changedAt < 172800 && buddy.readTimestamp() != session) {
                        SlotStore.putObject(1400, (Object)buddy.session);
                        ResourceKey.notifyUser(6);
                        buddy.markState(2);
                        buddy.writeRecord(16, value, 0L, session);
                        BaseNode node;
                        if ((node = buddy.store.findGroupFor(buddy)) != null && node.collapsed) {
                           node.toggleCollapsed();
                        }

                        buddy.load();
                     }

                     // tag is updated whether or not the alert fired, so a repeated notice with
                     // the same value does not alert again.
                     buddy.tag = value;
                  }
               }
               break;
            }
            case 4215:
               this.applyBuddyList(packet.readString(), packet.readList());
               break;
            case 4229: {
               Vector list;
               String[] fields;
               // The packet is accepted only while SlotStore.isActive() holds, the list is
               // non-empty, its first record has at least eight fields and authState is not yet
               // complete. Once the record is complete, later 4229 packets are ignored.
               if (SlotStore.isActive() && !(list = packet.readList()).isEmpty() && (fields = ServerRecord.readRecord((Buffer)list.elementAt(0))).length >= 8 && !this.authState.isComplete()) {
                  String kind = fields[2];
                  if (SlotStore.getStr(1209).equals(kind)) {
                     // The arguments go in as (fields[1], fields[0]), and handleAuthRequest passes
                     // them to setFields as (host, account), so fields 0 and 1 land in the same
                     // positions as in the branch below.
                     this.handleAuthRequest(fields[1], fields[0]);
                  } else if (SlotStore.getStr(1210).equals(kind)) {
                     try {
                        String kindText = SlotStore.getStr(1210);
                        String empty = SlotStore.getStr(1201);
                        this.authState.setFields(fields[0], fields[1], kindText, empty, empty, empty, fields[6], fields[7]);
                     } catch (Throwable e) {
                        this.authState.reset();
                     }

                     // The city from fields[3] is set after setFields, so it is kept even when
                     // setFields threw and reset was called.
                     this.rateLimiter.key = -1;
                     this.authState.city = fields[3];
                  }

                  // valid is set and this session becomes GameEngine.currentState even when the
                  // kind matches neither key.
                  this.authState.valid = true;
                  GameEngine.currentState = this;
                  if (GameEngine.countEntries() <= 1) {
                     MapSync.refresh();
                  }
               }
               break;
            }
            default:
               break;
            }

            packet.discard();
            GameEngine.dirty = true;
         }

         // packet is always null once the loop ends. This check drops the session to state 0 and
         // phase 0 when a session whose phase is not 0 finds its link reporting state 0.
         if (packet == null && this.phase != 0 && this.connection != null && this.connection.getState() == 0) {
            this.state = 0;
            this.phase = this.currentTime();
         }

         // Once 4098 has set timeout, a 4102 packet with no body is flushed whenever
         // GameEngine.isPastDeadline reports expiresAt as passed.
         if (this.timeout > 0L && GameEngine.isPastDeadline(this.expiresAt)) {
            this.flush(GameEngine.buildPacket(this, 4102, null));
         }
      }
   }

   // takes {packet, ...}; the packet's request number replaces it and the rest waits for the reply
   public final Buffer enqueue(Object request) {
      // When not connected, nothing is recorded and null is returned, which the callers pass
      // straight to flush. The request number comes from offset 8, the same word onReset reads as
      // a packet's subtype. The second element names the operation: 0 checkEditContact, 1
      // checkAddGroup, 2 checkRemoveContact, 3 checkRemoveGroup, 4 checkName, 8 sendPayload, 12
      // checkMoveContact.
      if (this.isConnected()) {
         Object[] parts;
         Buffer packet = (Buffer)(parts = (Object[])request)[0];
         parts[0] = ResourceKey.boxSmallInt(packet.readIntAt(8));
         this.listeners.addElement(request);
         return packet;
      } else {
         return null;
      }
   }

   public final Vector listGroups() {
      // Adds to the superclass list every contact for which isGroup() is true and isIgnored() is
      // false.
      Vector result = super.listGroups();
      Enumeration all = this.contacts.elements();

      while(all.hasMoreElements()) {
         Unit buddy;
         if ((buddy = (Unit)all.nextElement()).isGroup() && !buddy.isIgnored()) {
            result.addElement(buddy);
         }
      }

      return result;
   }

   public final int setOwnStatus(int status) {
      // sequence is stored even when offline, but phase changes and 4130 goes out only when
      // connected. The mode word is sequence & 7, with 3 sent as -2147483647: status 260 gives 260
      // & 7 = 4, 516 also gives 4, and 3 gives -2147483647.
      this.sequence = status;
      if (this.isConnected()) {
         this.phase = status;
         int mode = this.sequence & 7;
         String statusName;
         switch(this.sequence) {
         case 1:
            statusName = SlotStore.getStr(1352);
            break;
         case 2:
            statusName = SlotStore.getStr(1353);
            break;
         case 3:
            statusName = SlotStore.getStr(1352);
            break;
         case 260:
            statusName = SlotStore.getStr(1355);
            break;
         case 516:
            statusName = SlotStore.getStr(1356);
            break;
         default:
            // A status without its own case appends its high byte to slot 1357's text; for
            // example, 1028 appends 4.
            statusName = SlotStore.getStr(1357) + (this.sequence >> 8);
         }

         String description;
         switch(this.sequence) {
         case 1:
            description = SlotStore.getStr(668);
            break;
         case 2:
            description = SlotStore.getStr(670);
            break;
         case 3:
            description = SlotStore.getStr(668);
            break;
         case 260:
            description = SlotStore.getStr(669);
            break;
         case 516:
            description = SlotStore.getStr(671);
            break;
         default:
            // For such statuses, the description slot is 155 plus the high byte minus 4; for
            // example, 1028 reads slot 155.
            description = SlotStore.getStr(155 + (this.sequence >> 8) - 4);
         }

         String empty = SlotStore.getStr(1201);
         return this.flush(GameEngine.buildPacket(this, 4130, (new Buffer()).writeInt(mode != 3 ? mode : -2147483647).writeString(statusName).writeStringNull(description).writeStringNull(empty).writeInt(SlotStore.getBool(105) ? -1 : 22)));
      } else {
         // When offline, returns 491 while isActive() holds, and otherwise whatever connect()
         // returns.
         return this.isActive() ? 491 : this.connect();
      }
   }

   public final int checkSubscription(SyncEntry contact, String text, long time) {
      int result;
      // A non-zero superclass result is an error code passed back unchanged. Only a passed check
      // counts the message in addedCount, which writeCounters persists.
      if (0 != (result = super.checkSubscription(contact, text, time))) {
         return result;
      } else {
         ++this.addedCount;
         return this.flush(ResourceManager.formatMessage(this, (Unit)contact, text, time));
      }
   }

   private int sendSubscription(int mode, String[] emails, ServerRecord record) {
      // Sends nothing unless the record is complete and not yet valid, the same condition
      // isVisible uses, but returns 0 either way. The eight fields follow in a nested block
      // prefixed with its own byte length, with city written as nullable, as in writeCounters.
      if (record.isComplete() && !record.valid) {
         String[] fields = new String[]{record.host, record.account, record.tag, record.city, record.label, record.extra, record.city2, record.extra2};
         Buffer body = new Buffer();
         Buffer header = body.writeInt(mode).writeStrings(emails).writeString(SlotStore.getStr(494));
         Buffer wrapper = new Buffer();
         Buffer content;
         (content = new Buffer()).writeString(fields[0]).writeString(fields[1]).writeString(fields[2]).writeStringNull(fields[3]).writeString(fields[4]).writeString(fields[5]).writeString(fields[6]).writeString(fields[7]);
         wrapper.writeInt(content.length);
         wrapper.writeBuffer(content);
         this.flush(GameEngine.buildPacket(this, 4213, header.writeBuffer(wrapper)));
      }

      return 0;
   }

   private int sendRaw(String[] emails, String key) {
      return this.flush(GameEngine.buildPacket(this, 4214, (new Buffer()).writeStrings(emails).writeString(key)));
   }

   public final void syncStatus() {
      if (this.isConnected()) {
         // Level 1 sends 4213 with mode 1 and no emails, level 2 with mode 0 and no emails, and
         // level 3 with mode 0 and authState.emails. Level 4 or any other level sends nothing.
         switch(this.authState.level) {
         case 1:
            this.sendSubscription(1, new String[0], this.authState);
            break;
         case 2:
            this.sendSubscription(0, new String[0], this.authState);
            break;
         case 3:
            this.sendSubscription(0, this.authState.emails, this.authState);
         }
      }

   }

   public final void goOnline() {
      // The level is stored even when offline, so a later syncStatus sends it. Leaving level 3
      // first sends a 4214 with authState.emails.
      int previous = this.authState.level;
      this.authState.level = 1;
      if (this.isConnected()) {
         if (previous == 3) {
            this.sendRaw(this.authState.emails, SlotStore.getStr(494));
         }

         this.sendSubscription(1, new String[0], this.authState);
      }

   }

   public final void goAway() {
      // Follows the same steps as goOnline, but with level 2 and subscription mode 0.
      int previous = this.authState.level;
      this.authState.level = 2;
      if (this.isConnected()) {
         if (previous == 3) {
            this.sendRaw(this.authState.emails, SlotStore.getStr(494));
         }

         this.sendSubscription(0, new String[0], this.authState);
      }

   }

   public final void goOffline() {
      int previous = this.authState.level;
      // Level 4 has no subscription, so the last packet is a 4214 with an empty list.
      this.authState.level = 4;
      if (this.isConnected()) {
         if (previous == 3) {
            this.sendRaw(this.authState.emails, SlotStore.getStr(494));
         }

         this.sendRaw(new String[0], SlotStore.getStr(494));
      }

   }

   public final void goInvisible() {
      int previous = this.authState.level;
      // From level 3, the 4214 uses previousEmails rather than emails; from level 1 or 2 it
      // carries an empty list; from level 4 or an unset level, no 4214 is sent. The 4213 that
      // follows carries authState.emails.
      this.authState.level = 3;
      if (this.isConnected()) {
         if (previous == 3) {
            this.sendRaw(this.authState.previousEmails, SlotStore.getStr(494));
         } else if (previous == 1 || previous == 2) {
            this.sendRaw(new String[0], SlotStore.getStr(494));
         }

         this.sendSubscription(0, this.authState.emails, this.authState);
      }

   }

   public final void applyBuddyList(String name, Vector entries) {
      // Only entries whose key equals slot 494's string are used, and each one looks up the same
      // contact by name. A null record clears the session, while a record with fewer than eight
      // fields leaves the session as it was.
      int size = entries.size();

      for(int i = 0; i < size; ++i) {
         Buffer entry;
         (entry = (Buffer)entries.elementAt(i)).readInt();
         String key = entry.readString();
         if (SlotStore.getStr(494).equals(key)) {
            String[] fields = ServerRecord.readRecord(entry);
            Unit buddy;
            if ((buddy = this.findBuddy(name)) != null) {
               if (fields == null) {
                  buddy.clearSession();
               } else {
                  if (fields.length >= 8) {
                     try {
                        // If setFields throws, clearSession runs instead of marking the contact
                        // active.
                        buddy.session = new ServerRecord();
                        buddy.session.setFields(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7]);
                        buddy.active = true;
                        GameEngine.dirty = true;
                     } catch (Throwable e) {
                        buddy.clearSession();
                     }
                  }

                  // stats.key is set to -1 for every non-null record, the same reset this class
                  // applies to rateLimiter after authState changes.
                  buddy.stats.key = -1;
               }
            }
         }
      }

   }

   public final void handleAuthRequest(String account, String host) {
      // setFields receives host, then account, then kind 1209, with empty strings for the rest; on
      // failure, the record is reset.
      try {
         String kind = SlotStore.getStr(1209);
         String empty = SlotStore.getStr(1201);
         this.authState.setFields(host, account, kind, empty, empty, empty, empty, empty);
      } catch (Throwable e) {
         this.authState.reset();
      }

      this.rateLimiter.key = -1;
   }

   public final void deliverStatus(Region info) {
      try {
         // host and account come from info.y and info.x through formatLatitude and
         // formatLongitude. The two codes are stored as decimal strings in fields 6 and 7, the
         // positions packet 4229 fills.
         String host = ResourceManager.formatLatitude(info.y);
         String account = ResourceManager.formatLongitude(info.x);
         String kind = SlotStore.getStr(1210);
         String city = info.name;
         String empty = SlotStore.getStr(1201);
         this.authState.setFields(host, account, kind, city, empty, empty, Integer.toString(info.objCode), Integer.toString(info.typeCode));
      } catch (Throwable e) {
         this.authState.reset();
      }

      this.rateLimiter.key = -1;
   }

   public final int checkAddGroup(BaseNode node, String name) {
      int result;
      if (0 != (result = super.checkAddGroup(node, name))) {
         return result;
      } else {
         GameMap group = (GameMap)node;
         // For a new group, packet 4123 carries the index, the size, 0, the name twice and 0. The
         // group and the name follow tag 1 in the request.
         return this.flush(this.enqueue(new Object[]{GameEngine.buildPacket(this, 4123, (new Buffer()).writeInt(group.index).writeInt(group.size).writeInt(0).writeStringNull(name).writeStringNull(name).writeInt(0)), ResourceKey.boxSmallInt(1), group, name}));
      }
   }

   public final int checkName(String name) {
      int result;
      if (0 != (result = super.checkName(name))) {
         return result;
      } else {
         int id;
         // The id packs the group count into the top byte with 2 in the low bits; for example,
         // three groups give 3 << 24 | 2 = 50331650. The id is both sent and kept in the request
         // after tag 4.
         return this.flush(this.enqueue(new Object[]{GameEngine.buildPacket(this, 4121, (new Buffer()).writeInt(id = this.groups.size() << 24 | 2).writeTag(8).writeStringNull(name).writeTag(12)), ResourceKey.boxSmallInt(4), name, ResourceKey.boxSmallInt(id)}));
      }
   }

   public final int checkRemoveGroup(BaseNode node) {
      int result;
      if (0 != (result = super.checkRemoveGroup(node))) {
         return result;
      } else {
         GameMap group = (GameMap)node;
         Object[] request = new Object[3];
         Buffer body = new Buffer();
         int index = group.index;
         // size | 1 sets bit 0 of the size word, the same bit checkRemoveContact sets in a
         // contact's flags; the label is written twice.
         Buffer head = body.writeInt(index).writeInt(group.size | 1);
         String name;
         request[0] = GameEngine.buildPacket(this, 4123, head.writeInt(0).writeStringNull(name = group.label).writeStringNull(name).writeInt(0));
         request[1] = ResourceKey.boxSmallInt(3);
         request[2] = group;
         return this.flush(this.enqueue(request));
      }
   }

   public final int checkRemoveContact(SyncEntry contact) {
      int result;
      if (0 != (result = super.checkRemoveContact(contact))) {
         return result;
      } else if (contact.isFolder()) {
         return this.deleteContact(contact, true);
      } else {
         Unit buddy = (Unit)contact;
         return this.flush(this.enqueue(new Object[]{GameEngine.buildPacket(this, 4123, (new Buffer()).writeInt(buddy.serverId).writeInt(buddy.flags | 1).writeInt(buddy.level).writeString(buddy.contactAddress).writeStringNull(buddy.label).writeString(buddy.key)), ResourceKey.boxSmallInt(2), buddy}));
      }
   }

   public final int unsubscribeContact(SyncEntry contact) {
      // Sends the contact address as a kind-7 search packet through sendCode.
      return this.sendCode(((Unit)contact).contactAddress);
   }

   public final int sendCode(String text) {
      return this.flush(GameEngine.buildSearchPacket(this, text, 7));
   }

   public final int sendPayload(Object fields) {
      String[] values = (String[])fields;
      Buffer body = new Buffer();

      for(int i = 0; i < values.length; ++i) {
         String value;
         // Index 9 is skipped here and written last below, so it always ends the body; values must
         // have at least ten elements. The encoding argument 1 << i & 28 is non-zero only for
         // indices 2, 3 and 4; for example, i = 3 gives 8 and i = 5 gives 0.
         if (i != 9 && Utility.isValid(value = values[i])) {
            body.writeInt(i).writeString(value, 1 << i & 28);
         }
      }

      if (Utility.isValid(values[9])) {
         body.writeInt(9).writeString(values[9]);
      }

      return this.flush(this.enqueue(new Object[]{GameEngine.buildPacket(this, 4137, body), ResourceKey.boxSmallInt(8)}));
   }

   public final int checkEditContact(SyncEntry contact, Object[] args) {
      int result;
      if (0 != (result = super.checkEditContact(contact, args))) {
         return result;
      } else {
         // args[0] is the label, and every further element is a name, normalized before
         // comparison.
         String label = (String)args[0];
         int count;
         String[] names = new String[count = args.length - 1];

         for(int i = 0; i < count; ++i) {
            names[i] = Utility.normalize((String)args[i + 1]);
         }

         Unit buddy;
         // A phone-only contact must keep at least one number, else 739.
         if ((buddy = (Unit)contact).isLeaf() && count == 0) {
            return 739;
         } else {
            Enumeration others = this.contacts.elements();

            // The labelled loop checks every other contact against every name, and the first
            // contact holding any of them ends the edit with 490. For example, with names a and b,
            // another contact holding b returns 490; the edited contact itself is never counted.
            search:
            while(true) {
               if (!others.hasMoreElements()) {
                  String joined = Utility.join(names);
                  // Reached only after all contacts pass. The names are joined into one string,
                  // which is sent in 4123 and kept in the request after tag 0.
                  return this.flush(this.enqueue(new Object[]{GameEngine.buildPacket(this, 4123, (new Buffer()).writeInt(buddy.serverId).writeInt(buddy.flags).writeInt(buddy.level).writeString(buddy.contactAddress).writeStringNull(label).writeString(joined)), ResourceKey.boxSmallInt(0), buddy, label, joined}));
               }

               Unit other = (Unit)others.nextElement();
               int i = count;

               // another contact already holds one of the names
               do {
                  if (--i < 0) {
                     continue search;
                  }
               } while(other == contact || !other.hasId(names[i]));

               return 490;
            }
         }
      }
   }

   public final int groupCount() {
      Vector list;
      int size = (list = this.groups).size();

      // Returns the lowest id from 0 to 19 that no group's index uses: indexes 0, 1 and 3 give 2,
      // and no groups give 0. If all twenty ids are taken, the result is also 0.
      for(int id = 0; id < 20; ++id) {
         for(int i = 0; i <= size; ++i) {
            if (i == size) {
               return id;
            }

            if (((GameMap)list.elementAt(i)).index == id) {
               break;
            }
         }
      }

      return 0;
   }

   public final int checkAddContact(String name, String label, String key, BaseNode node) {
      int result;
      if (0 != (result = super.checkAddContact(name, label, key, node))) {
         return result;
      } else {
         // Two packets go out: first the payload packet for the name, then the type 0 add request
         // into the given group. Only the second result is returned.
         this.flush(GameEngine.buildPayloadPacket(this, name));
         return this.flush(ResourceManager.buildRequest(this, 0, name, label, key, (GameMap)node));
      }
   }

   public final int deleteRemote(SyncEntry contact) {
      Unit buddy;
      if ((buddy = (Unit)contact).isFolder()) {
         // A folder becomes a type 48 request into the first group, so groups must not be empty.
         // For any other contact, bit 16 decides whether bits 16 and 32 are cleared or set
         // together: flags 0x30 becomes 0, and flags 1 becomes 0x31.
         return this.flush(ResourceManager.buildRequest(this, 48, buddy.contactAddress, buddy.label, SlotStore.getStr(1201), (GameMap)this.groups.elementAt(0)));
      } else {
         int flags;
         return this.flush(ResourceKey.buildSubmitPacket(this, buddy, ((flags = buddy.flags) & 16) != 0 ? flags & -49 : flags | 16 | 32));
      }
   }

   public final int requestAuth(SyncEntry contact) {
      Unit buddy;
      int flags;
      // Bit 8 is toggled and, when that turns it on, bit 4 is cleared: flags 4 becomes 8, and
      // flags 8 becomes 0. acceptContact below does the same with the two bits swapped.
      if (((flags = (buddy = (Unit)contact).flags ^ 8) & 8) != 0) {
         flags &= -5;
      }

      return this.flush(ResourceKey.buildSubmitPacket(this, buddy, flags));
   }

   public final int acceptContact(SyncEntry contact) {
      Unit buddy;
      int flags;
      if (((flags = (buddy = (Unit)contact).flags ^ 4) & 4) != 0) {
         flags &= -9;
      }

      return this.flush(ResourceKey.buildSubmitPacket(this, buddy, flags));
   }

   public final int checkMove(SyncEntry contact) {
      int result;
      if (0 != (result = super.checkMove(contact))) {
         return result;
      } else {
         Unit buddy = (Unit)contact;
         // Packet 4104 carries the word 1024, the contact address and two zeros.
         return this.flush(GameEngine.buildPacket(this, 4104, (new Buffer()).writeInt(1024).writeString(buddy.contactAddress).writeInt(0).writeInt(0)));
      }
   }

   public final int checkMoveContact(SyncEntry contact, BaseNode from, BaseNode to) {
      int result;
      if (0 != (result = super.checkMoveContact(contact, from, to))) {
         return result;
      } else {
         Unit buddy = (Unit)contact;
         GameMap target = (GameMap)to;
         // Unlike the edit and removal packets, this one writes buddy.name and buddy.ids, and puts
         // the target group's index where those packets put the contact's level.
         return this.flush(this.enqueue(new Object[]{GameEngine.buildPacket(this, 4123, (new Buffer()).writeInt(buddy.serverId).writeInt(buddy.flags).writeInt(target.index).writeString(buddy.contactAddress).writeStringNull(buddy.name).writeString(buddy.ids)), ResourceKey.boxSmallInt(12), buddy, target}));
      }
   }

   public final int requireActive() {
      int result;
      if (0 != (result = super.requireActive())) {
         return result;
      } else {
         // After the superclass check passes, 4194 is flushed and the link is closed the same way
         // currentTime does; connection must be non-null here. currentTime then finds connection
         // already null and only resets the timers and listeners.
         this.flush(GameEngine.buildPacket(this, 4194, null));
         this.connection.state = 3;
         this.connection = null;
         this.state = 0;
         this.phase = this.currentTime();
         return 0;
      }
   }

   /** RecordCache.loadContacts sends its 0x1084 packet through this name. */
   public final int sendRaw(Buffer packet) {
      return this.flush(packet);
   }

   public final int sendRaw(Object target) {
      // Treats the argument as a URL string; an argument that is not a String throws
      // ClassCastException.
      ResourceKey.openUrl((String)target, this);
      return 0;
   }

   public final int sendContact(SyncEntry contact) {
      ResourceKey.openUrl(((Unit)contact).contactAddress, this);
      return 0;
   }

   private final String resolveName(String name) {
      Unit contact;
      // Falls back to the raw name when no contact matches.
      return (contact = this.findBuddy(name)) != null ? contact.label : name;
   }

   private final StringBuffer buildMessageHead(String name) {
      // Fills a buffer from ResourceManager.obtainBuffer with the sender's display name, a line
      // from Utility.appendLine and a newline. The caller appends the text and hands the buffer to
      // writeTo.
      return Utility.appendLine(ResourceManager.obtainBuffer().append(this.resolveName(name)), true).append('\n');
   }

   public final void deliverText(String from, String text, String label, String sender, long time) {
      Unit contact;
      // An unknown sender is added to the misc group with flags 65664. When at least one group
      // exists, a type 128 add request into the first group is also flushed.
      if (null == (contact = this.findBuddy(from))) {
         String empty = SlotStore.getStr(1201);
         Unit created;
         this.miscGroup.addChild((Object)(created = new Unit(this, 0, 65664, 3, from, label, 0, 0, empty, empty, empty)));
         if (this.groups.size() > 0) {
            this.flush(ResourceManager.buildRequest(this, 128, from, label, empty, (GameMap)this.groups.elementAt(0)));
         }

         contact = created;
      }

      ++this.updateCount;
      // updateCount counts every delivered text and is saved by writeCounters.
      contact.writeTo(time, this.buildMessageHead(sender).append(text));
   }

   public final void deliverData(String from, String text, String sender, Buffer names, long time) {
      Unit contact;
      // Data from unknown senders is dropped. The names buffer holds an ignored int, a count and
      // that many names, each resolved to a display name. appendLine gets true for every name
      // except the last; for example, two names pass true and then false.
      if (null != (contact = this.findBuddy(from))) {
         ++this.updateCount;
         StringBuffer message = this.buildMessageHead(sender).append(text);
         names.readInt();
         int count = names.readInt();

         while(--count >= 0) {
            Utility.appendLine(message.append(this.resolveName(names.readString())), count != 0);
         }

         contact.writeTo(time, message);
      }
   }

   public final SyncEntry createContact(String name) {
      String empty = SlotStore.getStr(1201);
      Unit buddy;
      // The new contact gets flags 65536, against 65664 in deliverText, and is also announced by a
      // kind-13 search packet.
      this.miscGroup.addChild((Object)(buddy = new Unit(this, 0, 65536, 3, name, name, 0, 0, empty, empty, empty)));
      this.flush(GameEngine.buildSearchPacket(this, name, 13));
      return buddy;
   }

   public final void setVisibility(int mode) {
      // Modes 0 to 4 map to statuses 1, 260, 2, 516 and 3, which getFlagsCode maps to 156, 159,
      // 157, 160 and 158. Any other mode disconnects through requireActive.
      switch(mode) {
      case 0:
         this.setOwnStatus(1);
         return;
      case 1:
         this.setOwnStatus(260);
         return;
      case 2:
         this.setOwnStatus(2);
         return;
      case 3:
         this.setOwnStatus(516);
         return;
      case 4:
         this.setOwnStatus(3);
         return;
      default:
         this.requireActive();
      }
   }

   public final int mailFolderCount() {
      return this.mailFolders == null ? 0 : this.mailFolders.size();
   }

   public final void loadGroups(Object data) {
      this.modified = false;
      boolean existed = true;
      // Whether mailFolders existed decides if a default group is added; a reload keeps the current
      // list and merges by id.
      if (this.mailFolders == null) {
         existed = false;
         this.mailFolders = new Vector();
      }

      // Groups are read from the data before the cookie, and ensureDefaultGroup runs last so that
      // it sees the merged list.
      this.parseGroups(Codec.get(data, SlotStore.longToKey(500152487014L)));
      this.cookie = Codec.getString(data, SlotStore.longToKey(7308604759745848690L));
      this.ensureDefaultGroup(existed);
   }

   private final void parseGroups(Object list) {
      int size = ((Vector)list).size();

      for(int i = 0; i < size; ++i) {
         Object item = ((Vector)list).elementAt(i);
         Roster channel;
         // Items are matched against each Roster's priority. A match is updated in place with
         // readFrom, and an unknown id appends a new Roster; two items with the same id both land
         // on the same Roster.
         if ((channel = this.findGroupById(Codec.getIntAt(item, 1377))) == null) {
            this.mailFolders.addElement(new Roster(item));
         } else {
            channel.readFrom(item);
         }
      }

   }

   private void ensureDefaultGroup(boolean existed) {
      if (!existed) {
         int order = 0;
         boolean taken;

         // the new group gets the lowest order number not in use
         do {
            // order starts at 1, so 0 is never chosen: priorities 1, 2 and 4 give a new Roster(3),
            // and an empty list gives Roster(1).
            taken = false;
            ++order;
            Enumeration all = this.mailFolders.elements();

            while(all.hasMoreElements()) {
               if (((Roster)all.nextElement()).priority == order) {
                  taken = true;
               }
            }
         } while(taken);

         this.mailFolders.addElement(new Roster(order));
      }
   }

   public final Roster findGroupById(int order) {
      // Returns the first Roster whose priority equals order, or null if there is none.
      Enumeration all = this.mailFolders.elements();

      Roster channel;
      do {
         if (!all.hasMoreElements()) {
            return null;
         }
      } while((channel = (Roster)all.nextElement()).priority != order);

      return channel;
   }

   public final Roster lastGroup() {
      // Throws if mailFolders is empty; buildSnapshot calls it only after at least three groups are
      // counted.
      return (Roster)this.mailFolders.lastElement();
   }

   public final Roster findGroupByName(String key) {
      Enumeration all = this.mailFolders.elements();

      Roster channel;
      do {
         if (!all.hasMoreElements()) {
            return null;
         }
      } while(!(channel = (Roster)all.nextElement()).hasKey(key));

      return channel;
   }

   public final void removeBuddy(String key) {
      // Every folder holding the key loses it from keys, queued and items, and a lastKey equal to
      // it is reset to slot 1201's string.
      int i = this.mailFolderCount();

      while(--i >= 0) {
         Roster channel;
         if ((channel = (Roster)this.mailFolders.elementAt(i)).hasKey(key)) {
            channel.keys.removeElement(key);
            channel.queued.removeElement(key);
            channel.items.remove(key);
            if (key.equals(channel.lastKey)) {
               channel.lastKey = SlotStore.getStr(1201);
            }
         }
      }

   }

   public final Roster defaultGroup() {
      Roster channel;
      // Looks first for the folder whose tier is slot 1385's string, then for slot 1380's; returns
      // null when neither matches.
      return (channel = this.findGroupByLabel(SlotStore.getStr(1385))) != null ? channel : this.findGroupByLabel(SlotStore.getStr(1380));
   }

   private Roster findGroupByLabel(String name) {
      Enumeration all = this.mailFolders.elements();

      Roster channel;
      do {
         if (!all.hasMoreElements()) {
            return null;
         }
      } while(!(channel = (Roster)all.nextElement()).tier.equals(name));

      return channel;
   }

   public final int getCount() {
      return 6;
   }

   public final boolean isEnabled() {
      // onStart and onStop toggle only the first of the three conditions.
      return this.enabled && this.authState != null && this.authState.isComplete();
   }

   public final void onStart() {
      this.enabled = false;
   }

   public final void onStop() {
      this.enabled = true;
   }

   public final int getIndex() {
      // The times from authState are narrowed to int, and a null authState gives 0. getIndex and
      // getOffset feed the recomputation in measureWidth and measureHeight.
      return this.authState != null ? (int)this.authState.getLastTime() : 0;
   }

   public final int getOffset() {
      return this.authState != null ? (int)this.authState.getFirstTime() : 0;
   }

   public final String getName() {
      StringBuffer text = ResourceManager.obtainBuffer();
      // A valid record shows slot 497's text, the city if there is one, and a fixed question.
      // Otherwise it shows slot 496's text, the session label when more than one session exists,
      // the city, and the level's text for levels 1 to 4.
      if (this.authState.valid) {
         text.append(SlotStore.getStr(497));
         String city;
         if (Utility.isValid(city = this.authState.city)) {
            text.append(city).append(". ");
         }

         text.append("Уточнить?");
      } else {
         text.append(SlotStore.getStr(496));
         if (GameEngine.getSessions().size() > 1) {
            text.append(" (").append(this.label).append("). ");
         }

         String city;
         if (Utility.isValid(city = this.authState.city)) {
            text.append(city).append(". ");
         }

         String levelText;
         switch(this.authState.level) {
         case 1:
            levelText = SlotStore.getStr(819);
            break;
         case 2:
            levelText = SlotStore.getStr(820);
            break;
         case 3:
            levelText = SlotStore.getStr(821);
            break;
         case 4:
            levelText = SlotStore.getStr(822);
            break;
         default:
            levelText = null;
         }

         if (Utility.isValid(levelText)) {
            text.append(levelText).append(".");
         }
      }

      return ResourceManager.releaseBuffer(text);
   }

   public final int getSize() {
      return this.authState.getPriority();
   }

   public final boolean isVisible() {
      // This is the same condition sendSubscription checks before sending.
      return this.authState.isComplete() && !this.authState.valid;
   }

   public final int measureWidth(int key) {
      // When the cached key matches, the stored low value is returned; otherwise getLow computes
      // it from the record's two times.
      return this.rateLimiter.hasKey(key) ? this.rateLimiter.low : this.rateLimiter.getLow(key, this.getIndex(), this.getOffset());
   }

   public final int measureHeight(int key) {
      return this.rateLimiter.hasKey(key) ? this.rateLimiter.high : this.rateLimiter.getHigh(key, this.getIndex(), this.getOffset());
   }

   public final void registerTransfer(ResourceManager request) {
      // When offline, nothing is sent or queued. The request's level later decides what
      // completeTransfer does with the reply value.
      if (this.isConnected()) {
         // The request takes the current packetSequence as its id; completeTransfer matches replies on
         // it.
         request.index = this.packetSequence;
         String name = request.label;
         // The 4162 body is the word 1 followed by the request label.
         this.flushStream(GameEngine.buildPacket(this, 4162, (new Buffer()).writeInt(1).writeString(name)));
         this.pendingTransfers.addElement(request);
      }

   }

   private void completeTransfer(int id, String value) {
      int i = this.pendingTransfers.size();

      // Walks backward so that removeElementAt does not skip entries, and continue keeps looking,
      // so several requests sharing one id are all completed. Level 1 sends the value as a kind-7
      // search and stores it with setSessionData. Level 2 puts a ContactRecord prefixed with the
      // value in slot 1483 and posts MapSync event 5. Requests with any other level are only
      // removed.
      while(--i >= 0) {
         ResourceManager request;
         if (id == (request = (ResourceManager)this.pendingTransfers.elementAt(i)).index) {
            this.pendingTransfers.removeElementAt(i);
            int kind;
            if ((kind = request.level) == 1) {
               this.sendCode(value);
               GameEngine.setSessionData(this, value);
               continue;
            }

            if (kind == 2) {
               ContactRecord dialog;
               (dialog = ContactRecord.forEntity(this)).setPrefix(value);
               SlotStore.slots[1483] = dialog;
               MapSync.post(new MapSync(5, null));
            }
         }
      }

   }

   /** Counts offline messages (4125) received; slot 1615 is cleared from the second one on. */
   private int receivedCount;
   /** Set by the map screens (GameEngine.handleConfirm, handleStep) before validate(). */
   public boolean confirmed;
   /** Set when a peer request for this session is shown (GameEngine Object[] event, key 37). */
   public boolean selected;

   /** 4100: the server took the login; the offline messages of this sign-in are counted from 0. */
   private void completeLogin() {
      this.receivedCount = 0;
      GameEngine.redrawNeeded = true;
   }

   /** The account's own location record is complete, so the map can show it (GameEngine.handleConfirm; error 697 otherwise). */
   public final boolean validate() {
      return this.authState.isComplete();
   }

   /** 4101 answer 0x49 (GameEngine.handleMessage): the password is right; the contact list (4151) comes next. */
   public final void accept() {
      // pending 90 follows the 85 set when 4100 arrives.
      this.pending = 90;
      GameEngine.redrawNeeded = true;
   }

   /** 4101 answers 0x41, 0x42, 0x44, after MapSync.report: the sign-in ends, the link is closed. */
   public final void reject() {
      // Closes the session the same way a 4115 packet does.
      this.markClosed();
   }
}
