package unnamed;

/** Another name of Config (BackgroundTask: ready, setRange). */
final class MapView extends Config {
}
