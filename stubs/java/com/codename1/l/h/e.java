// Stand-in for the obfuscated Codename One UI layer: UIBuilder, which builds forms from the bundle's form entries.
package com.codename1.l.h;

import com.codename1.l.ac;
import com.codename1.l.ai;
import com.codename1.l.d_2;
import com.codename1.l.g_2;
import com.codename1.l.i_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.m;
import com.codename1.l.r;
import com.codename1.l.v;

import org.w3c.dom.Element;

public class e {
    private boolean flagA, flagB;

    // Uncertain role (a UIBuilder setting, set false): kept as a flag.
    public void a(boolean value) {
        flagA = value;
    }

    // Uncertain role (a UIBuilder setting, set true): kept as a flag.
    public void b(boolean value) {
        flagB = value;
    }

    /** createContainer(res, name): a new Form (or Dialog) from the bundle's form entry; null when there is none. */
    public k a(d res, String name) {
        Element el = res == null ? null : res.form(name);
        if (el == null) {
            return null;
        }
        try {
            k root = (k) create(el, res, el.hasAttribute("type") ? el.getAttribute("type") : "Form");
            register(root, root);
            if (root instanceof r) {
                register(root, ((r) root).bG());
            }
            return root;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("form " + name + ": " + ex, ex);
        }
    }

    private static j create(Element el, d res, String type) throws ReflectiveOperationException {
        String text = localize(el.getAttribute("text"));
        j c;
        switch (type) {
            case "Form": c = new r(); break;
            case "Dialog": c = new m(); break;
            case "Container": c = new k(); break;
            case "Label": c = new v(); break;
            case "Button": c = new d_2(); break;
            case "CheckBox": c = new g_2(text); break;
            case "RadioButton": c = new ac(); break;
            case "TextArea": c = new ai(); break;
            case "TextField": c = new com.codename1.l.aj(); break;
            case "List": c = new com.codename1.l.w(new com.codename1.l.e.d()); break;
            case "ComboBox": c = new com.codename1.l.h_2(); break;
            case "SpanLabel": c = new com.codename1.d.d(); break;
            case "MultiButton": c = new com.codename1.d.c(); break;
            case "OnOffSwitch": c = new com.codename1.d.b_2(); break;
            case "BrowserComponent": c = new com.codename1.l.c_2(); break;
            default: c = (j) Class.forName(type).getConstructor().newInstance();
        }
        if (el.hasAttribute("name")) {
            c.h(el.getAttribute("name"));
        }
        if (el.hasAttribute("uiid")) {
            c.a_(el.getAttribute("uiid"));
        }
        if ("false".equals(el.getAttribute("visible"))) {
            c.p(false);
        }
        if (c instanceof m) {
            ((m) c).b(localize(el.getAttribute("title")));
        } else if (c instanceof r) {
            ((r) c).c(new v(localize(el.getAttribute("title"))));
        }
        if (el.hasAttribute("text")) {
            if (c instanceof v) {
                ((v) c).b(text);
            } else if (c instanceof ai) {
                ((ai) c).b(text);
            } else if (c instanceof com.codename1.d.d) {
                ((com.codename1.d.d) c).c(text);
            } else if (c instanceof com.codename1.d.c) {
                ((com.codename1.d.c) c).c(text);
            }
        }
        if (el.hasAttribute("icon") && c instanceof v) {
            ((v) c).e(res.e(el.getAttribute("icon")));
        }
        if (c instanceof ac) {
            if (el.hasAttribute("group")) {
                ((ac) c).d(el.getAttribute("group"));
            }
            ((ac) c).E("true".equals(el.getAttribute("selected")));
        } else if (c instanceof g_2) {
            ((g_2) c).d("true".equals(el.getAttribute("selected")));
        }
        if (c instanceof k) {
            k container = (k) c;
            String layout = el.getAttribute("layout");
            if ("box-y".equals(layout) || "box-x".equals(layout)) {
                container.a(new com.codename1.l.d.b_2("box-y".equals(layout) ? 2 : 1));
            } else if ("border".equals(layout)) {
                container.a(new com.codename1.l.d.a_2());
            } else if ("flow".equals(layout)) {
                container.a(new com.codename1.l.d.c());
            }
            for (Element child : d.children(el, null)) {
                if ("component".equals(child.getTagName())) {
                    j cmp = create(child, res, child.hasAttribute("type") ? child.getAttribute("type") : "Container");
                    if (child.hasAttribute("constraint")) {
                        container.b((Object) child.getAttribute("constraint"), cmp);
                    } else {
                        container.p(cmp);
                    }
                } else if ("command".equals(child.getTagName()) && c instanceof r) {
                    String id = child.getAttribute("id");
                    ((r) c).d(new i_2(child.getAttribute("name"), id.length() == 0 ? 0 : Integer.parseInt(id.trim())));
                }
            }
        }
        return c;
    }

    /** A text shows through the UIManager's localisation texts: one that is a key there shows its value. */
    private static String localize(String text) {
        return text.length() == 0 ? text : com.codename1.l.f.g.a().c(text, text);
    }

    /** Each named component of the built tree is kept on the root as client property "%name%", as findByName reads it. */
    private static void register(k root, k parent) {
        for (int i = 0; i < parent.by(); i++) {
            j c = parent.b(i);
            if (c != null && c.bf() != null) {
                root.b("%" + c.bf() + "%", (Object) c);
            }
            if (c instanceof k) {
                register(root, (k) c);
            }
        }
    }

    /**
     * findByName(name, root): the component registered as "%name%" on root's topmost ancestor (so one swapped out of
     * the tree is still found), else the first component so named under root (a form's title area included), or null.
     */
    public j a(String name, k root) {
        if (root == null || name == null) {
            return null;
        }
        k top = root;
        while (top.af() != null) {
            top = top.af();
        }
        Object registered = top.e("%" + name + "%");
        if (registered instanceof j) {
            return (j) registered;
        }
        if (root instanceof r && ((r) root).bG() != null && ((r) root).bG() != root) {
            j found = a(name, ((r) root).bG());
            if (found != null) {
                return found;
            }
        }
        for (int i = 0; i < root.by(); i++) {
            j c = root.b(i);
            if (c == null) {
                continue;
            }
            if (name.equals(c.bf())) {
                return c;
            }
            if (c instanceof k) {
                j found = a(name, (k) c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
