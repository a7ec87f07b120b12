/*
 * Describes one contact group for a list view: it stores a title, column and row numbers, a size
 * value and several display strings given to the constructor, and reports them through accessors.
 * onStart clears and onStop sets the enabled flag. measureWidth and measureHeight answer from a
 * shared CachedRange when it already holds the column index. getName builds a count label.
 */
package unnamed;

public final class ContactGroup implements Countable, Scrollable
{
	private boolean active;
	private int columns;
	private int rows;
	public String label;
	public String subtitle;
	public String caption;
	public String hint;
	public int count;
	private String title;
	private int flags;
	private CachedRange cache;

	public ContactGroup(String title,int columns,int rows,String subtitle,String label,String hint,String caption,int count,int size)
	{
		this.title=title;
		this.rows=rows;
		this.columns=columns;
		this.label=label;
		this.subtitle=subtitle;
		this.caption=caption;
		this.hint=hint;
		this.count=count;
		this.flags=size;
		active=true;
		cache=new CachedRange();
	}

	public final int getCount()
	{
		return 7;
	}

	public final int getIndex()
	{
		return columns;
	}

	public final int getOffset()
	{
		return rows;
	}

	public final int getSize()
	{
		return flags;
	}

	public final String getTitle()
	{
		return title;
	}

	public final boolean isEnabled()
	{
		return active;
	}

	public final void onStart()
	{
		active=false;
	}

	public final void onStop()
	{
		active=true;
	}

	public final boolean isVisible()
	{
		return true;
	}

	public final int measureWidth(int columnIndex)
	{
		if(cache.hasKey(columnIndex))
			return cache.low;
		else
			return cache.getLow(columnIndex,getIndex(),getOffset());
	}

	public final int measureHeight(int columnIndex)
	{
		if(cache.hasKey(columnIndex))
			return cache.high;
		else
			return cache.getHigh(columnIndex,getIndex(),getOffset());
	}

	public final String getName()
	{
		// The suffix is chosen from the last two digits (n) and the last digit (m). For count 21,
		// n=21 and m=1, so the first suffix is used. For 3, m=3 and n<=10, so the second is used.
		// For 12, m=2 but n lies between 11 and 19, so it falls to the third, as 0 and 25 do. A
		// negative count gives a negative m and n and lands on the second.
		int n=count % 100,m=n % 10;
		return new StringBuffer("\u0413\u0440\u0443\u043F\u043F\u0430 (").append(Integer.toString(count)
			).append(m==1&&n%100!=11?" \u043A\u043E\u043D\u0442\u0430\u043A\u0442"
			:(m<=4&&m!=0)&&(n<=10||n>=20)?" \u043A\u043E\u043D\u0442\u0430\u043A\u0442\u0430":" \u043A\u043E\u043D\u0442\u0430\u043A\u0442\u043E\u0432"
			).append(")").toString();
	}
}
