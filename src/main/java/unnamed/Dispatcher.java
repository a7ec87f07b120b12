package unnamed;

/** Another name of MapSync (ProtocolSession posts its events under this name). */
class Dispatcher extends MapSync {
    Dispatcher(int kind, Object payload) {
        super(kind, payload);
    }
}
