/*
 * Builds a self-painted button whose painter is chosen from a skin's flow type, then paints each
 * frame from that skin's settings and images. The factory picks the painter, the constructor uses
 * the painter's height as the button height, and the base class's background drawable calls
 * drawPainted with the current pressed and selected state.
 */
package ee.brivono.framework.mobile.android.render;

import android.content.Context;
import android.graphics.Canvas;

import ee.brivono.framework.mobile.android.webview.ButtonSkin;
import ee.brivono.framework.mobile.s.painting.CenteredPainter;
import ee.brivono.framework.mobile.s.painting.IconTextPainter;
import ee.brivono.framework.mobile.s.painting.Painter;

/**
 * A styled button is an android button drawn by a painter chosen from
 * the button settings.
 */
public class StyledButton extends BaseButton {

    private ButtonSkin source;
    private Painter painter;
    
    private StyledButton(Context context, Painter piter, ButtonSkin source) {
        // the button starts with the default height of its painter
        super(context, piter.getHeight(), 0, null);
        this.source = source;
        painter = piter;
        setId(666699);           // fixed id so the button can be found again
    }
    
    public static StyledButton create(Context context, ButtonSkin source) {
        Painter piter;
        // Flow type 1 gives an icon-and-text painter and 3 a centered painter; any other type
        // throws a RuntimeException.
        int type = source.getSettings().getFlowType();
        if (type == 1) {
            piter = new IconTextPainter(source.getBackground(), source.getSettings().getExtra(), source.getSettings().getFlagC(), source.getSettings().getMode(), source.getSettings().getExtra().getStyle());
        } else if (type == 3) {
            piter = new CenteredPainter(source.getSettings().getMode());
        } else {
            throw new RuntimeException("todo: not supproted button painter: " + source.getSettings().getFlowType());
        }
        return new StyledButton(context, piter, source);
    }
    
    public int getPainterHeight() {
        return painter.getHeight();
    }

    /**
     * Always false, so only the view's pressed or selected state makes the button active.
     */
    @Override
    boolean isSelectedIndex(int index) {
        // we have just one index
        return false;
    }

    @Override
    void drawPainted(Canvas canvas, int width, int height, boolean selected, boolean touched, int index, String label) {
        // Each flag pair and gray button image pair below is chosen from this one value: the first
        // of each pair when active, the second when not.
        boolean active = touched | selected;
        painter.paint(AndroidPainter.getInstance(), canvas, null, 0, 0, width, height, active? source.getSettings().getFlagB() : source.getSettings().getFlagA(), source.getSettings().getOpenedFromForm(), source.getRenderer(), source.getSettings().getTitle(), null, active? source.getGrayButtonPressed() : source.getGrayButton(), active? source.getSettings().getFlagE() : source.getSettings().getFlagD());
    }
}
