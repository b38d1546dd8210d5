/*
 * Holds a t target and a label that stay unchanged after construction. Its static accessors return
 * null for a null pair instead of throwing.
 */
package ee.brivono.framework.mobile.data;

import com.codename1.l.t;

public class LabeledTarget {

    private t target;
    private String label;

    public LabeledTarget(t target, String label) {
        this.target = target;
        this.label = label;
    }

    public t getTarget() {
        return target;
    }
    
    public String getLabel() {
        return label;
    }

    public static t unwrapTarget(LabeledTarget t) {
        return t != null ? t.getTarget() : null;

    }

    public static String unwrapLabel(LabeledTarget t) {
        return t != null ? t.getLabel() : null;
    }
}
