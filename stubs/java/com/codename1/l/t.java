// Stand-in for the obfuscated Codename One UI layer: Image, which knows its size and keeps no pixels but an RGB image's.
package com.codename1.l;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class t {
    int width, height;
    int[] rgb;
    private Object nativeImage;

    /** Wraps a platform image (an android.graphics.Bitmap on this port). */
    public t(Object nativeImage) {
        this.nativeImage = nativeImage;
        if (nativeImage instanceof Bitmap) {
            width = ((Bitmap) nativeImage).getWidth();
            height = ((Bitmap) nativeImage).getHeight();
        }
    }

    t(int width, int height) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    /** createImage from a PNG stream: an EncodedImage sized from the PNG header. */
    public static t b(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no image stream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        byte[] data = out.toByteArray();
        if (data.length < 24 || (data[0] & 0xff) != 0x89 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G') {
            throw new IOException("not a PNG image");
        }
        return new o(data, readInt(data, 16), readInt(data, 20));
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /** createImage(w, h): a mutable image. */
    public static t d(int w, int h) {
        return new t(w, h);
    }

    public int j() {
        return width;
    }

    public int k() {
        return height;
    }

    /** rotate: 90 and 270 degrees swap width and height. */
    public t a(int degrees) {
        return ((degrees / 90) % 2 != 0) ? new t(height, width) : new t(width, height);
    }

    /** subImage */
    public t a(int x, int y, int w, int h, boolean processAlpha) {
        t sub = new t(w, h);
        if (rgb != null) {
            sub.rgb = new int[w * h];
            copy(rgb, width, height, x, y, sub.rgb, w, 0, 0, w, h);
        }
        return sub;
    }

    /** toRGB: copies the w x h region at (x, y) into image at (destX, destY). */
    public void a(ab image, int destX, int destY, int x, int y, int w, int h) {
        copy(u(), width, height, x, y, image.rgb, image.width, destX, destY, w, h);
    }

    private static void copy(int[] src, int srcW, int srcH, int x, int y, int[] dest, int destW, int destX, int destY, int w, int h) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int sx = x + col, sy = y + row, dx = destX + col, dy = destY + row;
                if (sx >= 0 && sy >= 0 && sx < srcW && sy < srcH && dx >= 0 && dx < destW && dy * destW + dx < dest.length) {
                    dest[dy * destW + dx] = src[sy * srcW + sx];
                }
            }
        }
    }

    /** scaledWidth: keeps the aspect ratio. */
    public t b(int w) {
        return f(w, width == 0 ? height : height * w / width);
    }

    /** scaledHeight: keeps the aspect ratio. */
    public t c(int h) {
        return f(height == 0 ? width : width * h / height, h);
    }

    /** scaled(w, h); -1 for either keeps the aspect ratio. */
    public t f(int w, int h) {
        if (w == -1 && h == -1) {
            return new t(width, height);
        }
        if (w == -1) {
            return c(h);
        }
        if (h == -1) {
            return b(w);
        }
        return new t(w, h);
    }

    /** animate: advances an animated image; the stand-in's images are still, so nothing changes. */
    public boolean animate() {
        return false;
    }

    /** The platform image: made as a blank bitmap of this size when the image has none. */
    public Object d() {
        if (nativeImage == null && width > 0 && height > 0) {
            nativeImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return nativeImage;
    }

    public s i() {
        return new s(width, height);
    }

    /** getRGB: the pixels (transparent, as nothing is drawn, except an RGB image's own). */
    public int[] u() {
        return rgb != null ? rgb.clone() : new int[width * height];
    }
}
