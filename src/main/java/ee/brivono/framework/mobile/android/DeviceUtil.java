/*
 * Performs device tasks named in a "now-deviceutil:<task>?<query>" route: account email lookup
 * with its permission request, picking or capturing images, thumbnails, upload, the user's profile
 * photo and small values kept for the photo-taking flow. Captured and compressed photos are files
 * image<N>.jpg in the pictures directory, so an index string given to one task names the same file
 * for the thumbnail, delete, compress and upload paths through photoFile and createPhotoFile.
 * Photo-flow values live in the "photoUploadStatus" preferences and the saved
 * "photoTakingAppStatus" record. The profile photo is cached in the private file userImage.png.
 * Unknown task names return null.
 */
package ee.brivono.framework.mobile.android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.collections.ItemList;
import ee.brivono.framework.mobile.android.images.ImageActionHandler;
import ee.brivono.framework.mobile.android.permission.PermissionHelper;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.net.ResultListener;
import ee.brivono.framework.mobile.net.SelectionItem;
import ee.brivono.framework.mobile.net.TextRequest;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceUtil implements Task {

  private String route;
  /**
   * Static, so the request made by askForUserImageAccess happens at most once while the class
   * stays loaded; nothing here resets it.
   */
  private static boolean imageAccessRequested;
   
  public static void register() {
    new DeviceUtilFactory("now-deviceutil");
  }

  private static class DeviceUtilFactory extends ConnectionManager.ProtocolHandler {
    public DeviceUtilFactory(String protocol) {
      super(protocol);
    }

    @Override
    public Task open(String route) {
      return addLiveTask(new DeviceUtil(route));
    }
  }

  public DeviceUtil(String route) {
    this.route = route;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Object run2(Object param) throws Exception {
    // Example: "now-deviceutil:pickUserImage?camera=1&largeFileIndex=3" gives taskName
    // "pickUserImage" and spl[1] "camera=1&largeFileIndex=3"; tasks that read spl[1] need the
    // query to be present.
    String[] spl = StringUtil.splitLimited(route, "?", 2);
    String[] protocolPortions = StringUtil.splitTokens(spl[0], ":");
    String taskName = protocolPortions[1];
    
    // Used only by getUserPhoto.
    boolean usesCustomImage = false;
    
    if ("needsToAskUserDeviceEmailsAccess".equals(taskName)) {
      // True means GET_ACCOUNTS is still missing and the user has to be asked.
      boolean received = PermissionHelper.isPermissionMissing((AndroidApp) StringUtil.cacheGet("appClassInstance"), Manifest.permission.GET_ACCOUNTS); 
      return Boolean.valueOf(received);
    } else if ("getUserDeviceEmailsWithAccessRequest".equals(taskName)) {
      final ResultListener result = (ResultListener) param; 
      final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      // When the permission is missing, the result comes later from the stored runnable, with null
      // if collecting fails; otherwise it is delivered right away. Either way run2 returns null.
      final List<String> missingPermissions = PermissionHelper.getMissingPermissions(activity, new String[] {Manifest.permission.GET_ACCOUNTS});
      if (!missingPermissions.isEmpty()) {
        activity.setCameraPermissionAction(new Runnable() {
          @Override
          public void run() {
            ObjectList emails = null;
            try {
              emails = collectEmails();
            } catch (Exception ex) {
              ex.printStackTrace();
              emails = null;
            }
            result.onResult(emails);
          }
        });
        PermissionHelper.requestPermissions(activity, missingPermissions, 98);
      } else {
        result.onResult(collectEmails());
      }
    } else if ("getUserDeviceEmails".equals(taskName)) {
      return collectEmails();
    } else if ("askForUserImageAccess".equals(taskName)) {
      final Runnable action = (Runnable) param;
        final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
        final List<String> missingPermissions = PermissionHelper.getMissingPermissions(activity, new String[] {
            Manifest.permission.READ_CONTACTS, 
            Manifest.permission.READ_PROFILE,
            Manifest.permission.GET_ACCOUNTS});
    
        // Returns true only when a request is started now, and only then is the action stored on
        // the activity; false when all three permissions are held or a request was already made.
        if (!missingPermissions.isEmpty() && !imageAccessRequested) {
          imageAccessRequested = true;
          activity.setLocationPermissionAction(action);
          String[] permissions = (String[]) missingPermissions.toArray(new String[missingPermissions.size()]);
          // The request itself is posted to the UI thread.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              PermissionHelper.requestPermissions(activity, missingPermissions, 97);
            }
          });
          return Boolean.TRUE;
        }
      return Boolean.FALSE;
    } else if ("pickUserImage".equals(taskName)) {
      Hashtable props = StringUtil.parseTable(spl[1], "&", "=");
      String camera = (String) props.get("camera");
      // Only the presence of camera matters, not its value; without it the system content picker
      // opens with request code 108.
      boolean parent = camera != null;
      String idStr = (String) props.get("largeFileIndex");

      final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      if (!parent) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, 108);
      } else {
        // With camera set, largeFileIndex is required; index 3 is saved through saveImageIndex and
        // the capture goes into image3.jpg with request code 103.
        int id = Integer.parseInt(idStr);
        AndroidApp.saveImageIndex(activity, id);
        File photoFile = createPhotoFile(activity, id);
        ImageActionHandler.startCameraCapture(activity, photoFile, 103);
      }
      
    } else if ("getChosenUriThumbnail".equals(taskName)) {
      Activity activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      String propStr = spl[1];
      Hashtable props = StringUtil.parseTable(propStr, "&", "=");
      int maxSize = Integer.parseInt((String) props.get("maxSize"));
      // param is the chosen content URI as text; maxSize comes from the query.
      Bitmap loaded = loadBitmap(activity, (String) param, maxSize);
      return new com.codename1.l.t(loaded);
    } else if ("serializeAppStatusForPhotoTaking".equals(taskName)) {
      AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      // Paired with internalizeAppStatusAfterPhotoTaking, which reads the same key back with the
      // given RecordFactory.
      AndroidHelper.saveObject(activity, "photoTakingAppStatus", (Record) param);
    } else if ("internalizeAppStatusAfterPhotoTaking".equals(taskName)) {
      AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      return AndroidHelper.loadObject(activity, "photoTakingAppStatus", (RecordFactory) param);
    } else if ("getTakenPhotoThumbnail".equals(taskName)) {
      final String photoIdx = (String) param;
      final String propStr = spl[1];
      final Hashtable props = StringUtil.parseTable(propStr, "&", "=");
      // width is URL-decoded as UTF-8 before parsing; param is the photo index, e.g. "2" for
      // image2.jpg.
      int width = Integer.parseInt(URLDecoder.decode((String) props.get("width"), "utf-8"));

      AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");

      Bitmap img = ImageActionHandler.loadScaledBitmap(activity, ImageActionHandler.toShareableUri(activity, photoFile(activity, photoIdx)), width, true);
      return new com.codename1.l.t(img);
    } else if ("deleteTakenPhotos".equals(taskName)) {
      Vector photoIndexes = (Vector) param;

      AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      for (int i = 0; i < photoIndexes.size(); ++i) {
        String photoIndex = (String) photoIndexes.elementAt(i);
        File photoFile = photoFile(activity, photoIndex);
        // Indexes with no file are skipped.
        if (photoFile.exists()) {
          photoFile.delete();
        }
      }
    } else if ("uploadImage".equals(taskName)) {
      final TextRequest request = (TextRequest) param;
      final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");

      // Upload runs on its own thread; run2 returns null at once and the outcome arrives through
      // request.onText with the file ID or through request.onError.
      new Thread() {
        public void run() {
          String fileIndex;
          try {
            fileIndex = uploadPicture(activity, request);
            request.onText(fileIndex);
          } catch (Exception ex) {
            request.onError(ex);
          }
        }
      }.start();
    } else if ("getUserPhoto".equals(taskName)) {
      // Below API 14 no photo is offered.
      if (!supportsUserPhoto()) {
        return null;
      }
      String propStr = spl[1];
      Hashtable props = StringUtil.parseTable(propStr, "&", "=");
      int width = Integer.parseInt(URLDecoder.decode((String) props.get("width"), "utf-8"));

      AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");

      SharedPreferences prefs = activity.getSharedPreferences("userPhone", Context.MODE_PRIVATE);
      // Trace: when this flag is set, or the current URI equals the saved sourceURI, the cached
      // userImage.png is decoded. A new URI is loaded, scaled to width, written as PNG, remembered
      // as sourceURI and returned. If there is no URI, or loading yields null or fails, null is
      // returned.
      if (prefs.getBoolean("usesCustomImage", false)) {
        usesCustomImage = true;
      }

      Bitmap img = null;
      if (!usesCustomImage) {
        Uri currentUri = UserImage.currentUri(activity);
        if (currentUri != null) {
          String uriString = prefs.getString("sourceURI", "");
          String currentString = currentUri.toString();
          if (uriString.equals(currentString)) {
            usesCustomImage = true;
          } else {
            try {
              img = UserImage.load(activity, currentUri);
              if (img != null) {
                Bitmap scaled = UserImage.scale(img, width);

                FileOutputStream outp = activity.openFileOutput("userImage.png", Context.MODE_PRIVATE);
                // Quality 85 has no effect for lossless PNG.
                scaled.compress(Bitmap.CompressFormat.PNG, 85, outp);
                outp.close();

                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("sourceURI", currentString);
                ed.commit();
                return new com.codename1.l.t(scaled);
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
      if (usesCustomImage) {
        // openFileInput throws if userImage.png was never written.
        FileInputStream inp = activity.openFileInput("userImage.png");
        img = BitmapFactory.decodeStream(inp);
        inp.close();

        return new com.codename1.l.t(img);
      }
      return null;
    } else if ("getPhotoTakingGlobalVarInteger".equals(taskName)) {
      final String key = (String) param;
      final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      // Missing keys read as 0 here and as an empty string in the string getter.
      return Integer.valueOf(activity.getSharedPreferences("photoUploadStatus", Context.MODE_PRIVATE).getInt(key, 0));
    } else if ("setPhotoTakingGlobalVarInteger".equals(taskName)) {
      final SelectionItem item = (SelectionItem) param;
      final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      // The write is posted to the UI thread, so a read issued right after run2 returns may still
      // see the old value.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          SharedPreferences.Editor ed = activity.getSharedPreferences("photoUploadStatus", Context.MODE_PRIVATE).edit();
          ed.putInt(item.getKey(), item.getValue());
          ed.commit();
        }
      });
    } else if ("getPhotoTakingGlobalVarString".equals(taskName)) {
      final String key = (String) param;
      final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      return activity.getSharedPreferences("photoUploadStatus", Context.MODE_PRIVATE).getString(key, "");
    } else if ("setPhotoTakingGlobalVarString".equals(taskName)) {
      final SerialPair pair = (SerialPair) param;
      final AndroidApp activity = (AndroidApp) StringUtil.cacheGet("appClassInstance");
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          SharedPreferences.Editor ed = activity.getSharedPreferences("photoUploadStatus", Context.MODE_PRIVATE).edit();
          // The key is the pair's second element and the value its first.
          ed.putString(pair.getSecond(), pair.getFirst());
          ed.commit();
        }
      });
    }

    return null;
  }

  /**
   * Decodes twice: the first pass reads only the bounds, then the URI is reopened because the
   * first stream was consumed, and the second pass uses sample options computed from those bounds
   * and maxSize.
   */
  private static Bitmap loadBitmap(Activity activity, String propStr, int maxSize) throws Exception {
    Uri parseUri = Uri.parse(propStr);
    InputStream inProv = activity.getContentResolver().openInputStream(parseUri);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(inProv, null, options);
    inProv.close();

    // decode it using the sub sample
    BitmapFactory.Options decodeOptions = ImageActionHandler.computeSampleOptions(options.outWidth, options.outHeight, maxSize);
    InputStream inProv2 = activity.getContentResolver().openInputStream(parseUri);
    Bitmap imgLoaded = BitmapFactory.decodeStream(inProv2, null, decodeOptions);
    inProv2.close();
    return imgLoaded;
  }

  /**
   * From a URI the image is decoded with maxSize 800 and written to image1.jpg. From an index N,
   * image<N>.jpg must exist, is loaded scaled to 800 and written to image<N+1>.jpg, e.g. "4" gives
   * image5.jpg. Output is JPEG at quality 90 and the target file is returned.
   */
  public static File compressPhoto(Activity activity, String parameter, boolean isUri) throws Exception {
    Bitmap bitmap;
    File targetFile;
    if (isUri) {
      bitmap = loadBitmap(activity, parameter, 800);
      targetFile = photoFile(activity, "1");      
    } else {
      File file = photoFile(activity, parameter);
      if (!file.exists()) {
        throw new IOException("Picture file " + file.getAbsolutePath() + " is missing.");
      }
      bitmap = ImageActionHandler.loadScaledBitmap(activity, ImageActionHandler.toShareableUri(activity, file), 800, false);
      targetFile = createPhotoFile(activity, Integer.parseInt(parameter) + 1);
    }

    OutputStream outValue = new FileOutputStream(targetFile);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outValue);
    outValue.close();
    
    return targetFile;
  }

  private static String uploadPicture(Activity activity, TextRequest request) throws Exception {
    // The request's label is the photo index.
    File file = photoFile(activity, request.getLabel());
    if (!file.exists()) {
      throw new IOException("Picture file " + file.getAbsolutePath() + " is missing.");
    }

    Bitmap bitmap = ImageActionHandler.loadScaledBitmap(activity, ImageActionHandler.toShareableUri(activity, file), 800, false);
    JSONObject result = null;
    try {
      result = ee.brivono.framework.mobile.android.network.MultipartUploader.uploadImage(request.getEndpoint(),
          request.getParams(), request.getToken(), "appCapture.jpg", bitmap);
    } finally {
      // The bitmap is recycled even when the upload throws.
      bitmap.recycle();
    }
    // The ID is read from response.fileID in the returned JSON.
    String fileID = result.getJSONObject("response").getString("fileID");
    if (fileID == null) {
      throw new Exception("bad response " + result);
    }
    return fileID;
  }

  /**
   * Only on API 8 and above; otherwise the list is empty. Account names matching the email pattern
   * are trimmed and added once each, in the order the accounts are returned.
   */
  private static ObjectList collectEmails() {
    List<String> list = new ArrayList<String>();
    if (Build.VERSION.SDK_INT >= 8) {
      Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
      Account[] accounts = AccountManager.get((AndroidApp) StringUtil.cacheGet("appClassInstance")).getAccounts();
      Set<String> existingAccounts = new HashSet<String>(); 
      for (Account account : accounts) {
        if (account.name != null && emailPattern.matcher(account.name).matches()) {
          String possibleEmail = account.name.trim();
          if (existingAccounts.add(possibleEmail)){
            list.add(possibleEmail);
          }
        }
      }
    }
    return new ItemList(list);
  }

  private static boolean supportsUserPhoto() {
    return Build.VERSION.SDK_INT >= 14;
  }

  private static File photoFile(Activity activity, String idxStr) throws IOException {
    // A non-numeric index throws NumberFormatException.
    int idx = Integer.parseInt(idxStr);
    return createPhotoFile(activity, idx);
  }

  /**
   * Only builds the File path image<idx>.jpg in the pictures directory, e.g. idx 2 gives
   * image2.jpg; nothing is written. A null directory raises IOException.
   */
  public static File createPhotoFile(Activity activity, int idx) throws IOException {
    File dcimDir = ImageActionHandler.getPicturesDir(activity);
    if (dcimDir == null) {
      throw new IOException("Failed to create storage file");
    }

    File photoFile = new File(dcimDir, "image" + idx + ".jpg");
    return photoFile;
  }


  @Override
  public void close2() throws IOException {
  }

}
