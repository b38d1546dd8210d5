/*
 * Abstract storage engine reached through one static instance that setInstance installs. The
 * static open and deleteStorage delegate to that instance and throw RuntimeException while it is
 * null. getInstance throws a checked Exception instead. isAvailable also requires the instance to
 * report itself open.
 */
package ee.brivono.framework.mobile;

public abstract class MediaEngine {
	private static MediaEngine instance = null;

	public static boolean isAvailable() {
		return instance != null && instance.isOpen();
	}

	public static MediaEngine getInstance() throws Exception {
		if (instance == null)
			throw new Exception("Not implemented!");
		return instance;
	}

	/**
	 * Replaces any earlier instance; passing null makes every static entry point report
	 * unavailable or throw.
	 */
	protected static void setInstance(MediaEngine instance) {
		MediaEngine.instance = instance;
	}

	public abstract byte[] readBlock(int recordId)
			throws Exception;

	public abstract String getProperty(String key);

	public abstract void setProperty(String key, String value);

	public abstract int read(byte buffer[], int flags, int length)
			throws Exception;

	public void writeAll(byte buffers[][]) throws Exception {
		for (int i = 0; i < buffers.length; i++) {
			byte[] b = buffers[i];
			read(b, 0, b.length);
		}
	}

	public abstract void write(int flags, byte buffer[], int recordId, int length)
			throws Exception;

	protected abstract MediaEngine openInstance(String s, boolean flag, int i,
			boolean flag1, int j) throws Exception;

	public static MediaEngine open(String s, boolean flag, int i, boolean flag1,
			int j) throws Exception {
		if (instance == null)
			throw new RuntimeException("not implemented");
		return instance.openInstance(s, flag, i, flag1, j);
	}

	public static void deleteStorage(String s) throws Exception {
		if (instance == null)
			throw new RuntimeException("not implemented");
		else {
			instance.deleteRecord(s);
			return;
		}
	}

	protected abstract void deleteRecord(String s) throws Exception;

	public abstract boolean isOpen();

	public abstract void flush() throws Exception;

}
