package unnamed;

final class StatusHandler extends RecordCache {
	static void handleStatus(ProtocolSession session, Buffer buf, int tag) { applyNotification(session, buf, tag); }
	static void handleStatus(ProtocolSession session, Buffer buf) { loadContacts(session, buf); }
}
