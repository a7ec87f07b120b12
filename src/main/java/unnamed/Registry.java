package unnamed;

final class Registry extends SlotStore { private Registry() { } }
