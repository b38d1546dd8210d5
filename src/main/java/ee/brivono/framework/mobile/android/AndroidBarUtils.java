package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.codename1.impl.android.d;

import ee.brivono.framework.mobile.android.render.BitmapButton;
import ee.brivono.framework.mobile.android.render.IconHolder;
import ee.brivono.framework.mobile.android.render.ImageEntry;
import ee.brivono.framework.mobile.android.render.LoadingDrawable;
import ee.brivono.framework.mobile.android.render.ThemeFooter;
import ee.brivono.framework.mobile.android.render.ThemeImages;
import ee.brivono.framework.mobile.menu.UiUtils;

public class AndroidBarUtils {
    /**
     * This is a static setting, so a change affects only later calls to wrapWithTheme.
     */
    private static int dialogTheme = android.R.style.Theme_DeviceDefault_Dialog;

    public static void setDialogTheme(int t) {
        dialogTheme = t;
    }
    
    public static void applyLightDialogTheme() {
        setDialogTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    public static Context wrapWithTheme(Context c) {
        // Legacy levels get the context back unwrapped, so the dialog theme is not applied.
        if(isLegacyApi()) {
            return c;
        }
        return new ContextThemeWrapper(c, dialogTheme);
    }
    
    public static void prepareActivity(Activity a) {
        UiUtils.enableInPlaceEdit();
        com.codename1.impl.android.n.a(false);
    }
    
    /**
     * Hides the on screen keyboard
     * @param c the activity
     */
    public static void hideKeyboard(Activity c) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(AndroidBarUtils.getMainView(c).getWindowToken(), 0);
        com.codename1.l.n.d().E().b_(false);
    }
    
    public static boolean isLegacyApi() {
        // SDK is a string, so a non-numeric value throws NumberFormatException. Levels below 14
        // count as legacy.
        return Integer.valueOf(Build.VERSION.SDK).intValue() < 14;
    }
    
    /**
     * Returns the main view
     */
    public static View getMainView(Activity c) {
        return d.aV();
    }

    /**
     * Sets the main view, or its parent if it has one, as the content view of the activity
     * and requests focus for the main view.
     * @param c the Android activity
     */
    public static void attachMainView(Activity c) {
        View p = getMainView(c);
        ViewGroup par = (ViewGroup)p.getParent();
        // A view that already has a parent cannot be set as content on its own, because Android
        // throws when a view with a parent is added elsewhere. The parent is installed instead.
        if(par != null) {
            c.setContentView(par);
        } else {
            c.setContentView(p);
        }
        // Focus is requested after the view is attached to the window.
        p.requestFocus();
    }
    
    /**
     * Attaches the title bar to the layout
     * @param res the theme images
     * @param c The activity to which we are attaching
     * @param parent The parent relative layout to which we are attaching
     * @param backListener A listener for the left button
     * @param commandListener A listener for the center or right button
     * @param title an optional title view, may be null
     * @return the pixel height of the header title
     */
    public static int addTitleBar(ThemeImages res, Activity c, RelativeLayout parent, View.OnClickListener backListener, 
                View.OnClickListener commandListener, TextView title) {
        return addTitleBarWithOptions(res, c, parent, backListener, commandListener, title, true);
    }
    
    /**
     * Attaches the title bar to the layout
     * @param res the theme images
     * @param c The activity to which we are attaching
     * @param parent The parent relative layout to which we are attaching
     * @param backListener A listener for the left button
     * @param commandListener A listener for the center or right button
     * @param title an optional title view, may be null
     * @param layoutCmds when false the center images are left out of an image bar
     * @return the pixel height of the header title
     */
    public static int addTitleBarWithOptions(ThemeImages res, Activity c, RelativeLayout parent, View.OnClickListener backListener, 
                View.OnClickListener commandListener, TextView title, boolean layoutCmds) {
        ThemeFooter ft = res.getFooterStyle();
        // A footer style takes precedence over the image caps.
        if(ft != null) {
            return addStyledBar(ft, c, parent, backListener, commandListener, title);
        }
        // The caps map as follows: the left cap is the background, the right cap is the left
        // button, the top cap is the center button, and the bottom cap is its second image. When
        // layoutCmds is false, both center images are null and no center button is added.
        return addImageBar(res.getLeftCap(), res.getRightCap(),
            layoutCmds ? res.getTopCap() : null, layoutCmds ? res.getBottomCap() : null, res.getShadow(),
                c, parent, backListener, commandListener);
    }
    
