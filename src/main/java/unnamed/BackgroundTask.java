/*
 * Runs numbered jobs on threads of their own: each BackgroundTask starts a worker in its
 * constructor, and run dispatches on the task code to a game loop, a connection-pump loop or one
 * of many HTTP fetches whose results land in the argument array, in shared slots or in MapSync
 * events. Nearly every fetch brackets its work with GameEngine.acquireSync and releaseSync and
 * closes its connection in a finally block, and run swallows every throwable, so a failure ends
 * only that one job. Generic requests travel as a nine-slot Object array: newRequest or
 * newPostRequest builds it, startRequest runs it as job 5 through executeRequest, openRequest and
 * readResponse, and getResult reads the answer once slot 4 is filled. The static half keeps a
 * table of service entries, persisted to slot 265 and rebuilt by init or loadEntries, plus an
 * image cache that downloads at most one missing image at a time. The entry lookup methods return
 * null until flag 1738 has been set by loadEntries or loadFromStream.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one job, and the constructor already starts its thread, so creating an instance
 * is how a job is launched; there is no separate start call.
 */
public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch of run that this job executes; fixed at construction.
     */
    private int taskCode;
    /**
     * Either an Object[] shared with the caller, whose slots the job reads and fills, or a String
     * URL; run exposes it as async or text according to its type, and a few cases read it untyped.
     */
    private Object taskArg;
    /**
     * Kept so another thread can wait for this job; case 5 joins the worker of its challenge
     * request this way.
     */
    private Thread worker;

    /**
     * Service entries keyed by their id as a string; loadEntries and loadFromStream replace the
     * whole table rather than editing it.
     */
    public static Hashtable entries;
    /**
     * Decoded images keyed by entry id; its monitor also guards pendingImageKey, and it is
     * recreated empty, sized to entries, whenever entries is rebuilt.
     */
    public static Hashtable images;
    /**
     * Id of the single image a case 15 job is currently downloading, or null when none is; it is
     * read and written only while holding the images lock.
     */
    private static String pendingImageKey;
    /**
     * Exact names checked by isBlocked; init fills it from a NUL-separated string slot.
     */
    public static Vector blockedNames;

    /**
     * Starts a job that needs no argument.
     */
    public BackgroundTask(int taskCode) {
        this(taskCode, null);
    }

    public BackgroundTask(int taskCode, Object taskArg) {
        this.taskCode = taskCode;
        this.taskArg = taskArg;
        this.worker = new Thread(this);
        // Both fields are assigned before start, so the new thread sees them; the job may already
        // be running before the constructor returns.
        this.worker.start();
    }

    /** Entry point for the background worker thread.
     *  Runs the work selected by the task code. */
    public final void run() {
        // The outer catch swallows every throwable, so a failing job ends its thread silently and
        // keeps whatever it had already written.
        try {
            Object[] async = taskArg != null && taskArg instanceof Object[] ? (Object[]) taskArg : null;
            String text = taskArg != null && taskArg instanceof String ? (String) taskArg : null;

            switch (taskCode) {
                case 0: {
                    // Case 0 hands this thread to the game loop and returns only when that loop
                    // does.
                    GameEngine.runLoop();
                    break;
                }
                case 1: {
                    // Case 1 fetches an image from the URL in callback[0] and leaves the outcome
                    // in callback[2]: the Image on HTTP 200, boxed 461 for another status, or
                    // boxed 462 when anything throws.
                    Object[] callback = async;
                    HttpConnection httpConnection = null;
                    try {
                        try {
                            // Every network job takes the engine's sync first; the matching
                            // releaseSync sits in the finally so it also runs after early breaks
                            // and returns inside the try.
                            GameEngine.acquireSync();
                            httpConnection = GameMap.openConnection(
                                    (String) callback[0]);
                            // The connection is counted before the status is checked, so failed
                            // responses are counted as well.
                            GameEngine.countWebConnection();
                            if (httpConnection
                                    .getResponseCode() == 200) {
                                Buffer in = new Buffer(httpConnection);
                                GameEngine.countWebReceived(in.data);
                                callback[2] = in.readImage();
                            } else {
                                callback[2] = ResourceKey
                                        .boxSmallInt(461);
                            }
                        } catch (Throwable e) {
                            callback[2] = ResourceKey
                                    .boxSmallInt(462);
                        }
                    } finally {
                        // The connection is closed before the sync is released.
                        MapSync.closeConnection(httpConnection);
                        GameEngine.releaseSync();
                    }
                    break;
                }
                case 2: {
                    // Case 2 fetches the fixed URL from string slot 902 and stores the whole
                    // response Buffer in callback[0]; any other status or any throwable stores
                    // boxed 769 there, so the caller tells success from failure by the object's
                    // type.
                    Object[] callback = async;
                    HttpConnection httpConnection = null;
                    try {
                        try {
                            GameEngine.acquireSync();
                            httpConnection = GameMap.openConnection(SlotStore
                                    .getStr(902));
                            GameEngine.countWebConnection();
                            if (httpConnection
                                    .getResponseCode() == 200) {
                                callback[0] = new Buffer(
                                        httpConnection);
                                GameEngine.countWebReceived(((Buffer) callback[0]).data);
                            } else {
                                callback[0] = ResourceKey
                                        .boxSmallInt(769);
                            }
                        } catch (Throwable e) {
                            callback[0] = ResourceKey
                                    .boxSmallInt(769);
                        }
                    } finally {
                        MapSync.closeConnection(httpConnection);
                        GameEngine.releaseSync();
                    }
                    break;
                }
                case 3: {
                    // Case 3 polls for as long as vector slot 1521 exists: each round advances
                    // every Pipe in it, then takes the first connection queued in vector slot 1522
                    // and closes it, then sleeps 100 ms.
                    Vector conns;
                    while ((conns = SlotStore.getVector(
                            1521)) != null) {
                        for (int i = 0; i < conns
                                .size(); i++) {
                            Pipe pipe;
                            // The size is rechecked under the vector's lock to guard against it
                            // shrinking between the loop test and elementAt; advance runs outside
                            // the lock so a slow pipe does not hold it.
                            synchronized (conns) {
                                if (i >= conns.size())
                                 {
                                 break;
                                 }
                                pipe = (Pipe) conns
                                        .elementAt(i);
                            }
                            pipe.advance();
                        }
                        Vector requests;
                        if ((requests = SlotStore
                                .getVector(1522)) != null) {
                            // Case 7 appends to this queue under the same lock; taking one
                            // connection per round drains it at no more than about ten per second.
                            synchronized (requests) {
                                MapSync.closeConnection(
                                        (Connection) Utility.popFirst(requests));
                            }
                        }
                        try {
                            // An interrupted sleep is ignored; the loop ends only when slot 1521
                            // no longer holds a vector.
                            Thread.sleep(100);
                        } catch (Throwable t) {
                        }
                    }
                    break;
                }
                case 4: {
                    GameMap.pumpInput(async);
                    break;
                }
                case 5: {
                    // Case 5 runs a generic request built by newRequest or newPostRequest and
                    // leaves its result array in item[4], where getResult finds it.
                    Object[] item = async;
                    Object[] result = executeRequest(
                            async);
                    // Challenge requests are built with slot 8 pointing at themselves, so they
                    // store their first result and never start another challenge.
                    if (item[8] != null) {
                        item[4] = result;
                        break;
                    }
                    // A failed call or a body Codec rejects both trigger one challenge round,
                    // then one retry.
                    if (!MapSync
                            .isSuccess(result)
                            || !Codec.isValid(
                                    Codec.parse(new Buffer(((Buffer) result[3]).toByteArray())))) {
                        // Marking the item first means a later run over this same array would
                        // store its result straight away instead of challenging again.
                        item[8] = item;
                        ContactRoster contact = SlotStore.getCurrentRoster();
                        // The challenge query joins string slot 971, the current roster's name,
                        // slot 972, its label and slot 1544.
                        Object[] challengeReq = newRequest(ResourceManager
                                .obtainBuffer()
                                .append(SlotStore.getStr(
                                        971))
                                .append(
                                        contact.name)
                                .append(
                                        SlotStore.getStr(
                                                972))
                                .append(
                                        contact.label)
                                .append(
                                        SlotStore.getStr(
                                                1544)));
                        challengeReq[8] = challengeReq;
                        // startRequest runs the challenge on its own worker; joining it makes this
                        // thread wait until readResponse has put any session value it found into
                        // challengeReq[6].
                        BackgroundTask challengeTask = (BackgroundTask) startRequest(
                                challengeReq)[7];
                        challengeTask
                                .worker.join();
                        // The retry sends this value through openRequest's header 1003; if the
                        // challenge reply had no matching header, lastLink becomes null and that
                        // header is left out.
                        SlotStore.getCurrentRoster().lastLink = (String) challengeReq[6];
                        // The second result is stored whether it succeeds or not; no further retry
                        // follows.
                        item[4] = executeRequest(
                                item);
                    } else {
                        item[4] = result;
                    }
                    break;
                }
                case 6: {
                    HttpConnection httpConnection = null;
                    try {
                        try {
                            GameEngine.acquireSync();
                            // Case 6 fetches an XML document from the URL built from slots 502 and
                            // 1165 and copies the b and tr attributes of each city element onto
                            // the MapRegion in vector slot 1555 that has the same id.
                            httpConnection = GameMap.openConnection(new Buffer()
                                    .appendSlot(502).appendSlot(
                                            1165).toText());
                            // A fixed 255 is counted per request before the status is known, and
                            // the body is counted separately once read.
                            GameEngine.countMapReceived(255);
                            if (httpConnection
                                    .getResponseCode() != 200) {
                                // This break leaves the switch from inside the try, so the finally
                                // still closes the connection and releases the sync.
                                break;
                            }
                            Buffer in = new Buffer(httpConnection);
                            GameEngine.countMapReceived(in.data);
                            XmlParser parser = new XmlParser();
                            Vector children = parser.parse(
                                    in.readAll()).children;
                            // Children are walked from last to first; the order has no effect
                            // because each city updates only its own region.
                            for (int i = children.size(); --i >= 0;) {
                                XmlElement elem = (XmlElement) children
                                        .elementAt(i);
                                if (elem.tagName.equals("city")) {
                                    String id = elem
                                            .getAttribute("id");
                                    MapRegion contact = null;
                                    Vector items = SlotStore
                                            .getVector(
                                                    1555);
                                    for (int j = items
                                            .size(); --j >= 0;) {
                                        MapRegion c = (MapRegion) items
                                                .elementAt(j);
                                        if (c.id
                                                .equals(id)) {
                                            contact = c;
                                            break;
                                        }
                                    }
                                    // Cities with no matching region are skipped; a non-numeric b
                                    // or tr value throws, and the empty catch then abandons the
                                    // remaining cities while keeping updates already made.
                                    if (contact != null) {
                                        int diff = Integer.parseInt(
                                                elem.getAttribute(
                                                        "b"));
                                        int tmp = Integer.parseInt(
                                                elem.getAttribute(
                                                        "tr"));
                                        // Both values are parsed before either is assigned, so a
                                        // bad tr also leaves bLevel unchanged for that region.
                                        contact.bLevel = diff;
                                        contact.trend = tmp;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }
                    } finally {
                        MapSync.closeConnection(httpConnection);
                        GameEngine.releaseSync();
                    }
                    break;
                }
                case 7: {
                    // Case 7 waits one second, then queues the connection in taskArg on vector
                    // slot 1522 for case 3's loop to close; if that vector is absent, nothing is
                    // queued.
                    Object squelchConn = taskArg;
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable t) {
                    }
                    Vector requests;
                    if ((requests = SlotStore
                            .getVector(1522)) != null) {
                        synchronized (requests) {
                            requests.addElement(squelchConn);
                        }
                    }
                    break;
                }
                case 8: {
                    GameMap.runLoader();
                    break;
                }
                case 9: {
                    // Case 9 downloads an entry list from the URL in taskArg into object slot
                    // 1565; on any failure the slot gets a vector from
                    // ResourceManager.obtainVector instead, so readers of 1565 normally find a
                    // Vector either way.
                    Object releaseConn = taskArg;
                    HttpConnection httpConnection = null;
                    Object[] captured = null;
                    try {
                        try {
                            GameEngine.acquireSync();
                            // Objects loaded for resource 1169 are held only for this job; the
                            // finally unregisters them on every exit.
                            captured = ResourceManager
                                    .loadObjects(1169);
                            httpConnection = GameMap.openConnection((String) releaseConn);
                            GameEngine.countMapReceived(255);
                            if (httpConnection
                                    .getResponseCode() != 200) {
                                // A non-200 status is turned into a throw so it takes the same
                                // fallback path as a network error.
                                throw new Throwable();
                            }
                            Buffer in = new Buffer(httpConnection);
                            GameEngine.countMapReceived(in.data);
                            Vector newEntries = ResourceManager
                                    .parseEntries(
                                            in.readAll());
                            SlotStore.slots[1565] = newEntries;
                        } catch (Throwable e) {
                            try {
                                Vector shownEntries = ResourceManager
                                        .obtainVector();
                                SlotStore.slots[1565] = shownEntries;
                            } catch (Throwable t) {
                            }
                        }
                    } finally {
                        MapSync.closeConnection(httpConnection);
                        ResourceManager.unregisterObjects(captured);
                        GameEngine.releaseSync();
                    }
                    break;
                }
                case 10: {
                    HttpConnection httpConnection = null;
                    try {
                        try {
                            GameEngine.acquireSync();
                            // Case 10 fetches XML from the URL built from slots 502, 1164 and 254
                            // and hands the parsed root to BaseNode.loadFromXml; a failure returns
                            // with no fallback, the finally still running.
                            httpConnection = GameMap.openConnection(new Buffer()
                                    .appendSlot(502).appendSlot(
                                            1164).appendSlot(
                                            254).toText());
                            GameEngine.countMapReceived(255);
                            if (httpConnection
                                    .getResponseCode() != 200) {
                                throw new Throwable();
                            }
                            Buffer in = new Buffer(httpConnection);
                            GameEngine.countMapReceived(in.data);
                            XmlParser parser = new XmlParser();
                            BaseNode.loadFromXml(parser
                                    .parse(in.readAll()));
                        } catch (Throwable e) {
                            return;
                        }
                    } finally {
                        MapSync.closeConnection(httpConnection);
                        GameEngine.releaseSync();
                    }
                    break;
                }
                case 11: {
                    // Case 11 loads Codec's queue from the response at the URL in text and, when
                    // the queue is not empty, sets Codec's flag and focuses Config on two ints
                    // taken from the first queue element.
                    String url = text;
                    HttpConnection httpConnection = null;
                    Object[] captured = null;
                    try {
                        try {
                            GameEngine.acquireSync();
                            captured = ResourceManager.loadObjects(1168);
                            httpConnection = GameMap.openConnection(url);
                            GameEngine.countMapReceived(255);
                            if (httpConnection
                                    .getResponseCode() != 200) {
                                throw new Throwable();
                            }
                            Buffer in = new Buffer(httpConnection);
                            GameEngine.countMapReceived(in.data);
                            Codec
                                    .loadFromBuffer(in);
                            int flag = Codec.queue
                                    .size() > 0 ? 1 : 0;
                            if (flag != 0) {
                                Codec.setFlag(
                                        true);
                                Object[] firstRoute;
                                Object[] firstRouteAgain;
                                // Each argument reads queue.firstElement()[1], then that array's
                                // [1], then its [0], an int[]; elements 0 and 1 of that array
                                // become the two focus values, widened to long by the 0L
                                // alternative.
                                Config.focus(
                                                Codec.queue.size() > 0
                                                        && (firstRoute = (Object[]) ((Object[]) Codec.queue
                                                                .firstElement())[1]).length > 0
                                                        ? ((int[]) ((Object[]) firstRoute[1])[0])[0]
                                                        : 0L,
                                                Codec.queue.size() > 0
                                                        && (firstRouteAgain = (Object[]) ((Object[]) Codec.queue
                                                                .firstElement())[1]).length > 0
                                                        ? ((int[]) ((Object[]) firstRouteAgain[1])[0])[1]
                                                        : 0L);
                            }
                        } catch (Throwable e) {
                            // Any failure, a non-200 status included, posts the event string from
                            // slot 1170 to MapSync instead.
                            String errorEvent = SlotStore
                                    .getStr(
                                            1170);
                            MapSync.post((Object) errorEvent);
                        }
                    } finally {
                        MapSync.closeConnection(httpConnection);
                        ResourceManager.unregisterObjects(captured);
                        GameEngine.releaseSync();
                    }
                    break;
                }
                case 12: {
                    break;
                }
                case 13: {
                    break;
                }
                case 14: {
                    ResourceManager.runWatchdog();
                    break;
                }
                case 15: {
                    // Case 15 is the download getImage starts for pendingImageKey; it stores the
                    // response in records named by buildImageKey before decoding, so later
                    // getImage misses can load the image from the record store.
                    String url = text;
                    HttpConnection httpConnection = null;
                    try {
                        try {
                            GameEngine.acquireSync();
                            httpConnection = GameMap.openConnection(url);
                            GameEngine.countMapReceived(255);
                            if (httpConnection
                                    .getResponseCode() != 200) {
                                throw new Throwable();
                            }
                            Buffer in = new Buffer(httpConnection);
                            GameEngine.countMapReceived(in.data);
                            // The key is read under the images lock; getImage starts no other
                            // download while it is non-null, so it still names the image this URL
                            // was fetched for.
                            synchronized (images) {
                                String imgKey = pendingImageKey;
                                String recordName = buildImageKey(
                                        imgKey);
                                ResourceManager
                                        .saveRecordsChunked(
                                                recordName, in);
                                try {
                                    images
                                            .put(
                                                    imgKey,
                                                    in
                                                            .readImage());
                                } catch (Throwable e) {
                                }
                                // Cleared even when parsing fails, so the next getImage miss may
                                // start a new download; a failed download clears it below.
                                pendingImageKey = null;
                                // Config.ready is set whenever the record save did not throw, even
                                // if decoding the image failed.
                                Config.ready = true;
                            }
                        } catch (Throwable e) {
                            // Nothing is cached on this path, so the image stays missing until a
                            // later getImage miss retries it.
                            synchronized (images) {
                                pendingImageKey = null;
                            }
                        }
                    } finally {
                        MapSync.closeConnection(httpConnection);
                        GameEngine.releaseSync();
                    }
                    break;
                }
                case 16: {
                    MapSync.fetchPlaces(
                            text);
                    break;
                }
                case 17: {
                    String downKey = text;
                    HttpConnection httpConnection = null;
                    try {
                        try {
                            GameEngine.acquireSync();
                            httpConnection = GameMap.openConnection(downKey);
                            GameEngine.countMapReceived(255);
                            if (httpConnection
                                    .getResponseCode() != 200) {
                                throw new Throwable();
                            }
                            Buffer in = new Buffer(httpConnection);
                            GameEngine.countMapReceived(in.data);
                        } catch (Throwable e) {
                        }
                    } finally {
                        MapSync.closeConnection(httpConnection);
                        GameEngine.releaseSync();
                    }
                    break;
                }
                case 18: {
                    MapSync.loadRemoteList(
                            taskArg);
                    break;
                }
                case 19: {
                    GameMap.submitReport(
                            text);
                    break;
                }
                    case 20: {
                        // Case 20 reads items from the URL in callback[0] using the two long
                        // options in callback[1], stores them in ResourceKey.queuedItems and posts
                        // new MapSync(3, null); on failure it returns without posting.
                        Object[] callback = async;
                        HttpConnection httpConnection = null;
                        Object[] captured = null;
                        try {
                            try {
                                GameEngine.acquireSync();
                                captured = ResourceManager
                                        .loadObjects(371);
                                httpConnection = GameMap.openConnection((String) callback[0]);
                                GameEngine.countMapReceived(255);
                                if (httpConnection
                                        .getResponseCode() != 200) {
                                    throw new Throwable();
                                }
                                Buffer in = new Buffer(
                                        httpConnection);
                                long[] loadOpts = (long[]) callback[1];
                                GameEngine.countMapReceived(in.data);
                                ResourceKey.queuedItems = ServerRecord
                                        .readItems(
                                                in,
                                                loadOpts[0],
                                                loadOpts[1]);
                                MapSync.post((Object) new MapSync(3,
                                        null));
                            } catch (Throwable e) {
                                return;
                            }
                        } finally {
                            MapSync.closeConnection(httpConnection);
                            ResourceManager.unregisterObjects(captured);
                            GameEngine.releaseSync();
                        }
                        break;
                    }
                    case 21: {
                        // Case 21 passes the response and the reason boxed in callback[1] to
                        // MapSync.process; failures are dropped.
                        Object[] callback = async;
                        HttpConnection httpConnection = null;
                        Object[] captured = null;
                        try {
                            try {
                                GameEngine.acquireSync();
                                captured = ResourceManager
                                        .loadObjects(370);
                                httpConnection = GameMap.openConnection((String) callback[0]);
                                GameEngine.countMapReceived(255);
                                if (httpConnection
                                        .getResponseCode() != 200) {
                                    throw new Throwable();
                                }
                                Buffer in = new Buffer(
                                        httpConnection);
                                // callback[1] must be an Integer; any other type throws inside the
                                // try and is dropped like a network error.
                                int loadReason = ((Integer) callback[1])
                                        .intValue();
                                GameEngine.countMapReceived(in.data);
                                MapSync.process(
                                        in, loadReason);
                            } catch (Throwable e) {
                                return;
                            }
                        } finally {
                            MapSync.closeConnection(httpConnection);
                            ResourceManager.unregisterObjects(captured);
                            GameEngine.releaseSync();
                        }
                        break;
                    }
                    case 22: {
                        // Case 22 works like case 21 but hands MapSync.processWithContext the
                        // untyped callback[1] and callback[2].
                        Object[] callback = async;
                        HttpConnection httpConnection = null;
                        Object[] captured = null;
                        try {
                            try {
                                GameEngine.acquireSync();
                                captured = ResourceManager
                                        .loadObjects(370);
                                httpConnection = GameMap.openConnection((String) callback[0]);
                                GameEngine.countMapReceived(255);
                                if (httpConnection
                                        .getResponseCode() != 200) {
                                    throw new Throwable();
                                }
                                Buffer in = new Buffer(
                                        httpConnection);
                                Object loadValue = callback[1];
                                Object loadContext = callback[2];
                                GameEngine.countMapReceived(in.data);
                                MapSync.processWithContext(
                                        in, loadValue, loadContext);
                            } catch (Throwable e) {
                                return;
                            }
                        } finally {
                            MapSync.closeConnection(httpConnection);
                            ResourceManager.unregisterObjects(captured);
                            GameEngine.releaseSync();
                        }
                        break;
                    }
                    case 23: {
                        // Case 23 looks up a session target: callback[0] is the ProtocolSession,
                        // callback[1] and callback[2] are the name and address spliced into the
                        // URL between string slots 1161, 1162 and 1163, and callback[3] holds the
                        // long options for readItems.
                        Object[] callback = async;
                        HttpConnection httpConnection = null;
                        Object[] captured = null;
                        try {
                            try {
                                GameEngine.acquireSync();
                                captured = ResourceManager
                                        .loadObjects(370);
                                String loadUrl = ResourceManager
                                        .releaseBuffer(ResourceManager
                                                .obtainBuffer()
                                                .append(
                                                        SlotStore.getStr(
                                                                1161))
                                                .append(
                                                        callback[1])
                                                .append(
                                                        SlotStore.getStr(
                                                                1162))
                                                .append(
                                                        callback[2])
                                                .append(
                                                        SlotStore.getStr(
                                                                1163)));
                                httpConnection = GameMap.openConnection(loadUrl);
                                GameEngine.countMapReceived(255);
                                if (httpConnection
                                        .getResponseCode() != 200) {
                                    throw new Throwable();
                                }
                                Buffer in = new Buffer(
                                        httpConnection);
                                ProtocolSession
                                        target = (ProtocolSession) callback[0];
                                long[] loadOpts = (long[]) callback[3];
                                GameEngine.countMapReceived(in.data);
                                // Only the first item read is used and it must be a Region; an
                                // empty result or another type throws into the catch below.
                                target
                                        .deliverStatus((Region) ServerRecord
                                                .readItems(
                                                        in,
                                                        loadOpts[0],
                                                        loadOpts[1])
                                                .firstElement());
                                MapSync.postSession(
                                        target);
                            } catch (Throwable e) {
                                // On any failure the session gets handleAuthRequest with the name
                                // and address instead, and it is posted to MapSync on this path
                                // too.
                                ProtocolSession
                                        target = (ProtocolSession) callback[0];
                                String targetName = (String) callback[1];
                                String targetIp = (String) callback[2];
                                target
                                        .handleAuthRequest(
                                                targetName, targetIp);
                                MapSync.postSession(
                                        target);
                            }
                        } finally {
                            MapSync.closeConnection(httpConnection);
                            ResourceManager.unregisterObjects(captured);
                            GameEngine.releaseSync();
                        }
                        break;
                    }
                case 24: {
                    break;
                }
                case 25: {
                    XmlElement.executeRequest(
                            async);
                    break;
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * blockedNames is set only here, so isBlocked needs init to have run; init also resets
     * MapSync.placeEntries and restores the entries loadEntries persisted in slot 265.
     */
    public static final void init() {
        MapSync.placeEntries = new Vector();
        blockedNames = Utility.splitOn(SlotStore.getStr(264), '\0');
        try {
            // If decoding throws, loadFromStream is skipped and entries, images and flag 1738 keep
            // whatever values they had.
            loadFromStream(ResourceKey.decodeBase64(SlotStore
                    .getStr(265)));
        } catch (Throwable t) {
        }
    }

    public static final void loadEntries(int kind, XmlElement root, boolean full) {
        entries = new Hashtable();
        Vector items;
        // With no children, entries is left empty while images, flag 1738 and the persisted copy
        // stay untouched.
        if ((items = root.children) != null) {
            for (int i = 0; i < items.size(); i++) {
                XmlElement node = (XmlElement) items
                        .elementAt(i);
                String entryId = node
                        .getAttribute("id");
                // Integer.parseInt throws for a non-numeric id or dir, which leaves entries partly
                // filled and passes the exception to the caller.
                ServiceEntry entry = new ServiceEntry(
                        Integer.parseInt(entryId), node
                                .getAttribute("name"),
                        Integer.parseInt(node
                                .getAttribute("dir")),
                        node
                                .getAttribute("listlink"));
                Vector children;
                if ((children = node.children) != null) {
                    for (int j = 0; j < children.size(); j++) {
                        XmlElement childNode = (XmlElement) children
                                .elementAt(j);
                        // When several link children exist, the text of the last one wins.
                        if (childNode
                                .tagName
                                .equals("link")) {
                            entry.link = childNode
                                    .text
                                    .toString();
                        }
                    }
                }
                entries.put(entryId, entry);
            }
            // images is recreated here, discarding every cached image.
            images = new Hashtable(
                    entries.size());
            SlotStore.putInt(1738, 1);
            try {
                // Slot 265 first gets string slot 1201, then the encoded entries; if toStream or
                // encode throws, 265 keeps the 1201 value and slot 254 receives it as well.
                SlotStore.putObject(
                        265, (Object) SlotStore.getStr(1201));
                SlotStore.putObject(
                        265, (Object) toStream().encode());
            } catch (Throwable t) {
                SlotStore.putObject(254,
                        (Object) SlotStore.getStr(1201));
            }
        }
    }

    /**
     * Returns the name field of the entry stored under the given key, or null when flag 1738 is
     * off or no entry has that key.
     */
    public static final String getLink(String nameOrIndex) {
        if (!SlotStore.getBool(1738)) {
            return null;
        }
        ServiceEntry entry = (ServiceEntry) entries
                .get(nameOrIndex);
        return entry == null ? null
                : entry.name;
    }

    /**
     * Record name for an image: the literal prefix upi followed by the entry id, so id 42 maps to
     * upi42.
     */
    private static String buildImageKey(String entryId) {
        return ResourceManager.releaseBuffer(ResourceManager
                .obtainBuffer()
                .append("upi")
                .append(entryId));
    }

    /**
     * Returns the cached image, falling back to the record store; otherwise it starts at most one
     * background download and returns null, so callers poll until a later call finds the image.
     */
    public static final Image getImage(String nodeName) {
        if (!SlotStore.getBool(1738)) {
            return null;
        }
        Image image;
        synchronized (images) {
            // The whole miss path holds the images lock, the one case 15 takes before storing, so
            // the pending check and its assignment cannot interleave with another caller.
            if ((image = (Image) images
                    .get(nodeName)) == null) {
                try {
                    Buffer stream = ResourceManager
                            .readRecords(buildImageKey(nodeName));
                    images.put(nodeName,
                            image = (Image) stream.readImage());
                } catch (Throwable e) {
                    // Example: a miss on 7 with no record sets pendingImageKey to 7 and starts a
                    // download; a miss on 8 before that finishes returns null and starts nothing,
                    // and 8 is fetched only on a miss after the key is cleared.
                    if (pendingImageKey == null) {
                        pendingImageKey = nodeName;
                        String url;
                        ServiceEntry entry;
                        url = !SlotStore.getBool(1738) ? null
                                : (entry = (ServiceEntry) entries.get(nodeName)) != null ? entry.link
                                : null;
                        // The worker receives a null URL when there is no entry or no link, so its
                        // openConnection fails and the key is cleared again.
                        new BackgroundTask(15, url);
                    }
                }
            }
        }
        return image;
    }

    /**
     * Collects ids that are not hidden and whose entry's kind field equals 1.
     */
    public static final Vector getVisibleIds(int kind) {
        if (!SlotStore.getBool(1738)) {
            return null;
        }
        // The vector is sized for every entry; its order follows Hashtable key enumeration, which
        // is unspecified.
        Vector result = new Vector(entries.size());
        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            String entryId = (String) e
                    .nextElement();
            if (!isHidden(entryId)) {
                ServiceEntry entry;
                int value = (entry = (ServiceEntry) entries
                        .get(entryId)) != null
                        ? entry.kind == 1 ? 1 : 0 : 0;
                if (value != 0) {
                    result.addElement(entryId);
                }
            }
        }
        return result;
    }

    /**
     * Lists every id whose state is not 0, in Hashtable enumeration order; state 1, 2 or any other
     * value qualifies.
     */
    public static final Vector getEnabledIds() {
        if (!SlotStore.getBool(1738)) {
            return null;
        }
        Vector result = new Vector(entries.size());
        Enumeration items = entries.keys();
        while (items.hasMoreElements()) {
            String entryId = (String) items
                    .nextElement();
            if (!isHidden(entryId)) {
                result.addElement(entryId);
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive match of target against each blocked name; blockedNames must already
     * be set by init, and a null target throws once the list has an element.
     */
    public static final boolean isBlocked(String target) {
        Vector filters = blockedNames;
        int count = filters.size();
        for (int i = 0; i < count; i++) {
            if (target
                    .equals((String) filters
                            .elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists ids whose state is anything but 2; unlike getEnabledIds it keeps state-0 ids, so for
     * ids in states 0, 1 and 2 it returns the first two.
     */
    public static final Vector getActiveIds() {
        if (!SlotStore.getBool(1738)) {
            return null;
        }
        Vector result = new Vector(entries.size());
        Enumeration items = entries.keys();
        while (items.hasMoreElements()) {
            String entryId = (String) items
                    .nextElement();
            int value = getState(
                    entryId) == 2 ? 1 : 0;
            if (value == 0) {
                result.addElement(entryId);
            }
        }
        return result;
    }

    /**
     * Falls back to 2 when flag 1738 is off or the id is unknown, so such ids count as not hidden
     * and are left out by getActiveIds.
     */
    private static int getState(String kindId) {
        if (!SlotStore.getBool(1738)) {
            return 2;
        }
        ServiceEntry entry = (ServiceEntry) entries
                .get(kindId);
        if (entry == null) {
            return 2;
        }
        int state = 2;
        try {
            state = entry.state;
        } catch (Throwable t) {
        }
        return state;
    }

    /**
     * Only state 0 hides an id; an unknown id yields 2 and is not hidden.
     */
    private static boolean isHidden(String kindId) {
        int state = getState(kindId);
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes the entry count, then for each entry its kind, id, name, link, state and extra in
     * that order; for the round trip through loadFromStream, ServiceEntry's Buffer constructor
     * must read the same six fields in the same order.
     */
    private static Buffer toStream() {
        Buffer result = new Buffer();
        result.writeInt(entries.size());
        Enumeration items = entries.keys();
        while (items.hasMoreElements()) {
            String entryId = (String) items
                    .nextElement();
            ServiceEntry entry = (ServiceEntry) entries
                    .get(entryId);
            result.writeInt(entry.kind)
                    .writeInt(entry.id)
                    .writeString(entry.name)
                    .writeText(entry.link)
                    .writeInt(entry.state)
                    .writeText(entry.extra);
        }
        return result;
    }

    /**
     * Rebuilds entries from a buffer in toStream's layout, keying each entry by its id in decimal.
     * A read error stops the loop but keeps entries read so far, and images and flag 1738 are
     * reset regardless, so a truncated buffer yields a partial table that still counts as loaded.
     */
    private static void loadFromStream(Buffer buffer) {
        entries = new Hashtable();
        try {
            int count = buffer.readCount();
            for (int i = 0; i < count; i++) {
                ServiceEntry entry = new ServiceEntry(
                        buffer);
                entries.put(String
                        .valueOf(entry.id), entry);
            }
        } catch (Throwable e) {
        }
        images = new Hashtable(
                entries.size());
        SlotStore.putInt(1738, 1);
    }

    /** Create an async request array: request method at [0], query string at [2].
     *  Slot [4] receives the result, [5] an optional full URL, [6] a session value
     *  taken from the response headers and [7] the worker task. */
    public static final Object[] newRequest(StringBuffer queryBuf) {
        Object[] req;
        (req = new Object[9])[0] = SlotStore.intToKey(5522759);
        req[2] = at_releaseQuery(queryBuf);
        return req;
    }

    /** Create an async request array that also carries a request body at [3]. */
    public static final Object[] newPostRequest(String contentType, StringBuffer formData) {
        Object[] req;
        (req = new Object[9])[0] = SlotStore.intToKey(1414745936);
        req[2] = contentType;
        // The body bytes come from the buffer's String through getBytes, which uses the platform's
        // default encoding.
        req[3] = ResourceManager.releaseBuffer(formData).getBytes();
        return req;
    }

    private static String at_releaseQuery(StringBuffer queryBuf) {
        return ResourceManager.releaseBuffer(queryBuf);
    }

    /**
     * The worker is already running when req[7] is assigned, so case 5 does not read slot 7;
     * callers use it afterwards to join, as the challenge path does.
     */
    public static final Object[] startRequest(Object[] req) {
        BackgroundTask task = new BackgroundTask(5, req);
        req[7] = task;
        return req;
    }

    /**
     * Runs one request on the calling thread and returns a result array instead of throwing for
     * connection errors: openRequest's result on success, or a MapSync error result chosen by
     * exception type.
     */
    private static final Object[] executeRequest(Object[] req) {
        try {
            HttpConnection conn = null;
            try {
                try {
                    GameEngine.acquireSync();
                    String url = (String) req[5];
                    // Without a full URL in slot 5, the URL is string slot 973 followed by req[2].
                    if (url == null) {
                        url = ResourceManager.releaseBuffer(ResourceManager
                                .obtainBuffer()
                                .append(SlotStore
                                        .getStr(
                                                973))
                                .append(req[2]));
                    }
                    conn = GameMap.openConnection(url);
                    req = openRequest(req, conn);
                    return req;
                } catch (ConnectionNotFoundException e) {
                    return MapSync.buildGenericError(e);
                } catch (SecurityException e) {
                    return MapSync.buildIoError(e);
                } catch (IllegalArgumentException e) {
                    return MapSync.buildNetworkError(e);
                } catch (Throwable t) {
                    return MapSync.buildParseError(t);
                }
            } finally {
                // The connection is closed as soon as openRequest returns, so anything read from
                // it later goes through the Buffer created in readResponse.
                MapSync.closeConnection(conn);
                GameEngine.releaseSync();
            }
        } catch (Throwable err) {
            // Throwables that escape the handlers, such as one from the finally, are rethrown
            // unchecked; in case 5 they end in run's outer catch.
            throw rethrowUnchecked(err);
        }
    }

    /**
     * Headers are all set before readResponse calls getResponseCode, since HttpConnection accepts
     * request properties only before it connects.
     */
    private static final Object[] openRequest(Object[] req, HttpConnection conn) {
        try {
            OutputStream out = null;
            try {
                try {
                    conn
                            .setRequestMethod((String) req[0]);
                    setHeaderById(conn,
                            998, 999);
                    setHeaderById(conn,
                            1000, 1001);
                    // Header 1003 carries the session value saved by case 5's challenge; while
                    // lastLink is null setHeader leaves it out.
                    setHeader(conn, 1003,
                            SlotStore.getCurrentRoster().lastLink);
                    // A fixed 255 is counted for the request itself; body bytes are counted
                    // separately below.
                    GameEngine.countWebSent(255);
                    byte[] body;
                    if ((body = (byte[]) req[3]
                    ) != null) {
                        // The header from slots 995 and 994 is added only to requests that carry a
                        // body.
                        setHeaderById(conn,
                                995, 994);
                        out = (OutputStream) MapSync
                                .track(((OutputConnection) conn)
                                        .openOutputStream());
                        out.write(body, 0,
                                body.length);
                        GameEngine
                                .countWebSent(body.length);
                    }
                    return readResponse(req, conn);
                } catch (Throwable e) {
                    // Any failure before readResponse, which catches its own, becomes the result
                    // of MapSync.buildTimeoutError.
                    return MapSync.buildTimeoutError(e);
                }
            } finally {
                // The output stream is closed whether or not sending succeeded; out is still null
                // when no body was sent.
                MapSync.closeOutput(out);
            }
        } catch (Throwable err) {
            throw rethrowUnchecked(err);
        }
    }

    /**
     * Both header name and value come from string slots; the value is passed on to setHeader,
     * which skips a null value.
     */
    private static void setHeaderById(HttpConnection conn, int arrayIdx, int strId) throws java.io.IOException {
        setHeader(conn, arrayIdx,
                SlotStore.getStr(strId));
    }

    /**
     * The header name is always looked up by slot id; only the value can be given directly.
     */
    private static void setHeader(HttpConnection conn, int arrayIdx, String value) throws java.io.IOException {
        if (value != null) {
            conn
                    .setRequestProperty(
                            SlotStore.getStr(arrayIdx),
                            value);
        }
    }

    /**
     * Reads the status, scans every response header for the session value, and wraps the
     * connection in a Buffer for the result.
     */
    private static final Object[] readResponse(Object[] req, HttpConnection conn) {
        try {
            // getResponseCode needs the server's reply, so the request is sent here at the latest.
            int code = conn
                    .getResponseCode();
            try {
                String prefix = SlotStore
                        .getStr(997);
                String suffix = SlotStore
                        .getStr(1002);
                int idx = 0;
                // Header indexes run from 0 until both key and value are null; each later matching
                // header overwrites an earlier one in req[6].
                while (true) {
                    String key = conn
                            .getHeaderFieldKey(idx);
                    String val = conn
                            .getHeaderField(idx);
                    if (key == null && val == null) {
                        break;
                    }
                    if (key != null
                            && val != null
                            && val.startsWith(prefix)
                            && key
                                    .toLowerCase()
                                    .equals(suffix)) {
                        // Keeps a matching value up to its first semicolon, so a=1; b=2 gives a=1;
                        // a matching value with no semicolon makes substring throw, which ends the
                        // scan and leaves any earlier match in req[6].
                        req[6] = val
                                .substring(0,
                                        val.indexOf(';'));
                    }
                    idx++;
                }
            } catch (Throwable t) {
            }
            // The message is the code, a space and the server's reason text, for example 200 OK.
            return MapSync
                    .buildOkResult(
                            code,
                            ResourceManager.releaseBuffer(ResourceManager
                                    .obtainBuffer()
                                    .append(code)
                                    .append(' ')
                                    .append(conn
                                            .getResponseMessage())),
                            new Buffer(conn));
        } catch (Throwable err) {
            // A failure reading the status or building the Buffer becomes MapSync.buildAuthError's
            // result.
            return MapSync.buildAuthError(err);
        }
    }

    /**
     * Returns slot 4, which case 5 fills when the request finishes; null means the request is
     * still running or its worker ended before storing anything.
     */
    public static final Object[] getResult(Object[] asyncArray) {
        Object[] result;
        return (result = (Object[]) asyncArray[4]
        ) != null ? result : null;
    }

    /** Same as getResult (GameEngine's name). */
    public static final Object[] decode(Object[] asyncArray) { return getResult(asyncArray); }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so no checked exception has to be
        // declared; the RuntimeException return type only lets callers write throw
        // rethrowUnchecked(...).
        throw (T) thrown;
    }
}
