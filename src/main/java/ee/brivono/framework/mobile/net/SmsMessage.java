package ee.brivono.framework.mobile.net;

/**
 * A text message for the device's SMS app.
 */
public class SmsMessage {

    private String recipient;
    private String body;

    public SmsMessage(String recipient, String body) {
        this.recipient = recipient;
        this.body = body;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getBody() {
        return body;
    }
}
