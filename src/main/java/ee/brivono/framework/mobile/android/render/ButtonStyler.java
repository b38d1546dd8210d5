/*
 * Gives a button a pressed/normal background and a text color that changes once the button is
 * disabled, built from the platform's state-list types.
 */
package ee.brivono.framework.mobile.android.render;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

public class ButtonStyler {
    public static void styleButton(Button button, Drawable normal, Drawable selected, int textColor, int disabledTextColor) {
        int[][] states = new int[][] {new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
        };
        int[] colors = new int[] {
          textColor, disabledTextColor, 
        };
        StateListDrawable listed = new StateListDrawable();
        // States are matched in the order added, so the pressed entry must come before the empty
        // set, which matches every state.
        listed.addState(new int[] {android.R.attr.state_pressed}, selected);
        listed.addState(new int[] { /* default */ }, normal);
        button.setBackgroundDrawable(listed);

        ColorStateList textColors = new ColorStateList(states, colors);
        button.setTextColor(textColors);
    }
}
