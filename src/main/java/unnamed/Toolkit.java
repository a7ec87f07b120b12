package unnamed;

/** Another name of ResourceManager (pools, record stores, status registry). */
final class Toolkit extends ResourceManager { private Toolkit() { super(null, 0); } }
