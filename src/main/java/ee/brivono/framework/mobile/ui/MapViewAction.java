/*
 * Four int edges (left, top, right and bottom), either parsed from an action string or read from a
 * stream, and written as four ints in that order.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class MapViewAction implements Record {
	private int left;
	private int top;
	private int right;
	private int bottom;

	public MapViewAction() {
	}

	private MapViewAction(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Drops as many leading characters as actionOpenMap has, then splits the rest on underscores.
	 * For example, a rest that splits into 1, 2, 3, 4 gives left 1, top 2, right 3, bottom 4.
	 */
	public static MapViewAction parse(String action) throws IllegalArgumentException {
		String[] a = StringUtil.splitTokens(
				action.substring("actionOpenMap".length()), "_");
		// Any other token count throws. A non-numeric token throws NumberFormatException, which is
		// itself an IllegalArgumentException.
		if (a.length == 4) {
			return new MapViewAction(
					Integer.parseInt(a[0]),
					Integer.parseInt(a[1]),
					Integer.parseInt(a[2]),
					Integer.parseInt(a[3])
			);
		}
		throw new IllegalArgumentException("Failed to parse: " + action);
	}

	@Override
	public void write(DataWriter dw) throws IOException {
		dw.writeInt(left);
		dw.writeInt(top);
		dw.writeInt(right);
		dw.writeInt(bottom);
	}

	@Override
	public void read(int version, DataReader reader) throws IOException {
		left = reader.readInt();
		top = reader.readInt();
		right = reader.readInt();
		bottom = reader.readInt();
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
