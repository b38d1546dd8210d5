/*
 * Holds the graphics for a web view's buttons: a background bitmap, a font style, and gray normal
 * and pressed button bitmaps. The constructor loads all of them at once from the options and the
 * tab record. It skips the gray buttons when the flow type is 3, and the getters then return the
 * loaded objects.
 */
package ee.brivono.framework.mobile.android.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import ee.brivono.framework.mobile.android.AndroidHelper;
import ee.brivono.framework.mobile.android.render.FontStyle;
import ee.brivono.framework.mobile.data.ItemRecord;

import java.io.IOException;

public class ButtonSkin {
	private FontStyle renderer;
	private Bitmap grayButton;
	private Bitmap grayButtonPressed;
	private Bitmap background;
	private WebviewOptions settings;

	public ButtonSkin(Activity activity, WebviewOptions settings, ItemRecord tab) throws IOException {
		this.settings = settings;
		background = AndroidHelper.loadBitmapFromAssets(activity, settings.getUrl());
		renderer = new FontStyle(activity, settings.getSettings(), tab);
		// With flow type 3 both gray-button getters return null, so callers must cope with a
		// missing button bitmap.
		if(settings.getFlowType() == 3){
			grayButton = null;
			grayButtonPressed = null;
		}else{
			grayButton = buildButtonBitmap(activity,"grayButton", tab);
			grayButtonPressed = buildButtonBitmap(activity,"grayButtonPressed", tab);
		}
	}
	
	// Joins a top row (left, middle, right) and a bottom row (left, middle, right) into one bitmap
	private Bitmap buildButtonBitmap(Activity activity,String path, ItemRecord tab) throws IOException {
		// All six pieces are loaded at the tab's size from file names built on the prefix, so
		// "grayButton" gives "grayButtonTopL.png" and so on.
		int size = tab.getSize();
		Bitmap aLB = AndroidHelper.loadSizedBitmap(activity, path + "TopL.png", size);
		Bitmap dLB = AndroidHelper.loadSizedBitmap(activity, path + "BottomL.png", size);
		Bitmap aRB = AndroidHelper.loadSizedBitmap(activity, path + "TopR.png", size);
		Bitmap dRB = AndroidHelper.loadSizedBitmap(activity, path + "BottomR.png", size);
		Bitmap aB = AndroidHelper.loadSizedBitmap(activity, path + "Top.png", size);
		Bitmap bB = AndroidHelper.loadSizedBitmap(activity, path + "Bottom.png", size);
		// Width is the top row's width and height is the two left pieces stacked. Top pieces 10,
		// 80 and 10 px wide with left pieces 20 and 15 px tall give a 100 by 35 bitmap. The bottom
		// pieces reuse the top row's x offsets.
		Bitmap result = Bitmap.createBitmap(aLB.getWidth() + aB.getWidth() + aRB.getWidth(), aLB.getHeight() + dLB.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint p = new Paint();
		int defX = aLB.getWidth() + aB.getWidth();
		int defY = aLB.getHeight();
		canvas.drawBitmap(aLB, 0, 0, p);
		canvas.drawBitmap(aB, aLB.getWidth(), 0, p);
		canvas.drawBitmap(aRB, defX, 0, p);
		canvas.drawBitmap(dLB, 0, defY, p);
		canvas.drawBitmap(bB, aLB.getWidth(), defY, p);
		canvas.drawBitmap(dRB, defX, defY, p);
		return result;
	}

	public Bitmap getGrayButton() {
		return grayButton;
	}

	public Bitmap getGrayButtonPressed() {
		return grayButtonPressed;
	}

	public FontStyle getRenderer() {
		return renderer;
	}

	public Bitmap getBackground() {
		return background;
	}

	public WebviewOptions getSettings() {
		return settings;
	}

}
