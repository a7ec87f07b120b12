package unnamed;

/** Channel = Roster (a mail folder of ProtocolSession.groups2). */
final class Channel extends Roster {
	Channel() { super(); }
	Channel(int priority) { super(priority); }
	Channel(Object cfg) { super(cfg); }
}
