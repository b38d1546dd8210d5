package ee.brivono.framework.mobile;

import com.codename1.f.r;

import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

public class StringUtil {
	private static Hashtable cache;
	private static boolean recordStoreDisabled;

	static {
		StringUtil.cache = new Hashtable();
	}

	public static String formatTwoDigits(final int val) {
		if (val < 0 || val >= 10) {
			return String.valueOf(val);
		}
		return "0" + val;
	}

	public static String formatDecimal(final double num, final String decPoint) {
		final double absVal = Math.abs(num);
		final int rounded = (int) Math.floor(absVal * 100.0 + 0.5);
		String str = String.valueOf(rounded);
		while (str.length() < 3) {
			str = "0" + str;
		}
		final int decPos = str.length() - 2;
		return ((num < 0.0) ? "-" : "")
				+ str.substring(0, decPos)
				+ decPoint + str.substring(decPos);
	}

	public static String extractWord(String tmp, final int wordNo) {
		if (tmp == null) {
			return "";
		}
		tmp = tmp.trim();
		if (tmp.length() > 0) {
			final int lastSpace = tmp.lastIndexOf(32);
			if (lastSpace > 0) {
				final String leftPart = tmp.substring(0, lastSpace);
				final String rightPart = tmp.substring(lastSpace + 1);
				boolean isLeft;
				if (wordNo == 1) {
					isLeft = (leftPart.indexOf(':') > 0);
				} else {
					isLeft = !(leftPart.indexOf(':') > 0);
				}
				return isLeft ? leftPart : rightPart;
			}
		}
		return tmp;
	}

	public static boolean equalArrays(final String[] a0, final String[] a1) {
		if (a0 == null && a1 == null) {
			return true;
		}
		if (a0 == null || a1 == null) {
			return false;
		}
		if (a0.length != a1.length) {
			return false;
		}
		for (int i = 0; i < a0.length; ++i) {
			if (!equalStrings(a0[i], a1[i])) {
				return false;
			}
		}
		return true;
	}

	public static boolean equalStrings(final String str1, final String str2) {
		if (str1 == null && str2 == null) {
			return true;
		}
		if (str1 == null && str2 != null) {
			return false;
		}
		if (str1 != null && str2 == null) {
			return false;
		}
		return str1.equals(str2);
	}

