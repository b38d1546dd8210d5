/*
 * Abstract Task base whose constructor takes a string; subclasses supply run2 and close2.
 */
package ee.brivono.framework.mobile;

public abstract class BaseTask implements Task {
    public BaseTask(String s) {
    }

    @Override
    public abstract Object run2(Object parameter) throws Exception;
}
