/*
 * Holds one resolved navigation activity, the intent that launches it and the label shown for it.
 * Without a given label, the activity's own label from the PackageManager is used. toString
 * returns the label, which is what the chooser's list displays.
 */
package ee.brivono.framework.mobile.android.map;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class NavigationAppInfo {

	private ResolveInfo resolveInfo;
	private PackageManager packageManager;
	private String label;
	private Intent intent;

	public NavigationAppInfo(ResolveInfo resolveInfo, PackageManager packageManager, Intent intent) {
		this(resolveInfo, packageManager, intent, resolveInfo.loadLabel(packageManager).toString());
	}

	public NavigationAppInfo(ResolveInfo resolveInfo, PackageManager packageManager, Intent intent, String label) {
		this.resolveInfo = resolveInfo;
		this.packageManager = packageManager;
		this.intent = intent;
		this.label = label;
	}
	
	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}
	
	/**
	 * Sets the component on the stored intent itself, which several entries may share, and returns
	 * that same object.
	 */
	public Intent createIntent() {
		intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		return intent;
	}
	
	public Drawable getIcon() {
		return resolveInfo.loadIcon(packageManager);
	}
	
	public String getLabel() {
		return label;
	}
	
	public String toString() {
		return label;
	}

}
