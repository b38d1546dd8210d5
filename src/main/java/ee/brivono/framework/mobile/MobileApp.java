package ee.brivono.framework.mobile;

import android.os.Build;

import com.codename1.l.k;
import com.codename1.l.m;
import com.codename1.l.n;
import com.codename1.l.r;
import com.codename1.l.s;
import com.codename1.l.t;

import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.menu.GraphicsBridge;
import ee.brivono.framework.mobile.menu.MenuRenderer;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.HttpClient;
import ee.brivono.framework.mobile.s.systembar.SystemBarMetrics;
import ee.brivono.framework.mobile.net.BoolListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class MobileApp {
    public static interface ThrowingRunnable {
        void run() throws Exception;
    }

    public static class ItemPosition {
        private int count;
        private int index;

        public ItemPosition(int count, int index) {
            super();
            this.count = count;
            this.index = index;
        }

        public int getCount() {
            return count;
        }

        public int getIndex() {
            return index;
        }
    }

    protected static class ExpandAnimation extends com.codename1.l.a.h {
        /**
         * This list is shared by all instances. Expansions register on their first frame, and only
         * the one at the front runs its animators, so they play one after another.
         */
        protected static final Vector animations = new Vector();
        private int animatedWidth, animatedHeight;
        private boolean started, finished;
        private com.codename1.l.a.f widthAnimator;
        private com.codename1.l.a.f heightAnimator;
        private int duration;
        private com.codename1.l.c.a_2 startSize;
        private com.codename1.l.c.a_2 savedSize;

        public ExpandAnimation(int duration) { 
            this.duration = duration;
        }

        @Override
        public void a() {
            com.codename1.l.j source = g();
            com.codename1.l.j destination = h();
            int finalWidth = destination.V();
            int finalHeight = destination.W();
            // A final value below 1 falls back to source.ac(). Otherwise the value is capped at
            // the final value. Example: finalWidth 300 with source.ac() 500 gives 300, and
            // finalWidth 0 gives 500.
            widthAnimator = com.codename1.l.a.f.d(finalWidth, finalWidth < 1 ? source.ac() : Math.min(finalWidth, source.ac()), duration);
            heightAnimator = com.codename1.l.a.f.d(finalHeight, finalHeight < 1 ? source.ad() : Math.min(finalHeight, source.ad()), duration);
            started = true;
        }

        /**
         * Returns null until a() has built both animators. The transition loop treats null as not
         * finished.
         */
        public com.codename1.l.a.f getActiveAnimator() {
            if (widthAnimator == null || heightAnimator == null) {
                return null;
            }
            return heightAnimator.h() > widthAnimator.h() ? heightAnimator : widthAnimator;
        }

        @Override
        public boolean c() {
            com.codename1.l.j destination = h();
            k parent = destination.af();
            // The animation ends if it was never started, or once it has run its animators and
            // both report e(). The saved sizes are restored once and cleared in finally, even if a
            // restore call throws. Removing this from animations lets the next registered
            // expansion begin.
            if (!started || (finished && widthAnimator.e() && heightAnimator.e())) {
                if (startSize != null) {
                    try {
                        destination.a(savedSize);
                        destination.c(startSize);
                        parent.aD();
                    } finally {
                        savedSize = null;
                        startSize = null;
                    }
                }
                synchronized (animations) {
                    animations.removeElement(this);
                }
                return false;
            }
            if (startSize == null) {
                // first frame: remember the layout sizes and register this animation
                animatedWidth = widthAnimator.g();
                animatedHeight = heightAnimator.g();
                destination.g(true);
                savedSize = destination.Y();
                destination.g(true);
                // savedSize is kept only when two reads after g(true) return the same instance.
                // Otherwise it stays null, and null is what gets restored at the end.
                if(destination.Y() != savedSize) {
                    savedSize = null;
                }
                startSize = new com.codename1.l.c.a_2(destination.V(), destination.W());
                synchronized (animations) {
                    animations.insertElementAt(this, animations.size());
                }
            } else {
                if (animations.isEmpty()) {
                    return false;
                }

                // only the first registered animation starts its animators
                if (!finished) {
                    if(animations.firstElement() == this) {
                        widthAnimator.c();
                        heightAnimator.c();
                        finished = true;
                        return true;
                    }
                    // A later expansion keeps returning true without advancing, holding its start
                    // size until it reaches the front of the list.
                    return true;
                }

                animatedWidth = widthAnimator.f();
                animatedHeight = heightAnimator.f();
            }

            destination.a(new com.codename1.l.c.a_2(animatedWidth, animatedHeight));
            parent.aD();
            parent.af().J();
            return true;
        }

        @Override
        public void a(s g) {
            // Nothing is drawn while either animated value is zero. This covers frames before the
            // first one has stored sizes.
            if (animatedWidth == 0 || animatedHeight == 0) {
                return;
            }

            com.codename1.l.j destComp = h();
            com.codename1.l.j sourceComp = g();
            k parent = destComp.af();
            g.a(parent.am() + parent.au(), parent.an() + parent.av(), parent.V(), parent.W());
            int x = destComp.am();
            int y = destComp.an();
            g.a(x, y, animatedWidth, animatedHeight);
            int xTranslate = x - sourceComp.Q() - sourceComp.ac() + animatedWidth;
            int yTranslate = y - sourceComp.R() - sourceComp.ad() + animatedHeight;
            // The translation is undone after painting the source, so later drawing on g is not
            // shifted.
            g.a(xTranslate, yTranslate);
            sourceComp.a(g);
            g.a(-xTranslate, -yTranslate);
        }
    }    
    /**
     * Screen widths for which skin images may be provided.
     */
    public static final int[] breakpoints = new int[]{240, 320, 360, 480, 640, 768, 1080, 1153, 1240};

    protected static class TaskNode {
        protected TaskNode next;
        protected ThrowingRunnable task;
    }    
    protected String[][] numpadKeys = new String[][] {
            new String[] {"1","2","3"},
            new String[] {"4","5","6"},
            new String[] {"7","8","9"},
            new String[] {"0","$Delete$","$OK$"}
    };

    protected String[][] decimalNumpadKeys = new String[][] {
            new String[] {"1","2","3"},
            new String[] {"4","5","6"},
            new String[] {"7","8","9"},
            new String[] {".","0","$Delete$"},
            new String[] {"$OK$"}
    };

    protected String[][] phoneNumpadKeys = new String[][] {
            new String[] {"1","2","3"},
            new String[] {"4","5","6"},
            new String[] {"7","8","9"},
            new String[] {"+","0","$Delete$"},
            new String[] {"$OK$"}
    };

    protected String[][] alphanumericKeys = new String[][] {
            new String[] {"0","1","2","3","4","5","6","7","8","9"},
            new String[] {"q","w","e","r","t","y","u","i","o","p"},
            new String[] {"a","s","d","f","g","h","j","k","l"},
            new String[] {"$Shift$","z","x","c","v","b","n","m","$Delete$"},
            new String[] {"-","$Space$","$OK2$"}
    };

    protected String[][] emailKeys = new String[][] {
            new String[] {"0","1","2","3","4","5","6","7","8","9"},
            new String[] {"q","w","e","r","t","y","u","i","o","p"},
            new String[] {"a","s","d","f","g","h","j","k","l"},
            new String[] {"$Shift$","z","x","c","v","b","n","m","$Delete$"},
            new String[] {"_","-","@",".","$OK2$"}
    };

    protected String[][] symbolKeys = new String[][] {
            new String[] {"[","]","{","}","#","%","*","="},
            new String[] {"<",">","(",")","&","@","+","-"},
            new String[] {":",";","_","$","\\","/","'","\""},
            new String[] {"$T9$",".",",","?","!","$Delete$"},
            new String[] {"$Mode$", "$Space$", "$OK2$"}
    };    
    private static String appName;
    private boolean destroyed = false;
    public static t splashImage;
    public static t backgroundImage;
    public static class GuardedPainter extends com.codename1.l.f.b_2 {
        protected boolean suppressed;
        public GuardedPainter(com.codename1.l.f.g m) {
            super(m);
        }

        @Override
        public void c(s g, com.codename1.l.ai c) {
            if(!suppressed) {
                super.c(g, c);
            }
        }
    }
    private static Action handler;    
    private int revision = 0;
    private final Object queueLock = new Object();
    private final TaskNode[] taskQueue = new TaskNode[2];
    private final int[] taskCounters = new int[2];
    /**
     * Flag indicating preference for verbose/debug logging.
     */
    private static boolean debugLogging = System.currentTimeMillis() < 10;

    private boolean running = false;    
    private String bottomTitle;
    private static Hashtable properties;        
    private String topTitle;
    private t iconLeft;
    private t iconCenter;
    private t iconRight;    
    private com.codename1.l.h.d localeBundle;
    private r currentForm;
    private com.codename1.l.h.e dataProvider;
    private String currentFormName;
    private static Class resourceClass = com.codename1.l.h.d.class;
    public MobileApp(com.codename1.l.h.e dataProvider, FormListener formListener, String pMap, String properties, boolean useTheme) {
        CallbackThread.startInstance();
        this.dataProvider = dataProvider;
        this.listener = formListener;
        String mappedCode = null;

        // properties holds "key:value" entries separated by ";". An entry that does not split into
        // exactly two tokens is ignored. The table is static, so each new engine replaces or
        // clears the one shared by all instances.
        if (properties != null && properties.length() > 0) {
            MobileApp.properties = new Hashtable();
            String[] entries = StringUtil.splitTokens(properties, ";");

            for (int i = 0; i < entries.length; i++) {

                String[] keyValue = StringUtil.splitTokens(entries[i], ":");

                if (keyValue.length == 2) {
                    MobileApp.properties.put(keyValue[0], keyValue[1]);
                }
            }
        } else {
            MobileApp.properties = null;
        }
        // Queued tasks run one at a time, in order. taskQueue[0] is the head and taskQueue[1] the
        // tail.
        queueThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TaskNode cnode = null;

                while (true) {
                    try {
                        while (true) {
                            synchronized (queueLock) {
                                // The head is unlinked only when the loop comes back after the
                                // task has run or failed, so a node stays at the head while its
                                // task runs. cnode survives the catch below, so a task that throws
                                // is skipped on the next pass, not run again.
                                if (cnode != null) {
                                    taskQueue[0] = cnode.next;
                                }

                                TaskNode node = taskQueue[0];

                                // An empty queue also clears the tail, so the next enqueueTask
                                // starts a new list instead of linking onto a finished node.
                                if (node == null) {
                                    taskQueue[1] = null;
                                    queueLock.wait();
                                }

                                cnode = taskQueue[0];
                            }

                            cnode.task.run();
                        }
                    } catch (InterruptedException ie) {
                        synchronized (queueLock) {
                            TaskNode next;
                            for (TaskNode node =
                                    taskQueue[0]; node != null; node = next) {
                                next = node.next;
                                node.next = null;
                            }

                            taskQueue[0] = null;
                            taskQueue[1] = null;
                        }

                        queueThread = null;
                        return;
                    } catch (Throwable err) {
                        err.printStackTrace();
                    }
                }
            }
        }, "TaskQueue");
        queueThread.start();
        formCache = new Hashtable();
        this.locale = getProperty("microedition.locale");

        if (locale != null) {
            // pMap holds "from1,from2:to" entries separated by ";". Each "from" is compared with
            // the whole locale string, such as "en-US". When several entries match, the last one
            // wins, because the scan does not stop.
            if (pMap != null && pMap.length() > 0) {
                String mappingTable = pMap;
                String[] entries = StringUtil.splitTokens(mappingTable, ";");

                for (int i = 0; i < entries.length; i++) {

                    String[] keyValue = StringUtil.splitTokens(entries[i], ":");

                    if (keyValue.length == 2) {
                        String mapFrom = keyValue[0];
                        String[] entries2 = StringUtil.splitTokens(mapFrom, ",");

                        for (int e = 0; e < entries2.length; e++) {
                            if (entries2[e].equals(locale)) {
                                mappedCode = keyValue[1];
                            }
                        }
                    }
                }
            }

            if (mappedCode != null) {
                locale = mappedCode;
            } else {
                // Without a mapping, only the language part is kept: "en-US" or "en_US" becomes
                // "en". A separator at index 0 does not count, so such a string is kept whole.
                int idx = locale.indexOf("-");

                if (idx < 0) {
                    idx = locale.indexOf("_");
                }

                if (idx > 0) {
                    locale = locale.substring(0, idx);
                }
            }
        }

        dataProvider.b(true);
        dataProvider.a(false);

        if (useTheme) {
            com.codename1.l.f.g uim = com.codename1.l.f.g.a();
            installTheme(uim, new MobileApp.GuardedPainter(uim), MobileApp.MenuForm.class);
        }
    }
    public int getRevision() {
        return revision;
    }

    /**
     * Bumping the revision makes every CancellableTask created before this call stale.
     */
    public void invalidate() {
        revision++;

        if (handler != null) {
            handler.perform();
        }
    }

    public static void setHandler(Action handler) {
        MobileApp.handler = handler;
    }    
    public static void setAppName(String pName) {
        appName = pName;
    }
    public static String getAppName() {
        return appName;
    }
    /**
     * On iOS the painter is installed but suppressed, so it paints nothing. The same 350 ms
     * transition is used in both directions.
     */
    public void installTheme(com.codename1.l.f.g uim, MobileApp.GuardedPainter pt, Class formClass) {
        uim.a(pt);

        if ("iOS".equals(getProperty("OS"))) {
            pt.suppressed = true;
        }

        if (formClass != null) {
            pt.a(formClass);
        }

        com.codename1.l.a.d trans = com.codename1.l.a.d.b(0, true, 350);
        pt.a(trans);
        pt.b(trans);
        n.d().a(2);
        com.codename1.l.aj.G(Integer.MAX_VALUE);
        com.codename1.l.an.M(false);                    
    }

    public boolean isStopped() {
        return (!isRunning());
    }

    public boolean isRunning() {
        return running;
    }
    private Thread queueThread;
    private Hashtable formCache;
    private String locale;
    private MobileApp.FormListener listener;

    public void enqueueTask(ThrowingRunnable task) {
        TaskNode node = new TaskNode();
        node.task = task;

        synchronized (queueLock) {
            TaskNode last = taskQueue[1];

            // A null tail means the queue is empty. notifyAll wakes the queue thread if it is
            // waiting.
            if (last == null) {
                taskQueue[0] = node;
                taskQueue[1] = node;
            } else {
                last.next = node;
                taskQueue[1] = node;
            }

            queueLock.notifyAll();
        }
    }

    public boolean syncPureTouch() {
        boolean pureTouch = n.d().o();
        com.codename1.l.f.c t = com.codename1.l.f.g.a().b();

        if (!pureTouch) {
            t.b(false);
        } else {
            if (com.codename1.l.f.g.a().a("pureTouchBool", true)) {
                n.d().e(true);
            }
        }

        return pureTouch;
    }

    public static String getUserAgent() {
        String manufacturer = Build.MANUFACTURER + " " + Build.MODEL;
        String platform = ("Android " + Build.VERSION.RELEASE) + " " + Build.DISPLAY;

        // The format is "<AppName> <AppVersion> (<maker> <model>; Android <release> <display>;
        // <locale>)". A missing property appears as "null".
        return getProperty("AppName") + " " + getProperty("AppVersion") + " (" + manufacturer + "; " + platform + "; " + getProperty("microedition.locale") + ")";
    }
    public boolean hasTransparentTitle() {
        boolean result;

        try {
            result = (Boolean) ConnectionManager.openConnection("now-ui:isWithTransparentTitle").run2(this);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
    public String resolveSkinPrefix(n dsp, String prefix, boolean minimal) {
        boolean iOS = "iOS".equals(getProperty("OS"));

        if (iOS) {
            int height = SystemBarMetrics.getStatusBarHeight();

            // On iOS, a status bar height of 132 or 88 returns a fixed prefix at once, skipping
            // every rule below.
            if (132 == height) {
                return "iPhoneX_3x_";
            }
            if (88 == height) {
                return "iPhoneXR_2x_";
            }
        }

        boolean isRegularIPad = false;

        try {
            isRegularIPad = (Boolean) ConnectionManager.openConnection("now-ui:isRegularIPad").run2(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With minimal, the prefix is "ios7_", or "ipadios7_" on a regular iPad. On other iOS
        // tablets with Use-Retina-iPad-Resolution set to "1", it becomes "retipad" plus that
        // prefix, or "retipad_" when the prefix is empty. An iOS phone whose A() is 1242 or more
        // gets "ios7_3x_" regardless of minimal. A failing iPad check counts as false.
        String dir = "";

        if (minimal) {
            dir = (isRegularIPad ? "ipad" : "") + "ios7_";
        }

        if (!isRegularIPad) {
            if (iOS) {
                if (dsp.T()) {
                    if ("1".equals(getProperty(prefix + "Use-Retina-iPad-Resolution"))) {
                        dir = "retipad" + (dir.length() > 0 ? dir : "_");
                    }
                } else {
                    if (dsp.A() >= 1242) {
                        dir = "ios7_3x_";
                    }
                }
            }
        }

        return dir;
    }
    /**
     * Returns the OS property up to its first space. A null property stays null.
     */
    public static String getOsName() {
        String osName = getProperty("OS");
        
        if (osName != null) {
            int idx = osName.indexOf(" ");
            if (idx > 0) {
                osName = osName.substring(0, idx);
            }
        }
        
        return osName;
    }

    public static String getProperty(String p) {
        return getPropertyOrDefault(p, null);
    }

    public static String getAppProperty(String p) {
        return getProperty(p);
    }

    /**
     * Returns a property of the application or system, or the given default.
     */
    public static String getPropertyOrDefault(String p, String def) {
        // The locale comes from the JVM default with "_" turned into "-", so "en_US" is reported
        // as "en-US". This key never reaches the display or system properties.
        if ("microedition.locale".equals(p)) {
            return Locale.getDefault().toString().replace('_', '-');
        }

        // Display properties take precedence over JVM system properties. def is returned only when
        // both are null.
        String s = n.d().a(p, null);

        if (s == null) {
            s = System.getProperty(p);
        }
        // Then the platform's X-Parking-* settings, where "" means none.
        if (s == null && headerSource != null && p.startsWith("X-Parking-")) {
            s = headerSource.getHeader(p.substring("X-Parking-".length()));
            if (s != null && s.length() == 0) {
                s = null;
            }
        }
        return s == null ? def : s;
    }

    private static ee.brivono.framework.mobile.data.HeaderSource headerSource;

    public static void setHeaderSource(ee.brivono.framework.mobile.data.HeaderSource source) {
        headerSource = source;
    }

    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
    }

    /**
     * Interrupting the queue thread ends it and drops pending tasks. destroyed also makes every
     * CancellableTask of this engine stale.
     */
    public void destroy() {
        Thread thread = this.queueThread;

        if (thread != null) {
            thread.interrupt();
        }
        CallbackThread.stopInstance();
        this.dataProvider = null;
        this.listener = null;
        this.destroyed = true;
    }

    public void shutdown() {
        destroy();
        n.d().M();
    }
    /**
     * Clears the form cache except for form. A null or uncached name empties it entirely.
     */
    public void retainOnly(String form) {
        Object f = null;

        if (form != null) {
            f = formCache.get(form);
        }

        formCache.clear();

        if (f != null) {
            formCache.put(form, f);
        }
    }

    public void loadTexts(String language, String pLanguage, boolean devBundle) {
        // A null language, or one shorter than two characters, keeps the locale found at
        // construction or set earlier.
        if (language != null && language.length() >= 2) {
            locale = language;
        }

        Hashtable texts = loadLocaleTexts(locale, pLanguage, devBundle);

        com.codename1.l.f.g uim = com.codename1.l.f.g.a();
        uim.d(texts);
    }

    // load the Localization texts
    public Hashtable loadLocaleTexts(String language, String pLanguage, boolean devBundle) {
        // Lookup order: first the dev bundle when devBundle is set. Then "/locale_<language>.res",
        // when language is not "en" and appears in the comma-separated pLanguage. Then the "Texts"
        // of localeBundle for language, and finally its "en" texts. Any other exception also falls
        // back to "en", so localeBundle must already be loaded.
        Hashtable texts = null;

        if (devBundle) {
            try {
                InputStream is = (InputStream) ConnectionManager.openConnection("now-ui:getAliasesInputStream").run2(StringUtil.cacheGet("appClassInstance"));
                if (is != null) {
                    try {
                        texts = com.codename1.l.h.d.c(is).a("Texts", language);
                    } finally {
                        HttpClient.closeQuietly(is, null);
                    }
                }
            } catch (Exception err) {
                System.out.println("dev bundle error: " + err);
            }
        }

        try {
            if (texts == null && !"en".equals(language) && pLanguage != null && pLanguage.length() > 0) {
                String[] langTable = StringUtil.splitTokens(pLanguage, ",");
                for (int i = 0; i < langTable.length && texts == null; i++) {
                    if (langTable[i].trim().equals(language)) {
                        try {
                            texts = com.codename1.l.h.d.d("/locale_" + language + ".res").a("Texts", language);
                        } catch (IOException err) {
                            texts = null;
                        }
                    }
                }
            }

            if (texts == null) {
                texts = localeBundle.a("Texts", language);
            }
            return texts == null ? localeBundle.a("Texts", "en") : texts;
        } catch (Exception err) {
        }
        return localeBundle.a("Texts", "en");
    }
    public boolean isStale(int rev) {
        return this.revision != rev || this.destroyed;
    }    
    public static String getOsPlatform() {
        String plat = getProperty("OS");
        int idx = plat.indexOf(" ");
        if (idx > 0) {
            plat = plat.substring(0, idx);
        }

        return plat;
    }

    public void loadResources(com.codename1.l.h.d rs, String pLanguage, String language, boolean devBundle) {

        if (rs == null) {
            return;
        }

        this.localeBundle = rs;

        loadTexts(language, pLanguage, devBundle);

        String[] resourceNames = rs.c();

        if (resourceNames == null || resourceNames.length == 0) {
            return;
        }

        // The base name is the first resource name up to its first space. If the name has no
        // space, the whole untrimmed name becomes the current form name; otherwise only the base
        // is used.
        String[] parts = StringUtil.splitLimited(resourceNames[0], " ", 2);
        String baseName = parts[0];

        if (baseName.equals(resourceNames[0].trim())) {
            currentFormName = resourceNames[0];
        } else {
            currentFormName = baseName;
        }

        com.codename1.l.f.g uim = com.codename1.l.f.g.a();
        log("Loading " + currentFormName);

        Hashtable form = rs.h(currentFormName);

        uim.a(form);
        String osPlatform = getOsPlatform();
        n display = n.d();

        // Overlays are applied in a fixed order: density, resolution, platform, small phone,
        // platform plus density, platform plus resolution, then model styles. On a shared key, the
        // last applied call writes last.
        String resolutionSuffix = null;
        String densitySuffix = null;

        // display.O() picks the suffixes. 10 gives "Low" and "VL"; 20 gives "Low"; 40 gives "High"
        // only when B() and A() both exceed 360; 50 gives "High" and "VH"; 60 or more gives "High"
        // and "HD". Any other value leaves both null.
        switch (display.O()) {
            case 10:
                resolutionSuffix = "VL";
                densitySuffix = "Low";
                break;

            case 20:
                densitySuffix = "Low";
                break;

            case 40:
                if (display.B() > 360 && display.A() > 360) {
                    densitySuffix = "High";
                }
                break;

            case 50:
                densitySuffix = "High";
                resolutionSuffix = "VH";
                break;
        }

        if (display.O() >= 60) {
            densitySuffix = "High";
            resolutionSuffix = "HD";
        }

        // image density update
        if (densitySuffix != null) {
            log("Checking " + baseName + " " + densitySuffix);
            Hashtable f = rs.h(baseName + " " + densitySuffix);
            if (f != null) {
                log("Loading " + baseName + " " + densitySuffix);
                applyStyles(f);
            }
        }

        // screen resolution code
        if (resolutionSuffix != null) {
            log("Checking " + baseName + " " + resolutionSuffix);
            Hashtable f = rs.h(baseName + " " + resolutionSuffix);
            if (f != null) {
                log("Loading " + baseName + " " + resolutionSuffix);
                applyStyles(f);
            }
        }

        log("Checking " + baseName + " " + osPlatform);
        Hashtable platformStyles = rs.h(baseName + " " + osPlatform);
        boolean tablet = n.d().T();

        if (platformStyles != null) {
            log("Loading " + baseName + " " + osPlatform);
            applyStyles(platformStyles);
        }

        // The "small phone" style is tried only on non-tablets whose display gave no density
        // suffix.
        if (!tablet) {
            if (densitySuffix == null) {
                applyStyle(baseName + " " + osPlatform + " small phone");
            }
        }

        if (densitySuffix != null) {
            applyStyle(baseName + " " + osPlatform + " " + densitySuffix);
        }

        // screen resolution code
        if (resolutionSuffix != null) {
            applyStyle(baseName + " " + osPlatform + " " + resolutionSuffix);
        }

        // special iPhone rules
        if ("iOS".equals(osPlatform)) {
            String iphoneType = null;
            // The pixel count is the product of both values, so portrait and landscape match
            // alike. Tablets at or below 1024 × 768 = 786432 are "iPad", and larger ones
            // "iPadRetina". Phones need an exact count such as 640 × 1136 = 727040; any other size
            // gets no model style.
            int iphoneScreenSize = display.B() * display.A();
            if (tablet) {
                if (iphoneScreenSize <= (1024 * 768)) {
                    iphoneType = "iPad";
                } else {
                    iphoneType = "iPadRetina";
                }
            } else {
                switch (iphoneScreenSize) {
                    case (640 * 1096):
                    case (640 * 1136):
                        iphoneType = "iPhone5";
                        break;
                    case (320 * 460):
                        iphoneType = "iPhone3";
                        break;
                    case (640 * 920):
                    case (640 * 960):
                        iphoneType = "iPhone4";
                        break;
                }
            }

            if (iphoneType != null) {
                applyStyle(baseName + " " + "iOS" + " " + iphoneType);
                boolean ios7;
                try {
                    ios7 = (Boolean) ConnectionManager.openConnection("now-ui:isIOS7").run2(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    ios7 = false;
                }
                // The " ios7" variant is applied on top of the model style, and only when the
                // reflective check returns true. A failing check counts as false.
                if (ios7) {
                    applyStyle(baseName + " " + "iOS" + " " + iphoneType + " ios7");
                }
            }
        }
    }

    private void applyStyle(String styleName) {
        log("Checking " + styleName);
        Hashtable f = localeBundle.h(styleName);
        if (f != null) {
            log("Style fix with " + styleName);
            applyStyles(f);
        }
    }

    private static void log(String msg) {
        if (debugLogging) {
            System.out.println(msg);
        }

    }

    /**
     * Merges features over the style table fetched for currentFormName and installs the result.
     * Keys in features override; all other keys keep their base values. Requires loadResources to
     * have set localeBundle and currentFormName.
     */
    public void applyStyles(Hashtable features) {
        Hashtable merged = localeBundle.h(currentFormName);
        Enumeration enu = features.keys();

        while (enu.hasMoreElements()) {
            Object key = enu.nextElement();
            merged.put(key, features.get(key));
        }

        com.codename1.l.f.g.a().b(merged);
    }

    public void flushEdt() {
        final Runnable empty = new Runnable() {
            @Override
            public void run() {
            }
        };

        final n display = n.d();

        if (display.h()) {
            display.d(new Runnable() {
                @Override
                public void run() {
                    UiUtils.runOnUiThreadSafe(empty);
                }
            });
        } else {
            UiUtils.runOnUiThreadSafe(empty);
        }
    }

    public void cacheForm(String formId, r f) {
        formCache.put(formId, f);
    }

    /**
     * Does a linear scan over localeBundle.b(), so loadResources must have run first.
     */
    public boolean hasForm(String formName) {
        String[] m = this.localeBundle.b();
        
        for (int i = 0; i < m.length; i++) {
            
            if (m[i].equals(formName)) {
                return true;
            }
        }
        return false;
    }

    public r getForm(String formId) {
        return findForm(formId, true);
    }

    public r findForm(String formId) {
        return getForm(formId);
    }

    public r findForm(String formId, boolean create) {
        return loadForm(formId, create, false);
    }


    /**
     * forceLoad reloads even a cached form, while allowLookup only creates one when none is
     * cached. Each load attaches a new listener that later calls J() on the form, and the loaded
     * form replaces the cached entry.
     */
    public r loadForm(final String formId, boolean allowLookup, boolean forceLoad) {
        r cached = (r) formCache.get(formId);

        if ((cached == null && allowLookup) || forceLoad) {
            final r[] result = new r[1];

            callSerially(new Runnable() {
                @Override
                public void run() {
                    r f = (r) dataProvider.a(
                            localeBundle, formId);
                    result[0] = f;
                }
            });
            cached = result[0];
            final r formRef = cached;
            cached.i(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 ev) {
                    n.d().a(new Runnable() {
                        @Override
                        public void run() {
                            formRef.J();
                        }
                    });
                }
            });
            formCache.put(formId, cached);
        }

        return cached;
    }

    public r getPlatformForm() {
        return n.d().y();
    }

    public com.codename1.l.a.f resolveAnimator(com.codename1.l.a.h trans) {
        if(trans instanceof ExpandAnimation) {
            ExpandAnimation ea = (ExpandAnimation)trans;
            return ea.getActiveAnimator();
        } else {
            com.codename1.l.a.d reg = (com.codename1.l.a.d)trans;
            return reg.f();
        }
    }

    public r waitForForm() {
        // Polls every 50 ms until the platform form is neither null nor an m. An interrupt returns
        // null, which callers take as a reason to stop.
        final r[] r = new r[]{getPlatformForm()};

        if (r[0] == null || r[0] instanceof m) {
            Runnable r1 = new Runnable() {
                @Override
                public void run() {
                    while (r[0] == null || r[0] instanceof m) {
                        try {
                            Thread.sleep(50);
                            r[0] = getPlatformForm();
                        } catch (InterruptedException er) {
                            r[0] = null;
                            return;
                        }
                    }
                }
            };


            if (n.d().h()) {
                n.d().d(r1);
            } else {
                r1.run();
            }
        }

        return r[0];
    }

    public void showForm(final r stateMachine) {
        final n display = n.d();

        final Runnable action = new Runnable() {
            @Override
            public void run() {
                // An m on display is waited out and the check repeats. If the wait is interrupted,
                // the form is not shown.
                while (true) {
                    r cd = display.y();

                    if (cd == stateMachine) {
                        listener.beforeShow(stateMachine);
                        stateMachine.bM();
                        listener.afterShow(stateMachine);
                        break;
                    } else if (cd instanceof m) {
                        if (waitForForm() == null) {
                            return;
                        }
                    } else {
                        // currentForm records the form now shown (not an m).
                        currentForm = stateMachine;
                        listener.beforeShow(stateMachine);
                        stateMachine.bM();
                        listener.afterShow(stateMachine);
                        break;
                    }
                }
            }
        };

        if (display.h()) {
            action.run();
        } else {
            display.c(action);
        }
    }

    public void showFormNamed(String name) {
        showForm(getForm(name));
    }

    /**
     * Shows the named form and returns it, so the caller can set it up further.
     */
    public r showComponentForm(String name) {
        r form = getForm(name);
        showForm(form);
        return form;
    }

    /**
     * Drops the named form from the cache, so the next getForm builds it anew.
     */
    public void releaseForm(String name) {
        formCache.remove(name);
    }

    /**
     * Closes the progress dialog when one is on screen. The wait argument is the poll interval
     * of the caller; the dialog is closed at once.
     */
    public void hideProgress(int waitMs) {
        r shown = getPlatformForm();
        if (shown instanceof m) {
            ((m) shown).bO();
        }
    }

    /**
     * The engine keeps no back stack of its own (only getCurrentForm, the form shown before the
     * current one, which callers still read after a reset), so there is nothing to clear.
     */
    public void resetNavigation() {
    }

    /**
     * Associates this installation with the URL scheme that opens the app. On Android the
     * manifest declares the scheme, so nothing is registered at run time.
     */
    public void registerApplication(String appId, String url) {
    }

    public void showForm(String name) {
        showFormNamed(name);
    }

    public r getCurrentForm() {
        return currentForm;
    }

    public interface FormListener {

        void beforeShow(r f);

        void afterShow(r f);
    }

    public void showFormAnimated(r form, String overlayName,
            int animation, int overlayAnimation, boolean keep, boolean serial) {
        showFormTransition(form, null, overlayName, null, animation, 0, overlayAnimation, keep, serial);
    }

    public void showFormAnimatedNamed(String formName, String overlay,
            int animation, int overlayAnimation, boolean keep, boolean serial) {
        showFormTransition(null, formName, overlay, null, animation, 0, overlayAnimation, keep, serial);
    }

    public static void requestCameraAccess(BoolListener bl) {
        try {
            ConnectionManager.openConnection("now-ui:requestCameraAccess").run2(bl);
        } catch (Exception e) {
            StringUtil.printError("requestCameraAccessEx", e);
        }
    }

    /**
     * The form is shown directly unless an attached overlay or newFormDiv is involved. In that
     * case a queued task swaps the overlay out, shows the form, brings newFormDiv in and finally
     * handles the overlay.
     */
    protected void showFormTransition(final r form, final String formName, final String overlayDiv, final String newFormDiv, final int inOverlayAnimation, final int outNewFormAnimation, final int overlayAnimation, final boolean keep, final boolean serial) {

        // Tickets keep transitions in order. taskCounters[0] is the next ticket to hand out, and
        // taskCounters[1] is the ticket whose turn it is. Every ticket must advance
        // taskCounters[1] exactly once: when the transition runs inline, when its queued task
        // finishes or throws, or when it returns early. A ticket that never advances it blocks
        // every later serial call. Non-serial calls take tickets too, so serial calls also wait
        // behind them.
        synchronized (taskCounters) {
            int ticket = taskCounters[0]++;

            if (serial) {
                // on the EDT the call is dropped instead of waiting for earlier transitions
                if (taskCounters[1] < ticket && n.d().h()) {
                    // On the EDT a serial call that is not yet due is dropped instead of waiting.
                    // The lock is still held and this ticket is the newest one, so handing it back
                    // leaves no gap in the sequence.
                    taskCounters[0]--;
                    return;
                }

                while (taskCounters[1] < ticket) {
                    try {
                        // wait(25) releases the lock so finishing transitions can advance
                        // taskCounters[1]. The timeout makes the loop recheck on its own, because
                        // nothing here notifies on taskCounters.
                        taskCounters.wait(25);
                    } catch (InterruptedException e) {
                        taskCounters[1]++;
                        return;
                    }
                }
            }
        }
        boolean ok = false;

        try {
            final r resolvedForm = waitForForm();

            if (resolvedForm == null) {
                return;
            }

            final com.codename1.l.j overlay;

            if (overlayDiv == null || resolvedForm == null) {
                overlay = null;
            } else {
                overlay = dataProvider.a(overlayDiv, resolvedForm);
            }

            if (newFormDiv == null && (overlay == null || overlay.af() == null)) {
                showForm(form == null ? getForm(formName) : form);
            } else {
                enqueueTask(new ThrowingRunnable() {
                    @Override
                    public void run() throws Exception {
                        try {
                            boolean overlayWasSurvivor = false;

                            if (overlay != null) {
                                overlayWasSurvivor = overlay.aY();

                                if (overlayWasSurvivor) {
                                    overlay.p(false);

                                    if (isNotReplaced(overlay)) {
                                        overlay.aD();
                                    }
                                }

                                flushEdt();
                                callSerially(new Runnable() {
                                    @Override
                                    public void run() {
                                        replaceWithInvisible(overlay, inOverlayAnimation, overlayAnimation);
                                    }
                                });
                            }

                            r finalForm =
                                    form == null ? getForm(formName) : form;

                            if (overlay != null) {
                                // This blocks the queue thread, polling every 25 ms, until
                                // overlay.af() returns null. Later queued tasks wait behind it.
                                while (overlay.af() != null) {
                                    Thread.sleep(25);
                                }
                            }

                            showForm(finalForm);
                            flushEdt();

                            if (newFormDiv != null) {
                                final com.codename1.l.j newContainer =
                                        dataProvider.a(newFormDiv, finalForm);

                                final com.codename1.l.a.h anim =
                                        replaceComponent(newContainer, outNewFormAnimation, overlayAnimation);

                                if (anim != null) {
                                    // This polls until the container has a parent and its animator
                                    // reports e(). A null animator keeps the loop going.
                                    while (true) {
                                        if (newContainer.af() != null) {
                                            com.codename1.l.a.f transAnim = resolveAnimator(anim);

                                            if (transAnim != null && transAnim.e()) {
                                                break;
                                            }
                                        }

                                        Thread.sleep(25);
                                    }
                                }
                            }

                            // With keep false the overlay is put back with a duration of -1, so no
                            // transition is used.
                            if (!keep && overlay != null) {
                                replaceComponent(overlay, 0, -1);
                            }

                            // The overlay's p() flag is cleared for the swap and set back only on
                            // the success path.
                            if (overlayWasSurvivor) {
                                overlay.p(true);
                            }

                            final r shown = finalForm;
                            callSerially(new Runnable() {
                                @Override
                                public void run() {
                                    shown.J();
                                }
                            });
                        } catch (Throwable err) {
                            // The counter advances on failure as well as success. The rethrown
                            // error reaches the queue thread, which prints it and moves on.
                            synchronized (taskCounters) {
                                taskCounters[1]++;
                            }

                            throw err;
                        }

                        synchronized (taskCounters) {
                            taskCounters[1]++;
                        }
                    }
                });
                ok = true;
            }
        } finally {
            // ok is set only after the task is queued. Every other exit releases the ticket here,
            // including the early return for a null form and the direct showForm path.
            if (!ok) {
                synchronized (taskCounters) {
                    taskCounters[1]++;
                }
            }
        }
    }

    public static void callSerially(final Runnable r) {
        final n display = n.d();

        if (display.h()) {
            r.run();
        } else {
            display.c(r);
        }
    }

    /**
     * The placeholder size depends on the animation code. Codes 1 and 3 zero the first value, 5
     * and 7 zero the second, 2, 4, 6 and 8 keep both, and any other code zeroes both. A zero in
     * either value later makes replaceComponent restore with an ExpandAnimation instead of a
     * slide.
     */
    protected com.codename1.l.j createInvisibleCopy(int inputAnimation, com.codename1.l.j c) {
        com.codename1.l.j result = new com.codename1.l.v();
        result.h(c.bf() + "_INVIS_");
        result.b("$original$", c);
        result.e(false);

        com.codename1.l.f.e border = result.aL();
        border.b(0, 0, 0, 0);
        border.a(0, 0, 0, 0);
        border.h(0);

        switch (inputAnimation) {
            case 1:
            case 3:
                result.a(new com.codename1.l.c.a_2(0, c.W()));
                break;
            case 2:
            case 4:
                result.a(new com.codename1.l.c.a_2(c.V(), c.W()));
                break;
            case 5:
            case 7:
                result.a(new com.codename1.l.c.a_2(c.V(), 0));
                break;
            case 6:
            case 8:
                result.a(new com.codename1.l.c.a_2(c.V(), c.W()));
                break;
            default:
                result.a(new com.codename1.l.c.a_2(0, 0));
                break;
        }

        return result;
    }

    /**
     * Codes 1 to 8 map in pairs onto four transitions. Any other code yields null, and the
     * component is then replaced without animation.
     */
    protected com.codename1.l.a.h createTransition(int in, int duration) {
        switch (in) {
            case 1:
            case 2:
                return com.codename1.l.a.d.b(0, true, duration);
            case 3:
            case 4:
                return com.codename1.l.a.d.b(0, false, duration);
            case 5:
            case 6:
                return com.codename1.l.a.d.b(1, false, duration);
            case 7:
            case 8:
                return com.codename1.l.a.d.b(1, true, duration);
            default:
                return null;
        }
    }

    public boolean isNotReplaced(com.codename1.l.j component) {
        // true while no placeholder has been swapped in for the component
        return component.e("replaced") == null;
    }

    /**
     * Reverses replaceWithInvisible: puts the component back in place of its placeholder and
     * clears "replaced". Returns the transition used, or null if there was none or the component
     * was not replaced.
     */
    public com.codename1.l.a.h replaceComponent(final com.codename1.l.j component, final int in, final int duration) {
        if (component == null) {
            return null;
        }

        final com.codename1.l.a.h[] hs = new com.codename1.l.a.h[1];

        callSerially(new Runnable() {
            @Override
            public void run() {
                com.codename1.l.j isReplaced = (com.codename1.l.j) component.e("replaced");

                if (isReplaced != null) {
                    com.codename1.l.a.h anim = null;

                    if (duration == -1) {
                        isReplaced.af().b(isReplaced, component, null);
                    } else {

                        if (isReplaced.V() == 0 || isReplaced.W() == 0) {
                            // zero-sized placeholder: animate the size instead
                            anim = new ExpandAnimation(duration);
                        } else {
                            anim = createTransition(in, duration);
                        }

                        isReplaced.af().b(isReplaced, component, anim);
                    }

                    component.b("replaced", null);

                    hs[0] = anim;
                } else {
                    hs[0] = null;
                }
            }
        });

        return hs[0];
    }

    /**
     * Swaps component for an invisible placeholder and records the placeholder under "replaced";
     * the placeholder points back through "$original$". Nothing happens if the component is
     * already replaced or has no parent. A duration of -1 swaps without a transition.
     */
    public com.codename1.l.a.h replaceWithInvisible(final com.codename1.l.j component, final int in, final int duration) {
        if (component == null) {
            return null;
        }

        com.codename1.l.a.h anim = null;

        if (((com.codename1.l.j) component.e("replaced")) == null && component.af() != null) {
            com.codename1.l.j cmp = createInvisibleCopy(in, component);

            if (duration == -1) {
                component.af().b(component, cmp, null);
            } else {
                anim = createTransition(in, duration);
                component.af().b(component, cmp, anim);
            }
            component.b("replaced", cmp);
            return anim;
        }
        return null;
    }

    /**
     * Falls back to the placeholder named name + "_INVIS_" and returns its "$original$", so
     * lookups still find components that are swapped out.
     */
    public com.codename1.l.j findComponent(String name, k parent) {
        com.codename1.l.j found = dataProvider.a(name, parent);

        if (found == null) {
            found = dataProvider.a(name +
                    "_INVIS_", parent);

            if (found == null) {
                return null;
            }
            return (com.codename1.l.j) (found.e("$original$"));
        }

        return found;
    }

    public k findContainer(String name, k parent) {
        return (k) findComponent(name, parent);
    }

    public com.codename1.l.v findLabel(String name, k parent) {
        return (com.codename1.l.v) findComponent(name, parent);
    }

    public com.codename1.l.ai findList(String name, k parent) {
        return (com.codename1.l.ai) findComponent(name, parent);
    }

    public com.codename1.l.aj findSpinner(String name, k parent) {
        return (com.codename1.l.aj) findComponent(name, parent);
    }

    public com.codename1.l.v findTable(String name, k parent) {
        return (com.codename1.l.v) findComponent(name, parent);
    }

    public com.codename1.l.d_2 findRadio(String name, k parent) {
        return (com.codename1.l.d_2) findComponent(name, parent);
    }

    public com.codename1.l.h_2 findScroll(String name, k parent) {
        return (com.codename1.l.h_2) findComponent(name, parent);
    }

    public com.codename1.l.g_2 findStaticLabel(String name, k parent) {
        return (com.codename1.l.g_2) findComponent(name, parent);
    }

    public com.codename1.l.aj findTextField(String name, k parent) {
        return (com.codename1.l.aj) findComponent(name, parent);
    }

    public com.codename1.l.ai findTextArea(String name, k parent) {
        return (com.codename1.l.ai) findComponent(name, parent);
    }

    public com.codename1.l.d_2 findButton(String name, k parent) {
        return (com.codename1.l.d_2) findComponent(name, parent);
    }

    public com.codename1.l.g_2 findCheckBox(String name, k parent) {
        return (com.codename1.l.g_2) findComponent(name, parent);
    }

    public com.codename1.l.h_2 findComboBox(String name, k parent) {
        return (com.codename1.l.h_2) findComponent(name, parent);
    }

    public com.codename1.l.h_2 findCombo(String name, k parent) {
        return findComboBox(name, parent);
    }

    public com.codename1.l.w findFormList(String name, k parent) {
        return (com.codename1.l.w) findComponent(name, parent);
    }

    public k findFormContainer(String name, k parent) {
        return findContainer(name, parent);
    }

    public com.codename1.l.d_2 findFormButton(String name, k parent) {
        return findButton(name, parent);
    }

    public com.codename1.l.ai findFormLabel(String name, k parent) {
        return findTextArea(name, parent);
    }

    /**
     * A component counts as shown while no invisible placeholder stands in its place.
     */
    public boolean isShown(com.codename1.l.j component) {
        return isNotReplaced(component);
    }

    public void handleEvent(String target, String data) throws Exception {
    }

    public String getPreference(String varName) {
        return com.codename1.l.f.g.a().c(varName, "");
    }

    /**
     * A null map falls back to the stored preference, which defaults to empty. A key missing from
     * a given map gives an empty string.
     */
    public String getTextOrEmpty(String id, Hashtable map) {
        if (map == null)  {
            return getPreference(id);
        }

        String t = (String) map.get(id);
        if (t == null) {
            return "";
        }
        return t;
    }

    //Convert Image to Binding
    public Binding loadSkin(String resName) {
        t re = loadResource(resName);

        if (re == null) {
            return null;
        }

        return new Binding(re, resName);
    }

    public t loadResource(String name) {
        return localeBundle.e(name);
    }

    /** A class-path image, else the bundle's (an animated one such as the spinner lives only there). */
    public t getImage(String name) {
        t raw = loadRawImage(name);
        return raw != null ? raw : loadResource(name);
    }

    public t loadImage(String name) {
        return loadRawImage(name);
    }

    /**
     * Images and other files lie at the root of the class path: loadScaledSkin reads "/data/x" as
     * "/x", so the path to put before "/name" is empty.
     */
    public static String getResourcePath() {
        return "";
    }

    public t loadRawImage(String skinName) {
        try {
            InputStream is = n.d().a(resourceClass, skinName);

            if (is == null) {
                return null;
            }

            try {
                return t.b(is);
            } finally {
                HttpClient.closeQuietly(is, null);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public t loadScaledImage(String skinName, String altPrefix, String postfix, boolean subdirOnDevice, boolean scaleImage) {
        LabeledTarget result = loadScaledSkin(skinName, altPrefix, postfix, subdirOnDevice, scaleImage);

        if (result != null) {
            return result.getTarget();
        }

        return null;
    }

    public LabeledTarget loadScaledSkin(String skinName, String altPrefix, String postfix, boolean subdirOnDevice, boolean scaleImage) {
        String skinSrc = skinName;
        // substring(5) keeps the slash, so "/data/skin_" becomes "/skin_". Each candidate is that
        // prefix plus the breakpoint plus postfix.
        if (skinSrc.startsWith("/data/")) {
            skinSrc = skinSrc.substring(5);
        }

        String orig = skinSrc;
        InputStream is = null;

        // we only need to rotate tall cropped images when SubdirOnDevice is true
        int w = getScreenWidth();
        int h = getScreenHeight();

        int pos;
        boolean rotate = false;
        boolean altImage = false;

        // pos becomes the index of the first breakpoint above the screen width. With
        // subdirOnDevice it stops earlier, at the first breakpoint above the height, and marks the
        // image for rotation. For w 800 and h 480 that is 640 at index 4 with rotate set, so the
        // search then starts at 480.
        for (pos = 0; pos < breakpoints.length; pos++) {
            if (breakpoints[pos] > w) {
                break;
            }

            if (subdirOnDevice) {
                if (breakpoints[pos] > h) {
                    rotate = true;
                    break;
                }
            }
        }

        // allow for the next smaller skin size
        pos = Math.max(0, pos - 1);

        t image = null;

        for (int i = 0; i < breakpoints.length; i++) {
            try {
                // Candidates are tried from pos up to the largest breakpoint, then from pos - 1
                // down to the smallest. For w 400 without subdirOnDevice, pos is 2, giving 360,
                // 480, 640, 768, 1080, 1153, 1240, 320, 240. For w of 1240 or more, pos is 8 and
                // the order runs from 1240 downward.
                int index = (i + pos) % breakpoints.length;

                if (index < pos) {
                    index = (pos - index) - 1;
                }

                String bp = "" + breakpoints[index];

                skinSrc = orig + bp + postfix;
                log("Checking " + skinSrc);
                is = n.d().a(resourceClass, skinSrc);

                if (is != null) {
                    try {
                        image = t.b(is);
                    } finally {
                        HttpClient.closeQuietly(is, null);
                    }

                    // A stream that opens but does not decode ends the search with no image;
                    // further sizes are not tried. An exception, by contrast, is swallowed and the
                    // next candidate is tried.
                    if (image == null) {
                        skinSrc = null;
                    }
                    break;
                } else {
                    // The altPrefix name is tried only in rotate mode, and only after the plain
                    // name at the same breakpoint was missing.
                    if (rotate && altPrefix != null) {
                        skinSrc = orig + altPrefix + bp + postfix;
                        log("Checking " + skinSrc);

                        is = n.d().a(resourceClass, skinSrc);

                        if (is != null) {
                            try {
                                image = t.b(is);
                            } finally {
                                HttpClient.closeQuietly(is, null);
                            }

                            if (image == null) {
                                skinSrc = null;
                            }
                            altImage = true;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        if (image != null) {
            int iWidth = image.k();
            int iHeight = image.j();

            // A rotate image wider than tall is rebuilt tile by tile. Squares of side iHeight are
            // taken along the width, passed through a(270), and drawn back at the same xPos. For
            // iWidth 1000 and iHeight 400, tiles start at 0, 400 and 800. The last tile has only
            // 200 columns left, so it goes through the iHeight-square pixel buffer.
            if (rotate && iHeight < iWidth) {
                t i = t.d(iWidth, iHeight);
                int xPos = 0;

                while (xPos < iWidth) {
                    int remaining = iWidth - xPos;
                    t sub;

                    if (remaining < iHeight) {
                        com.codename1.l.ab rgb =
                                new com.codename1.l.ab(new int[iHeight * iHeight], iHeight, iHeight);
                        image.a(rgb, 0, 0, 0, xPos, iHeight, remaining);

                        t subImage = t.d(iHeight, iHeight);
                        subImage.i().a(rgb, 0, 0);
                        sub = subImage.a(270);
                    } else {
                        t subImg =
                                image.a(0, xPos, iHeight, iHeight, true).a(
                                270);
                        sub = subImg;
                    }

                    i.i().a(sub, xPos, 0);

                    xPos += iHeight;
                }

                image = i;
            }

            // should we scale this image to fit the screen width?
			if (scaleImage && !altImage && image.j() != w) {
				image = image.b(w);
			} else if (scaleImage && altImage && image.k() != h) {
				image = image.c(h);
			}            
        }

        if (image == null) {
            return null;
        }

        return new LabeledTarget(image, skinSrc);
    }

    public void setSoftkeys(String bottomTitle, String topTitle, t icon1,
                            t icon2, t icon3) {
        this.topTitle = bottomTitle;
        this.bottomTitle = topTitle;
        this.iconLeft = icon1;
        this.iconCenter = icon2;
        this.iconRight = icon3;
        r top = n.d().E();

        if (top == null && syncPureTouch()) {
            applySoftkeys();
        }
    }

    public void applySoftkeys() {
        n.d().b(buildSoftkeys());
    }

    /**
     * Layout mode 5 opens on letters, followed by digits and then symbols.
     */
    public VirtualKeyboard buildSoftkeys() {
        return new VirtualKeyboard(topTitle, bottomTitle, iconLeft,
                iconCenter, iconRight, 5);
    }

    public int getScreenWidth() {
        return n.d().A();
    }

    public int getScreenHeight() {
        return n.d().B();
    }

    public void setTitle(String title) {
        n.d().b(title);
    }

    public static String getEmptyString() {
        return "";
    }

    public static class MenuForm extends com.codename1.l.x {
        static boolean liftMenu;
        static boolean hideIcons;
        static boolean clearBorders;
        com.codename1.l.c.a_2 menuSize;

        @Override
        protected com.codename1.l.j a(Vector vector) {
            com.codename1.l.j cmp = super.a(vector);
            if (cmp != null && cmp instanceof k) {
                k container = (k) cmp;
                int maxWidth = 0;
                int maxHeight = 0;
                for (int i = 0; i < vector.size(); i++) {
                    cmp = container.b(i);
                    com.codename1.l.d_2 button = (com.codename1.l.d_2) cmp;
                    button.t(com.codename1.l.f.g.a().b().x() ? 1 : 3);
                    if (hideIcons) {
                        button.e((t) null);
                        button.b((t) null);
                        button.c((t) null);
                        button.d((t) null);
                    }
                    com.codename1.l.f.e style = cmp.aN();
                    com.codename1.l.c.a_2 size = cmp.Y();
                    maxWidth = Math.max(maxWidth, size.b() + style.c(false, 0) + style.c(false, 2));
                    maxHeight = Math.max(maxHeight, size.a() + style.c(false, 1) + style.c(false, 3));
                }
                if (maxWidth > 0) {
                    if (clearBorders) {
                        cmp.aN().a(com.codename1.l.f.a_2.e());
                        cmp.aO().a(com.codename1.l.f.a_2.e());
                        cmp.aM().a(com.codename1.l.f.a_2.e());
                    }
                    maxWidth *= vector.size();
                    container.a(new com.codename1.l.d.b_2(2));
                }
                menuSize = new com.codename1.l.c.a_2(maxHeight, maxWidth);
                com.codename1.l.f.e style = container.aN();
                style.a(0, 0, 0, 0);
                style.b(0, 0, 0, 0);
                style.h(0);
                return container;
            }
            return cmp;
        }

        @Override
        protected com.codename1.l.d_2 g(com.codename1.l.i_2 cmd) {
            // Commands are built as MenuButton instances only when N() is 4.
            if (n.d().N() != 4) {
                return super.g(cmd);
            }
            MenuButton button = new MenuButton(cmd);
            button.u(true);
            button.t(2);
            button.A(false);
            button.a_("TouchCommand");
            return button;
        }

        @Override
        protected com.codename1.l.i_2 a(m dialog) {
            if (menuSize != null) {
                k title = dialog.bG();
                k content = dialog.bB();
                content.a_("MenuContent");
                com.codename1.l.f.e titleStyle = title.aN();
                com.codename1.l.f.e contentStyle = content.aN();
                int screenWidth = n.d().A();
                int screenHeight = n.d().B();
                if (liftMenu) {
                    dialog.cF();
                }
                int menuHeight = menuSize.a();
                int side = 0;
                int totalHeight = menuHeight + titleStyle.b(false, 1) + titleStyle.b(false, 3) + titleStyle.c(false, 1) + titleStyle.c(false, 3) + contentStyle.b(false, 1)
                        + contentStyle.b(false, 3) + contentStyle.c(false, 1) + contentStyle.c(false, 3);
                int totalWidth = menuSize.b() + titleStyle.b(false, 0) + titleStyle.b(false, 2) + titleStyle.c(false, 0) + titleStyle.c(false, 2) + contentStyle.b(false, 0)
                        + contentStyle.b(false, 2) + contentStyle.c(false, 0) + contentStyle.c(false, 2);
                String position = com.codename1.l.f.g.a().b("NOWMenuPosition", "bottom");
                int speed = com.codename1.l.f.g.a().a("transitionSpeedInt", 250);
                com.codename1.l.a.d transitionIn;
                com.codename1.l.a.d transitionOut;
                int bottom;
                int top;
                if ("bottom".equalsIgnoreCase(position)) {
                    transitionIn = com.codename1.l.a.d.a(1, true, speed, true);
                    transitionOut = com.codename1.l.a.d.a(1, false, speed, true);
                    int barHeight = Y().b();
                    if (liftMenu) {
                        bottom = barHeight;
                    } else {
                        bottom = 0;
                    }
                    top = screenHeight - barHeight - totalWidth;
                } else {
                    transitionIn = com.codename1.l.a.d.a(0, true, speed, true);
                    transitionOut = com.codename1.l.a.d.a(0, false, speed, true);
                    side = Math.min(screenWidth / 10, Math.max(0, (screenWidth - totalHeight) / 2));
                    bottom = Math.max(0, (screenHeight - totalWidth) / 2);
                    top = bottom;
                }
                dialog.a(transitionIn);
                dialog.b(transitionOut);
                dialog.J();
                return dialog.a(top, bottom, side, side, false);
            }
            return super.a(dialog);
        }

        @Override
        public void bG() {
            // The mode is forced to 3 only for super.bG() and restored in finally, even if it
            // throws.
            int previousMode = n.d().N();
            try {
                n.d().i(3);
                super.bG();
            } finally {
                n.d().i(previousMode);
            }
        }

        public static void updateMenu(r form, String selectedCommand, String removedCommand) {
            updateMenu(form, selectedCommand, removedCommand, null);
        }

        public static void selectMenuItem(r form, String selectedCommand, String removedCommand) {
            updateMenu(form, selectedCommand, removedCommand);
        }

        public static void updateMenu(r form, String selectedCommand, String removedCommand, String[] hiddenCommands) {
            com.codename1.l.j focused = form.cH().bz();
            if (focused != null) {
                // A null selectedCommand deselects every MenuButton next to the focused component.
                if (selectedCommand == null) {
                    k parent = focused.af();
                    int count = parent.by();
                    for (int i = 0; i < count; i++) {
                        com.codename1.l.j child = parent.b(i);
                        if (child != null && child instanceof MenuButton) {
                            ((MenuButton) child).setSelected(false);
                        }
                    }
                    parent.x();
                } else if (focused instanceof com.codename1.l.d_2 && selectedCommand.equals(((com.codename1.l.d_2) focused).F().b())) {
                    ((MenuButton) focused).setSelected(true);
                } else {
                    k parent = focused.af();
                    int count = parent.by();
                    for (int i = parent.t(focused) + 1; i > 0 && i < count; i++) {
                        com.codename1.l.j child = parent.b(i);
                        if (child != null && child instanceof MenuButton && selectedCommand.equals(((com.codename1.l.d_2) child).F().b())) {
                            ((MenuButton) child).setSelected(true);
                        } else if (child instanceof MenuButton) {
                            ((MenuButton) child).setSelected(false);
                        }
                    }
                    parent.x();
                }
            }
            if (removedCommand == null && hiddenCommands == null) {
                return;
            }
            for (int i = 0; i < form.cz(); i++) {
                com.codename1.l.i_2 cmd = form.u(i);
                String name = cmd.b();
                boolean removed;
                if (removedCommand != null && removedCommand.equals(name)) {
                    form.g(cmd);
                    form.d(cmd);
                    // Removing a command shifts the next one into slot i, so i steps back to
                    // revisit that slot. A removed command goes through both g and d; a hidden one
                    // goes only through g.
                    i--;
                    removed = true;
                } else {
                    removed = false;
                }
                if (hiddenCommands != null) {
                    for (int j = 0; !removed && j < hiddenCommands.length; j++) {
                        if (hiddenCommands[j].equals(name)) {
                            form.g(cmd);
                            i--;
                            removed = true;
                        }
                    }
                }
            }
        }

        public static void enableLiftMenu() {
            liftMenu = true;
        }

        public static void setHideIcons(boolean hide) {
            hideIcons = hide;
        }

        public static void setClearBorders(boolean clear) {
            clearBorders = clear;
        }

        public static class MenuButton extends com.codename1.l.d_2 {
            private boolean selected;

            protected MenuButton(com.codename1.l.i_2 cmd) {
                super(cmd);
                c(true);
            }

            @Override
            public boolean G() {
                return selected;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
                aD();
            }

            protected void paintButton(MenuRenderer renderer, GraphicsBridge bridge, s g, String name) {
                ItemPosition position = getItemPosition();
                com.codename1.l.f.e style = aL();
                renderer.render(bridge, g, Q(), R(), V(), W(), bw(), style.k(), style.l(), m() == 1 ? i_() : G() ? n() : bx(),
                        style.b(false, 0), style.b(false, 2), bA(), position.getIndex(), position.getCount(), false, false, false, name);
            }

            protected ItemPosition getItemPosition() {
                k parent = af();
                int count = parent.by();
                // index stays -1 when the button is not among its parent's children. If it appears
                // more than once, the last match wins.
                int index = -1;
                for (int i = 0; i < count; i++) {
                    if (parent.b(i) == this) {
                        index = i;
                    }
                }
                return new ItemPosition(count, index);
            }
        }
    }

    public class VirtualKeyboard extends com.codename1.l.an {
        private com.codename1.l.i_2 deleteKey;
        private com.codename1.l.i_2 clearKey;
        private com.codename1.l.i_2 shiftKey;
        private com.codename1.l.i_2 t9Key;
        private com.codename1.l.i_2 okKey;
        private com.codename1.l.i_2 nextKey;
        private com.codename1.l.i_2 spaceKey;
        protected final int actionCode = -252702719;
        private int layoutMode;

        public VirtualKeyboard(String ok, String next, t clear,
                t delete, t shift, int layoutMode) {
            super();
            this.deleteKey = new com.codename1.l.i_2("", delete, 2);
            this.clearKey = new com.codename1.l.i_2("", clear, actionCode);
            this.shiftKey = new com.codename1.l.i_2("", shift, 4);
            this.t9Key = new com.codename1.l.i_2("#+=", 7);
            this.okKey = new com.codename1.l.i_2(ok, 5);
            this.nextKey = new com.codename1.l.i_2(next, 5);
            this.spaceKey = new com.codename1.l.i_2("Space", 6);
            this.layoutMode = layoutMode;
        }

        @Override
        protected void cL() {
            super.cL();

            a("Delete", deleteKey);
            a("Clear", clearKey);
            a("Shift", shiftKey);
            a("Space2", spaceKey, 25);
            a("T9", t9Key);
            a("OK", okKey);
            a("Next", nextKey);
            a("OK2", okKey, 25);
            a("OK3", okKey, 75);
        }

        @Override
        protected void cK() {
            super.cK();

            // layoutMode picks the key sets: 1 digits, 2 decimal, 3 phone, 4 e-mail, and 5 to 7
            // letters, digits and symbols with different starting sets. Any other value adds none.
            if (layoutMode == 1) {
                b("123", numpadKeys);
                a(new String[]{"123"});
            } else if (layoutMode == 2) {
                b("123", decimalNumpadKeys);
                a(new String[]{"123"});
            } else if (layoutMode == 3) {
                b("123+", phoneNumpadKeys);
                a(new String[]{"123+"});
            } else if (layoutMode == 4) {
                b("ABC", emailKeys);
                a(new String[]{"ABC"});
            } else if (layoutMode == 5 || layoutMode == 6 || layoutMode == 7) {
                b("ABC", alphanumericKeys);
                b("123", numpadKeys);
                b(".,?", symbolKeys);

                if (layoutMode == 6) {
                    a(new String[]{"123", ".,?", "ABC"});
                } else if (layoutMode == 7) {
                    a(new String[]{".,?", "ABC", "123"});
                } else {
                    a(new String[]{"ABC", "123", ".,?"});
                }
            }
        }

        @Override
        protected void a(com.codename1.l.i_2 cmd) {
            bw();
            super.a(cmd);

            // Only the clear key is built with actionCode, so only it triggers cM().bV() after the
            // base handling.
            if (cmd.a() == actionCode) {
                cM().bV();
            }
        }

        @Override
        public void w(int direction) {
        }

        @Override
        public void bM() {
            c("VKB");
            bB().a_("VKB");

            com.codename1.l.f.e t = bE();
            t.a(com.codename1.l.f.a_2.e());
            t.a(0x000000);
            t.h(255);
            t.b(0, 0, 0, 0);
            t.a(0, 0, 0, 0);

            super.bM();

        }
    }

    public static class CancellableTask implements Runnable {
        private static int taskCounter = 1;

        protected Thread thread;
        protected boolean done;
        protected Object argument;
        protected Throwable error;
        private MobileApp owner;
        private int ownerRevision;
        protected final Object lock = new Object();
        protected TaskCallback callback;

        public CancellableTask(MobileApp formEngine) {
            super();
            this.owner = formEngine;
            // The owner's revision is captured here. A later invalidate() or destroy() makes the
            // task stale, and a stale task skips doInBackground and all result callbacks.
            this.ownerRevision = formEngine.revision;
        }

        public CancellableTask(MobileApp formEngine, TaskCallback callback) {
            this(formEngine);
            this.callback = callback;
        }

        public boolean start2(Object pram) {
            if (thread != null) {
                return false;
            }
            // callback must be set before start2. onStart runs on the caller's thread, before the
            // worker starts.
            callback.onStart(this, pram);
            argument = pram;

            Thread t = new Thread(this, "CancellableTask-" + taskCounter++);
            thread = t;
            t.start();
            return true;
        }

        public Exception getException() {
            if (error != null && error instanceof Exception) {
                return (Exception) error;
            }

            return null;
        }

        public String getErrorMessage() {
            return error != null ? error.getMessage() : null;
        }

        public Throwable getError() {
            return error;
        }

        @Override
        public void run() {
            error = null;

            if (callback == null) {
                return;
            }
            if (owner != null && owner.isStale(ownerRevision)) {
            }
            else {
                try {
                    callback.doInBackground(this, argument);
                } catch (Throwable t) {
                    // A LocationException ends run silently: no callback fires and done stays
                    // false.
                    if (t instanceof LocationException) {
                        return;
                    }

                    error = t;
                }

            }

            done = true;

            synchronized (lock) {
                // Threads waiting on lock are woken once done is set, before the callbacks run.
                lock.notifyAll();
            }
            if (owner != null && owner.isStale(ownerRevision)) {
                System.out.println("TASK HAS BEEN CANCELLED");
            } else {


                if (error != null) {
                    error.printStackTrace();
                    // getException() is null when the failure is an Error rather than an
                    // Exception, so onError must accept a null error.
                    callback.onError(this, argument, getException());
                } else {
                    callback.onSuccess(this, argument);
                }

            }
        }

    }

    public interface TaskCallback {
        public void onStart(CancellableTask task, Object argument);
        public void onError(CancellableTask task, Object argument, Exception error);

        public void doInBackground(CancellableTask task, Object argument)
                throws Exception;
        public void onSuccess(CancellableTask task, Object argument);
    }
}
