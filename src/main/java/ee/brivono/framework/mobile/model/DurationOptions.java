/*
 * Builds the parking duration choices shown as combo items from durations added in minutes and a
 * DurationSource that gives the current duration in seconds. addDuration collects minutes, and
 * buildOptions turns them into parallel display labels (durations) and value strings (labels).
 * getOptions and getDefaultValue read those results. The source must be set, by constructor or
 * setSource, before addDuration, buildOptions or any call that falls back to it. read restores
 * only the built results, not the source.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Comparator2;
import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;
import java.util.Vector;

public class DurationOptions implements Record {
	
	public boolean unlimited;
	
	private ObjectList selectedDurations;
	
	private ObjectList values;
	
	private ObjectList durations;
	
	private DurationSource source;
	
	private String[] labels;
	
	private String currentLabel;
	
	public DurationOptions() {
		currentLabel = null;
	}

	public DurationOptions(DurationSource durations) {
		this();
		this.source = durations;
		this.durations = durations.createList().newList();
	}
	
	public void setSource(DurationSource durations) {
		this.source = durations;
	}
	
	/**
	 * Each call uses up the minutes collected so far. When the source has a time limit and
	 * unlimited is false, the current source duration is inserted once, before the first longer
	 * option in list order. Example: minutes 15 and 60 with a current 1800 s give labels for 900,
	 * 1800 and 3600 s and values "15", "", "60".
	 */
	public void buildOptions() {
		ObjectList selected;
		
		if (selectedDurations != null) {
			selected = source.createList().newList();
			for (int i = 0 ; i < selectedDurations.size() ; ++i) {
				selected.add(selectedDurations.get(i));
			}
			// The comparator orders entries as ascending Integer minutes. The copy holds the
			// entries, so selectedDurations itself stays as added.
			selected.setCallback(new Comparator2() {
				@Override
				public int compare(Object arg0, Object arg1) {
					Integer i0 = (Integer) arg0;
					Integer i1 = (Integer) arg1;
					return i0.intValue() - i1.intValue();
				}
			});
		} else {
			selected = source.createList().newList();
		}
		
		values = source.createList().newList();
		durations = source.createList().newList();
		
		// currentCost is the source's size in seconds, and each option is converted from minutes
		// before it is compared with it.
		int currentCost = source.getSize();
		boolean returnedCurrentCost = false;
		for (int i = 0 ; i < selected.size() ; ++i) {
			Integer duration = (Integer) selected.get(i);
			// selected durations are in minutes, the source works in seconds
			int costSeconds = duration.intValue() * 60;
			
			if (!unlimited && !returnedCurrentCost) {
				if (costSeconds != currentCost) {
					// insert the current value before the first longer option
					if (source.hasTimeLimit() && costSeconds > currentCost) {
						durations.add(source.getLabel(currentCost));
						values.add("");
						returnedCurrentCost = true;
					}
				} else {
					// An option equal to the current duration already covers it, so no extra entry
					// is inserted.
					returnedCurrentCost = true;
				}
			}
			
			durations.add(source.getLabel(costSeconds));
			values.add("" + duration);
		}
		// If no option was equal or longer, the current duration goes last; for example, options
		// of 15 and 20 minutes with 1800 s current end with its label.
		if (source.hasTimeLimit() && !unlimited && !returnedCurrentCost) {
			durations.add(source.getLabel(currentCost));
			values.add("");
		}
		
		// Clearing the collected minutes means the next addDuration starts a new list.
		selectedDurations = null;
		// durations and values always grow in pairs, so labels gets one value string per display
		// label. values is then dropped.
		labels = new String[durations.size()];
		for (int i = 0, k = 0 ; i < values.size() ; ++i, ++k) {
			labels[k] = values.get(i).toString();
		}
		values = null;
	}
	
	public void addDuration(String duration) {
		// The parsed number is truncated to an int count of minutes.
		int value = (int) StringUtil.parseNumber(duration);
		if (selectedDurations == null) {
			selectedDurations = source.createList().newList();
		}
		selectedDurations.add(new Integer(value));
	}
	
	public void setUnlimited(String flag) {
		unlimited = "1".equals(flag);
	}
	
	public boolean hasDurations() {
		// durations is null until it is set by the source constructor, buildOptions or read.
		return durations.size() > 0;
	}
	
	/**
	 * Parking is possible at this moment: the source offers a positive duration now.
	 */
	public boolean isAvailableNow() {
		return source != null && source.getSize() > 0;
	}

	public Vector getOptions() {
		Vector options = new Vector();
		// With no options, a single item pairs the label of the source's current size with an
		// empty value. That label is computed once, cached, and also written out.
		if (durations.isEmpty()) {
			if (currentLabel == null) {
				currentLabel = source.getLabel(source.getSize());
			}
			
			options.addElement(new ComboItem(currentLabel, ""));
		} else {
			for (int i = 0 ; i < durations.size() ; ++i) {
				// labels[i] is the value for durations[i]. The two line up only after buildOptions
				// or read.
				options.addElement(new ComboItem((String) durations.get(i), labels[i]));
			}
		}
		return options;
	}
	
	public String getDefaultValue() {
		String defValue;
		// Without built values, the default is the source size in whole minutes (1800 s gives
		// "30"). With two or more values it is the first two joined by a comma, e.g. "15,"; with
		// one it is that value.
		if (labels == null || labels.length == 0) {
			defValue = "" + (source.getSize() / 60);
		} else if (labels.length > 1) {
			defValue = labels[0] + "," + labels[1];
		} else {
			defValue = String.valueOf(labels[0]);
		}
		return defValue;
	}
	
	@Override
	public void write(DataWriter out) throws IOException {
		// Field order here must match read. source and the working lists are not stored.
		out.writeBoolean(unlimited);
		Serializer.writeStringList(out, durations);
		Serializer.writeStringArray(out, labels);
		Serializer.writeString(out, currentLabel);
	}

	@Override
	public void read(int version, DataReader in) throws IOException {
		unlimited = in.readBoolean();
		durations = Serializer.readStringList(in);
		labels = Serializer.readStringArray(in);
		currentLabel = Serializer.readString(in);
	}

	@Override
	public int getVersion() {
		return 1;
	}

}
