/*
 * Job that also carries a name and a label. It adds a second abstract entry point, run, which
 * subclasses implement alongside execute.
 */
package ee.brivono.framework.mobile.net;

public abstract class NamedJob extends Job {

    private String name;
    private String label;

    public NamedJob(Endpoint endpoint, String name, String label) {
        super( endpoint);

        this.name = name;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public abstract void run();
}
