package unnamed;

/**
 * One point category of the map (BackgroundTask.entries, keyed by String.valueOf(id)).
 * Stored by BackgroundTask.toStream as kind, id, name, link, state, extra.
 */
final class ServiceEntry {

	public int kind;
	public int id;
	public String name;
	/** Icon URL (the <link> child); downloaded by task 15. */
	public String link;
	/** 0 = hidden, 2 = inactive (BackgroundTask.getState). */
	public int state;
	public String extra;

	/** From a <points> child: attributes id, name, dir, listlink. Which fields dir and listlink fill is not known. */
	public ServiceEntry(int id, String name, int dir, String listlink) {
		throw new Error("unwritten");
	}

	/** Reads what BackgroundTask.toStream writes, in the same order. */
	public ServiceEntry(Buffer in) {
		kind = in.readInt();
		id = in.readInt();
		name = in.readString();
		link = in.readString(null);
		state = in.readInt();
		extra = in.readString(null);
	}
}
