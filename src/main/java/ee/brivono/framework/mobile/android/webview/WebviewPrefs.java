/*
 * A message type that is built either empty, for reading, or around a component task.
 */
package ee.brivono.framework.mobile.android.webview;

import ee.brivono.framework.mobile.ComponentTask;
import ee.brivono.framework.mobile.message.Message;

public class WebviewPrefs extends Message {

	public WebviewPrefs() {
		super();
	}

	public WebviewPrefs(ComponentTask body) {
		super(body);

	}
}
