// Stand-in for the obfuscated kankan wheel picker (kankan.wheel.widget.a.c): the items of a wheel.
package kankan.wheel.widget.a;

import android.content.Context;

public class c {
    private final String[] items;

    public c(Context context, String[] items) {
        this.items = items;
    }

    public String[] items() {
        return items;
    }
}
