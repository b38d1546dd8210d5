/*
 * Supplies the items, labels and current selection for a one- or two-column choice dialog, and
 * maps and saves the chosen index.
 */
package ee.brivono.framework.mobile.android.dialog;

public interface ChoiceProvider {

    boolean isMultiColumn();

    int getItemCount(int column);

    String getItemText(int column, int row);

    int getSelectedIndex(int column);

    int getCombinedSelection(int selection0, int selection1);

    String getPositiveLabel();

    String getNegativeLabel();

    void saveSelection(int selectedIndex);

    int getSelectedItem(int selectedItem);
}
