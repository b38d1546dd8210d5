package ee.brivono.framework.mobile.menu;

/**
 * The tab bar's icon height and colours, taken from the theme once by FormBuilder.setTabBarIcons:
 * the back button's background (normal and selected), the submit button's background, the
 * selected tab's background, and the back and submit text colours.
 */
public class TabBarIcons {

    private static int iconHeight;
    private static int backColor;
    private static int backSelectedColor;
    private static int submitColor;
    private static int tabSelectedColor;
    private static int backTextColor;
    private static int submitTextColor;

    public static void setup(int height, int back, int backSelected, int submit, int tabSelected, int backText,
                             int submitText) {
        iconHeight = height;
        backColor = back;
        backSelectedColor = backSelected;
        submitColor = submit;
        tabSelectedColor = tabSelected;
        backTextColor = backText;
        submitTextColor = submitText;
    }
}
