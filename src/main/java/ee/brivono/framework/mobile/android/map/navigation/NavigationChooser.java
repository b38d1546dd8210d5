/*
 * Lets the user open a route to a destination in an installed navigation app. queryNavigationApps
 * asks the PackageManager which activities handle a maps web URL, a google.navigation URI, a waze
 * URI and a sygic URI, and wraps each match in a NavigationAppInfo with its intent. navigate
 * starts the only match directly, offers a store page when there is none, or else shows a
 * single-choice dialog whose OK button starts the checked app. Dialog texts come from the
 * Resolver, and failures go to the ErrorListener.
 */
package ee.brivono.framework.mobile.android.map.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.ConfirmationDialog;
import ee.brivono.framework.mobile.android.dialog.ChoiceDialogs;
import ee.brivono.framework.mobile.android.map.NavigationAppInfo;
import ee.brivono.framework.mobile.callback.ErrorListener;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.net.Profile;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class NavigationChooser {

	/**
	 * A positive iconResId supplies the size that every app icon is redrawn at; 0 keeps the icons'
	 * own drawables.
	 */
	public static void navigate(final Activity activity, GeoPoint destination, GeoPoint currentLocation, ErrorListener errorListener, Resolver resolver, int iconResId) {
		final List<NavigationAppInfo> list = queryNavigationApps(activity, destination, currentLocation);
		if (list.size() == 1) {
			activity.startActivity(list.get(0).createIntent());
		}
		else if (list.size() == 0) {
			try {
				// The Profile carries the resolved message, the "confirm" marker and the OK and
				// cancel labels to ConfirmationDialog, and getResult hands over the activity.
				Profile profile = new Profile() {

					@Override
					public Object getResult() {
						return activity;
					}

					@Override
					public void onResult(Task task, Object result) {
						// Only "YES" or "YES_ON" open the store page; any other result does
						// nothing.
						boolean confirmed = "YES_ON".equals(result) || "YES".equals(result);
						if (confirmed) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
						}
					}

					@Override
					public void onError(Exception e) {
						errorListener.onError(e);
					}
				};
				profile.setFirstName(resolver.resolve("map.noNavigationAppFound"));
				profile.setLastName("confirm");
				profile.setEmail(resolver.resolve("infoOkCommand"));
				profile.setPhone(resolver.resolve("cancel"));
				new ConfirmationDialog("now-dialog:confirm?").run2(profile);
			} catch (Exception e) {
				errorListener.onError(e);
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(resolver.resolve("map.selectNavigateAppTitle"));
			// One-element holder that lets the adapter and listeners reach the ListView, which
			// exists only after builder.create() and is set before show().
			final ListView[] views = new ListView[1];
			final Drawable[] icons;
			final Bitmap[] bitmaps;
			int w = 0;
			int h = 0;
			// The drawable's size, e.g. 48x48, becomes the common size of every row icon; a
			// nonpositive size is reset to 0, which turns resizing off.
			if (iconResId > 0) {
				final Drawable source = activity.getResources().getDrawable(iconResId);
				w = source.getIntrinsicWidth();
				h = source.getIntrinsicHeight();
				if (w <= 0 || h <= 0) {
					// No usable intrinsic size.
					w = 0;
					h = 0;
				}
			}
			icons = new Drawable[list.size()];
			bitmaps = new Bitmap[list.size()];
			for (int i = 0; i < icons.length; i++) {
				final Drawable icon = list.get(i).getIcon();
				icons[i] = icon;
				// Each icon is drawn into its own w x h ARGB bitmap so rows line up; a null icon
				// leaves bitmaps[i] null, and its row falls back to icons[i].
				if (w > 0 && h > 0 && icon != null) {
					final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					final Canvas canvas = new Canvas(bitmap);
					icon.setBounds(0, 0, w, h);
					icon.draw(canvas);
					bitmaps[i] = bitmap;
				}
			}
			// Row layout and text view id of the app's choice list.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 2131296300, 2131165375) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(2131165375);
					// Rows are recycled, so the check mark is set on every call from the
					// ListView's checked position rather than kept in the view.
					checkedTextView.setChecked(position == views[0].getCheckedItemPosition());
					checkedTextView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Clicking the text marks this row checked in the ListView, which is
							// where the OK button reads the choice.
							views[0].setItemChecked(position, true);
						}
					});
					// Icon view of the row.
					ImageView imageView = (ImageView) view.findViewById(2131165287);
					if (bitmaps[position] != null) {
						imageView.setImageBitmap(bitmaps[position]);
					}
					else {
						imageView.setImageDrawable(icons[position]);
					}
					return view;
				}
			};
			// Labels are added in list order, so an adapter position equals the list index used by
			// the OK button.
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.get(i).toString());
			}
			// Item 0 starts checked; the listener is empty because the choice is read only when OK
			// is pressed.
			builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			String okLabel = resolver.resolve("infoOkCommand");
			String cancelLabel = resolver.resolve("cancel");
			builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					final int index = views[0].getCheckedItemPosition();
					// An index of -1 means nothing is checked, and then nothing starts.
					if (index >= 0) {
						activity.startActivity(list.get(index).createIntent());
					}
				}
			});
			builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			final AlertDialog alertDialog = builder.create();
			views[0] = alertDialog.getListView();
			ChoiceDialogs.disableScrollbarFading(views[0]);
			// Redraws the rows after an item click so each row's check mark follows the new
			// checked position.
			views[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					adapter.notifyDataSetChanged();
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Entries are collected in this order: maps web URL match, navigation URI matches, waze, then
	 * sygic. saddr is added only when currentLocation is known.
	 */
	private static List<NavigationAppInfo> queryNavigationApps(Activity activity, GeoPoint destination, GeoPoint currentLocation) {
		final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/?daddr=" + destination.b() + "," + destination.a() + (currentLocation != null ? "&saddr=" + currentLocation.b() + "," + currentLocation.a() : "")));
		// The explicit class limits the match to that one activity, so this query adds at most one
		// entry.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		List<NavigationAppInfo> list = new ArrayList<NavigationAppInfo>();
		// Add Google Maps intent.
		final PackageManager packageManager = activity.getPackageManager();
		for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
			// All entries from this query share the same intent object.
			list.add(new NavigationAppInfo(resolveInfo, packageManager, intent));
		}
		// Add Google Navigation intent.
        final String query = "google.navigation:q=" + destination.b() + "," + destination.a();
        Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
        final List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(navIntent, 0);
        for (ResolveInfo resolveInfo : activities) {
            final String name = resolveInfo.loadLabel(packageManager).toString();
            final String activityName = resolveInfo.activityInfo.name;
            // Matches from the waze package and that root activity are left out of this pass; waze
            // is added from its own URI below.
            if ("com.waze".equals(resolveInfo.activityInfo.packageName) || "com.ubercab.presidio.app.core.root.RootActivity".equals(activityName)) {
                // Skip Waze and Uber here.
                continue;
            }
            // If the maps activity is already listed with the same label, it is skipped when
            // currentLocation is known; otherwise it is added again with " Navigation" appended.
            // Example: already listed and currentLocation null gives !(true && true) || true,
            // which is true, so the entry is added as label + " Navigation".
            final boolean isGoogleMapsNavigation = "com.google.android.maps.MapsActivity".equals(activityName);
            boolean googleMapsActivityFound = false;
            if (isGoogleMapsNavigation) {
	            for (NavigationAppInfo existing : list) {
	            	if (activityName.equals(existing.getResolveInfo().activityInfo.name) &&
	            			name.equals(existing.getLabel())) {
	            		googleMapsActivityFound = true;
	            	}
	            }
            }
            if (!(isGoogleMapsNavigation && googleMapsActivityFound) || currentLocation == null) {
            	list.add(new NavigationAppInfo(resolveInfo, packageManager, navIntent, name + (googleMapsActivityFound ? " Navigation" : "")));
            }
        }
        // Add Waze intent.
        final String wazeQuery = "waze://?ll=" + destination.b() + "%2C" + destination.a() + "&navigate=yes";
        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeQuery));
        final List<ResolveInfo> wazeActivities = activity.getPackageManager().queryIntentActivities(wazeIntent, 0);
        for (ResolveInfo resolveInfo : wazeActivities) {
        	// Only activities from the waze package are taken, and only when no earlier entry has
        	// the same activity name.
        	if ("com.waze".equals(resolveInfo.activityInfo.packageName)) {
	        	// Ensure this activity is not already in the list.
	        	boolean found = false;
	            for (NavigationAppInfo existing : list) {
	            	if (resolveInfo.activityInfo.name.equals(existing.getResolveInfo().activityInfo.name)) {
	            		found = true;
	            	}
	            }
	            if (!found) {
	            	list.add(new NavigationAppInfo(resolveInfo, packageManager, wazeIntent, resolveInfo.loadLabel(packageManager).toString()));
	            }
        	}
        }
        // Add Sygic intent.
        Intent sygicIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + destination.a() + "|" + destination.b() + "|drive"));
        final List<ResolveInfo> sygicActivities = activity.getPackageManager().queryIntentActivities(sygicIntent, 0);
        // Every match is added, with no duplicate check.
        for (ResolveInfo resolveInfo : sygicActivities) {
        	list.add(new NavigationAppInfo(resolveInfo, packageManager, sygicIntent, resolveInfo.loadLabel(packageManager).toString()));
        }
		return list;
	}
	
}
