/*
 * Holds a Provider and an ErrorHandler that is handed out at most once per setSession call.
 */
package ee.brivono.framework.mobile.net;

public class SessionHolder {

    private ErrorHandler session;
    private Provider provider;

    public SessionHolder() {

    }

    public SessionHolder( Provider provider) {

        setProvider( provider);
    }

    public void setProvider( Provider provider) {
        this.provider = provider;
    }

    public Provider getProvider() {
        return provider;
    }

    public ErrorHandler takeSession() {

        // Reads and then clears the field, so a second call returns null until setSession stores a
        // new handler.
        ErrorHandler session = this.session;
        this.session = null;

        return session;
    }

    public void setSession( ErrorHandler session) {
        this.session = session;
    }
}
