/*
 * A text view that, on each draw, sets its paint to a pressed or a normal typeface according to
 * its pressed state, then draws as usual.
 */
package ee.brivono.framework.mobile.android.map.favouritestation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FavouriteListItemTextView extends TextView {

    private Typeface pressedTypeface;
    private Typeface normalTypeface;


    public FavouriteListItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    

    public void updateTypeface() {
        // If the typeface for the current state is null, the paint keeps whatever typeface it
        // already had.
        Typeface renderer = isPressed() ? pressedTypeface : normalTypeface;
        if (renderer != null) {
            getPaint().setTypeface(renderer);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        updateTypeface();
        super.draw(canvas);
    }

}
