/*
 * Combines Scrollable children into one Scrollable. Index and offset are the integer averages of
 * the children's values. Measurements are cached in a CachedRange keyed by orientation, and adding
 * a child invalidates that cache. The name is built from slot strings and a count.
 */
package unnamed;

import java.util.Vector;

public final class ComponentGroup
	implements Scrollable {
	public Vector children;
	private boolean active;
	private int kind = 5;
	private CachedRange stats;
	public ComponentGroup() {
		super();
		active = true;
		children = ResourceManager.obtainVector();
		stats = new CachedRange();
	}
	
	public final void addChild(final Scrollable c) {
		children.addElement(c);
		// Clears the cached key that measureWidth and measureHeight check before reusing stats.low
		// and stats.high, since those depend on the children's averages.
		stats.key = -1;
	}
	
	public final int getCount() {
		return kind;
	}
	
	public final boolean isEnabled() {
		return active
			&&children.size() > 0;
	}
	
	public final void onStart() {
		active = false;
	}
	
	public final void onStop() {
		active = true;
	}
	
	private final Scrollable childAt(final int i) {
		return (Scrollable) children.elementAt(i);
	}
	
	public final int getIndex() {
		long total = 0L;
		int i, count;
		// Sums into a long before dividing by count, which must be non-zero; isEnabled also
		// requires at least one child.
		for (i = count = children.size(); --i >= 0;)
			total += childAt(i).getIndex();
		return (int) (total / count);
	}
	
	public final int getOffset() {
		long total = 0L;
		int i, count;
		for (i = count = children.size(); --i >= 0;)
			total += childAt(i).getOffset();
		return (int) (total / count);
	}
	
	public final int measureWidth(final int orientation) {
		if (stats.hasKey(orientation))
				return stats.low;
		return stats.getLow(orientation, getIndex(), getOffset());
	}
	
	public final int measureHeight(final int orientation) {
		if (stats.hasKey(orientation))
				return stats.high;
		return stats.getHigh(orientation, getIndex(), getOffset());
	}
	
	public final String getName() {
		final StringBuffer result = ResourceManager.obtainBuffer();
		int count = children.size();
		if (kind == 5)
			result.append(SlotStore.getStr(440)).append(count);
		else {
			result
				.append(((Scrollable) children.firstElement()).getName())
				.append(SlotStore.getStr(441))
				.append(--count);
			// Picks the suffix slot from the decremented count: last digit 1 outside 11 gives 437
			// (21), last digit 2 to 4 with count below 11 or above 19 gives 438 (3, 22), otherwise
			// 439 (12, 25).
			final int last = count % 10;
			result.append(SlotStore.getStr(last == 1 && count % 100 != 11 ? 437 : (last <= 4
				&& last != 0
				&& (count <= 10 || count >= 20) ? 438 : 439)));
		}
		return ResourceManager.releaseBuffer(result);
	}
	
	public final int getSize() {
		return 10;
	}
	
	public final boolean isVisible() {
		return true;
	}
	
}
