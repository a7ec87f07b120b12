package unnamed;

final class AppRegistry extends SlotStore { private AppRegistry() { } }
