/*
 * DataWriter that puts each value into a SharedPreferences editor under prefix plus type tag plus
 * running index. addItem and setIndexPrefix start a new prefix and reset the index. Nothing is
 * saved until the caller commits the editor.
 */
package ee.brivono.framework.mobile.android.serialization;

import android.content.SharedPreferences;

import ee.brivono.framework.mobile.serial.DataWriter;

public class PreferenceWriter implements DataWriter {
	int valueIndex =0;
	int itemCount = 0;
	private SharedPreferences.Editor editor;
	private String prefix;
	public PreferenceWriter(SharedPreferences.Editor e) {
		super();
		this.editor = e;
	}

	


	@Override
	public void writeDouble(double v) {
		// Stored as a float, so any precision beyond float is lost.
		editor.putFloat(this.prefix + "double" + (this.valueIndex++), (float)v);
	}

	@Override
	public void writeString(String v)  {
		String key = this.prefix + "str" + this.valueIndex++;
		editor.putString(key, v);
	}

	@Override
	public void writeBoolean(boolean v) {
		String key = this.prefix + "bool" + this.valueIndex++;
		editor.putBoolean(key, v);
	}

	@Override
	public void writeInt(int v) {
		String key = this.prefix + "int" + this.valueIndex++;
		editor.putInt(key, v);
	}

	@Override
	public void writeLong(long v)  {
		String key = this.prefix + "long" + this.valueIndex++;
		editor.putLong(key, v);		
	}

	public void setIndexPrefix(int i) {
		this.valueIndex =0;
		this.prefix = ""+i;		
	}

	public void addItem(String itemName) {
		// Item names are listed under item0, item1 and so on, and itemCount is rewritten on each
		// call.
		editor.putString("item" + itemCount++, itemName);
		editor.putInt("itemCount", itemCount);
		this.valueIndex=0;
		this.prefix = itemName;

	}


}
