package unnamed;

final class Lookup extends SlotStore { private Lookup() { } }
