/*
 * Static helpers that write values to a DataWriter and read them back from a DataReader, each
 * reader mirroring its writer's layout. Most formats begin with a boolean presence flag, so null
 * survives a round trip; int and byte arrays use a length of -1 instead. Lists and maps are
 * created through the shared Storage that setProvider installs, so setProvider must run before any
 * of those readers. Records are stored with their version before their data, and that version is
 * handed back to Record.read.
 */
package ee.brivono.framework.mobile;

import com.codename1.l.n;

import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.net.MonthYear;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class Serializer {
	/**
	 * Shared factory for the lists and maps built while reading; it stays null until setProvider
	 * runs.
	 */
	private static Storage provider;
	private static n store;
	
	public static void setStore(n store) {
		Serializer.store = store;
	}

	/**
	 * Returns the provider, or prints and throws NullPointerException if setProvider has not run;
	 * readStringList, readStringMap and readObjectList all fail this way without it.
	 */
	public static Storage getProvider() {
		if (Serializer.provider == null) {
			System.out.println("fatal: must call setNoSyncProvider() before any internalization");
			throw new NullPointerException("fatal: must call setNoSyncProvider() before any internalization");
		}
		return provider;
	}

	public static void setProvider(Storage provider) {
		Serializer.provider = provider;
	}

	/**
	 * Layout: presence flag, then month and year as ints; null writes only false.
	 */
	public static void writePoint(DataWriter s, MonthYear p) throws IOException {
		s.writeBoolean(p != null);
		if (p != null) {
			s.writeInt(p.getMonth());
			s.writeInt(p.getYear());
		}
	}

	/**
	 * A false flag returns null without consuming more input, matching writePoint.
	 */
	public static MonthYear readPoint(DataReader s) throws IOException {
		MonthYear retVal = null;
		if (s.readBoolean()) {
			int month = s.readInt();
			int year = s.readInt();
			retVal = new MonthYear(month, year);
		}
		return retVal;
	}

	/**
	 * Stores the date as its millisecond time after a presence flag.
	 */
	public static void writeDate(DataWriter s, Date d) throws IOException {
		s.writeBoolean(d != null);
		if (d != null) {
			s.writeLong(d.getTime());
		}
	}

	public static Date readDate(DataReader s) throws IOException {
		Date retVal = null;
		if (s.readBoolean()) {
			retVal = new Date(s.readLong());
		}
		return retVal;
	}

	/**
	 * Wraps DataWriter.writeString with a presence flag so null strings round-trip.
	 */
	public static void writeString(DataWriter s, String val) throws IOException {
		s.writeBoolean(val != null);
		if (val != null) {
			s.writeString(val);
		}
	}

	public static String readString(DataReader s) throws IOException {
		String retVal = null;
		if (s.readBoolean()) {
			retVal = s.readString();
		}
		return retVal;
	}

	/**
	 * Layout: flag, count, then each element through writeString, so null elements are kept; a
	 * non-String element makes the cast throw ClassCastException.
	 */
	public static void writeStringList(DataWriter s, ObjectList tmp) throws IOException {
		boolean isNotNull = tmp != null;
		s.writeBoolean(isNotNull);
		if (isNotNull) {
			s.writeInt(tmp.size());
			for (int i = 0; i < tmp.size(); i++) {
				writeString(s, (String) tmp.get(i));
			}
		}
	}

	/**
	 * A count of zero still yields a fresh list from the provider, so an empty list reads back as
	 * a list, not null.
	 */
	public static ObjectList readStringList(DataReader s) throws IOException {
		ObjectList retVal = null;
		if (s.readBoolean()) {
			retVal = getProvider().newList();
			int sz = s.readInt();
			for (int i = 0; i < sz; i++) {
				retVal.add(readString(s));
			}
		}
		return retVal;
	}

	/**
	 * Keys are written with no presence flag, while values use writeString and may be null. The
	 * count comes from size() and the entries from keys(), so the two must agree, or readStringMap
	 * reads the wrong number of pairs.
	 */
	public static void writeStringMap(DataWriter s, MapStore tmp) throws IOException {
		boolean isNotNull = tmp != null;
		s.writeBoolean(isNotNull);
		if (isNotNull) {
			int sz = tmp.size();
			s.writeInt(sz);
			Enumeration en = tmp.keys();
			while (en.hasMoreElements()) {
				String k = (String) en.nextElement();
				s.writeString(k);
				writeString(s, (String) tmp.get(k));
			}
		}
	}

	/**
	 * Reads exactly sz key and value pairs into a map from the provider.
	 */
	public static MapStore readStringMap(DataReader s) throws IOException {
		MapStore retVal = null;
		if (s.readBoolean()) {
			retVal = getProvider().newMap();
			int sz = s.readInt();
			for (int i = 0; i < sz; i++) {
				String k = s.readString();
				retVal.put(k, readString(s));
			}
		}
		return retVal;
	}

	/**
	 * Null is written as length -1 with no flag, so null and an empty array differ: null gives -1,
	 * an empty array gives 0 and nothing after it.
	 */
	public static void writeIntArray(DataWriter s, int[] vals) throws IOException {
		int sz = vals != null ? vals.length : -1;
		s.writeInt(sz);
		if (vals != null) {
			for (int i = 0; i < vals.length; i++) {
				s.writeInt(vals[i]);
			}
		}
	}

	public static int[] readIntArray(DataReader s) throws IOException {
		int sz = s.readInt();
		if (sz == -1) {
			return null;
		}
		int[] retVal = new int[sz];
		for (int i = 0; i < sz; i++) {
			retVal[i] = s.readInt();
		}
		return retVal;
	}

	/**
	 * Each byte is widened to a full int, so a 3-byte array costs four writeInt calls: the length,
	 * then one for each byte.
	 */
	public static void writeByteArray(DataWriter s, byte[] vals) throws IOException {
		int sz = vals != null ? vals.length : -1;
		s.writeInt(sz);
		if (vals != null) {
			for (int i = 0; i < vals.length; i++) {
				s.writeInt(vals[i]);
			}
		}
	}

	/**
	 * A length of -1 means null; any other negative length makes new byte[sz] throw
	 * NegativeArraySizeException.
	 */
	public static byte[] readByteArray(DataReader s) throws IOException {
		int sz = s.readInt();
		if (sz == -1) {
			return null;
		}
		byte[] retVal = new byte[sz];
		for (int i = 0; i < sz; i++) {
			retVal[i] = (byte) s.readInt();
		}
		return retVal;
	}

	public static void writeStringArray(DataWriter s, String[] vals) throws IOException {
		boolean nonnull = vals != null;
		s.writeBoolean(nonnull);
		if (nonnull) {
			s.writeInt(vals.length);
			for (int i = 0; i < vals.length; i++) {
				writeString(s, vals[i]);
			}
		}
	}

	public static String[] readStringArray(DataReader s) throws IOException {
		String[] retVal = null;
		if (s.readBoolean()) {
			int sz = s.readInt();
			retVal = new String[sz];
			for (int i = 0; i < sz; i++) {
				retVal[i] = readString(s);
			}
		}
		return retVal;
	}

	public static void writeDoubleArray(DataWriter s, double[] vals) throws IOException {
		boolean nonnull = vals != null;
		s.writeBoolean(nonnull);
		if (nonnull) {
			s.writeInt(vals.length);
			for (int i = 0; i < vals.length; i++) {
				s.writeDouble(vals[i]);
			}
		}
	}

	public static double[] readDoubleArray(DataReader s) throws IOException {
		double[] retVal = null;
		if (s.readBoolean()) {
			int sz = s.readInt();
			retVal = new double[sz];
			for (int i = 0; i < sz; i++) {
				retVal[i] = s.readDouble();
			}
		}
		return retVal;
	}

	/**
	 * Layout: flag, then the record's version, then whatever the record writes itself.
	 */
	public static void writeExternalizable(DataWriter s, Record e) throws IOException {
		s.writeBoolean(e != null);
		if (e != null) {
			s.writeInt(e.getVersion());
			e.write(s);
		}
	}

	/**
	 * The factory supplies an empty record that fills itself; the stored version is read first and
	 * passed as read's first argument.
	 */
	public static Record readExternalizable(DataReader s, RecordFactory factory) throws IOException {
		Record retVal = null;
		if (s.readBoolean()) {
			retVal = factory.create();
			retVal.read(s.readInt(), s);
		}
		return retVal;
	}

	/**
	 * Elements go through writeExternalizable, so null entries are allowed, but every non-null
	 * element must be a Record.
	 */
	public static void writeObjectArray(DataWriter s, Object[] vals) throws IOException {
		boolean nonnull = vals != null;
		s.writeBoolean(nonnull);
		if (nonnull) {
			s.writeInt(vals.length);
			for (int i = 0; i < vals.length; i++) {
				writeExternalizable(s, (Record) vals[i]);
			}
		}
	}

	public static Record[] readObjectArray(DataReader s, RecordFactory factory) throws IOException {
		Record[] retVal = null;
		if (s.readBoolean()) {
			int sz = s.readInt();
			retVal = new Record[sz];
			for (int i = 0; i < sz; i++) {
				retVal[i] = readExternalizable(s, factory);
			}
		}
		return retVal;
	}

	/**
	 * Unlike writeObjectArray, elements get no presence flag, so a null entry throws
	 * NullPointerException at getVersion.
	 */
	public static void writeObjectList(DataWriter s, ObjectList entries)
			throws IOException {
		boolean isNotNull = entries != null;
		s.writeBoolean(isNotNull);
		if (isNotNull) {
			s.writeInt(entries.size());
			for (int i = 0; i < entries.size(); i++) {
				Record e = (Record) entries.get(i);
				s.writeInt(e.getVersion());
				e.write(s);
			}
		}
	}

	/**
	 * Each element comes from factory.create() and is filled using the version stored before it.
	 */
	public static ObjectList readObjectList(DataReader s, RecordFactory factory) throws IOException {
		ObjectList retVal = null;
		if (s.readBoolean()) {
			retVal = getProvider().newList();
			int sz = s.readInt();
			for (int i = 0; i < sz; i++) {
				Record e = factory.create();
				e.read(s.readInt(), s);
				retVal.add(e);
			}
		}
		return retVal;
	}

	public static void writeInteger(DataWriter s, Integer n) throws IOException {
		s.writeBoolean(n != null);
		if (n != null) {
			s.writeInt(n.intValue());
		}
	}

	public static Integer readInteger(DataReader s) throws IOException {
		Integer retVal = null;
		if (s.readBoolean()) {
			retVal = new Integer(s.readInt());
		}
		return retVal;
	}

	/**
	 * Same layout as writeObjectList, so data written by either can be read back by readVector or
	 * readObjectList.
	 */
	public static void writeVector(DataWriter s, Vector entries)
			throws IOException {
		boolean isNotNull = entries != null;
		s.writeBoolean(isNotNull);
		if (isNotNull) {
			int sz = entries.size();
			s.writeInt(sz);
			for (int i = 0; i < sz; i++) {
				Record e = (Record) entries.elementAt(i);
				s.writeInt(e.getVersion());
				e.write(s);
			}
		}
	}

	/**
	 * Builds a java.util.Vector directly, so unlike readObjectList it does not need the provider.
	 */
	public static Vector readVector(DataReader s, RecordFactory factory) throws IOException {
		Vector retVal = null;
		if (s.readBoolean()) {
			int sz = s.readInt();
			retVal = new Vector(sz);
			for (int i = 0; i < sz; i++) {
				Record e = factory.create();
				e.read(s.readInt(), s);
				retVal.addElement(e);
			}
		}
		return retVal;
	}
}
