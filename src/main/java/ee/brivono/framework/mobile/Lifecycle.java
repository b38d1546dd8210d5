package ee.brivono.framework.mobile;

import java.io.IOException;

/**
 * ConnectionManager swallows exceptions from setActive and handleUrl, and prints those from pause
 * and resume.
 */
public interface Lifecycle {
    boolean handleUrl(String s)
            throws IOException;

    void setActive(boolean flag)
            throws IOException;

    void pause();

    void resume();
}
