/*
 * Classifies integer status codes: only 3, 11, 12, 13 and 14 count as retryable.
 */
package ee.brivono.framework.mobile.data;

public class StatusCodes {
    public static boolean isRetryableCode(int val) {
        return (val == 3
                || val == 11
                || val == 12
                || val == 13
                || val == 14);
    }

}
