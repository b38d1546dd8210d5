/*
 * Backs the framework's MediaEngine record store with Android SharedPreferences, storing each
 * record as a UTF-8 string under its decimal id. register installs an instance with no
 * preferences. openInstance opens a named preferences file and counts its entries into
 * recordCount, which read then uses to choose the next id. writeAll stores ids 1 to n in a single
 * commit, and deleteRecord clears a whole named file.
 */
package ee.brivono.framework.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.codename1.impl.android.d;

import ee.brivono.framework.mobile.MediaEngine;

import java.util.Map;

public class PreferencesStorage extends MediaEngine {

    private SharedPreferences prefs;
    /**
     * Starts as the number of keys in the file, and the next appended record gets recordCount + 1.
     */
    private int recordCount;

    private PreferencesStorage() {
    }

    private PreferencesStorage(final SharedPreferences prefs) {

        this.prefs = prefs;

        Map<String, ?> keys = prefs.getAll();
        recordCount = keys.size();
    }

    @Override
    public void setProperty(String key, String value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getProperty(String key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] readBlock(int id) throws Exception {

        // A missing id reads as an empty string and so returns a zero-length array rather than
        // failing.
        return prefs.getString(Integer.toString(id), "").getBytes("utf-8");
    }

    @Override
    public int read(byte[] data, int offset, int len) throws Exception {

        // With 3 records this writes id 4 and returns 4, and recordCount becomes 4.
        write(recordCount + 1, data, offset, len);

        return ++recordCount;
    }

    @Override
    public void write(int id, byte[] data, int offset, int len) throws Exception {

        SharedPreferences.Editor editor = prefs.edit();
        // The byte range is decoded as UTF-8 and malformed bytes are replaced, so only valid UTF-8
        // comes back unchanged.
        editor.putString(Integer.toString(id), new String(data, offset, len, "utf-8"));
        // commit writes synchronously, so the record is stored when write returns, which leaves
        // flush nothing to do.
        editor.commit();
    }

    @Override
    public void flush() throws Exception {
    }

    @Override
    public void writeAll(byte[][] data) throws Exception {

        // recordCount is set to data.length whatever was stored before; with 3 arrays the keys are
        // "1" to "3" and the next appended id is 4.
        recordCount = 0;

        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < data.length; i++) {
            editor.putString(Integer.toString(i + 1), new String(data[i], "utf-8"));
            recordCount++;
        }

        editor.commit();
    }

    @Override
    protected MediaEngine openInstance(final String opt, final boolean transaction,
            final int writeLimit, final boolean autoFlush, final int highRiskInterval) throws Exception {

        // opt names the preferences file and writeLimit is passed through as its mode; the other
        // arguments are not used.
        SharedPreferences prefs = d.aW().getSharedPreferences(opt, writeLimit);

        return new PreferencesStorage(prefs);
    }

    @Override
    protected void deleteRecord(String opt) throws Exception {

        // Opens the named file with MODE_PRIVATE through openInstance, then removes every key in
        // one commit.
        PreferencesStorage mstorage = (PreferencesStorage) openInstance(opt, true, Context.MODE_PRIVATE, true, 0);

        SharedPreferences prefs = mstorage.prefs;

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    public static void register() {
        // The registered instance has null prefs. Only openInstance gives working storage.
        MediaEngine.setInstance(new PreferencesStorage());
    }
}
