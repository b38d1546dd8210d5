/*
 * Draws a camera-scanner overlay view: onDraw dims everything outside the frame rectangle returned
 * by c.a().f(), then draws either overlayBitmap or a border with a pulsing alpha and the point
 * markers queued through addMarker. In interactive mode the constructor also prepares bitmaps,
 * paints and four PressableTouchHandler objects, and a touch listener passes each event to them in
 * a fixed priority order. onDraw then paints the header, body text, torch toggle and bottom
 * button, choosing the pressed images from those same handlers. Layout values such as width,
 * margin, top, textLayout and the light bounds are computed lazily in onDraw and shared with the
 * hit tests. When CameraController.isApi8OrAbove is false, drawing is rotated by -90 degrees and
 * touch coordinates are remapped, so both work in one coordinate space.
 */
package com.google.a.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.codename1.l.d_2;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.v;
import com.google.a.n;
import com.google.a.a.a.a.c;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.android.AndroidApp;
import ee.brivono.framework.mobile.android.AndroidBarUtils;
import ee.brivono.framework.mobile.android.CameraController;
import ee.brivono.framework.mobile.android.ImageConverter;
import ee.brivono.framework.mobile.android.render.FontProvider;
import ee.brivono.framework.mobile.android.render.FontStyle;
import ee.brivono.framework.mobile.android.render.PressableTouchHandler;
import ee.brivono.framework.mobile.android.render.ScaledSizes;
import ee.brivono.framework.mobile.menu.DefaultGraphicsBridge;
import ee.brivono.framework.mobile.menu.ItemInfo;
import ee.brivono.framework.mobile.menu.MenuItemInfo;
import ee.brivono.framework.mobile.menu.MenuLayout;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Scanner overlay: masks the area around the scan frame, draws result points
 * and, in interactive mode, a header, body text, torch toggle and a button.
 */
