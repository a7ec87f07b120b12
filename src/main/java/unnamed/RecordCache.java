/*
 * Combines a small recency-ordered object cache with static helpers that keep tile images in
 * record stores, drive menus and commands, parse contact replies and re-encode text. A cache
 * instance keeps values in a Hashtable and key order in a Vector, most recent first, and put
 * evicts the last key once size reaches capacity. The tile helpers share a running byte total in
 * slot 1714: totalRecordSize recomputes it, saveImage adds to it and evictOldestStore subtracts
 * from it. They only touch stores whose names start with the text in slot 1155. Most other helpers
 * exchange values through numbered SlotStore slots and then invoke a screen built by Factory, so
 * callers must fill those slots first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A small least-recently-used cache backed by a Hashtable, together with
 * helpers for the tile record stores, text encoding and protocol replies.
 */
public class RecordCache 
{
	/* Maximum number of records in the map */
    private int capacity;
    /**
     * Count of live keys, kept equal to the number of keys in both entries and recentKeys by put
     * and remove.
     */
    private int size;
    
    /* The key must have valid <i>equals</i> and <i>hashCode</i> methods to
     * comply with the Hashtable data structure */
    private Hashtable entries = new Hashtable();
    /**
     * Recency order with index 0 as the most recently used key; the last element is the one put
     * evicts.
     */
    private Vector recentKeys = new Vector();
    /**
     * Incremented by get on a found key; missCount is incremented on a missing one.
     */
    private long hitCount;
    private long missCount;
    
    /**
     * Screen shared by applyMenuFlags and handleCommand; applyMenuFlags fills it from
     * Config.tracker when it is still null.
     */
    public static Scrollable activeScreen;
    
	public RecordCache() 
	{
		capacity = 27;
	}

	public RecordCache(int maxEntries) 
	{
		capacity = maxEntries;
	}
	
	/**
	 * removeElement matches by equals and scans linearly; a key that is not present is simply
	 * inserted at the front.
	 */
	private final void moveToFront(Object key) 
	{
		recentKeys.removeElement(key);
		recentKeys.insertElementAt(key, 0);
	}

	public final synchronized void put(Object key, Object value, int opts) 
	{
		// Eviction runs before the existence check, so replacing a key in a full cache still drops
		// the least recent entry. With capacity 2 and order B,A, put(B) evicts A, then finds B and
		// moves it to the front, leaving size 1.
		if (size>=capacity && !recentKeys.isEmpty()) 
		{
			Object oldKey = recentKeys.lastElement();
			recentKeys.removeElement(oldKey);
			entries.remove(oldKey);
			size--;
		}
		if (!entries.containsKey(key)) 
		{
			// A new key goes to the front and raises size; Hashtable.put throws
			// NullPointerException for a null key or value.
			entries.put(key, value);
			recentKeys.insertElementAt(key, 0);
			size++;
		} 
		else 
		{
			entries.put(key, value);
			moveToFront(key);
		}
	}
	
	/**
	 * A key mapped to nothing counts as a miss; a hit also moves the key to the front, so
	 * frequently read keys survive eviction.
	 */
	public final synchronized Object get(Object key) 
	{
		Object res = null;
		if ((res=entries.get(key))!=null) 
		{
			hitCount++;
			moveToFront(key);
		} 
		else 
		{
			missCount++;
		}
		return res;
	}
	
	public final synchronized void remove(Object key) 
	{
		// Membership is checked in recentKeys so size is only lowered for a key that was actually
		// tracked.
		if (recentKeys.contains(key)) 
		{
			recentKeys.removeElement(key);
			entries.remove(key);
			size--;
		}
	}

	public final synchronized Enumeration keys() 
	{
		// The Enumeration walks the live Vector, most recent first, so a put, get or remove during
		// enumeration changes what it yields.
		return recentKeys.elements();
	}

	/**
	 * Sums the sizes of the tile record stores and keeps the total in slot 1714.
	 */
	public static final void totalRecordSize() 
	{
		String [] nameList = null;
		int total = 0;
		// listRecordStores gives null when no stores exist; the total then stays 0 and slot 1714
		// is reset to 0.
		if ((nameList = RecordStore.listRecordStores())!=null) 
		{
			RecordStore rs = null;
			String rsPrefix = SlotStore.getStr(1155);
			for (int i=nameList.length; --i>=0; ) 
			{
				String nextName = nameList[i];
				if (nextName.startsWith(rsPrefix)) 
				{
					try 
					{
						// A store that fails to open or report its size is skipped and adds
						// nothing; the store is closed in finally either way.
						rs = MapSync.openStore(nextName, false);
						total += rs.getSize();
					} 
					catch (Throwable th) 
					{
					}
					finally 
					{
						MapSync.closeStore(rs);
					}
				} 
			}
		}
		// The computed sum replaces the running total rather than adding to it.
		SlotStore.putInt(1714, total);
	}
	
	/**
	 * Saves image bytes under the given key. When the 200 KB total would be
	 * exceeded or writing fails, the oldest store is evicted and the save is
	 * retried.
	 */
	public static final void saveImage(ResourceKey key, byte[] gif, int pos, int len) 
	{
		if (key!=null && gif!=null) 
		{
			// Record layout is key string, write time as a long, then the image bytes; loadImage
			// reads the same order and skips the time.
			String currentTileName = buildStoreName(key);
			Buffer buf = new Buffer();
			buf.writeString(key.key);
			buf.writeLong(System.currentTimeMillis());
			buf.writeBytes(gif, pos, len);
			
			// numRetries goes 3, 2, 1, so at most three attempts are made; after the third failure
			// the image is dropped without notice.
			for (int numRetries=4; --numRetries>0; ) 
			{
				RecordStore rs = null;
				try 
				{
					// A record that would bring the total to 204800 bytes or more is treated as a
					// failure. With 204000 stored and a 900-byte record, 204900 exceeds the limit,
					// so the catch evicts a store first.
					if ((buf.length+SlotStore.getInt(1714))>=200*1024)
					{
						throw new Throwable();
					}
					rs = MapSync.openStore(currentTileName, true);
					rs.addRecord(buf.data, buf.offset, buf.length);
					// The running total grows only after addRecord succeeds, by the same length
					// that evictOldestStore later subtracts per record.
					SlotStore.putInt(1714, SlotStore.getInt(1714)+buf.length); 
					buf.clear();
					return;
				} 
				catch (Throwable th) 
				{
					// Every failure, including the budget throw, deletes the oldest store and
					// lowers slot 1714 before the next attempt.
					evictOldestStore();
				}
				finally 
				{
					MapSync.closeStore(rs);
				}
			}
		}
	}

