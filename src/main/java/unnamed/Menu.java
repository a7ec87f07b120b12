package unnamed;

/** MapSync's name for RecordCache.storeCoords (menu 54 with a reply mode, read by runPendingAction). */
final class Menu {
	private Menu() { }

	public static final void open(int menuId, int mode) { RecordCache.storeCoords(menuId, mode); }
}
