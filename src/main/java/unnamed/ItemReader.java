package unnamed;

/** ItemReader = ServerRecord (readItems). */
final class ItemReader extends ServerRecord {
    private ItemReader() { }
}
