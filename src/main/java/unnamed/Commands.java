package unnamed;

final class Commands extends CommandDispatcher {
	static void push(int cmdId) { executeCommand(cmdId); }
	static void pop() { popCommandFrame(); }
	static void previous() { runPendingCommand(); }
	static void next() { finishCommand(); }
}
