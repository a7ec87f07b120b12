package unnamed;

/** Another name of MathUtil2. */
final class Lists extends MathUtil2 {
}
