/*
 * Keeps downloaded splash images in the app's private files and decodes the active one, under the
 * now-imagecache scheme. run2 takes its action from the second colon-separated part of the URL
 * before any query string. queryImageFile saves the splash prefix and starts a background download
 * for a missing file, and testIfImageExists scans the file list. getActiveSplashImage decodes
 * prefix plus name into an image kept across instances, and setActiveSplashPrefix saves the
 * prefix. The prefix lives in a SharedPreferences file, and static sets remember queried names and
 * fetched URLs.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.codename1.l.t;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.ImageRequest;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class SplashImageCache implements Task {

    public static void registerImages() {

        new ImageFactory("now-imagecache");
    }
    private String url;

    public SplashImageCache(final String url) {
        this.url = url;
    }
    /**
     * Shared by every instance and emptied by close2, so each name is checked and fetched at most
     * once until then.
     */
    private static Set<String> loadedImages = new HashSet<String>();
    /**
     * Set by close2 and read by download threads started from this instance, which then stop
     * copying and discard their partial file.
     */
    private volatile boolean stopped = false;

    @Override
    public Object run2(final Object o) throws Exception {

        // For a URL such as now-imagecache:getActiveSplashImage?x, the part before "?" splits on
        // ":" and args[1] holds the action name.
        String token = StringUtil.splitLimited(this.url, "?", 2)[0];
        String args[] = StringUtil.splitTokens(token, ":");

        Activity app = (Activity) StringUtil.cacheGet("appClassInstance");

        if ("queryImageFile".equals(args[1])) {

            ImageRequest request = (ImageRequest) o;
            // The prefix is saved before the name check, so it changes even for names already
            // handled.
            setActivePrefix(app, request.getSplashPrefix());

            // add returns false for a name seen before, so a repeated query skips both the file
            // scan and the download.
            if (loadedImages.add(request.getFileName())) {
                if (!isImageExisting(app, request.getFileName())) {
                    downloadImage(app, request.getBaseUrl(), request.getFileName());
                }
            }

        } else if ("testIfImageExists".equals(args[1])) {

            return isImageExisting(app, (String) o);

        } else if ("getActiveSplashImage".equals(args[1])) {

            String fileName = (String) o;
            // With no prefix saved, the method falls through and returns null.
            String prefix = getActivePrefix(app);

            if (prefix != null) {

                fileName = prefix + fileName;

                if (isImageExisting(app, fileName)) {

                    // When the image held now was decoded from this same file, it is returned
                    // without decoding again.
                    if (activePrefix != null && fileName.equals(activePrefix)) {
                        return activeImage;
                    }

                    if (activeImage != null) {

                        try {
                            // activePrefix is cleared before the old image is recycled, so a
                            // failure here leaves no stale match for the next call.
                            activePrefix = null;
                            ((Bitmap) activeImage.d()).recycle();
                            activeImage = null;
                        } catch (Exception e) {
                            System.out.println("free ex: " + e);
                        }
                    }

                    try {

                        InputStream in = app.openFileInput(fileName);
                        Bitmap bitmap;
                        try {
                            // decodeStream returns null for data it cannot decode, which falls
                            // through to deleting the file.
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }

                        if (bitmap != null) {
                            activeImage = new t(bitmap);
                            activePrefix = fileName;
                            return activeImage;
                        }
                    } catch (OutOfMemoryError oe) {
                        // An out-of-memory decode is handled like a corrupt file, and the file is
                        // deleted below.
                        System.gc();
                        System.gc();
                    } catch (Exception e) {
                        System.out.println("getActiveSplashImageEx: " + e);
                    }

                    try {
                        // Reached only when decoding failed or gave no bitmap; the file and the
                        // prefixed name in loadedImages are both removed.
                        app.deleteFile(fileName);
                        loadedImages.remove(fileName);
                    } catch (Exception e) {
                        System.out.println("deleteEx: " + e);
                    }
                }
            }

        } else if ("setActiveSplashPrefix".equals(args[1])) {
            setActivePrefix(app, (String) o);
        }

        return null;
    }
    // File name of the currently decoded splash image
    private static String activePrefix = null;
    /**
     * Static like activePrefix, so every instance returns the same decoded image until another
     * file replaces it.
     */
    private static t activeImage = null;

    @Override
    public void close2() throws IOException {

        // Stops this instance's downloads, and because loadedImages is static it also forgets the
        // queried names of every instance.
        stopped = true;
        loadedImages.clear();
    }

    /**
     * Scans the app's private file list for an exact name, and any failure counts as not existing.
     */
    private Boolean isImageExisting(final Context app, final String fileName) {

        try {

            String strings[] = app.fileList();

            for (String testingFile : strings) {
                if (fileName.equals(testingFile)) {
                    return true;
                }
            }

        } catch (Exception e) {
            System.out.println("isImageExistingEx: " + e);
        }

        return false;
    }

    private String getActivePrefix(final Context app) {

        try {

            // Same file and key as setActivePrefix; the result is null when nothing was stored or
            // reading fails.
            SharedPreferences pref = app.getSharedPreferences("splashPrefix", Context.MODE_PRIVATE);
            return pref.getString("splashPrefix", null);

        } catch (Exception e) {
            System.out.println("getActiveSPlahsPrefixEx: " + e);
        }

        return null;
    }

    private void setActivePrefix(final Context app, final String prefix) {

        try {

            SharedPreferences pref = app.getSharedPreferences("splashPrefix", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("splashPrefix", prefix);
            // Android treats a null value from putString as removing the key.
            edit.commit();

        } catch (Exception e) {
            System.out.println("setActiveSplashPrefixEx: " + e);
        }
    }
    private static Set<String> savedImages;

    private void downloadImage(final Context app, final String url, final String name) {

        final String fullUrl = url + name;

        // Static and never cleared in this class, so each full URL downloads at most once per
        // process, unless close2 stopped that download.
        if (savedImages == null) {
            savedImages = new HashSet<String>();
        }

        if (savedImages.add(fullUrl)) {

            new Thread() {

                @Override
                public void run() {

                    try {

                        URL url = new URL(fullUrl);
                        // The temp file is opened before connecting, so a failed connection leaves
                        // an empty .tmp file that the IOException branch deletes.
                        FileOutputStream fos = app.openFileOutput(name + ".tmp", Context.MODE_PRIVATE);
                        int size = 0;

                        try {

                            InputStream is = url.openConnection().getInputStream();

                            try {

                                BufferedInputStream bis = new BufferedInputStream(is);
                                byte data[] = new byte[1024];
                                int count;

                                // stopped is checked before each read of up to 1024 bytes, so
                                // close2 ends the copy within one buffer.
                                while (!stopped && (count = bis.read(data)) > 0) {
                                    fos.write(data, 0, count);
                                    size += count;
                                }

                            } finally {

                                is.close();
                            }

                        } finally {

                            fos.close();
                        }

                        // The data is written under a temporary name and renamed only when
                        // complete, so isImageExisting never reports a partial file. A download
                        // stopped by close2 may run again on a later query.
                        if (size == 0 || stopped) {
                            app.deleteFile(name + ".tmp");
                            if (stopped) {
                                savedImages.remove(fullUrl);
                            }
                        } else if (!app.getFileStreamPath(name + ".tmp").renameTo(app.getFileStreamPath(name))) {
                            app.deleteFile(name + ".tmp");
                        }

                    } catch (IOException e) {
                        // Network and file errors are only printed, and the URL also stays in
                        // savedImages.
                        System.out.println("queryImageFileEx: " + e);

                        try {
                            app.deleteFile(name + ".tmp");
                        } catch (Exception ex) {
                            System.out.println("queryImageFileDelEx: " + ex);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Maps its scheme to a new SplashImageCache for each URL and passes it through addTask.
     */
    private static class ImageFactory extends ConnectionManager.ProtocolHandler {

        public ImageFactory(final String p) {
            super(p);
        }

        @Override
        public Task open(final String url) {
            return addTask(new SplashImageCache(url));
        }
    }
}