	/**
	 * Loads the image stored under the given key.
	 * @return the Image stored in the store, or null if there is none.
	 */
	public static final Image loadImage(ResourceKey keyObj) 
	{
		// keyObj is dereferenced before the try, so a null key throws instead of returning null.
		String currentTileName = buildStoreName(keyObj);
		RecordStore rs = null;
		Buffer buf = null;
		Image tileImage = null;
		
		String key = keyObj.key;
		
		try 
		{
			// Any Throwable while opening or reading is caught, and the method then returns
			// whatever image was found, possibly null.
			rs = MapSync.openStore(currentTileName, false);
			
			int n = rs.getNumRecords();
			// Scans record ids 1 to n in order; getRecord on an id that no longer exists throws,
			// ending the search with null.
			for (int i=1; i<=n; i++) 
			{
				buf = new Buffer();
				byte[] record = rs.getRecord(i);
				buf.clear();
				buf.data = record;
				buf.length = record.length; 
				
				String recordKey = buf.readString();
				
				// Keys are matched by string equality, and the first matching record wins.
				if (recordKey.equals(key)) 
				{
					buf.skipField(); //timestamp
					tileImage = buf.readImage();
					break;
				} 
				else 
				{
					buf.clear();
					buf = null;
					continue;
				}
			}
		}
		catch (Throwable th) 
		{
		}
		finally 
		{
			MapSync.closeStore(rs);
		}
		return tileImage;
	}
	
	/**
	 * Returns the name of the least recently modified tile store, or null.
	 */
	private static final String findOldestStore() 
	{
		String [] nameList = null;
		// A minTimestamp of 0 means nothing seen yet, so the first readable store is always taken
		// as the candidate.
		long minTimestamp = 0; 
		String oldestName = null;
		if ((nameList = RecordStore.listRecordStores())!=null) 
		{
			String rsPrefix = SlotStore.getStr(1155);
			for (int i=nameList.length; --i>=0; ) 
			{
				String nextName = nameList[i];
				if (nextName.startsWith(rsPrefix)) 
				{
					RecordStore rs = null;
					try 
					{
						rs = MapSync.openStore(nextName, false);
						long currentTimestamp = rs.getLastModified();
						// Keeps the smallest modification time seen; times 500, 300, 400 in that
						// order leave the store with 300.
						if (minTimestamp>currentTimestamp || minTimestamp==0) 
						{
							minTimestamp = currentTimestamp;
							oldestName = nextName;
						}
					} 
					catch (Throwable th) 
					{
					}
					finally 
					{
						MapSync.closeStore(rs);
					}
				} 
			}
		}
		return oldestName;
	}
	
	/**
	 * Deletes the oldest tile store and subtracts its size from the running
	 * total in slot 1714.
	 */
	private static final void evictOldestStore() 
	{
		String toDelete = null;
		RecordStore rs = null;
		if ((toDelete=findOldestStore())!=null) 
		{
			try 
			{
				rs = MapSync.openStore(toDelete, false);
				
				// Subtracts each record's size, which matches the buf.length that saveImage added
				// for it.
				for (int i=1, n = rs.getNumRecords(); i<=n; i++) 
				{
					SlotStore.putInt(1714, SlotStore.getInt(1714)-rs.getRecordSize(i));
				}
			} 
			catch (Throwable th) 
			{
			}
			finally 
			{
				// The store is closed before deletion because deleteRecordStore throws while the
				// store is still open.
				MapSync.closeStore(rs);
			}
			try 
			{
				// Deletion is attempted even if walking the record sizes failed.
				RecordStore.deleteRecordStore(toDelete);
			} 
			catch (Throwable th) 
			{
			}
		}
	}
	
	/**
	 * Builds the record store name from the key's kind, level and its
	 * coordinates rounded to multiples of four.
	 */
	private static final String buildStoreName(ResourceKey key) 
	{
		StringBuffer nameBuf = ResourceManager.obtainBuffer();
		nameBuf.append(SlotStore.getStr(1155));
		nameBuf.append(key.kind);
		nameBuf.append('z');
		nameBuf.append(key.level);
		nameBuf.append('x');
		// Integer division then shift rounds toward zero to a multiple of four, so each store
		// holds a 4 by 4 block of keys. Prefix P, kind 1, level 3, major 13, minor 6 gives
		// "P1z3x12y4"; major -5 gives -4.
		nameBuf.append((key.major/4)<<2);
		nameBuf.append('y');
		nameBuf.append((key.minor/4)<<2);
		return ResourceManager.releaseBuffer(nameBuf);
	}
	
	/**
	 * Adds one entry per element, in order, built by the element's own factory method; any element
	 * that is not one of the first three types must be a ContactRoster or the cast throws
	 * ClassCastException.
	 */
	public static final LayerTree fillLabels(LayerTree panel, Vector actions) 
	{
		int size = actions.size();
		for (int i=0; i<size; i++) 
		{
			Object c = actions.elementAt(i);
			Layer label = null;
			if (c instanceof SyncEntry) 
			{
				SyncEntry x = (SyncEntry)c;
				label = x.createIterator();
			} 
			else if (c instanceof BaseNode) 
			{
				BaseNode x = (BaseNode)c;
				label = x.createView(-1);
			} 
			else if (c instanceof ContactRecord) 
			{
				ContactRecord x = (ContactRecord)c;
				label = x.buildEntry();
			}  
			else 
			{
				ContactRoster x = (ContactRoster)c;
				label = x.newAction();
			}
			panel.addEntry(label);
		}
		return panel;
	}
	
