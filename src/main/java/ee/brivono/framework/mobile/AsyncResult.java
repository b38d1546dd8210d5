/*
 * Receiver for an asynchronous outcome: a result together with its task, or an exception.
 */
package ee.brivono.framework.mobile;

public interface AsyncResult {
    public Object getResult();
    public void onResult(Task task, Object result);
    public void onError(Exception exception);
}
