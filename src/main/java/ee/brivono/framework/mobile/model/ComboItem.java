package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Labeled;

/**
 * One entry of a duration combo box: the label it shows and the value it stands for (minutes, or
 * "" for the current duration). Key and value are the same text.
 */
public class ComboItem implements Labeled {

	private String label;
	private String value;

	public ComboItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getKey() {
		return value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return label;
	}
}
