package unnamed;

final class Screens extends Factory { }