	public static String repeatChar(final char ch, final int times) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < times; ++i) {
			sb.append(ch);
		}
		return sb.toString();
	}

	public static Object cacheGet(final String key) {
		return StringUtil.cache.get(key);
	}

	public static void cachePut(final String key, final Object val) {
		StringUtil.cache.put(key, val);
	}

	public static MediaEngine openRecordStore(final String storeName,
			final Vector keys) throws Exception {
		if (MediaEngine.isAvailable()) {
			StringUtil.recordStoreDisabled = true;
			return MediaEngine.getInstance();
		}
		StringUtil.recordStoreDisabled = false;
		final int n = keys.size();
		final byte[][] data = new byte[n][];
		MediaEngine channel = MediaEngine.open(storeName, true, 0, true, n);
		if (channel == null) {
			throw new Exception("no recordstore 0");
		}
		for (int i = 0; i < n; ++i) {
			try {
				data[i] = channel.readBlock(i + 1);
			} catch (Exception ex) {
				data[i] = null;
			}
			if (data[i] == null) {
				data[i] = new byte[0];
			}
		}
		channel.flush();
		try {
			channel.flush();
		} catch (Exception ex2) {
		}
		MediaEngine.deleteStorage(storeName);
		channel = MediaEngine.open(storeName, true, 0, true, 0);
		if (channel == null) {
			throw new Exception("no recordstore 1");
		}
		channel.writeAll(data);
		return channel;
	}

	public static void closeRecordStore(final MediaEngine rs)
			throws Exception {
		if (StringUtil.recordStoreDisabled) {
			return;
		}
		rs.flush();
	}

	public static String readRecord(final MediaEngine rs, final Vector keys,
			final String key) {
		return readRecordWithDefault(rs, keys, key, "");
	}

	public static String readRecordOrThrow(final MediaEngine rs,
			final Vector keys, final String key) throws Exception {
		return readRecordSync(rs, keys, key, "");
	}

	public static String readRecordWithDefault(final MediaEngine rs,
			final Vector keys, final String key, final String def) {
		try {
			return readRecordSync(rs, keys, key, def);
		} catch (Exception e) {
			return def;
		}
	}

	private static String readStringOrDefault(final MediaEngine rs,
			final String key, final String def) {
		final String val = rs.getProperty(key);
		return (val != null && val.length() != 0) ? val : def;
	}

	public static String readRecordDirect(final MediaEngine rs,
			final Vector keys, final String key, final String def)
			throws Exception {
		if (StringUtil.recordStoreDisabled) {
			return readStringOrDefault(rs, key, def);
		}
		final byte[] data = rs.readBlock(keys.indexOf(key) + 1);
		String val = new String(data, "utf-8");
		if (val.length() == 0) {
			val = def;
		}
		return val;
	}

	public static String readRecordSync(final MediaEngine rs,
			final Vector keys, final String key, final String def)
			throws Exception {
		if (StringUtil.recordStoreDisabled) {
			return readStringOrDefault(rs, key, def);
		}
		final String[] holder = new String[1];
		final Exception[] exceptionHolder = new Exception[1];
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				try {
					holder[0] = readRecordDirect(rs, keys, key, def);
				} catch (Exception e) {
					exceptionHolder[0] = e;
				}
			}
		});
		if (exceptionHolder[0] != null) {
			throw exceptionHolder[0];
		}
		return holder[0];
	}

	/**
	 * Runs task on the UI thread and returns once it has run.
	 */
	private static void runOnUiThreadAndWait(final Runnable task) {
		final boolean[] ok = { false };
		UiUtils.runOnUiThreadSafe(new Runnable() {
			public void run() {
				task.run();
				synchronized (ok) {
					ok[0] = true;
					ok.notify();
				}
			}
		});
		synchronized (ok) {
			while (!ok[0]) {
				try {
					ok.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	public static void writeRecordSync(final MediaEngine rs,
			final Vector keys, final String key, final String val)
			throws Exception {
		if (StringUtil.recordStoreDisabled) {
			rs.setProperty(key, val);
			return;
		}
		final Exception[] exceptionHolder = new Exception[1];
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				try {
					final byte[] utf8 = val.getBytes("utf-8");
					rs.write(keys.indexOf(key) + 1, utf8, 0, utf8.length);
				} catch (Exception e) {
					exceptionHolder[0] = e;
				}
			}
		});
		if (exceptionHolder[0] != null) {
			throw exceptionHolder[0];
		}
	}

	public static String[] splitTokens(final String tmp, final String separators) {
		return splitFull(tmp, separators, 0, false, false);
	}

	public static String[] splitLimited(final String tmp,
			final String separators, final int maxItems) {
		return splitFull(tmp, separators, maxItems, false, false);
	}

	public static String[] splitFull(final String tmp, final String separators,
			final int maxItems, final boolean skipEmpty,
			final boolean autotrim) {
		if (separators == null || separators.length() == 0 || maxItems < 0) {
			return new String[] { tmp };
		}
		final Vector vec = new Vector();
		int pos = 0;
		int start = 0;
		if (maxItems == 1) {
			pos = tmp.length();
		} else {
			while (pos < tmp.length()) {
				if (separators.indexOf(tmp.charAt(pos)) >= 0) {
					String substr = tmp.substring(start, pos);
					if (autotrim) {
						substr = substr.trim();
					}
					if (pos > start || !skipEmpty) {
						vec.addElement(substr);
					}
					start = pos + 1;
					if (maxItems > 0 && vec.size() + 1 == maxItems) {
						pos = tmp.length();
						break;
					}
				}
				++pos;
			}
		}
		if (pos > start) {
			vec.addElement(tmp.substring(start, pos));
		} else if (pos == start) {
			vec.addElement("");
		}
		final String[] results = new String[vec.size()];
		vec.copyInto(results);
		return results;
	}

	public static Hashtable parseTable(final String tmp,
			final String lineSeparators, final String colSeparators) {
		return parseTableDecoded(tmp, lineSeparators, colSeparators, false);
	}

	public static Hashtable parseTableDecoded(final String tmp,
			final String lineSeparators, final String colSeparators,
			final boolean decode) {
		final String[] lines = splitTokens(tmp, lineSeparators);
		final Hashtable table = new Hashtable();
		for (int i = 0; i < lines.length; ++i) {
			final String[] parts = splitLimited(lines[i], colSeparators, 2);
			table.put(parts[0], (parts.length == 1) ? "" : (decode ? unescape(parts[1])
					: parts[1]));
		}
		return table;
	}

	public static String replaceAll(final String tmp, final String what,
			final String by) {
		return replaceAll(tmp, what, by, true);
	}

	public static String replaceAll(final String tmp, final String what,
			final String by, final boolean amount) {
		final StringBuffer sb = new StringBuffer();
		int pos0 = 0;
		boolean ok;
		do {
			final int pos2 = tmp.indexOf(what, pos0);
			ok = (pos2 >= 0);
			if (ok) {
				if (pos0 < pos2) {
					sb.append(tmp.substring(pos0, pos2));
				}
				sb.append(by);
				pos0 = pos2 + what.length();
			}
		} while (ok && amount);
		if (pos0 < tmp.length()) {
			sb.append(tmp.substring(pos0));
		}
		return sb.toString();
	}

	public static String unescape(final String key) {
		final StringBuffer sb = new StringBuffer(key);
		for (int i = 0; i < sb.length() - 1; ++i) {
			if (sb.charAt(i) == '\\') {
				final char ch = sb.charAt(i + 1);
				switch (ch) {
				case 's': {
					sb.setCharAt(i, ' ');
					sb.delete(i + 1, i + 2);
					break;
				}
				case 'n': {
					sb.setCharAt(i, '\n');
					sb.delete(i + 1, i + 2);
					break;
				}
				case 't': {
					sb.setCharAt(i, '\t');
					sb.delete(i + 1, i + 2);
					break;
				}
				case 'r': {
					sb.setCharAt(i, '\r');
					sb.delete(i + 1, i + 2);
					break;
				}
				case '\\': {
					sb.delete(i + 1, i + 2);
					break;
				}
				}
			}
		}
		return sb.toString();
	}

	public static String encodeText(final String tmp) {
		return r.a(tmp);
	}

	public static String urlEncode(final String tmp) {
		if (tmp == null) {
			return tmp;
		}
		try {
			final StringBuffer retval = new StringBuffer();
			for (int i = 0; i < tmp.length(); ++i) {
				final char ch = tmp.charAt(i);
				if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')
						|| (ch >= 'a' && ch <= 'z')) {
					retval.append(ch);
				} else if (ch == '\'' || ch == '~' || ch == '_' || ch == '-'
						|| ch == '!' || ch == '(' || ch == ')' || ch == '*'
						|| ch == '.') {
					retval.append(ch);
				} else if (ch > '\u000f') {
					retval.append("%" + Integer.toHexString(ch));
				} else {
					retval.append("%0" + Integer.toHexString(ch));
				}
			}
			return retval.toString();
		} catch (Exception e) {
			System.out.println("Exception in URL-encode for: " + tmp);
			return tmp;
		}
	}

	public static double parseNumber(final String tmp) {
		try {
			if (tmp.indexOf(".") == -1) {
				return Long.parseLong(tmp);
			}
			return Double.parseDouble(tmp);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public static int getIntAttribute(final Attributes atts, final String key) {
		final String tmp = atts.getValue(key);
		if (tmp == null) {
			return 0;
		}
		try {
			return Integer.parseInt(tmp);
		} catch (Exception ex) {
			return 0;
		}
	}

	public static String digitsOnly(final String tmp) {
		final StringBuffer digits = new StringBuffer();
		for (int i = 0; i < tmp.length(); ++i) {
			final char ch = tmp.charAt(i);
			if (ch >= '0' && ch <= '9') {
				digits.append(ch);
			}
		}
		return digits.toString();
	}

	public static String leftPart(final String name) {
		return extractWord(name, 1);
	}

	public static String rightPart(final String name) {
		return extractWord(name, 2);
	}

	public static String selectName(final String mine, final String context) {
		final String repetition = rightPart(mine);
		return (mine != null && context != null && rightPart(context).equals(
				repetition)) ? leftPart(context) : identity(context);
	}

	public static String[] toStringArray(final Vector v) {
		final String[] res = new String[v.size()];
		for (int i = 0; i < res.length; ++i) {
			res[i] = (String) v.elementAt(i);
		}
		return res;
	}

	public static void copyInto(final Hashtable dst, final Hashtable src) {
		final Enumeration en = src.keys();
		while (en.hasMoreElements()) {
			final Object key = en.nextElement();
			dst.put(key, src.get(key));
		}
	}

	public static void printMessage(final String msg) {
		printError(msg, null);
	}

	public static void printError(final String what, final Exception ex) {
		if (ex != null) {
			ex.printStackTrace();
		}
		System.out.println(what + ": " + ex);
	}

	public static String identity(final String in) {
		return in;
	}

	public static String nullToEmpty(final String str) {
		return (str == null) ? "" : str;
	}
}
