/*
 * Loader with a start step and a load step that feeds a StreamConsumer.
 */
package ee.brivono.framework.mobile;

import java.io.IOException;

public interface StreamLoader {
    void start();

    void load(StreamConsumer streamConsumer) throws IOException;
}
