// Stand-in for the obfuscated kankan wheel picker (kankan.wheel.widget.WheelView), on the platform's
// NumberPicker: it holds the adapter's items and the current index and tells its value listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.widget.NumberPicker;

import kankan.wheel.widget.a.c;

public class WheelView extends NumberPicker {
    public WheelView(Context context) {
        super(context);
    }

    /** Shows the adapter's items; the current index stays in range. */
    public void a(c adapter) {
        String[] items = adapter.items();
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, items.length - 1));
        setDisplayedValues(items.length > 0 ? items : null);
    }

    /** Sets the current index. */
    public void b(int index) {
        setValue(index);
    }

    /** The current index. */
    public int d() {
        return getValue();
    }
}