	/**
	 * Runs the single slot operation starting at mainSlot with the given
	 * value and returns the slot after it.
	 */
	private static final int runOp( int mainSlot, Object value )
	{
		// Interprets one operation stored in slots: an opcode slot followed by a number of operand
		// slots that depends on the opcode, returning the slot where the next operation starts.
		// Unknown opcodes consume only the opcode slot.
		int currentSlot = mainSlot;
		int opcode = SlotStore.getInt(currentSlot++);
		int index;
		switch( opcode )
		{
			case 1:
				currentSlot += 2;
				break;
			case 2:
				// Opcode 2 at slot 100 reads the target index from slot 102, stores the Boolean
				// value there and returns 103.
				index = SlotStore.getInt(currentSlot + 1);
				SlotStore.putBoolean(index, ((Boolean)value).booleanValue());
				currentSlot += 2;
				break;
			case 3:
			{
				// value must be an Object[] whose first element is an Integer; the write targets
				// the slot three past the opcode, and the op ends one slot later.
				SlotStore.putIndirectInt(currentSlot + 2, ((Integer)((Object[])value)[0]).intValue());
				currentSlot += 3;
				break;
			}
			case 4:
			{
				currentSlot++;
				break;
			}
			case 5:
			{
				// Skips to the type slot; type 2 reads three bounds and a result target, making
				// the op nine slots long, while any other type writes the text directly, making it
				// six slots long.
				currentSlot += 3;
				String text = (String)((Object[])value)[0];
				int type = SlotStore.getInt(currentSlot++);
				if( type == 2 )
				{
					int length = SlotStore.getInt(currentSlot++);
					int length2 = SlotStore.getInt(currentSlot++);
					int index2 = SlotStore.getInt(currentSlot++);
					int result = Utility.parseBounded(text,length,length2,index2);
					SlotStore.putIndirectInt(currentSlot++, result);
				}
				else
				{
					SlotStore.putTextIndirect(currentSlot++, text);
				}
				break;
			}
			case 6:
			{
				currentSlot++;
				break;
			}
			case 7:
			{
				currentSlot += 3;
				break;
			}
			case 8:
			{
				currentSlot += 3;
				break;
			}
			case 9:
			{
				// value must be a String[]; only its second element is stored.
				SlotStore.putTextIndirect(currentSlot + 1, ((String[])value)[1]);
				currentSlot += 2;
				break;
			}
			case 0xa:
			{
				SlotStore.putTextIndirect(currentSlot, (String)value);
				currentSlot++;
				break;
			}
			case 0xb:
			{
				currentSlot++;
				break;
			}
			case 0xc:
			{
				// The operand names another slot whose operation runs with the same value; the
				// outer op still takes up only one operand slot.
				int childLayers = SlotStore.getInt(currentSlot);
				runOp(childLayers, value);
				currentSlot++;
				break;
			}
		}
		
		return currentSlot;
	}
	
	public static final int runLayerOps()
	{
		int res = 0;
		LayerTree panel = Factory.currentTree();
		// The op count sits nine slots after the tree's header start, and the ops follow it
		// directly. Op i receives the payload of item i, so items must hold at least count Layers.
		// The result is always 0.
		int currentSlot = panel.headerStart + 9;
		Vector groupNodes = panel.items; 
		int count = SlotStore.getInt(currentSlot++);
		for( int i = 0; i < count; i++ )
		{
			Layer label = (Layer)groupNodes.elementAt(i);
			Object value = label.payload;
			currentSlot = runOp(currentSlot, value);
		}
		return res;
	}
	
	public static final StringBuffer buildPrefix()
	{
		String text = SlotStore.getStringOrDefault(1441);
		StringBuffer result = ResourceManager.obtainBuffer().append(text);
		int length = text.length();
		// Appends a separating space unless the text is empty or already ends in one: "abc" gives
		// "abc ", "" stays "".
		if (length != 0 && text.charAt(length - 1) != ' ') 
		{
			result.append(' ');
		}
		return result;
	}
	
	public static final void submitText(int mode, StringBuffer data)
	{
		// Mode and data are published in slots before screen 4853 runs; slot 1508 is cleared only
		// after invoke returns.
		SlotStore.putInt(4854, mode);
		SlotStore.putStringBuffer(1508, data);
		Factory.invoke( Factory.createScreen(4853) );
		SlotStore.clearSlot(1508);
	}
	
	public static final void submitValue(int code, int value)
	{
		SlotStore.putInt(4854, code);
		SlotStore.putStringById(1508, value);
		Factory.invoke( Factory.createScreen(4853) );
		SlotStore.clearSlot(1508);
	}
	
	public static final void handleResult(int flag, int action, int text)
	{
		// A non-zero text id shows that message and skips sending the pair.
		if (text != 0)
		{
			GameEngine.showMessage( text );
			return;
		}
		sendPair(flag, action);
	}
	
	public static final void sendPair(int a, int b)
	{
		SlotStore.putInt(4866, a);
		SlotStore.putInt(4865, b);
		Factory.invoke( Factory.createScreen(4865) );
	}
	
	public static final int getLimit()
	{
		// Gives 10 when slot 69 is set, otherwise 55.
		if( SlotStore.getBool(69) )
		{
			return 10;
		}
		return 55;
	}
	
	public static final Buffer buildPacket(Client client, int flowId)
	{
		// The packet body is an int 0, flowId and four short fields, then the client's session
		// token byte; the built packet is handed to client.track together with a boxed 20.
		Buffer buf = GameEngine.buildPacket(client, 4873, new Buffer().writeInt(0).writeShort(flowId).writeShort(4).writeShort(5).writeShort(202).writeShort(1).writeByte(client.getSessionToken()));
		Buffer res = client.track( new Object[] { buf , ResourceKey.boxSmallInt(20) });
		return res;
	}
	
	/**
	 * Computes the menu flags for the active screen, writes one bit per slot
	 * starting at slot 1590 and refreshes the menu.
	 */
	public static final void applyMenuFlags()
	{
		// Despite its name this is a bit mask: it starts at 0xC00, or 0x2C00 when at least one
		// connection exists.
		int screenHeight = 0xC00;
		Vector eventList = null;
		if( (eventList = GameEngine.collectConnected()).size() > 0 ) 
		{
			screenHeight = 0x2C00;
		}
		Scrollable activeScreen = null;
		if( RecordCache.activeScreen != null )
		{
			activeScreen = RecordCache.activeScreen;
		}
		else
		{
			// With no cached screen, Config.tracker is used and cached, so later calls and
			// handleCommand see the same screen.
			activeScreen = Config.tracker;
			RecordCache.activeScreen = activeScreen;
		}
		if( activeScreen != null && activeScreen.isEnabled() )
		{
			int screenType = activeScreen.getCount();
			switch( screenType )
			{
				case 0x3:
				{
					screenHeight = 0x1120;
					break;
				}
				case 0x4:
				{
					// Types 4 and 0xa adjust the base mask, while the other listed types replace
					// it entirely, dropping the connection bit 0x2000.
					screenHeight |= 0x3;
					break;
				}
				case 0x5:
				{
					screenHeight = 0x80;
					break;
				}
				case 0x6:
				{
					screenHeight = 0x810;
					break;
				}
				case 0x7:
				{
					screenHeight = 0x40;
					break;
				}
				case 0x8:
				{
					screenHeight = 0x1220;
					break;
				}
				case 0xa:
				{
					screenHeight &= ~0x400;
					break;
				}
			}
		}
		// Bit 0x400 is cleared whenever slot 277 is not set, whatever the screen type.
		if( !SlotStore.getBool(277) )
		{
			screenHeight &= ~0x400;
		}
		int slot = 1590;
		
		// Writes 14 slots, 1590 to 1603, each holding the masked bit value rather than 0 or 1. A
		// mask of 0x1220 puts 0x20 in slot 1595, 0x200 in 1599 and 0x1000 in 1602, and 0
		// elsewhere.
		for( int i = 0x00000001; i < 0x4000; i <<= 1 )
		{
			SlotStore.putInt( slot++, screenHeight & i );
		}
		
		Factory.invoke( Factory.createScreen(1915) );
	}
	
