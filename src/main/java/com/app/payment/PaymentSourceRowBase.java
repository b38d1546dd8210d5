package com.app.payment;

import com.codename1.l.e.f;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.j;
import com.codename1.l.n;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.w;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;

/**
 * Row with a label, an optional hint line, an optional leading image,
 * an optional error icon and an arrow icon.
 */
public abstract class PaymentSourceRowBase extends j implements f {

    private boolean highlighted;
    private e normalStyle;
    private e subitemStyle;
    private e errorStyle;
    /** Main string for this row, can be {@code null}. */
    private String label;
    /** Second line text, can be {@code null} (then not shown). */
    private String hint;
    /** Icon to display at the front, can be {@code null}. */
    private t leadingImage;
    private boolean hasError;
    private boolean useSubitem;
    private t arrowImage;
    private t pressedArrowImage;
    private t errorIcon;
    private int mode;

    public PaymentSourceRowBase (MobileApp app, ParkingController controller, boolean useSubitem) {
	super ();
	this.useSubitem = useSubitem;
	a_ ("enterRow");
	this.arrowImage = app.loadResource ("enterArrow.png");
	this.pressedArrowImage = app.loadResource ("enterArrowPressed.png");
	this.errorIcon = app.loadResource ("errorIcon.png");
	// Mode 1 marks errors with an icon after the label. Mode 2 marks them with the error text
	// style. Any other mode shows no marker.
	mode = 1;

	// Styles are fetched on the form thread. normalStyle stays null until this runs, so painting
	// must not happen before it.
	controller.runOnFormThread (new Runnable () {
	    @Override
	    public void run () {
		g stylesMan = g.a ();
		normalStyle = stylesMan.a ("paymentSourcesItem");
		errorStyle = stylesMan.a ("paymentSourcesItemError");
		if (useSubitem) {
		    subitemStyle = stylesMan.a ("paymentSourcesSubitem");
		}
		j (normalStyle.l ().a () * 3);
	    }
	});
    }

    public void setMode (int mode) {
	this.mode = mode;
    }

    public void bindValues (w cmp, boolean isSelected, t leadingImage, String textComponentId, String hint, boolean hasError) {
	// isSelected is taken into account only when the check on cmp passes; otherwise the row is
	// drawn unhighlighted.
	this.highlighted = n.d ().d (cmp) ? isSelected : false;
	this.leadingImage = leadingImage;
	this.label = textComponentId;
	this.hint = hint;
	this.hasError = hasError;
    }

    @Override
    public void a (s graphics) {
	// These four values are handed back to graphics.b after drawing, so the row restores what it
	// changed.
	int saveX = graphics.f ();
	int saveY = graphics.h ();
	int saveWidth = graphics.i ();
	int saveHeight = graphics.j ();

	int xPos = Q ();
	int yPos = R ();
	graphics.a (xPos, yPos, V (), W ());

	// arrow icon
	t icon = highlighted ? pressedArrowImage : arrowImage;
	// The factor of 1.2 leaves a margin: icon.j() of 40 places the icon at xPos + V() - 48.
	int iconStartX = xPos + V () - (int) (icon.j () * 1.2);
	// Regular row rendering
	int textStartX = xPos + normalStyle.j (1);
	if (leadingImage != null) {
	    int imgWidth = leadingImage.k ();
	    int imgHeight = leadingImage.j ();
	    // Scale the image according to the display density
	    int imgDensity = n.d ().O ();
	    double imgScale = 1;
	    // Lower density codes shrink the image more: 10 and 20 to a third, 30 and 40 to half, 50
	    // to two thirds. Other codes keep full size. For example, 90 at code 30 becomes 45.
	    switch (imgDensity) {
		case 10:
		case 20: {
		    imgScale = 0.3333333333;
		    break;
		}

		case 30:
		case 40: {
		    imgScale = 0.5;
		    break;
		}
		case 50: {
		    imgScale = 0.66666666666667;
		    break;
		}
		default:
		// No change
	    }
	    imgWidth = (int) (imgWidth * imgScale);
	    imgHeight = (int) (imgHeight * imgScale);
	    graphics.a (leadingImage, textStartX, yPos + (W () - imgWidth) / 2, imgHeight, imgWidth);
	    // The text moves right by the drawn image plus half of normalStyle.j(1).
	    textStartX += imgHeight + normalStyle.j (1) / 2;
	}
	// With an error flagged, the label loses 1.2 times errorIcon.j() of width in every mode, even
	// where no icon is drawn.
	int availWidth = iconStartX - textStartX + (hasError ? -(int) (errorIcon.j () * 1.2) : 0);
	e myStyle = normalStyle;
	// In mode 2 the error style takes priority over the sub-item style. myStyle is used only for
	// the hint; the label is always drawn in normalStyle.
	if (hasError && mode==2) {
	    myStyle = errorStyle;
	} else if (useSubitem) {
	    myStyle = subitemStyle;
	}
	int rightPos = layoutLabels (graphics, availWidth, label, hint, normalStyle, myStyle, textStartX, yPos, W ());
	// The error icon is placed after the label's actual end, 0.2 times its j() further right, not
	// at the end of the available width.
	if (hasError && mode == 1) {
	    graphics.a (errorIcon, rightPos + (int) (errorIcon.j () * 0.2), (W () - errorIcon.k ()) / 2 + yPos);
	}
	graphics.a (icon, iconStartX, yPos + (W () - icon.k ()) / 2);
	graphics.b (saveX, saveY, saveWidth, saveHeight);
    }

    /**
     * Draw the label and, if given, the hint below it.
     *
     * @return end position of the label text.
     */
    public static int layoutLabels (s graphics, int availWidth, String label, String hint, e style1, e style2, int textStartX, int yPos, int preferredHeight) {
	// With a hint, the label gets the top two thirds: a height of 90 gives 60. The hint takes what
	// is left below the baseline computed from that part.
	int part1Height;
	if (hint == null) {
	    part1Height = preferredHeight;
	} else {
	    part1Height = 2 * preferredHeight / 3;
	}

	UiUtils.applyStyle (graphics, style1);
	int rightPos = UiUtils.drawTruncatedLine (graphics, label, style1, availWidth, textStartX, yPos, part1Height);
	if (hint != null) {
	    int hintY = UiUtils.computeTextBaseline (yPos, part1Height, style2);
	    UiUtils.applyStyle (graphics, style2);
	    UiUtils.drawTruncatedLine (graphics, hint, style2, availWidth, textStartX, hintY, preferredHeight - (hintY - yPos));
	}
	return rightPos;
    }

    @Override
    public j a (w cmp) {
	return null;
    }
}
