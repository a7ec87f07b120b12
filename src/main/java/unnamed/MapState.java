package unnamed;

/** Another name of Config (MapSync reads the centre, size and traffic counters under it). */
final class MapState extends Config {
}
