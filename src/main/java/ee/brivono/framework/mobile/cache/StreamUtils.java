package ee.brivono.framework.mobile.cache;

import java.io.InputStreamReader;

public class StreamUtils {
	// Reads until end of stream or until the buffer is full
	public static String readAll(InputStreamReader i) throws Exception {
		// The result is at most 200000 chars; anything after that is left unread. A stream that
		// ends at once gives an empty string.
		int max = 200000;
		int offset = 0;
		char[] temp = new char[max];
		int num;
		do {
			num = i.read(temp, offset, temp.length - offset);
			if (num >= 0) {
				offset += num;
			}
		} while (num >= 0 && offset < max);
		return new String(temp, 0, offset);
	}
}
