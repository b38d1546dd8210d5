// Stand-in for the obfuscated barcode scanner (com.google.a.a.a.b_2): takes preview frames from the camera
// one at a time and decodes them with ZXing (com.google.zxing:core) until one holds a code, which goes to
// the scan screen; the points found meanwhile go to its overlay.
package com.google.a.a.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.a.a.a.a.c;
import com.google.a.l;
import com.google.a.n;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public final class b_2 extends Handler {
    private static final int FRAME = 1;

    private final a_2 screen;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running = true;

    /** formats: the barcode formats to look for, null for all; characterSet: of the codes' text, or null. */
    public b_2(final a_2 screen, Collection<BarcodeFormat> formats, String characterSet) {
        super(Looper.getMainLooper());
        this.screen = screen;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                h overlay = screen.c();
                if (overlay != null) {
                    overlay.addMarker(new n(point.getX(), point.getY()));
                }
            }
        });
        reader.setHints(hints);
        screen.b();
        c.a().requestFrame(this, FRAME);
    }

    /** Stops decoding; frames that still arrive are dropped. */
    public void a() {
        running = false;
        removeMessages(FRAME);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running || message.what != FRAME) {
            return;
        }
        byte[] frame = (byte[]) message.obj;
        int width = message.arg1;
        int height = message.arg2;
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))));
        } catch (ReaderException noCode) {
            // this frame holds no code that can be read
        } finally {
            reader.reset();
        }
        if (result == null) {
            c.a().requestFrame(this, FRAME);
        } else {
            running = false;
            screen.a(new l(result.getText()), null);
        }
    }
}
