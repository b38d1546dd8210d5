/*
 * Callback handed an InputStream to read; StreamLoader.load accepts one.
 */
package ee.brivono.framework.mobile;

import java.io.InputStream;

public interface StreamConsumer {
	public void consume(InputStream stream);
}
