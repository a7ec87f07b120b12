package unnamed;

/** Another name of FloatMath. */
final class Fixed extends FloatMath {
}
