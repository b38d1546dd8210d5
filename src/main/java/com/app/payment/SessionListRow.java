/*
 * Renders one session row: the list-renderer method copies text from a RouteEntry into fields, and
 * the paint method draws those fields top to bottom using styles fetched on the form thread. The
 * constructor loads icons directly but defers styles and row height to a runnable, and paint reads
 * those styles. The same instance is returned for every item, so each paint shows whatever the
 * latest renderer call stored.
 */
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

public class SessionListRow extends j implements f {

    /** The enter arrow icon. */
    private t arrowIcon;

    /** The enter arrow icon pressed. */
    private t arrowPressedIcon;

    /** The time icon. */
    private t clockIcon;

    /** The text data. */
    private String descriptionText;
    /**
     * Filled by the renderer call and read by paint; timeText and endDateText are null for compact
     * items.
     */
    private String titleText;
    private String timeText;
    private String timePrefix;
    private String dateText;
    private String endDateText;
    /**
     * True when the entry is not enabled; it adds the stopped suffix to the description and an
     * extra shaded call in paint.
     */
    private boolean highlighted;

    /** Default font and fonts for header. */
    private e headerFont;
    /**
     * Used instead of headerFont when the title would run past V().
     */
    private e headerFontSmall;

    /** Icon font. */
    private e iconFont;

    /** Text font. */
    private e textFont;

    /** Time font. */
    private e timeFont;

    /** Date font. */
    private e dateFont;

    /** Date end font. */
    private e endDateFont;

    /** Framework. */
    private MobileApp resources;

    /** Framework. */
    private ParkingController context;

    /** Pressed entity. */
    private boolean pressed;

    /**
     * Instantiates a new session list row renderer.
     *
     * @param resources
     *            the resources
     * @param context
     *            the context
     */
    public SessionListRow(MobileApp resources,
        ParkingController context) {
        this.resources = resources;
        this.context = context;
        a_("enterRow");
        arrowIcon =
            resources.loadResource("enterArrow.png");
        arrowPressedIcon =
            resources.loadResource("enterArrowPressed.png");
        clockIcon =
            resources.loadResource("blueClock.png");

        // Styles and the row height are set inside this runnable, and paint dereferences them, so
        // painting depends on it having run.
        context.runOnFormThread(new Runnable() {
            public void run() {
                // Preload fonts
                g styleSheet = g.a();
                headerFont =
                    styleSheet.a("sessionListHeader");
                headerFontSmall =
                    styleSheet.a("sessionListHeaderSmaller");
                iconFont =
                    styleSheet.a("sessionListIcon");
                textFont =
                    styleSheet.a("sessionListText");
                timeFont =
                    styleSheet.a("sessionListTime");
                dateFont =
                    styleSheet.a("sessionListDate");
                endDateFont =
                    styleSheet.a("sessionListEndDate");

                // Calculate height dynamically
                j(headerFont.j(0) +
                    headerFont.l().a() +
                    (textFont.l().a() * 2) +
                    timeFont.l().a() * 2);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public j a(w list, Object item,
        int currentIndex, boolean isSelected) {
        // Pressed only when the n.d().d(list) check passes and the row is selected; otherwise the
        // plain arrow is drawn.
        pressed = n.d().d(list) ? isSelected : false;
        RouteEntry qitem = (RouteEntry) item;

        // A null item leaves the previous item's text in place.
        if (qitem != null) {
            qitem.getItem().getEndTime();
            // Expired
            highlighted = !qitem.isEnabled();
            
            titleText = qitem.getItemKey(context);
            descriptionText =
                qitem.getDisplayName(context) + (highlighted ? context.stoppedSuffix(qitem.getItem()) :
                    "");

            dateText = 
                qitem.getStartTime(context);
            timePrefix = 
                qitem.getTitle(context);
            // Compact items clear time and end date, so paint draws timePrefix alone and skips the
            // end-date call.
            if(qitem.isCompact()){
                endDateText = null;
                timeText = null;
            }else{
                timeText = qitem.getEndDate(context);
                endDateText = qitem.getEndTime(context);
            }
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public j a(w list) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.codename1.l.j#a(com.codename1.l.s)
     */
    public void a(s g) {
        // These four values from g are passed back to g.b once drawing is done.
        int oldx = g.f();
        int oldy = g.h();
        int oldx2 = g.i();
        int oldy2 = g.j();

        int x = Q();
        int y = R();

        g.a(x, y, V(), W());
        if (highlighted) {
          g.a(0xFFCFBF);
          g.d(x, y + 1, V(), W() - 1);
        }
        x += headerFont.j(1);

        // With x at 10, a title measuring 300 and V() of 280, 310 > 280 selects the smaller header
        // style.
        if (x + headerFont.l().a(titleText) >
            V()) {
            UiUtils.applyStyle(g, headerFontSmall);
        } else {
            UiUtils.applyStyle(g, headerFont);
        }

        y += headerFont.j(0);
        g.a(titleText, x, y);
        y += headerFont.l().a();

        UiUtils.applyStyle(g, textFont);
        g.a(descriptionText, Q() + textFont.j(1), y);

        // The icon line restarts at Q() and drops two text-font heights, leaving room for the
        // description.
        x = Q();
        x += iconFont.j(1);
        y += textFont.l().a() * 2;

        g.a(clockIcon, x, y);

        // A clock j() of 20 shifts the text 34 right; the time line is raised by a third of its
        // font height.
        x += (int) (clockIcon.j() * 1.7);
        y -= timeFont.l().a() / 3;

        
        UiUtils.applyStyle(g, timeFont);

        String txt = timeText != null ? timePrefix + timeText : timePrefix;
        g.a(txt, x,
            y);

        // preX keeps the date under the time line, while x moves past timePrefix so the end date
        // lines up with where timeText began.
        int preX = x;
        x += timeFont.l().a(timePrefix);
        y += timeFont.l().a();

        UiUtils.applyStyle(g, dateFont);
        g.a(dateText, preX, y);

        if(endDateText != null){
            UiUtils.applyStyle(g, endDateFont);
            g.a(endDateText, x, y);
        }

        t righticon = pressed ? arrowPressedIcon : arrowIcon;
        // With V() 300, righticon.j() 20, W() 80 and k() 30, the arrow goes to Q()+276, R()+25.
        x = Q() + V() - (int) (righticon.j() * 1.2);
        y = R() + (W() - righticon.k()) / 2;
        g.a(righticon, x, y);

        g.b(oldx, oldy, oldx2, oldy2);
    }
}
