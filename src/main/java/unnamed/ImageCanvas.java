package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas {
  public Image image;
  public Graphics graphics;
  public Font font;
  public static int totalBytes;

  public ImageCanvas() {}

  public ImageCanvas(Graphics graphics) {
    this.graphics = graphics;
  }

  public ImageCanvas(Image image) {
    this.image = image;
  }

  public ImageCanvas(int style, int size) {
    font = Font.getFont(64, style, size);
  }

  public final ImageCanvas setColor(int color) {
    graphics.setColor(color);
    return this;
  }

  public final ImageCanvas setPaletteColor(int index) {
    graphics.setColor(SlotStore.getInt(5284 + (index << 3) + SlotStore.getInt(72)));
    return this;
  }

  public final ImageCanvas setClip(int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
    return this;
  }

  public final ImageCanvas drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
    return this;
  }

  public final ImageCanvas fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
    return this;
  }

  public final ImageCanvas drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
    return this;
  }

  public final ImageCanvas setFont(ImageCanvas source) {
    graphics.setFont(source.font);
    return this;
  }

  public final ImageCanvas drawString(String text, int x, int y, int anchor) {
    // only rows inside the visible area are drawn
    if (y > 0 && y < SlotStore.getInt(1692))
      graphics.drawString(text, x, y, anchor);
    return this;
  }

  public final int measureWidth(String text) {
    if (text != null)
      return font.stringWidth(text);
    else
      return 0;
  }

  public final int measureSubstring(String text, int offset, int length) {
    if (length > 0)
      return font.substringWidth(text, offset, length);
    else
      return 0;
  }

  public final ImageCanvas drawSprite(int packed, int cx, int cy) {
    int v = packed >>> 16;
    if (v != 0)
      return drawSprite(packed & 0xFFFF, cx, cy).drawSprite(v, cx, cy);
    else if ((packed & 0x4000) != 0 && SlotStore.getBool(1699))
      return this;

    Graphics g = graphics;
    int ox = cx, oy = cy;
    packed &= ~0x4000;

    int oldClipX, oldClipY, oldClipWidth, oldClipHeight;
    int dw;

    if ((oldClipX = g.getClipX()) - ox < 16 && (oldClipY = g.getClipY()) - oy < 16 && (dw = oldClipX - ox + (oldClipWidth = g.getClipWidth())) > 0 && oldClipY - oy + (oldClipHeight = g.getClipHeight()) > 0) {
      int w = Utility.min(dw, 16);
      int h = Utility.min(oldClipY - oy + oldClipHeight, 16);

      // low tile ids come from the byte table, the rest from the short table
      int sprRaw;
      if (packed <= 317)
        sprRaw = 0xFF & SlotStore.getBytes(292)[packed];
      else
        sprRaw = ((short[]) SlotStore.slots[293])[packed - 318];
      int spr = sprRaw >> 4;
      int xx = ((sprRaw &= 0xF) & 0x3) << 4, yy = (sprRaw >> 2) << 4;

      if ((dw = oldClipX - ox) > 0) {
        w -= dw;
        ox = oldClipX;
        xx += dw;
      }

      if (w > 0) {
        if ((dw = oldClipY - oy) > 0) {
          h -= dw;
          oy = oldClipY;
          yy += dw;
        }

        if (h > 0) {
          g.setClip(ox, oy, w, h);
          g.drawImage(ResourceManager.getImage(spr), ox - xx, oy - yy, 20);
          g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
      }
    }

    return this;
  }

  public static final int tileSizeFor(int type) {
    if (type == 0xF7) return 6;
    return 16;
  }

  public static final int processResponse(Object[] args) {
    SlotStore.clearSlot(1433);
    String op = (String) args[20];
    if (op != null) {
      if (Utility.toInt((Object) op) == 0) {
        String token;
        int errorCode = GameEngine.addContactEntry(0, null, token = (String) args[7], (String) args[9]);
        if (0 != errorCode)
          return GameEngine.showError(errorCode);
        else {
          GameEngine.connectNewAccount(GameEngine.findContactByName(token));
          return 4;
        }
      } else if (Utility.toInt((Object) op) == 4004) {
        args[21] = ResourceKey.boxSmallInt(-1);
      }
    }

    SlotStore.slots[1433] = args;
    return 164;
  }

  public static final void initFromArgs() {
    Object[] args = (Object[]) SlotStore.slots[1433];
    SlotStore.clearSlot(1433);

    String token = (String) args[7];
    int idx = token.indexOf(64);
    String domain;
    if (idx >= 0) {
      domain = token.substring(idx);
      token = token.substring(0, idx);
    } else domain = SlotStore.getStr(1201);

    String domainList = SlotStore.getStr(731);
    Vector vDomain = null;
    int domainIndex = 0;

    vDomain = Utility.splitOn(domainList, '\u0000');
    for (int i = vDomain.size(); --i >= 0;)
      if (domain.equals(vDomain.elementAt(i)))
        domainIndex = i;

    ResourceManager.recycleVector(vDomain);

    SlotStore.slots[1505] = args[3];
    SlotStore.slots[1506] = args[4];
    SlotStore.slots[1507] = args[5];
    SlotStore.slots[1453] = token;
    SlotStore.putInt(1639, domainIndex);
    SlotStore.slots[1454] = args[9];
    SlotStore.slots[1446] = args[10];
    SlotStore.putInt(4667, ((Integer) args[11]).intValue());
    SlotStore.slots[1449] = args[12];
    SlotStore.slots[1450] = args[13];
    SlotStore.slots[1460] = args[14];
    SlotStore.slots[1461] = args[15];
    SlotStore.putInt(1653, ((Integer) args[16]).intValue());
    SlotStore.putInt(1652, ((Integer) args[17]).intValue());
    SlotStore.putInt(1655, ((Integer) args[18]).intValue());
    SlotStore.putInt(1646, ((Integer) args[19]).intValue());
    SlotStore.slots[1459] = args[20];
    SlotStore.putInt(1645, ((Integer) args[21]).intValue());

    Factory.showScreen(Factory.createScreen(4767));
    String op = SlotStore.getStr(1459);
    if (op != null) {
      int code = Utility.toInt((Object) op);
      int titleId = code == 78 ? 888 : code == 101 ? 889 : code == 114 ? 890 : code == 150 ? 891 : code == 152 ? 892 : code == 154 ? 893 : code == 155 ? 894 : code == 175 ? 895 : code == 555 ? 896 : code == 573 ? 897 : code == 4003 ? 898 : code == 4004 ? 899 : code == 5005 ? 900 : 901;
      String title = SlotStore.getStr(titleId);
      // codes without their own text get the number appended to the generic text
      GameEngine.showTextError(titleId != 901 ? title : new StringBuffer().append(title).append(code).toString());
    } else GameEngine.clearScreen();
  }

  public static final Vector splitTokens(String s) {
    Vector out = ResourceManager.obtainVector();
    if (!isMultiPart(s)) {
      out.addElement(s);
    } else {
      try {
        int start = 0;
        int pos = 0;
        int f;

        while ((f = s.indexOf(SlotStore.getStr(1142), start)) >= 0) {
          pos = f;
          if (start != f) out.addElement(s.substring(start, f));
          start = s.indexOf(32, f);
          if (start < 0) {
            out.addElement(s.substring(f, s.length()));
            break;
          } else {
            out.addElement(s.substring(f, start));
          }
        }

        int ns = s.indexOf(32, pos);
        if (ns >= 0) out.addElement(s.substring(ns));
      } catch (Throwable ex) {
      } finally {
        return out;
      }
    }

    return out;
  }

  public static final String decodeUtf8Text(String input) {
    try {
      String value;
      if (isFullFormat(input)) {
        int start = SlotStore.indexOfKey(input, 1031040294);
        int offset = SlotStore.indexOfKey(input, 1031302438) + 4;
        int end = input.indexOf(SlotStore.intToKey(1031302438), offset);
        value = (end < 0) ? input.substring(start + 4) : input.substring(start + 4, end);
        if (value.equals(SlotStore.intToKey(1094795585)))
          return SlotStore.getStr(1201);
        value = replaceAll(value, 1135, 1139);
        value = replaceAll(value, 1136, 1140);
        value = replaceAll(value, 1137, 1141);
        Buffer buf = ResourceKey.decodeBase64(value);
        int c2 = 0, c3 = 0, c4 = 0;
        StringBuffer sb = ResourceManager.obtainBuffer();

        while (buf.length > 0) {
          int c1 = buf.readUnsignedByte();
          if (c1 > 127) c2 = buf.readUnsignedByte();
          if (c1 > 223) c3 = buf.readUnsignedByte();
          if (c1 > 239) c4 = buf.readUnsignedByte();

          if (c1 < 128) {
            sb.append((char) c1);
          } else if (c1 < 224) {
            sb.append((char) (((c1 - 192) << 6) + (c2 - 128)));
          } else if (c1 < 240) {
            sb.append((char) (((c1 - 224) << 12) + ((c2 - 128) << 6) + (c3 - 128)));
          } else {
            int cp = (((c1 - 240) << 18) + ((c2 - 128) << 12) + ((c3 - 128) << 6) + (c4 - 128)) - 0x10000;
            sb.append((char) (0xD800 + (cp >> 10))).append((char) (0xDC00 + (cp & 0x3FF)));
          }
        }

        return ResourceManager.releaseBuffer(sb);
      } else if (isPartialFormat(input)) {
        value = SlotStore.getStr(1134);
        return value;
      }
    } catch (Throwable ex) {
    }

    return null;
  }

  public static final String extractFirstField(String input) {
    String res;

    try {
      if (isFullFormat(input))
        res = input.substring(SlotStore.indexOfKey(input, 1031302438) + 4, SlotStore.indexOfKey(input, 1031367974));
      else if (isPartialFormat(input))
        res = input.substring(SlotStore.indexOfKey(input, 4028451) + 3, SlotStore.indexOfKey(input, 4028710));
      else res = null;
      return res;
    } catch (Throwable ex) {
    }

    return null;
  }

  public static final String extractSecondField(String input) {
    try {
      String res;
      if (isFullFormat(input)) res = input.substring(SlotStore.indexOfKey(input, 1031367974) + 4, SlotStore.indexOfKey(input, 1031040294));
      else if (isPartialFormat(input))
        res = input.substring(SlotStore.indexOfKey(input, 4028710) + 3, SlotStore.indexOfKey(input, 4028966));
      else return null;
      return res;
    } catch (Throwable ex) {
    }

    return null;
  }

  public static final String extractLastField(String input) {
    try {
      return input.substring(SlotStore.indexOfKey(input, 4028966) + 3, SlotStore.indexOfStr(input, 1143));
    } catch (Throwable ex) {
    }

    return null;
  }

  private static final boolean containsDelimiter(String s) {
    return (SlotStore.indexOfStr(s, 1142) >= 0) ? true : false;
  }

  public static final boolean containsToken(String s, int codeId) {
    return (SlotStore.indexOfStr(s, codeId) >= 0) ? true : false;
  }

  private static final boolean containsKey(String text, int key) {
    return (SlotStore.indexOfKey(text, key) >= 0) ? true : false;
  }

  public static final boolean isMultiPart(String s) {
    if (containsDelimiter(s)) {
      if (containsKey(s, 4028451) && containsKey(s, 4028710) && containsKey(s, 4028966)) return true;
      if (containsKey(s, 1031302438) && containsKey(s ,1031367974) && containsKey(s, 1031040294)) return true;
    }

    return false;
  }

  private static boolean isFullFormat(String s) {
    if (containsDelimiter(s) && containsKey(s, 4028451) && containsKey(s, 4028710) && containsKey(s, 4028966) && containsKey(s, 1031302438) && containsKey(s ,1031367974) && containsKey(s, 1031040294)) return true;
    return false;
  }

  private static boolean isPartialFormat(String s) {
    if (containsDelimiter(s) && containsKey(s, 4028451) && containsKey(s, 4028710) && containsKey(s, 4028966) && !containsKey(s, 1031302438) && !containsKey(s ,1031367974) && !containsKey(s, 1031040294)) return true;
    return false;
  }

  public static final String replaceAll(String input, int firstCode, int secondCode) {
    String first = SlotStore.getStr(firstCode);
    int idx = input.indexOf(first);
    if (idx < 0) return input;

    String second = SlotStore.getStr(secondCode);
    StringBuffer sb = ResourceManager.obtainBuffer();
    int iter = 0;

    while ((idx = input.indexOf(first, iter)) >= 0) {
      sb.append(input.substring(iter, idx)).append(second);
      iter = idx + first.length();
    }

    return ResourceManager.releaseBuffer(sb.append(input.substring(iter)));
  }

  public static final void dispatchMessage(ProtocolSession session, Buffer inbound, long time) {
    String sender;
    String msg = null;
    String packedText = null;
    boolean dock = false;

    int flags = inbound.readInt();
    int flagset = inbound.readInt();
    sender = inbound.readString();
    sender = sender.toLowerCase();

    String val = inbound.readStringFlag(flagset & 0x200008);
    if ((flagset & 0x8) == 0) {
      String body = stripTags(val);
      StringBuffer sb = ResourceManager.obtainBuffer();

      String tagPart1 = SlotStore.getStr(1027);
      String tagPart2 = SlotStore.longToKey(43144899748128L);
      String tagPart3 = SlotStore.getStr(1028);

      int pivot;

      for (int i = 0; i < body.length(); i = pivot + 9) {
        int pos;

        if ((pos = body.indexOf(tagPart1, i)) < 0) {
          sb.append(body.substring(i));
          break;
        }

        sb.append(body.substring(i, pos));
        int textStart;
        if ((textStart = body.indexOf(tagPart2, pos + 10)) < 0) break;
        textStart += 6;
        if ((pivot = body.indexOf(tagPart3, textStart)) < 0) break;
        sb.append(body.substring(textStart, pivot));
      }

      msg = ResourceManager.releaseBuffer(sb);
    } else {
      Buffer packed = ResourceKey.decodeBase64(val);
      int packedFlag = flagset & 0x200000;
      int chunkCount = packed.readInt();
      if (chunkCount < 0 || chunkCount > packed.length) {
        packed.release();
        return;
      }
      String[] chunks = new String[chunkCount];

      for (int i = 0; i < chunks.length; i++)
        chunks[i] = packed.readStringFlag(packedFlag);
      packed.release();

      packedText = chunks[1];
    }

    if ((flagset & 0x80) != 0) inbound.readString();
    if ((flagset & 0x400000) != 0) {
      if ((flagset & 0x4400) != 0) return;

      inbound.readInt();
      int code = inbound.readInt();

      switch (code) {
        case 1:
          {
            return;
          }
        case 2:
          {
            inbound.readValue(null);
            inbound.readInt();
            Vector contacts = ResourceManager.obtainVector();
            for (int to = inbound.readInt(); --to >= 0; ) {
              contacts.addElement(inbound.readString());
            }
            SlotStore.slots[1482] = contacts;
            return;
          }
        case 4:
          {
            return;
          }
        case 0:
          {
            session.deliverText(sender, msg, inbound.readValue(null), inbound.readString(), time);
            return;
          }
        case 5:
          {
            session.deliverText(sender, SlotStore.getStr(1038), inbound.readValue(null), inbound.readString(), time);
            return;
          }
        case 3:
          {
            String id = SlotStore.getStr(1037);
            inbound.readValue(null);
            session.deliverData(sender, id, inbound.readString(), inbound, time);
            return;
          }
      }

      return;
    }

    dock = ((flagset & 0x800) != 0);
    boolean public_ = ((flagset & 0x2000) != 0);

    if ((flagset & 0x4) == 0) {
      String target = (public_ || dock) ? SlotStore.getStr(1035) : sender;
      session.flush(GameEngine.buildPacket(session, 4113, new Buffer().setText(target).writeInt(flags)));
    }

    if (public_) {
      String target = sender;

      SyncEntry found = null;

      for (Enumeration en = session.contacts.elements(); en.hasMoreElements(); ) {
        Unit f;

        if ((f = (Unit) en.nextElement()).hasId(target)) {
          if (f != null) {
            found = f;
            break;
          }
        }
      }

      if (found != null)
        found.storeData(0L, msg, 1);
      return;
    }

    Unit f = session.findBuddy(sender);

    if ((flagset & 0x8) != 0) {
      if (f != null) {
        if ((f.flags & 0x10000) == 0) {
          f.load();
          session.flush(GameEngine.buildPayloadPacket(session, sender));
        } else {
          ResourceKey.notifyUser(3);
          session.setContactStatus(sender, 0L, packedText);
        }
      } else {
        ResourceKey.notifyUser(3);
        session.setContactStatus(sender, 0L, packedText);
      }

      return;
    }

    if ((f == null || f.isPending() || f.isFolder()) && ((flagset & 0x400) != 0 || (flagset & 0x4000) != 0)) {
      return;
    } else if ((flagset & 0x4000) != 0) {
      session.setContactStatus(sender, time, SlotStore.getString(1036));
      return;
    } else if ((flagset & 0x400) != 0) {
      session.addPendingContact(sender);
      return;
    }

    session.setContactStatus(sender, time, msg);
  }

  private static final String stripTags(String text) {
    StringBuffer sb = ResourceManager.obtainBuffer();
    String ch = SlotStore.getStr(1026);
    int end = 0;

    for (int start = 0; start < text.length(); start = end + 1) {
      int idx;

      if ((idx = text.indexOf(ch, start)) < 0) {
        sb.append(text.substring(start));
        break;
      } else {
        sb.append(text.substring(start, idx));

        idx += 13;

        if ((end = text.indexOf(62, idx)) < 0)
          break;

        String found = text.substring(idx, end);
        try {
          int num;
          if ((num = Integer.parseInt(found)) < 42 && num >= 0)
            sb.append(SlotStore.getStr(num + 1231));
        } catch (Throwable ex) {
        }
      }
    }

    return ResourceManager.releaseBuffer(sb);
  }

  public static final void showStatus(ProtocolSession session, int status, Buffer data) {
    int method = 1042;
    ContactRecord n = ContactRecord.forEntity(session);

    switch (status) {
      case 0: {
        method = 1039;
        n.setLabel(SlotStore.getStr(method));
        break;
      }
      case 1: {
        n = (ContactRecord) readItems(session, data).elementAt(0);
        break;
      }
      case 2: {
        method = 1040;
        n.setLabel(SlotStore.getStr(method));
        break;
      }
      case 3: {
        method = 1041;
        n.setLabel(SlotStore.getStr(method));
        break;
      }
      default: {
        n.setLabel(new StringBuffer().append(SlotStore.getStr(method)).append(status).toString());
        break;
      }
    }

    SlotStore.slots[1479] = n;
  }

  public static final void prepareStatus(ProtocolSession session, int status, Buffer data) {
    int method = 0;
    Vector contacts = null;

    switch (status) {
      case 0: {
        method = 1039;
        break;
      }
      case 1: {
        contacts = readItems(session, data);
        break;
      }
      case 2: {
        method = 1040;
        break;
      }
      case 3: {
        method = 1041;
        break;
      }
      default: {
        method = 1042;
        break;
      }
    }

    SlotStore.putInt(1669, method);
    SlotStore.slots[1482] = contacts;
  }

  public static final void handleStatus(ProtocolSession session, int status, Buffer data) {
    int val = 1042;

    switch (status) {
      case 0: {
        val = 1039;
        break;
      }
      case 1: {
        ContactRecord n = (ContactRecord) readItems(session, data).elementAt(0);
        SyncEntry m;
        if (null != (m = (Unit) session.contacts.get(n.getDisplayName())))
          m.setName(n.getFullName());
        return;
      }
      case 2: {
        val = 1040;
        break;
      }
      case 3: {
        val = 1041;
        break;
      }
    }

    MapSync.post((Object) SlotStore.getStr(val));
  }

  private static final Vector readItems(ProtocolSession session, Buffer data) {
    Vector out = ResourceManager.obtainVector();
    int cI = 0, contact = 0;

    Vector cFlow = Utility.parseList(SlotStore.getStr(1043));

    int numFields = data.readInt();
    int numRecords = data.readInt();
    data.readInt();
    Vector fields = ResourceManager.obtainVector();

    for (contact = -1; ++contact < numFields; )
      fields.addElement(data.readString().toLowerCase());

    int which = 0;
    contact = -1;
    ContactRecord l;

    while (++contact < numRecords && data.length > 0) {
      out.addElement(l = ContactRecord.forEntity(session));

      for (int idx = -1; ++idx < numFields; ) {
        Object found = fields.elementAt(idx);

        for (which = cFlow.size(); --which >= 0;)
          if (found.equals(cFlow.elementAt(which))) break;

        switch (which) {
          default: {
            data.readString();
            break;
          }
          case 0: {
            l.setNickname(data.readString());
            break;
          }
          case 1: {
            l.setTitle(data.readString());
            break;
          }
          case 2: {
            l.setTypeCode(data.readValue(null));
            break;
          }
          case 3: {
            l.setSubtypeCode(data.readValue(null));
            break;
          }
          case 5: {
            cI = Utility.parseBounded(data.readString(), 1, 2, 0);
            if (1 == cI)
              l.setMale();
            else if (2 == cI)
              l.setFemale();
            break;
          }
          case 6: {
            l.setCompany(data.readString());
            break;
          }
          case 7: {
            l.setDepartment(data.readString());
            break;
          }
          case 8: {
            l.setStatusCode(data.readValue(null));
            break;
          }
          case 9: {
            l.setNote(data.readString());
            break;
          }
          case 10: {
            data.readString();
            break;
          }
          case 11: {
            data.readString();
            break;
          }
          case 12: {
            l.setUrl(data.readString());
            break;
          }
          case 13: {
            l.setEmail(data.readString());
            break;
          }
          case 14: {
            l.setPhone(data.readString());
            break;
          }
          case 15: {
            l.setPhoneticFirst(data.readString());
            break;
          }
          case 16: {
            l.setPhoneticLast(data.readValue(null));
            break;
          }
          case 17: {
            l.setPhoneticOrg(data.readValue(null));
            break;
          }
          case 4: {
            l.setCategory(data.readValue(null));
            break;
          }
        }
      }

      l.setPrefix(new StringBuffer().append(l.getFieldValue(50)).append('@').append(l.getFieldValue(51)).toString());
    }

    ResourceManager.recycleVector(cFlow);

    return out;
  }
  
  private static final boolean prepareConnection() {
    try {
      GameEngine.acquireSync();
      GameMap.closeStream(getConnection());
      SlotStore.slots[1558] = GameMap.openStreams(new Buffer().appendSlot(1077).appendSlot(1147).toText(), false);
      return true;
    } catch (Throwable ex) {
    } finally {
      GameEngine.releaseSync();
    }
    return false;
  }
  
  public static final Image fetchImage(ResourceKey key) throws IOException {
    String header;
    Buffer cmd = (new Buffer().appendSlot(1148)).appendString(key.key).appendSlot(1149).appendKey(2950658).appendSlot(222).appendSlot(1150), recv;
    try {
      GameMap.writeBytes(getConnection(), cmd.data, 0, cmd.length);
      GameEngine.countTilesSent(cmd.length);
    } catch (Throwable ex) {
      if (!prepareConnection())
        throw new IOException();
      try {
        GameMap.writeBytes(getConnection(), cmd.data, 0, cmd.length);
        GameEngine.countTilesSent(cmd.length);
      } catch (Throwable ex2) {
        throw new IOException();
      }
    } finally {
      cmd.release();
    }

    if ((header = readHeaderLine()) == null) {
      GameMap.closeStream(getConnection());
      throw new IOException();
    }

    accumulateBytes(header.getBytes().length);
    if (parseStatusCode(header) != 200) {
      int len = parseContentLength(header);
      try {
        if (len <= 0) {
          GameMap.closeStream(getConnection());
          throw new IOException();
        }
        ((InputStream) getConnection()[1]).skip(len);
      } catch (Throwable ex1) {
      }
      return null;
    }

    if ((recv = readBody(parseContentLength(header))) == null) {
      GameMap.closeStream(getConnection());
      throw new IOException();
    }

    accumulateBytes(recv.length);
    byte[] data = recv.data;
    int len = recv.length;

    if (SlotStore.getBool(1713))
      RecordCache.saveImage(key, data, 0, len);

    try {
      GameEngine.countTilesReceived(recv.length + 255);
      return recv.readImage();
    } catch (Throwable ex) {
      GameMap.closeStream(getConnection());
      new StringBuffer().append(ex).append("\n").append(ex.getMessage()).append("\n").append(key.key);
    }

    throw new IOException();
  }
  
  private static final String readHeaderLine() {
    int c = -1, dashCounter = 0, rn = 0;
    Buffer buf = new Buffer();
    Object[] con = getConnection();

    try {
      // the header ends with two CR LF pairs in a row
      while ((c = GameMap.readByte(con)) != -1) {
        buf.writeByte(c);
        if (c == 0x0A) {
          if (++dashCounter == 2 && rn == 2)
            return buf.toText();
        } else if (c == 0x0D) rn += 1;
        else rn = dashCounter = 0;
      }

      return null;
    } catch (Throwable ex) {
    }
    
    return null;
  }

  private static final Buffer readBody(int contentLength) {
    if (contentLength > 0)
      try {
        Buffer out = new Buffer();

        byte[] tempBuf = ResourceManager.allocBytes(8192);
        int tempBufCapacity = tempBuf.length;
        int read = 0;
        Object[] con = getConnection();
        for (int i = 0; i != contentLength && read != -1; i += read) {
          read = GameMap.readBytes(con, tempBuf, 0, Utility.min(tempBufCapacity, contentLength - i));
          out.writeBytes(tempBuf, 0, read);
        }

        ResourceManager.recycleBytes(tempBuf);
        return out;
      } catch (Throwable ex) {
      }
    
    return null;
  }
  
  private static final int parseStatusCode(String s) {
    try {
      return Integer.parseInt(s.substring(9, 12));
    } catch (Throwable ex) {
      return 0;
    }
  }
  
  private static final int parseContentLength(String s) {
    try {
      int start = SlotStore.indexOfStr(s.toLowerCase(), 1151) + 16;
      return Integer.parseInt(s.substring(start, s.indexOf('\r', start)));
    } catch (Throwable ex) {
      return -1;
    }
  }

  private static final void accumulateBytes(int l) {
    totalBytes += l;
  }

  private static final Object[] getConnection() {
    return (Object[]) SlotStore.slots[1558];
  }

  public static final void setEnabled(boolean enabled) {
    Config.ready = true;
    SlotStore.putBoolean(41, enabled);
  }

  public static final void zoomIn() {
    Config.setZoom(SlotStore.getInt(39) + 1);
  }

  public static final void zoomOut() {
    Config.setZoom(SlotStore.getInt(39) - 1);
  }

  public static final void openScreen() {
    new BackgroundTask(11, Codec.current());
  }

  public static final void logEntry(int key) {
    SlotStore.putObject(1413, ResourceManager.obtainBuffer().append(SlotStore.getStr(key)).append(' ').append('(').append(SlotStore.getVector(1567).size()).append(')'));
  }

  /** Same as processResponse (GameEngine's name). */
  public static final int submit(Object[] args) { return processResponse(args); }
}