public final class h
        extends View {

  /**
   * When false, no touch listener is installed and onDraw stops after the mask, frame and markers.
   */
  private boolean interactive;

  /**
   * Source of the menu state, layout and body text read in the constructor.
   */
  private ItemInfo display;

  // Alpha steps of the pulsing indicator.
  private static final int[] PULSE_ALPHAS =
      new int[] {0, 64, 128, 192, 255, 192, 128, 64};

  /**
   * Shared by every mask, border, pulse and marker draw, so each use sets its own color and alpha
   * first.
   */
  private final Paint strokePaint;

    //stroke colors -- > 0xAARRGGBB
    private final int colorInactive = 0x77000000;
    private final int colorFrame    = 0xAAFFFF00;
    private final int colorBorder   = 0xAA222222;
    /**
     * This value has no alpha byte, so each use follows setColor with setAlpha taken from
     * PULSE_ALPHAS.
     */
    private final int colorPulse    = 0xff0000;
    private final int colorMarker   = 0xff00ee22;

  /**
   * Index into PULSE_ALPHAS, wrapped by modulo: after index 7 it returns to 0.
   */
  private int pulseIndex = 0;

  /**
   * Points collected between frames. onDraw takes this set and replaces it with a new synchronized
   * set.
   */
  private Collection<n> pendingMarkers =
      new HashSet<n>(5);

  /**
   * Markers from the previous frame, redrawn smaller and at half alpha. Null when that frame had
   * none.
   */
  private Collection<n> lastPoints;

  /**
   * While non-null it is drawn inside the frame in place of the border, pulse and markers.
   * clearOverlay resets it.
   */
  private Bitmap overlayBitmap;

  private Bitmap lightOnBitmap;

  private Bitmap lightOffBitmap;

  /**
   * Torch hit area: lightBounds grown by margin on every side. It stays null until the first
   * interactive layout, so the torch cannot be hit before then.
   */
  private RectF touchBounds;

  /**
   * Position of the torch icon, computed in onDraw from the text height and the margins.
   */
  private RectF lightBounds;

  /**
   * Body text wrapped to width minus both margins. A null value forces the layout block in onDraw
   * to run.
   */
  private StaticLayout textLayout;

  /**
   * Width and height are in drawing space, which means they are swapped relative to the canvas on
   * rotated devices.
   */
  private int width;

  private int height;

  /**
   * Normal and selected icons of componentState, passed to its painter when the bar is drawn.
   */
  private t cacheKeyA;

  private t cacheKeyB;

  /**
   * Taken from componentState.getNormalFont().l() and passed unchanged to the bar painter.
   */
  private p renderer;

  /**
   * When non-null, the bottom bar is painted by its painter across the full width. Otherwise the
   * sliced gray button with labelText is used.
   */
  private MenuItemInfo componentState;

  /**
   * Height of the painted bottom bar. Its hit area is the strip of this height at the bottom of
   * the view.
   */
  private int barHeight;

  /**
   * Header height. It stays 0 without a menu layout, which makes onDraw build the header from
   * backButton and forwardButton instead.
   */
  private int statusHeight;

  /**
   * Pressed arrow image, used in place of arrowBitmap in the pressed header bitmap.
   */
  private Bitmap iconOn;

  private Bitmap iconMiddle;

  private Bitmap iconEnd;

  private Bitmap iconStart;

  /**
   * Prerendered headers for the unpressed and pressed arrow. They are rebuilt when the width
   * changes.
   */
  private Bitmap inactiveStatusBitmap;

  private Bitmap activeStatusBitmap;

  /**
   * Arrow position: the arrow component's position plus two of its style values.
   */
  private int iconX;

  private int iconY;

  /**
   * Number of indicators drawn on the track. Index 0 uses iconStart, all others use iconEnd.
   */
  private int iconCount;

  /**
   * Width of the indicator track, centred horizontally in the header.
   */
  private int iconRowWidth;

  private int rowHeight;

  /**
   * Y of the indicator row. The title is centred vertically within this height.
   */
  private int headerHeight;

  private Paint backgroundPaint;

  private Paint textPaint;

  int lineHeight;

  String titleText;

  int titleWidth;

  /**
   * Distance from the vertical centre of the text to its baseline: (descent - ascent) / 2 -
   * descent. With ascent -30 and descent 10 this gives 20 - 10 = 10, so a centre at y 50 puts the
   * baseline at 60.
   */
  float textOffset;

  /**
   * Bold white paint used for the body text and the bitmaps, and for the label when
   * secondaryTextPaint is null.
   */
  private Paint iconPaint;

  /**
   * Label of the sliced button, measured once in the constructor so it can be centred.
   */
  private String labelText;

  private String bodyText;

  /**
   * Side margin, 6% of the width: for width 720 it is (int) 43.2 = 43.
   */
  private int margin;

  /**
   * The same Rect object as the bounds returned in onDraw, not a copy.
   */
  private Rect clipRect;

  /**
   * Top of the body text: statusHeight if a header was built, otherwise the backButton height,
   * otherwise 0.
   */
  private int textTop;

  /**
   * Y offset added to every line baseline of textLayout: textTop plus a quarter of the button
   * height.
   */
  private float textBaseline;

  /**
   * Top of the sliced button: height minus 1.5 button heights. For height 1280 and a button 80
   * high this is 1160.
   */
  private int top;

  /**
   * Bar bitmaps for the unpressed (left) and pressed (right) state, cached until the width
   * changes.
   */
  private Bitmap leftCache;

  private Bitmap rightCache;

  /**
   * Bounds of labelText in iconPaint, used to centre the label on the button.
   */
  private int labelWidth;

  private int labelHeight;

  /**
   * Gray button image. Its height also drives top, textBaseline and the frame limits.
   */
  Bitmap leftButton;

  Bitmap pressedButton;

  /**
   * Header image from the splash image, used when statusHeight is 0. forwardButton is drawn at its
   * right end.
   */
  Bitmap backButton;

  Bitmap forwardButton;
  /**
   * Icon drawn centred at the top of the splash header. Its pressed form is nextIconPressed.
   */
  Bitmap nextIcon;
  Bitmap nextIconPressed;

  private PressableTouchHandler toggleTouch;

  private PressableTouchHandler barTouch;

  /**
   * Set when the bar, arrow or next icon fires. Once true, onDraw stops drawing the interactive
   * layer.
   */
  private boolean clicked = false;

  private PressableTouchHandler arrowTouch;

  private PressableTouchHandler nextTouch;

  /**
   * Stays null without a menu layout, and the arrow handler is then skipped in the touch listener.
   */
  private Bitmap arrowBitmap = null;
  /**
   * Set by refreshStatus. It gates both drawing and touching the torch toggle.
   */
  private boolean hasStatus = false;

  /**
   * Local torch state, flipped only in toggleState and passed to c.a().a.
   */
  private boolean toggled = false;

  /**
   * Copies c.a().d() into hasStatus. When c.a() is null the previous value is kept. It does not
   * invalidate, so the change shows on the next draw.
   */
  public void refreshStatus() {
    c host = c.a();
    if (host != null) {
      this.hasStatus = host.d();
    }
  }

  /**
   * The flip happens only when c.a() is non-null, so toggled and the value last passed to
   * controller.a stay the same.
   */
  private void toggleState() {
    c controller = c.a();
    if (controller != null) {
      toggled = !toggled;
      controller.a(toggled);
    }
  }

  /**
   * The next icon is drawn at y 0 and centred horizontally, so the hit area is that column down to
   * the icon height. With width 720 and an icon 120 wide, x must be 300 to 420 and y at most 120.
   * nextIcon must be non-null here.
   */
  private boolean hitTestNext(float x, float y) {
    final int top = nextIcon.getHeight();
    if  ( y<= top){
       int left = (width - nextIcon.getWidth()) / 2;
       int right = left + nextIcon.getWidth();
       return (x>=left && x<=right);
    } else {
       return false;
    }
  }

  /**
   * Returns false until onDraw has computed touchBounds.
   */
  private boolean hitTestLeft(float x, float y) {
    return (touchBounds != null) ? touchBounds.contains(x, y) : false;
  }

  /**
   * With componentState, this matches any y below height - barHeight: for height 1280 and
   * barHeight 100, y > 1180. Otherwise it matches the sliced button rectangle between the margins.
   */
  private boolean hitTestBar(float x, float y) {
    if (componentState != null) {
      return y > height - barHeight;
    } else {
      return (x >= margin && x <= width - margin) &&
          (y >= top && y <= top + leftButton.getHeight());
    }
  }

  /**
   * Only the far corner is checked, so any point left of and above the arrow's bottom-right corner
   * matches, including the area before iconX and iconY.
   */
  private boolean hitTestArrow(float x, float y) {
    return x < arrowBitmap.getWidth() + iconX && y < arrowBitmap.getHeight() + iconY;
  }

  /**
   * onClickListener fires for the bottom bar, and startActivity for the arrow and next icon.
   * Interactive mode reads itemInfo.getBodyText() directly, so itemInfo must be non-null there.
   */
  public h(Context context, View.OnClickListener onClickListener, boolean isInteractive, ItemInfo itemInfo, View.OnClickListener startActivity) {
    super(context);

    interactive = isInteractive;
    display = itemInfo;
    if (display != null && display.getMenuItemInfo() != null) {
      componentState = display.getMenuItemInfo();
    }

    // A transparent background lets the view underneath show through outside the painted areas.
    setBackgroundColor(Color.TRANSPARENT);

    strokePaint = new Paint();
    strokePaint.setAntiAlias(true);

    // Both torch images are loaded in every mode. Their larger width and height size lightBounds.
    lightOffBitmap = BitmapFactory.decodeResource(context.getResources(),
        us.quavemex.R.drawable.scan_light_off);
    lightOnBitmap = BitmapFactory.decodeResource(context.getResources(),
        us.quavemex.R.drawable.scan_light_on);

    if (isInteractive) {
      if (componentState != null) {
        cacheKeyA = componentState.getNormalIcon();
        cacheKeyB = componentState.getSelectedIcon();
        renderer = componentState.getNormalFont().l();
        barHeight = componentState.getPainter().getHeight();
      }
      // Reset so that only a menu layout can enable the prebuilt header path in onDraw.
      statusHeight = 0;
      if (itemInfo != null) {
        MenuLayout menuLayout = itemInfo.getMenuLayout();
        if (menuLayout != null) {
          v titleLabel = menuLayout.getTitleLabel();
          arrowBitmap = ImageConverter.toBitmap(menuLayout.getArrowImage());
          iconOn = ImageConverter.toBitmap(menuLayout.getArrowPressedImage());
          iconMiddle = ImageConverter.toBitmap(menuLayout.getTrackImage());
          iconEnd = ImageConverter.toBitmap(menuLayout.getIndicatorImage());
          iconStart = ImageConverter.toBitmap(menuLayout.getActiveIndicatorImage());
          d_2 component = menuLayout.getArrowComponent();
          iconX = component.am() + component.aL().i(1);
          iconY = component.an() + component.aL().i(0);
          int top = titleLabel.an() + titleLabel.W();
          int mainTop = menuLayout.getIndicatorRow().W();
          int padding = menuLayout.getIndicatorRow().aL().j(2);
            // Takes the larger of the title-plus-indicator-row bottom and the arrow bottom, so
            // both fit. For title bottom 60, row 40, padding 10 and an arrow 48 high at iconY 20,
            // this is max(110, 68) = 110.
            statusHeight = Math.max(top + mainTop + padding, menuLayout.getArrowImage().k() + iconY);
          iconRowWidth = MenuLayout.iconRowWidth(menuLayout.getIndicatorRow().V());
          rowHeight = menuLayout.getIndicatorRow().W();
          headerHeight = menuLayout.getIndicatorRow().an();
          iconCount = menuLayout.getIndicatorCount();
          backgroundPaint = new Paint();
          com.codename1.l.f.e titleStyle = titleLabel.aL();
          int bgColor = titleStyle.c();
          // The title style colors are converted with AndroidBarUtils.toOpaqueColor before use.
          backgroundPaint.setColor(AndroidBarUtils.toOpaqueColor(bgColor));
          textPaint = new Paint();
          textPaint.setColor(
              AndroidBarUtils.toOpaqueColor(titleStyle.k()));
          FontStyle fontStyle =
              new FontStyle(titleStyle.l());
          Typeface typeface = fontStyle.getTypeface();
          textPaint.setTypeface(typeface);
          textPaint.setAntiAlias(true);
          textPaint.setTextSize(fontStyle.getTextSize());
          lineHeight = fontStyle.getLineHeight();
          titleText = titleLabel.bw();
          titleWidth = fontStyle.measureWidth(titleText);
          // The following line subtracts descent to finish the centre-to-baseline offset described
          // at the field.
          textOffset = (textPaint.descent() - textPaint.ascent()) / 2;
          textOffset -= textPaint.descent();

          // Paint for the button label.
          secondaryTextPaint = new Paint();
          // The label paint uses regular weight and is created only with a menu layout. Without
          // one the label is drawn with iconPaint.
          AndroidApp app =
              (AndroidApp) StringUtil.cacheGet("appClassInstance");
          FontProvider provider = ScaledSizes.getProvider();
          Typeface typefaceRegular = provider != null
              ? provider.loadTypeface(app, "Helvetica", Typeface.NORMAL) : Typeface.DEFAULT;
          secondaryTextPaint.setAntiAlias(true);
          // 22 is scaled by the provider when one exists, then converted from sp to pixels. At a
          // scale of 2 this gives 44 px.
          int fontSize = provider != null ? provider.scaleValue(22) : 22;
          secondaryTextPaint.setTypeface(typefaceRegular);
          float actualSize =
              TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize,
                  app.getResources().getDisplayMetrics());
          secondaryTextPaint.setTextSize(actualSize);
          secondaryTextPaint.setColor(Color.WHITE);

        }
      }
      iconPaint = new Paint();
      {
        AndroidApp app =
            (AndroidApp) StringUtil.cacheGet("appClassInstance");
        Typeface typeface;
        FontProvider provider = ScaledSizes.getProvider();
        if (provider != null) {
          typeface = provider.loadTypeface(app, "Helvetica", Typeface.BOLD);
        } else {
          // With no provider, a bold font bundled in the assets is used.
          typeface = Typeface.createFromAsset(app.getAssets(), "InfoDisplayComp-Bold.ttf");

        }
        iconPaint.setAntiAlias(true);
        iconPaint.setTypeface(typeface);
        int fontSize = provider != null ? provider.scaleValue(22) : 22;
        float actualSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize,
                app.getResources().getDisplayMetrics());
        iconPaint.setTextSize(actualSize);
        iconPaint.setColor(Color.WHITE);
      }
      labelText = UiUtils.getCancelLabel();

      bodyText = itemInfo.getBodyText();

      Rect textBounds = new Rect();
      // Measured once with iconPaint. These bounds centre the label in onDraw.
      iconPaint.getTextBounds(labelText, 0, labelText.length(), textBounds);

      labelWidth = textBounds.width();
      labelHeight = textBounds.height();

      // Both gray button images come from the cached app instance and are rebuilt as ARGB_8888
      // bitmaps.
      MobileApp um = (MobileApp) StringUtil.cacheGet("LWUITUtilInstance");
      t bottomBtn = um.getImage("grayButtonBack.png");
      leftButton = Bitmap.createBitmap(bottomBtn.u(),
          bottomBtn.j(), bottomBtn.k(), Bitmap.Config.ARGB_8888);
      t paintOverBtn = um.getImage("grayButtonPressedBack.png");

      pressedButton = Bitmap.createBitmap(paintOverBtn.u(), paintOverBtn.j(),
          paintOverBtn.k(), Bitmap.Config.ARGB_8888);

      // A header image exists only if the static splash image is set, and the same applies to
      // backgroundImage below.
      if (MobileApp.splashImage != null) {
        backButton = ImageConverter.toBitmap(MobileApp.splashImage);

      }

      if (MobileApp.backgroundImage != null) {
        forwardButton =
            Bitmap.createBitmap(MobileApp.backgroundImage.u(), MobileApp.backgroundImage.j(),
                MobileApp.backgroundImage.k(), Bitmap.Config.ARGB_8888);

      }
      // The next icon needs a menu item with a normal icon. Otherwise both fields are null, which
      // disables its touch and drawing.
      if (itemInfo!=null && itemInfo.getMenuItemInfo() != null && itemInfo.getMenuItemInfo().getNormalIcon() != null){
        nextIcon = ImageConverter.toBitmap(itemInfo.getMenuItemInfo().getNormalIcon());
        nextIconPressed = ImageConverter.toBitmap(itemInfo.getMenuItemInfo().getSelectedIcon());

      } else{
        nextIcon = null;
        nextIconPressed =null;
      }

      this.setLongClickable(true);

      // Each handler pairs a hit test with a click action. Its onTouchEvent result decides whether
      // dispatch stops.
      toggleTouch = new PressableTouchHandler() {
        @Override
        public boolean hitTest(float x, float y) {
          return h.this.hitTestLeft(x, y);
        }

        @Override
        public void onClick() {
          h.this.toggleState();
        }
      };

      barTouch = new PressableTouchHandler() {
        @Override
        public boolean hitTest(float x, float y) {
          return h.this.hitTestBar(x, y);
        }

        // Without a listener the bar click does nothing and clicked stays false, so the
        // interactive layer keeps drawing.
        @Override
        public void onClick() {
          if (onClickListener != null) {
            h.this.clicked = true;
            onClickListener.onClick(null);
          }
        }
      };

      arrowTouch = new PressableTouchHandler() {
        @Override
        public boolean hitTest(float x, float y) {
          return h.this.hitTestArrow(x, y);
        }

        @Override
        public void onClick() {
          h.this.clicked = true;
          startActivity.onClick(null);
        }
      };

      nextTouch = new PressableTouchHandler() {
        @Override
        public boolean hitTest(float x, float y) {
          return h.this.hitTestNext(x, y);
        }

        @Override
        public void onClick() {
          h.this.clicked = true;
          startActivity.onClick(null);
        }
      };

      // Events are tried in order: torch (only if hasStatus), bar, arrow (only if arrowBitmap
      // exists), next icon (only if nextIconPressed and startActivity exist). The first handler
      // returning true ends dispatch.
      setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          float motionX;
          float motionY;
          // Map touch coordinates into the rotated drawing space.
          if (CameraController.isApi8OrAbove) {
            motionX = event.getX();
            motionY = event.getY();
          } else {
            // Maps into the space drawn after rotate(-90): x = width - eventY, y = eventX. With
            // width 720, a touch at (100, 300) becomes (420, 100).
            motionX = width - event.getY();
            motionY = event.getX();
          }
          if (hasStatus != false) {
            if (toggleTouch.onTouchEvent(motionX, motionY, event.getAction())) {
              return true;
            }
          }
          if (barTouch.onTouchEvent(motionX, motionY, event.getAction())) {
            return true;
          }
          if (arrowBitmap != null) {
            if (arrowTouch.onTouchEvent(motionX, motionY, event.getAction())) {
              return true;
            }
          }
          if (nextIconPressed != null && startActivity != null) {
            if (nextTouch.onTouchEvent(motionX, motionY, event.getAction())) {
              return true;
            }
          }
          return false;
        }
      });
    }
  }

  /**
   * Both states are rendered at the current width, so this must run after onDraw has set width.
   */
  private void rebuildBitmaps() {
    activeStatusBitmap = renderStatusBitmap(true);
    inactiveStatusBitmap = renderStatusBitmap(false);
  }

  // Renders the header bar; pressed selects the pressed arrow image.
  private Bitmap renderStatusBitmap(boolean pressed) {
    // The bitmap is width by statusHeight, so statusHeight must be positive, which onDraw checks
    // before calling.
    Bitmap result = Bitmap.createBitmap(width, statusHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    Rect backgroundRect = new Rect(0, 0, width, statusHeight);
    canvas.drawRect(backgroundRect, backgroundPaint);
    // Centres the title horizontally and places its baseline at the middle of headerHeight.
    int x = (width - titleWidth) / 2;
    float y = (headerHeight / 2) + textOffset;
    canvas.drawText(titleText, x, y, textPaint);
    Bitmap img = pressed ? iconOn : arrowBitmap;
    canvas.drawBitmap(img, iconX, iconY, iconPaint);
    // This local shadows the iconY field. It centres the track vertically in the indicator row
    // below headerHeight.
    int iconY = headerHeight + (rowHeight - iconMiddle.getHeight()) / 2;
    int startX = (width - iconRowWidth) / 2;

    // Indicator track with the indicators drawn on top.
    drawTiledBitmap(canvas, iconMiddle, startX, iconY, iconRowWidth, backgroundPaint);
    // The active indicator goes at index 0 and the others at indices 1 to iconCount - 1, all drawn
    // over the track.
    int startXadd = MenuLayout.iconOffset(iconRowWidth, iconCount, 0, iconEnd.getWidth());
    canvas.drawBitmap(iconStart, startX + startXadd, iconY, backgroundPaint);
    for (int i = 1; i < iconCount; i++) {
      startXadd = MenuLayout.iconOffset(iconRowWidth, iconCount, i, iconEnd.getWidth());
      canvas.drawBitmap(iconEnd, startX + startXadd, iconY, backgroundPaint);
    }
    return result;
  }

  /**
   * Repeats the tile to the right from x and clips at x + width. With width 100 and a 30 px tile,
   * copies go at 0, 30, 60 and 90, and the last is cut at 100. save and restore drop the clip
   * afterwards.
   */
  private static void drawTiledBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int width, Paint
      paint) {
    Rect clipRect = new Rect(x, y, x + width, y + bitmap.getHeight());
    canvas.save();
    canvas.clipRect(clipRect);
    int bw = bitmap.getWidth();
    int bh = bitmap.getHeight();
    for (int ix = 0; ix <= width; ix += bw) {

      canvas.drawBitmap(bitmap, x + ix, y + 0, paint);
    }
    canvas.restore();
  }

  /**
   * Stays null unless the constructor found a menu layout. onDraw then falls back to iconPaint for
   * the label.
   */
  private Paint secondaryTextPaint = null;

  /**
   * Draws nothing if c.a().f() returns null. Canvas sizes are swapped below into drawing space for
   * the rotated case.
   */
  @Override
  public void onDraw(Canvas canvas) {
    c host = c.a();
    Rect bounds = host.f();
    if (bounds == null) {
      return;
    }

    int cw = canvas.getWidth();
    int ch = canvas.getHeight();

    int currentWidth = cw;
    int currentHeight = ch;

    if (CameraController.isApi8OrAbove) {
      currentWidth = cw;
      currentHeight = ch;
    } else {
      currentWidth = ch;
      currentHeight = cw;
    }

    if (interactive) {
      // Layout is recomputed on the first interactive draw and whenever the size check fails.
      if (textLayout == null ||
          width != currentWidth || height != currentWidth) {
        width = currentWidth;
        height = currentHeight;
        margin = (int) (width * 0.06);
        // The button sits half a button height above the bottom edge.
        top = (int) (height - leftButton.getHeight() * 1.5);
        if (statusHeight > 0) {
          textTop = statusHeight;
        } else {
          textTop = backButton != null ? backButton.getHeight() : 0;
        }

        // Body text is centred, with spacing multiplier 1, no extra spacing, and font padding
        // included.
        textLayout = new StaticLayout(bodyText, new TextPaint(iconPaint),
            width - margin * 2, Layout.Alignment.ALIGN_CENTER, 1, 0, true);

        {
          // The region between the body text and the button. On rotated devices the Rect arguments
          // are transposed.
          Rect limits;
          if (CameraController.isApi8OrAbove) {
            int top = textTop + textLayout.getHeight() + leftButton.getHeight() / 2;
            int left = margin;
            int right = width - margin;
            int bottom = this.top - leftButton.getHeight() / 2;
            limits = new Rect(left, top, right, bottom);
          } else {
            int top = textTop + textLayout.getHeight() + leftButton.getHeight() / 2;
            int right = width - margin;
            int left = margin;
            int bottom = this.top - leftButton.getHeight() / 2;
            limits = new Rect(top, left, bottom, right);
          }

          int bitmapWidth = Math.max(lightOffBitmap.getWidth(), lightOnBitmap.getWidth());
          int bitmapHeight = Math.max(lightOffBitmap.getHeight(), lightOnBitmap.getHeight());
          // Text starts a quarter button height below textTop.
          textBaseline = textTop + leftButton.getHeight() / 4;

          // The torch sits at the right, two margins in, just below the text. For width 720,
          // margin 43 and a 64 px icon, lightLeft is 570.
          float lightLeft = width - margin * 2 - bitmapWidth;
          float lightTop = textBaseline + textLayout.getHeight();
          this.lightBounds = new RectF(
                  lightLeft,
                  lightTop,
                  lightLeft + bitmapWidth,
                  lightTop + bitmapHeight);
          // The hit area is larger than the icon by one margin on each side.
          touchBounds = new RectF(
              this.lightBounds.left - margin,
              this.lightBounds.top - margin,
              this.lightBounds.right + margin,
              this.lightBounds.bottom + margin);
          // Because clipRect and bounds are one object, raising bounds.top below also moves the
          // mask and frame.
          clipRect = bounds;
          // Keep the scan frame below the text area.
          if (bounds.top < limits.top) {
            // The frame top is pushed down to the limits so it starts below the text area.
            bounds.top = limits.top;
          }
        }
      }
    } else {
      clipRect = bounds;
    }
    //stroke colors -- > 0xAARRGGBB
    this.strokePaint.setColor(overlayBitmap != null ?
        this.colorFrame : this.colorInactive);
    // Four rectangles cover the areas above, left of, right of and below the frame. The +1 keeps
    // the frame's right and bottom edge pixels uncovered.
    canvas.drawRect(0, 0, cw, clipRect.top, this.strokePaint);
    canvas.drawRect(0, clipRect.top, clipRect.left, clipRect.bottom + 1, this.strokePaint);
    canvas.drawRect(clipRect.right + 1, clipRect.top, cw, clipRect.bottom + 1, this.strokePaint);
    canvas.drawRect(0, clipRect.bottom + 1, cw, ch, this.strokePaint);
    if (overlayBitmap != null) {
      strokePaint.setAlpha(255);
      canvas.drawBitmap(overlayBitmap,
          clipRect.left, clipRect.top, strokePaint);
    } else {
        this.strokePaint.setColor(colorBorder);
      // Draws a 2 px border along the four frame edges.
      canvas.drawRect(clipRect.left, clipRect.top,
          clipRect.right + 1, clipRect.top + 2, this.strokePaint);
      canvas.drawRect(clipRect.left, clipRect.top + 2,
          clipRect.left + 2, clipRect.bottom - 1, this.strokePaint);
      canvas.drawRect(clipRect.right - 1, clipRect.top,
          clipRect.right + 1, clipRect.bottom - 1, this.strokePaint);
      canvas.drawRect(clipRect.left, clipRect.bottom - 1,
          clipRect.right + 1, clipRect.bottom + 1, this.strokePaint);
      // pulseIndex advances each frame, so the alpha cycles through the eight PULSE_ALPHAS steps.
      this.strokePaint.setColor(this.colorPulse);
      strokePaint.setAlpha(PULSE_ALPHAS[pulseIndex]);
      pulseIndex = (pulseIndex + 1) % PULSE_ALPHAS.length;
      // Only the non-interactive view draws the pulsing dot, at (25, 25) with radius 15 and the
      // next alpha step.
      if (!interactive) {
        this.strokePaint.setColor(this.colorPulse);
        strokePaint.setAlpha(PULSE_ALPHAS[pulseIndex]);

          this.strokePaint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(25, 25, 15, this.strokePaint);
      }
      // Draw any current markers in the viewfinder frame.
      Collection<n> currentMarkers = pendingMarkers;
      // Swapping in a new set sends points added during this draw to the next frame, while this
      // frame's points become lastPoints.
      Collection<n> previousMarkers = lastPoints;
      if (currentMarkers.isEmpty()) {
        lastPoints = null;
      } else {
        pendingMarkers = Collections.synchronizedSet(new HashSet<n>(5));
        lastPoints = currentMarkers;
        this.strokePaint.setAlpha(255);
        this.strokePaint.setColor(this.colorMarker);
        for (n point : currentMarkers) {
          drawMarker(canvas, bounds, point, ch, 6.0f);
        }
      }
      if (previousMarkers != null) {
        this.strokePaint.setColor(this.colorMarker);
        this.strokePaint.setAlpha(127);
        for (n point : previousMarkers) {
          drawMarker(canvas, bounds, point, ch, 3.0f);
        }
      }

      // Redraws every 100 ms while no overlay is shown. This drives the pulse and the fading of
      // markers.
      postInvalidateDelayed(100L);
    }
    // Non-interactive views, and views after a click, draw nothing more.
    if (!interactive || clicked) {
      return;
    }

    // Resets the transform. On rotated devices the canvas is turned by -90 degrees, so interactive
    // elements are drawn at x from -width to 0.
    canvas.setMatrix(new Matrix());
    if (!CameraController.isApi8OrAbove) {
      canvas.rotate(-90);
    }

    // The prebuilt header is rebuilt when its width differs from the current width.
    if (statusHeight > 0) {
      if (inactiveStatusBitmap == null || inactiveStatusBitmap.getWidth() != width) {
        rebuildBitmaps();
      }
      boolean pressed = false;
      if (arrowTouch != null) {
        pressed = arrowTouch.isPressed();
      }
      if (pressed) {
        if (activeStatusBitmap != null) {
          canvas.drawBitmap(activeStatusBitmap, CameraController.isApi8OrAbove ? 0 : -width, 0, iconPaint);
        }
      } else {
        if (inactiveStatusBitmap != null) {
          canvas.drawBitmap(inactiveStatusBitmap, CameraController.isApi8OrAbove ? 0 : -width, 0, iconPaint);
        }
      }
    } else {
      // With both images, backButton is stretched across the width and forwardButton is drawn at
      // its right end.
      if (backButton != null && forwardButton != null) {
        Rect src = new Rect(0, 0, width - forwardButton.getWidth(), backButton.getHeight());
        Rect dst = CameraController.isApi8OrAbove ? new Rect(0, 0, width, backButton.getHeight()) :
            new Rect(-width, 0, 0, backButton.getHeight());
        canvas.drawBitmap(backButton, src, dst, iconPaint);
        if (CameraController.isApi8OrAbove) {
          canvas.drawBitmap(forwardButton, width - forwardButton.getWidth(), 0, iconPaint);
        }else {
          canvas.drawBitmap(forwardButton, -forwardButton.getWidth(), 0, iconPaint);
        }
      } else {
        if (backButton != null) {
          canvas.drawBitmap(backButton, CameraController.isApi8OrAbove ? 0 : -width,
              0, iconPaint);

          if (nextIcon != null) {
            boolean pressed = false;
            if (nextTouch != null) {
              pressed = nextTouch.isPressed();
            }
            // While pressed, the pressed image is used, falling back to nextIcon if there is none.
            Bitmap icon = pressed ?
                (nextIconPressed != null ? nextIconPressed : nextIcon)
                : nextIcon;
            // The icon is centred horizontally. In the rotated space it is shifted by a further
            // -width offset.
            canvas
                .drawBitmap(
                    icon,
                    CameraController.isApi8OrAbove ? (float)( (width - icon.getWidth()) / 2)
                    : ((float)(-(width - icon.getWidth()) / 2) - (float)icon.getWidth()), 0,
                    iconPaint);
          }
        }
      }
    }

    // The left edge for body text and the sliced button is one margin in, which is negative in the
    // rotated space.
    int textLeft;
    if (CameraController.isApi8OrAbove ) {
      textLeft = margin;
    } else {
      textLeft = -width + margin;
    }

    // Body text
    for (int i = 0; i < textLayout.getLineCount(); i++) {
      // Each wrapped line is drawn from bodyText between its start and end offsets, at
      // textBaseline plus that line's baseline.
      canvas.drawText(
          bodyText,
          textLayout.getLineStart(i),
          textLayout.getLineEnd(i),
          textLeft + textLayout.getLineLeft(i),
          textBaseline + textLayout.getLineBaseline(i),
          iconPaint);
    }
    // Torch toggle; shows the opposite state while pressed.
    if (hasStatus) {
      // While pressed, the toggle shows the opposite image. toggled = true shows lightOffBitmap.
      boolean toggleEffective = toggled;
      if (toggleTouch != null && toggleTouch.isPressed()) {
        toggleEffective = !toggleEffective;
      }
      Bitmap activeLight = toggleEffective ? lightOffBitmap : lightOnBitmap;
      if (lightBounds != null && activeLight != null) {
        canvas.drawBitmap(activeLight,
            lightBounds.left, lightBounds.top, iconPaint);
      }
    }
    boolean buttonPressed = false;
    if (barTouch != null) {
      buttonPressed = barTouch.isPressed();
    }
    // The painted bar is cached per pressed state and repainted only when missing or when the
    // width changes.
    if (componentState != null) {
      Bitmap cache = buttonPressed ? rightCache : leftCache;
      if (cache == null || cache.getWidth() != width) {
        // An off-screen image of width by barHeight is painted with the normal or selected font
        // values, then converted to a Bitmap.
        t bitmap = t.d(width, barHeight);
        s painter = bitmap.i();
        com.codename1.l.f.e states = buttonPressed ?
            componentState.getSelectedFont() : componentState.getNormalFont();

          componentState.getPainter().paint(
              DefaultGraphicsBridge.getInstance(),
              painter, cacheKeyA, 0, 0, width, barHeight,
              states.k(),
              componentState.getSubtitle(), renderer, componentState.getTitle(),
              cacheKeyB, states.F(), states.c());

        cache = ImageConverter.toBitmap(bitmap);
        if (buttonPressed) {
          rightCache = cache;
        } else {
          leftCache = cache;
        }
      }
      canvas.drawBitmap(cache, CameraController.isApi8OrAbove ? 0 : -width,
          height - barHeight, iconPaint);
    } else {
      Bitmap canvasBitmap = buttonPressed ? pressedButton : leftButton;
      // Uses 10 px caps on each side.
      drawSlicedButton(canvasBitmap, canvas, 10, textLeft);
      Paint tPaint = iconPaint;
      if (secondaryTextPaint != null) {
        tPaint = secondaryTextPaint;
      }
      // Centres the label on the button: the baseline is top + (button height - label height) / 2
      // + label height. For a button 80 high and a label 30 high, that is top + 55.
      if (CameraController.isApi8OrAbove) {
        canvas.drawText(labelText,
            (width - labelWidth) / 2,
            top + (leftButton.getHeight() - labelHeight) / 2 + labelHeight,
            tPaint);
      }else {
        canvas.drawText(labelText,
            -width + (width - labelWidth) / 2,
            top + (leftButton.getHeight() - labelHeight) / 2 + labelHeight,
            tPaint);
      }
    }
  }

  /**
   * The point's b() is added to the frame left and a() to the frame top, so coordinates are
   * relative to the frame. The height argument is not read.
   */
  private void drawMarker(
      Canvas canvas, Rect bounds, n point, int height, float radius) {
    canvas.drawCircle(bounds.left + point.b(), bounds.top + point.a(),
                      radius, strokePaint);
  }

  /**
   * invalidate redraws the view without the overlay.
   */
  public void clearOverlay() {
    overlayBitmap = null;
    invalidate();
  }

  /**
   * The point shows on the next onDraw, then fades at half alpha on the frame after.
   */
  public void addMarker(n point) {
    pendingMarkers.add(point);
  }

  // Draws the button from its left cap, right cap and stretched middle.
  private void drawSlicedButton(Bitmap btn, Canvas canvas, int s, int startOffset) {
    // The left cap goes at startOffset, the right cap ends at width - margin, and the middle is
    // stretched between them with a 1 px overlap on each side. For s = 10, margin 43 and width
    // 720, the caps cover 43 to 53 and 667 to 677, and the middle covers 52 to 668.
    Rect src = new Rect(0, 0, s, btn.getHeight());
    Rect dst = new Rect(startOffset, top, startOffset + s,
        top + btn.getHeight());
    canvas.drawBitmap(btn, src, dst, iconPaint);

    src = new Rect(btn.getWidth() - s, 0,
        btn.getWidth(), btn.getHeight());
    dst = CameraController.isApi8OrAbove ?
        new Rect(width - margin - s, top,
        width - margin, top + btn.getHeight())
        :
        new Rect(-margin - s, top,
            -margin, top + btn.getHeight());
    canvas.drawBitmap(btn, src, dst,
        iconPaint);

    src = new Rect(s, 0, btn.getWidth() - s,
        btn.getHeight());
    dst = CameraController.isApi8OrAbove ?
        new Rect(startOffset + s - 1, top,
        width - margin - s + 1, top + btn.getHeight()) :
        new Rect(startOffset + s - 1, top,
            -margin - s + 1, top + btn.getHeight());
    canvas.drawBitmap(btn, src, dst, iconPaint);
  }
}
