package unnamed;

import java.util.Vector;

/**
 * A channel that provides read/write access to a stream.
 */
public final class Pipe {
	public int state;
	public Throwable failure;
	/**
	 * Inbound data.
	 */
	private Buffer inBuffer;
	/**
	 * Outbound data.
	 */
	public final Buffer outBuffer;
	private String source;
	private Object[] handle;
	/**
	 * New pipes start in state 1 and register in the slot-1521 list, if present, so they can be
	 * removed once stopped.
	 */
	public Pipe(final String url) {
		super();
		source = url;
		inBuffer = new Buffer();
		outBuffer = new Buffer();
		state = 1;
		final Vector vector;
		if (null != (vector = SlotStore.getVector(1521)))
			synchronized (vector) {
				vector.addElement(MapSync.track(this));
			}
	}
	
	public final int getState() {
		// A stored failure is rethrown unchecked on every call.
		if (failure != null) throw sneakyThrow(failure);
		return state;
	}
	
	/**
	 * Moves all buffered inbound data into {@code dst}; when nothing
	 * is buffered, rethrows a stored failure.
	 * @param dst the buffer that receives the data
	 */
	public final void readInto(final Buffer dst) {
		// Synchronizes on handle, which is null until state 1 has opened the stream; calling this
		// earlier throws.
		synchronized (handle) {
			// Buffered data is handed out before any failure is reported.
			if (inBuffer.length <= 0) {
				if (failure != null) throw sneakyThrow(failure);
				return;
			}
			{
				final Buffer src = inBuffer;
				int b;
				if ((b = src.length) > 0)
					synchronized (src) {
						dst.write(src.data, src.offset, b);
						src.offset += b;
						src.length -= b;
						src.compact();
					}
			}
		}
	}
	
	/**
	 * Drives pending I/O on the stream.
	 * <table>
	 * <tr><td>0</td><td>stopped</td></tr>
	 * <tr><td>1</td><td>ready</td></tr>
	 * <tr><td>2</td><td>open</td></tr>
	 * <tr><td>3</td><td>closing</td></tr>
	 * <tr><td>-1</td><td>failed</td></tr>
	 * </table>
	 */
	public final void advance() {
		switch (state) {
			/*open*/case 2:
				fill();
				drain();
				return;
			/*init*/case 1:
				try {
					handle = GameMap.openStreams(new Buffer().appendSlot(1077).appendText(source).asString(),
						SlotStore.getBool(112));
					// Only moves to open if no other caller changed state while the stream was
					// opening.
					if (state == 1) state = 2;
					source = null;
				}
				catch (final Throwable cause) {
					state = -1;
					failure = cause;
					GameMap.closeStream(handle);
				}
				return;
			/*closing*/case 3:
				// A final fill and drain run before closing, so pending bytes are exchanged first.
				fill();
				drain();
				GameMap.closeStream(handle);
				state = 0;
				return;
			default:/*stopped*/
				final Vector vector;
				if (null != (vector = SlotStore.getVector(1521)))
					synchronized (vector) {
						vector.removeElement(this);
						vector.trimToSize();
						MapSync.untrack(this);
					}
				return;
		}
	}
	
	/**
	 * Reads all available bytes from the stream into the inbound buffer.
	 */
	private final void fill() {
		try {
			if (state < 2) return;
			final Buffer dst = inBuffer;
			final Object[] src = handle;
			final int length;
			if ((length = GameMap.bytesAvailable(src)) <= 0) return;
			final byte[] bytes = ResourceManager.allocBytes(length);
			{
				int off = 0;
				// Loops until exactly the announced length has been read.
				do {
					off += GameMap.readBytes(src, bytes, off, length - off);
				}
				while (off != length);
			}
			synchronized (dst) {
				dst.ensureCapacity(length);
				Utility.copyArray(bytes, 0, dst.data, dst.length, length);
				dst.length += length;
				dst.compact();
			}
			ResourceManager.recycleBytes(bytes);
		}
		catch (final Throwable cause) {
			state = -1;
			failure = cause;
			GameMap.closeStream(handle);
		}
	}
	/**
	 * Writes the pending outbound bytes to the stream.
	 */
	private final void drain() {
		try {
			if (state < 2) return;
			final Buffer src = outBuffer;
			final Object[] dst = handle;
			int b;
			// The write happens under the buffer lock, so writers to outBuffer wait until the
			// bytes are sent.
			synchronized (src) {
				if ((b = src.length) <= 0) return;
				final byte[] bytes = ResourceManager.allocBytes(b);
				Utility.copyArray(src.data, src.offset, bytes, 0, b);
				src.offset += b;
				src.length -= b;
				src.compact();
				GameMap.writeBytes(dst, bytes, 0, b);
				ResourceManager.recycleBytes(bytes);
			}
		}
		catch (final Throwable cause) {
			state = -1;
			failure = cause;
			GameMap.closeStream(handle);
		}
	}
	
	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
