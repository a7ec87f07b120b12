package unnamed;

/** Another name of MapSync (BackgroundTask's worker calls and events). */
class TaskHandler extends MapSync {
    TaskHandler(int kind, Object payload) {
        super(kind, payload);
    }
}
