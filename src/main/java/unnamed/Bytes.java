package unnamed;

/** Another name of MathUtil2. */
final class Bytes extends MathUtil2 {
}
