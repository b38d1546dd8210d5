/*
 * Base for units of work bound to an Endpoint; subclasses supply the execute logic.
 */
package ee.brivono.framework.mobile.net;

public abstract class Job {

    private Endpoint endpoint;

    public Job( Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public abstract void execute();
}
