// Stand-in for the obfuscated Codename One UI layer: Resources, the resource bundle, read from the plain XML format below.
package com.codename1.l.h;

import com.codename1.l.p;
import com.codename1.l.t;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/*
 * Bundle format ("/quavemex.res.jpg", "/locale_<lang>.res" and a dev bundle): XML, root <resources>, children in any order:
 *   <theme name="Theme"> <prop key="Button.fgColor" value="ffffff"/> <prop key="Title.font" font="big"/>
 *       <prop key="Form.bgImage" image="bg.png"/> ... </theme>     theme keys as UIManager (l.f.g) describes;
 *       font= and image= name a <font> or <image> of the bundle; several themes, the first is the base.
 *   <image name="enterArrow.png" file="/images/enterArrow.png"/>   file: a PNG on the classpath
 *   <image name="spinnerBB" frames="5" time="100"/>                an animated image (Timeline) of frames of time ms
 *   <font name="big" face="0" style="1" size="16"/>                 a system font (size 8 small, 0 medium, 16 large)
 *   <font name="DINPro" file="DINPro.ttf" size="18" style="0"/>     a TrueType font, size in px
 *   <l10n name="Texts"> <lang code="en"> <text key="login" value="Sign in"/> ... </lang> ... </l10n>
 *   <form name="settingsForm" title="Sign in" [type="Dialog"] [uiid=] [layout=]>
 *       <component type="Label" name="phoneLabel" text="Phone" [uiid=] [icon="image name"] [layout=]
 *           [constraint="Center"] [group="radio group"] [selected="true"]> child components </component>
 *       <command name="Back" id="1"/> </form>
 *   type: Form, Dialog, Container, Label, Button, CheckBox, RadioButton, TextArea, TextField, List, ComboBox,
 *   SpanLabel, MultiButton, OnOffSwitch, BrowserComponent, or a class name with a no-argument constructor;
 *   layout: box-y, box-x, border, flow; constraint: the border layout's North, South, East, West, Center.
 */
public class d {
    private final List<String> themes = new ArrayList<String>();
    private final Map<String, Element> themeElements = new LinkedHashMap<String, Element>();
    private final Map<String, Element> forms = new LinkedHashMap<String, Element>();
    private final Map<String, String> imageFiles = new LinkedHashMap<String, String>();
    private final Map<String, Element> fonts = new LinkedHashMap<String, Element>();
    private final Map<String, Hashtable> texts = new LinkedHashMap<String, Hashtable>();
    private final Map<String, t> images = new LinkedHashMap<String, t>();
    private final Map<String, Element> timelines = new LinkedHashMap<String, Element>();

    d(InputStream in) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("bad resource bundle: " + e, e);
        } finally {
            in.close();
        }
        for (Element el : children(root, null)) {
            String name = el.getAttribute("name");
            if ("theme".equals(el.getTagName())) {
                themes.add(name);
                themeElements.put(name, el);
            } else if ("form".equals(el.getTagName())) {
                forms.put(name, el);
            } else if ("image".equals(el.getTagName()) && el.hasAttribute("frames")) {
                timelines.put(name, el);
            } else if ("image".equals(el.getTagName())) {
                imageFiles.put(name, el.getAttribute("file"));
            } else if ("font".equals(el.getTagName())) {
                fonts.put(name, el);
            } else if ("l10n".equals(el.getTagName())) {
                for (Element lang : children(el, "lang")) {
                    Hashtable table = new Hashtable();
                    for (Element text : children(lang, "text")) {
                        table.put(text.getAttribute("key"), text.getAttribute("value"));
                    }
                    texts.put(name + "/" + lang.getAttribute("code"), table);
                }
            }
        }
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
                list.add((Element) node);
            }
        }
        return list;
    }

    /** open(InputStream) */
    public static d c(InputStream in) throws IOException {
        return new d(in);
    }

    /** open(path): a bundle on the classpath. */
    public static d d(String path) throws IOException {
        InputStream in = d.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        return new d(in);
    }

    /** getL10N(id, locale): a copy of the texts, or null when the bundle has none for that language. */
    public Hashtable a(String id, String locale) {
        Hashtable table = texts.get(id + "/" + locale);
        return table == null ? null : new Hashtable(table);
    }

    // Uncertain role (a name list searched for a form name): decided as the names of the forms.
    public String[] b() {
        return forms.keySet().toArray(new String[0]);
    }

    /** The theme names, the base theme first. */
    public String[] c() {
        return themes.toArray(new String[0]);
    }

    /** getImage, or null when the bundle has no such image; a file that can't be read throws. */
    public synchronized t e(String name) {
        t image = images.get(name);
        String file = imageFiles.get(name);
        if (image == null && file != null) {
            try {
                image = t.b(d.class.getResourceAsStream(file.startsWith("/") ? file : "/" + file));
            } catch (IOException e) {
                throw new IllegalStateException("image " + name + " (" + file + "): " + e.getMessage(), e);
            }
            images.put(name, image);
        }
        Element timeline = timelines.get(name);
        if (image == null && timeline != null) {
            int time = Integer.parseInt(timeline.getAttribute("time"));
            com.codename1.l.a.b_2[] frames = new com.codename1.l.a.b_2[Integer.parseInt(timeline.getAttribute("frames"))];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new com.codename1.l.a.b_2(i * time, (i + 1) * time);
            }
            image = new com.codename1.l.a.g(frames);
            images.put(name, image);
        }
        return image;
    }

    /** getFont, or null when the bundle has no such font. */
    public p g(String name) {
        Element el = fonts.get(name);
        if (el == null) {
            return null;
        }
        int style = number(el, "style");
        if (el.hasAttribute("file")) {
            return p.a(name, el.getAttribute("file")).a(number(el, "size"), style);
        }
        return p.a(number(el, "face"), style, number(el, "size"));
    }

    private static int number(Element el, String attr) {
        String v = el.getAttribute(attr);
        return v.length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    /** getTheme(name): a new table each call, fonts and images resolved; null when there is no such theme. */
    public Hashtable h(String name) {
        Element el = themeElements.get(name);
        if (el == null) {
            return null;
        }
        Hashtable table = new Hashtable();
        for (Element prop : children(el, "prop")) {
            Object value = prop.hasAttribute("font") ? g(prop.getAttribute("font"))
                    : prop.hasAttribute("image") ? e(prop.getAttribute("image")) : prop.getAttribute("value");
            if (value != null) {
                table.put(prop.getAttribute("key"), value);
            }
        }
        return table;
    }

    /** The form entry named name, for UIBuilder. */
    Element form(String name) {
        return forms.get(name);
    }
}
