/*
 * Base for media playback tasks configured from a URL: a prefix, the source, '?', and then
 * '&'-separated settings.
 */
package ee.brivono.framework.mobile;

import java.util.Hashtable;

public abstract class MediaPlayer2 implements Task {
    protected String source;
    protected int volume;
    protected int loop;
    protected String mediaType;

    /**
     * Example: "now-play:song.wav?volume=50&loop=2" gives source "song.wav", volume 50, loop 2 and
     * type audio/wav. Missing settings default to volume 100, loop 0 and type audio/wav. A URL
     * that does not split in two at '?' throws IllegalArgumentException.
     */
    public MediaPlayer2(String url) {

        String[] split = StringUtil.splitLimited(url, "?", 2);
        if (split.length != 2)
            throw new IllegalArgumentException("media player URL invalid");
        int startIdx = "now-play".length() + 1;
        source = split[0].substring(startIdx);
        Hashtable props = StringUtil.parseTable(split[1], "&", "=");
        String temp = (String) props.get("volume");
        volume = (temp == null) ? 100 : Integer.parseInt(temp);

        temp = (String) props.get("loop");
        loop = (temp != null) ? Integer.parseInt(temp) : 0;

        temp = (String) props.get("type");
        mediaType = (temp == null) ? "audio/wav" : temp;
    }

    public void setLoop(int value) {
        loop = value;
    }
}
