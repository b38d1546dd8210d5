package us.quavemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resource table that aapt builds agrees with the ids the code uses as numbers and with R.java,
 * under the manifest's application.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numericIdsResolve() {
        assertTrue(context instanceof ee.brivono.framework.mobile.android.NOWApplication);
        assertNotNull(context.getString(2131492869));
        // the three support-desk settings ZendeskActivity hands on
        for (int id : new int[] {2131493020, 2131493021, 2131493022}) {
            assertTrue(context.getString(id).length() > 0);
        }
        assertEquals(0xff, context.getColor(2130968602) >>> 24);
        // NavigationChooser's row: layout 0x7f09002c with its text and icon views
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 2131296300, 2131165375);
        adapter.add("Maps");
        android.view.View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("Maps", ((CheckedTextView) row.findViewById(2131165375)).getText().toString());
        assertTrue(row.findViewById(2131165287) instanceof ImageView);
    }

    @Test
    public void drawablesOfRJavaResolve() {
        int[] ids = {R.drawable.dialog_icon, R.drawable.old_car_icon, R.drawable.status_bar_car,
                R.drawable.white_status_bar_icon, R.drawable.white_status_bar_bike_icon};
        for (int id : ids) {
            assertNotNull(context.getDrawable(id));
        }
        // the scanner decodes the torch icons as bitmaps
        Bitmap off = BitmapFactory.decodeResource(context.getResources(), R.drawable.scan_light_off);
        Bitmap on = BitmapFactory.decodeResource(context.getResources(), R.drawable.scan_light_on);
        assertNotNull(off);
        assertNotNull(on);
    }
}
