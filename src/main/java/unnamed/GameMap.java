/*
 * Static helpers for the map screen, carried by a node type. A GameMap node holds two ints and a
 * label, and writes them ahead of the Unit children that its superclass writes. The static side
 * builds the shared map state once in initOnce, using SlotStore slots and Config. It then fills an
 * image cache through runLoader from a queue of ResourceKeys, manages stream-connection arrays
 * whose input a background task can pump into a Buffer, switches map mode (slot 1580) and its
 * soft-key labels, and moves the view to regions or tracked objects. submitReport either uploads a
 * text payload over a socket session or builds an XML report of device properties from a fetched
 * probe list.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMap extends BaseNode {
    /**
     * Any value other than -1 makes isContainer true.
     */
    public int index;
    /**
     * Returned by getKind, so this value doubles as the node's kind.
     */
    public int size;
    /**
     * Set by the first initOnce call; saveState uses it to skip saving when the map was never
     * opened.
     */
    public static boolean initialized = false;
    /**
     * Screen created by init; updateSession swaps its soft-key labels.
     */
    private static LayerTree session = null;
    public static Scrollable currentScene = null;

    /**
     * Builds a node in memory; the Buffer constructor rebuilds the same fields from serialized
     * data.
     */
    public GameMap(final ContactRoster contactRoster, int index, int size, final String label) {
        super(contactRoster);
        this.index = index;
        this.size = size;
        this.setLabel(label);
    }

    /**
     * Reads fields in the order writeTo writes them: index, size, label, then the children and
     * collapsed flag that the superclass writes.
     */
    public GameMap(final ContactRoster contactRoster, final Buffer buffer) {
        super(contactRoster);
        this.index = buffer.readInt();
        this.size = buffer.readInt();
        this.setLabel(buffer.readString(null));
        // A child count comes first, then that many serialized Unit records; a count of zero or
        // less reads no children.
        int n = buffer.readInt();
        while (--n >= 0) {
            this.addChild(new Unit(contactRoster, buffer));
        }
        // The collapsed flag follows the children, matching the superclass's write order.
        this.collapsed = buffer.readBoolean();
    }

    /**
     * Node with no roster, for use where only the static side or default fields are needed.
     */
    public GameMap() {
        super(null);
    }

    /**
     * Writes the fields in the order the Buffer constructor reads them. Changing one side without
     * the other breaks reading saved data.
     */
    public final void writeTo(final Buffer buffer) {
        buffer.writeInt(this.index);
        buffer.writeInt(this.size);
        buffer.writeText(this.label);
        super.writeTo(buffer);
    }

    @Override
	public final int getKind() {
        return this.size;
    }

    @Override
	public final boolean isContainer() {
        return this.index != -1;
    }

    // Starts task 19 at most once every 30 days.
    public static final void checkExpiry() {
        final long currentTimeMillis = System.currentTimeMillis();
        // Slot 274 holds the time of the last start. 2592000000 ms is 30 × 24 × 3600 × 1000.
        if (currentTimeMillis > SlotStore.getLong(274) + 2592000000L) {
            // The stamp is written before the task starts, so a task that later fails is not
            // started again until another 30 days pass.
            SlotStore.putLong(274, currentTimeMillis);
            new BackgroundTask(19);
        }
    }

    public static final void submitReport(final String s) {
        // Scratch buffer for one encoded chunk; finally returns it to ResourceManager on every
        // path.
        final byte[] allocBytes = ResourceManager.allocBytes(3000);
        SocketSession socketSession = null;
        HttpConnection httpConnection = null;
        try {
            Thread.sleep(1000L);
            System.gc();
            Thread.sleep(1000L);
            // Paired with releaseSync in finally, so the engine sync is released even when sending
            // fails.
            GameEngine.acquireSync();
            // A non-null text is uploaded. A null text instead fetches a probe list and builds a
            // capability report.
            if (s != null) {
                final Buffer payload = new Buffer().reserve(15729);
                final Buffer text = new Buffer().appendText(s);
                // The text is encoded 600 bytes at a time. 600 is a multiple of 3, so only the
                // last chunk can need padding, and encoding chunk by chunk gives the same result
                // as encoding the whole text.
                for (int i = 0; i < text.length; i += 600) {
                    // 600 bytes make 200 groups and 800 digits. An escaped digit takes 3 bytes, so
                    // a chunk needs at most 2400 bytes, which fits the 3000-byte scratch buffer.
                    final byte[] out = allocBytes;
                    int pos = i;
                    final int end = Utility.min(pos + 600, text.length);
                    final byte[] src = text.data;
                    final byte[] alphabet = SlotStore.getBytes(1097);
                    int outPos = 0;
                    // Stays 1 while each group yields a full three bytes. A chunk whose length is
                    // a multiple of 3 ends with one more pass that reads nothing and emits
                    // nothing.
                    int more = 1;
                    // Encodes the chunk as Base64, percent-escaping the '+', '/' and '=' characters.
                    while (more != 0) {
                        int b0 = 0;
                        int b1 = 0;
                        int b2 = 0;
                        int count = 0;
                        if (pos < end) {
                            b0 = (src[pos++] & 0xFF);
                            ++count;
                        }
                        if (pos < end) {
                            b1 = (src[pos++] & 0xFF);
                            ++count;
                        }
                        // Running out before the third byte ends the loop after this group is
                        // written.
                        if (pos < end) {
                            b2 = (src[pos++] & 0xFF);
                            ++count;
                        }
                        else {
                            more = 0;
                        }
                        if (count > 0) {
                            // Example: the single byte 0x4D gives bits 0x4D0000. d0 is 19, d1 is
                            // 16, and because count is 1 the last two digits become padding
                            // escapes.
                            final int bits = b0 << 16 | b1 << 8 | b2;
                            final int d0;
                            // Only digit values 0 to 61 come from the alphabet slot; 62 and 63 are
                            // written as escapes instead.
                            if ((d0 = (bits >> 18 & 0x3F)) < 62) {
                                out[outPos++] = alphabet[d0];
                            }
                            else {
                                out[outPos++] = 37;
                                out[outPos++] = 50;
                                out[outPos++] = (byte) ((d0 == 62) ? 66 : 70);
                            }
                            final int d1;
                            if ((d1 = (bits >> 12 & 0x3F)) < 62) {
                                out[outPos++] = alphabet[d1];
                            }
                            else {
                                out[outPos++] = 37;
                                out[outPos++] = 50;
                                out[outPos++] = (byte) ((d1 == 62) ? 66 : 70);
                            }
                            // With fewer than two input bytes, the third digit is a padding
                            // escape.
                            if (count > 1) {
                                final int d2;
                                if ((d2 = (bits >> 6 & 0x3F)) < 62) {
                                    out[outPos++] = alphabet[d2];
                                }
                                else {
                                    out[outPos++] = 37;
                                    out[outPos++] = 50;
                                    out[outPos++] = (byte) ((d2 == 62) ? 66 : 70);
                                }
                            }
                            else {
                                out[outPos++] = 37;
                                out[outPos++] = 51;
                                out[outPos++] = 68;
                            }
                            // With fewer than three input bytes, the fourth digit is a padding
                            // escape.
                            if (count > 2) {
                                final int d3;
                                if ((d3 = (bits & 0x3F)) < 62) {
                                    out[outPos++] = alphabet[d3];
                                }
                                else {
                                    out[outPos++] = 37;
                                    out[outPos++] = 50;
                                    out[outPos++] = (byte) ((d3 == 62) ? 66 : 70);
                                }
                            }
                            else {
                                out[outPos++] = 37;
                                out[outPos++] = 51;
                                out[outPos++] = 68;
                            }
                        }
                    }
                    payload.append(allocBytes, 0, outPos);
                }
                text.clear();
                // The session is tracked by MapSync so it can be untracked and closed in finally,
                // whether or not the upload works.
                socketSession = (SocketSession) MapSync.track(new SocketSession(new Buffer().appendSlot(503).appendPacked(7234013757590233444L).appendSlot(290).asString()));
                // The payload length is passed when the session is opened, before any bytes are
                // written.
                final SocketSession opened = socketSession.open(payload.length);
                writeBuffer(opened.streams, payload);
                // Reads the server's status after the whole payload has been written.
                opened.readStatus();
            }
            else {
                // The connection is tracked and is closed in finally through
                // MapSync.closeConnection.
                httpConnection = openConnection(new Buffer().appendSlot(502).appendPacked(8387223334243557732L).appendSlot(290).asString());
                GameEngine.countWebConnection();
                // Only a 200 response is parsed; any other code leaves the report unbuilt.
                if (httpConnection.getResponseCode() == 200) {
                    final Buffer buffer = new Buffer(httpConnection);
                    GameEngine.countWebReceived(buffer.length);
                    // Each child element of the fetched XML is one probe; its text names what to
                    // look up.
                    final Vector entries = new XmlParser().parse(buffer.asString()).children;
                    final XmlElement report = new XmlElement(103).setKeyAttribute(103, SlotStore.getStr(223)).setKeyAttribute(102, GameEngine.getClientInfo());
                    long totalMemory = Runtime.getRuntime().totalMemory();
                    final long minMemory;
                    // The reported memory is never below the floor stored in slot 1695.
                    if (totalMemory < (minMemory = SlotStore.getLong(1695))) {
                        totalMemory = minMemory;
                    }
                    final XmlElement fields = report.setKeyAttribute(116, Long.toString(totalMemory)).setKeyAttribute(112, Integer.toString(1)).setKeyAttribute(115, ResourceKey.boxBoolean(XmlElement.allKeysPresent()).toString());
                    for (int i2 = 0; i2 < entries.size(); ++i2) {
                        final XmlElement xmlElement = (XmlElement)entries.elementAt(i2);
                        final String tag = xmlElement.tagName;
                        final String value = xmlElement.text.toString();
                        // The first character of the tag picks the probe: 'p' for a system
                        // property, 'j' for a MIDlet app property, 'e' for whether a class loads.
                        // Tags starting with any other character are skipped.
                        if (isFieldType(tag, 'p')) {
                            fields.appendText(buildField('p', value, getSystemProperty(value)));
                        }
                        else if (isFieldType(tag, 'j')) {
                            fields.appendText(buildField('j', value, appProperty(value)));
                        }
                        else if (isFieldType(tag, 'e')) {
                            fields.appendText(buildField('e', value, isClassPresent(value)));
                        }
                    }
                    final String xml = fields.toString();
                    // The finished report XML is handed to background task 19.
                    new BackgroundTask(19, xml);
                }
            }
        }
        catch (Throwable t) {
        }
        finally {
            try {
                if (socketSession != null) {
                    MapSync.untrack(socketSession);
                    // false sends the connection close to background task 7 rather than closing it
                    // on this thread.
                    closeStreamWith(socketSession.streams, false);
                }
            }
            catch (Throwable t) {;
            }
            MapSync.closeConnection(httpConnection);
            GameEngine.releaseSync();
            ResourceManager.recycleBytes(allocBytes);
        }
    }

    private static final XmlElement buildField(final char c, final String s, final Object o) {
        // A child element named by the probe letter, with the probed key as attribute 110 and the
        // result as its text.
        return new XmlElement(c).setKeyAttribute(110, s).appendText(o);
    }

    private static final boolean isFieldType(final String s, final char c) {
        return s.charAt(0) == c;
    }

    private static final Boolean isClassPresent(final String s) {
        try {
            // Any Throwable, including a missing class or a linkage error, counts as not present.
            Class.forName(s);
            return ResourceKey.trueBoxed;
        }
        catch (Throwable t) {
            return ResourceKey.falseBoxed;
        }
    }

    private static final Object getSystemProperty(final String key) {
        try {
            // On failure, the caught throwable is returned in place of a value, so the report
            // field carries the error.
            return System.getProperty(key);
        }
        catch (Throwable t) {
            return t;
        }
    }

    private static final Object appProperty(final String key) {
        try {
            // Same fallback as getSystemProperty: a failure returns the throwable itself.
            return ((MIDlet) SlotStore.getMidlet()).getAppProperty(key);
        }
        catch (Throwable t) {
            return t;
        }
    }

    public static final void allocateBuffers() {
        // Counts the 128-pixel cells across width (slot 1581) and height (1582), plus two on each
        // axis, doubled when slot 277 is set. Example: 240×320 gives (1+2)×(2+2) = 12, or 24 when
        // doubled.
        final int capacity = SlotStore.getBool(277) ? ((SlotStore.getInt(1581) >> 7) + 2) * ((SlotStore.getInt(1582) >> 7) + 2) << 1 : ((SlotStore.getInt(1581) >> 7) + 2) * ((SlotStore.getInt(1582) >> 7) + 2);
        final RecordCache cache = new RecordCache(capacity);
        SlotStore.slots[1560] = cache;
        // Slot 1712 keeps the capacity; runLoader also uses it to cap the list of failed keys.
        SlotStore.putInt(1712, capacity);
    }

    /**
     * Returns null on a miss. The key is then queued for loading unless it is in the failed list
     * (slot 1562), so callers must cope with null and ask again later.
     */
    public static final Image getCachedImage(final ResourceKey resourceKey) {
        final Image image = (Image)getCache().get(resourceKey);
        if (image == null && !SlotStore.getVector(1562).contains(resourceKey)) {
            ResourceKey.addToQueue(resourceKey);
        }
        return image;
    }

    /**
     * Drops from queue 1564 every key that no longer appears in list 1563. It takes 1563's lock
     * before 1564's; code that holds both should keep that order.
     */
    private static final void trimQueue() {
        final Vector vector = SlotStore.getVector(1563);
        synchronized (vector) {
            Vector vector2 = SlotStore.getVector(1564);
            synchronized (vector2) {
                int size = vector2.size();
                // Walks from the end so that removing elements does not shift the indexes still to
                // be visited.
                while (--size >= 0) {
                    final Object element = vector2.elementAt(size);
                    if (!vector.contains(element)) {
                        vector2.removeElement(element);
                    }
                }
            }
        }
    }

    /**
     * Loader loop that runs until slot 1711 becomes nonzero; it takes one queued key per round and
     * stores the loaded image or a fallback.
     */
    public static final void runLoader() {
        int retries = 4;
        while (0 == SlotStore.getInt(1711)) {
            int pending = 0;
            final Object[] status = (Object[]) SlotStore.slots[1561];
            // While queue 1564 is empty, the status entry is unregistered and the loop polls every
            // 100 ms.
            while (SlotStore.getVector(1564).size() == 0) {
                ResourceManager.unregisterObjects(status);
                try {
                    Thread.sleep(100L);
                }
                catch (Throwable t) {;
                }
            }
            final ResourceKey resourceKey = ResourceKey.peekQueue();
            final int kind = resourceKey.kind;
            // The status text is a kind-specific label followed by the formatted byte total from
            // ImageCanvas.totalBytes.
            final String string = SlotStore.getStr((kind == 3) ? 1152 : ((kind == 1) ? 1153 : 1154)) + Utility.formatSize(ImageCanvas.totalBytes);
            status[1] = string;
            ResourceManager.registerObjects(status);
            try {
                Image image = null;
                // Kind-1 keys try the record store first when slot 1713 is set, and fall back to
                // fetching.
                if (resourceKey.kind == 1 && SlotStore.getBool(1713)) {
                    image = RecordCache.loadImage(resourceKey);
                }
                if (image == null) {
                    image = ImageCanvas.fetchImage(resourceKey);
                }
                if (image == null) {
                    // A kind-3 miss goes into failed list 1562, which keeps at most 1712 entries
                    // by dropping the oldest first. Other kinds get the placeholder image from
                    // slot 1559.
                    if (resourceKey.kind == 3) {
                        final Vector vector = SlotStore.getVector(1562);
                        while (vector.size() >= SlotStore.getInt(1712)) {
                            vector.removeElementAt(0);
                        }
                        vector.addElement(resourceKey);
                        ResourceManager.markModified();
                    }
                    else {
                        storeImage(resourceKey, SlotStore.getImage(1559));
                    }
                    // A plain Throwable skips the retry logic; the general catch below removes the
                    // key from the queue.
                    throw new Throwable();
                }
                // Any successful load resets the retry budget.
                retries = 4;
                storeImage(resourceKey, image);
                ResourceKey.removeFromQueue(resourceKey);
            }
            catch (IOException ex) {
                // Retries start at 4. Failures read 4, 3, 2, 1 and re-queue the key. A fifth
                // IOException in a row reads 0 and sets slot 1711, which stops the loader.
                final int left = retries;
                retries = left - 1;
                if (left > 0) {
                    trimQueue();
                    final ResourceKey key = resourceKey;
                    final Vector vector2 = SlotStore.getVector(1564);
                    synchronized (vector2) {
                        // Re-queues the key only if it was still in 1564, so a key removed
                        // meanwhile is not brought back.
                        if (vector2.removeElement(key)) {
                            ResourceKey.addToQueue(key);
                        }
                    }
                }
                else {
                    SlotStore.putInt(1711, 1);
                }
            }
            catch (Throwable t2) {
                ResourceKey.removeFromQueue(resourceKey);
            }
            trimQueue();
        }
    }

    private static final void storeImage(final ResourceKey resourceKey, final Image image) {
        try {
            // Setting Config.changed marks the map for redraw. A failed put is ignored and the key
            // is still dequeued by the caller.
            getCache().put(resourceKey, image, 1);
            Config.changed = true;
        }
        catch (Throwable t) {
        }
    }

    public static final void evictPending() {
        // Removes every cached image whose key is kind 3.
        final Enumeration keys = getCache().keys();
        while (keys.hasMoreElements()) {
            final ResourceKey resourceKey = (ResourceKey)keys.nextElement();
            if (resourceKey.kind == 3) {
                getCache().remove(resourceKey);
            }
        }
    }

    private static final RecordCache getCache() {
        return (RecordCache) SlotStore.slots[1560];
    }

    public static final HttpConnection openConnection(final String s) throws java.io.IOException {
        try {
            // Mode 3 is Connector.READ_WRITE. The connection is tracked through MapSync.
            return (HttpConnection) MapSync.track(Connector.open(s, 3));
        }
        catch (Throwable t) {
            // Passes the original throwable on unchanged, even a checked one other than
            // IOException.
            throw rethrow(t);
        }
    }

    /**
     * Closes every registered stream array at once, without handing the work to a background task.
     */
    public static final void closeAllConnections() {
        final Vector vector = SlotStore.getVector(1537);
        int size = vector.size();
        // Iterates backwards because closeStreamWith removes each array from this same vector.
        while (--size >= 0) {
            closeStreamWith((Object[])vector.elementAt(size), true);
        }
    }

    public static final void closeStream(final Object[] array) {
        closeStreamWith(array, false);
    }

    /**
     * Closes the input and output, then closes the connection here or through background task 7.
     * The entries are cleared and the array is dropped from registry 1537, so closing again finds
     * only nulls.
     */
    private static final void closeStreamWith(final Object[] array, final boolean immediate) {
        if (array != null) {
            MapSync.closeStream((InputStream) array[1]);
            MapSync.closeOutput((OutputStream) array[2]);
            final Connection connection;
            // A null connection, or immediate set, is passed directly to MapSync.closeConnection.
            if ((connection = (Connection) array[0]) != null && !immediate) {
                new BackgroundTask(7, connection);
            }
            else {
                MapSync.closeConnection(connection);
            }
            array[0] = null;
            array[1] = null;
            array[2] = null;
            Utility.removeElement(SlotStore.getVector(1537), array);
        }
    }

    /**
     * Returns an array holding [0] the connection, [1] the input stream and [2] the output stream.
     * A buffered array also has [3] for a stored read error and [4] a collector Buffer. The array
     * is registered in slot 1537 until closed.
     */
    public static final Object[] openStreams(final String s, final boolean buffered) {
        final Object[] array = new Object[buffered ? 5 : 3];
        try {
            final StreamConnection connection;
            array[0] = connection = (StreamConnection) MapSync.track(Connector.open(s, 3));
            try {
                if (connection instanceof SocketConnection) {
                    // Walks socket option codes 4 down to 0. Each takes its value from slot 107
                    // plus the code, so option 2 reads slot 109.
                    byte option = 5;
                    while (--option >= 0) {
                        final SocketConnection socketConnection = (SocketConnection) connection;
                        final int slot = option + 107;
                        try {
                            final int value;
                            // A negative slot value leaves that option at the platform default. A
                            // failure on one option is ignored and the rest are still tried.
                            if ((value = SlotStore.getInt(slot)) >= 0) {
                                socketConnection.setSocketOption(option, value);
                            }
                        }
                        catch (Throwable t) {}
                    }
                }
            }
            catch (Throwable t2) {}
            array[1] = MapSync.track(((InputConnection) connection).openInputStream());
            array[2] = MapSync.track(((OutputConnection) connection).openOutputStream());
            if (buffered) {
                array[4] = new Buffer();
                // Background task 4 is started on the buffered array.
                new BackgroundTask(4, array);
            }
            SlotStore.getVector(1537).addElement(array);
            return array;
        }
        catch (Throwable t) {
            // A failure at any step closes whatever was already opened, right away, before the
            // error is rethrown.
            closeStreamWith(array, true);
            throw rethrow(t);
        }
    }

    private static boolean hasCollector(final Object[] array) {
        // Only buffered arrays have five entries, so length tells the two layouts apart.
        return array.length > 3;
    }

    public static final int bytesAvailable(final Object[] array) {
        try {
            if (hasCollector(array)) {
                // Uses the array's lock, the same lock pumpInput holds while appending, so the
                // count is never read during an append.
                synchronized (array) {
                    final int count;
                    // Buffered data is handed out before a stored error is thrown, so readers
                    // drain what arrived before the failure.
                    if ((count = ((Buffer) array[4]).length) > 0) {
                        return count;
                    }
                    final Throwable t;
                    if ((t = (Throwable) array[3]) != null) {
                        throw t;
                    }
                    return 0;
                }
            }
            return ((InputStream) array[1]).available();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static final void writeBuffer(final Object[] array, final Buffer buffer) throws IOException {
        ((OutputStream) array[2]).write(buffer.data, buffer.offset, buffer.length);
        // Clears the buffer once written. Unlike writeBytes, this does not flush.
        buffer.clear();
    }

    public static final void writeBytes(final Object[] array, final byte[] src, final int off, final int len) throws IOException {
        ((OutputStream) array[2]).write(src, off, len);
        ((OutputStream) array[2]).flush();
    }

    public static final int readByte(final Object[] array) throws IOException {
        return ((InputStream) array[1]).read();
    }

    public static final int readBytes(final Object[] array, final byte[] dest, final int off, final int len) throws IOException {
        if (hasCollector(array)) {
            // Copies out of the collector under the same lock as bytesAvailable and pumpInput.
            synchronized (array) {
                ((Buffer) array[4]).readBytes(dest, off, len);
                return len;
            }
        }
        return ((InputStream) array[1]).read(dest, off, len);
    }

    // A read failing after 50 to 70 seconds counts as a timeout and yields no data.
    private static final int readChunk(final Object[] array, final byte[] dest) throws IOException {
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            return ((InputStream) array[1]).read(dest);
        }
        catch (Throwable t) {
            final long elapsed = System.currentTimeMillis() - currentTimeMillis;
            // Example: a read that fails after 60 seconds returns 0, and pumpInput keeps going;
            // one that fails after 5 seconds is rethrown.
            if (elapsed >= 50000L && elapsed <= 70000L) {
                return 0;
            }
            throw t;
        }
    }

    /**
     * Body of the input pump. It keeps reading until end of stream, which is turned into an
     * EOFException. Any error is stored in slot 3 after a three-second wait; bytesAvailable rethrows
     * it to readers.
     */
    public static final void pumpInput(final Object[] array) {
        final byte[] chunk = new byte[1024];
        try {
            int k;
            do {
                if ((k = readChunk(array, chunk)) > 0) {
                    synchronized (array) {
                        ((Buffer) array[4]).append(chunk, 0, k);
                    }
                }
                // A short or empty read, including the 0 from a timeout, pauses 100 ms before the
                // next read so the pump does not spin.
                if (k < 1024) {
                    Thread.sleep(100L);
                }
            } while (k >= 0);
            throw new EOFException();
        }
        catch (Throwable t) {
            try {
                // The error is stored only after this pause, so bytesAvailable keeps returning 0
                // for three seconds before it starts throwing.
                Thread.sleep(3000L);
            }
            catch (Throwable t2) {}
            array[3] = t;
        }
        finally {
            ResourceManager.recycleBytes(chunk);
        }
    }

    public static final void init() {
        // Shared state must exist before the screen is built and shown.
        initOnce();
        SlotStore.putInt(1641, 6);
        final LayerTree screen = Factory.createScreen(1739);
        final LayerTree session = screen;
        GameMap.session = screen;
        applyOptions(screen);
        Factory.showScreen(session);
        LayoutItem.ensureBottom();
        LayoutItem.find(6, (ContactRoster) null);
        LayoutItem.active = SlotStore.getBool(1580);
        // Command 178 runs unless slot 1673 or slot 281 is set.
        if (SlotStore.getBool(1673) ||SlotStore.getBool(281)) {
            return;
        }
        CommandDispatcher.executeCommand(178);
    }

    public static final void updateSession() {
        // Slot 1575 records which soft-key set is showing. Labels change only on a transition of
        // slot 1550, so repeated calls do nothing.
        if (SlotStore.getBool(1550)) {
            if (!SlotStore.getBool(1575) && GameMap.session != null) {
                GameMap.session.setButtons(SlotStore.getStr(327), SlotStore.getStr(1220), 167, 4, 167);
                SlotStore.putInt(1575, 1);
            }
        }
        else if (SlotStore.getBool(1575) && GameMap.session != null) {
            // Restores the normal map labels once slot 1550 is cleared.
            applyOptions(GameMap.session);
            SlotStore.putInt(1575, 0);
        }
    }

    private static final void initOnce() {
        if (!GameMap.initialized) {
            GameMap.initialized = true;
            final LayerTree screen = Factory.createScreen(1739);
            // The view height of this screen becomes the map height in slot 1582; the width comes
            // from slot 1691.
            final int screenHeight = screen.viewHeight;
            SlotStore.putLong(1720, 4178628L);
            SlotStore.putLong(1722, 7482960L);
            final Vector entries = ResourceManager.loadEntries(225);
            SlotStore.slots[1566] = entries;
            SlotStore.slots[1567] = ResourceManager.loadEntries(226);
            SlotStore.putInt(1581, SlotStore.getInt(1691));
            SlotStore.putInt(1582, screenHeight);
            // The map centre starts from the persisted longs 35 and 37, which saveState writes
            // back.
            SlotStore.putLong(1576, SlotStore.getLong(35));
            SlotStore.putLong(1578, SlotStore.getLong(37));
            Config.mode = 1;
            Config.width = SlotStore.getInt(1581);
            Config.height = SlotStore.getInt(1582);
            Config.centerY = SlotStore.getLong(1578);
            Config.centerX = SlotStore.getLong(1576);
            final int scale = SlotStore.getInt(39);
            // The projected coordinates are the centre scaled by the factor in slot 39.
            Config.projectedX = GameEngine.scaleLong(Config.centerX, scale);
            Config.projectedY = GameEngine.scaleLong(Config.centerY, scale);
            // Off-screen image the size of the map view.
            final Image image = Image.createImage(Config.width, Config.height);
            SlotStore.slots[1527] = image;
            // Must come after slots 1581 and 1582 are set, because the cache capacity is computed
            // from them.
            allocateBuffers();
            SlotStore.slots[1564] = ResourceManager.obtainVector();
            SlotStore.slots[1562] = ResourceManager.obtainVector();
            SlotStore.slots[1561] = GameEngine.makeArgs(SlotStore.getStr(1201));
            ResourceManager.registerObjects((Object[]) SlotStore.slots[1561]);
            Image image2 = null;
            final Graphics graphics;
            (graphics = (image2 = Image.createImage(128, 128)).getGraphics()).setColor(13158600);
            // Checkerboard placeholder shown for images that failed to load.
            int offset;
            // Each 2-pixel column fills 2×2 squares every 4 pixels down. The start row switches
            // between 0 and 2 from column to column, giving a checker of 2×2 cells.
            for (int i = offset = 0; i < 128; i += 2) {
                for (int j = offset; j < 128; j += 4) {
                    graphics.fillRect(i, j, 2, 2);
                }
                offset ^= 0x2;
            }
            new ImageCanvas(graphics).drawSprite(312, 56, 56);
            SlotStore.slots[1559] = image2;
            SlotStore.slots[1563] = ResourceManager.obtainVector();
            new BackgroundTask(8);
            // Config.lock and the Codec lists are created here, so everything that reads them
            // needs initOnce to have run first.
            Config.lock = new Object();
            BaseNode.initTables();
            Config.reset();
            Codec.pending = new Vector();
            Codec.loaded = new Vector();
            Codec.failed = new Vector();
            Codec.origin = new long[2];
            Codec.target = new long[2];
            Config.items = new Vector();
            if (SlotStore.getBool(253)) {
                // When slot 253 is set, all saved places loaded from record 226 are shown.
                ResourceManager.showAll(SlotStore.getVector(1567));
            }
            SlotStore.slots[1545] = ResourceManager.obtainVector();
            Config.changed = true;
            SlotStore.putLong(1718, System.currentTimeMillis() - 90L);
            new BackgroundTask(10);
            BackgroundTask.init();
        }
    }

    private static final void applyOptions(final LayerTree layerTree) {
        // The right label depends on map mode: slot 1214's text when slot 1580 is set, slot 325's
        // otherwise.
        layerTree.setButtons(SlotStore.getStr(1228), SlotStore.getStr(SlotStore.getBool(1580) ? 1214 : 325), 20, 0, 0);
    }

    public static final void refreshOptions(final LayerTree layerTree) {
        // Only switches map mode on; when it is already on, nothing changes.
        if (!SlotStore.getBool(1580)) {
            toggleFlag();
            applyOptions(layerTree);
        }
    }

    public static final int toggleOptions(final LayerTree layerTree) {
        // With slot 1550 set, the scrollable is restarted and the mode flipped without
        // relabelling; updateSession manages the labels in that state.
        if (SlotStore.getBool(1550)) {
            SlotStore.getScrollable().onStart();
            Config.changed = true;
            toggleFlag();
            return 0;
        }
        // When slot 1644 is set, the current scrollable is stopped before the mode flips.
        if (SlotStore.getBool(1644)) {
            final Scrollable scrollable = SlotStore.getScrollable();
            if (scrollable != null) {
                scrollable.onStop();
            }
        }
        toggleFlag();
        applyOptions(layerTree);
        return 0;
    }

    public static final void resumeOptions(final LayerTree layerTree) {
        // With map mode off this turns it on. With it on, slot 1726 is set to 3 instead.
        if (!SlotStore.getBool(1580)) {
            refreshOptions(layerTree);
        }
        else {
            SlotStore.putInt(1726, 3);
        }
    }

    public static final void toggleFlag() {
        final boolean enabled;
        SlotStore.putBoolean(1580, enabled = !SlotStore.getBool(1580));
        // Leaving map mode also clears slots 1644 and 1674.
        if (!enabled) {
            SlotStore.putInt(1644, 0);
            SlotStore.putInt(1674, 0);
        }
        // Keeps LayoutItem.active in step with slot 1580.
        LayoutItem.active = enabled;
    }

    public static final void showRegion(final Region region, final boolean b) {
        initOnce();
        // When b is true, the region is recorded among the recent places and the list is saved to
        // record 225, the record initOnce loads it from.
        if (b) {
            ResourceManager.addRecent(SlotStore.getVector(1566), region, 0, 5);
            ResourceManager.saveEntries(SlotStore.getVector(1566), 225);
        }
        Config.region = region;
        Config.reset();
        Config.setCenter(Config.region.x, Config.region.y);
        Config.setZoom(Config.region.zoom);
        Config.region.apply();
        Config.refresh();
    }

    public static final int flushPending() {
        Vector objects;
        // Takes the results out of slot 1565 and clears the slot, so each result set is handled
        // only once.
        if ((objects = (Vector)SlotStore.getVector(1565)) != null) {
            SlotStore.clearSlot(1565);
        }
        final Vector vector = objects;
        // A null means no result yet; 0 is returned and the caller can poll again.
        if (objects == null) {
            return 0;
        }
        GameEngine.redrawNeeded = true;
        final int size;
        if ((size = vector.size()) == 0) {
            // An empty result shows error 324 and returns the value showError gives.
            return GameEngine.showError(324);
        }
        final LayerTree screen = Factory.createScreen(1879);
        for (int i = 0; i < size; ++i) {
            final Region region = (Region)vector.elementAt(i);
            // Each region becomes one list item with the region attached.
            screen.addItem(-1, region.name, 6, region);
        }
        Factory.showScreen(screen);
        return 0;
    }

    public static final Enumeration pendingElements() {
        return SlotStore.getVector(1567).elements();
    }

    public static final boolean hasPending() {
        return SlotStore.getVector(1567).size() > 0;
    }

    /**
     * The change is saved to record 226 at once.
     */
    public static final void removePending(final Region region) {
        final Vector vector = SlotStore.getVector(1567);
        vector.removeElement(region);
        ResourceManager.saveEntries(vector, 226);
    }

    /**
     * Sets the route origin from the scrollable's position when it has one, and from the map
     * center otherwise. The position is consumed so it is not used twice. endTrack mirrors this for
     * the target.
     */
    public static final void beginTrack() {
        // Pending Codec work is flushed before the origin moves.
        if (Config.isActive()) {
            Codec.flush();
        }
        final Scrollable scrollable;
        long x;
        long y;
        if ((scrollable = Config.tracker) != null && scrollable.isEnabled()) {
            x = scrollable.getIndex();
            y = scrollable.getOffset();
            // onStart is called on the scrollable after its position is read.
            scrollable.onStart();
        }
        else {
            x = Config.centerX;
            y = Config.centerY;
        }
        Codec.setOrigin(x, y);
        Config.changed = true;
        if (Config.isActive()) {
            // The screen is reopened only while Config is active.
            ImageCanvas.openScreen();
        }
    }

    /**
     * Same steps as beginTrack, except that the position becomes the route target.
     */
    public static final void endTrack() {
        if (Config.isActive()) {
            Codec.flush();
        }
        final Scrollable scrollable;
        long x;
        long y;
        if ((scrollable = Config.tracker) != null && scrollable.isEnabled()) {
            x = scrollable.getIndex();
            y = scrollable.getOffset();
            scrollable.onStart();
        }
        else {
            x = Config.centerX;
            y = Config.centerY;
        }
        Codec.setTarget(x, y);
        Config.changed = true;
        if (Config.isActive()) {
            ImageCanvas.openScreen();
        }
    }

    public static final void selectLevel(final Scrollable currentScene) {
        // Disabled scenes are ignored and the view does not move.
        if (currentScene.isEnabled()) {
            // Resets the map state and switches map mode on before the new centre and zoom are
            // set.
            resetCache();
            Config.setCenter((long) currentScene.getIndex(), (long) currentScene.getOffset());
            Config.setZoom(currentScene.getSize());
            // Becoming the tracker makes later beginTrack and endTrack calls take their point from
            // this scene.
            Config.tracker = currentScene;
        }
    }

    public static final void resetCache() {
        initOnce();
        // Writes slot 1580 directly instead of going through toggleFlag.
        SlotStore.putInt(1580, 1);
        Config.reset();
    }

    // Lets a checked throwable pass through a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The RuntimeException return type is never produced; writing "throw rethrow(t)" lets the
        // caller's code compile as ending in a throw.
        throw (T) thrown;
    }

    /** Same as showRegion (GameEngine's name). */
    public static final void show(final Region region, final boolean b) { showRegion(region, b); }

    /** Same as refreshOptions: a drag or key on the map screen turns map mode (slot 1580) on. */
    public static final void track(final LayerTree layerTree) { refreshOptions(layerTree); }

    /** Same as flushPending: GameEngine state 161 polls for the place-search results of task 9. */
    public static final int step() { return flushPending(); }

    /** Same as hasPending: there are saved places (otherwise GameEngine shows error 350). */
    public static final boolean isReady() { return hasPending(); }

    /**
     * Run at exit before the slot table is saved (GameEngine): the map centre goes back to the
     * persisted longs 35/37 that initOnce starts the map from. Nothing to keep when the map was
     * never opened.
     */
    public static final void saveState() {
        if (GameMap.initialized) {
            // Saves the current centre so the next initOnce starts from it.
            SlotStore.putLong(35, Config.centerX);
            SlotStore.putLong(37, Config.centerY);
        }
    }

    /**
     * Run after slot 285 (sound) is switched on or off (GameEngine enable/disableSound): the
     * setting comes into force as GameEngine.soundEnabled, which their result (4 or 6) follows.
     */
    public static final void applySound() {
        // Copies the stored sound flag into the engine's runtime field.
        GameEngine.soundEnabled = SlotStore.getBool(285);
    }

    /**
     * Run after the own location record is confirmed (GameEngine; CommandDispatcher form 163): the
     * account's own place is shown on the map and becomes its selected object, centred there, as
     * selectLevel does for a contact.
     */
    public static final void attach(final ProtocolSession session) {
        // The session is stopped before selectLevel makes it the tracked object.
        session.onStop();
        selectLevel(session);
    }

    /** Run first by GameEngine.handleSendPlaceMenu. */
    public static final void cancelPick() {
        // Clears the three flags 1642, 1643 and 1644 together.
        SlotStore.putBoolean(1642, false);
        SlotStore.putBoolean(1643, false);
        SlotStore.putBoolean(1644, false);
    }

    /** GameEngine.handleMapKey action 120 on the remembered region (a saved place): shown as showRegion does, kept out of the recent places. */
    public static final void show(final Region region) {
        showRegion(region, false);
    }

    /** Left soft key of the map screen (CommandDispatcher.runPendingCommand 6) while slot 1550 is clear. */
    public static final void applyScreen(final LayerTree layerTree) {
        // Clears slot 1726 and any drag in progress on the screen.
        SlotStore.putInt(1726, -1);
        layerTree.dragging = false;
    }
}
