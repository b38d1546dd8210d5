package ee.brivono.framework.mobile.android;

/**
 * Callback for the outcome of a launched activity.
 */
public interface ResultCallback2 {

    /**
     * Launched activity finished successfully.
     *
     * @param data Data returned from the launched activity.
     */
    void onResult(String data);

    /**
     * Launched activity failed reporting an error.
     */
    void onError(Exception ex);

    /**
     * Launched activity was canceled.
     */
    void onCancel();

    /**
     * Called once the launched activity has completed.
     */
    void onComplete();
}
