package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class ResourceKey {
    private static int lastMinute;

    public ResourceKey(int kind, int level, int major, int minor) {
        this.kind = kind;
        Buffer keyBuffer = new Buffer().appendKey(4027430)
            .appendLongKey(kind == 2 ? 126879363329353L : kind == 3 ? 1936548170L : 1936744781L)
            .appendKey(4028966);
        this.level = level;
        keyBuffer = keyBuffer.appendNumber(level).appendKey(4028454);
        this.major = major;
        keyBuffer = keyBuffer.appendNumber(major).appendKey(4028710);
        this.minor = minor;
        this.key = keyBuffer.appendNumber(minor).asString();
    }

    /** Width of the current clock text. */
    public static int state;
    /** Recently used strings, see intern. */
    public static Vector stringCache;
    public static boolean resetPending;
    public static long MasterRenderControl;
    public static Vector queuedItems;
    public static Object uid;
    /** Boxed Integers for the values 0 to 31. */
    public static Integer[] smallIntCache;
    public static Boolean trueBoxed;
    public static Object sharedLock;
    /** Time the timed confirmation screen 160 was opened. */
    public static long timestamp;
    public static Boolean falseBoxed;

    public final int kind;

    public final int level;

    public final int minor;

    public final int major;

    /** Identity used by equals. */
    public final String key;

    public final boolean equals(Object other) {
        if (other != null && other instanceof ResourceKey && key.equals(((ResourceKey) other).key)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return major ^ minor;
    }

    /**
     * Plays the alert configured for the given event.
     */
    public static final void notifyUser(int event) {
        int channel = 0;
        if (event == 1) {
            channel = 2;
        } else if (event == 0) {
            channel = 4;
        } else if (event == 3) {
            channel = 6;
        } else if (event == 4) {
            channel = 8;
        } else if (event == 5) {
            channel = 10;
        } else if (event == 6) {
            channel = 165;
        }

        vibrateAndNotify(SlotStore.getInt(channel + 75), SlotStore.getBool(channel + 76));
    }

    /**
     * Vibrates and plays the selected sound when alerts are enabled.
     */
    public static final void vibrateAndNotify(int soundIndex, boolean vibrateEnabled) {
        if (SlotStore.getBool(1615)) {
            if (vibrateEnabled) {
                Display.getDisplay(SlotStore.getMidlet()).vibrate(250);
            }

            if (soundIndex != 0 && !SlotStore.getBool(89) && GameEngine.tryArmTimer(8, 1000L)) {
                Buffer nameBuffer = new Buffer().writeByte(47);
                Vector alarms = Utility.split(SlotStore.getStr(604), '\u0000');
                String alarmText = (String) alarms.elementAt(soundIndex);
                nameBuffer = nameBuffer.appendString(alarmText).appendKey(1684630830);

                StringBuffer tempSb = ResourceManager.obtainBuffer();
                int byteVal;
                while (nameBuffer.length > 0) {
                    byteVal = nameBuffer.readValue();
                    tempSb.append(Utility.charOf(byteVal));
                }

                MapSync.playSound(ResourceManager.releaseBuffer(tempSb));
                ResourceManager.recycleVector(alarms);
            }
        }
    }

    /**
     * Resets the clock state and refreshes the clock.
     */
    public static final void reset() {
        GameEngine.timers[4] = 0L;
        lastMinute = -1;
        state = 0;
        SlotStore.clearSlot(1425);
        refreshClock();
    }

    /**
     * Updates the clock text when the minute has changed.
     */
    public static final void refreshClock() {
        if (GameEngine.tryArmTimer(4, 1000L)) {
            Calendar cal = SlotStore.getCalendarNow();
            int minute = cal.get(Calendar.MINUTE);

            if (minute != lastMinute) {
                String timeStr = ResourceManager.releaseBuffer(ResourceManager.obtainBuffer()
                    .append(Utility.pad2(cal.get(Calendar.HOUR_OF_DAY))).append(':').append(Utility.pad2(minute)));
                SlotStore.putObject(1425, timeStr);
                state = SlotStore.getFont().stringWidth(timeStr);

                lastMinute = minute;
                GameEngine.redrawNeeded = true;
            }
        }
    }

    /**
     * Returns a shared instance of an equal string, keeping recently used strings in front.
     */
    public static final String intern(String str) {
        if (str.length() > 256) {
            return str;
        }

        Vector cache = stringCache;
        synchronized (cache) {
            int idx = cache.indexOf(str);
            if (idx < 0) {
                if (cache.size() > 64) {
                    if (cache.size() == 128) {
                        cache.removeElementAt(127);
                    }
                    cache.insertElementAt(str, 64);
                } else {
                    cache.addElement(str);
                }
                return str;
            }

            String cached = (String) cache.elementAt(idx);
            if (idx != 0) {
                cache.removeElementAt(idx);
                cache.insertElementAt(cached, 0);
            }
            return cached;
        }
    }

    public static final void dispatchTo(ContactGroup contact, int requestType) {
        String hash = ServerRecord.buildRequest(contact, requestType);
        dispatchWithKey(hash, contact, requestType);
    }

    public static final void dispatchWithKey(String key, ContactGroup contact, int requestType) {
        new BackgroundTask(22, new Object[]{
            key,
            contact,
            boxSmallInt(requestType)
        });
    }

    public static final int handleMenuCommand(String selectedOption, Layer layer) {
        Object[] contextData = (Object[]) layer.payload;
        Object[] requestDetails = (Object[]) contextData[0];
        Layer contextLayer = (Layer) contextData[1];
        LayerTree item = (LayerTree) contextData[2];
        String[] options = (String[]) requestDetails[1];

        int index = 0;
        int optionCount = options.length;
        while (--optionCount >= 0) {
            if (selectedOption == options[optionCount]) {
                index = optionCount;
            }
        }

        selectedOption = options[index];
        contextLayer.clear().setTitle(SlotStore.getStr(contextLayer.titleId)).addText(selectedOption, 1,
            7).setIcon(247).payload = new Object[]{
            boxSmallInt(index),
            options
        };
        item.refresh();
        MapSync.showLayer(contextLayer);
        return 0;
    }

    public static final Object[] readStringTable(Buffer buffer) {
        try {
            int entryCount = buffer.readCount();
            if (entryCount == 0) {
                return null;
            } else {
                Object[] result = new Object[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    String[] entry = new String[6];
                    for (int j = 0; j < 6; j++) {
                        entry[j] = buffer.readString(null);
                    }
                    result[i] = entry;
                }
                return result;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static final Buffer buildRequest(Client sock, String command) {
        int varLength = sock.nextSequence();
        Buffer b = new Buffer().writeUtf(command).writeShort(varLength).writeShort(0).writeShort(1).writeShort(0);
        b = GameEngine.buildPacket(sock, 4872, b);
        return sock.track(new Object[]{
            b,
            boxSmallInt(4),
            command,
            boxSmallInt(varLength)
        });
    }

    /**
     * Builds and displays the traffic counters.
     */
    public static final void updateTotals() {
        int accountId = SlotStore.getInt(1671);
        ContactRoster ab = SlotStore.getCurrentRoster();
        int bytesSent;
        int bytesReceived;

        if (ab != null) {
            putFormattedSize(1490, bytesSent = ab.getAttribute(accountId, 0));
            putFormattedSize(1489, bytesReceived = ab.getAttribute(accountId, 1));
            SlotStore.putInt(4323, 8);
            SlotStore.putInt(4330, 3);
        } else {
            putFormattedSize(1493, GameEngine.getTraffic(0, accountId, 0));
            putFormattedSize(1492, GameEngine.getTraffic(0, accountId, 1));
            putFormattedSize(1495, GameEngine.getTraffic(1, accountId, 0));
            putFormattedSize(1494, GameEngine.getTraffic(1, accountId, 1));
            putFormattedSize(1497, GameEngine.getTraffic(2, accountId, 0));
            putFormattedSize(1496, GameEngine.getTraffic(2, accountId, 1));
            putFormattedSize(1499, GameEngine.getTraffic(3, accountId, 0));
            putFormattedSize(1498, GameEngine.getTraffic(3, accountId, 1));
            putFormattedSize(1490, bytesSent = GameEngine.getTrafficTotal(accountId, 0));
            putFormattedSize(1489, bytesReceived = GameEngine.getTrafficTotal(accountId, 1));
            SlotStore.putInt(4323, 5);
            SlotStore.putInt(4330, 16);
        }

        long totalTraffic = bytesSent + bytesReceived;

        // Round up to the billing block size
        int alignmentSize = SlotStore.getInt(114) << 10;
        if (alignmentSize > 0) {
            long remainder = totalTraffic % alignmentSize;
            if (remainder > 0L) {
                totalTraffic += alignmentSize - remainder;
            }
        }

        int totalMegabytes = (int) (totalTraffic * SlotStore.getInt(113) / 1048576L);

        StringBuffer sb = ResourceManager.obtainBuffer();
        sb.append(totalMegabytes / 100).append('.').append(Utility.pad2(totalMegabytes % 100)).append(' ');
        sb.append(SlotStore.getStr(117));
        SlotStore.putStringBuffer(1491, sb);

        SlotStore.putInt(4321, accountId + 782);
        Factory.show(Factory.createScreen(4321));

        SlotStore.clearRange(1489, 1499);
    }

    private static final void putFormattedSize(int propId, int value) {
        String formatted = Utility.formatSize(value);
        SlotStore.putObject(propId, formatted);
    }

    /**
     * Sends the status change request to the server.
     */
    public static final int handleStateChange(int status) {
        ContactRoster roster = SlotStore.getCurrentRoster();

        switch (roster.flags) {
            case 0: /* ProtocolSession */
                return GameEngine.setColors(status + 161 - 4, status + 155 - 4, 4);
            case 1: /* Client */
                ((Client) roster).extra = status;
                if (status == 0) {
                    return 3;
                } else {
                    return GameEngine.setColors(status + 268, status + 118, 3);
                }
        }
        return 0;
    }

    public static final int handleTextCommand(String actionCommand) {
        String currentText = SlotStore.getStringOrDefault(1441);

        if (actionCommand == SlotStore.getStr(1225)) {
            String inviteAddress = SlotStore.getStr(1478);

            Unit currentInvite = (Unit) SlotStore.slots[1528];
            ProtocolSession protocolSession = (ProtocolSession) currentInvite.store;
            int error;
            if (!protocolSession.isConnected()) {
                error = 296;
            } else {
                String inviteText = ResourceManager.releaseBuffer(
                    Utility.normalize(ResourceManager.obtainBuffer().append(SlotStore.getStr(813))
                        .append(Utility.formatPhone(inviteAddress))).append(currentText));
                currentInvite.writeRecord(1, inviteText, 0L, 0L);

                // A leading 8 is replaced by 7, then the number gets a '+'
                StringBuffer phoneNumber = new StringBuffer();
                char[] phoneChars = inviteAddress.charAt(0) == '8'
                    ? new StringBuffer().append('7').append(inviteAddress.substring(1)).toString()
                    .toCharArray() : inviteAddress.toCharArray();
                phoneNumber.append('+').append(phoneChars);

                Buffer packet = new Buffer();
                error = protocolSession.flush(
                    protocolSession.enqueue(new Object[]{
                        GameEngine.buildPacket(protocolSession, 4153,
                            packet.writeInt(0).writeString(phoneNumber.toString()).writeText(currentText)),
                        boxSmallInt(6),
                        currentInvite,
                        currentText,
                        inviteAddress
                    }));
            }
            if (0 != error) {
                return GameEngine.showError(error);
            }
            return 0;
        } else {
            StringBuffer sb = RecordCache.buildPrefix();
            if (SlotStore.getStr(476).equals(actionCommand)) {
                sb.append(SlotStore.getStr(1442));
                SlotStore.putStringBuffer(1441, sb);
            } else if (SlotStore.getStr(477).equals(actionCommand)) {
                SlotStore.putObject(1442, currentText);
                SlotStore.putBoolean(1626, true);
            } else if (SlotStore.getStr(479).equals(actionCommand)) {
                SlotStore.putObject(1441, RecordCache.transliterate(currentText));
            }
        }
        return 0;
    }

    public static final void unpackResources() {
        long[] v;
        v = readLongArray(1126);
        SlotStore.slots[1126] = v;
        v = readLongArray(1127);
        SlotStore.slots[1127] = v;
        v = readLongArray(1130);
        SlotStore.slots[1130] = v;
        v = readLongArray(1131);
        SlotStore.slots[1131] = v;
        short[] shorts;
        shorts = Utility.readShortArray(1129);
        SlotStore.slots[1129] = shorts;
        shorts = Utility.readShortArray(1128);
        SlotStore.slots[1128] = shorts;
        int[] ints;
        ints = Utility.readIntArray(1132);
        SlotStore.slots[1132] = ints;
        ints = Utility.readIntArray(1133);
        SlotStore.slots[1133] = ints;
        ints = Utility.readIntArray(593);
        SlotStore.slots[593] = ints;
    }

    public static final void releaseTables() {
        SlotStore.clearRange(1124, 1133);
    }

    /**
     * Reads big-endian long values, 8 bytes each, from a byte slot.
     */
    private static final long[] readLongArray(int bytePtr) {
        byte[] array = SlotStore.getBytes(bytePtr);
        long[] result = new long[array.length >> 3];

        int byteIndex = 0;
        for (int longIndex = 0; longIndex < result.length; longIndex++) {
            long val = 0L;
            do {
                val = val << 8 | (array[byteIndex++] & 255);
            } while ((byteIndex & 7) != 0);
            result[longIndex] = val;
        }
        ResourceManager.recycleBytes(array);
        return result;
    }

    public static final long getLongConstant(int constantId) {
        return ((long[]) SlotStore.slots[1131])[constantId];
    }

    public static final int getIntConstant(int constantId) {
        return ((int[]) SlotStore.slots[1132])[constantId];
    }

    public static final int clearHistory() {
        SlotStore.clearSlot(1477);
        SlotStore.clearSlot(1441);
        SlotStore.clearSlot(1478);
        return 65;
    }

    /**
     * Trims the text of the current text box to the message limit of 160 units,
     * where each Cyrillic letter counts as three units.
     */
    public static final int trimTextBoxToLimit() {
        if (GameEngine.tryArmTimer(9, 3000L)) {
            TextBox inbox = ResourceManager.getTextBox();
            if (inbox != null) {
                String text = inbox.getString();
                if (!SlotStore.getBool(106)) {
                    int byteCount = text.length();
                    for (int i = byteCount; --i >= 0; ) {
                        char ch = text.charAt(i);
                        if (ch >= '\u0410' && ch <= '\u042f' || ch >= '\u0430' && ch <= '\u044f' || ch == '\u0451'
                            || ch == '\u0401') {
                            byteCount += 2;
                        }
                    }

                    int excess = byteCount - 160;
                    if (excess > 0) {
                        int end = text.length() - excess;
                        text = text.substring(0, end < 0 ? 0 : end);
                        inbox.setString(text);
                    }
                } else {
                    String cleaned = RecordCache.transliterate(text);
                    if (!cleaned.equals(text)) {
                        inbox.setString(cleaned);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Fills the slots of the contact request screen and shows it.
     */
    public static final void updateStatus() {
        StringBuffer sb = ResourceManager.obtainBuffer();
        ContactRecord contactRequest = (ContactRecord) SlotStore.slots[1483];
        ContactRoster roster = contactRequest.getEntity();
        Vector people = roster.groups;
        int personCount = people.size();

        for (int i = 0; i < personCount; i++) {
            BaseNode info = (BaseNode) people.elementAt(i);
            sb.append(info.label).append('\u0000');
        }

        SlotStore.putStringBuffer(1487, sb);
        SlotStore.slots[1488] = people;
        SlotStore.putInt(1670, 0);

        if (resetPending) {
            SlotStore.putStringById(1486, 781);
            resetPending = false;
        } else {
            SlotStore.putStringById(1486, 780);
        }

        switch (roster.flags) {
            case 0: /* ProtocolSession */
                SlotStore.putObject(1484, contactRequest.getDisplayName());
                SlotStore.putObject(1485, contactRequest.getFullName());
                Factory.show(Factory.createScreen(4247));
                break;
            case 1: /* Client */
                SlotStore.putObject(1484, contactRequest.getFieldValue(60));
                SlotStore.putObject(1485, contactRequest.getPrimaryName());
                Factory.show(Factory.createScreen(4276));
                break;
        }
    }

    /**
     * Shows the details of the selected roster entry.
     */
    public static final void fillServerDetails() {
        String serverHost = SlotStore.getStr(1510);
        ProtocolSession session = SlotStore.getCurrentSession();
        Roster roster = session.findGroupById(SlotStore.getInt(1676));
        int protocolType = roster.getTierLevel();
        ItemInfo itemInfo = roster.getItem(serverHost);

        String[] pData;
        if (protocolType == 2) {
            pData = XmlElement.firstEntry(itemInfo.ccRecipients);
            SlotStore.putObject(1446, pData != null ? pData[1] : SlotStore.getStr(1201));
        } else {
            pData = XmlElement.firstEntry(itemInfo.recipients);
            SlotStore.putObject(1446, pData != null ? pData[1] : SlotStore.getStr(1201));
        }

        SlotStore.putObject(1447, Utility.orEmpty(itemInfo.getCharset()));
        SlotStore.putObject(1448, Utility.orEmpty(itemInfo.body));

        LayerTree folder = Factory.createScreen(4905);
        Object[] serverInfo = itemInfo.parts;
        if (serverInfo != null) {
            for (int i = 0; i < serverInfo.length; i++) {
                String[] featurePair = (String[]) serverInfo[i];
                Layer entry = Layer.create().setIcon(221).addText(featurePair[1],
                    1,
                    0);
                folder.add(entry);
            }
        }
        Factory.show(folder);
        GameEngine.refreshScreen();
    }

    public static final Buffer skipHeader(Buffer b) {
        int j = b.readShortAt(10);
        b.skip(16);
        if (j == 32768) {
            b.skip(b.readShort());
        }
        return b.reader();
    }

    public static final boolean isTypeFour(Buffer b) {
        if (b.byteAt(1) == 4) {
            return true;
        }
        return false;
    }

    public static final boolean isTypeOne(Buffer b) {
        if (b.byteAt(1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isTypeTwo(Buffer b) {
        if (b.byteAt(1) == 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns the data of the first chunk of the given type, each chunk being
     * a 2-byte type, a 2-byte length and the data.
     */
    public static final byte[] findChunk(Buffer b, int type) {
        int len;
        int total = b.length;
        for (int i = 0; i < total; i = i + len + 4) {
            int bType = b.readShortAt(i);
            len = b.readShortAt(i + 2);
            if (bType == type) {
                byte[] chunk = new byte[len];
                byte[] d = chunk;
                int j = i + 4;
                Object src = b.data;
                int srcPos = b.offset + j;
                int destPos = 0;
                int n = d.length;
                Utility.arraycopy(src, srcPos, d, destPos, n);
                return chunk;
            }
        }
        return null;
    }

    public static final Buffer newPacket(Client sock, int type) {
        return new Buffer().writeByte(42).writeByte(type).writeShort((++sock.sequence & 0xFFFFFF) % 32768).writeShort(0);
    }

    /**
     * Fills the roster screen with the entries of the selected roster.
     */
    public static final void queueRoster() {
        Roster r = SlotStore.getCurrentSession().findGroupById(SlotStore.getInt(1676));
        // while a folder is open its counts change (read, moved, sent, deleted): the folder list asks again when it shows again (GameEngine's tick 38)
        SlotStore.getCurrentSession().modified = true;
        LayerTree tree = Factory.createScreen(4895);
        int opts = r.countItems();
        tree.addHeader(234, opts);

        Roster key = r;
        Vector temp = ResourceManager.obtainVector();
        Enumeration en = key.keys.elements();
        while (en.hasMoreElements()) {
            Object gid = en.nextElement();
            if (key.items.containsKey(gid)) {
                temp.addElement(key.items.get(gid));
            }
        }

        en = temp.elements();
        while (en.hasMoreElements()) {
            ItemInfo cookie = (ItemInfo) en.nextElement();
            tree.add(cookie.render(r));
        }

        if (tree.items.size() == 0) {
            tree.enabled = false;
            tree.addLabel(907);
        } else {
            tree.scroll = SlotStore.getInt(1677);
            tree.setTitle(SlotStore.getStr(1509));
            tree.sortItems();
        }

        tree.ready = true;
        Factory.show(tree);
    }

    public static final int checkPendingError() {
        SlotStore.getCurrentSession().syncStatus();

        if (SlotStore.getBool(286)) {
            return SlotStore.getInt(1641);
        } else {
            CommandDispatcher.popCommandFrame();
        }

        return 0;
    }

    public static final int handleSearch(int kind, Object data) {
        if (kind == 6) {
            return handleObjectAction(data);
        } else {
            RecordCache.runLayerOps();
        }

        String accuracyStr = SlotStore.getStringOrDefault(1410);
        if (accuracyStr.length() == 0) {
            return GameEngine.showError(347);
        } else {
            int dots = 0;
            int commas = 0;
            boolean hasAlpha = false;
            int len = accuracyStr.length();

            for (int i = 0; i < len; i++) {
                char ch = accuracyStr.charAt(i);
                if (ch == '.') {
                    dots++;
                }
                if (ch == ',') {
                    commas++;
                }
                if ((ch < '0' || ch > '9') && ch != '.' && ch != ',' && ch != ' ') {
                    hasAlpha = true;
                }
            }

            if (!hasAlpha || dots == 2 || commas == 1) {
                try {
                    long longVal = ResourceManager.hashKey(ResourceManager.getSecondField(accuracyStr));
                    long latVal = ResourceManager.projectLatitude(
                        ResourceManager.getFirstField(accuracyStr));
                    Config.setCenter(longVal, latVal);
                    Config.setZoom(BaseNode.hasAt(longVal, latVal) ? 13 : 10);
                    return SlotStore.getBool(1642) ? 161 : 6;
                } catch (Throwable t) {
                    // Fall through to search
                }
            }

            String query = ImageCanvas.replaceAll(accuracyStr, 1358, 1138);
            Image image = SlotStore.getImage(1527);
            long curLat = Config.centerY;
            long curLng = Config.centerX;
            int canvasWidth = image.getWidth();
            int canvasHeight = image.getHeight();

            String request = new Buffer().appendSlot(502).appendSlot(1156).appendString(
                RecordCache.encodeCyrillic(query)).appendSlot(1157).appendNumber(curLat)
                .appendSlot(1158).appendNumber(curLng).appendSlot(1159).appendNumber(canvasWidth).appendSlot(1160)
                .appendNumber(canvasHeight).asString();
            new BackgroundTask(9, request);
            return SlotStore.getBool(1642) ? 161 : 6;
        }
    }

    public static final int handleObjectAction(Object data) {
        if (SlotStore.getBool(1609)) {
            Config.goTo((Region) data);
        } else if (SlotStore.getBool(1642)) {
            ProtocolSession profile = SlotStore.getCurrentSession();
            profile.deliverStatus((Region) data);
            profile.syncStatus();
            SlotStore.putInt(1642, 0);
            return 160;
        } else {
            GameMap.showRegion((Region) data, true);
        }
        return 6;
    }

    public static final void removeFromQueue(ResourceKey item) {
        Vector items = SlotStore.getVector(1564);
        synchronized (items) {
            items.removeElement(item);
        }
    }

    public static final ResourceKey peekQueue() {
        Vector items = SlotStore.getVector(1564);
        synchronized (items) {
            return items.size() != 0 ? (ResourceKey) items.firstElement() : null;
        }
    }

    /**
     * Queues a key once; kind 3 goes to the end, other kinds go after the last key of kind 1.
     */
    public static final void addToQueue(ResourceKey item) {
        Vector items = SlotStore.getVector(1564);
        synchronized (items) {
            if (!items.contains(item)) {
                if (item.kind != 3) {
                    int i = items.size();
                    while (i > 0 && ((ResourceKey) items.elementAt(i - 1)).kind != 1) {
                        i--;
                    }
                    items.insertElementAt(item, i);
                } else {
                    items.addElement(item);
                }
            }
        }
    }

    public static final void flushQueuedItems() {
        Vector list = queuedItems;
        if (list != null) {
            LayerTree cache = Factory.createScreen(4633);
            int j = list.size();
            while (--j >= 0) {
                Region entry = (Region) list.elementAt(j);
                cache.addItem(-1, entry.name, 6, entry);
            }
            Factory.show(cache);
            GameEngine.redrawNeeded = true;
        }
    }

    public static final int handleSelection(Object data) {
        Region region = (Region) data;
        ProtocolSession profile = SlotStore.getCurrentSession();
        profile.deliverStatus(region);

        Vector shortcuts = SlotStore.getVector(1566);
        ResourceManager.addRecent(shortcuts, region, 0, 5);
        ResourceManager.saveEntries(shortcuts, 225);

        SlotStore.putInt(1642, 0);
        profile.modified = true;
        return 160;
    }

    /**
     * Applies the chosen action to the current session, or to all sessions when none is selected.
     */
    public static final int handleMenuIndex(int index) {
        ProtocolSession selectedSession = SlotStore.getCurrentSession();
        switch (index) {
            case 0: {
                if (selectedSession == null) {
                    Vector roster = GameEngine.getSessions();

                    int j = roster.size();
                    while (--j >= 0) {
                        selectedSession = (ProtocolSession) roster.elementAt(j);
                        selectedSession.goOnline();
                    }

                    ResourceManager.recycleVector(roster);
                } else {
                    selectedSession.goOnline();
                }
                break;
            }
            case 1: {
                if (selectedSession == null) {
                    Vector roster = GameEngine.getSessions();

                    int j = roster.size();
                    while (--j >= 0) {
                        selectedSession = (ProtocolSession) roster.elementAt(j);
                        selectedSession.goAway();
                    }

                    ResourceManager.recycleVector(roster);
                } else {
                    selectedSession.goAway();
                }
                break;
            }
            case 2: {
                if (selectedSession == null) {
                    Vector roster = GameEngine.getSessions();

                    int j = roster.size();
                    while (--j >= 0) {
                        selectedSession = (ProtocolSession) roster.elementAt(j);
                        selectedSession.goInvisible();
                    }

                    ResourceManager.recycleVector(roster);
                } else {
                    selectedSession.goInvisible();
                }
                break;
            }
            case 3: {
                if (selectedSession == null) {
                    Vector roster = GameEngine.getSessions();

                    int j = roster.size();
                    while (--j >= 0) {
                        selectedSession = (ProtocolSession) roster.elementAt(j);
                        selectedSession.goOffline();
                    }

                    ResourceManager.recycleVector(roster);
                } else {
                    selectedSession.goOffline();
                }
                break;
            }
            case 4: {
                return 156;
            }
        }

        if (!SlotStore.getBool(286)) {
            CommandDispatcher.popCommandFrame();
            return 171;
        } else {
            return SlotStore.getInt(1641);
        }
    }

    public static final void dispatchLongs(String host, long v1, long v2) {
        new BackgroundTask(20, new Object[]{
            host,
            new long[]{v1, v2}
        });
    }

    /**
     * Shows the list of sessions.
     */
    public static final void showList() {
        SlotStore.clearSlot(1443);
        LayerTree tree = Factory.createScreen(4875);
        Vector fragments = GameEngine.getSessions();

        int count = fragments.size();
        if (count > 0) {
            tree.addLabel(903);
            for (int i = 0; i < count; i++) {
                ProtocolSession pn = (ProtocolSession) fragments.elementAt(i);
                tree.add(pn.newAction());
            }
        } else {
            tree.enabled = false;
            tree.addLabel(562);
        }

        ResourceManager.recycleVector(fragments);
        Factory.showScreen(tree);
        LayoutItem.ensureFirst();
        LayoutItem.find(36, (ContactRoster) null);
    }

    public static final int handleNullableItem(Object obj) {
        if (obj == null) {
            return -1;
        }

        SlotStore.putInt(1675, 38);
        SlotStore.setCurrent(obj);
        return 0;
    }

    public static final int handleListCommand(int command) {
        Vector accounts = GameEngine.collectConnected();

        switch (command) {
            case 0: {
                if (accounts.size() > 0) {
                    ProtocolSession account = (ProtocolSession) accounts.firstElement();
                    ResourceManager unit = new ResourceManager(
                        GameEngine.getCurrentEntry().index, 1);

                    account.registerTransfer(unit);
                    CommandDispatcher.popCommandFrame();
                    return 85;
                }
                return GameEngine.showError(369);
            }
            case 1: {
                if (accounts.size() > 0) {
                    ProtocolSession account = (ProtocolSession) accounts.firstElement();
                    ResourceManager unit = new ResourceManager(
                        GameEngine.getCurrentEntry().index, 2);

                    account.registerTransfer(unit);
                    return 6;
                }
                return GameEngine.showError(369);
            }
            case 2: {
                return GameEngine.showAccounts();
            }
            case 3: {
                return GameEngine.showSettings();
            }
        }

        SlotStore.putInt(5265, 0);
        GameEngine.setSessionData((ProtocolSession) null, GameEngine.getCurrentEntry().index);
        CommandDispatcher.popCommandFrame();
        return 0;
    }

    public static final int handleTextAndCode(String command, int val) {
        String text = SlotStore.getStringOrDefault(1441);
        int a2;

        if (command == SlotStore.getStr(1225)) {
            if (0 != (a2 = SlotStore.getCurrentEntry().sendText(text))) {
                CommandDispatcher.popCommandFrame();
                return GameEngine.showError(a2);
            }
            SlotStore.putInt(1622, 0);
            SlotStore.clearSlot(1441);
        } else if (SlotStore.getStr(476).equals(command)) {
            SlotStore.putStringBuffer(1441,
                RecordCache.buildPrefix().append(SlotStore.getStr(1442)));
        } else if (SlotStore.getStr(477).equals(command)) {
            SlotStore.putObject(1442, text);
            SlotStore.putBoolean(1626, true);
        } else if (SlotStore.getStr(481).equals(command)) {
            SlotStore.putObject(1441, MapSync.applyCharMap(text));
        }

        if (val == 93 || val == 123 || val == 95 || val == 94) {
        } else {
            CommandDispatcher.popCommandFrame();
        }
        return 0;
    }

    public static final Integer boxSmallInt(int n) {
        if ((n & 31) == n) {
            return smallIntCache[n];
        }
        return new Integer(n);
    }

    public static final Boolean boxBoolean(boolean b) {
        return b ? trueBoxed : falseBoxed;
    }

    /**
     * Fills the three text slots of the message screen.
     */
    public static final int buildMessage(Vector vect, String description, String message) {
        StringBuffer sb = ResourceManager.obtainBuffer();

        String controls = SlotStore.getStr(1201);
        String f = SlotStore.intToKey(8236);
        int i = 0;
        int size = vect == null ? 0 : vect.size();

        for (; i < size; i++) {
            sb.append(i > 0 ? f : controls);
            String[] elt = (String[]) vect.elementAt(i);
            sb.append(elt[0]);
        }
        controls = ResourceManager.releaseBuffer(sb);
        SlotStore.putObject(1516, controls);

        SlotStore.putObject(1517, Utility.formatText(description));

        f = SlotStore.getStr(1201);
        String cmdName = SlotStore.getBool(92)
            ? SlotStore.getStr(93) + '\n' : f;
        String cmdStatus = SlotStore.getBool(94)
            ? SlotStore.getStr(95) + '\n' : f;
        SlotStore.putObject(1518, cmdName + cmdStatus
            + Utility.formatText(message) + SlotStore.getStr(952));
        return 54;
    }

    /**
     * Starts a request built from the user and domain parts of an address.
     */
    public static final void openUrl(String url, ContactRoster roster) {
        int index = url.indexOf(64);
        String domain = url.substring(index + 1);
        int dotIndex = domain.indexOf(46);

        String request = new Buffer().appendSlot(463)
            .appendString(dotIndex == -1 ? SlotStore.getStr(467) : domain.substring(0, dotIndex))
            .writeByte(47)
            .appendString(index == -1 ? url : url.substring(0, index))
            .appendSlot(464 + SlotStore.getInt(5265)).asString();

        Object[] params = new Object[3];
        params[0] = request;
        params[1] = roster;
        params[2] = null;
        SlotStore.slots[1433] = params;
        new BackgroundTask(1, params);
    }

    public static final int handleLinkCommand(String command, int val) {
        SlotStore.clearSlot(1443);
        SyncEntry outItem = SlotStore.getCurrentEntry();
        int i;

        if (val == 63) {
            if (!outItem.store.isConnected()) {
                return GameEngine.showError(296);
            }
        }

        if (val == 54 || val == 63 || val == 85) {
            CommandDispatcher.popCommandFrame();
        }

        if (SlotStore.getStr(755).equals(command)) {
            if (0 != (i = ((Unit) outItem).checkUpdate())) {
                return GameEngine.showError(i);
            }
            return val;
        }

        if (val == 65) {
            CommandDispatcher.popCommandFrame();
            return clearHistory();
        }

        if (val == 66) {
            ContactRecord cr2 = new ContactRecord(outItem);
            SlotStore.slots[1483] = cr2;
        } else if (val == 54) {
            SlotStore.setCurrent(((Unit) outItem).session);
            buildMessage(XmlElement.splitTokens(((Unit) outItem).contactAddress), null, null);
        } else if (val == 6) {
            Scrollable checker = (Scrollable) outItem;
            checker.onStop();
            GameMap.selectLevel(checker);
        }

        return val;
    }

    public static final int handleInputCommand(String cmd) {
        String id = SlotStore.getStr(1510);
        int gid = SlotStore.getInt(1676);
        ProtocolSession session = SlotStore.getCurrentSession();
        Roster roster = session.findGroupById(gid);

        if (SlotStore.getStr(920).equals(cmd)) {
            roster.queued.addElement(id);
        } else if (SlotStore.getStr(919).equals(cmd)) {
            roster.unqueue(id);
        } else if (SlotStore.getStr(918).equals(cmd)) {
            CommandDispatcher.popCommandFrame();
            buildMessage(null, null, null);
        } else if (cmd == SlotStore.getStr(1511)) {
            Vector contacts = roster.queued;
            MapSync.openList(contacts);
        } else if (cmd == SlotStore.getStr(1227)) {
            CommandDispatcher.popCommandFrame();
            GameEngine.openContacts(false);
        } else if (SlotStore.getStr(923).equals(cmd)) {
            SlotStore.putInt(1677, 0);
            SlotStore.clearSlot(1509);
            session.modified = true;
            roster.setEnabled(false);
            SlotStore.putInt(1675, 41);
        }

        return 0;
    }

    /**
     * Builds the request URL for the given position; the cursor text is UTF-8 encoded.
     */
    public static String buildRequestUrl(long latitude, long longitude, int resolution, String cursor) {
        String latStr = ResourceManager.formatLongitude(latitude);
        String lonStr = ResourceManager.formatLatitude(longitude);

        StringBuffer sb = ResourceManager.obtainBuffer();
        sb.append(SlotStore.getStr(1142));
        sb.append('/');
        sb.append(SlotStore.intToKey(4028451)).append(latStr);
        sb.append(SlotStore.intToKey(4028710)).append(lonStr);
        sb.append(SlotStore.intToKey(4028966)).append(resolution);
        sb.append(SlotStore.getStr(1144));

        if (cursor != null) {
            sb.append(SlotStore.intToKey(1031302438)).append(latStr);
            sb.append(SlotStore.intToKey(1031367974)).append(lonStr);
            sb.append(SlotStore.intToKey(1031040294));

            String encoded;
            if (cursor.length() == 0) {
                encoded = SlotStore.intToKey(1094795585);
            } else {
                Buffer b = new Buffer();
                int len = cursor.length();
                for (int i = 0; i < len; i++) {
                    int ch = cursor.charAt(i) & 65535;

                    if (ch < 128) {
                        b.writeByte(ch);
                    } else if (ch < 2048) {
                        b.writeByte(192 | ch >> 6).writeByte(128 | ch & 63);
                    } else {
                        b.writeByte(224 | ch >> 12).writeByte(
                            128 | ch >> 6 & 63).writeByte(128 | ch & 63);
                    }
                }

                encoded = b.toEncodedString();
                encoded = ImageCanvas.replaceAll(encoded, 1140, 1136);
                encoded = ImageCanvas.replaceAll(encoded, 1141, 1137);
            }
            sb.append(encoded);
        }

        return ResourceManager.releaseBuffer(sb);
    }

    public static final int removeSelected() {
        Object data = SlotStore.slots[1528];
        int error;
        if (data instanceof BaseNode && 0 != (error = ((BaseNode) data).getOwnerIndex())) {
            return GameEngine.showError(error);
        } else if (data instanceof SyncEntry) {
            SyncEntry entry = (SyncEntry) data;
            if (0 != (error = entry.store.checkRemoveContact(entry))) {
                return GameEngine.showError(error);
            }
        }
        return 4;
    }

    /**
     * Reads the name and version from the response and offers the update screen
     * when the version is newer than the current one.
     */
    public static final void parseResponse() {
        int file;
        boolean requested = SlotStore.getBool(1668);
        Object data = ((Object[]) SlotStore.slots[1433])[0];
        if (data instanceof Integer) {
            file = ((Integer) data).intValue();
        } else {
            try {
                StringBuffer siteDomain = ResourceManager.obtainBuffer();
                StringBuffer siteVersion = ResourceManager.obtainBuffer();
                Buffer b = (Buffer) data;
                int ch;

                while (b.length > 0) {
                    ch = b.readByte();
                    if (32 == ch) {
                        break;
                    }
                    siteDomain.append((char) ch);
                }

                while (b.length > 0) {
                    ch = b.readByte();
                    if (32 == ch) {
                        break;
                    }
                    siteVersion.append((char) ch);
                }
                SlotStore.putStringBuffer(1446, siteDomain);
                SlotStore.putStringBuffer(1447, siteVersion);

                if (parseVersion(SlotStore.getStr(1538)) >= parseVersion(SlotStore.getStr(1446))) {
                    throw new Throwable();
                } else {
                    Factory.show(Factory.createScreen(4209));
                }
            } catch (Throwable t) {
                if (requested) {
                    GameEngine.showMessage(769);
                }
            }
            return;
        }

        if (requested) {
            GameEngine.showMessage(file);
        }
    }

    public static final int redirectToPage() {
        SlotStore.putStringById(1399, 1447);
        return 0;
    }

    /**
     * Converts a dotted version into a number, two decimal digits per part.
     */
    private static final int parseVersion(String version) {
        int ver = 0;
        int ver1 = 0;
        for (int k = 0; k < version.length(); k++) {
            char ch = version.charAt(k);

            if (ch == '.') {
                ver = ver * 100 + ver1;
                ver1 = 0;
            } else if (ch >= '0' && ch <= '9') {
                ver1 = ver1 * 10 + ch - '0';
            }
        }
        return ver * 100 + ver1;
    }

    public static final int handleFormCommand(String command, int val) {
        SlotStore.clearSlot(1443);
        Object outItem = SlotStore.slots[1528];
        int i;

        if (val == 63) {
            if (!((SyncEntry) outItem).store.isConnected()) {
                return GameEngine.showError(296);
            }
        }

        if (val == 40 || val == 63 || val == 85) {
            CommandDispatcher.popCommandFrame();
            if (val != 85) {
                GameEngine.closeInput();
            }
        }

        if (SlotStore.getStr(755).equals(command)) {
            if (0 != (i = ((Unit) outItem).checkUpdate())) {
                return GameEngine.showError(i);
            }
            return 40;
        }

        if (val == 65) {
            return clearHistory();
        }

        if (val == 66) {
            ContactRecord cr2 = new ContactRecord(
                (SyncEntry) outItem);
            SlotStore.slots[1483] = cr2;
        } else if (val == 54) {
            SlotStore.setCurrent(((Unit) outItem).session);
            buildMessage(XmlElement.splitTokens(((Unit) outItem).contactAddress), null, null);
        } else if (val == 6) {
            Scrollable checker = (Scrollable) outItem;
            checker.onStop();
            GameMap.selectLevel(checker);
            GameEngine.setScreenModes(true, false, !SlotStore.getBool(276));
            SlotStore.putInt(281, 1);
        }

        return val;
    }

    public static final int handleKeyCode(int keyCode) {
        ContactRoster item = SlotStore.getCurrentRoster();

        switch (item.flags) {
            case 0: {
                ProtocolSession session = (ProtocolSession) item;
                int val = keyCode;

                if (val == 6) {
                    return 17;
                } else {
                    if (val == 5) {
                        int i;

                        if (0 != (i = session.requireActive())) {
                            return GameEngine.showError(i);
                        }
                    } else {
                        int i;

                        if (0 != (i = session
                            .setOwnStatus(new int[]{1, 260, 2, 516, 3}[val]))) {
                            return GameEngine.showError(i);
                        }
                    }
                }
                return 4;
            }

            case 1: {
                Client session = (Client) item;
                int val = keyCode;

                if (val == 13) {
                    return 17;
                } else if (val == 14) {
                    return 109;
                } else {
                    if (val == 12) {
                        int i;

                        if (0 != (i = session.requireActive())) {
                            return GameEngine.showError(i);
                        }
                    } else {
                        int i;

                        if (0 != (i = session
                            .setOwnStatus(new int[]{0, 32, 256, 2, 1, 4, 16, 24576, 20480, 16384, 12288,
                                8193}[val]))) {
                            return GameEngine.showError(i);
                        }
                    }
                }
                return 4;
            }
        }

        return 0;
    }

    private static final int decodeBase64Char(int b) {
        if (b >= 'A' && b <= 'Z')
            return b - 'A';
        else if (b >= 'a' && b <= 'z')
            return b - 'a' + 26;
        else if (b >= '0' && b <= '9')
            return b - '0' + 52;
        else if (b == '+')
            return 62;
        else if (b == '/')
            return 63;
        throw new RuntimeException();
    }

    /**
     * Decodes Base64 text, skipping line breaks; decoding stops at the first invalid character.
     */
    public static final Buffer decodeBase64(String text) {
        Buffer buffer = new Buffer();
        int length = text.length();
        int pos = 0;

        while (pos < length) {
            int third;
            int second;
            int first;
            first = second = third = 0;
            int count = 0;

            int ch;
            try {
                do {
                    ch = text.charAt(pos++);
                } while (ch == 10 || ch == 13);

                first = decodeBase64Char(ch);
                ++count;

                do {
                    ch = text.charAt(pos++);
                } while (ch == 10 || ch == 13);

                second = decodeBase64Char(ch);
                ++count;

                do {
                    ch = text.charAt(pos++);
                } while (ch == 10 || ch == 13);

                third = decodeBase64Char(ch);
                ++count;

                do {
                    ch = text.charAt(pos++);
                } while (ch == 10 || ch == 13);

                ch = decodeBase64Char(ch);
                ++count;
            } catch (Throwable ignored) {
                ch = 0;
                --count;
                pos = length;
            }

            if (count > 0) {
                buffer.writeByte(first << 2 | second >> 4);
            }

            if (count > 1) {
                buffer.writeByte(second << 4 | third >> 2);
                if (count > 2) {
                    buffer.writeByte(third << 6 | ch);
                }
            }
        }

        return buffer;
    }

    public static final Buffer buildSubmitPacket(ProtocolSession outSock, Unit item, int code) {
        Buffer b = new Buffer().writeInt(item.serverId).writeInt(code)
            .writeInt(item.level).writeString(item.contactAddress).writeText(item.name)
            .writeString(item.ids);
        b = GameEngine.buildPacket(outSock, 4123, b);
        return outSock.enqueue(new Object[]{
            b,
            boxSmallInt(11),
            item,
            boxSmallInt(code)
        });
    }

    /**
     * Turns slot text back into its bytes (the reverse of SlotStore.getString) for reading.
     */
    public static final Buffer toBuffer(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Utility.toByte(text.charAt(i));
        }
        Buffer buffer = new Buffer();
        buffer.writeBytes(bytes);
        return buffer;
    }

    /** GameEngine.openMailFolders: the mail tab becomes the current one, as showList makes it. */
    public static final void refresh() {
        LayoutItem.ensureFirst();
        LayoutItem.find(36, (ContactRoster) null);
    }

    /** Same as notifyUser (event 5 has no other caller): the alert of a message box (GameEngine.finishScreen). */
    public static final void dismiss(int mode) {
        notifyUser(mode);
    }

    /** The alert of an event, as notifyUser (command 83, the mail is sent: event 4). */
    public static final void setPage(int page) {
        notifyUser(page);
    }

    /** Command 102 after a transfer's answer (ProtocolSession.completeTransfer kind 1): the picture of that user is fetched for the session, task 1. */
    public static final void restorePending(String name, ProtocolSession session) {
        openUrl(name, session);
    }
}
