/*
 * Holds a collapsible group of sync entries owned by a contact roster, with saving, list-view
 * rendering and label-based ordering, and also carries static helpers for a map-region table and
 * for replies to a client's pending requests. The region list lives in SlotStore slot 1555, with
 * further regions in slots 1556 and 1557, so initTables must run before findAt, hasAt, getSelected
 * or loadFromXml use them. loadFromXml rebuilds the list from XML and stores it as an encoded
 * string in string slot 227, which initTables decodes on the next start. Pending requests are
 * Object arrays whose first two elements are the request id and the operation number. executeOp
 * finds one by id, handles the reply for that operation, and drops the request unless the
 * operation expects more replies; several operations queue a follow-up request that carries the
 * same objects on.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseNode implements Rankable {
   /**
    * Roster this node belongs to; its kind goes into the view key, and it computes the indexes
    * returned by getOwnerIndex and lookupIndex.
    */
   public final ContactRoster owner;
   /**
    * getChild casts elements to SyncEntry, so anything passed to addChild must be one; writeTo
    * empties this vector.
    */
   public final Vector children;
   public String label;
   /**
    * Saved by writeTo, chooses the icon in createView and is flipped by toggleCollapsed.
    */
   public boolean collapsed;
   /**
    * Derived from label only by setLabel and compared by rank, so it stays null until setLabel is
    * first called with a non-null label.
    */
   public String sortKey;
   /** Set on the four fixed groups of an account (ContactRoster ctor). */
   public boolean persistent;

   public BaseNode(ContactRoster owner) {
      this.owner = owner;
      this.children = new Vector();
   }

   /**
    * Vector.elementAt throws for an index outside 0..size-1, and the cast throws if the element is
    * not a SyncEntry.
    */
   public final SyncEntry getChild(int index) {
      return (SyncEntry)this.children.elementAt(index);
   }

   /**
    * Writes the child count, each child through its own save, then the collapsed flag; the
    * children are then removed and the vector trimmed, so the node is left empty and a second call
    * writes a count of 0.
    */
   public void writeTo(Buffer out) {
      int count = this.children.size();
      out.writeInt(count);

      for(int i = 0; i < count; ++i) {
         this.getChild(i).save(out);
      }

      out.writeBoolean(this.collapsed);
      this.children.removeAllElements();
      this.children.trimToSize();
   }

   /**
    * Builds a list row keyed '#' + owner kind + '#' + getKind(), using icon 30 when collapsed and
    * 31 otherwise, and keeps this node as the row's payload. A container shows "label
    * (active/total)"; any other node shows "label (count)" when count is zero or more, or the bare
    * label when count is negative.
    */
   public final Layer createView(int count) {
      Layer view = Layer.create(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer()
            .append('#')
            .append(this.owner.kind)
            .append('#')
            .append(this.getKind())))
         .withIcon(this.collapsed ? 30 : 31);
      view.payload = this;
      if (this.isContainer()) {
         Layer text = view.addText(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(this.label).append(' ').append('(')), 1, 0);
         // Counts children that are changed and are neither pending, ignored, leaf nor group.
         int active = 0;
         int index = this.children.size();

         SyncEntry entry;
         while(--index >= 0) {
            entry = this.getChild(index);
            if (entry.changed && !entry.isPending() && !entry.isIgnored() && !entry.isLeaf() && !entry.isGroup()) {
               ++active;
            }
         }

         text = text.addText(Integer.toString(active), 1, 20);
         StringBuffer buffer = ResourceManager.obtainBuffer().append('/');
         int total;
         index = total = this.children.size();

         // hidden, locked, valid and leaf entries don't count towards the total
         while(--index >= 0) {
            entry = this.getChild(index);
            if (!entry.isLeaf() && !entry.isPending() && !entry.isIgnored() && !entry.isGroup()) {
               continue;
            }

            // Example: five children, one a leaf, one pending and changed, and three plain ones of
            // which two are changed, give active 2 and total 3, shown as "(2/3)".
            --total;
         }

         text.addText(ResourceManager.releaseBuffer(buffer.append(total).append(')')), 1, 0);
      } else if (count >= 0) {
         view.addText(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(this.label).append(' ').append('(').append(count).append(')')), 1, 0);
      } else {
         view.addText(this.label, 1, 0);
      }

      return view;
   }

   public int getOwnerIndex() {
      return this.owner.checkRemoveGroup(this);
   }

   /**
    * Returns the constant 4 whatever the new state.
    */
   public int toggleCollapsed() {
      this.collapsed = !this.collapsed;
      return 4;
   }

   public final boolean isExpanded() {
      return !this.collapsed;
   }

   public int lookupIndex(String name) {
      return this.owner.checkAddGroup(this, name);
   }

   public final boolean hasChild(SyncEntry entry) {
      return this.children.contains(entry);
   }

   public abstract boolean isContainer();

   /**
    * Orders by sortKey; both nodes need a non-null sortKey, so setLabel must have run on each, and
    * other must be a BaseNode or the cast throws.
    */
   public final int rank(Rankable other) {
      return this.sortKey.compareTo(((BaseNode)other).sortKey);
   }

   public final void addChild(Object child) {
      this.children.addElement(child);
   }

   public final void removeChild(Object child) {
      this.children.removeElement(child);
   }

   public final void setLabel(String label) {
      // A null argument throws here; an unchanged label leaves sortKey and the GameEngine dirty
      // flag untouched.
      if (!label.equals(this.label)) {
         this.label = label;
         this.sortKey = Utility.toSortKey(label);
         GameEngine.dirty = true;
      }
   }

   public abstract int getKind();

   public final String toString() {
      return this.label;
   }

   /**
    * Slot 1557 is filled by initTables, so this returns null or throws a cast error if that has
    * not run.
    */
   public static MapRegion getSelected() {
      return (MapRegion)SlotStore.slots[1557];
   }

   /**
    * Installs a fresh region list in slot 1555 and a fallback region in slot 1556, reloads the
    * list saved by loadFromXml, then places the selected region with its centre in slot 1557.
    */
   public static final void initTables() {
      Vector regions = ResourceManager.obtainVector();
      SlotStore.slots[1555] = regions;
      MapRegion fallback = new MapRegion(SlotStore.getStr(1146), 4115426L, 7539707L, 4267459L, 7412592L);
      SlotStore.slots[1556] = fallback;

      try {
         // The outer catch covers a missing or undecodable string; the inner one covers a
         // truncated buffer. Regions read before a failure stay in the list, and a failure at
         // either level still reaches the selected-region setup below.
         Buffer stored = ResourceKey.decodeBase64(SlotStore.getStr(227));

         try {
            SlotStore.getVector(1555).removeAllElements();
            int remaining = stored.readSize();

            // readSize gives the number of entries; each MapRegion(Buffer) consumes one entry in
            // the field order written by loadFromXml.
            while(--remaining >= 0) {
               addTable(new MapRegion(stored));
            }
         } catch (Throwable ignored) {
         }
      } catch (Throwable ignored) {
      }

      MapRegion selected = new MapRegion(SlotStore.getStr(1145), 1866877L, 15815124L, 21989606L, 4133096L);
      selected.centerLon = 10848141L;
      selected.centerLat = 8758455L;
      SlotStore.slots[1557] = selected;
   }

   /**
    * Skips a region the list already contains, judged by Vector.contains, which uses equals; a
    * second copy therefore keeps the first one.
    */
   private static void addTable(MapRegion region) {
      Vector regions;
      if (!(regions = SlotStore.getVector(1555)).contains(region)) {
         regions.addElement(region);
      }
   }

   /**
    * Returns null when no region with a state other than -1 contains the point.
    */
   public static final MapRegion findAt(long lon, long lat) {
      MapRegion best = null;
      Vector regions = SlotStore.getVector(1555);
      int index = regions.size();

      // picks the smallest region that contains the point
      MapRegion region;
      while(--index >= 0) {
         // A candidate replaces best only when it is strictly narrower and strictly shorter.
         // Example: with best 10 wide and 10 tall, a region 5 wide and 20 tall is not taken, so
         // the earlier-visited one wins. The scan runs from the end of the list.
         if ((region = (MapRegion)regions.elementAt(index)).contains(lon, lat)
            && region.state != -1
            && (
               null == best
                  || region.right - region.left < best.right - best.left && region.top - region.bottom < best.top - best.bottom
            )) {
            best = region;
         }
      }

      return best;
   }

   /**
    * True when any region contains the point and indexOfStr on its name against string slot 1145
    * is negative; that is the string used to name the selected region in initTables. Unlike
    * findAt, the region state is not checked.
    */
   public static final boolean hasAt(long lon, long lat) {
      Vector regions;
      int index = (regions = SlotStore.getVector(1555)).size();

      MapRegion region;
      do {
         if (--index < 0) {
            return false;
         }
      } while(!(region = (MapRegion)regions.elementAt(index)).contains(lon, lat) || SlotStore.indexOfStr(region.name, 1145) >= 0);

      return true;
   }

   /**
    * Does nothing for a null root or a root without children; otherwise the region list is
    * replaced by what the XML holds.
    */
   public static final void loadFromXml(XmlElement root) {
      if (root != null) {
         Vector nodes;
         if ((nodes = root.children) != null) {
            SlotStore.getVector(1555).removeAllElements();
            // Read before parsing and stored only after the table has been written, so slot 254 is
            // updated only together with slot 227.
            String timestamp = root.getAttribute("timestamp");

            int count = nodes.size();

            for(int i = 0; i < count; ++i) {
               XmlElement node;
               String tag;
               if ((tag = (node = (XmlElement)nodes.elementAt(i)).tagName).equals("regs")) {
                  Vector regs;
                  if ((regs = node.children) != null) {
                     int regCount = regs.size();

                     for(int j = 0; j < regCount; j++) {
                        XmlElement reg;
                        String name = (reg = (XmlElement)regs.elementAt(j)).getAttribute("name");
                        // A missing or non-numeric coordinate, centre or maxz attribute throws a
                        // NumberFormatException that escapes this method, leaving the list with
                        // only the regions parsed so far and nothing stored.
                        long left = Long.parseLong(reg.getAttribute("lp"));
                        long top = Long.parseLong(reg.getAttribute("tp"));
                        long right = Long.parseLong(reg.getAttribute("rp"));
                        long bottom = Long.parseLong(reg.getAttribute("bp"));
                        MapRegion region = new MapRegion(name, left, top, right, bottom);
                        region.id = reg.getAttribute("id");
                        region.centerLon = Long.parseLong(reg.getAttribute("clon"));
                        region.centerLat = Long.parseLong(reg.getAttribute("clat"));
                        region.maxZoom = Integer.parseInt(reg.getAttribute("maxz"));
                        addTable(region);
                     }
                  }
               } else if (tag.equals("points")) {
                  // Point entries go to BackgroundTask; only "regs" and "points" children are
                  // read, and other tags are ignored.
                  BackgroundTask.loadEntries(1, node, true);
               }
            }

            // stores the region table so initTables can restore it
            try {
               // Cleared first so a failure while writing leaves no stale table for initTables.
               SlotStore.clearStr(227);
               Buffer out;
               Vector regions;
               int size;
               (out = new Buffer()).writeShort(size = (regions = SlotStore.getVector(1555)).size());

               // Field order must match what the MapRegion buffer constructor reads in initTables.
               for(int i = 0; i < size; ++i) {
                  MapRegion region = (MapRegion)regions.elementAt(i);
                  out.writeString(region.name)
                     .writeLong(region.left)
                     .writeLong(region.top)
                     .writeLong(region.right)
                     .writeLong(region.bottom)
                     .writeString(region.id)
                     .writeLong(region.centerLon)
                     .writeLong(region.centerLat)
                     .writeInt(region.maxZoom);
               }

               SlotStore.putObject(227, (Object)out.encode());
               if (timestamp != null) {
                  SlotStore.putObject(254, (Object)timestamp);
               }
            } catch (Throwable e) {
               // On failure the timestamp is cleared too, so it never describes a table that was
               // not saved.
               SlotStore.clearStr(254);
            }
         }
      }
   }

   /**
    * Drops every pending request whose id element equals code. The backward scan keeps unvisited
    * indexes valid after removeElementAt.
    */
   public static final void removeByCode(Client client, int code) {
      Vector pending;
      int index = (pending = client.pendingRequests).size();

      while(--index >= 0) {
         if (((Integer)((Object[])pending.elementAt(index))[0]).intValue() == code) {
            pending.removeElementAt(index);
         }
      }

   }

   /**
    * Matches the reply to a pending request by id, scanning from the end so the newest request
    * with that id wins, and returns quietly when none matches. Bit 0 of flags set means more
    * replies follow for operations 6 and 7.
    */
   public static final void executeOp(Client client, Buffer in, int requestId, int flags) {
      Vector pending;
      int index = (pending = client.pendingRequests).size();

      Object[] request;
      do {
         if (--index < 0) {
            return;
         }
      } while(((Integer)(request = (Object[])pending.elementAt(index))[0]).intValue() != requestId);

      // cleared when the request expects further replies
      int remove = 1;
      int status;
      // request[1] is the operation number; the elements from index 2 on are its arguments, laid
      // out differently per operation.
      switch((Integer)request[1]) {
         case 0:
            // A status short of 0 means success; other values go to MapSync with the request.
            if ((status = in.readShort()) == 0) {
               ((Widget)request[2]).setName((String)request[3]);
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 1:
            if ((status = in.readShort()) == 0) {
               ((ListEntry)request[2]).setLabel((String)request[3]);
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 2:
            if ((status = in.readShort()) == 0) {
               client.removeGroup((ListEntry)request[2]);
               client.queue(GameEngine.buildSyncPacket(client));
            } else {
               MapSync.logProgress(request, status);
            }
            break;
         case 3:
            if ((status = in.readShort()) == 0) {
               client.queue(GameEngine.buildStopPacket(client));
            } else {
               MapSync.post((Object)ResourceManager.releaseBuffer(ResourceManager.obtainBuffer()
                  .append(SlotStore.getStr(459))
                  .append(SlotStore.getStr(447))
                  .append(status)));
            }
            break;
         case 4:
            if ((status = in.readShort()) == 0) {
               String name = (String)request[2];
               // request[3] holds the group id and request[2] its name.
               client.addGroup(new ListEntry(client, ((Integer)request[3]).intValue(), name));
               client.queue(GameEngine.buildSyncPacket(client));
            } else {
               MapSync.logStop(request, status);
            }
            break;
         case 5:
            if ((status = in.readShort()) == 0) {
               client.deleteContact((Widget)request[2], true);
               client.queue(GameEngine.buildStopPacket(client));
            } else {
               MapSync.logProgress(request, status);
            }
            break;
         case 6: {
            // 1 when bit 0 of flags is clear, meaning this reply completes the list.
            int complete = (flags & 1) == 0 ? 1 : 0;
            in.skip(1);
            Vector loaded = ResourceManager.obtainVector();
            // Each item is a UTF name followed by group id, item id, type and the byte length of
            // its field area, which the type cases consume exactly.
            int itemCount = in.readShort();

            for(int i = 0; i < itemCount; i++) {
               String name = in.readUtf();
               int groupId = in.readShort();
               int itemId = in.readShort();
               int type = in.readShort();
               int length = in.readShort();
               switch(type) {
                  case 0: {
                     String displayName = name;
                     boolean flagged = false;
                     int fieldLength;

                     // each field is a tag followed by a length-prefixed value
                     for(; length > 0; length -= fieldLength + 4) {
                        int tag = in.readShort();
                        // peekShort reads the field length without consuming it. readUtf is relied
                        // on to consume both that length and the text, and skip(fieldLength + 2)
                        // covers the length short plus the value, so each field uses fieldLength +
                        // 4 bytes including its tag. Example: a 6-byte value takes 10 of the
                        // remaining length.
                        fieldLength = in.peekShort(0);
                        if (tag == 305) {
                           displayName = in.readUtf();
                        } else {
                           if (tag == 102) {
                              flagged = true;
                           }

                           in.skip(fieldLength + 2);
                        }
                     }

                     // Tag 305 overrides the display name, which otherwise equals the item name;
                     // tag 102 anywhere marks the widget flagged.
                     loaded.addElement(new Widget(client, itemId, groupId, name, displayName, flagged));
                     break;
                  }
                  case 1:
                     // Group id 0 is not added as a group.
                     if (groupId != 0) {
                        client.groups.addElement(new ListEntry(client, groupId, name));
                     }

                     in.skip(length);
                     break;
                  case 2:
                     // Types 2, 3 and 14 record the item id by name; the complete step below
                     // copies these ids onto contacts by their contactNumber.
                     client.primaryByName.put(name, ResourceKey.boxSmallInt(itemId));
                     in.skip(length);
                     break;
                  case 3:
                     client.secondaryByName.put(name, ResourceKey.boxSmallInt(itemId));
                     in.skip(length);
                     break;
                  case 4: {
                     int fieldLength;
                     for(; length > 0; length -= fieldLength + 4) {
                        // Unlike type 0, the length short is consumed before the skip; tag 202
                        // marks this item as the profile item.
                        if (in.readShort() == 202) {
                           client.profileItemId = itemId;
                        }

                        in.skip(fieldLength = in.readShort());
                     }
                     break;
                  }
                  case 14:
                     client.tertiaryByName.put(name, ResourceKey.boxSmallInt(itemId));
                     in.skip(length);
                     break;
                  default:
                     in.skip(length);
                     break;
               }
            }

            client.itemCount = itemCount;
            int loadedIndex = loaded.size();

            // puts every loaded widget into the group with its id
            while(--loadedIndex >= 0) {
               // The widget's offset holds the group id given to its constructor; a widget whose
               // group id matches no group sequence is not added anywhere.
               Widget widget = (Widget)loaded.elementAt(loadedIndex);
               int groupId = widget.offset;
               int groupIndex = client.groups.size();
               BaseNode group;
               while(true) {
                  if (--groupIndex < 0) {
                     group = null;
                     break;
                  }

                  ListEntry entry = (ListEntry)client.getGroup(groupIndex);
                  if (entry.sequence == groupId) {
                     group = entry;
                     break;
                  }
               }

               if (null != group) {
                  // The backward scan over loaded plus appending means each group's new children
                  // end up in reverse arrival order.
                  group.addChild(widget);
               }
            }

            // Runs only on the final reply: it sends the follow-up packets, copies the per-name
            // ids onto contacts and sets both progress values to 100.
            if (complete != 0) {
               client.send(GameEngine.buildPacket(client, 4871, null));
               int profileItemId;
               if ((profileItemId = client.profileItemId) != 0) {
                  client.send(RecordCache.buildPacket(client, profileItemId));
               }

               client.send(GameEngine.buildPacket(client, 258, new Buffer().writeCode(1014)));
               client.send(client.track(new Object[]{
                  GameEngine.buildPacket(client, 5378, new Buffer().writeShort(1).writeShort(10).writeShortLE(8).writeInt(client.localId).writeShortLE(60).writeShort(0)),
                  ResourceKey.boxSmallInt(8)
               }));
               Enumeration widgets = client.contacts.elements();

               while(widgets.hasMoreElements()) {
                  Widget widget = (Widget)widgets.nextElement();
                  Object value;
                  if (null != (value = client.primaryByName.get(widget.contactNumber))) {
                     widget.primary = (Integer)value;
                  }

                  if (null != (value = client.secondaryByName.get(widget.contactNumber))) {
                     widget.secondary = (Integer)value;
                  }

                  if (null != (value = client.tertiaryByName.get(widget.contactNumber))) {
                     widget.tertiary = (Integer)value;
                  }
               }

               // Cleared so the next full list starts with empty maps.
               client.primaryByName.clear();
               client.secondaryByName.clear();
               client.tertiaryByName.clear();
               // Sent only when no groups arrived.
               if (client.groups.size() == 0) {
                  client.send(ResourceKey.buildRequest(client, SlotStore.longToKey(30506441440650567L)));
               }

               client.loadProgress = 100;
               client.syncProgress = 100;
            }

            ResourceManager.recycleVector(loaded);
            // A partial reply leaves the request pending for the next part.
            remove = complete;
            break;
         }
         case 7: {
            in.skip(10);
            // Replies whose value after the 10 skipped bytes is not 2010 are not parsed, and the
            // request is removed.
            if (in.readUShort() == 2010) {
               in.readUShort();
               int section = in.readUShort();
               in.readByte();
               ContactRecord record;
               // The record under construction is kept in slot 1480 across partial replies and
               // created on the first one.
               if ((record = (ContactRecord)SlotStore.slots[1480]) == null) {
                  SlotStore.slots[1480] = record = ContactRecord.forEntity(client);
               }

               switch(section) {
                  case 200: {
                     String firstName;
                     ContactRecord named = record.setFirstName(firstName = in.readString()).setLastName(in.readString()).setMiddleName(in.readString()).setPrefix(in.readString()).setSuffix(in.readString());
                     in.readString();
                     named.setNickname(in.readString()).setTitle(in.readString()).setCompany(in.readString()).setDepartment(in.readString());
                     // The first name becomes the client display name only when request[2] equals
                     // the client's own localId.
                     if (client.localId == ((Integer)request[2]).intValue()) {
                        client.setDisplayName(firstName);
                     }
                     break;
                  }
                  case 220: {
                     ContactRecord dated = record.setOrdinal(in.readUShort()).setTitleByCode(in.readByte()).setLocation(in.readString());
                     int year = in.readUShort();
                     byte day = in.readByte();
                     byte month = in.readByte();
                     // Month is zero-based here, hence month + 1; a negative month leaves the
                     // birthday unset. The string is month/day/year.
                     if (month >= 0) {
                        dated.setBirthday(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(Utility.pad2(month + 1)).append('/').append(Utility.pad2(day))
                              .append('/').append(year)));
                     }
                     break;
                  }
                  case 230:
                     record.setAbout(in.readString());
                     break;
                  default:
                     break;
               }

               int complete;
               if ((complete = (flags & 1) == 0 ? 1 : 0) != 0) {
                  // On the last reply the finished record moves to slot 1479 and slot 1480 is
                  // cleared, so the next lookup starts a new record.
                  SlotStore.slots[1479] = SlotStore.slots[1480];
                  SlotStore.clearSlot(1480);
               }

               remove = complete;
            }
            break;
         }
         case 8: {
            // The post-increment tests the old count, so 1615 is set to 0 on every call after the
            // first.
            if (0 != client.statusQueries++) {
               SlotStore.putInt(1615, 0);
            }

            in.skip(10);
            int kind = in.readUShort();
            in.readUShort();
            switch(kind) {
               case 65: {
                  int senderId = in.readInt();
                  int year = in.readUShort();
                  byte month = in.readByte();
                  byte day = in.readByte();
                  byte hour = in.readByte();
                  byte minute = in.readByte();
                  // days since 1970 from the sent date
                  int february = year % 4 == 0 && year != 2000 ? 29 : 28;
                  // Counts whole days from 1970 to the given year plus the day of the month; the
                  // loop below adds the lengths of the months before month.
                  int days = (year - 1970) * 365 + (year - 1968) / 4 + day + 28 - february;
                  if (year >= 2000) {
                     days--;
                  }

                  byte[] monthLengths = SlotStore.getBytes(1076);

                  // The month lengths come from byte slot 1076, with index 1 replaced by the
                  // February length computed above.
                  for(int m = 0; m < month - 1; m++) {
                     days += m == 1 ? (byte)february : monthLengths[m];
                  }

                  // Milliseconds since the epoch with minute precision. Example: hour 2 and minute
                  // 30 add 9000 seconds, which is 9,000,000 ms.
                  long time = 1000L * (86400L * days + hour * 3600 + minute * 60);
                  in.readShort();
                  // Messages from sender 1004 are read up to the short but not stored.
                  if (senderId != 1004) {
                     String text = in.readLongString();
                     client.setContactStatus(Integer.toString(senderId), time, text);
                  }

                  // The request stays pending so later status messages still match.
                  remove = 0;
                  break;
               }
               case 66: {
                  // Kind 66 sets 1615 to 1, queues one more packet and is the only kind that ends
                  // the request.
                  SlotStore.putInt(1615, 1);
                  Buffer body = new Buffer().writeShort(1).writeShort(10).writeShortLE(8).writeInt(client.localId).writeShortLE(62);
                  client.queue(GameEngine.buildPacket(client, 5378, body.writeShort(0)));
                  break;
               }
               default:
                  remove = 0;
                  break;
            }
            break;
         }
         case 9: {
            // Records gather in the vector in slot 1481 across replies, so that slot must hold a
            // vector before this operation runs.
            Vector records = SlotStore.getVector(1481);
            in.skip(10);
            if (in.readUShort() == 2010) {
               in.readUShort();
               int section;
               // Only sections 420 and 430 followed by a byte of 10 carry a record; other replies
               // add nothing.
               if ((420 == (section = in.readUShort()) || 430 == section) && in.readByte() == 10) {
                  in.readShort();
                  ContactRecord record = ContactRecord.forEntity(client).setCodeValue(in.readInt()).setFirstName(in.readString()).setLastName(in.readString()).setMiddleName(in.readString()).setPrefix(in.readString());
                  in.readByte();
                  records.addElement(record.setTypeValue(in.readUShort()).setTitleByCode(in.readByte()).setOrdinal(in.readUShort()));
               }

               // 430 marks the last record of the list
               if (section != 430) {
                  remove = 0;
               } else {
                  // The finished list moves to slot 1482 and slot 1481 is cleared.
                  SlotStore.slots[1482] = SlotStore.getVector(1481);
                  SlotStore.clearSlot(1481);
               }
            }
            break;
         }
         case 10:
            // Operations 10 to 13 form a chain that moves the widget at index 2 from the group at
            // index 3 to the group at index 4. Each success queues the next operation with the
            // same three objects in the same places, and the local move happens only in operation
            // 13.
            if ((status = in.readShort()) == 0) {
               Widget widget = (Widget)request[2];
               ListEntry group = (ListEntry)request[3];
               Object extra = request[4];
               client.queue(client.track(new Object[]{GameEngine.buildPacket(client, 4873, group.buildRecord(group.label, widget.index, -1)), ResourceKey.boxSmallInt(11), widget, group, extra}));
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 11:
            if ((status = in.readShort()) == 0) {
               Widget widget = (Widget)request[2];
               Object extra = request[3];
               ListEntry group = (ListEntry)request[4];
               client.queue(client.track(new Object[]{GameEngine.buildPacket(client, 4872, widget.buildPacket(4, widget.name, group.sequence)), ResourceKey.boxSmallInt(12), widget, extra, group}));
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 12:
            if ((status = in.readShort()) == 0) {
               Widget widget = (Widget)request[2];
               Object extra = request[3];
               ListEntry group = (ListEntry)request[4];
               client.queue(client.track(new Object[]{GameEngine.buildPacket(client, 4873, group.buildRecord(group.label, -1, widget.index)), ResourceKey.boxSmallInt(13), widget, extra, group}));
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 13:
            if ((status = in.readShort()) == 0) {
               Widget widget = (Widget)request[2];
               ((ListEntry)request[3]).removeChild(widget);
               ListEntry target = (ListEntry)request[4];
               target.addChild(widget);
               // The widget's offset now carries the new group's sequence, matching how operation
               // 6 links widgets to groups.
               widget.offset = target.sequence;
               client.queue(GameEngine.buildStopPacket(client));
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 14:
            // Operations 14, 15 and 16 form a chain: index 2 is the widget name, 3 its display
            // name, 4 the group, 5 the item id and 6 a name passed on to the final rename.
            if ((status = in.readShort()) == 0) {
               ListEntry group = (ListEntry)request[4];
               client.queue(client.track(new Object[]{GameEngine.buildPacket(client, 4873, group.buildRecord(group.label, -1, ((Integer)request[5]).intValue())),
                  ResourceKey.boxSmallInt(15), request[2], request[3], group, request[5], request[6]}));
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 15:
            if ((status = in.readShort()) == 0) {
               ListEntry group = (ListEntry)request[4];
               Object itemId = request[5];
               // Created flagged and added to the group only after the server accepts operation
               // 15; operation 16 finds it at index 7.
               Widget widget = new Widget(client, ((Integer)itemId).intValue(), group.sequence, (String)request[2], (String)request[3], true);
               group.addChild(widget);
               client.queue(GameEngine.buildStopPacket(client));
               client.queue(GameEngine.buildStartPacket(client));
               client.queue(client.track(new Object[]{GameEngine.buildPacket(client, 4873, widget.buildPacket(5, widget.name, widget.offset)), ResourceKey.boxSmallInt(16), request[2], request[3],
                  request[4], request[5], request[6], widget}));
               client.queue(GameEngine.buildStopPacket(client));
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 16:
            if ((status = in.readShort()) == 0) {
               client.queue(GameEngine.buildStopPacket(client));
               client.queue(MapSync.buildRenameRequest(client, (Widget)request[7], (String)request[6]));
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 17:
            // Keeps only the low 16 bits. Example: a sequence of 70000 stores 4464.
            client.ackedSequence = client.sequence & 65535;
            break;
         case 18:
            if ((status = in.readShort()) == 0) {
               ((Widget)request[2]).setBonus(((Integer)request[3]).intValue(), ((Integer)request[4]).intValue());
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 19:
            // Same as operation 18 but passes 0 as the second value.
            if ((status = in.readShort()) == 0) {
               ((Widget)request[2]).setBonus(((Integer)request[3]).intValue(), 0);
            } else {
               MapSync.logStart(request, status);
            }
            break;
         case 20:
            // Success needs no handling; only a failure status posts a message.
            if ((status = in.readShort()) != 0) {
               MapSync.post((Object)ResourceManager.releaseBuffer(ResourceManager.obtainBuffer()
                  .append(SlotStore.getStr(460))
                  .append(SlotStore.getStr(447))
                  .append(status)));
            }
            break;
         case 21: {
            in.skip(10);
            if (in.readUShort() == 2010) {
               in.readUShort();
               int section;
               if ((420 == (section = in.readUShort()) || 430 == section) && in.readByte() == 10) {
                  in.readShort();
                  ContactRecord record = ContactRecord.forEntity(client).setCodeValue(in.readInt()).setFirstName(in.readString()).setLastName(in.readString()).setMiddleName(in.readString()).setPrefix(in.readString());
                  in.readByte();
                  ContactRecord updated = record.setTypeValue(in.readUShort()).setTitleByCode(in.readByte()).setOrdinal(in.readUShort());
                  SyncEntry entry;
                  // The contact is looked up by record field 60, and a record with no matching
                  // contact changes nothing.
                  if (null != (entry = (Widget)client.contacts.get(updated.getFieldValue(60)))) {
                     entry.setName(updated.getDisplayName());
                  }
               }

               // As in operation 9, the request stays pending until section 430 arrives.
               if (section != 430) {
                  remove = 0;
               }
            }
            break;
         }
         default:
            break;
      }

      // index still points at the matched request because nothing above adds to or removes from
      // the pending list before this line.
      if (remove != 0) {
         pending.removeElementAt(index);
      }

   }
}
