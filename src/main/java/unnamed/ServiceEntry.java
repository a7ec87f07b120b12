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

	/**
	 * From a <points> child: attributes id, name, dir (the kind of the category: 1 those of the
	 * shared points, BackgroundTask.getVisibleIds(1)) and listlink (kept in extra). A loaded category
	 * is shown (state 1) until the menu 155 hides it.
	 */
	public ServiceEntry(int id, String name, int dir, String listlink) {
		this.kind = dir;
		this.id = id;
		this.name = name;
		this.state = 1;
		this.extra = listlink;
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
