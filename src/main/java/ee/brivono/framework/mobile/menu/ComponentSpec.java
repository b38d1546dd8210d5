package ee.brivono.framework.mobile.menu;

import com.codename1.l.f.e;
import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.s.painting.Painter;

/**
 * Holds every argument for one menu item. build makes a new MenuItemInfo on each call.
 */
public class ComponentSpec {

    private Binding binding;
    private LabeledTarget target;
    private e primary;
    private e secondary;
    private String label;
    private Painter painter;
    private int count;
    private String text;
    private LabeledTarget extraTarget;
    private int order;
    private int version;

    public ComponentSpec(LabeledTarget target, e primary, e secondary,
                         Binding binding, String label, Painter painter,
                         int count, String text, LabeledTarget extraTarget,
                         int order, int version) {
        this.target = target;
        this.primary = primary;
        this.secondary = secondary;
        this.binding = binding;
        this.label = label;
        this.painter = painter;
        this.count = count;
        this.text = text;
        this.extraTarget = extraTarget;
        this.order = order;
        this.version = version;
    }

    /**
     * binding and extraTarget are unwrapped before being passed on. target and count reach only
     * the getters.
     */
    public MenuItemInfo build() {
        return new MenuItemInfo(primary, secondary, Binding.unwrap(binding),
                label, painter, text, LabeledTarget.unwrapTarget(extraTarget),
                order,
                version);
    }

    public LabeledTarget getTarget() {
        return target;
    }

    public e getPrimary() {
        return primary;
    }

    public e getSecondary() {
        return secondary;
    }

    public int getOrder() {
        return order;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public String getText() {
        return text;
    }

    public int getVersion() {
        return version;
    }
}
