package unnamed;

/**
 * The map object of type 8 (getCount() == 8) that RecordCache.handleCommand acts on; index is
 * its id, passed to GameEngine.signal and to new ResourceManager(String, int). No code in the
 * first commit creates one.
 */
abstract class MenuEntry implements Scrollable {
	public String index;
}
