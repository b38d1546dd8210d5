package ee.brivono.framework.mobile.net;

/**
 * What to share: subject, text and the title of the app chooser.
 */
public class ShareSpec {

    private String subject;
    private String text;
    private String selectButton;

    /**
     * url and imagePath are not kept; the photo is taken or chosen by the native layer.
     */
    public ShareSpec(String subject, String text, String url, String imagePath, String selectButton) {
        this.subject = subject;
        this.text = text;
        this.selectButton = selectButton;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public String getSelectButton() {
        return selectButton;
    }
}
