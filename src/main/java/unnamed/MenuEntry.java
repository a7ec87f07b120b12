package unnamed;

/**
 * The map object of type 8 (getCount() == 8) that RecordCache.handleCommand acts on; index is
 * its id, passed to GameEngine.setSessionData and to new ResourceManager(String, int). A user on a
 * nearby-search result page is one (ImageCanvasEntry).
 */
abstract class MenuEntry implements Scrollable {
	public String index;
}
