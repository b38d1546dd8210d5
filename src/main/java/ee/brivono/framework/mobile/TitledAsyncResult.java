/*
 * AsyncResult that also supplies a title string.
 */
package ee.brivono.framework.mobile;

public interface TitledAsyncResult extends AsyncResult {
    public String getTitle();
}
