package unnamed;

final class Ui extends RecordCache {
	static void showProgress(int cmd, int textId) { sendPair(cmd, textId); }
	static String encode(Object obj) { return percentEncode(obj); }
	static int hideProgress() { return runLayerOps(); }
}
