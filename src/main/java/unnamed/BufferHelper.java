package unnamed;

/**
 * Another name of ResourceManager (pools, chat/group packets, Mercator text). GameEngine also
 * calls RecordCache members through this name; those are one-line delegates here.
 */
final class BufferHelper extends ResourceManager {
	private BufferHelper() { super(null, 0); }

	public static final int sync() { return RecordCache.runLayerOps(); }
	public static final String mark(String s) { return RecordCache.encodeRussian(s); }
	public static final String unmark(String s) { return RecordCache.decodeRussian(s); }
	public static final int finish() { return RecordCache.getLimit(); }
	public static final StringBuffer buffer() { return RecordCache.buildPrefix(); }
	public static final void init() { RecordCache.totalRecordSize(); }
	public static final int poll() { return RecordCache.refreshRoster(); }
	public static final void open(int menuId, int mode) { RecordCache.storeCoords(menuId, mode); }
	public static final int select(int command) { return RecordCache.handleCommand(command); }

	// ProtocolSession's names for ResourceManager members.
	public static final String toText(long y) { return formatDouble(y); }
	public static final String formatAddress(long x) { return formatLong(x); }
}