	/**
	 * Runs a menu command for the active screen and returns the resulting
	 * code for the caller.
	 */
	public static final int handleCommand( int command )
	{
		Scrollable activeScreen = RecordCache.activeScreen;
		
		// Type 0 stands for no active screen; several cases cast the active screen to a specific
		// class and need it to be of that class.
		int activeScreenType = 
		(
			( activeScreen == null )
			?
			( 0x0 ) 
			: 
			( activeScreen.getCount() )
		);
		
		switch( command )
		{
			case 0x0:
			{
				SlotStore.setCurrent(activeScreen);
				CommandDispatcher.popCommandFrame();
				return 0x3f;
			}
			case 0x1:
			{
				if( activeScreenType == 0x8 )
				{
					SlotStore.putInt( 5265, 0 );
					GameEngine.setSessionData( null, ((MenuEntry)activeScreen).index );
				}
				else
				{
					SlotStore.setCurrent(RecordCache.activeScreen);
				}
				CommandDispatcher.popCommandFrame();
				return 0x66;
			}
			case 0x3:
			{
				Vector eventList = null;
				if( (eventList = GameEngine.collectConnected()) != null && eventList.size() > 0 ) 
				{
					ProtocolSession session = (ProtocolSession)eventList.firstElement();
					session.registerTransfer( new ResourceManager(((MenuEntry)activeScreen).index, 2) );
					CommandDispatcher.popCommandFrame();
				}
				else 
				{
					return GameEngine.showError( 0x171 );
				}
				break;
			}
			case 0x2:
			{
				// Type 3 screens are made current and return 0x55 without registering a transfer.
				if( activeScreenType == 0x3 )
				{
					SlotStore.setCurrent(RecordCache.activeScreen);
					CommandDispatcher.popCommandFrame();
					return 0x55;
				}
				SlotStore.setCurrent(null);
				Vector eventList = null;
				if( (eventList = GameEngine.collectConnected()) != null && eventList.size() > 0 ) 
				{
					ProtocolSession session = (ProtocolSession)eventList.firstElement();
					session.registerTransfer( new ResourceManager(((MenuEntry)activeScreen).index, 1) );
					CommandDispatcher.popCommandFrame();
					return 0x55;
				}
				else
				{
					return GameEngine.showError( 0x171 );
				}
			}
			case 5:
			{
				ResourceKey.dispatchWithKey( ServerRecord.buildRequest( (ContactGroup)activeScreen, 0 ), (ContactGroup)activeScreen, 0 );
				return 0xc;
			}
			case 0x7:
			{
				SlotStore.setCurrentSession(activeScreen);
				CommandDispatcher.popCommandFrame();
				return 0x97;
			}
			case 0x6:
			{
				SlotStore.setCurrentSession(activeScreen);
				CommandDispatcher.popCommandFrame();
				return 0xa7;
			}
			case 0x4:
			{
				CommandDispatcher.popCommandFrame();
				SlotStore.slots[1417] = (ComponentGroup)activeScreen;
				return 0xaa;
			}
			case 18:
			{
				CommandDispatcher.popCommandFrame();
				Vector eventList = null;
				// Needs at least one connection; with more than one it returns 0xac, and with
				// exactly one that session becomes current.
				if( (eventList = GameEngine.collectConnected()).size() > 1 )
				{ 
					return 0xac;
				}
				else
				{
					SlotStore.setCurrentSession(eventList.elementAt(0));
					return 0xad;
				}
			}
			case 10:
			{
				if(Config.isHistoryEnabled())
				{
					Codec.resetStacks();
				}
				Scrollable primaryRegion = Config.tracker;
				long majorOffset, minorOffset;
				 
				if( primaryRegion != null && primaryRegion.isEnabled() )
				{
					// The saved position is the tracker's index and offset when it is enabled,
					// otherwise the configured center.
					majorOffset = primaryRegion.getIndex();
					minorOffset = primaryRegion.getOffset();
					primaryRegion.onStart();
				}
				else
				{
					majorOffset = Config.centerX;
					minorOffset = Config.centerY;
				}
				int [] coords = new int[2];
				coords[0] = (int)majorOffset;
				coords[1] = (int)minorOffset;
				// The same coords array is pushed on backStack and placed in the backEntries pair,
				// so case 11 can remove both with the entry it holds.
				Codec.backStack.addElement(coords);
				Codec.backEntries.addElement(new Object[] { null, coords });
				Config.changed = true;
				if( Config.isHistoryEnabled() )
				{
					ImageCanvas.openScreen();
				}
				break;
			}
			case 12:
			{
				Codec.pushCurrent();
				Config.changed = true;
				break;
			}
			case 11:
			{
				if(Config.isHistoryEnabled())
				{
					Codec.resetStacks();
				}
				// Removes the current entry and its coords from both stacks, then resets slot 1737
				// and copies slot 1735 into 1736.
				if( Codec.currentEntry != null )
				{
					int [] coords = (int [])Codec.currentEntry[1];
					Codec.backStack.removeElement(coords);
					Codec.backEntries.removeElement(Codec.currentEntry);
				}
				
				SlotStore.putInt( 1737, 0 );
				SlotStore.putBoolean( 1736, SlotStore.getBool(1735) );
				Config.changed = true;
				if( Config.isHistoryEnabled() )
				{
					ImageCanvas.openScreen();
				}
				break;
			}
			case 19:
			{
				return 0x6e;
			}
			case 21:
			{
				ImageCanvas.zoomIn();
				break;
			}
			case 22:
			{
				ImageCanvas.zoomOut();
				break;
			}
			case 17:
			{
				return 0x72;
			}
			case 20:
			{
				GameMap.removePending((Region)RecordCache.activeScreen);
				break;
			}
			case 13:
			{
				Scrollable primaryRegion = Config.tracker;
				if( primaryRegion != null && primaryRegion.isEnabled() )
				{
					primaryRegion.onStart();
				}
				Config.changed = true;
				break;
			}
			case 14:
			{
				GameMap.beginTrack();
				// When Codec refuses, slot 1608 records the requested state, 1 here and 0 in case
				// 15, and 0x9e is returned.
				if( !Codec.canStart() )
				{
					SlotStore.putInt(1608, 1);
					return 0x9e;
				}
				break;
			}
			case 15:
			{
				GameMap.endTrack();
				if( !Codec.canStop() )
				{
					SlotStore.putInt(1608, 0);
					return 0x9e;
				}
				break;
			}
			case 16:
			{
				return 0x9f;
			}
		}
		// Commands that break, and unknown commands, all yield 6.
		return 6;
	}
	
