package ee.brivono.framework.mobile.menu;

import com.codename1.d.c;
import com.codename1.d.d;
import com.codename1.l.b.b_2;
import com.codename1.l.d_2;
import com.codename1.l.i_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.r;
import com.codename1.l.v;

public class ComponentCopier {

    /**
     * Copies values from source to target, then swaps target into source's place. The layout is
     * copied only when source has one.
     */
    public static void copyContainer(d_2 source, d_2 target, r registry) {
        target.e(source.bx());
        i_2 layout = source.F();
        if (layout != null) {
            target.a(layout);
        }
        target.b(source.bw());
        copyBase((j) source, (j) target, registry);
    }

    public static void copyComponent(j source, d c, r registry) {
        c.a(source.ae());
        if (source instanceof v) {
            v a = (v) source;
            c.c(a.bw());
        } else if (source instanceof d_2) {
            d_2 cc = (d_2) source;
            c.c(cc.bw());
        }
        copyBase(source, (j) c, registry);
    }

    // Swaps target in for source in its parent and registers it under "%name%"
    public static void copyBase(j source, j target, r registry) {
        k layout = source.af();
        target.a_(source.ae());
        target.h(source.bf());
        // The swap goes through the k returned by af() before registration, so the registry gets
        // the instance already placed.
        layout.b(source, target, null);
        registry.b("%" + source.bf() + "%", (Object) target);
    }

    public static void attachListener(d_2 layerContentPane, r formByUIName, b_2 back) {
        d copy = new d(layerContentPane.bw());
        copy.a(layerContentPane.ae());
        layerContentPane.a_("Container");
        copy.c(layerContentPane.bw());
        copyComponent(layerContentPane, copy, formByUIName);
        // The back listener is attached only after copyComponent has swapped the copy in.
        copy.a(back);
    }

}
