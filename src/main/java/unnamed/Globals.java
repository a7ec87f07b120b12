package unnamed;

final class Globals extends SlotStore { private Globals() { } }
