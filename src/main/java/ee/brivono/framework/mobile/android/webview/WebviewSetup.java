/*
 * An unchanging holder for the values SeparateWebviewActivity passes to the web view container.
 * The constructor fills it once and getters read it back. getState returns the tab bar argument
 * and getMode returns the count2 argument, so the getter names do not follow the parameter names.
 */
package ee.brivono.framework.mobile.android.webview;

import ee.brivono.framework.mobile.android.render.TabBar;
import ee.brivono.framework.mobile.android.render.ThemeImages;
import ee.brivono.framework.mobile.menu.MenuItemInfo;

public class WebviewSetup {
	private boolean allowed;
	private ThemeImages loader;
	private String title;
	private boolean flag;
	private MenuItemInfo state;
	private Integer flowId;
	private TabBar settings;
	private int mode;

	public WebviewSetup(boolean isAllowed, ThemeImages themeImages, String buttonText, boolean showBackButton, MenuItemInfo count, TabBar instance, int count2, Integer flowId) {
		allowed = isAllowed;
		loader = themeImages;
		title = buttonText;
		flag = showBackButton;
		state = count;
		settings = instance;
		mode = count2;
		this.flowId = flowId;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public ThemeImages getLoader() {
		return loader;
	}

	public String getTitle() {
		return title;
	}

	public boolean isFlag() {
		return flag;
	}

	public TabBar getState() {
		return settings;
	}

	public int getMode() {
		return mode;
	}

	public Integer getFlowId() {
		return flowId;
	}
}
