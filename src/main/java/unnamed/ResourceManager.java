package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public class ResourceManager {

	// 20 recycled byte arrays of at most 2048 bytes each
	public static byte[][] bytePool;

	// 5 recycled string buffers
	public static StringBuffer[] bufferPool;
 
	// 5 recycled vectors
	public static Vector[] vectorPool;

	public static Hashtable nameTable;

	public int index, level;
	public String label;

	public ResourceManager(String label, int level) {
		this.label = label;
		this.level = level;
	}

	// replaces every known tag in the text by its markup before sending it
	public static final Buffer formatMessage(ProtocolSession peer, Unit group, String text, long cursor) {
		Object[] request = new Object[4];
		Buffer body = new Buffer().putInt(0).put(group.contactAddress);
		Hashtable lowercaseTags = new Hashtable();
		int i = 78;
		while (--i >= 0) {
			String tag = SlotStore.text(1231 + i);
			lowercaseTags.put(tag, tag.toLowerCase());
		}
		String delimiter = SlotStore.text(1029);
		StringBuffer sb = obtainBuffer();
		int len = text.length();
		for (int pos = 0; pos < len; pos++) {
			char c = text.charAt(pos);
			int tagIdx;
			if ((tagIdx = matchTag(delimiter, text, pos, lowercaseTags)) < 0) {
				sb.append(c);
			} else {
				if (tagIdx < 42) {
					sb.append(SlotStore.text(1026)).append(Integer.toHexString(tagIdx)).append('>');
				} else {
					sb.append(SlotStore.text(1027));
					sb.append(tagIdx < 74 ? tagIdx + 258 : tagIdx == 74 ? 410 : tagIdx == 75 ? 412 : tagIdx == 76 ? 417 : 432);
					sb.append(SlotStore.longToKey(43144899748128L));
					sb.append(SlotStore.text(1231 + tagIdx));
					sb.append(SlotStore.text(1028));
				}
				pos += SlotStore.text(1231 + tagIdx).length() - 1;
			}
		}
		request[0] = GameEngine.buildPacket(peer, 4104, body.putString(releaseBuffer(sb)).putInt(0));
		request[1] = ResourceKey.boxSmallInt(10);
		request[2] = group;
		request[3] = new Long(cursor);
		return peer.enqueue(request);
	}

	private static final int matchTag(String delimiter, String text, int pos, Hashtable lowercaseTags) {
		if (text.length() <= 0 || delimiter.indexOf(text.charAt(pos)) < 0) return -1;
		int i = 78;
		while (--i >= 0) {
			String tag = SlotStore.text(1231 + i);
			if (text.indexOf(tag, pos) == pos || text.indexOf((String) lowercaseTags.get(tag), pos) == pos) return i;
		}
		return -1;
	}
 
	public static final void exportEntries() {
		RecordCache.sendPair(72, 940);
		Vector acl = SlotStore.getVector(1520);
		Vector merged = obtainVector();
		for (int i = ((Vector) acl).size(); --i >= 0;) {
			Hashtable entry;
			Codec.put(entry = new Hashtable(), 944, Codec.getItem(acl, i));
			Codec.put(entry, 943, ResourceKey.boxSmallInt(SlotStore.getInt(1688)));
			merged.addElement(entry);
		}
		Vector sig;
		(sig = obtainVector()).addElement(merged);
		MapSync.storeResponse(
			BackgroundTask.newPostRequest(
				SlotStore.text(941),
				obtainBuffer()
					.append(SlotStore.text(980))
					.append(SlotStore.text(942))
					.append(SlotStore.text(1544))
					.append(SlotStore.text(1365))
					.append(
						RecordCache.percentEncode(
							(Object)Codec.encode(sig)
						)
					)
			)
		);
	}

	public static final int syncFlags() {
		Object[] session;
		if ((session = BackgroundTask.getResult(MapSync.takeResponse())) != null) {
			int code;
			if ((code = MapSync.validateResponse(session)) != 0) {
				return code;
			} else {
				Object flags = MapSync.takeValidated();
				int i = ((Vector)flags).size();
				while (--i >= 0) {
					Object entry = Codec.getItem(flags, i);
					int highlight = Utility.toInt(
						(Object)Codec.getText(entry, 943)
					);
					String key = Codec.getText(entry, 944);
					ProtocolSession dispatcher = SlotStore.getCurrentSession();
					Roster channel = dispatcher.findGroupByName(key);
					ItemInfo view = channel != null ? channel.getItem(key) : null;
					if (channel != null) {
						channel.refresh(key);
					}
					if (highlight == 1) {
						if (view != null && !view.hasFlag(4)) {
							view.setFlag(4, true);
							channel.incrementMark();
						}
					} else {
						if (view != null && view.hasFlag(4)) {
							view.setFlag(4, false);
							channel.decrementMark();
						}
					}
				}
				return 43;
			}
		} else {
			return 0;
		}
	}

	// splits the stored login at the first known domain suffix and remembers which one matched
	public static final void extractPrefix() {
		resetState();
		SlotStore.putInt(1639, 0);
		ContactRoster info;
		if (null != (info = SlotStore.getCurrentRoster())) {
			String first_prefix_ = info.label;
			SlotStore.putObject(1454, (Object)first_prefix_);
			String secondary_prefix_ = info.name;
			Vector prefix_seps_ = Utility.split(SlotStore.text(731), '\u0000');
			int prefix_seps_count_ = prefix_seps_.size();
			for (int i = 0; i <= prefix_seps_count_; ++i) {
				if (i == prefix_seps_count_) {
					SlotStore.putObject(1453, (Object)secondary_prefix_);
					break;
				}
				String _prefix_sep_ = (String)prefix_seps_.elementAt(i);
				int idx;
				if ((idx = secondary_prefix_.indexOf(_prefix_sep_)) >= 0) {
					SlotStore.putInt(1639, i);
					secondary_prefix_ = secondary_prefix_.substring(0, idx);
					SlotStore.putObject(1453, (Object)secondary_prefix_);
					break;
				}
			}
		}
		Factory.showScreen(Factory.createScreen(2925));
	}

	public static final int validateAndSubmit() {
		RecordCache.runLayerOps();
		String prefix_ = SlotStore.getString(1454);
		String subject;
		if ((subject = getCurrentName()).length() == 0) return GameEngine.showError(298);
		if (!isSupported(subject) && !containsAnyListed(subject, 732)) subject = subject + Utility.split(SlotStore.text(731), '\u0000').elementAt(SlotStore.getInt(1639));
		if (!isValidName(subject)) return GameEngine.showError(571);
		int addrCheck;
		if (0 != (addrCheck = GameEngine.addContactEntry(0, SlotStore.getCurrentRoster(), subject, prefix_))) return GameEngine.showError(addrCheck);
		GameEngine.applyResult(GameEngine.findContactByName(subject));
		return 0;
	}

	public static final void resetState() { SlotStore.clearRange(1453, 1454); }

	public static final boolean isSupported(String addr) { return containsAnyListed(addr, 731); }

	private static final boolean containsAnyListed(String value, int ref) {
		Vector parts = Utility.split(SlotStore.text(ref), '\u0000');
		for (int i = parts.size(); --i >= 0;) if (value.indexOf((String)parts.elementAt(i)) >= 0) {
				return true;
			}
		recycleVector(parts);
		return false;
	}

	public static final String getCurrentName() { return SlotStore.getString(1453).toLowerCase(); }

	public static final boolean isValidName(String s) {
		int i = s.length();
		char ch;
		while (--i >= 0) if (!((ch = s.charAt(i)) >= 'A' && ch <= 'Z') && !(ch >= 'a' && ch <= 'z') && !(ch >= '0' && ch <= '9') && ch != '.' && ch != '_' && ch != '-' && ch != '@') return false;
		return true;
	}

	private static void recordTimestamp() { SlotStore.putLong(236, System.currentTimeMillis()); }

	public static final void runWatchdog() {
		try {
			while (true) {
				Thread.sleep(3072L);
				// leaves the loop once the engine shuts down
				if (GameEngine.shuttingDown) throw new Throwable();
				if (System.currentTimeMillis() - SlotStore.getLong(236) >= 7200000L) {
					boolean stale = false;
					Vector dispatchers = GameEngine.collectAll();
					for (int i = dispatchers.size(); --i >= 0;) {
						ContactRoster dispatcher;
						if (!(dispatcher = (ContactRoster)dispatchers.elementAt(i)).isConnected()) continue;
						if (dispatcher instanceof ProtocolSession) {
							stale = false;
							recordTimestamp();
							break;
						} else {
							stale = true;
						}
					}
					recycleVector(dispatchers);
					if (stale) handshake(startJob(
						readResult(
							startJob(
								SlotStore.text(488)
							)
						)
					));
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// waits while the pipe reports state 1; any end state other than 2 closes it
	private static final Pipe startJob(String url) throws InterruptedException {
		Pipe pipe = new Pipe(url);
		int state;
		do {
			Thread.sleep(100L);
		} while ((state = pipe.getState()) == 1);
		if (state != 2) pipe.state = 3;
		return pipe;
	}

	private static final String readResult(Pipe pipe) throws InterruptedException {
		try {
			Buffer reply = new Buffer();
			int available;
			do {
				Thread.sleep(100L);
				pipe.readInto(reply);
			} while ((available = reply.length) == 0);
			GameEngine.countWebReceived(available);
			StringBuffer sb = obtainBuffer();
			while (available-- > 0) {
				char nextChar;
				if (Utility.isPrintable(nextChar = (char)reply.readByte())) sb.append(nextChar);
			}
			String result = releaseBuffer(sb);
			return result;
		} finally {
			if (pipe != null) pipe.state = 3;
		}
	}

	private static final void handshake(Pipe pipe) throws InterruptedException {
		try {
			String name = SlotStore.text(288);
			ProtocolSession dispatcher = new ProtocolSession(-1, name, name);
			dispatcher.connection = pipe;
			dispatcher.flushStream(GameEngine.buildLoginPacket(dispatcher));
			Buffer resp = new Buffer();
			Buffer body;
			do {
				Thread.sleep(100L);
				pipe.readInto(resp);
			} while ((body = resp.readPacket()) == null);
			if (body.getInt(12) == 4098) {
				recordTimestamp();
				dispatcher.flushStream(
					GameEngine.buildPacket(
						dispatcher,
						4216,
						new Buffer()
							.put(dispatcher.name)
							.put(dispatcher.label)
							.putInt(507)
							.put(MapSync.buildEmptyPayload())
							.writeBuffer(MapSync.buildSessionRequest(dispatcher))
					)
				);
				Thread.sleep(5000L);
			}
		} finally {
			if (pipe != null) pipe.state = 3;
		}
	}

	// concatenates the first record of every chunk store until one is missing
	public static final Buffer readRecords(String key) {
		Buffer data_ = new Buffer();
		int seq_ = 0;
		while (true) {
			RecordStore recordStore = null;
			try {
				byte[] tmp_;
				data_.put(
					tmp_ = (recordStore = MapSync.openStore(
						recordStoreName(key, seq_++),
						false
					)
					).getRecord(1)
				);
				recycleBytes(tmp_);
			} catch (Throwable e) {
				break;
			} finally {
				MapSync.closeStore(recordStore);
			}
		}
		return data_;
	}

	public static final void saveRecords(String key, Buffer text, boolean block) {
		if (block) {
			saveRecordsChunked(key, text);
		} else {
			RecordStore recordStore_ = null;
			int size_ = 0;
			if ((size_ = text.length) == 0) {
				String[] recordNames_ = RecordStore.listRecordStores();
				String name_;
				for (int seq_ = 0; containsName(recordNames_, name_ = recordStoreName(key, seq_++));) {
					try {
						RecordStore.deleteRecordStore(name_);
					} catch (Throwable e) { }
				}
			} else {
				try {
					byte[] src_ = text.compact().data;
					recordStore_ = MapSync.openStore(key, true);
					if (recordStore_.getNumRecords() == 0) recordStore_.addRecord(src_, 0, size_);
					else recordStore_.setRecord(1, src_, 0, size_);
					String[] recordNames_ = RecordStore.listRecordStores();
					for (int seq_ = 0; containsName(recordNames_, recordStoreName(key, ++seq_));) {
						try {
							RecordStore.deleteRecordStore(recordStoreName(key, seq_));
						} catch (Throwable e) { }
					}
				} catch (Throwable e) {
				} finally {
					MapSync.closeStore(recordStore_);
				}
			}
			text.release();
		}
	}

	public static final void saveRecordsChunked(String key, Buffer text) {
		int seq_ = 0;
		int size_ = 0;
		if ((size_ = text.length) > 0) {
			byte[] src_ = text.compact().data;
			for (int offset_ = 0; offset_ < size_;) {
				offset_ += writeChunk(recordStoreName(key, seq_++), src_, offset_, size_ - offset_);
			}
		}
		String name_;
		for (String[] recordNames_ = RecordStore.listRecordStores(); containsName(recordNames_, name_ = recordStoreName(key, seq_++));) {
			try {
				RecordStore.deleteRecordStore(name_);
			} catch (Throwable e) { }
		}
	}

	// replaces the store with one record holding as much of the data as fits; returns the bytes consumed
	private static final int writeChunk(String recordStoreName, byte[] src, int offset, int remaining) {
		RecordStore recordStore_ = null;
		try {
			try {
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Throwable e) {}
			recordStore_ = MapSync.openStore(recordStoreName, true);
			int freeSpace = recordStore_.getSizeAvailable() - 128;
			int chunkSize = 2048;
			int chunkLength = Utility.min(remaining, Utility.max(freeSpace, chunkSize));
			recordStore_.addRecord(src, offset, chunkLength);
			int tmp_ = chunkLength;
			return tmp_;
		} catch (Throwable e) {
			int tmp_ = remaining;
			return tmp_;
		} finally {
			MapSync.closeStore(recordStore_);
		}
	}

	private static final boolean containsName(String[] list, String ref) {
		if (list != null) {
			for (int i = list.length; --i >= 0;) if (ref.equals(list[i])) return true;
		}
		return false;
	}

	private static final String recordStoreName(String key, int index) { return index > 0 ? releaseBuffer(obtainBuffer().append('s').append(key).append('s').append(index)) : key; }

	public static final int refreshEntries() {
		Object[] session;
		if ((session = BackgroundTask.getResult(MapSync.takeResponse())) != null) {
			int code;
			if ((code = MapSync.validateResponse(session)) != 0) return code;
			Object acl = MapSync.takeValidated();
			ProtocolSession dispatcher = SlotStore.getCurrentSession();
			for (int i = 0, len = ((Vector)acl).size(); i < len; ++i) {
				ItemInfo slot_view;
				for (Enumeration keys = ((Hashtable)Codec.getItem(acl, i)).keys(); keys.hasMoreElements();) {
					String key = (String)keys.nextElement();
					Roster slot = dispatcher.findGroupByName(key);
					Roster slot_staged = dispatcher.findGroupById(SlotStore.getInt(1690));
					if (slot != null && (slot_view = slot.getItem(key)) != null && slot_staged != null) {
						if (slot_view.hasFlag(4)) {
							if (slot_staged == dispatcher.defaultGroup()) slot_view.setFlag(4, false);
							slot.decrementMark();
						}
						slot.decrementIndex();
						if (!slot_view.isFlagged()) slot_staged.incrementMark();
						++slot_staged.index;
					}
					if (slot != slot_staged) {
						dispatcher.removeBuddy(key);
						slot_staged.setEnabled(false);
					}
				}
			}
			return 43;
		} else {
			return 0;
		}
	}
  
	// slots 0..28 hold decoded images, slots 29..57 the raw bytes they came from
	private static final Object[] getObjectCache() { return (Object[])SlotStore.slots[1524]; }
	private static final int[] getTimestamps() { return (int[])SlotStore.slots[1525]; }

	public static final void markDirty() {
		synchronized (getObjectCache()) {
			SlotStore.addInt(1573, 1);
		}
	}

	public static final void evictImage(int idx) {
		Object[] cache;
		synchronized (cache = getObjectCache()) {
			cache[idx] = null;
			cache[idx + 29] = null;
		}
	}
		
	// drops images unused for more than 16 generations and their bytes after 32
	public static final void evictStale() {
		Object[] cache;
		synchronized (cache = getObjectCache()) {
			int generation = SlotStore.getInt(1573);
			int[] timestamps = getTimestamps();
			for (int i = 29; --i >= 0;) {
				int delta = 0;
				if ((delta = generation - timestamps[i]) > 16) {
					cache[i] = null;
					if (delta > 32) {
						recycleBytes((byte[])cache[i + 29]);
						cache[i + 29] = null;
					}
				}
			}
		}
	}

	public static final Image getImage(int idx) {
		Image img = null;
		Object[] cache;
		synchronized (cache = getObjectCache()) {
			getTimestamps()[idx] = SlotStore.getInt(1573);
			byte[] src;
			if (cache[idx] != null) return (Image)cache[idx];
			try {
				if ((src = (byte[])cache[idx + 29]) == null) {
					cache[idx + 29] = src = new Buffer(
						SlotStore.longToKey(
							idx < 26 ?
							113724026151215L + (idx << 8) :
							29113350693019951L + (idx << 16)
						)
					).toByteArray();
				}
				img = (Image)(cache[idx] = Image.createImage(src, 0, src.length));
			} catch (Throwable e) {
				cache[idx + 29] = null;
				cache[idx] = null;
				img = Image.createImage(1, 1);
			}
		}
		return img;
	}
		
	public static final Buffer buildRequest(ProtocolSession dispatcher, int destAddr, String cmdStr, String hint, String payload, GameMap request) {
		Object[] parts = new Object[6];
		Buffer body = new Buffer()
			.putInt(destAddr)
			.putInt(request.index)
			.put(cmdStr)
			.putString(hint)
			.putInt(0);
		String[] names = {
			dispatcher.nickname,
			payload
		};
		Buffer list = new Buffer();
		list.putInt(2);
		for (int i = 0; i < 2; i++) {
			list.putString(names[i]);
		}
		parts[0] = GameEngine.buildPacket(dispatcher, 4121, body.put(list.toByteArray()).putInt(0));
		parts[1] = ResourceKey.boxSmallInt(9);
		parts[2] = cmdStr;
		parts[3] = hint;
		parts[4] = request;
		parts[5] = ResourceKey.boxSmallInt(destAddr);
		return dispatcher.enqueue(parts);
	}

	// reuses the shared text box where the platform allows it, otherwise creates a new one
	public static final void showTextBox(String title, String text, int maxLength, int constraints, String initialInputMode, int titleId, int menuId, CommandListener listener) {
		if (text != null && text.length() > maxLength) text = text.substring(0, maxLength);
		try {
			if (!XmlElement.platformMatched) throw new Throwable();
			TextBox textBox_ = getTextBox();
			textBox_.setTitle(SlotStore.text(1201));
			textBox_.setString(SlotStore.text(1201));
			textBox_.setCommandListener(null);
			textBox_.setConstraints(constraints);
			textBox_.setTitle(title);
			if (text != null) textBox_.setString(text);
			textBox_.setMaxSize(maxLength);
			textBox_.setInitialInputMode((String)null);
		} catch (Throwable e) {
			SlotStore.slots[1421] = new TextBox(title, text, maxLength, constraints);
		}
		clearPrimaryCommand();
		clearSecondaryCommand();
		try {
			TextBox textBox_ = getTextBox();
			if (SlotStore.text(429).equals(initialInputMode)) {
				int mode_;
				if ((mode_ = SlotStore.getInt(74)) == 1) {
					textBox_.setInitialInputMode(SlotStore.text(431));
				} else if (mode_ == 2) {
					textBox_.setInitialInputMode(SlotStore.text(430));
				}
			} else {
				textBox_.setInitialInputMode(initialInputMode);
			}
		} catch (Throwable e) {
		}
		SlotStore.putInt(1613, titleId);
		String command_string_ = SlotStore.text(titleId);
		Command command_ = new Command(
			command_string_,
			SlotStore.getBool(65) ? Command.BACK : Command.OK,
 			0
		);
		clearPrimaryCommand();
		((Displayable)getTextBox()).addCommand(command_);
		SlotStore.slots[1422] = command_;
		setSecondaryCommand(1220);
		((Displayable)getTextBox()).setCommandListener(listener);
		SlotStore.setContext(getTextBox());
	}

	public static final String getTextInput() {
		try {
			return getTextBox().getString();
		} catch (Throwable e) {
			return SlotStore.text(1201);
		}
	}

	public static final void refreshCommand(int titleId, int menuId) {
		if (SlotStore.getInt(1614) == titleId) {
			setSecondaryCommand(menuId);
			SlotStore.setContext(getTextBox());
		}
	}
 
	public static final TextBox getTextBox() { return (TextBox)SlotStore.slots[1421]; }
	
	private static final void clearPrimaryCommand() {
		Command command_;
		if (null != (command_ = (Command)SlotStore.slots[1422])) ((Displayable)getTextBox()).removeCommand(command_);
		SlotStore.clearSlot(1422);
	}

	private static final void clearSecondaryCommand() {
		Command command_;
		if (null != (command_ = (Command)SlotStore.slots[1423])) ((Displayable)getTextBox()).removeCommand(command_);
		SlotStore.clearSlot(1423);
	}

	private static final void setSecondaryCommand(int menuId) {
		SlotStore.putInt(1614, menuId);
		String commandString_ = SlotStore.text(menuId);
		Command command_ = new Command(
			commandString_,
			SlotStore.getBool(65) ? Command.OK : Command.BACK,
			1
		);
		clearSecondaryCommand();
		((Displayable)getTextBox()).addCommand(command_);
		SlotStore.slots[1423] = command_;
	}

	// longitude in degrees to Mercator x, using soft-float doubles held in longs
	public static final long hashKey(String label) { return FloatMath.toLong(FloatMath.mul(4708606483430899712L, toFixed(FloatMath.parse(label)))); }

	// latitude in degrees, clamped to +/-85, to ellipsoidal Mercator y
	public static final long projectLatitude(String label) {
		long lat;
		if ((lat = FloatMath.parse(label)) > 4635963235168681984L) {
			lat = 4635963235168681984L;
		}
		// negative doubles order backwards as raw bits
		if (lat < 0L && lat > -4587408801686093824L) {
			lat = -4587408801686093824L;
		}
		long rad;
		long esin = FloatMath.mul(4590560114707566468L, FloatMath.sin(rad = toFixed(lat)));
		long factor = FloatMath.pow(FloatMath.div(FloatMath.sub(4607182418800017408L, esin), FloatMath.add(4607182418800017408L, esin)), 4586056515080195972L);
		return FloatMath.toLong(FloatMath.sub(0L,
				FloatMath.mul(4708606483430899712L,
				FloatMath.log(FloatMath.div(FloatMath.tan(FloatMath.div(FloatMath.sub(4609753056924675352L, rad), 4611686018427387904L)), factor)))));
	}

	// degrees to radians
	private static long toFixed(long x) { return FloatMath.div(FloatMath.mul(x, 4614256656552045841L), 4640537203540230144L); }

	// radians to degrees
	private static long fromFixed(long x) { return FloatMath.mul(FloatMath.div(x, 4614256656552045841L), 4640537203540230144L); }

	// Mercator x back to longitude in degrees
	public static final String formatLongitude(long x) { return FloatMath.format(fromFixed(FloatMath.div(FloatMath.fromLong(x), 4708606483430899712L)), 9); }

	// Mercator y back to latitude in degrees, refined iteratively for the ellipsoid
	public static final String formatLatitude(long y) {
		long t = FloatMath.exp(FloatMath.div(FloatMath.negate(FloatMath.fromLong(y)), 4708606483430899712L));
		long halfEcc = FloatMath.div(4590560114707566468L, 4611686018427387904L);
		long phi = FloatMath.sub(4609753056924675352L, FloatMath.mul(FloatMath.atan(t), 4611686018427387904L));
		long tolerance = 4502148214488346440L;
		int ii = 15;
		long step = 4591870180066957722L;
		while (--ii > 0 && FloatMath.compare(step & 0x7fffffffffffffffL, tolerance) > 0) {
			long esin = FloatMath.mul(4590560114707566468L, FloatMath.sin(phi));
			step = FloatMath.sub(FloatMath.sub(4609753056924675352L,
					FloatMath.mul(FloatMath.atan(FloatMath.mul(t, FloatMath.pow(FloatMath.div(FloatMath.sub(4607182418800017408L, esin), FloatMath.add(4607182418800017408L, esin)), halfEcc))),
					4611686018427387904L)), phi);
			phi = FloatMath.add(phi, step);
		}
		return FloatMath.format(fromFixed(phi), 9);
	}

	public static final String getFirstField(String s) {
		try {
			return stripSpaces(s).substring(0, stripSpaces(s).indexOf(','));
		} catch (Throwable e) {
			return null;
		}
	}

	public static final String getSecondField(String s) {
		try {
			return stripSpaces(s).substring(stripSpaces(s).indexOf(',') + 1);
		} catch (Throwable e) {
			return null;
		}
	}

	private static String stripSpaces(String s) {
		StringBuffer sb = new StringBuffer();
		char c;
		for (int i = 0, len = s.length(); i < len; ++i) if ((c = s.charAt(i)) != ' ') sb.append(c);
		return sb.toString();
	}
 
	public static final String translate(String input) {
		String mapped;
		if ((mapped = (String)nameTable.get(input)) != null) return mapped;
		return ResourceKey.intern(input);
	}

	public static final void registerName(Object key) { nameTable.put(key, key); }

	public static final void recycleBytes(byte[] buf) {
		if (buf == null || buf.length > 2048 || buf.length <= 8) return;
		byte[][] pool = bytePool;
		synchronized (pool) {
			int i;
			for (i = 0; i < 20 && pool[i] != null; ++i) { }
			if (i == 20) {
				Utility.copy(pool, 1, pool, 0, 19);
				--i;
			}
			pool[i] = buf;
		}
	}
		
	// swaps the data into the smallest pooled array that fits and pools the old one
	public static final byte[] borrowBytes(byte[] hint, int minLen) {
		if (minLen > 2048) return null;
		int bestIdx_ = 0;
		byte[] best_ = null;
		int bestLen_ = Integer.MAX_VALUE;
		byte[][] pool = bytePool;
		synchronized (pool) {
			for (int i = 0; i < 20; ++i) {
				byte[] slot;
				int slotLen;
				if ((slot = pool[i]) != null && (slotLen = slot.length) >= minLen && slotLen < bestLen_) {
					bestLen_ = slotLen;
					best_ = slot;
					bestIdx_ = i;
				}
			}
			if (best_ != null) {
				Utility.copy(hint, 0, best_, 0, minLen);
				if (bestIdx_ != 19) Utility.copy(pool, bestIdx_ + 1, pool, bestIdx_, 19 - bestIdx_);
				pool[19] = null;
				recycleBytes(hint);
				return best_;
			} else {
				return null;
			}
		}
	}

	public static final byte[] allocBytes(int minLen) {
		if (minLen > 2048) return new byte[minLen];
		byte[][] pool = bytePool;
		synchronized (pool) {
			for (int i = 0; i < 20; ++i) {
				byte[] slot;
				if ((slot = pool[i]) != null && slot.length >= minLen) {
					for (int j = slot.length; --j >= 0;) slot[j] = 0;
					Utility.copy(pool, i + 1, pool, i, 19 - i);
					pool[19] = null;
					return slot;
				}
			}
			return new byte[minLen];
		}
	}
		
	public static final void recycleVector(Vector v) {
		if (v == null) return;
		v.removeAllElements();
		v.trimToSize();
		Vector[] pool = vectorPool;
		synchronized (pool) {
			for (int i = 0; i < 5; ++i) {
				if (pool[i] == null) {
					pool[i] = v;
					return;
				}
			}
		}
	}
		
	public static final Vector obtainVector() {
		Vector[] pool = vectorPool;
		synchronized (pool) {
			for (int i = 0; i < 5; ++i) {
				Vector v;
				if ((v = pool[i]) != null) {
					Utility.copy(pool, i + 1, pool, i, 4 - i);
					pool[4] = null;
					return v;
				}
			}
		}
		return new Vector();
	}

	public static final String releaseBuffer(StringBuffer sb) {
		String result = translate(sb.toString());
		sb.setLength(0);
		StringBuffer[] pool = bufferPool;
		synchronized (pool) {
			for (int i = 0; i < 5; ++i) {
				if (pool[i] == null) {
					pool[i] = sb;
					break;
				}
			}
		}
		return result;
	}
		
	public static final StringBuffer obtainBuffer() {
		StringBuffer[] pool = bufferPool;
		synchronized (pool) {
			for (int i = 0; i < 5; ++i) {
				StringBuffer buf;
				if ((buf = pool[i]) != null) {
					Utility.copy(pool, i + 1, pool, i, 4 - i);
					pool[4] = null;
					return buf;
				}
			}
		}
		return new StringBuffer();
	}

	public static final void markModified() {
		synchronized (SlotStore.getVector(1568)) {
			SlotStore.putInt(1728, 1);
		}
	}
		
	public static final boolean consumeModified() {
		synchronized (SlotStore.getVector(1568)) {
			if (SlotStore.getBool(1728)) {
				synchronized (SlotStore.getVector(1568)) {
					SlotStore.putInt(1728, 0);
				}
				return true;
			} else {
				return false;
			}
		}
	}

	public static final Object[] loadObjects(int keyId) { return registerObjects(GameEngine.makeArgs(SlotStore.text(keyId))); }

	public static final Object[] registerObjects(Object[] objects) {
		if (objects == null) return objects;
		Vector registry = SlotStore.getVector(1568);
		synchronized (registry) {
			if (!registry.contains(objects)) registry.addElement(objects);
			markModified();
		}
		return objects;
	}

	public static final void unregisterObjects(Object[] objects) {
		if (objects == null) return;
		Vector registry = SlotStore.getVector(1568);
		synchronized (registry) {
			if (registry.contains(objects)) {
				registry.removeElement(objects);
				markModified();
			}
		}
	}

	// inserts at the front unless already present by identity or name, dropping the oldest over the cap
	public static final void addRecent(Vector history, Region entry, int seq, int cap) {
		if (entry == null) return;
		if (history.contains(entry) || (null != findByName(history, entry.name)) != false) return;
		if (cap > 0 && history.size() >= cap) history.removeElementAt(history.size() - 1);
		history.insertElementAt(entry, 0);
	}

	private static Region findByName(Vector list, String name) {
		try
		{
			Region element;
			for (int i = list.size(); --i >= 0;) if (name.equals((element = (Region)list.elementAt(i)).name)) return element;
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	// one entry per line, fields separated by '|'
	public static final Vector parseEntries(String data) {
		Vector entries = obtainVector();
		try {
			Vector lines = Utility.splitLines(data, '\r', '\n');
			for (int i = 0, len = lines.size(); i < len; ++i) {
				Region entry;
				Vector fields = Utility.split((String)lines.elementAt(i), '|');
				(entry = new Region(
					(String)fields.elementAt(0),
					Long.parseLong(
						(String)fields.elementAt(2)
					),
					Long.parseLong(
						(String)fields.elementAt(1)
					),
					Utility.toInt(
						(Object)fields.elementAt(3)
					)
				)
				).source = 1;
				entry.state = Utility.toInt(fields.elementAt(4));
				entry.mode = Utility.toInt(fields.elementAt(5));
				entries.addElement(entry);
				recycleVector(fields);
			}
			recycleVector(lines);
			entries.trimToSize();
		} catch (Throwable t) { }
		return entries;
	}

	public static final void saveEntries(Vector list, int key) {
		try {
			Region entry;
			Buffer blob = new Buffer();
			int size = list.size();
			blob.putInt(size);
			for (int i = 0; i < size; ++i) {
				entry = (Region)list.elementAt(i);
				blob.putString(entry.name)
					.put(entry.created)
					.put(entry.modified)
					.put(entry.size)
					.put(entry.offset)
					.put(entry.x)
					.put(entry.y)
					.putInt(entry.zoom)
					.putInt(entry.source)
					.putInt(entry.mode)
					.putInt(entry.state);
			}
			SlotStore.putObject(key, (Object)blob.toText());
		} catch (Throwable t) { }
		
	}
		
	public static final Vector loadEntries(int keyId) {
		Vector entries = obtainVector();
		try {
			Buffer data = ResourceKey.toBuffer(SlotStore.text(keyId));
			Vector result = entries;
			for (int i = 0, count_ = data.readInt(); i < count_; ++i) result.addElement(new Region(data));
			entries.trimToSize();
		} catch (Throwable t) { }
		return entries;
	}

	public static final void hideAll(Vector calls) {
		for (int i = 0, c = calls.size(); i < c; ++i) ((Region)calls.elementAt(i)).onStart();
	}

	public static final void showAll(Vector calls) {
		for (int i = 0, c = calls.size(); i < c; ++i) ((Region)calls.elementAt(i)).onStop();
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
