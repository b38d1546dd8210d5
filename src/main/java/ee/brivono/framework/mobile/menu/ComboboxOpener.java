package ee.brivono.framework.mobile.menu;

import com.codename1.l.h_2;
import com.codename1.l.j;
import com.codename1.l.w;
import ee.brivono.framework.mobile.ConnectionManager;

public class ComboboxOpener {

    private static h_2 combobox;

    public static void open(h_2 combobox) {
        ComboboxOpener.combobox = combobox;
        try {
            ConnectionManager.openConnection("now-ui:openCombobox").run2(combobox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Places the combobox over the given row of the list
    public static void layoutCombobox(h_2 combobox, w cellRenderer, int row) {
        combobox.g(cellRenderer.am());

        // Row offset is row times W(), e.g. row 2 with 40 gives an() + 80. The same value is used
        // as the height.
        int heightWithOffset = ((j) cellRenderer.M()).W();
        combobox.h(cellRenderer.an() + row * heightWithOffset);
        combobox.k(cellRenderer.V());
        combobox.l(heightWithOffset);

        open(combobox);
    }

}
