package ee.brivono.framework.mobile.net;

/**
 * An e-mail for the device's mail app.
 */
public class EmailData {

    private String to;
    private String subject;
    private String message;

    public EmailData(String to, String subject, String message) {
        this.to = to;
        this.subject = subject;
        this.message = message;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
