/*
 * Presents two lists as one flat list of every left/right pair, with index 0 reserved for a title.
 * getComboIndex() and getComboCoords() convert between a flat index and a (left, right) pair. With
 * three right entries, pair (1, 1) gives 1*3+1+1 = 5, and index 5 maps back to (5-1)/3 = 1 and
 * 4-1*3 = 1. getSelectedIndex() splits whatever index b() yields.
 */
package ee.brivono.framework.mobile;

import com.codename1.l.e.d;

import java.util.Vector;

public class DualSelectListModel extends d implements IdProvider {
	
	private String title;
	private Vector left;
	private Vector right;
	private int id;
	private int selectedCount;

	public DualSelectListModel(String title, Vector left, Vector right, int id, int count) {
		this.title = title;
		this.left = left;
		this.right = right;
		this.id = id;
		this.selectedCount = count;
	}

	@Override
	public int getId() {
		return this.id;
	}

	public int getSelectedCount() {
		return this.selectedCount;
	}

	// Index 0 holds the title; every further index is one left/right combination.
	@Override
	public Object a(int index) {
		
		// An index of -1 also yields the title.
		if (index == 0 || index == -1) {
			return this.title;
		} else {
			
			int[] coords = getComboCoords(index);			
			return new LabelItem(getComboValueAt(0, coords[0]) + "/" + getComboValueAt(1, coords[1]));
		}
	}

	@Override
	public int a() {
		// One entry per pair plus the title row, so 2 left entries by 3 right entries gives 7.
		return this.left.size() * this.right.size() + 1;
	}

	public int getComboSize(int comboId) {
		
		if (comboId == 0) {
			return this.left.size();
		} else if (comboId == 1) {
			return this.right.size();
		} else {
			throw new RuntimeException("Illegal index for DualSelectListModel.getComboSize; " + comboId);
		}
	}

	public int getComboIndex(int leftIndex, int rightIndex) {
		return leftIndex * this.right.size() + rightIndex + 1;
	}

	public String getComboValueAt(int comboId, int index) {
		
		if (comboId < 0 || comboId > 1) {
			throw new RuntimeException("Illegal index for DualSelectListModel.getComboValueAt " + comboId);
		}

		Vector list = null;

		if (comboId == 0) {
			list = this.left;
		} else {
			list = this.right;
		}

		if (index < 0 || index >= list.size()) {
			throw new RuntimeException("Illegal index for DualSelectListModel.getComboValueAt " + comboId + "," + index);
		}

		// Entries are rendered through toString(), so the vectors may hold any object type.
		return list.elementAt(index).toString();
	}

	public int[] getComboCoords(int index) {
		
		// Removes the +1 title offset before splitting; the quotient picks the left entry and the
		// remainder picks the right.
		index--;
		
		int left = index / this.right.size();
		int right = index - left * this.right.size();
		
		return new int[] {left, right};
	}

	public int getSelectedIndex(int comboId) {
		
		int[] coords = getComboCoords(b());
		
		if (comboId == 0) {
			return coords[0];
		} else {
			
			if (comboId == 1) {
				return coords[1];
			} else {
				throw new RuntimeException("Illegal index for DualSelectListModel.getSelectedIndex " + comboId);
			}
		}
	}
}