    /**
     * Adds a themed title bar to the given parent RelativeLayout with a background, a centered title
     * and optional left and right buttons of the given style.
     *
     * @param ft the footer style object
     * @param context the Android activity
     * @param parent the parent RelativeLayout to add the components into.
     * @param backListener a listener for the left button
     * @param commandListener a listener for the right button
     * @param title an optional title view, may be null
     * @return the pixel height of the header
     */
    public static int addStyledBar(ThemeFooter ft, Activity context, RelativeLayout parent, 
                View.OnClickListener backListener, 
                View.OnClickListener commandListener, TextView title) {
        RelativeLayout.LayoutParams lp;
        BitmapButton button;
        
        View backView = new View(context);
        // The top bitmap's height, or 0 without one, sets the height of the background and of the title.
        int height = ft.getTop() != null ? ft.getTop().getHeight() : 0;
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        backView.setId(666678);
        backView.setBackgroundColor(AndroidBarUtils.toOpaqueColor(ft.getItemWidth()));
        parent.addView(backView, lp);
        
        // A title created here is not returned, so the caller keeps no reference to it.
        if(title == null) {
            title = new TextView(context);
        }
        title.setText(ft.getInfo());
        title.setTextColor(AndroidBarUtils.toOpaqueColor(ft.getItemHeight()));
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        title.setMinimumHeight(height);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        parent.addView(title, lp);

        // The left button pairs the top and left bitmaps, and the right button pairs the right and
        // bottom bitmaps.
        if (ft.getTop() != null){
            button = new BitmapButton(context,ft.getTop(),ft.getLeft());
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            button.setOnClickListener(backListener);
            parent.addView(button, lp);
        }
        if (ft.getRight() != null){
            button = new BitmapButton(context,ft.getRight(),ft.getBottom());
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            parent.addView(button, lp);  
            button.setOnClickListener(commandListener);
        }
        return height;
    }
      
    public static int addImageBar(Bitmap b, Bitmap left, Bitmap top, Bitmap bottom, Bitmap shadow, 
            Activity context, RelativeLayout layout, View.OnClickListener backListener, View.OnClickListener commandListener) {
        ImageView back = new ImageView(context);
        back.setImageBitmap(b);
        back.setScaleType(ImageView.ScaleType.FIT_XY);
        // stretch the background image across the full width
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        back.setId(666678);
        layout.addView(back, lp);
        BitmapButton button;
        if(left != null) {
            button = new BitmapButton(context, left, null);
            button.setOnClickListener(backListener);
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            lp.topMargin = 0;
            layout.addView(button, lp);
        }
        if(top != null) {
            // Without a bottom image, the top image is used for both images and no listener is
            // set, so the center image does nothing when clicked.
            button = new BitmapButton(context, top, bottom != null ? bottom : top);
            if(bottom != null) {
                button.setOnClickListener(commandListener);
            }
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            layout.addView(button, lp);
        }
        if(shadow != null) {
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            ImageView v = new ImageView(context);
            v.setImageBitmap(shadow);
            layout.addView(v, lp);
        }
        // The bar height is the background bitmap's height, so b must not be null.
        return b.getHeight();
    }
    
    /**
     * Creates the indeterminate drawable of the progress bar from the theme
     * @param layout the view passed to the loading drawable
     * @param c the activity
     * @param res the theme images
     * @param refresh the progress bar
     * @return the icon holder which contains the drawable and its width, or null if the theme has no frames
     */
    public static IconHolder createLoadingIndicator(View layout, Activity c, ThemeImages res, ProgressBar refresh) {
        // A theme height of 8 selects the drawn indicator, and the frame tiles are then ignored.
        if(res.getDefaultHeight() == 8) {
            Display d = c.getWindowManager().getDefaultDisplay();
            // The indicator is a third of the display width, using integer division, so 1080 gives
            // 360.
            int w = d.getWidth() / 3;
            LoadingDrawable indeterminate = new LoadingDrawable(layout, d.getWidth() / 3);
            refresh.setIndeterminateDrawable(indeterminate);
            return new IconHolder(indeterminate, w);
        } else {        
            ImageEntry[] ie = res.getFrameTiles();
            if(ie != null) {
                AnimationDrawable indeterminate = new AnimationDrawable();
                // The frames loop for as long as the indicator is shown.
                indeterminate.setOneShot(false);
                int width = 0;
                for(int i = 0 ; i < ie.length ; i++) {
                    ImageEntry ee = ie[i];
                    Bitmap b = ee.getBitmap();
                    // Non-square frames are padded onto a square transparent bitmap, so a 40x24
                    // frame becomes 40x40 and is drawn at offset (0, 8).
                    if(b.getWidth() != b.getHeight()) {
                        // center non-square frames on a square bitmap
                        int s = Math.max(b.getWidth(), b.getHeight());
                        Bitmap bb = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
                        new Canvas(bb).drawBitmap(b, (s - b.getWidth()) / 2, (s - b.getHeight()) / 2, new Paint());
                        b = bb;
                    }
                    // The reported width is that of the widest frame after squaring.
                    if(b.getWidth() > width) {
                        width = b.getWidth();
                    }
                    // The entry's order value is passed as the frame duration in milliseconds.
                    indeterminate.addFrame(new BitmapDrawable(b), ee.getOrder());
                }
                refresh.setIndeterminateDrawable(indeterminate);        
                return new IconHolder(indeterminate, width);
            }
        }
        // Reached only when the height is not 8 and the theme has no frame tiles, so callers must
        // handle null.
        return null;
    }

    public static void updateBarLayout(Context c, ThemeImages res, RelativeLayout r, int w) {
    }
    
    public static int toOpaqueColor(int color) {
        // ORing in 0xff000000 forces the alpha byte to 255 and leaves the RGB bits alone, so
        // 0x00336699 becomes 0xff336699 and an already opaque color is unchanged.
        return color | 0xff000000;
    }
}
