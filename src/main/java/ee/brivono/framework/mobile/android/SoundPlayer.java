/*
 * Plays a bundled raw sound resource under the now-play scheme and repeats it a set number of
 * times. run2 takes the activity and skips playback unless the ringer is in normal mode. Otherwise
 * it builds and prepares one MediaPlayer from the resource named after the source's file name and
 * starts it. The completion listener rewinds and restarts the player while repeats remain. close2
 * stops and releases the player, so the next run2 builds a new one.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MediaPlayer2;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;

import java.io.File;
import java.io.IOException;

public class SoundPlayer extends MediaPlayer2 {

    private static String TAG = "NOWPlayer";

    public static void registerSound() {

        new SoundFactory("now-play");
    }
    private MediaPlayer mediaPlayer;
    private int repeatCount;

    /**
     * Runs at each end of playback and always rewinds. With loop 2, repeatCount goes 2, 1, 0 and
     * the sound plays three times in all.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(final MediaPlayer mp) {

            mp.seekTo(0);

            if (repeatCount > 0) {

                repeatCount--;
                mp.start();
            }
        }
    };

    public SoundPlayer(final String url) {
        super(url);
    }

    @Override
    public Object run2(final Object o) throws Exception {

        final Activity app = (Activity) o;

        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Silent and vibrate modes return null without creating or starting a player.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return null;
        }

        // The player is built once per instance, and again after a failed build or close2. Later
        // calls reuse its source and volume and only reset the repeat count.
        if (mediaPlayer == null) {

            // Points the activity's volume keys at the music stream that this player uses.
            app.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(completionListener);

                // Only the last path segment is used, and splitLimited cuts it at the dot before
                // the raw resource lookup.
                String fileName = new File(source).getName();

                if (fileName.indexOf(".") != -1) {
                    fileName = StringUtil.splitLimited(fileName, ".", 2)[0];
                }

                Resources resources = app.getResources();

                // getIdentifier returns 0 when no raw resource has that name, and
                // openRawResourceFd then throws into the catch below.
                int resId = resources.getIdentifier(fileName, "raw", app.getApplication().getPackageName());

                AssetFileDescriptor afd = resources.openRawResourceFd(resId);

                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();

                // volume is divided by 100 to reach MediaPlayer's 0 to 1 scale, so 50 gives 0.5 on
                // both channels.
                float fixed = (float) (((float) volume) / 100);
                mediaPlayer.setVolume(fixed, fixed);

                mediaPlayer.prepare();
            } catch (Exception e) {
                // The half-built player is released and the field cleared so the next call starts
                // over, then the error is rethrown.
                mediaPlayer.release();
                mediaPlayer = null;
                throw e;
            }
        }

        // This request's loop count is applied even when an existing player is reused.
        repeatCount = loop;
        mediaPlayer.start();

        return mediaPlayer;
    }

    @Override
    public void close2() throws IOException {

        // A second close2, or one before any playback, does nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private static class SoundFactory extends ConnectionManager.ProtocolHandler {

        public SoundFactory(final String p) {
            super(p);
        }

        @Override
        public Task open(final String url) {
            return addTask(new SoundPlayer(url));
        }
    }
}
