package unnamed;

import java.util.Vector;

/**
 * Another name of ResourceManager (pools, Mercator text). MapSync's names for its members are
 * one-line delegates here; buffer() is ResourceManager's.
 */
final class Pool extends ResourceManager {
	private Pool() { super(null, 0); }

	public static final Vector vector() { return obtainVector(); }
	public static final String drain(StringBuffer sb) { return releaseBuffer(sb); }
	public static final void release(Vector v) { recycleVector(v); }
	public static final String formatLatitude(long y) { return formatDouble(y); }
	public static final String formatLongitude(long x) { return formatLong(x); }
}
