/*
 * A horizontal row of buttons made by a TabBarBuilder, which splits its width among them on each
 * measure.
 */
package ee.brivono.framework.mobile.android.render;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

public class ButtonRow extends LinearLayout {

    public ButtonRow(Context context, SelectListener onChangeListener, int count, TabBarBuilder tabBuilder) {
        super(context);
        tabBuilder.buildTabs(context, this, onChangeListener, count);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth is the last laid-out width, so a measure before any layout sees 0 and leaves
        // the widths alone.
        int width = getWidth();
        if (width > 0) {
            int count = getChildCount();
            int usedWidth = 0;
            for (int i = 0; i < count; i++) {
                Button button = (Button) getChildAt(i);
                // Integer division leaves the remainder to the last button: 100 over 3 gives 33,
                // 33 and 34.
                int itemWidth = width / count;
                if (i == count - 1) {
                    itemWidth = width - usedWidth;
                }
                button.setWidth(itemWidth);
                usedWidth += itemWidth;
            }
        }
    }
}
