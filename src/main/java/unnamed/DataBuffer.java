package unnamed;

/** Another name of Buffer. */
class DataBuffer extends Buffer {
}
