/*
 * Static helpers for the Android side of the framework: error toasts, opening links, text sizing,
 * loading bitmaps and translation tables from the app's assets, and saving and loading framework
 * records in app-private files. Bitmap lookups go through readAssetBitmap, which returns null
 * instead of throwing, or through openAsset, which throws. The shared Storage built by
 * getSerializerFactory is installed with Serializer.setProvider before each record is read, so map
 * and list values become Android-side collections. Widgets are read from a DataReader as TabBar
 * records and initialized only after all their fields are read.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.Toast;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.data.ChannelRecord;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.ItemRecord;
import ee.brivono.framework.mobile.data.NativeResources;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.android.collections.HashMapStore;
import ee.brivono.framework.mobile.android.collections.ItemList;
import ee.brivono.framework.mobile.android.collections.JsonDataMap;
import ee.brivono.framework.mobile.android.render.TabBar;
import ee.brivono.framework.mobile.android.serialization.ObjectStreamReader;
import ee.brivono.framework.mobile.android.serialization.ObjectStreamWriter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONObject;

public class AndroidHelper {
	/**
	 * Created on the first getSerializerFactory call and reused by every later call and load.
	 */
	private static Storage serializerFactory;

	/**
	 * The stack trace goes to standard error at once; the toast is posted to the UI thread so
	 * callers may be on any thread. Its text is the top frame's line number and file name followed
	 * by "Error: " and the exception, or just the latter when there is no stack.
	 */
	public static void showError(final Activity activity, final Exception e) {
		e.printStackTrace();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StackTraceElement[] elements = e.getStackTrace();
				CharSequence error = ("Error: " + e);
				Toast.makeText(activity, ((elements != null && elements.length > 0) ? elements[0]
						.getLineNumber() + " " + elements[0].getFileName() : "") + error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Asks the system to view the URI as a browsable link; any failure, including no app to handle
	 * it, is only printed.
	 */
	public static void openUrl(Context context, String url) {
		try {
			Intent ksIntent = new Intent();
			ksIntent.setAction(Intent.ACTION_VIEW);
			ksIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			ksIntent.setData(Uri.parse(url));
			context.startActivity(ksIntent);
		} catch (Exception e1) {
			System.out.println("problem launching URL: " + url);
			e1.printStackTrace(System.out);
		}
	}

	/**
	 * The sp value is first converted to pixels, then optionally enlarged by 1.4 and truncated, so
	 * 20 px becomes 28.
	 */
	public static int getScaledSizePx(Activity activity, int pixelsBase, boolean scale) {
		int pixels = spToPx(activity, pixelsBase);
		if (scale) {
			final double largerText = 1.4;
			return (int) (pixels * largerText);
		} else {
			return pixels;
		}

	}

	// android:textSize sisuks sp
	public static int spToPx(Activity activity, int sp) {
		// The float from applyDimension is truncated toward zero, not rounded.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				sp, activity.getResources().getDisplayMetrics());
	}

	/**
	 * Returns null both when the asset cannot be opened and when it does not decode; the stream is
	 * closed either way.
	 */
	private static Bitmap readAssetBitmap(Activity activity, String filename) {
		try {
			InputStream stream = activity.getAssets().open(filename);
			try {
				return BitmapFactory.decodeStream(stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns null without a binding or label. An enabled binding loads the label as a plain asset
	 * path, which may throw; otherwise the label goes through the size-indexed search using the
	 * item's size. Scaling to low by high pixels happens only when both are set, meaning neither
	 * is -1.
	 */
	public static Bitmap loadConfiguredBitmap(final Activity activity, final Binding binding,
			final ItemRecord item) throws IOException {
		if (binding != null && binding.getLabel() != null) {
			Bitmap izo;
			if (binding.isEnabled()) {
				izo = loadBitmapFromAssets(activity, binding.getLabel());
			} else {
				izo = loadSizedBitmap(activity, binding.getLabel(), item.getSize());
			}
			if (izo != null && binding.getLow() != -1 && binding.getHigh() != -1)
				izo = Bitmap.createScaledBitmap(izo, binding.getLow(),
						binding.getHigh(), true);
			return izo;
		}
		return null;
	}

	/**
	 * Search order: the image indexed by the requested size, then the unindexed image, then the
	 * listed sizes above the request from smallest up, then those below it from largest down. For
	 * size 25 that is 25, plain, 30, 40, 50, 60, 20, 10. A size equal to a listed value is skipped
	 * by both loops, since it was already tried first.
	 */
	public static Bitmap loadSizedBitmap(Activity activity, String label, int size)
			throws IOException {
		if (label != null) {
			Bitmap bitmap = readAssetBitmap(activity, NativeResources
					.getIndexedNativeImagePath(label, size));

			if (bitmap == null) {
				bitmap = readAssetBitmap(activity,
						NativeResources.getNativeImagePath(label));
				if (bitmap != null)
					return bitmap;
				int[] sizes = new int[] { 10, 20, 30, 40, 50, 60 };
				for (int i = 0; i < sizes.length; i++) {
					// p'rast see bigger wins
					if (sizes[i] > size) {
						bitmap = readAssetBitmap(activity, NativeResources
								.getIndexedNativeImagePath(label, sizes[i]));
						if (bitmap != null)
							return bitmap;
					}
				}
				for (int i = sizes.length - 1; i >= 0; i--) {
					// p'rast see smaller wins
					if (sizes[i] < size) {
						bitmap = readAssetBitmap(activity, NativeResources
								.getIndexedNativeImagePath(label, sizes[i]));
						if (bitmap != null)
							return bitmap;
					}
				}
				return null;
			}
			return bitmap;
		}
		return null;
	}

	/**
	 * A name such as "Title" becomes "X-Parking-Title" and then, with every dash removed, the
	 * string resource "XParkingTitle" in the app's package; a missing resource or any other
	 * failure yields an empty string.
	 */
	public static HeaderSource createParkingTextResolver(final Activity activity) {
		return new HeaderSource() {
			@Override
			public String getHeader(String name) {
				String id = "X-Parking-" + name;
				try {
					id = id.replaceAll("-", "");
					int resourceId = activity.getResources().getIdentifier(id, "string",
							activity.getApplicationInfo().packageName);
					return activity.getResources().getString(resourceId);
				} catch (final Exception e) {
					return "";
				}
			}
		};
	}

	/**
	 * Loads nativedata/nativeTexts_<language>.properties from the assets. The UTF-8 decoder from
	 * newDecoder reports malformed bytes as an IOException instead of replacing them.
	 */
	public static Resolver loadTranslations(Activity activity,
			final ChannelRecord channel) throws IOException {
		String languageCode = channel.getChannel().language;
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(openAsset(activity,
						"nativedata/nativeTexts_" + languageCode
								+ ".properties"), Charset.forName("UTF-8")
						.newDecoder()));
		String line;
		final HashMap<String, String> translations = new HashMap<String, String>();
		try {
			while ((line = reader.readLine()) != null) {
				int index = line.indexOf("=");
				// Lines without '=' or starting with it are skipped; the key is everything before
				// the first '=', so "a=b=c" maps "a" to "b=c". A later duplicate key replaces the
				// earlier one.
				if (index > 0) {
					String key = line.substring(0, index);
					// The pre-increment steps past the '='; a line ending in '=' gets an empty
					// value.
					String value = ++index < line.length() ? line.substring(index)
							: "";
					translations.put(key, value);
				}
			}
		} finally {
			reader.close();
		}
		return new Resolver() {
			@Override
			public String resolve(String key) {
				// The language code is read from the channel on each call, never from the file.
				if ("language_code".equals(key)) {
					return channel.getChannel().language;
				}
				String translation = translations.get(key);
				if (translation != null) {
					// A literal backslash followed by n in the file becomes a real line break.
					return translation.replace("\\n", "\n");
				} else {
					System.out.println("warning: not translated " + key);
					// Unknown keys log a warning and resolve to an empty string, never null.
					return "";
				}
			}
		};
	}

	public static void deleteStoredFile(Context context, String path) {
		context.deleteFile(path);
	}

	/**
	 * Writes to an app-private file, replacing any earlier content; the object stream is closed
	 * before the file stream so its buffered data is flushed.
	 */
	public static void saveObject(Context context, String path,
			Record object) throws Exception {
		FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			try {
				Serializer.writeExternalizable(
						new ObjectStreamWriter(oos),
						object);
			} finally {
				oos.close();
			}
		} finally {
			fos.close();
		}
	}

	public static Record loadObject(Context context, String path,
			RecordFactory factory) throws IOException {
		// The provider must be set before reading so maps and lists in the record are built by
		// this factory.
		Serializer.setProvider(getSerializerFactory());
		InputStream stream = context.openFileInput(path);
		try {
			ObjectInputStream input = new ObjectInputStream(stream);
			return Serializer.readExternalizable(new ObjectStreamReader(input),
					factory);
		} finally {
			stream.close();
		}
	}

	/**
	 * Unlike readAssetBitmap, a missing asset throws; a null uri returns null.
	 */
	public static Bitmap loadBitmapFromAssets(Activity activity, String uri) throws IOException {
		if (uri == null)
			return null;
		InputStream open = null;
		open = openAsset(activity, uri);
		Bitmap result = BitmapFactory.decodeStream(open);
		open.close();
		return result;
	}

	public static InputStream openAsset(Activity activity, String uri) throws IOException {
		// A leading slash is dropped because asset paths are relative, so "/img/a.png" opens
		// "img/a.png".
		String basedir = uri.startsWith("/") ? uri.substring(1)
				: uri;
		InputStream open = activity.getAssets().open(basedir);
		return open;
	}

	public static Storage getSerializerFactory() {
		if (serializerFactory == null) {
			serializerFactory = new Storage() {
				@Override
				public MapStore newMap() {
					return new HashMapStore();
				}

				@Override
				public ObjectList newList() {
					return new ItemList();
				}

				@Override
				public MapStore getMap(Object value) {
					// The value must be a JSONObject or a HashMap; containsKey tests exactly those
					// two kinds.
					if (value instanceof JSONObject)
						return new JsonDataMap((JSONObject) value);
					else
						return new HashMapStore((HashMap) value);
				}

				@Override
				public boolean containsKey(Object value) {
					return value != null
							&& (value instanceof HashMap || value instanceof JSONObject);
				}

			};
		}
		return serializerFactory;
	}

	/**
	 * The factory builds an empty TabBar bound to the activity and item; the serializer fills it,
	 * and initialize runs only after all fields are read.
	 */
	public static TabBar loadWidget(DataReader input, final Activity activity,
			final ItemRecord item) throws IOException {
		TabBar readExternalizable = (TabBar) Serializer.readExternalizable(input, new RecordFactory() {
			@Override
			public Record create() {
				return new TabBar(activity, item);
			}
		});
		readExternalizable.initialize();
		return readExternalizable;
	}
}
