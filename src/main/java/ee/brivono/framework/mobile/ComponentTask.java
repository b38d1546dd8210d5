/*
 * Abstract task that is also a Message: it keeps the page state that owns it and a listener spec,
 * passes every other constructor argument except tracked to the Message constructor, keeps tracked
 * in its own enabled field, and leaves the work itself to execute() in subclasses.
 */
package ee.brivono.framework.mobile;

import ee.brivono.framework.mobile.message.Message;
import ee.brivono.framework.mobile.net.StatusMessage;
import ee.brivono.framework.mobile.menu.ComponentSpec;

public abstract class ComponentTask extends Message {	
	private PageState owner;
	private ComponentSpec listener;
	private boolean enabled;

	public ComponentTask(String description, PageState owner, StatusMessage msg, ComponentSpec listener,int showProgress, boolean showDialog, boolean serial, String message, int category, boolean tracked, boolean epoch, boolean replace) {
		super(description, msg, showProgress, showDialog, serial, message, category, epoch, replace);
		this.owner = owner;
		this.listener = listener;
		this.enabled = tracked;
	}

	public PageState getOwner() {
		return owner;
	}

	public ComponentSpec getListener() {
		return listener;
	}

	public abstract void execute();
}
