/*
 * Checked exception that exposes a detail string through getDetail.
 */
package ee.brivono.framework.mobile.model;

public class DetailException extends Exception {

    private String detail;

    public DetailException() {
        super();
    }

    public String getDetail() {
        return detail;
    }

}
