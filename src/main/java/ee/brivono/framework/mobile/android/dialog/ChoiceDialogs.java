/*
 * Shows a native Android choice dialog for a framework combo component and writes the choice back
 * when OK was pressed. showChoiceFlow applies the component's filter, guards against a second open
 * dialog, and wraps the component's model in a ChoiceProvider. showChoiceDialog builds the dialog
 * on the UI thread, as a single-choice list or two side-by-side wheels. The selection is saved
 * only in the dismiss listener. The static dialogShowing and currentDialog fields are shared by
 * every dialog.
 */
package ee.brivono.framework.mobile.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.codename1.l.e.g;
import com.codename1.l.h_2;
import com.codename1.l.n;

import ee.brivono.framework.mobile.DualSelectListModel;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.android.AndroidBarUtils;
import ee.brivono.framework.mobile.menu.SelectionFilter;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.ui2.ResponseUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.a.c;

public class ChoiceDialogs {

    /**
     * Set by showChoiceFlow and cleared on dismiss or on any exception while building, so a failed
     * build does not block later dialogs.
     */
    private static boolean dialogShowing;
    /**
     * Holds the last created dialog and is not cleared on dismiss, so dismissDialog may target one
     * already closed.
     */
    private static AlertDialog currentDialog;

    public static void showChoiceDialog(final String title, final ChoiceProvider choiceProvider) {
        final Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
        activity.runOnUiThread(new Runnable() {

            // A field of the Runnable so the list click listener can update it; a captured local
            // could not be reassigned.
            private int selectedIndex;

            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AndroidBarUtils.wrapWithTheme((Context) activity));
                    builder.setTitle(title);
                    // A one-element array lets the button listener set a flag that the dismiss
                    // listener reads later.
                    final boolean[] positiveClicked = new boolean[]{false};
                    final WheelView[] wheels = new WheelView[2];
                    final boolean multiColumnWheelVisible = choiceProvider.isMultiColumn();
                    if (!multiColumnWheelVisible) {
                        // Single-column mode reads only column 0 of the provider.
                        String[] items = new String[choiceProvider.getItemCount(0)];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = choiceProvider.getItemText(0, i);
                        }
                        selectedIndex = choiceProvider.getSelectedIndex(0);
                        // Tapping a row only records which one, and the dialog stays open until a
                        // button or Back is pressed.
                        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                selectedIndex = which;
                            }
                        });
                    } else {
                        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        final LinearLayout container = new LinearLayout(activity);
                        // Each wheel has weight 1 of a sum of 2, so each takes half the width.
                        container.setWeightSum(2);
                        // Exactly two wheels are built whatever column count the provider has.
                        for (int i = 0; i < 2; i++) {
                            WheelView w = new WheelView(activity);
                            wheels[i] = w;
                            w.setLayoutParams(lp);
                            List<String> items = new ArrayList<String>();
                            for (int j = 0; j < choiceProvider.getItemCount(i); j++) {
                                String text = choiceProvider.getItemText(i, j);
                                items.add(text);
                            }
                            c adapter = new c(activity,
                                    items.toArray(new String[0]));
                            w.a(adapter);
                            int pos = choiceProvider.getSelectedIndex(i);
                            // A negative index leaves the wheel at its default position.
                            if (pos >= 0) {
                                w.b(pos);
                            }
                            container.addView(w);
                        }
                        builder.setView(container);
                    }
                    String okText = choiceProvider.getPositiveLabel();
                    String cancelText = choiceProvider.getNegativeLabel();
                    builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Only the flag is set; saving waits for the dismiss that follows any
                            // button press.
                            positiveClicked[0] = true;
                        }
                    });
                    builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    // The list view exists only in single-choice mode, since the wheel mode sets a
                    // custom view.
                    ListView listView = dialog.getListView();
                    if (listView != null) {
                        disableScrollbarFading(listView);
                    }
                    currentDialog = dialog;
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialogShowing = false;
                            if (positiveClicked[0]) {
                                // Wheel positions are combined by the provider. In list mode the
                                // row index is mapped first, so tapping row 3 and then OK saves
                                // getSelectedItem(3).
                                if (multiColumnWheelVisible) {
                                    final int selection0 = wheels[0].d();
                                    final int selection1 = wheels[1].d();
                                    final int combo = choiceProvider.getCombinedSelection(selection0, selection1);
                                    choiceProvider.saveSelection(combo);
                                } else {
                                    choiceProvider.saveSelection(choiceProvider.getSelectedItem(selectedIndex));
                                }
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    dialogShowing = false;
                }
            }
        });
    }

    /**
     * A filter stored under "flowSpecifier" can veto the dialog; a veto returns before
     * dialogShowing is touched.
     */
    public static void showChoiceFlow(final h_2 component, boolean animateArrowTransition) {
        SelectionFilter filter = (SelectionFilter) component.e("flowSpecifier");
        if (filter != null) {
            if (!filter.accept(component)) {
                return;
            }
        }
        if (dialogShowing) {
            return;
        }
        // Set before any building, so a second call while a dialog is open returns at once.
        dialogShowing = true;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    final String text = UiUtils.getComboDialogText(component);
                    final g model = component.I();
                    showChoiceDialog(text, new ChoiceProvider() {

                        @Override
                        public int getSelectedItem(int selectedIndex) {
                            return UiUtils.toModelIndex(model, selectedIndex);
                        }

                        @Override
                        public void saveSelection(int selectedItem) {
                            ResponseUtils.selectAndNotify(component, selectedItem);
                        }

                        @Override
                        public int getCombinedSelection(int selection0, int selection1) {
                            // The model is cast to DualSelectListModel, and this is called only on
                            // the wheel path.
                            return UiUtils.getDualIndex((DualSelectListModel) model, selection0, selection1);
                        }

                        @Override
                        public String getPositiveLabel() {
                            return UiUtils.getOkButtonText(component);
                        }

                        @Override
                        public String getNegativeLabel() {
                            return UiUtils.getCancelButtonText(component);
                        }

                        @Override
                        public int getSelectedIndex(int column) {
                            return UiUtils.getComboSelectedIndex(model, column);
                        }

                        @Override
                        public String getItemText(int column, int row) {
                            return UiUtils.getComboItemText(model, column, row);
                        }

                        @Override
                        public int getItemCount(int item) {
                            return UiUtils.getSelectableCount(model, item);
                        }

                        @Override
                        public boolean isMultiColumn() {
                            // Any model with more than one column takes the two-wheel path.
                            return UiUtils.getComboColumns(model) > 1;
                        }
                    });
                } catch (Exception e) {
                    dialogShowing = false;
                }
            }
        };
        // Without animation the provider is built on the calling thread; with it the work is
        // queued through n.d().a. Either way the dialog itself is shown on the UI thread.
        if (!animateArrowTransition) {
            r.run();
        } else {
            n.d().a(r);
        }
    }

    /**
     * Turns off scrollbar fading through reflection, only on API level 5 or higher; failures are
     * printed and ignored.
     */
    public static void disableScrollbarFading(ListView listView) {
        if (Build.VERSION.SDK_INT >= 5) {
            try {
                Method setScrollbarFadingEnabled = View.class.getMethod("setScrollbarFadingEnabled", boolean.class);
                setScrollbarFadingEnabled.invoke(listView, Boolean.FALSE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissDialog() {
        if (currentDialog != null) {
            try {
                // Dismissing fires the dismiss listener, which clears dialogShowing and saves only
                // if OK had been pressed.
                currentDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