	/**
	 * Reads the contact list reply: first the groups, then the contacts,
	 * each followed by extra fields described by a format string.
	 */
	public static final void loadContacts( ProtocolSession session, Buffer buf )
	{
		// After a status int of 0 the reply holds the group count, two format strings, the group
		// records and then contact records until the buffer is empty.
		session.phase = session.sequence;
		session.clearContacts();
		int type = buf.readInt();
		if( type == 0 )
		{
			int n = buf.readInt();
			java.lang.String serverCs = buf.readString();
			java.lang.String clientCs = buf.readString();
			
			String fmtChars = serverCs;
			int nFields = n;

			int i = 0;
			int j = 0;
			Vector groups = session.groups;
			int fmtMax = fmtChars.length();
			// Each group record is an int and a text, then one extra field per format character
			// from index 2, where 'u' means an int and anything else a string. Only groups with
			// bit 0 clear are kept, numbered by their position i.
			for( i = 0; i < nFields; i++ )
			{
				int levelValue = buf.readInt();
				java.lang.String addId = buf.text(null);
				if( (levelValue & 1) == 0 )
				{
					groups.addElement( (Object)new GameMap( session, i, levelValue, addId ) );
				}
				for( j = 2; j < fmtMax; j++ )
				{
					if( fmtChars.charAt(j) == 'u' )
					{
						buf.readInt();
					}
					else
					{
						buf.readString();
					}
				}
			}
			
			fmtChars = clientCs;
			groups = session.groups;
			// Contacts are numbered from 20, counting every record read, including those that are
			// not added.
			int levelValue = 20;
			
			int defParentIndex = 0;
			BaseNode defParentNode = null;
			fmtMax = fmtChars.length();
			
			java.lang.String markerId = SlotStore.getStr(1396);
			java.lang.String markerSuffix = SlotStore.getStr(1055);
			
			while( buf.length > 0 )
			{
				int groupMask = buf.readInt();
				int parentIndex = buf.readInt();
				java.lang.String addId = buf.readString().toLowerCase();
				java.lang.String displayName = buf.text(addId);
				int lastReceivedId = buf.readInt();
				int lastMessageOffset = buf.readInt();
				java.lang.String secretClear = buf.readString();
				Buffer secretBuf = new Buffer();
				// Keeps digits, plus commas once something has been kept: "a,1,,2" becomes "1,,2".
				if( secretClear != null )
				{
					for( i = 0; i < secretClear.length(); i++ )
					{
						char ch = secretClear.charAt(i);
						if( ch == ',' && secretBuf.length > 0 || ch >= 0x0030 && ch <= 0x0039 )
							secretBuf.appendChar(ch);
					}
				}
				secretClear = secretBuf.toText();
				java.lang.String mood = buf.readString();
				buf.text(null);
				buf.text(null);
				buf.readInt();
				java.lang.String presenceShow = buf.readString();
				
				// Such a contact takes the name from slot 1396, gains bit 0x100000 and loses bits
				// 0x1c; a groupMask of 0x1F becomes 0x100003. With no digits left, bit 1 is also
				// set, so it is not added below.
				if( addId.equals(markerId) || ( groupMask & 0x100000 ) != 0 )
				{
					addId = markerId;
					groupMask = ( groupMask | 0x100000 ) & ~0x1c;
					if( secretClear.length() == 0 )
						groupMask |= 1;
				}
				
				// A name ending with the suffix in slot 1055 gains bit 0x80 and its digit text is
				// replaced by the text in slot 1201.
				if( addId.endsWith(markerSuffix) )
				{ 
					groupMask |= 0x80;
					secretClear = SlotStore.getStr(1201);
				}
				
				groupMask &= ~0x10000;
				
				// The parent is the group with a matching index, searched from the end; without
				// one the first group is used, so at least one group must exist.
				if( (groupMask & 1) == 0 )
				{
					defParentIndex = parentIndex;
					defParentNode = null;
					
					int iGroups = groups.size();
					iGroups--;
					while( iGroups >= 0 ) // Find a parent group corresponding to the given parentIndex
					{
						GameMap parentGroup = (GameMap)groups.elementAt(iGroups);
						if( parentGroup.index == defParentIndex )
						{
							defParentNode = parentGroup;
							break;
						}
						iGroups--;
					}
					if( defParentNode == null )
					{
						defParentNode = (GameMap)groups.elementAt(0);
					}
					defParentNode.addChild( (Object)new Unit( session, levelValue, groupMask, parentIndex, addId, displayName, lastReceivedId, lastMessageOffset, secretClear, mood, presenceShow ) );
				}
				
				levelValue++;
				
				// Extra contact fields start at format index 12; index 18 is always read as a
				// payload whatever its character, parsed as a list and passed to applyBuddyList.
				for( j = 12; j < fmtMax; j++ )
				{
					if( j == 18 )
					{
						byte [] imageBuf = buf.readPayload();
						session.applyBuddyList( addId, new Buffer(imageBuf).readList() );
					}
					else if( fmtChars.charAt(j) == 'u' )
					{
						buf.readInt();
					}
					else
					{
						buf.readString();
					}
				}
			}
			
			// After a full parse the session is marked 100 in both state and pending, and packet
			// 0x1084 with two null vectors is sent.
			session.state = 100;
			session.pending = 100;
			session.setOwnStatus(session.sequence);
			session.sendRaw( GameEngine.buildPacket( session, 0x1084, new Buffer().writeVector(null).writeVector(null) ) );
		}
		else
		{
			// A non-zero status posts the slot 448 text with the code and shuts the session down.
			MapSync.post( ResourceManager.releaseBuffer(
					ResourceManager.obtainBuffer().append(SlotStore.getStr(448)).append(type)
			));
			session.connection.state = 3;
			session.state = 0;
			session.phase = session.currentTime();
			session.shutdown();
		}
		// Runs after both the success and the failure path.
		GameMap.checkExpiry();
	}
	
	public static final String encodeRussian(String srcText)
	{
		return transcode(srcText, 1092, 1093);
	}
	
	public static final String decodeRussian(String srcText)
	{
		return transcode(srcText, 1093, 1092);
	}
	
	/**
	 * Replaces each character found at position p of the source table with the character at p of
	 * the destination table and keeps all others. The two public methods swap the tables, so each
	 * undoes the other when both tables have the same length and no repeats.
	 */
	private static final String transcode(String srcText, int srcId, int destId)
	{
		String ensurance = SlotStore.getStr(srcId);
		String alternateSrc = SlotStore.getStr(destId);
		StringBuffer buf = ResourceManager.obtainBuffer();
		char src;
		int pos = 0;
		int len = srcText.length();
		for( int i = 0; i < len; i++ )
		{
			src = srcText.charAt(i);
			pos = ensurance.indexOf(src);
			buf.append( (pos < 0 ? src : alternateSrc.charAt(pos)) );
		}
		return ResourceManager.releaseBuffer(buf);
	}
	
