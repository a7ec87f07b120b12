package unnamed;

/** Another name of GameMap (its network statics). */
class NetClient extends GameMap {
}
