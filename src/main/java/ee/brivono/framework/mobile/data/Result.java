/*
 * Wraps a single untyped value, as returned by Gateway.executeRaw.
 */
package ee.brivono.framework.mobile.data;

public class Result {
    private Object value;

    public Result(Object value) {
        this.value = value;
    }
    
    public Object getValue() {
        return value;
    }
}
