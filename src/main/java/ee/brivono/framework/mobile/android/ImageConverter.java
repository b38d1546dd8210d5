/*
 * Converts an image of type t into an Android Bitmap and returns null for null input. For the o
 * subtype it decodes the byte array from b() with BitmapFactory; any other image is cast from d().
 */
package ee.brivono.framework.mobile.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageConverter {
    public static Bitmap toBitmap(com.codename1.l.t image){
        if (image == null){
            return null;
        }
        if (image instanceof com.codename1.l.o){
            com.codename1.l.o bi = (com.codename1.l.o)image;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
        
            byte[] data = bi.b();
            return BitmapFactory.decodeByteArray(data, 0, data.length,
                    options);
        } else {
            return (Bitmap)image.d();
        }

    }

}