	public static final String percentEncode(Object obj)
	{
		char symbol = 0x0000;
		String res = null;
		
		// obj must not be null. For example, a space becomes "%20", '[' becomes "%5b" and '('
		// becomes "%28".
		res = obj.toString();
		
		String textbuf = res.toString();
		StringBuffer buf = ResourceManager.obtainBuffer();
		String srcPrefix1 = SlotStore.intToKey(623920165);
		String srcPrefix2 = SlotStore.intToKey(623985701);
		String l1 = SlotStore.longToKey(54117211849765L);
		String l2 = SlotStore.longToKey(54121506882597L);
		int len = textbuf.length();
		for( int i = 0; i < len; i++ )
		{
			symbol = textbuf.charAt(i);
			
			// Characters from 0x29 to 0x7F pass through except brackets; everything else becomes
			// '%' plus lowercase hex of at least two digits, e.g. a line feed gives %0a and 0x100 gives %100.
			if( symbol > 0x0028 && symbol < 0x0080 )
			{
				if( symbol == 0x005b || symbol == 0x005d )
				{
					buf.append('%');
					buf.append( Integer.toHexString(symbol) );
				}
				else
				{
					buf.append(symbol);
				}
			}
			else
			{
				buf.append(symbol < 0x10 ? "%0" : "%");
				buf.append( Integer.toHexString(symbol) );
			}
		}
		
		return ResourceManager.releaseBuffer(buf);
	}
	
	public static final String encodeCyrillic(Object obj)
	{
		// Letters from U+0410 to U+043F become the first prefix plus hex of code minus 896, so
		// U+0410 gives "90". U+0440 to U+044F use the second prefix and minus 960, so U+0440 gives
		// "80".
		String res = obj.toString();
		
		char symbol;
		StringBuffer buf = ResourceManager.obtainBuffer();
		String srcPrefix = null;
		String srcPrefix2 = null;
		String l1 = null;
		String l2 = null;
		int len = res.length();
		int i = 0;
		
		srcPrefix = SlotStore.intToKey(623920165);
		srcPrefix2 = SlotStore.intToKey(623985701);
		l1 = SlotStore.longToKey(54117211849765L);
		l2 = SlotStore.longToKey(54121506882597L);
		
		for( i = 0; i < len; i++ )
		{
			symbol = res.charAt(i);
			
			if( symbol == 0x401 )
				buf.append(l1);
			else if( symbol == 0x451 )
				buf.append(l2);
			else if( symbol >= 0x410 && symbol <= 0x042f )
			{ 
				buf.append(srcPrefix);
				buf.append( Integer.toHexString( (int)symbol - 896 ) );
			}
			else if( symbol >= 0x430 && symbol <= 0x43f )
			{
				buf.append(srcPrefix);
				buf.append( Integer.toHexString( (int)symbol - 896 ) );
			}
			else if( symbol >= 0x440 && symbol <= 0x44f )
			{
				buf.append(srcPrefix2);
				buf.append( Integer.toHexString( (int)symbol - 960 ) );
			}
			else if(    ( symbol >= 0x0030 && symbol <= 0x0039 ) 
					 || ( symbol >= 0x0061 && symbol <= 0x007A ) 
					 || ( symbol >= 0x0041 && symbol <= 0x005A )
					 || symbol == 0x002E )
			{
				buf.append(symbol);
			}
			else
			{
				// Every other character keeps only its low eight bits as two hex digits: a space
				// gives "%20", and U+2014 gives "%14".
				buf.append('%');
				buf.append( Integer.toHexString( ( (int)symbol >> 4 ) & 0xf) );
				buf.append( Integer.toHexString( (int)symbol & 0xf ) );
			}
		}
		return ResourceManager.releaseBuffer(buf);
	}

	/**
	 * Pads with leading zeros to at least two characters: 7 gives "07", 123 stays "123", and -5
	 * stays "-5" because it already has two characters.
	 */
	public static String padTwoDigits(int number, int width)
	{
		String res = Integer.toString(number);
		int len = res.length();
		if( len < 2 )
		{	
			StringBuffer strBuf = ResourceManager.obtainBuffer();
			for( ; len < 2; len++ )
			{
				strBuf.append('0');
			}
			strBuf.append(res);
			res = ResourceManager.releaseBuffer(strBuf);
		}
		return res;
	}
	
	public static final String decodeEntities(String rawText)
	{	
		int j = 0;
		Vector symbolTable = Utility.toVector(SlotStore.getStr(1095));
		Vector translationTable = Utility.toVector(SlotStore.getStr(1096));
		
		StringBuffer buf = ResourceManager.obtainBuffer();
		char ch;
		int l = rawText.length();
		for( int i = 0; i < l; i++ )
		{
			ch = rawText.charAt(i);
			if( ch == 0x26 )
			{
				boolean noMatch = true;
				try
				{
					// On '&' the first four entries of table 1095 are tried in order; the first
					// one starting here is replaced by the entry at the same index in table 1096.
					// A shorter table throws, which is caught, and the '&' is then copied as is.
					for( j = 0; j < 4 && noMatch; j++ )
					{
						String iter = (String)symbolTable.elementAt(j);
						if( rawText.startsWith( iter, i ) )
						{									
							// One less than the length, because the loop's i++ steps past the last
							// matched character.
							i += iter.length() - 1;
							buf.append( translationTable.elementAt(j) );
							noMatch = false;
						}
					}
				}
				catch( Throwable th )
				{
					
				}
				if(noMatch)
				{
					buf.append(ch);
				}
			}
			else
			{
				buf.append(ch);
			}
		}
		return ResourceManager.releaseBuffer(buf);
	}
	
	public static final String transliterate(String s)
	{
		StringBuffer sb = ResourceManager.obtainBuffer();
		char c;
		Vector tz = Utility.toVector(SlotStore.getStr(1094));
		int ls2 = s.length();
		for (int i = 0; i < ls2; i++)
		{
			c = s.charAt(i);
			// Lower-case letters map to table indexes 0..32, capitals to 40..72
			int k;
			if (c >= 0x0430 && c <= 0x044f)
			{
				k = c - 0x0430;
			}
			else if (c == 0x0451)
			{
				k = 32;
			}
			else if (c >= 0x0410 && c <= 0x042f)
			{
				k = c - 0x0410 + 40;
			}
			else if (c == 0x0401)
			{
				k = 72;
			}
			else
			{
				k = -1;
			}
			if (k >= 40)
			{
				// A capital reuses the lower-case entry upper-cased, so U+0411 gives k 41 and
				// entry 1 in upper case; the table needs at least 33 entries.
				sb.append(((String)tz.elementAt(k - 40)).toUpperCase());
			}
			else if (k >= 0)
			{
				sb.append(tz.elementAt(k));
			}
			else
			{
				sb.append(c);
			}
		}
		// The vector goes back to the pool after the loop and must not be used afterwards.
		ResourceManager.recycleVector(tz);
		return ResourceManager.releaseBuffer(sb);
	}
	
