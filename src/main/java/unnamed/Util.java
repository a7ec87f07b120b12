package unnamed;

/** Another name of MathUtil2. */
final class Util extends MathUtil2 {
}
