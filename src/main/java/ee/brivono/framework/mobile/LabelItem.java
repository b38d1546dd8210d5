/*
 * Carries a string that toString() returns; DualSelectListModel builds its pair entries from
 * these.
 */
package ee.brivono.framework.mobile;

class LabelItem {
	
	String text;

	public LabelItem(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
