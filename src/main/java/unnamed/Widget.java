/*
 * Represents a contact entry identified by contactNumber and an index, where index -1 marks a
 * folder. One constructor registers a new entry with a Client and replaces any contact with the
 * same number; the other restores an entry from a Buffer in the order save writes. Three int
 * values set through setBonus drive the selectable, expanded and ignored checks, which
 * createIterator and getAccessFlags turn into display state.
 */
package unnamed;

public final class Widget extends SyncEntry {
    public final int index;
    public int offset;
    public String contactNumber;
    private boolean deferred;
    public int primary;
    public int secondary;
    public int tertiary;
    public boolean checked;
    public boolean selected;

    public Widget(Client client, int index, int offset, String contactNumber, String name, boolean deferred) {
        super(client);
        this.index = index;
        this.offset = offset;
        this.contactNumber = contactNumber;
        this.name = name;
        this.sortKey = Utility.toSortKey(name);
        this.deferred = deferred;
        this.kind = 255;
        // The key joins the client's kind and contactNumber with '_'. Any contact already stored
        // under that number is deleted before this one is added.
        this.key = ResourceManager.releaseBuffer(
                ResourceManager.obtainBuffer().append(client.kind).append('_').append(contactNumber));
        client.deleteContact(client.getContact(contactNumber), false);
        client.addContact(this);
        this.updateFlags();
        this.path = contactNumber;
    }

    /**
     * Resets kind to 255 and clears checked and selected before the superclass discard.
     */
    public final void discard() {
        this.kind = 255;
        this.checked = false;
        this.selected = false;
        super.discard();
    }

    public final String getLabel() {
        return this.contactNumber;
    }

    /**
     * The field order and widths mirror save().
     */
    public Widget(ContactRoster roster, Buffer buf) {
        super(roster);
        this.index = buf.readShort();
        this.offset = buf.readShort();
        this.contactNumber = buf.readString();
        this.setName(buf.readStringOr(null));
        this.deferred = buf.readBoolean();
        // Skips the flag that save always writes as false.
        buf.readBoolean();
        this.primary = buf.readInt();
        this.secondary = buf.readInt();
        this.tertiary = buf.readInt();
        // State is stored as a long but kept as a byte. A non-zero state registers the entry with
        // GameEngine, and unlike the other constructor no existing contact is deleted.
        if ((this.state = (byte) buf.readLong()) != 0L)
            GameEngine.addVisibleEntry(this);
        this.kind = 255;
        this.key = ResourceManager.releaseBuffer(
                ResourceManager.obtainBuffer().append(roster.kind).append('_').append(this.contactNumber));
        roster.addContact(this);
        this.updateFlags();
        this.path = this.contactNumber;
    }

    public final void save(Buffer buf) {
        buf.writeShort(this.index)
                .writeShort(this.offset)
                .writeString(this.contactNumber)
                .writeStringNull(this.name)
                .writeBoolean(this.deferred)
                .writeBoolean(false)
                .writeInt(this.primary)
                .writeInt(this.secondary)
                .writeInt(this.tertiary)
                .writeLong(this.state);
    }

    /**
     * flag checks expanded before selectable, while statusKind checks selectable first and gives 0
     * for kind 255. With primary and secondary both non-zero and kind not 255, flag is 3 and
     * statusKind is 4.
     */
    public final Layer createIterator() {
        int flag = this.isExpanded() ? 3 : this.isSelectable() ? 2 : 0;
        int statusKind = this.kind == 255 ? 0 : this.isSelectable() ? 4 : this.isExpanded() ? 5 : 3;
        Layer li = Layer.of(this.key)
                .withAccess(this.getAccessFlags())
                .withLabel(this.name, flag, statusKind);
        li.payload = this;
        return li;
    }

    /**
     * Keeps the inherited value when it is 16384 or 26, or when the entry is neither pending nor a
     * folder; otherwise returns 263.
     */
    public final int getAccessFlags() {
        int access;
        if ((access = super.getAccessFlags()) == 16384 || access == 26)
            return access;
        if (!this.isPending() && !this.isFolder())
            return access;
        return 263;
    }

    /**
     * The inner part holds 305 and text unless code is 2, plus 102 and 0 when code is 5. The
     * header is contactNumber, nonce, index and a zero short. With code 2 the packet is only the
     * header.
     */
    public final Buffer buildPacket(int code, String text, int nonce) {
        Buffer inner = new Buffer();
        if (code != 2)
            inner.writeShort(305).writeUtf(text);
        if (code == 5)
            inner.writeShort(102).writeShort(0);
        return new Buffer()
                .writeUtf(this.contactNumber)
                .writeShort(nonce)
                .writeShort(this.index)
                .writeShort(0)
                .appendBuffer(inner);
    }

    public final String getDescriptor() {
        return SlotStore.getStr(1201);
    }

    public final boolean isSelectable() {
        return this.primary != 0;
    }

    public final boolean isExpanded() {
        return this.secondary != 0;
    }

    public final boolean isIgnored() {
        return this.tertiary != 0;
    }

    public final boolean isFolder() {
        return this.index == -1;
    }

    public final boolean isPending() {
        return this.deferred && this.index != -1;
    }

    /**
     * Folders keep their deferred flag; other entries stop being pending and their flags are
     * refreshed.
     */
    public final void load() {
        if (!this.isFolder()) {
            this.deferred = false;
            this.updateFlags();
        }
    }

    /**
     * Code 2 sets primary, code 3 sets secondary, and any other code sets tertiary.
     */
    public final void setBonus(int code, int value) {
        if (code == 2)
            this.primary = value;
        else if (code == 3)
            this.secondary = value;
        else
            this.tertiary = value;
    }
}
