/*
 * Holds program-wide values in static arrays addressed by integer id. Ids below 1572 live in
 * slots, whose defaults init reads from a bundled resource; ids from 1572 up are plain ints in
 * sizes. Ids below 287 can also carry an override in overflow, which reads check first; putObject
 * keeps an override only when it differs from the default, and saveAll writes all overrides to a
 * record store. init must run before any other call, since it creates the pools, the caches and
 * all three arrays.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import main.Midlet;

public abstract class SlotStore
{
	public static byte[] blankBytes;
	public static Object[] slots;
	private static Object[] overflow;
	/**
	 * Indexed by id minus 1572; putLong and getLong use two consecutive ids here for one long.
	 */
	private static int[] sizes;
	/**
	 * A string that readEntry turns into null, so the resource can encode null strings.
	 */
	private static String emptyMarker;
	public static Object nextDisplay;

	public static final void init(Object midlet)
	{
		int i;
		Buffer mip;
		int n;
		int unit;
		int i2;

		ResourceKey.trueBoxed=new Boolean(true);
		ResourceKey.falseBoxed=new Boolean(false);
		ResourceKey.sharedLock=new Object();
		ResourceKey.smallIntCache=new Integer[32];
		for(i=32;--i>=0;)
			ResourceKey.smallIntCache[i]=new Integer(i);
		ResourceKey.stringCache=new Vector(128);
		ResourceManager.bytePool=new byte[20][];
		ResourceManager.bufferPool=new StringBuffer[5];
		ResourceManager.vectorPool=new Vector[5];
		ResourceManager.nameTable=new Hashtable();
		MapSync.pendingObjects=ResourceManager.obtainVector();
		emptyMarker=intToKey(1819047278);
		blankBytes=new byte[0];
		overflow=new Object[287];
		slots=new Object[1572];
		sizes=new int[3939];
		mip=new Buffer(intToKey(1734763311),45000);
		// Ids 288 to 1198 keep their raw bytes here; getStr and getString decode them on demand.
		for(i=0;i<1572;i++)
			slots[i]=readEntry(mip,i);

		// Size encoding: a first byte with 0x40 gives its low six bits (0x45 gives 5). With 0x20
		// also clear, the low three bits count the big-endian bytes that follow (0x02, 0x01, 0x00
		// gives 256). Otherwise the low five bits form the high byte of a 13-bit value (0x21, 0x10
		// gives 272).
		for(i=0;i<3939;i++)
		{
			n=mip.readByte();
			if((n&0x40)!=0)
				sizes[i]=n&0x3F;
			else
			{
				unit=0;
				if((n&0x20)==0)
				{
					for(i2=n&0x7;--i2>=0;)
						unit=(unit<<8)+mip.readUnsignedByte();
					sizes[i]=unit;
				}
				else
					sizes[i]=((n&0x1F)<<8)+mip.readUnsignedByte();
			}
		}

		slots[72]=ResourceKey.boxSmallInt(5);
		mip=ResourceManager.readRecords(intToKey(1164404323));
		try
		{
			// Reads id and value pairs until readEntry throws at the end of the data, so the catch
			// below is the normal exit. The id is passed as 0, so strings come back decoded and
			// never as raw bytes.
			while(true)
			{
				i=((Integer)readEntry(mip,0)).intValue();
				overflow[i]=readEntry(mip,0);
			}
		}
		catch(Throwable t2)
		{
			// saved values without the expected marker are dropped along with all record stores
			try
			{
				// Override slot 0 must hold 3096. Otherwise all overrides are discarded and every
				// record store of the suite is deleted, each deletion failing alone.
				if(((Integer)overflow[0]).intValue()!=3096)
					throw new Throwable();
			}
			catch(Throwable t3)
			{
				overflow=new Object[287];
				try
				{
					String[] stores;
					int g;
					if((stores=RecordStore.listRecordStores())!=null)
						for(g=stores.length;--g>=0;)
						{
							try
							{
								RecordStore.deleteRecordStore(stores[g]);
							}
							catch (Throwable t4)
							{
							}
						}
				}
				catch(Throwable t4)
				{
				}
			}
			finally
			{
				// Runs whether or not the check passed, so the marker is written back into slot 0
				// through putInt.
				putInt(0,3096);
			}
		}
		putObject(1532,emptyMarker);
		slots[1529]=midlet;
		int[] emptyInts=new int[0];
		slots[1533]=emptyInts;
		Date d=new Date();
		slots[1531]=d;
		Calendar calendar=Calendar.getInstance();
		slots[1530]=calendar;
		// Stores the gap between the Date clock and System.currentTimeMillis as a long at ids 1697
		// and 1698, which getCalendarNow subtracts.
		putLong(1697,d.getTime()-System.currentTimeMillis());
		updateTime();
		Random rand=new Random(System.currentTimeMillis()^Thread.currentThread().hashCode());
		slots[1536]=rand;
		Object[] moff=new Object[58];
		slots[1524]=moff;
		int[] digits=new int[29];
		slots[1525]=digits;
		short[] widths=Utility.readShortArray(293);
		slots[293]=widths;
		Vector inputEvents=ResourceManager.obtainVector();
		slots[1428]=inputEvents;
		int[] leftKeyEvent=new int[1];
		leftKeyEvent[0]=1;
		slots[1429]=leftKeyEvent;
		int[] rightKeyEvent=new int[1];
		rightKeyEvent[0]=2;
		slots[1430]=rightKeyEvent;
		int[] selectEvent=new int[1];
		selectEvent[0]=3;
		slots[1431]=selectEvent;
		int[] releaseEvent=new int[1];
		releaseEvent[0]=4;
		slots[1432]=releaseEvent;
		XmlElement.initialize();
		GameEngine.timers=new long[13];
		Object[] mfonR=new Object[2];
		slots[1401]=mfonR;
		ResourceManager.registerName(emptyMarker);
		ResourceManager.registerName(getEllipsis());
		ResourceManager.registerName(getStr(1396));
		ResourceManager.registerName(getStr(1397));
		ResourceManager.registerName(getStr(1201));
		ResourceManager.registerName(getStr(1209));
		ResourceManager.registerName(getStr(1210));
		// Slot 112 becomes 1 only when neither platform flag is set, and 0 otherwise.
		slots[112]=ResourceKey.boxSmallInt(!XmlElement.platformMatched&&!XmlElement.platformFlagged?1:0);
		// numAlphaLevels or getDisplay may throw, in which case slot 1700 keeps its previous
		// value.
		try
		{
			putBoolean(1700,Display.getDisplay(getMidlet()).numAlphaLevels()>2);
		}
		catch(Throwable t5)
		{
		}
	}

	public static final boolean isLowMemory()
	{
		// Compares the long at 1695 and 1696 with 1,572,864, which is 1.5 times 1,048,576.
		if(getLong(1695)>1572864L)
			return true;
		return false;
	}

	public static final void updateTime()
	{
		long l=System.currentTimeMillis();
		putLong(1693,l);
		// True during the first 1000 ms of every 2000 ms window: a time ending in 12345 ms gives
		// 345 and true, one ending in 13500 gives 1500 and false.
		putBoolean(1699,((int)l&Integer.MAX_VALUE)%2000<1000);
	}

	public static final int getInt(int id)
	{
		Object val;
		// A slot that holds no Integer here throws ClassCastException.
		if(id<1572)
			return((Integer)(id<287&&(val=overflow[id])!=null?val:slots[id])).intValue();
		else
			return sizes[id-1572];
	}

	public static final int takeInt(int id)
	{
		int val=getInt(id);
		// Zeroing goes through putInt, so for an id below 287 whose default is 0 the override is
		// removed, not set.
		putInt(id,0);
		return val;
	}

	public static final boolean getBool(int id)
	{
		if(getInt(id)!=0)
			return true;
		return false;
	}

	public static final boolean toggleBool(int id)
	{
		boolean v=!getBool(id);
		putBoolean(id,v);
		return v;
	}

	public static final void putStringBuffer(int id,StringBuffer sb)
	{
		putObject(id,ResourceManager.releaseBuffer(sb));
	}

	public static final void putStringById(int dstId,int srcId)
	{
		putObject(dstId,getStr(srcId));
	}

	public static final void clearRange(int fromId,int toId)
	{
		while(fromId<=toId)
			clearSlot(fromId++);
	}
	
	public static final void clearSlot(int id)
	{
		// Below 287 only the override is cleared, so reads fall back to the bundled default
		// instead of null.
		if(id>=287)
			slots[id]=null;
		else
		{
			overflow[id]=null;
			}
	}

	public static final String getStr(int id)
	{
		Object val;
		// A byte array is decoded through getString, which reads the default slot directly.
		val=id<287&&(val=overflow[id])!=null?val:slots[id];
		if(val==null)
			return null;
		else if((val instanceof byte[]))
			return getString(id);
		else
			return(String)val;
	}

	/**
	 * Ids from 287 up are written straight into slots. Below that, a value different from the
	 * default becomes an override, and a value equal to the default removes it. For example, with
	 * a default of 5, putInt(id,5) clears the override and putInt(id,6) sets one. A null write
	 * leaves no override, so null cannot mask a non-null default.
	 */
	public static final Object putObject(int id,Object value)
	{
		if(id>=overflow.length)
		{
			slots[id]=value;
			return value;
		}
		Object existing;
		if((existing=slots[id])==null&&value!=null)
		{
			overflow[id]=value;
			return value;
		}
		if(existing!=null&&!existing.equals(value))
		{
			overflow[id]=value;
			return value;
		}
		overflow[id]=null;
		return value;
	}

	public static final boolean putBoolean(int id,boolean v)
	{
		putInt(id,v?1:0);
		return v;
	}

	public static final void putLong(int id,long val)
	{
		// High word at id, low word at id+1, each stored as an int.
		putInt(id,(int)(val>>>32));
		putInt(id+1,(int)val);
	}
	
	public static final void putInt(int id,int val)
	{
		// Ids below 1572 are boxed through ResourceKey, so the override rules of putObject apply
		// to those below 287.
		if(id<1572)
			putObject(id,ResourceKey.boxSmallInt(val));
		else
			sizes[id-1572]=val;
	}
		
	public static final void addInt(int id,int delta) { putInt(id,getInt(id)+delta); }

	public static final Midlet getMidlet() { return (Midlet)((Midlet)slots[1529]); }

	public static final String getAppProperty(int id)
	{
		return((MIDlet)getMidlet()).getAppProperty(getStr(id));
	}

	public static final void setContext(Object ctx) { nextDisplay=ctx; GameEngine.setTimer(0,GameEngine.getBacklightTimeout()); }

	/**
	 * Emits one char per byte, least significant first, and stops once the remaining bits are
	 * zero. So 0x0201 gives char 1 then char 2, and 0 gives an empty string. The unsigned shift
	 * ends a negative value after four bytes. A zero byte below a non-zero one is kept as char 0.
	 */
	public static final String intToKey(int id)
	{
		StringBuffer sb=ResourceManager.obtainBuffer();
		while(id!=0)
		{
			sb.append((char)(id&0xFF));
			id>>>=8;
		}
		return ResourceManager.releaseBuffer(sb);
	}

	public static final String longToKey(long id)
	{
		StringBuffer sb=ResourceManager.obtainBuffer();
		while(id!=0L)
		{
			sb.append((char)((int)id&0xFF));
			id>>>=8;
		}
		return ResourceManager.releaseBuffer(sb);
	}

	/**
	 * Any exception abandons the whole save silently. sync is passed on to
	 * ResourceManager.saveRecords.
	 */
	public static void saveAll(boolean sync)
	{
		try
		{
			int i=0,bIdx;
			Object val;
			Buffer mip=new Buffer();
			for(i=0;i<287;i++)
			{
				if((val=overflow[i])!=null)
				{
					writeEntry(mip,i);
					if((val instanceof String))
					{
						String sval=(String)val;
						byte[] bv=new byte[sval.length()];
						for(bIdx=0;bIdx<bv.length;bIdx++)
							bv[bIdx]=Utility.toByte(sval.charAt(bIdx));
						bIdx=sval.length();
						// Strings of 1 to 63 chars use a one-byte header 0xC0|length. Others use a
						// two-byte header with bit 15 set, which readEntry decodes as a 13-bit
						// length.
						if(bIdx>0&&bIdx<64)
							mip.writeByte(0xC0|bIdx);
						else
							mip.writeShort(32768|bIdx);
						mip.writeBytes(bv);
					}
					else
					{
						writeEntry(mip,((Integer)val).intValue());
					}
				}
			}
			ResourceManager.saveRecords(intToKey(1164404323),mip,sync);
		}
		catch(Throwable t)
		{
		}
	}
	
	public static final int getIntOffset(int id)
	{
		return getInt(id+1616);
	}
	
	public static final void putPair(int low,int high)
	{
		putInt(1691,low);
		putInt(1692,high);
	}
		
	public static final void putText(int id,String value)
	{
		putObject(id,Utility.encode(value));
	}

	public static final void clearStr(int id)
	{
		putObject(id,getStr(1201));
		}

	public static final ImageCanvas getTextFont(int id)
	{
		return((ImageCanvas)slots[id+1435]);
	}
	
	public static final ContactRoster getCurrentRoster()
	{
		return((ContactRoster)(ContactRoster)slots[1443]);
	}
	
	public static final ProtocolSession getCurrentSession()
	{
		return((ProtocolSession)(ProtocolSession)slots[1443]);
	}

	public static final void setCurrentSession(Object session)
	{
		slots[1443]=session;
	}

	public static final Vector getVector(int id)
	{
		return((Vector)slots[id]);
	}

	public static final Font getFont()
	{
		return(((ImageCanvas)slots[1435]).font);
	}

	public static final Image getImage(int id)
	{
		return(Image)slots[id];
	}

	public static final BaseNode getCurrentNode()
	{
		return((BaseNode)(BaseNode)slots[1528]);
	}

	public static final SyncEntry getCurrentEntry()
	{
		return((SyncEntry)slots[1528]);
	}

	public static final void setCurrent(Object screenOrTree)
	{
		// an account is the current account (getCurrentRoster, 1443); an entry, a group or another object 1528
		slots[screenOrTree instanceof ContactRoster?1443:1528]=screenOrTree;
	}
	
	public static final Unit getCurrentContact()
	{
		return((Unit)slots[1528]);
	}
	
	public static final Screen getGameScreen()
	{
		return((Screen)slots[1535]);
	}
	
	public static final String getStringOrDefault(int id)
	{
		String val;
		if((val=getStr(id))!=null)
			return val;
		return getStr(1201);
	}
	
	public static final void putIndirectInt(int idIndex,int val)
	{
		int id=getInt(idIndex);
		putInt(id,val);
	}
	
	public static final void putTextIndirect(int idIndex,String value)
	{
		int id=getInt(idIndex);
		putObject(id,value);
	}
	
	/**
	 * Shares one Date and one Calendar, so each call changes the object returned earlier. The hour
	 * offset is setting 246 minus 13: a setting of 16 adds 3 hours, or 10,800,000 ms, to the
	 * stored time.
	 */
	public static final Calendar getCalendarNow()
	{
		Calendar c=(Calendar)slots[1530];
		long t=getLong(1693)-getLong(1697);
		int offset=getInt(246)-13;
		Date d=(Date)slots[1531];
		d.setTime(t+offset*3600000);
		c.setTime(d);
		return c;
	}
	
	public static final int getToday()
	{
		Calendar c=getCalendarNow();
		// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, with month zero-based.
		// Packing year, month and day into separate bytes makes larger results later days.
		return(c.get(1)<<16)+(c.get(2)<<8)+c.get(5);
	}
	
	public static final String getString(int id)
	{
		// Callers also read text slots (1448, 1449, 1458-1461, 222/223 with their saved override)
		// through this name; only raw byte slots are decoded here.
		if(!(slots[id] instanceof byte[]))
			return getStr(id);
		StringBuffer sb=ResourceManager.obtainBuffer();
		byte[] buf;
		buf=getBytes(id);
		int i=0,n=buf.length;
		for(;i<n;i++)
			sb.append(Utility.toChar(buf[i]));
		return ResourceManager.releaseBuffer(sb);
	}
	
	public static final int getRemaining()
	{
		// When flag 71 is set, the value at 1616 plus 2 is taken off the high value stored by
		// putPair.
		return getInt(1692)-(getBool(71)?getInt(1616)+2:0);
	}
						
	public static final String getEllipsis()
	{
		return ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append(
				'\u2026'
				));
	}
	
	public static final byte[] getBytes(int id)
	{
		byte[] ret;
		ret=(byte[])slots[id];
		return ret;
	}
	
	/**
	 * Values 0 to 63 take one byte, 0x40|value. Others are written big-endian from their first
	 * non-zero byte, under a header 8|count. For example, 300 (0x012C) gives 0x0A, 0x01, 0x2C, and
	 * -1 gives 0x0C followed by four 0xFF bytes, which readEntry shifts back into -1.
	 */
	static final void writeEntry(Buffer mip,int unit)
	{
		if(unit<0||unit>63)
		{
			Buffer mip2=new Buffer();
			int[] bytes=new int[8];
			int sc;
			sc=24;
			int first=-1;
			for(int m=0;m<4;m++)
			{
				bytes[m]=unit>>sc&0xFF;
				sc-=8;
				if(first==-1&&bytes[m]!=0)
					first=m;
			}
			if(first<0)
				first=3;
			for(int m=first;m<4;m++)
				mip2.writeByte(bytes[m]);
			byte[] bb=mip2.toByteArray();

			mip.writeByte(8|bb.length);
			mip.writeBytes(bb);
		}
		else
			mip.writeByte(64|unit);
		}
	
	/**
	 * The header's top bits choose the form: 0x80 means a string or byte run, 0x40 a 6-bit int,
	 * 0x20 a 13-bit int, and otherwise a count of big-endian bytes that follow.
	 */
	private static final Object readEntry(Buffer mip,int unit)
	{
		String out;
		int e=mip.readByte();
		if((e&0x80)!=0)
		{
			int bl;
			if((e&0x40)!=0)
				bl=e&0x3F;
			else
				bl=((e&0x1F)<<8)+mip.readUnsignedByte();
			int i=0;
			byte[] bv=new byte[bl];
			mip.readFully(bv);
			// Only the slot load in init passes ids in this range. The override loader passes 0
			// and always gets strings.
			if(unit>287&&unit<1199)
				return bv;
			StringBuffer sb=ResourceManager.obtainBuffer();
			for(i=0;i<bv.length;i++)
				sb.append(Utility.toChar(bv[i]));
			ResourceManager.recycleBytes(bv);
			out=ResourceManager.releaseBuffer(sb);
			if(emptyMarker.equals(out))
				out=null;
			return out;
		}
		else if((e&0x40)!=0)
			return ResourceKey.boxSmallInt(e&0x3F);
		else if((e&0x20)!=0)
			return ResourceKey.boxSmallInt(((e&0x1F)<<8)+mip.readUnsignedByte());
		else
		{
			int i=0;
			int bv=0;
			i=e&0x7;
			bv=0;
			for(;--i>=0;)
				bv=(bv<<8)+mip.readUnsignedByte();
			return ResourceKey.boxSmallInt(bv);
		}
	}
	
	public static final long getLong(int id)
	{
		long v;
		v=getInt(id);
		v<<=32;
		// The low word is masked so a negative low int does not sign-extend over the high word.
		v|=getInt(id+1)&0xFFFFFFFFL;
		return v;
	}
	
	public static final int indexOfStr(String source,int strId)
	{
		return source.indexOf(getStr(strId));
	}
	public static final int indexOfKey(String source,int key)
	{
		return source.indexOf(intToKey(key));
	}
	public static final int indexOfLong(String source,long key)
	{
		return source.indexOf(longToKey(key));
	}

	public static final String text(int id) { return getStr(id); }
	public static final String getText(int id) { return getStringOrDefault(id); }
	public static final boolean codeIs(String source,int strId) { return indexOfStr(source,strId)>=0; }
	public static final boolean isInForeground() { return getGameScreen().isShown(); }
	/** The location service is in use: setting 281, set once an account was shown on the map (GameEngine.handleConfirm, handleSendPlaceMenu, applyScreenMode); ProtocolSession takes the server's offered record (4229) only then. */
	public static final boolean isActive() { return getBool(281); }
	/** getCurrentSession as the map object it is (a ProtocolSession is Scrollable): the account's own place, which GameMap.toggleOptions hides and shows. */
	public static final Scrollable getScrollable() { return (Scrollable) slots[1443]; }
	public static final void putText(int dstId,int srcId) { putStringById(dstId,srcId); }

	/** The value of a slot, its override first (ids below 287), whatever its type. */
	public static final Object getObject(int id) { return id<287&&overflow[id]!=null?overflow[id]:slots[id]; }
}
