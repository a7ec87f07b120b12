package unnamed;

/** Another name of MathUtil2. */
final class Utils extends MathUtil2 {
}
