package unnamed;

/** Another name of ItemInfo: a stored message of a folder (ProtocolSession snapshot read). */
final class ChannelItem extends ItemInfo {
	ChannelItem(Buffer in, String subject) { super(in, subject); }
}