	public static final void storeCoords(int tx, int ty)
	{
		// These slots are read by runPendingAction as the action marker and the target channel.
		SlotStore.putInt( 1678, tx );
		SlotStore.putInt( 1679, ty );	
	}

	public static final int refreshRoster()
	{
		Object [] result;
		// Without a response only the pending action runs; a null result gives 0, and a non-zero
		// validation code is returned unchanged.
		if( ( result = MapSync.takeResponse() ) == null )
		{
			return runPendingAction();
		}
		if( ( result = BackgroundTask.getResult(result) ) == null )
		{
			return 0;
		}
		int hiPart;
		if( ( hiPart = MapSync.validateResponse( result ) ) != 0 )
		{
			return hiPart;
		}
		java.lang.String name = SlotStore.getStr(1510);
		int groupId = SlotStore.getInt(1676);
		ProtocolSession session = SlotStore.getCurrentSession();
		Roster group = session.findGroupById(groupId);
		ItemInfo componentsInfo = group.getItem(name);
		boolean needToDeflag = componentsInfo.hasFlag( 4 );
		Object validated = MapSync.takeValidated();
		Vector fig_sharps = (Vector)Codec.getField( validated, 989 );
		int k = 0;
		int fig_sharps_size = 0;
		String value = null;
		Object bro = null;
		fig_sharps_size = fig_sharps.size();
		Object [] componentsLayout = new Object[ fig_sharps_size ];
		// The assignment sits in the loop's update clause, so it uses the k already lowered by the
		// test and fills indexes size-1 down to 0, each with six text fields.
		for( k = fig_sharps_size; --k >= 0; componentsLayout[k] = new String[] { Codec.getText( bro = Codec.getItem( fig_sharps, k ), 1359 ), Codec.getText( bro, 1360 ), Codec.getText( bro, 1361 ), Codec.getText( bro, 1362 ), Codec.getText( bro, 1363 ), Codec.getText( bro, 1364 ) } );
		componentsInfo.parts = componentsLayout;
		if( (value = (String)Codec.getField( validated, 990 )) != null )
		{
			// Collapse runs of spaces and of line breaks
			StringBuffer resbuf = ResourceManager.obtainBuffer();
			int scrapLen = value.length();
			// For example "a   b\n\n\nc" becomes "a b\nc"; a missing text is replaced by the text
			// in slot 1201.
			for( int i = 0; i < scrapLen; i++ )
			{
				char ch = value.charAt(i);
				resbuf.append(ch);
				if( ch == 0x0020 )
				{
					while( i + 1 < scrapLen && value.charAt(i + 1) == 0x0020 )
					{
						i++;
					}
				}
				if( ch == 0x000a )
				{
					while( i + 1 < scrapLen && value.charAt(i + 1) == 0x000a )
					{
						i++;
					}
				}
			}
			value = ResourceManager.releaseBuffer(resbuf);
		}
		else
		{
			value = SlotStore.getStr(1201);
		}
		componentsInfo.body = value;
		// Flag 4 is cleared, and the group mark lowered, only if the flag was set before the reply
		// was applied.
		if( needToDeflag )
		{
			componentsInfo.setFlag( 4, false );
			group.decrementMark();
		}
		return runPendingAction();
	}
	
	private static final int runPendingAction()
	{
		int actionMarker = -1;
		// Acts only when slot 1678 holds 0x36, but returns the marker in every case.
		if( ( actionMarker = SlotStore.getInt(1678) ) == 0x36 )
		{
			java.lang.String name = SlotStore.getStr(1510);
			int groupId = SlotStore.getInt(1676);
			ProtocolSession session = SlotStore.getCurrentSession();
			Roster group = session.findGroupById(groupId);
			ItemInfo componentsInfo = null;
			componentsInfo = group.getItem(name);

			Vector rcptTo, rcptCc;
			rcptTo = componentsInfo.getToList();
			rcptCc = componentsInfo.getCcList(); 
			
			int targetChannel = -1;
			
			XmlElement.prepareList(rcptTo);
			java.lang.String myMessageBody = null;
			java.lang.String itemChannelName = componentsInfo.getCharset();
			java.lang.String selItemDisplayName = itemChannelName;
			java.lang.String itemChannelCs = componentsInfo.body;
			java.lang.String selItemCharset = itemChannelCs;
			java.lang.String msgPrefix0 = SlotStore.getStr(1367);
			java.lang.String msgPrefix1 = msgPrefix0;
			java.lang.String msgPrefix2 = SlotStore.getStr(1366);
			java.lang.String defalt = new StringBuffer().append(SlotStore.getStr(910)).append(Utility.encode(selItemCharset)).toString();
			java.lang.String tmpCharset = defalt;
			// Channel 0 sends to the first To address, 1 to To and Cc without repeats, 2 to an
			// empty list with the other prefix, and 3 to a copy of Cc using the item's own text.
			// Any other value sends nothing.
			if( ( targetChannel = SlotStore.getInt(1679) ) == 0 )
			{
				myMessageBody = new StringBuffer().append(msgPrefix1).append(selItemDisplayName).toString();
				ResourceKey.buildMessage( XmlElement.firstOnly(rcptTo), myMessageBody, tmpCharset );
			}
			else if( targetChannel == 1 )
			{
				myMessageBody = new StringBuffer().append(msgPrefix1).append(selItemDisplayName).toString();
				Vector rcptAll = XmlElement.addAllUnique(XmlElement.copyVector(rcptTo), rcptCc);
				XmlElement.prepareList(rcptAll);
				ResourceKey.buildMessage( rcptAll, myMessageBody, tmpCharset );
			}
			else if( targetChannel == 2 )
			{
				myMessageBody = new StringBuffer().append(msgPrefix2).append(selItemDisplayName).toString();
				ResourceKey.buildMessage( ResourceManager.obtainVector(), myMessageBody, tmpCharset );
			}
			else if( targetChannel == 0x3 )
			{
				ResourceKey.buildMessage( XmlElement.copyVector(rcptCc), itemChannelName, itemChannelCs );
			}
		}
		return actionMarker;
	}
	
