/*
 * Carries out image commands for the app and offers static helpers for image files and bitmaps.
 * run2 picks a command from the action string and casts its input to the type that command
 * expects. Most commands fetch the app instance from StringUtil's cache under "appClassInstance",
 * and after changing the upload queue they start the upload service so it picks up the change.
 * readImageInfo supplies upright dimensions and EXIF rotation, which loadScaledBitmap and
 * computeSampleOptions use to decode a downsampled, rotated and scaled bitmap. toLocalFile,
 * toShareableUri and startCameraCapture map files and share them with the camera.
 */
package ee.brivono.framework.mobile.android.images;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.AndroidApp;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.net.Info;
import ee.brivono.framework.mobile.net.TokenPair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageActionHandler implements Task {

	/**
	 * Command string: the command name is token 1 of the ':' split of the part before the first
	 * '?'.
	 */
	private String action;

	/**
	 * Service class that startUploadService starts each time a command has changed or checked the
	 * upload queue.
	 */
	private Class uploadServiceClass;
	/**
	 * Only its package name is used, sent to the picker as returnToPackage.
	 */
	private Class packageClass;
	/**
	 * Activity class that takePicture launches.
	 */
	private Class pickerActivityClass;
	
	@Override
	public Object run2(final Object input) throws Exception {
		// An action matching none of the commands below falls through to the final return null.
		final String type = StringUtil.splitTokens(StringUtil.splitLimited(action, "?", 2)[0], ":")[1];
		if ("deleteImage".equals(type)) {
			final String path = (String) input;
			// A path under the external pictures directory is rebuilt against that directory; the
			// boolean result of delete is ignored.
			toLocalFile(((AndroidApp) StringUtil.cacheGet("appClassInstance")), path).delete();
			return null;
		}
		if ("addImagesToUploadQueue".equals(type)) {
			// Queue the images and start the upload service in the background.
			new Thread() {
				public void run() {
					try {
						// The input is cast inside the thread, so a wrong input type is only
						// printed, never thrown to the caller, and run2 has already returned null.
						final Info info = (Info) input;
						final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
						AndroidImagesUploadService.enqueueTasks(activity, info);
						startUploadService(activity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			return null;
		}
		if ("hasPendingUploadsForOtherUsers".equals(type)) {
			final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
			String currentUser = (String) input;
			String queuedUser = AndroidImagesUploadService.getQueuedUser(activity);
			startUploadService(activity);
			// The service is started in both cases; the result is null when nothing is queued or
			// the queue belongs to currentUser, otherwise it is the queued user's name.
			return queuedUser == null || queuedUser.equals(currentUser) ? null : queuedUser;
		}
		if ("updateUserCredentials".equals(type)) {
			TokenPair tokenPair = (TokenPair) input;
			final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
			// The count is taken before the null check, so a null tokenPair still yields a count
			// but starts no service.
			int size = AndroidImagesUploadService.countTasks(activity, tokenPair);
			if (tokenPair != null) {
				startUploadService(activity);
			}
			return new Integer(size);
		}
		if ("skipUploadError".equals(type)) {
			final String path = (String) input;
			final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
			// Dropping the failed path and then restarting the service lets the rest of the queue
			// go on.
			AndroidImagesUploadService.removeTask(activity, path);
			startUploadService(activity);
			return null;
		}
		if ("takePicture".equals(type)) {
			final String[] paths = (String[]) input;
			final Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
			final Intent intent = new Intent(activity, pickerActivityClass);
			// The picker starts in a new task, and any existing task for it is cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			final String[] keys = {
                    "confirmTitle",
					"confirmFineCancel",
                    "cancelFineCommand",
                    "cancel",
                    "finePicturesBackCommand",
                    "finePicturesFormSelectPrevImageCommand",
                    "finePicturesFormSelectNextImageCommand",
                    "takePictureCommand",
                    "finePictureDeleteCommand",
                    "finePicturesOkCommand",
                    "confirmImageDeletion",
                    "commandClear",
                    "keyboardOK"
                };
			// values[i] holds the localized text for keys[i], and both arrays go to the picker in
			// the same order.
			final String[] values = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				values[i] = UiUtils.localize(keys[i]);
			}
			intent.putExtra("keys", keys);
			intent.putExtra("values", values);
			intent.putExtra("returnToPackage", packageClass.getPackage().getName());
			// A null input adds no imagePaths extra at all.
			if (paths != null) {
				intent.putExtra("imagePaths", paths);
			}
			activity.startActivity(intent);
			// The process ends right after the picker is started, so the return below is never
			// reached.
			System.exit(0);
			return null;
		}
		return null;
	}

	private void startUploadService(final AndroidApp activity) {
		activity.startService(new Intent(activity, uploadServiceClass));
	}

	@Override
	public void close2() throws IOException {
	}
	
	/**
	 * Reads the URI twice: one stream decodes only the bounds, and a second stream (or the file
	 * path for file URIs) feeds ExifInterface. Only the three rotate tags give a nonzero rotation;
	 * flips and undefined give 0. For 90 or 270 the bounds are swapped so the result is upright,
	 * e.g. a 4000x3000 decode tagged ROTATE_90 gives 3000x4000 with rotation 90.
	 */
	public static ImageInfo readImageInfo(Context context, Uri uri) throws IOException {
		final InputStream stream = context.getContentResolver().openInputStream(uri);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decode only the bounds.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		// A content URI (toShareableUri from Android N on) names no file: its EXIF is read through
		// the content resolver.
		final InputStream exifStream = "file".equals(uri.getScheme()) ? null : context.getContentResolver().openInputStream(uri);
		ExifInterface exif;
		try {
			// File URIs are read by path; any other URI uses the stream, which is closed in
			// finally even if ExifInterface throws.
			exif = exifStream == null ? new ExifInterface(uri.getPath()) : new ExifInterface(exifStream);
		} finally {
			if (exifStream != null) {
				exifStream.close();
			}
		}
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		int rotation = 0;
		switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
		}
		final int inWidth;
		final int inHeight;
		if (rotation == 90 || rotation == 270) {
			inWidth = options.outHeight;
			inHeight = options.outWidth;
		}
		else {
			inWidth = options.outWidth;
			inHeight = options.outHeight;
		}
		return new ImageInfo(inWidth, inHeight, rotation);
	}

	/**
	 * Decodes with sampling, rotates upright, then scales so the width fits requestedWidth and
	 * the height fits targetSize.
	 */
	public static Bitmap loadScaledBitmap(Context context, Uri uri, int targetSize, boolean isDisplayed) throws IOException {
		// These dimensions are already upright, so the ratios below apply to the rotated image.
		// Example for requestedWidth: a displayed 750x1000 image with targetSize 600 gives 750 /
		// (1000 / 600) = 450.
		final ImageInfo imageInfo = readImageInfo(context, uri);
		final int inWidth = imageInfo.getWidth();
		final int inHeight = imageInfo.getHeight();
		final int rotation = imageInfo.getRotation();
		// For displayed images that are not wider than high, scale the target size by the aspect ratio.
		final int requestedWidth = isDisplayed && (inWidth <= inHeight) ?
				(int) ((double) inWidth / ((double) inHeight * 1.0 / (double) targetSize)) :
				targetSize;
		// Perform an actual decode.
		final InputStream stream = context.getContentResolver().openInputStream(uri);
		// Sampling is computed from the upright size; null options decode at full size.
		final BitmapFactory.Options opts = computeSampleOptions(inWidth, inHeight, requestedWidth);
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, opts);
		stream.close();
		// decodeStream returns null for data it cannot decode, and that becomes an IOException
		// here.
		if (bitmap == null) {
			throw new IOException("Failed to decode image");
		}
		if (rotation > 0) {
			// Rotate the bitmap to the correct orientation.
			final Matrix rotateMatrix = new Matrix();
			rotateMatrix.postRotate(rotation);
			// Rotation happens after sampling, on the smaller bitmap; filter true smooths the
			// rotated pixels.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
		}
        final Matrix matrix = new Matrix();
        // Dividing by the larger ratio fits the width to requestedWidth and the height to
        // targetSize. Example: 1000x750 with 600 gives scale 1.67 and 600x450. A smaller bitmap
        // is scaled up.
        float scale = Math.max(
                (float) ((double) bitmap.getWidth() * 1.0 / (double) requestedWidth),
                (float) ((double) bitmap.getHeight() * 1.0 / (double) targetSize));
        // With sampling, 1000x750 and 600 decode at inSampleSize 2 to 500x375, so scale is 0.83
        // and the result is still 600x450.
        int w = (int)(bitmap.getWidth() / scale);
        int h = (int)(bitmap.getHeight() / scale);
        System.out.println("W " + w + " " + h);
        matrix.postScale(w, h);
		bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		return bitmap;
	}

	/**
	 * Returns options whose inSampleSize is the ceiling of the larger of inWidth and inHeight
	 * divided by requestedWidth, or null when both sides fit within requestedWidth. Both sides are
	 * compared with requestedWidth. Example: 1000x750 with 600 gives ratios 1.67 and 1.25, so
	 * inSampleSize is 2. BitmapFactory rounds a value that is not a power of two down to one, so 3
	 * acts as 2.
	 */
	public static BitmapFactory.Options computeSampleOptions(int inWidth,
			int inHeight, int requestedWidth) {
		final BitmapFactory.Options opts;
		if (inWidth > requestedWidth || inHeight > requestedWidth) {
			final int sampleSize = (int) Math.ceil(Math.max(
					(float) ((double) inWidth * 1.0 / (double) requestedWidth),
					(float) ((double) inHeight * 1.0 / (double) requestedWidth)));
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
		} else {
			opts = null;
		}
		return opts;
	}

	/**
	 * A path beginning with the pictures directory's absolute path is rebuilt as a child of that
	 * directory; any other path, or no usable directory, gives a plain File.
	 */
	public static File toLocalFile(Context context, String pathname) {
		final File dir = getPicturesDir(context);
		if (dir != null) {
			final String dirPath = dir.getAbsolutePath();
			if (pathname.startsWith(dirPath)) {
				return new File(dir, pathname.substring(dirPath.length()));
			}
		}
		return new File(pathname);
	}

	/**
	 * Returns null when no external pictures directory is available or it does not exist, which
	 * toLocalFile treats as no match.
	 */
	public static File getPicturesDir(Context context) {
		final File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return (picturesDir != null && picturesDir.exists()) ? picturesDir : null;
	}

	/**
	 * Throws before building the URI when no app answers ACTION_IMAGE_CAPTURE. The camera writes
	 * to photoFile through the shared URI, and the outcome comes back to the activity with
	 * requestCode.
	 */
	public static void startCameraCapture(Activity activity, File photoFile, int requestCode) throws Exception {
		Intent startCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (startCaptureIntent.resolveActivity(activity.getPackageManager()) == null) {
			throw new Exception("Failed to find camera app");
		}
		Uri itemUri = toShareableUri(activity, photoFile);
		startCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, itemUri);
		activity.startActivityForResult(startCaptureIntent, requestCode);
	}

	/**
	 * From Android N on, a file URI sent to another app raises FileUriExposedException, so a
	 * FileProvider content URI is used instead; readImageInfo reads the EXIF of such URIs through
	 * the content resolver.
	 */
	public static Uri toShareableUri(Activity activity, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(activity, "us.quavemex.fileprovider", file);
		}
		return Uri.fromFile(file);
	}

}
