package unnamed;

/** Another name of Buffer. */
class Packet extends Buffer {
}