	/**
	 * Handles the reply to a pending request registered with the given tag
	 * and removes that request from the session's listeners.
	 */
	public static final void applyNotification(ProtocolSession session, Buffer buf, int tag)
	{
		// Listener entries are Object arrays holding the tag, the callback type and type-specific
		// arguments. The search runs from the end, and an unknown tag returns after reading only
		// the error code.
		int errorCode = buf.readInt();
		int callbackType = -1;
		Vector vTable = null;
		vTable = session.listeners;
		Object [] current = null;
		int i = vTable.size();
		for( ; --i >= 0; )
		{	
			current = (Object[])vTable.elementAt(i);
			if( ((Integer)current[0]).intValue() == tag )
				break;
		}
		if( i < 0 ) return;
		callbackType = ((Integer)current[1]).intValue();
		switch( callbackType )
		{
			case 0:
			{
				if( errorCode == 0 )
				{
					((Unit)current[2]).update( (java.lang.String)current[3], (java.lang.String)current[4] );
				}
				else
				{
					MapSync.logStart(current, errorCode);
				}
				break;
			}
			case 1:
			{
				if( errorCode == 0 )
				{
					((GameMap)current[2]).setLabel( (java.lang.String)current[3]);
				}
				else
				{
					MapSync.logStart(current, errorCode);
				}
				break;
			}
			case 2:
			{
				if( errorCode == 0 )
				{
					session.deleteContact((Unit)current[2], true);
				}
				else
				{
					MapSync.logProgress(current, errorCode);
				}
				break;
			}
			case 3:
			{
				if( errorCode == 0 )
				{
					GameMap deletingGroup = (GameMap)current[2];
					// The top byte of size holds the group's position; deleting position 2 moves
					// positions 3 and 4 to 2 and 3 and leaves the lower 24 bits unchanged.
					int k = deletingGroup.size >> 24; 
					GameMap k_group = null;
					int num_groups = session.groups.size();
					for( ; --num_groups >= 0; )
					{
						k_group = (GameMap)session.getGroup(num_groups);
						if( ( k_group.size >> 24 ) > k )
							k_group.size -= 0x1000000;
					}
					session.removeGroup(deletingGroup);
				}
				else
				{
					MapSync.logProgress(current, errorCode);
				}
				break;
			}
			case 4:
			{
				if( errorCode == 0 )
				{
					session.groups.addElement( (Object)new GameMap( session, session.groupCount(), ((Integer)current[3]).intValue(), (java.lang.String)current[2] ) );
				}
				else
				{
					MapSync.logStop(current, errorCode);
				}
				break;
			}
			case 5:
			{
				if( errorCode == 0 )
				{
					GameMap toGroup = (GameMap)current[4];
					int contactId = buf.readInt();
					java.lang.String smiles = SlotStore.getStr(1396);
					java.lang.String whois = (java.lang.String)current[2];
					java.lang.String secret = (java.lang.String)current[3];
					java.lang.String emptyText = SlotStore.getStr(1201);
					(toGroup).addChild( (Object)new Unit( session, contactId, 0x100000, 103, smiles, whois, 0, 1, secret, emptyText, emptyText ) );
				}
				else
				{
					MapSync.logStop(current, errorCode);
				}
				break;
			}
			case 6:
			{
				// Error code 1 is silent here, as is code 5 in case 9; every other code is posted
				// with the entry's argument.
				if( errorCode != 1 )
				{
					java.lang.String msg = ResourceManager.releaseBuffer(ResourceManager.obtainBuffer()
						.append(SlotStore.getStr(1054)).append(current[2]).append(SlotStore.getStr(447)).append(errorCode));
					MapSync.post(msg);
				}
				break;
			}
			case 7:
			{
				ImageCanvas.showStatus(session, errorCode, buf);
				break;
			}
			case 8:
			{
				ImageCanvas.prepareStatus(session, errorCode, buf);
				break;
			}
			case 9:
			{
				if( errorCode == 0 )
				{
					GameMap toGroup = (GameMap)current[4];
					int contactId = buf.readInt();
					int flags = ((Integer)current[5]).intValue();
					int levelValue = 1;
					int fromGroup = toGroup.index;
					java.lang.String emptyText = SlotStore.getStr(1201);
					(toGroup).addChild( (Object)new Unit( session, contactId, flags, fromGroup, (java.lang.String)current[2], (java.lang.String)current[3], levelValue, 0, emptyText, emptyText, emptyText ) );
				}
				else if( errorCode != 5 )
				{
					MapSync.logStop(current, errorCode);
				}
				break;
			}
			case 10:
			{
				Unit externalEntity = (Unit)current[2];
				// Success and the group case of 0x8001 remove the entry and return early; every
				// other code posts a message and falls through to the common removal.
				switch( errorCode )
				{
					case 0:
					{
						externalEntity.updateFlag(((Long)current[3]).longValue(), 64);
						vTable.removeElementAt(i);
						return;
					}
					case 0x8001:
					{
						if( externalEntity.isGroup() )
						{
							MapSync.post( SlotStore.getStr(442) );
							vTable.removeElementAt(i);
							return;
						}
						break;
					}
				}
				MapSync.post( ResourceManager.releaseBuffer(ResourceManager.obtainBuffer()
					.append(SlotStore.getStr(443)).append(current[2]).append(SlotStore.getStr(447)).append(errorCode) ) );
				break;
			}
			case 11:
			{
				if( errorCode == 0 )
				{
					((Unit)current[2]).flags = ((Integer)current[3]).intValue();
				}
				else
				{
					MapSync.logStart(current, errorCode);
				}
				break;
			}
			case 12:
			{
				if( errorCode == 0 )
				{
					Unit contact = (Unit)current[2];
					GameMap toGroup = (GameMap)current[3];
					GameMap fromGroup = toGroup;
					(contact).level = ( toGroup.index );
					// The contact is removed from every group before being added to the target, so
					// it ends up in exactly one group.
					int j = session.groups.size();
					for( j--; j >= 0; j-- )
					{
						session.getGroup(j).removeChild(contact);
					}
					(fromGroup).addChild(contact);
				}
				else
				{
					MapSync.logStart(current, errorCode);
				}
				break;
			}
			case 13:
			{
				ImageCanvas.handleStatus(session, errorCode, buf);
				break;
			}
			case 15:
			{
				if( errorCode == 0 )
				{
					GameMap toGroup = (GameMap)session.groups.elementAt(0);
					int contactId = buf.readInt();
					int fromGroup = toGroup.index;
					java.lang.String whois = buf.readString();
					java.lang.String smiles = (java.lang.String)current[2];
					int levelValue = 0;
					java.lang.String emptyText = SlotStore.getStr(1201);
					(toGroup).addChild( (Object)new Unit( session, contactId, 128, fromGroup, whois, smiles, levelValue, 1, emptyText, emptyText, emptyText ) );
				}
				else
				{
					MapSync.logStop(current, errorCode);
				}
				break;
			}
			default:
			{
				break;
			}
		}
		// Every handled reply, including unknown types, removes its listener entry so the tag is
		// not matched again.
		vTable.removeElementAt(i);
	}

}
