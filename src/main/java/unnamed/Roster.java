/*
 * Keeps one folder's message keys in order, a table of ItemInfo by subject, a queue of keys still
 * awaiting a server reply, and its counters (tier, index, mark, priority, lastKey). readFrom fills
 * the counters from a settings object, and readKeys replaces the key list and prunes items and
 * queue to match it. loadKeys rebuilds a combined group from other groups' key lists, taking each
 * item from its owning Roster through the current session. writeTo serializes up to 20 keys with
 * their items and then releases the bulky item fields.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Roster
{
	public int priority;
	public String tier;
	public int index,mark;
	public String lastKey;
	public final Vector keys,queued;
	public final Hashtable items;
	private Hashtable keyOrder;
	public Vector missing;
	public boolean dirty,enabled;

	/**
	 * Like the next constructor, this leaves keyOrder and missing null, so reset, loadKeys and
	 * getIndexOf work only on a Roster made with Roster(int).
	 */
	public Roster()
	{
		keys=new Vector();queued=new Vector();
		items=new Hashtable();
		enabled=true;
	}

	public Roster(Object cfg)
	{
		keys=new Vector();queued=new Vector();
		items=new Hashtable();
		readFrom(cfg);
		enabled=true;
	}

	public final void writeTo(Buffer out)
	{
		out.writeText(tier).writeInt(index).writeInt(priority).writeInt(mark).writeUTF(lastKey);
		// at most 20 keys are stored
		if(keys.size()>20)
			keys.setSize(20);
		// Trimming the list changes keys itself, so keys beyond the twentieth are gone for this
		// object too, not only from the output.
		int n=keys.size();
		out.writeInt(n);
		for(int i=0;i<n;i++)
		{
			String key=(String)keys.elementAt(i);
			out.writeUTF(key);
			// Every written key needs an entry in items: a null ItemInfo fails on the timestamp
			// read.
			ItemInfo msg=getItem(key);
			out.writeLong(msg.timestamp);
			XmlElement.writePairs(msg.recipients,out);
			XmlElement.writePairs(msg.ccRecipients,out);
			out.writeInt(msg.size).writeInt(msg.flags).writeText(Utility.encode(msg.encoding));
			// Record layout: a body of at most 3072 chars writes 1, the body, 1 and a row count
			// followed by the rows. A null or longer body writes 0 and 0 in its place, so a reader
			// sees two int flags either way.
			if(msg.body!=null&&msg.body.length()<=3072)
			{
				out.writeInt(1).writeText(msg.body).writeInt(1);
				Object[] rows=msg.parts;
				if(rows!=null)
				{
					out.writeInt(rows.length);
					for(int r=0;r<rows.length;r++)
					{
						String[] row=(String[])rows[r];
						// Each part row must hold at least six strings. Exactly six are written
						// per row, which fixes the row width the reader expects.
						for(int c=0;c<6;c++)
							out.writeText(row[c]);
					}
				}
				else
					out.writeInt(0);
			}
			else
				out.writeInt(0).writeInt(0);
			// the written contents are released to free memory
			msg.recipients=null;
			msg.ccRecipients=null;
			msg.encoding=null;
			msg.body=null;
			msg.parts=null;
		}
	}

	/**
	 * Marks the roster dirty, so its key list counts as stale until readKeys or loadKeys clears
	 * the flag.
	 */
	public final void readFrom(Object cfg)
	{
		tier=Codec.getStringAt(cfg,1375);
		index=Codec.getIntAt(cfg,1376);
		priority=Codec.getIntAt(cfg,1377);
		mark=Codec.getIntAt(cfg,1378);
		lastKey=SlotStore.getStr(1201);
		dirty=true;
	}

	public Roster(int priority)
	{
		this.priority=priority;
		keys=new Vector();queued=new Vector();
		items=new Hashtable();
		keyOrder=new Hashtable();
		missing=new Vector();
	}

	/**
	 * Items are keyed by subject, so a later entry with the same subject replaces an earlier one.
	 */
	public final void putItems(Object cfg)
	{
		Vector arr=(Vector)cfg;
		Enumeration e=arr.elements();
		while(e.hasMoreElements())
		{
			ItemInfo msg=new ItemInfo((Hashtable)e.nextElement());
			items.put(msg.subject,msg);
		}
	}

	/**
	 * The key list is replaced wholesale, while items are merged into the existing table. The two
	 * pruning passes below then drop items and queued keys that no longer appear in keys.
	 */
	public final void readKeys(Object cfg)
	{
		lastKey=Codec.getString(cfg,SlotStore.getStr(1372));
		keys.removeAllElements();
		Vector vKeys=(Vector)Codec.get(cfg,SlotStore.getStr(1373));
		Enumeration e=vKeys.elements();
		while(e.hasMoreElements())
			keys.addElement(e.nextElement());
		vKeys=(Vector)Codec.get(cfg,SlotStore.getStr(1374));
		e=vKeys.elements();
		while(e.hasMoreElements())
		{
			ItemInfo msg=new ItemInfo((Hashtable)e.nextElement());
			items.put(msg.subject,msg);
		}
		e=items.keys();
		while(e.hasMoreElements())
		{
			String key=(String)e.nextElement();
			if(!keys.contains(key))
				items.remove(key);
		}
		// Walks backwards so that removeElementAt shifts only entries already visited.
		for(int i=queued.size()-1;i>=0;i--)
		{
			String key=(String)queued.elementAt(i);
			if(!keys.contains(key))
				queued.removeElementAt(i);
		}
		dirty=false;
	}

	public final boolean isQueued(String key)
	{
		return queued.contains(key);
	}

	public final ItemInfo getItem(String key)
	{
		if(key!=null)
			return(ItemInfo)items.get(key);
		return null;
	}

	public final boolean hasKey(String key)
	{
		return keys.contains(key);
	}

	public final void unqueue(String key)
	{
		queued.removeElement(key);
	}

	/**
	 * Despite the loop visiting every key, each match overwrites result. The subject returned is
	 * that of the last key in order that has an item. With keys [a,b,c] and items for a and b it
	 * returns b's subject. It returns null when no key has one.
	 */
	public final String firstKey()
	{
		ItemInfo result=null;
		Enumeration e=keys.elements();
		while(e.hasMoreElements())
		{
			Object key=e.nextElement();
			if(items.containsKey(key))
				result=(ItemInfo)items.get(key);
		}

		if(result!=null)
			return result.subject;
		else
			return null;
	}

	/**
	 * Slots 1384 and 1388 map to level 1, slots 1386 and 1387 to 2, and anything else, slot 1385
	 * included, to 3.
	 */
	public final int getTierLevel()
	{
		String t=resolveTier();
		if(t.equals(SlotStore.getStr(1384))||t.equals(SlotStore.getStr(1388)))
			return 1;
		if(t.equals(SlotStore.getStr(1386))||t.equals(SlotStore.getStr(1387)))
			return 2;
		return 3;
	}

	public final void decrementMark()
	{
		mark--;
	}

	public final void incrementMark()
	{
		mark++;
	}

	public final void decrementIndex()
	{
		index--;
	}

	public final void reset()
	{
		lastKey=null;
		keys.removeAllElements();queued.removeAllElements();
		missing.removeAllElements();
		items.clear();
		keyOrder.clear();
	}

	/**
	 * Group ids come from each group's table. A key listed by two groups is added twice, and
	 * keyOrder keeps the later group.
	 */
	public final void loadKeys(Vector groups)
	{
		reset();
		int n=groups.size();
		for(int i=0;i<n;i++)
		{
			Hashtable grp=(Hashtable)groups.elementAt(i);
			Vector ids=(Vector)Codec.get(grp,SlotStore.getStr(1374));
			String groupId=Codec.getStringAt(grp,1371);
			int m=ids.size();
			for(int j=0;j<m;j++)
			{
				Object id=ids.elementAt(j);
				keys.addElement(id);
				keyOrder.put(id,groupId);
			}
		}

		dirty=false;
		n=keys.size();
		if(n>0)
		{
			// With no keys, lastKey stays null from reset and tier keeps its previous value.
			lastKey=(String)keys.lastElement();
			ProtocolSession messenger=SlotStore.getCurrentSession();
			for(int i=0;i<n;i++)
			{
				String subject=(String)keys.elementAt(i);
				// The stored group id is a string and is turned into an int to find the owning
				// roster. Keys whose item is not there yet go to missing and mark the roster
				// dirty.
				Roster groupObj=messenger.findGroupById(Utility.toInt(keyOrder.get(subject)));
				ItemInfo msg=groupObj.getItem(subject);
				if(msg!=null)
					items.put(subject,msg);
				else
				{
					missing.addElement(subject);
					dirty=true;
				}
			}
			tier=new StringBuffer().append(SlotStore.getStr(986)).append(keys.size()).toString();
			return;
		}

	}

	/**
	 * For a subject never added by loadKeys the lookup is null, and Integer.parseInt throws
	 * NumberFormatException.
	 */
	public final int getIndexOf(String subject)
	{
		return Integer.parseInt((String)keyOrder.get(subject));
	}

	public final void setEnabled(boolean on)
	{
		enabled=on;
		dirty=true;
	}

	/**
	 * The session's last group shows its raw tier. Any other folder shows the resolved tier
	 * followed by " [mark/index]", such as " [3/10]" for mark 3 and index 10, built in a pooled
	 * buffer.
	 */
	public final String getTitle()
	{
		StringBuffer sb;
		if(this==SlotStore.getCurrentSession().lastGroup())
			return tier;
		else
		{
			sb=ResourceManager.obtainBuffer();
			sb.append(resolveTier()).append(' ').append('[').append(mark).append('/').append(index).append(']');
			return ResourceManager.releaseBuffer(sb);
		}
	}

	/**
	 * Maps tier from one of the five strings in slots 1379 to 1383 to the string at the same
	 * offset in 1384 to 1388. An unmatched tier is returned as it is; a null tier fails on equals.
	 */
	private String resolveTier()
	{
		for(int i=0;i<5;i++)
			if(tier.equals(SlotStore.getStr(i+1379)))
				return SlotStore.getStr(i+1384);

		return tier;
	}


	/** The number of messages of the folder (the server's count, as its row shows it: [unread/count]); of the search results (the last group), the number found. */
	public final int countItems()
	{
		return this == SlotStore.getCurrentSession().lastGroup() ? keys.size() : index;
	}

	/** ResourceManager.syncFlags: called for each key whose flags came back from the server; its mark (Mark, 920) is done with. */
	public final void refresh(String key)
	{
		unqueue(key);
	}

	/** MapSync.runSyncCycle: a message of this folder was deleted, the folder counts one fewer. */
	public final void update()
	{
		decrementIndex();
	}
}
