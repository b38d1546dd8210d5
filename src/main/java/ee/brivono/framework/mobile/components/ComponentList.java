package ee.brivono.framework.mobile.components;

import com.codename1.l.k;
import com.codename1.l.p;
import ee.brivono.framework.mobile.overlay.Marker;
import ee.brivono.framework.mobile.overlay.MarkerView;
import ee.brivono.framework.mobile.telephony.Dialer;

import java.util.Vector;

/**
 * Owns the MarkerViews made for markers. items holds only MarkerView instances, which the loops
 * cast without checking.
 */
public class ComponentList {

    private NumberFieldParser listener;
    private String name;
    private Vector items;

    public ComponentList(NumberFieldParser listener, String name) {
        this.listener = listener;
        this.name = name;
        this.items = new Vector();
    }

    public NumberFieldParser getListener() {
        return listener;
    }

    /**
     * Each marker gets its own view, set as its renderer. A click dials the phone number captured
     * for that item.
     */
    public void addItem(Marker item, p font, final String phone) {
        MarkerView label = new MarkerView(item, font, this.name);
        items.addElement(label);
        label.a(new com.codename1.l.b.b_2() {
            @Override
            public void a(com.codename1.l.b.a_2 evt) {
                Dialer.dial(phone);
            }
        });
        item.setRenderer(label);
    }

    /**
     * Every view is moved to the same origin x before it is painted.
     */
    public void paintAll(k g, int offsetX) {
        for (int i = 0; i < items.size(); i++) {
            MarkerView label = (MarkerView) items.elementAt(i);
            label.setOriginX(offsetX);
            g.p(label);
        }
    }

    public void startAll() {
        for (int i = 0; i < items.size(); i++) {
            ((MarkerView) items.elementAt(i)).aD();
        }
    }

    public void stopAll() {
        for (int i = 0; i < items.size(); i++) {
            ((MarkerView) items.elementAt(i)).hide();
        }
    }

    /**
     * Takes from the front until the list is empty, passing each view to c before dropping it from
     * the list.
     */
    public void removeAll(k c) {
        while (items.size() > 0) {
            MarkerView label = (MarkerView) items.elementAt(0);
            c.q(label);
            items.removeElementAt(0);
        }
    }
}
