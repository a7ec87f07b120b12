package unnamed;

public final class ListEntry extends BaseNode {
	/**
	 * Identifier of this list; non-negative for a container
	 * (see {@link #isContainer()}).
	 */
	public int sequence;

	/**
	 * Create a named list with the given sequence number.
	 *
	 * @param cli       the owning {@link Client}
	 * @param sequence  list identifier
	 * @param name      the display label
	 */
	public ListEntry(Client cli, int sequence, String name) {
		super(cli);
		this.sequence = sequence;
		setLabel(name);
	}

	/**
	 * Create a list without an owning client.
	 */
	public ListEntry() {
		super(null);
	}

	/**
	 * Deserialise from a {@link Buffer}:
	 * {@code int sequence} {@code string label}
	 * {@code int count} {@code Widget...} {@code collapsed}.
	 */
	public ListEntry(Client cli, Buffer buf) {
		super(cli);
		this.sequence = buf.readInt();
		setLabel(buf.readString(null));
		int count = buf.readInt();
		// Exactly count widgets are read; a zero or negative count reads none.
		while (--count >= 0) {
			this.addChild(new Widget(cli, buf));
		}
		this.collapsed = buf.readBoolean();
	}

	/**
	 * Serialise to RMS: sequence, label, then children.
	 */
	public final void writeTo(Buffer buf) {
		buf.writeInt(sequence);
		buf.writeText(label);
		super.writeTo(buf);
	}

	/**
	 * Return the sequence tag.
	 */
	public final int getKind() {
		return sequence;
	}

	/**
	 * Build a record buffer for a list-update message.
	 *
	 * @param text       the name written at the start of the record
	 * @param excludeIdx the index to exclude from the element list
	 *                   (pass {@code -1} to include all)
	 * @param extra      an extra element appended after the others
	 *                   (pass {@code -1} to omit)
	 * @return           populated {@link Buffer}
	 */
	public final Buffer buildRecord(String text, int excludeIdx, int extra) {
		Buffer buf = new Buffer().writeShort(200);
		int excludeSize;
		// Each index counts as 2 units, with 2 added for extra and 2 removed for an excluded
		// index. The count assumes the excluded index is actually among the children.
		int elemCount = ((excludeSize = children.size()) << 1) + ((extra != -1) ? 2 : 0)
				- (excludeIdx != -1 ? 2 : 0);
		buf = buf.writeShort(elemCount);
		for (int i = 0; i < excludeSize; i++) {
			int idx = ((Widget) getChild(i)).index;
			if (excludeIdx == idx) {
				continue;
			}
			buf.writeShort(idx);
		}
		if (extra != -1) {
			buf.writeShort(extra);
		}
		// The record opens with the name, sequence and a 1 byte, then the element block that
		// begins with 200.
		return new Buffer().writeUtf(text)
				.writeShort(this.sequence).writeIntBE(1).appendBuffer(buf);
	}

	/**
	 * A {@code ListEntry} is a container when {@code sequence >= 0}.
	 */
	public final boolean isContainer() {
		return sequence >= 0;
	}
}
