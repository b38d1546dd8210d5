package ee.brivono.framework.mobile;

import java.io.IOException;

/**
 * Generic handler for operations. If client wants to
 * cancel operation, he/she should call close2() method
 */
public interface Task {
    /**
     * Each implementation defines the types of the parameter and result, so callers must cast.
     */
    public abstract Object run2(Object parameter) throws Exception;

    public abstract void close2() throws IOException;
}
